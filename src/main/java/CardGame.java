/*
 * Runs the shared engine of a card game: pile contents, a packed move log with undo and redo, card
 * animation, cursor movement over a grid of piles, screen layout, stack rewards and the
 * end-of-game summary, while subclasses supply the deal rules, drawing and key actions through
 * abstract hooks. Every card movement is pushed onto moveLog as an integer and only changes the
 * piles when playSteps replays the log from logIndex toward undoIndex, either instantly or one
 * animated step per interval, so undo and redo just move undoIndex. Almost all state is static and
 * shared with GameUtil, GameScreen and Clock, so every instance works on the same board. placeCard
 * and markPath must fill the grid before setCurrentPile, moveCursor or layoutCardPositions read
 * it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class CardGame {
    /**
     * String resource ids; initStrings resolves rankIds, pileIds, suitIds and messageIds into
     * rankNames, cardNames, suitNames and messages, keeping the order of entries.
     */
    private static final int[] rankIds = {28, 29, 30, 31};
    private static final int[] pileIds = {-1, 19, 20, 23, 21, 24, 22, 25, 26, 27};
    private static final int[] suitIds = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
    private static final int[] messageIds = {45, 46, 47, 48, 49, 50, 51, 52, 53};
    /**
     * Bit position set in scoreView.collectedMask when the game reaches state 5; kind 12 also sets
     * jokerUsed.
     */
    public final int kind;
    public final String title;
    public final int originX, originY;
    /**
     * Taken from the constructor's time and score arguments and copied into score categories 3 and
     * 4 on reaching state 5 while the clock runs; bonusB only counts while bonusEnabled, which
     * undo clears.
     */
    private int bonusA, bonusB;
    /**
     * Equals rewards.length * stride, the length of usedSlots.
     */
    private int flagCount;
    public boolean inputEnabled = true, hintsOn;
    /**
     * Number of reward slots per tier; a slot's flag lives at usedSlots[tier * stride + slot].
     */
    private int stride;
    /**
     * Parallel arrays: reaching thresholds[k] pays rewards[k]; tiers are tested in order, so at
     * one count tier k is claimed before k+1.
     */
    public final int[] rewards, thresholds;
    public final int pileCount;
    private int cols, rows;
    /**
     * A value below 4096 is a pile index, exactly 4096 an empty cell, and above 4096 a path cell
     * from markPath whose bits 20 to 27 give the direction back toward the owning pile.
     */
    public int[][] grid;
    final int extraA, extraB, extraC;
    /**
     * rowGap is the horizontal step between grid columns and marginX the x of column 0; faceOffset
     * is the vertical step between face-up cards; all are set by layoutPiles.
     */
    public static int marginX, rowGap, minGap, faceOffset, stepX;
    /**
     * The y of each grid row, plus one extra entry past the last row so pile spacing can be
     * measured to the bottom edge.
     */
    public static int[] columnX;
    public boolean jokerUsed;
    public static Card[] piles;
    /**
     * Category 0 collects the signed deltas of 0x20 log steps, 1 the stack rewards from
     * claimReward, and 3 and 4 the finish bonuses set in state 5.
     */
    private static int[] scores = new int[5];
    /**
     * 0x10000 switches a category on for formatScore and 0 leaves it out; categories 0 and 1 start
     * on and the summary states switch on the rest one by one.
     */
    static int[] weights = new int[5];
    /**
     * One flag per tier and slot, so each reward is paid once per game; saved and loaded with the
     * game.
     */
    public static boolean[] usedSlots;
    /**
     * Remembers which end state (5, 10 or 11) started the summary; chooses the summary text and
     * sounds in states 6 to 8.
     */
    static int phase = 0;
    public static int currentMode, previousMode;
    static int elapsedMillis, clockMillis;
    static boolean dirty;
    /**
     * frameTime is the clock every delay and timer in this class is compared against.
     */
    static int frameTime, elapsedTicks, idleTicks;
    private static int lastTapTime;
    private static boolean bonusEnabled;
    /**
     * frameTime at which the current summary message runs out.
     */
    static int messageTimer;
    /**
     * [0] is the summary category being revealed, starting at 2; [1] indexes rankNames for its
     * title.
     */
    static int[] stepCursor = new int[2];
    /**
     * 0 leaves all piles lit, 1 dims all but the piles of the last step, any other value dims
     * every pile (see applyHintMode).
     */
    public static int hintMode;
    public static int offsetX, offsetY;
    static boolean paused, showHint, autoPlay;
    private static String[] rankNames;
    public static String[] cardNames;
    private static String[] suitNames;
    public static String[] messages;
    public static int messageWidth, zeroWidth;
    static boolean canAutoPlace;
    /**
     * Raised once per bonus-flagged move up to 1,000,000 and cleared by awardTime and by entering
     * state 2.
     */
    private static int pendingBonus;
    /**
     * Cards lifted by pickUp sit here, outside every pile, until dropHeld, dropAnywhere or
     * returnHeld hands them back.
     */
    public static Card heldPile;
    /**
     * cursorDepth is the index of the lowest selected card in cursorPile; pickUp takes everything
     * from it to the top.
     */
    public static int cursorPile, cursorDepth;
    /**
     * Set to the move direction when the cursor wrapped across the grid edge; layoutCards consumes
     * them once, and updateDepth also reads pendingShiftY.
     */
    private static int pendingShiftX;
    public static int pendingShiftY;
    /**
     * Source pile of the cards in heldPile; lastFromIndex, -1 for the top, is where returnHeld
     * puts them back.
     */
    public static int lastFromPile;
    // each entry packs type << 24 | from << 16 | to << 8 | count; type 127 starts a move
    public static Card moveLog;
    /**
     * logIndex counts log entries already applied to the piles and undoIndex the entries that
     * should be; playSteps closes the gap in either direction.
     */
    private static int logIndex;
    public static int undoIndex;
    public static int screenWidth, screenHeight;
    public static int modeFlags;
    static boolean changed, needsRedraw;
    static int[] buttonState = new int[2];
    /**
     * [0] extra wait before an animation lands, [1] gap between animated steps, [2] start delay of
     * each animation, [3] a further landing wait; [0] and [1] are reloaded from each move's
     * marker.
     */
    static int[] delays    = new int[4];
    /**
     * Values last decoded from a move marker, restored into delays[0] and delays[1] before every
     * replayed step.
     */
    private static int dragX, dragY;
    /**
     * frameTime after which playSteps may play the next animated step.
     */
    private static int nextAllowedTime;
    /**
     * Set by redoStep; when true, steps flagged as leaving the held pile start their animation at
     * heldPile's position.
     */
    private static boolean fastMove;
    static boolean markerShown;
    static int[] shiftOffsets;
    static int[] drawPos = new int[2];
    /**
     * Pixels the cursor is raised over a top card; set to -1 after that raise has been taken back
     * once when cards are lifted.
     */
    private static int lastLift;
    /**
     * Five '0' characters, used only to measure zeroWidth.
     */
    private static char[] digitBuf = new char[5];
    /**
     * Template loaded by initStrings; formatTime overwrites positions 0, 1, 3 and 4 and keeps
     * position 2.
     */
    private static char[] timeBuf;
    /**
     * Piles of the last replayed step, -1 for steps that move no cards; hint mode 1 keeps them
     * lit.
     */
    public static int lastSrcPile, lastDstPile;
    static GameScreen scoreView;
    /**
     * cursorDx and cursorDy hold the last direction moved, and a change makes moveCursor re-find
     * the pile in the grid; cursorCol and cursorRow are updated only along the axis of motion, so
     * the other coordinate carries over between moves.
     */
    private static int cursorDx, cursorDy, cursorCol, cursorRow;
    public static int lastFromIndex;
    /**
     * Lowest index the cursor may select in the current pile, computed by updateDepth.
     */
    public static int maxDepth;
    public final void dealNewGame() {
        int t;
        // State 0 keeps isPlaying false while dealing, so afterMove and hasCards skip their
        // play-only work.
        changeState(0, true);
        // The whole deal is repeated as long as playRound returns 10.
        do {
            resetAll();
            setDragPos(250,62);
            for (int i=0; i < scores.length; ++i) {
                scores[i] = 0;
                // Only categories 0 and 1 count toward formatScore until the summary switches on
                // the others.
                weights[i] = (i == 0 || i == 1) ? 0x10000 : 0;
            }
            setPilesActive(true);
            //set position and direction of the first pile
            piles[0].x = (screenWidth-14)/2;
            piles[0].y = screenHeight-32;
            piles[0].direction = 5;
            currentMode = 0;
            elapsedMillis = 0; frameTime=0;
            elapsedTicks = 0; idleTicks = 0;lastTapTime =0;
            nextAllowedTime = 0;
            pendingBonus = 0;
            // Bits 0, 2 and 3 set, bit 1 added when hints are on; changeState clears bit 0 from
            // state 5 onward.
            modeFlags = 13;
            if (hintsOn) modeFlags |= 2;
            showHint = false;
            autoPlay = true;
            phase=0;
            bonusEnabled = true;
            dirty = false;
            canAutoPlace = true;
            delays[2] = 0; delays[3] = 0;
            // Base timings 250 and 62 stay in delays until a move marker replaces them.
            setDragOffset(250,62);
            // Fresh reward flags for every deal.
            if (flagCount > 0) usedSlots = new boolean[flagCount];
            //reset cursor
            cursorDx = 1;
            cursorDy = 1;
            cursorPile = 0;
            cursorDepth = 0;
            pendingShiftX = 0; pendingShiftY = 0;
            hintMode = 0;
            offsetY = offsetX = GameUtil.toPixels(screenHeight);
            paused = false;
            fastMove = false;
            markerShown = false;
            lastFromIndex = -1;
            heldPile.clear();
            layoutCards();
            needsRedraw = true;
            GameUtil.busy = true;
            focusCell(2,2);
            drawBoard();
            // The first log entry opens the deal's move; markers store coordinates divided by 10,
            // so replay restores 250 and 60.
            appendMarker(250,62);

            // Each pile from 1 gets dealCount one-card steps from pile 0, all inside the single
            // move opened above; its face-up start is set directly before the steps are played.
            for (int i=1; i < pileCount; ++i) {
                Card pile = piles[i];
                int cnt = pile.dealCount;
                int base = pile.dealBase;
                for (int j=0; j < cnt; ++j) {
                    appendRepeatMoves(0, i, 1, true);
                }
                pile.setFirstIndex(base);
            }
            // redoStep plus the instant refreshView apply the whole deal now, so playRound sees
            // the dealt piles.
            redoStep(true);
            refreshView();
            int s = logIndex; //save number of moves of the deal
            // With canAutoPlace false, claimReward pays nothing during playRound.
            canAutoPlace = false;
            t = playRound();
            // Rewinding to 0 and replaying instantly undoes playRound's moves and the deal itself;
            // truncating to s then drops playRound's entries, so only the deal is left in the log.
            undoIndex = 0;
            refreshView();
            moveLog.size = s;
            canAutoPlace = true;
        } while (t == 10);
        // The state step to 2 joins the deal's move and redoStep queues it all without playing it,
        // so playSteps later animates the deal card by card and ends by entering state 2.
        appendStateMarker(2);
        redoStep(true);
        layoutCards();
        redraw();
        // State 1 already counts as play for isPlaying, which covers states 1 to 3.
        changeState(1, true);

    }


    /**
     * Overwrites the listed piles (piles[i] receives templates[i]) with snapshots, keeps the
     * cursor pile and enters state 2, which drops the applied log. The parameter piles hides the
     * static field, hence CardGame.piles. When a window is set, windowStart is pulled up so the
     * last windowSize cards stay shown; faceUp is rebuilt for the new size.
     */
    public final void restoreLayout(int[] piles, Card[] templates) {
        int p = cursorPile;
        resetAll();
        setPilesActive(false);
        setCurrentPile(p);
        for (int i=0; i < piles.length; ++i) {
            Card pile = CardGame.piles[piles[i]];
            int[] array = templates[i].snapshot();
            pile.cards = array;
            pile.size  = array.length;
            if (pile.windowSize > 0 && pile.size > pile.windowStart + pile.windowSize) pile.windowStart = pile.size - pile.windowSize;
            pile.faceUp = new int[pile.size];
            pile.updateFaces();
            pile.setFirstIndex(templates[i].firstIndex);
        }
        changeState(2, true);
        redraw();
    }

    final void changeState(int state, boolean silent) {
        switch (state) {
            case 2: {
                // Entering play shifts the log down by the applied entries, so undo cannot reach
                // back into the deal; logIndex becomes 0 and undoIndex keeps any redo distance.
                pendingBonus = 0;
                int ptr = logIndex;
                moveLog.adjust(ptr, -ptr);
                logIndex -= ptr;
                undoIndex -= ptr;
                break;
            }
            case 5:
            case 10:
            case 11:
                // States 5, 10 and 11 end the game: input is locked and phase keeps which one it
                // was.
                GameScreen.inputLocked = true;
                scoreView.text = null;
                phase = state;
                if (state == 5) {
                    stepCursor[0] = 2; stepCursor[1] = 0;
                    // Finish bonuses are only stored while the clock is not stopped.
                    if (!Clock.isStopped()) {
                        scores[3] = bonusA;
                        if (bonusEnabled && bonusB > 0) scores[4] = bonusB;
                    }
                    // Saves only when this game's bit is newly set.
                    int flag = scoreView.collectedMask | 1 << kind;
                    if (kind == 12) {
                        jokerUsed = true;
                    }
                    if (flag != scoreView.collectedMask) {
                        scoreView.collectedMask = flag;
                        scoreView.saveState();
                    }
                    break;
                }
                // 10 and 11 are stored as state 5, so handleKey walks them through the same
                // summary states while phase keeps the difference.
                if (state == 10) {
                    state = 5;
                    break;
                }
                if (state == 11) state = 5;
                break;
            case 6:
            case 7:
            case 8:
                // Each pass switches on the weight at stepCursor[0], moves to the next category
                // and announces it, rankNames index clamped to the last; past category 4 the score
                // is -1 and the time is shown. Zero categories are skipped, each raising the
                // state. Example from 5 with scores[3] and scores[4] zero: weights[2] on, category
                // 3 is 0, state 7; weights[3] on, category 4 is 0, state 8; weights[4] on, -1,
                // time shown, stop.
                if (phase == 5) {
                    while (true) {
                        weights[stepCursor[0]] = 0x10000;
                        ++stepCursor[0];
                        ++stepCursor[1];
                        int v = getCategoryScore(stepCursor[0]);
                        GameUtil.showMessage(rankNames[GameUtil.clamp(rankNames.length-1,stepCursor[1])],v == -1 ? formatTime() :
                                Strings.format(messages[7],new String[]{Integer.toString(v)}));
                        messageTimer = frameTime+2000;
                        if (v != 0) {
                            break;
                        }
                        ++state;
                    }
                } else {
                    // End states 10 and 11 go straight to the final state with only the time.
                    state = 8;
                    GameUtil.showMessage(rankNames[rankNames.length-1],formatTime());
                }
                // Silent calls, such as instant replay and loading, play no sound.
                if (state != 8 && !silent) GameUtil.playSound(3);
                if (state == 8 && !silent) {
                    if (phase == 5) GameUtil.playSound(2);
                    else if (phase == 10 || phase == 11) GameUtil.playSound(6);
                }
                break;
            default:
                break;
        }
        // From state 5 onward bit 0 of modeFlags is cleared; after 5, autoPlay adds 0x10.
        if (state >= 5) {
            modeFlags &= ~1;
            if (state > 5 && autoPlay) modeFlags |= 0x10;
        }
        previousMode = currentMode;
        currentMode = state;
        dirty  = true;
        needsRedraw = true;

    }

    public static boolean isPlaying() {
        // States 1 to 3 count as play.
        return (currentMode >= 1 && currentMode <= 3);
    }

    public final void handleKey(int key, int gameAction) {
        boolean tapped = false;
        //key codes 48 to 57 are the number keys 0 to 9
        boolean enter = key == 53;
        // Outside play only key 53 acts: it first flushes a pending message, otherwise steps the
        // summary 5 to 6 to 7 to 8 to 9.
        if (!isPlaying()) {
            if (enter) {
                if (GameUtil.hasPendingMessage()) {
                    GameUtil.tickMessages(frameTime);
                    GameUtil.dismissMessages(frameTime);
                    return;
                }
                switch (currentMode) {
                    case 5:
                    case 6:
                    case 7:
                        changeState(currentMode+1,false);
                        return;
                    case 8: changeState(9,false); break;
                    default: break;
                }
            }
            return;
        }
        // Commands only run when nothing animates, no log steps are pending and nothing is held.
        if (!hasPendingMoves() && heldPile.size == 0) {
            switch (key) {
                case 48:
                case 51:
                    onAction(gameAction);
                    break;
                case 49:
                    onSelect();
                    break;
                case 55:
                    if (inputEnabled) { //seven-key to undo
                        markerShown = false;
                        // Any undo forfeits bonusB in the summary.
                        bonusEnabled = false;
                        // undoIndex goes back to the previous 127 marker and playSteps then
                        // replays backward; with log [M a b M c] and undoIndex 5 it stops at 3, a
                        // second undo stops at 0.
                        if (undoIndex != 0) {
                            fastMove = false;
                            do {
                                --undoIndex;
                                //skip back to the start of the move
                            } while (moveLog.cards[undoIndex] >> 24 != 127 && undoIndex > 0);
                        }
                    }
                    break;
                case 57:  //nine-key to redo
                    if (inputEnabled) {
                        markerShown = false;
                        redoStep(false);
                    }
                    break;
                default:
                    break;
            }
        }
        // A second enter within 300 counts as a double tap; lastTapTime survives only a single
        // tap, so any other key in between cancels it.
        if (enter) {
            if (!hasPendingMoves()) {
                if (lastTapTime != 0 && frameTime-lastTapTime < 300) {
                    onRetry();
                } else {
                    onNoMove();
                    tapped = true;
                }
            }
        } else {
            // Key 50 moves up, 56 down, 52 left, and 54 right by falling through with step 1.
            int step = -1;
            switch (key) {
                case 50:
                    pickPile(0, step);
                    break;
                case 54:
                    step = 1;
                    //falls through
                case 52:
                    pickPile(step, 0);
                    break;
                case 56:
                    step = 1;
                    pickPile(0, step);
                    break;
                default:
                    break;
            }
        }

        lastTapTime = (tapped ?
                frameTime : 0);
        changed |= GameUtil.tickMessages(frameTime); //dismiss outdated messages
        layoutCards();
        // After a tap the cursor's grid cell is found again from cursorPile.
        if (tapped) setCurrentPile(cursorPile);
    }


    public static int getCategoryScore(int category) {
        // An index outside 0..4 gives -1, which the summary shows as the time; negative scores
        // read as 0.
        if (category < 0 || category >= scores.length) return -1;
        return GameUtil.max(0,scores[category]);
    }


    public static void incrementPending() {
        if (pendingBonus < 1000000) ++pendingBonus;
    }

    /**
     * Passes whole seconds of clockMillis to setScore and keeps the rest, so 2750 gives 2 and
     * leaves 750.
     */
    public static void awardTime() {
        pendingBonus = 0;
        int t = clockMillis / 1000;
        clockMillis -= t*1000;
        scoreView.setScore(t,false);
    }

    public static void updateScore() {
        int res = 0;
        // Raw sum without weights, unlike formatScore.
        for (int i=0; i < scores.length; ++i) res += scores[i];
        scoreView.setScore(res,true);
    }


    private static void addScore(int category, int delta) {
        // The delta is added to the stored score, which may go negative; reads clamp it to 0.
        scores[category] += delta;
    }

    final void refreshDisplay() {
        // Does nothing while the clock is suspended.
        if (Clock.isSuspended()) return;
        redraw();
        if (hintMode != 0) applyHintMode();
        layoutCards();
        needsRedraw = true;
    }

    /**
     * Lands animations whose time has come into their destination piles and drops finished slots;
     * returns whether any landed. Slot data holds [0] state (0 when done), [1] start time, [2..3]
     * origin, [4..5] target, [6] destination pile, [7] insert index or -1, [8] face flag, [9]
     * source pile.
     */
    public final boolean finishAnimations(boolean force) {
        boolean done = false;
        int size = GameUtil.cards.size();
        int i;
        for (i = 0; i < size; i++) {
            Card pile = GameUtil.animPile(i);
            int[] data = GameUtil.animData(i);
            // Lands after start time data[1] plus delays[0] and delays[3], or at once when forced.
            if (data[0] != 0 && (force || frameTime > data[1] + delays[0] + delays[3])) {
                pile.transfer(0, piles[data[6]], data[7], pile.size);
                afterMove(data[6], force);
                done = true;
                data[0] = 0;
            }
        }
        //drop finished animations
        while (i-- > 0) {
            if (GameUtil.animData(i)[0] == 0) {
                GameUtil.cards.removeElementAt(i);
            }
        }
        return done;
    }

    public static String formatScore() {
        int total = 0;
        // Weighted sum padded to at least five digits, so 42 gives 00042; longer totals are not
        // cut.
        for (int i=0; i < scores.length; ++i) total += GameUtil.scoreOf(weights[i]*GameUtil.max(0,scores[i]));
        String res = Integer.toString(total);
        while (res.length() < 5) res = "0"+res;
        return res;
    }

    /**
     * 125000 ms is 125 s, giving minutes 02 and seconds 05 around the template's separator; 100
     * minutes or more shows 99 and 99.
     */
    private static String formatTime() {
        int seconds = elapsedMillis / 1000;
        int minutes = seconds / 60;
        int rest = seconds % 60;
        if (minutes >= 100) {
            minutes = 99;
            rest = 99;
        }
        timeBuf[0] = (char) ('0' + minutes / 10);
        timeBuf[1] = (char) ('0' + minutes % 10);
        timeBuf[3] = (char) ('0' + rest / 10);
        timeBuf[4] = (char) ('0' + rest % 10);
        return new String(timeBuf);
    }

    /**
     * Flies the held cards back to lastFromPile through a new animation slot; they land only when
     * finishAnimations runs.
     */
    public static void returnHeld() {
        int from = lastFromPile;
        int count = heldPile.size;
        int index = lastFromIndex;
        if (count == 0) return;
        int slot = GameUtil.newAnim();
        Card anim = GameUtil.animPile(slot);
        int[] data = GameUtil.animData(slot);
        heldPile.transfer(0, anim, 0, count);
        data[0] = 1;
        data[1] = frameTime + delays[2];
        data[2] = heldPile.x;
        data[3] = heldPile.y;
        data[6] = from;
        // -1 from pickUp means back on top.
        data[7] = index >= 0 ? index : piles[from].size;
        // Restores the base timings before the return flight.
        setDragOffset(250, 62);
        GameUtil.setTarget(data, 4, piles[data[6]], -1);
        // Points the cursor at where the first returned card will land, the pile's size before
        // they arrive.
        cursorDepth = piles[from].size;
        GameUtil.playSound(5);
    }

    /**
     * Wraps the text to screen width minus 4 and queues a second line with the points formatted by
     * messages[7], empty for 0 points, followed by Integer 1.
     */
    public static void addMessage(String text, int points, int flags) {
        GameUtil.addText(text, 1, screenWidth - 4);
        String[] lines = new String[1];
        lines[0] = points == 0 ? "" : Strings.format(messages[7], new String[]{Integer.toString(points)});
        int len = lines.length;
        Object[] entry = new Object[len + 1];
        for (int i = 0; i < len; i++) {
            entry[i] = lines[i];
        }
        entry[len] = new Integer(1);
        GameUtil.messages.addElement(entry);
    }

    public static final void appendMarker() {
        appendMarker(250, 250);
    }

    public static final void appendMarker(int x, int y) {
        // Coordinates are stored divided by 10 and clamped to 255, so (250, 62) becomes 25 and 6
        // and replays as 250 and 60.
        int marker = 0x7f000000 | GameUtil.clamp(255, x / 10) << 16 | GameUtil.clamp(255, y / 10) << 8;
        // Cutting the log at undoIndex drops all redo history before the new move starts.
        moveLog.size = undoIndex;
        moveLog.push(marker);
        markerShown = true;
    }

    public static final void appendMove(int from, int to, int count, boolean flag) {
        appendStep(from, to, count, flag, true);
    }

    private static void appendStep(int from, int to, int count, boolean flag, boolean delayed) {
        // Low type bit 0 means animated, 1 immediate; 4 marks cards leaving the held pile. from,
        // to and count each fill one byte, so they must stay below 256.
        moveLog.push(((delayed ? 0 : 1) | (flag ? 4 : 0)) << 24 | from << 16 | to << 8 | count);
    }

    public static final void appendSingleMove(int from, int to, int index, boolean flag) {
        // Mode 2 puts the card's index in the source into the last byte, so undo can reinsert it
        // at that index; indexes must stay below 256.
        moveLog.push((2 | (flag ? 4 : 0)) << 24 | from << 16 | to << 8 | index);
    }

    public static final void appendRepeatMoves(int from, int to, int count, boolean delayed) {
        // Queues count one-card steps; delayed false makes them play without waiting.
        while (count-- > 0) {
            appendStep(from, to, 1, false, delayed);
        }
    }

    public static final void appendReveal(int pile) {
        // The to byte is 1, so replay lowers the pile's face-up start by one.
        moveLog.push(0x10000000 | pile << 16 | 0x100);
    }

    public static final void appendStateMarker(int state) {
        // 49 selects a state change in playSteps; the to byte holds the mode to return to on undo
        // and the low byte the new state, e.g. mode 1 to state 2 gives 0x30310102.
        int step = 0x30000000 | 49 << 16 | currentMode << 8 | state;
        moveLog.push(step);
    }

    /**
     * Moves undoIndex to the end of the next move (the next marker or log end) and returns false
     * when nothing is left; with [M a b M c] it goes 0 to 3, then 3 to 5.
     */
    public static final boolean redoStep(boolean fast) {
        if (undoIndex == moveLog.size) {
            return false;
        }
        fastMove = fast;
        undoIndex++;
        //advance to the start of the next move
        while (undoIndex < moveLog.size) {
            if (moveLog.cards[undoIndex++] >> 24 == 127) {
                undoIndex--;
                break;
            }
        }
        return true;
    }

    /**
     * Applies log steps between logIndex and undoIndex, forward for redo and backward for undo;
     * returns whether any step ran. notify makes source and destination piles run afterMove.
     */
    final boolean playSteps(boolean instant, boolean notify) {
        boolean played = false;
        // While animations run, steps wait unless delays[1] is 0.
        if (GameUtil.isAnimating() && delays[1] == 0) {
            return false;
        }
        if ((currentMode == 2 || currentMode == 3) && moveLog.size > 1000) {
            //drop the older half of the log, up to the next move
            int cut = moveLog.size / 2;
            for (int step = moveLog.cards[cut]; step >> 24 != 127; step = moveLog.cards[cut]) {
                cut++;
            }
            moveLog.adjust(cut, -cut);
            logIndex -= cut;
            undoIndex -= cut;
        }
        // instant drains the whole gap; otherwise the loop stops after the first step that must
        // wait and resumes delays[1] later.
        while ((instant || nextAllowedTime < frameTime) && logIndex != undoIndex) {
            boolean forward = logIndex < undoIndex;
            int marker = 0;
            int step;
            if (!forward) {
                // Going backward, the marker of the move holding the step is found first so its
                // timings apply, then the entry just below logIndex is taken.
                int k = logIndex;
                do {
                    k--;
                } while ((marker = moveLog.cards[k]) >> 24 != 127 && k > 0);
                step = moveLog.cards[--logIndex];
            } else {
                if ((step = moveLog.cards[logIndex++]) >> 24 == 127) {
                    marker = step;
                }
            }
            if (marker != 0) {
                // The marker's bytes times 10 become delays[0] and delays[1].
                setDragPos((marker >> 16 & 0xff) * 10, (marker >> 8 & 0xff) * 10);
            }
            // Each step starts from the move's base timings, taking back any halving from a
            // reveal.
            setDragOffset(dragX, dragY);
            played = true;
            int type = step >> 24 & 0xff;
            int from = step >> 16 & 0xff;
            int to = step >> 8 & 0xff;
            int count = step & 0xff;
            lastSrcPile = -1;
            lastDstPile = -1;
            boolean wait = !instant;
            // The high nibble picks the step kind; markers (127) fall to the default and move
            // nothing.
            switch (type & 0xf0) {
                case 0x00: {
                    // Mode 1 never waits; mode 2 moves the one card at the index stored in the
                    // count byte.
                    int mode = type & 3;
                    if (mode == 1) {
                        wait = false;
                    }
                    int src;
                    int dst;
                    int index;
                    int insertAt;
                    int num;
                    // Forward takes cards from the top of from, or the single card at its index,
                    // and appends them to to; backward takes them off to's top and, for mode 2,
                    // reinserts at the old index, so undoing a card taken from index 3 puts it
                    // back at 3.
                    if (forward) {
                        src = from;
                        dst = to;
                        index = mode == 2 ? count : piles[src].size - count;
                        insertAt = -1;
                        num = mode == 2 ? 1 : count;
                    } else {
                        num = mode == 2 ? 1 : count;
                        src = to;
                        dst = from;
                        index = piles[src].size - num;
                        insertAt = mode == 2 ? count : -1;
                    }
                    boolean fromHeld = (type & 4) != 0;
                    boolean wasFaceUp = piles[src].isFaceUp(0);
                    Card target = piles[dst];
                    if (!instant) {
                        int slot = GameUtil.newAnim();
                        Card anim = GameUtil.animPile(slot);
                        int[] data = GameUtil.animData(slot);
                        data[9] = src;
                        data[6] = dst;
                        data[7] = insertAt;
                        piles[src].transfer(index, anim, 0, num);
                        if (notify) {
                            afterMove(src, instant);
                        }
                        //cards still flying to the same pile
                        int pending = 0;
                        // Stops before the last entry, the slot just created.
                        for (int k = 0; k < GameUtil.cards.size() - 1; k++) {
                            if (GameUtil.animData(k)[6] == data[6]) {
                                pending += GameUtil.animPile(k).size;
                            }
                        }
                        boolean faceUp;
                        // State 3 is used instead of 1 when the face at the landing slot differs
                        // from the source's face.
                        if ((faceUp = target.isFaceUp(pending + 1)) != wasFaceUp) {
                            data[0] = 3;
                        } else {
                            data[0] = 1;
                            anim.setFirstIndex(faceUp ? 1 : 0);
                        }
                        data[8] = wasFaceUp ? 1 : 0;
                        data[1] = frameTime + delays[2];
                        // A drop from the held pile starts its flight where the held cards were
                        // drawn.
                        if (fromHeld && fastMove) {
                            data[2] = heldPile.x;
                            data[3] = heldPile.y;
                        } else {
                            GameUtil.setOrigin(data, 2, piles[src], index);
                        }
                        GameUtil.setTarget(data, 4, target, target.size + pending);
                    } else {
                        // Instant moves transfer directly and notify both piles.
                        piles[src].transfer(index, target, insertAt, num);
                        if (notify) {
                            afterMove(src, instant);
                            afterMove(dst, instant);
                        }
                    }
                    lastSrcPile = src;
                    lastDstPile = dst;
                    break;
                }
                case 0x10: {
                    // Forward lowers the face-up start by to, backward raises it; when animated,
                    // timings are halved and the pile's top card is queued in a state-2 animation
                    // back onto the same pile.
                    if (forward) {
                        piles[from].setFirstIndex(piles[from].firstIndex - to);
                    } else {
                        piles[from].setFirstIndex(piles[from].firstIndex + to);
                    }
                    if (wait) {
                        setDragOffset(dragX / 2, dragY / 2);
                        animateMove(2, from, from, -1, frameTime, forward, false);
                    }
                    break;
                }
                case 0x20: {
                    // The low 16 bits are a signed delta, so 0xFFFB adds -5 forward and 5 on undo.
                    short delta = (short) step;
                    if (forward) {
                        addScore(0, delta);
                    } else {
                        addScore(0, -delta);
                    }
                    wait = false;
                    break;
                }
                case 0x30:
                    // Forward enters the new state in the count byte, undo returns to the mode in
                    // the to byte.
                    switch (from) {
                        case 49:
                            if (forward) {
                                changeState(count, instant);
                                break;
                            }
                            changeState(to, instant);
                            break;
                        default:
                            break;
                    }
                    wait = false;
                    break;
                case 0x40: {
                    // Swaps the two top cards. Instantly, first [x, A] and second [y, B] become
                    // [x, B, A] when B is inserted below A, then A moves over, leaving [x, B] and
                    // [y, A].
                    if (wait) {
                        boolean held = (type & 4) != 0 && fastMove;
                        animateMove(1, to, from, -1, frameTime, false, false);
                        animateMove(1, from, to, -1, frameTime, false, held);
                    } else {
                        int size = piles[from].size;
                        Card first = piles[from];
                        int index = size - 1;
                        Card second = piles[to];
                        int card = second.cards[--second.size];
                        if (second.windowStart > second.size) {
                            second.windowStart = second.size;
                        }
                        first.insert(index, card);
                        piles[from].transfer(-1, piles[to], -1, 1);
                        if (notify) {
                            afterMove(from, instant);
                            afterMove(to, instant);
                        }
                    }
                    break;
                }
                default:
                    wait = false;
                    break;
            }
            if (wait) {
                // Only waiting steps delay the next one.
                nextAllowedTime = frameTime + delays[1];
                break;
            }
        }
        return played;
    }

    public static boolean hasPendingMoves() {
        // True while an animation runs or the log is not caught up.
        if (!GameUtil.isAnimating() && logIndex == undoIndex) {
            return false;
        }
        return true;
    }

    /**
     * Moves the top card of src into a new animation slot aimed at the top of dst and returns the
     * slot.
     */
    private static int animateMove(int state, int src, int dst, int index, int time, boolean flag, boolean fromHeld) {
        int slot = GameUtil.newAnim();
        int[] data = GameUtil.animData(slot);
        data[0] = state;
        data[9] = src;
        data[6] = dst;
        data[7] = -1;
        data[1] = time + delays[2];
        data[8] = flag ? 1 : 0;
        if (fromHeld) {
            data[2] = heldPile.x;
            data[3] = heldPile.y;
        } else {
            GameUtil.setOrigin(data, 2, piles[src], -1);
        }
        GameUtil.setTarget(data, 4, piles[dst], -1);
        Card anim = GameUtil.animPile(slot);
        piles[src].transfer(-1, anim, -1, 1);
        lastSrcPile = src;
        lastDstPile = dst;
        return slot;
    }

    final void applyHintMode() {
        boolean on = hintMode != 0;
        // Dimming only applies from state 2 onward.
        if (currentMode < 2) {
            on = false;
        }
        for (int i = 0; i < pileCount; i++) {
            piles[i].dimmed = on;
        }
        if (!on) {
            return;
        }
        //mode 1 leaves the piles of the last move lit
        if (hintMode == 1) {
            if (lastSrcPile >= 0) {
                piles[lastSrcPile].dimmed = false;
            }
            if (lastDstPile >= 0) {
                piles[lastDstPile].dimmed = false;
            }
        }
    }

    /**
     * Lands every animation and replays the whole pending log at once, without afterMove calls.
     */
    public final void refreshView() {
        if (Clock.isSuspended()) {
            return;
        }
        finishAnimations(true);
        playSteps(true, false);
    }

    public final void completePending() {
        // Lands animations before and after returnHeld, because returning creates a new one.
        finishAnimations(true);
        returnHeld();
        finishAnimations(true);
        playSteps(true, false);
        messageTimer = 0;
        nextAllowedTime = 0;
        redraw();
        if (GameUtil.hasPendingMessage()) {
            GameUtil.tickMessages(frameTime);
            GameUtil.messages.removeAllElements();
        }
        needsRedraw = true;
        // A summary waiting in 5 or 8 is advanced one state.
        if (currentMode == 5) {
            changeState(currentMode + 1, true);
            return;
        }
        if (currentMode == 8) {
            changeState(9, true);
        }
    }

    /**
     * Field order must match loadState.
     */
    public final void saveState(DataOutputStream stream) throws IOException {
        stream.writeInt(cursorPile);
        stream.writeInt(cursorDepth);
        stream.writeInt(maxDepth);
        stream.writeInt(elapsedMillis);
        stream.writeInt(currentMode);
        stream.writeBoolean(bonusEnabled);
        for (int i = 0; i < 5; i++) stream.writeInt(scores[i]);
        for (int i = 0; i < flagCount; i++) stream.writeByte(usedSlots[i] ? 1 : 0);
    }

    public void loadState(DataInputStream stream) throws IOException {
        setCurrentPile(stream.readInt());
        cursorDepth   = stream.readInt();
        maxDepth      = stream.readInt();
        elapsedMillis = stream.readInt();
        // The mode is restored before the scores, so scores written while entering state 5 are
        // replaced by the saved values.
        changeState(stream.readInt(), true);
        bonusEnabled = stream.readBoolean();
        for (int i=0; i < 5; ++i) scores[i] = stream.readInt();
        usedSlots = new boolean[flagCount];
        for (int i=0; i < flagCount; ++i) usedSlots[i] = stream.readByte() == 1;
        layoutCards();

    }

    /**
     * Computes column and row positions and the face-up step from screen size. Cards are 14 wide
     * and 24 high with 1-pixel gaps. Example: width 176 and 7 columns leave 72; surplus (720/40)/6
     * = 3; 54 remain, so marginX 27 and rowGap 18 centre the columns.
     */
    public final void layoutPiles(int[] offsets, int pad, int span, boolean bonus, boolean full) {
        int w = (screenWidth-cols*14-(cols-1));
        int surplus = 0;
        if (w > 0) {
            surplus = (w*10/40)/(cols-1);
            if (surplus > 7) surplus = 7;
            w -= (cols-1)*surplus;
        }
        marginX = w/2;
        rowGap = 15+surplus;
        minGap = 10;

        // Vertical room left after pad, span, card heights and 1-pixel gaps between rows.
        int h = ((Displayable)Strings.canvas).getHeight() - pad - span - rows*24 - (rows-1);

        if (bonus) h -= 7;
        int extra = 0; //space shared among the face up stacks
        int fsz = 0; //total face up stack depth
        for (int i=0; i < rows;++i) {
            // An empty row (negative offset) takes 3 pixels; positive offsets add face-up depth,
            // each card reserving 7 pixels.
            if (offsets[i] < 0) h -= 3;
            if (offsets[i] > 0) fsz += offsets[i];
        }
        h -= fsz*7;

        int gap = 0;
        faceOffset = 0;
        int free;
        // With room to spare, rows get up to 11 pixels of gap, and about 44 percent of the
        // remaining space, up to 16 pixels per card, widens the face-up stacks.
        if (h > 0) {
            gap = (h*10/55)/(rows-1);
            if (gap > 11) gap = 11; //max inter-row gap
            free = h-(rows-1)*gap;
            if (fsz > 0) {
                int b = free*20/45;
                if (b > (fsz << 4)) b = fsz << 4; //max: 16 per card
                free -= b;
                faceOffset = (extra = b+fsz*7)/fsz;
            }
        } else {
            // Without room, stacks keep 7-pixel steps and share whatever of their reserve
            // survives.
            faceOffset = 7;
            int rest;
            if (fsz > 0 && (rest = h+fsz*7) > 0) extra = rest;
            free = 0;
        }
        // Adds the 1-pixel separator between rows.
        gap++;
        int[] offy = new int[rows+1];
        // Puts 40 percent of the unused space above the first row.
        offy[0] = pad+(free*10)/25; //leave free space at top
        for (int i=0; i < rows; ++i) {
            //shift if empty
            if (offsets[i] < 0) {
                offy[i]+=3;
            }
            //add space if face-up
            if (offsets[i] > 0) {
                // Each stack's share is taken from what is left, so rounding remainders go to the
                // later rows.
                int a = (extra*offsets[i])/fsz;
                offy[i+1] += a;
                extra -= a;
                fsz -= offsets[i];
            }


            offy[i+1] += offy[i]+24+gap;


        }
        // rows + 1 entries, the last one marking the bottom edge of the final row.
        columnX = offy;
        stepX = GameUtil.toPixels(faceOffset);
        if (minGap < faceOffset) minGap = faceOffset;
        if (full) {
            layoutCardPositions();
        }
    }

    /**
     * Places every pile in the grid at marginX plus its column times rowGap and the row's y, then
     * gives piles with directions 0 to 3 a spacing that reaches until the first cell not free or
     * owned by themselves.
     */
    public final void layoutCardPositions() {
        for (int row=0; row < rows; ++row) {
            int x = marginX;
            for (int col=0; col < cols; ++col) {
                int cell = grid[row][col];
                if (cell < 4096) {
                    Card pile = piles[cell];
                    pile.x = x; pile.y = columnX[row];
                    switch (pile.direction) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            int a = col;
                            int b = row;
                            //walk over the free cells the pile may spread into
                            while (a < cols && b < rows && ((grid[b][a] >= 4096) || grid[b][a] == cell)) {
                                a += GameUtil.dirX[pile.direction];
                                b += GameUtil.dirY[pile.direction];
                            }
                            // Directions 0 and 2 measure in rows from columnX, 1 and 3 in columns
                            // from rowGap, minus one card and a pixel.
                            switch (pile.direction) {
                                case 0:
                                case 2:
                                    pile.spacing = columnX[b]-columnX[row]-24-1;
                                    break;
                                case 1:
                                case 3:
                                    pile.spacing = rowGap*(a-col)-14-1;

                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                x += rowGap;
            }
        }
    }


    public final void placeCard(int pile, int col, int row, int direction, int stackDepth, int hiddenDepth, int hiddenWidth) {
        Card card = piles[pile];
        // Only registers the pile in its grid cell; positions come later from layoutCardPositions.
        grid[row][col] = pile;
        card.setLayout(0,0,direction, stackDepth,hiddenDepth,hiddenWidth);
    }

    /**
     * Marks the length cells beyond (col, row) as belonging to a pile spreading that way. Each
     * stores direction ^ 2, the reverse of the pairs 0/2 and 1/3, so pileAt can walk back; e.g.
     * direction 0 stores 0x210000.
     */
    public final void markPath(int col, int row, int direction, int length) {
        if (grid == null) return;
        for (int i=0; i < length; ++i) {
            col += GameUtil.dirX[direction];
            row += GameUtil.dirY[direction];
            //cells above 4096 point back towards the pile that owns them
            grid[row][col] = ((direction ^ 2) << 20)|0x10000;
        }
    }

    public final void setGridCell(int pile, int col, int row) {
        // Ignored while the clock is stopped; a negative pile clears the cell.
        if (Clock.isStopped()) return;
        if (pile < 0) pile = 4096;
        grid[row][col] = pile;
    }

    public final int cellAt(int row) {
        // Reads the top grid row; the row argument is used as the column, and non-pile cells give
        // -1.
        int a = grid[0][row];
        return (a < 4096) ? a : -1;
    }

    /**
     * Finds the first cell holding the pile, row by row, and clears the last direction so the next
     * move re-searches.
     */
    public final void setCurrentPile(int pile) {
        cursorPile = pile;
        int rowCount = grid.length;
        int colCount = grid[0].length;
        int col = 0;
        int row;
        search: for (row = 0; row < rowCount; row++) {
            for (col = 0; col < colCount; col++) {
                if (grid[row][col] == cursorPile) {
                    break search;
                }
            }
        }
        cursorCol = col;
        cursorRow = row;
        cursorDx = 0;
        cursorDy = 0;
    }

    /**
     * Returns false when the key only changed cursorDepth within the pile and true when the cursor
     * moved to a pile.
     */
    public final boolean moveCursor(int dx, int dy, int mode) {
        int previous = cursorPile;
        //move within the pile first
        if (dy < 0) {
            // Up moves the selection lower in the pile until maxDepth; down moves it toward the
            // top card.
            if (cursorDepth > maxDepth) {
                cursorDepth--;
                return false;
            }
        } else if (dy > 0 && cursorDepth < piles[cursorPile].size - 1) {
            cursorDepth++;
            return false;
        }
        int rowCount = grid.length;
        int colCount = grid[0].length;
        boolean turned = !(dx == cursorDx && dy == cursorDy);
        cursorDx = dx;
        cursorDy = dy;
        if (turned) {
            int col = 0;
            int row;
            search: for (row = 0; row < rowCount; row++) {
                for (col = 0; col < colCount; col++) {
                    if (grid[row][col] == cursorPile) {
                        break search;
                    }
                }
            }
            cursorCol = col;
            cursorRow = row;
        }
        int[] pos = {cursorCol, cursorRow};
        // Side search is narrow for horizontal moves in mode 1 and vertical moves in mode 2.
        boolean wide = !((dx != 0 && mode == 1) || (dy != 0 && mode == 2));
        int current = cursorPile;
        int span = GameUtil.max(colCount, rowCount);
        int col = pos[0];
        int row = pos[1];
        // Steps with wraparound until a pile other than the current one is found, or until it is
        // back at the start, which leaves the cursor where it was.
        search: do {
            col = (col + dx + colCount) % colCount;
            row = (row + dy + rowCount) % rowCount;
            int cell = pileAt(col, row);
            if (cell != current) {
                //look sideways, alternating left and right of the direction of travel
                int tries = wide ? span << 1 : 2;
                for (int k = 1; k < tries; k++) {
                    int sign = ((k & 1) << 1) - 1;
                    int c = col + sign * (k >> 1) * dy;
                    int r = row - sign * (k >> 1) * dx;
                    int found;
                    // A candidate must be in the grid, a pile, not the current one and not dimmed.
                    if (c >= 0 && c < colCount && r >= 0 && r < rowCount && (found = pileAt(c, r)) >= 0
                            && found != current && !piles[found].dimmed) {
                        pos[0] = c;
                        pos[1] = r;
                        break search;
                    }
                }
            }
        } while (col != pos[0] || row != pos[1]);
        if (dx != 0) {
            cursorCol = pos[0];
        }
        if (dy != 0) {
            cursorRow = pos[1];
        }
        cursorPile = pileAt(pos[0], pos[1]);
        int shiftX = piles[cursorPile].x - piles[previous].x;
        int shiftY = piles[cursorPile].y - piles[previous].y;
        // A new pile lying against the direction of travel means the move wrapped; layoutCards
        // then scrolls by one screen.
        pendingShiftX = dx * shiftX < 0 ? dx : 0;
        pendingShiftY = dy * shiftY < 0 ? dy : 0;
        return true;
    }

    /**
     * Follows path cells back to their pile; an empty cell gives -1.
     */
    private int pileAt(int col, int row) {
        int dir;
        for (; grid[row][col] > 4096; col += GameUtil.dirX[dir], row += GameUtil.dirY[dir]) {
            dir = (grid[row][col] & 0xfff0000) >> 20;
        }
        int cell;
        if ((cell = grid[row][col]) == 4096) {
            return -1;
        }
        return cell;
    }

    /**
     * Rule 1 needs rank one lower, 2 also an odd sum of suit indices, 3 the same suit; any other
     * rule accepts all.
     */
    private static boolean matchesRule(int rule, int prev, int current) {
        switch (rule) {
            case 1:
                return isRankNext(prev, current);
            case 2:
                return isOppositeColorNext(prev, current);
            case 3:
                return isSameSuitNext(prev, current);
            default:
                return true;
        }
    }

    /**
     * Pays the next unclaimed tier for this pile's size. The slot is the top card's suit when
     * byTopCard, else the pile modulo stride. The score is always claimed; a message only shows
     * when not silent and in state 2 or 3.
     */
    public final void checkStackReward(int pile, boolean bySuit, boolean byTopCard, boolean silent) {
        if (piles[pile].size == 0) {
            return;
        }
        Card p = piles[pile];
        int size = p.size;
        int slot;
        if (byTopCard) {
            slot = p.top() >> 4;
        } else {
            slot = pile % stride;
        }
        int count = rewards.length;
        int reward = claimReward(size, slot);
        if (!silent && reward >= 0 && (currentMode == 2 || currentMode == 3)) {
            String text;
            if (bySuit) {
                if (reward == count - 1) {
                    text = messages[3];
                } else {
                    // Names from suitNames are picked by the rank of the card at the tier's
                    // threshold position.
                    int rank = p.cards[thresholds[reward] - 1] & 0xf;
                    text = Strings.format(messages[0], new String[]{suitNames[rank - 1]});
                }
            } else {
                text = Strings.format(messages[1], new String[]{Integer.toString(thresholds[reward])});
            }
            addMessage(text, rewards[reward], 1);
        }
    }

    /**
     * Pays only the first tier reached whose flag is still free, so one call pays one tier.
     * Example: thresholds {4, 8}, stride 4, count 9, slot 2: flag 2 is set and rewards[0] paid;
     * the next call sets flag 6 and pays rewards[1].
     */
    public final int claimReward(int count, int slot) {
        if (canAutoPlace) {
            int len = rewards.length;
            for (int k = 0; k < len; k++) {
                if (count >= thresholds[k] && !usedSlots[k * stride + slot]) {
                    usedSlots[k * stride + slot] = true;
                    addScore(1, rewards[k]);
                    return k;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the face-up part for runs of the same suit descending by one rank (card equals prev -
     * 1, e.g. 0x1B then 0x1A). Each step claims rewards for the run plus that suit's cards already
     * in pile 1.
     */
    public final void checkRunRewards(int pile, int extra) {
        Card p = piles[pile];
        int size = p.size;
        int prev = -1;
        int run = 0;
        int suit = 0;
        int stashed = 0;
        for (int k = p.firstIndex; k < size; k++) {
            int card = p.cards[k];
            if (card == prev - 1) {
                run++;
                int reward = claimReward(run + stashed, suit);
                if (reward >= 0) {
                    int needed = thresholds[reward] - stashed;
                    String text;
                    // A run that alone needs 13 more cards gets messages[3].
                    if (needed == 13) {
                        text = messages[3];
                    } else {
                        text = Strings.format(messages[1], new String[]{Integer.toString(needed)});
                    }
                    addMessage(text, rewards[reward], 1);
                }
            } else {
                suit = (card & 0x30) >> 4;
                run = 1;
                stashed = 0;
                //count cards of this suit already in pile 1
                int count = piles[1].size;
                for (int m = 0; m < count; m++) {
                    if ((piles[1].cards[m] & 0x30) >> 4 == suit) {
                        stashed++;
                    }
                }
            }
            prev = card;
        }
    }

    /**
     * maxDepth starts at the top card and goes down while rule links each card to the one below,
     * within the face-up part for directions 0 to 3 and only the top card otherwise, and only for
     * piles first to first + count - 1 when nothing is held. Example: face-up start 3 holding 9,
     * 8, 7 of one suit with rule 3 gives maxDepth 3.
     */
    public static void updateDepth(int rule, boolean reset, int first, int count) {
        int last;
        if ((last = piles[cursorPile].size) > 0) {
            last--;
        }
        maxDepth = last;
        Card p;
        if (heldPile.size == 0 && cursorPile >= first && cursorPile < first + count && (p = piles[cursorPile]).size > 0) {
            int limit = p.direction <= 3 ? p.firstIndex : p.size;
            while (maxDepth > limit) {
                if (!matchesRule(rule, p.cards[maxDepth - 1], p.cards[maxDepth])) {
                    break;
                }
                maxDepth--;
            }
        }
        // reset jumps to the deepest movable card; otherwise the cursor is clamped into maxDepth
        // to the top.
        if (reset) {
            cursorDepth = maxDepth;
        } else if (cursorDepth < maxDepth) {
            cursorDepth = maxDepth;
        } else if (cursorDepth > last) {
            cursorDepth = last;
        }
        // A wrap upward selects the top card, a wrap downward the deepest movable card.
        if (pendingShiftY < 0) {
            cursorDepth = last;
            return;
        }
        if (pendingShiftY > 0) {
            cursorDepth = maxDepth;
        }
    }

    /**
     * Selects only the top card.
     */
    public static final void resetDepth() {
        int last;
        if ((last = piles[cursorPile].size) > 0) {
            last--;
        }
        maxDepth = last;
        cursorDepth = last;
    }

    /**
     * Lifts the cards from cursorDepth up into heldPile; false when nothing is selected.
     */
    public final boolean pickUp() {
        int count;
        if ((count = piles[cursorPile].size - cursorDepth) > 0) {
            piles[cursorPile].moveTop(heldPile, count);
            lastFromPile = cursorPile;
            lastFromIndex = -1;
            redraw();
            needsRedraw = true;
            GameUtil.playSound(5);
            return true;
        }
        return false;
    }

    /**
     * Dropping on a lit other pile puts the cards back on their source and records a move, so the
     * log performs and animates the real transfer from the held position; the same pile just flies
     * them back.
     */
    public final void dropHeld() {
        if (!piles[cursorPile].dimmed) {
            int count = heldPile.size;
            if (lastFromPile != cursorPile) {
                heldPile.moveTop(piles[lastFromPile], count);
                performMove(lastFromPile, cursorPile, count, false, true);
                GameUtil.playSound(5);
            } else {
                returnHeld();
            }
            for (int i = 0; i < pileCount; i++) {
                piles[i].dimmed = false;
            }
        }
    }

    /**
     * Drops on the first lit pile from 1 other than the source; false when nothing is held or no
     * pile qualifies.
     */
    public final boolean dropAnywhere() {
        if (heldPile.size > 0) {
            for (int i = 1; i < pileCount; i++) {
                if (!piles[i].dimmed && i != lastFromPile) {
                    int count = heldPile.size;
                    heldPile.moveTop(piles[lastFromPile], count);
                    performMove(lastFromPile, i, count, false, true);
                    for (int k = 0; k < pileCount; k++) {
                        piles[k].dimmed = false;
                    }
                    GameUtil.playSound(5);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a new move, cutting redo history, and queues it; bonus moves raise pendingBonus.
     */
    public static void performMove(int from, int to, int count, boolean single, boolean bonus) {
        if (bonus) {
            incrementPending();
        }
        appendMarker();
        recordMove(from, to, count, single);
    }

    /**
     * single logs count one-card steps, otherwise one step flagged as leaving the held pile. A
     * reveal is added when cards remain but none of them is face-up afterwards. redoStep then
     * queues the move for playSteps.
     */
    public static void recordMove(int from, int to, int count, boolean single) {
        if (single) {
            for (int k = 0; k < count; k++) {
                appendMove(from, to, 1, false);
            }
        } else {
            appendMove(from, to, count, true);
        }
        Card p;
        int rest;
        //reveal the next card when the face up part is used up
        if ((rest = (p = piles[from]).size - count) > 0 && p.firstIndex >= rest) {
            appendReveal(from);
        }
        redoStep(true);
    }

    /**
     * Dims every pile that is not a legal target. With nothing held, non-empty piles and piles of
     * kind 2 stay lit. With cards held, the source stays lit, tableau piles need the rule from
     * their top to the bottom held card, or a king on empty when kingsOnly, and foundations take
     * one card: an ace on empty or the next rank up of the same suit.
     */
    public final void updateTargets(int rule, boolean kingsOnly, int first, int count, int firstFoundation, int foundationCount) {
        for (int k = 0; k < pileCount; k++) {
            boolean valid = false;
            Card p = piles[k];
            if (heldPile.size == 0) {
                valid = p.size > 0 || p.kind == 2;
            } else {
                int card = heldPile.cards[0];
                int rank = card & 0xf;
                if (lastFromPile == k) {
                    valid = true;
                } else if (k >= first && k < first + count) {
                    if (p.size == 0) {
                        valid = !kingsOnly || rank == 13;
                    } else {
                        valid = matchesRule(rule, p.top(), card);
                    }
                } else if (k >= firstFoundation && k < firstFoundation + foundationCount && heldPile.size == 1) {
                    valid = p.size == 0 && rank == 1 || p.size > 0 && isSameSuitNext(card, p.top());
                }
            }
            piles[k].dimmed = !valid;
        }
    }

    /**
     * Deals one card from pile 0 to each of piles 2 to 8, fewer if the stock runs out; unless
     * forced, nothing happens while any of them is empty. The marker (500, 124) replays as 500 and
     * 120.
     */
    public static void dealRow(boolean force, int first, int count, int extra) {
        int left;
        if ((left = piles[0].size) == 0) {
            return;
        }
        if (!force) {
            //deal only when no target pile is empty
            for (int k = 0; k < 7 && k < left; k++) {
                if (piles[2 + k].size == 0) {
                    return;
                }
            }
        }
        appendMarker(500, 124);
        for (int k = 0; k < 7 && k < left; k++) {
            appendRepeatMoves(0, 2 + k, 1, true);
        }
        redoStep(true);
    }

    /**
     * Tries each pile's top card against the four piles starting at target and stops at the first
     * move.
     */
    public final boolean autoMoveAny(int first, int count, int target, int targetCount) {
        for (int k = 0; k < count; k++) {
            if (autoMove(first + k, -1, target, 4, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * To a foundation a card needs an empty pile and rank 1, or the same suit one rank above the
     * top; otherwise the destination's top must be the same suit one rank above. A top card goes
     * through performMove; a card at index is logged as a single-index move with a reveal check.
     */
    public final boolean autoMove(int from, int index, int first, int count, boolean toFoundation) {
        Card p;
        if ((p = piles[from]).size > 0) {
            int card = index < 0 ? p.top() : p.cards[index];
            for (int k = 0; k < count; k++) {
                Card dest = piles[first + k];
                boolean empty = dest.size == 0;
                boolean fits;
                if (toFoundation) {
                    fits = empty && (card & 0xf) == 1 || !empty && isSameSuitNext(card, dest.top());
                } else {
                    fits = !empty && isSameSuitNext(dest.top(), card);
                }
                if (fits) {
                    if (index < 0) {
                        performMove(from, first + k, 1, true, false);
                    } else {
                        appendMarker();
                        appendSingleMove(from, first + k, index, false);
                        Card src;
                        int rest;
                        if ((rest = (src = piles[from]).size - 1) > 0 && src.firstIndex >= rest) {
                            appendReveal(from);
                        }
                        redoStep(true);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks in piles 2 to 8 with at least 13 face-up cards for the last 13 being king down to ace
     * of one suit, and moves them to pile 1 as 13 one-card steps.
     */
    public final boolean collectRuns(int first, int count, int extra) {
        for (int k = 0; k < 7; k++) {
            Card p;
            int size;
            if ((size = (p = piles[2 + k]).size) - p.firstIndex >= 13) {
                //look for king down to ace of one suit among the last 13 cards
                int expected = 13;
                int suit = (p.cards[size - 13] & 0x30) >> 4;
                for (int m = size - 13; m < size; m++) {
                    int rank = 0xf & p.cards[m];
                    int cardSuit = (p.cards[m] & 0x30) >> 4;
                    if (rank != expected || cardSuit != suit) {
                        expected = 13;
                    }
                    if (rank == expected && cardSuit == suit) {
                        expected--;
                    }
                    if (expected == 0) {
                        performMove(2 + k, 1, 13, true, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * False outside play or when the listed piles hold fewer than min cards together.
     */
    public static boolean hasCards(int min, int first, int count) {
        if (!isPlaying()) {
            return false;
        }
        int total = 0;
        for (int k = 0; k < count; k++) {
            total += piles[first + k].size;
        }
        if (total < min) {
            return false;
        }
        return true;
    }

    /**
     * Pulls the first matching card of the same suit from the source piles straight onto pile, one
     * rank lower when down and one higher otherwise. An empty pile acts as rank 14 or 0 of suit
     * pile & 3, e.g. pile 5 going down looks for 0x1D. The change bypasses the log, so the log is
     * cleared.
     */
    public final boolean fetchMatching(boolean down, int pile, int extra, int first, int count) {
        if (Clock.isSuspended()) {
            return false;
        }
        Card p;
        int top;
        if ((p = piles[pile]).size > 0) {
            top = p.top();
        } else {
            int rank;
            if (down) {
                rank = 14;
            } else {
                rank = 0;
            }
            top = rank | (pile & 3) << 4;
        }
        for (int k = 0; k < count; k++) {
            Card src = piles[first + k];
            for (int m = 0; m < src.size; m++) {
                int card = src.cards[m];
                if (down && matchesRule(3, top, card) || !down && matchesRule(3, card, top)) {
                    p.push(src.removeAt(m));
                    int base = src.firstIndex;
                    // The face-up start moves down when a card below it was taken or cards remain
                    // but none of them is face-up.
                    if (m < base || src.size == base && base > 0) {
                        src.setFirstIndex(base - 1);
                    }
                    resetMoveLog();
                    redraw();
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Runs the subclass hook, then in play may set scoreView.pendingStep when its current step
     * type 3 points at this pile: value 0 always, value 1 once the pile is empty.
     */
    private void afterMove(int pile, boolean fromCursor) {
        onPileSelected(pile, fromCursor);
        if (isPlaying()) {
            int ccnt = piles[pile].size;
            GameScreen screen = scoreView;
            if (screen.mode == 1 && screen.stepType == 3 && pile == screen.scriptSteps[screen.scriptPos].pileIndex) {
                int v = screen.scriptSteps[screen.scriptPos].value;
                screen.pendingStep = v == 0 || (v == 1 && ccnt == 0);
            }
        }
    }

    public abstract void drawBoard();

    public void onSelect() {

    }

    public abstract void onNoMove();

    public void onRetry() {
        onNoMove();
    }

    public abstract void pickPile(int dx, int dy);

    public void paintBoard(Graphics g) {

    }

    public void onAction(int gameAction) {

    }

    /**
     * A result of 10 makes dealNewGame deal again; its moves run with rewards off and are
     * discarded.
     */
    public abstract int playRound();

    /**
     * Only a player request can report true, and only through canAutoFinish.
     */
    public boolean checkAutoFinish(boolean player) {
        if (player) {
            if (canAutoFinish()) {
                return true;
            } else
                return false;
        }
        return false;
    }

    public boolean canAutoFinish() {
        return false;
    }

    public abstract void focusCell(int col, int row);

    public abstract void redraw();

    public void onPileSelected(int pileIndex, boolean fromCursor) {

    }

    public static final void setPilesActive(boolean yes) {
        for (int i=0; i < piles.length; ++i) piles[i].setActive(yes);
    }


    /**
     * Also remembers the values as the base restored before each replayed step.
     */
    private static final void setDragPos(int x, int y) {
        dragX = x;
        dragY = y;
        setDragOffset(x,y);
    }



    private static final void setDragOffset(int x, int y) {
        delays[0] = x;
        delays[1] = y;
    }

    
    /**
     * Empties the log and both indices, so undo and redo start over.
     */
    public static final void resetMoveLog() {
        moveLog.size = 0;
        logIndex = 0;
        undoIndex = 0;
    }

    /**
     * Puts the cursor at the selected card, offset 15 and 19 pixels, applies each wrap scroll
     * once, and raises it 4 pixels over a top card or empty pile while nothing is held. When cards
     * are held the raise is taken back once and the cursor sits a face-up step lower, plus 2
     * pixels each way.
     */
    private static void layoutCards() {
        //Shift for cursorPile
        GameUtil.setTarget(drawPos,0,piles[cursorPile],cursorDepth);
        drawPos[0] = drawPos[0]+15;
        drawPos[1] += 19;

        //shift in horizontal direction
        if (pendingShiftX != 0) {
            shiftOffsets[0] = shiftOffsets[0]-GameUtil.toPixels(pendingShiftX*(screenWidth+30));
            pendingShiftX = 0;
        }
        //shift in vertical direction
        if (pendingShiftY != 0) {
            shiftOffsets[1] = shiftOffsets[1]-GameUtil.toPixels(pendingShiftY*(screenHeight+38));
            pendingShiftY = 0;
        }
        int dragShift;
        if (heldPile.size == 0) {
            dragShift = cursorDepth < piles[cursorPile].size-1 ? 0 : 4;
            lastLift = dragShift;
            drawPos[1] += lastLift;

        } else {

            if (lastLift > 0) {
                shiftOffsets[1] = shiftOffsets[1]-GameUtil.toPixels(lastLift);
                lastLift = -1;
            }
            if (piles[cursorPile].size > 0)
                drawPos[1] += faceOffset;
        }
        if (heldPile.size > 0) {
            drawPos[0] += 2;
            drawPos[1] += 2;
        }

    }


    /**
     * Clears the log, animations and messages.
     */
    public final static void resetAll() {
        resetMoveLog();
        GameUtil.cards.removeAllElements();
        GameUtil.pendingCount = 0;
        GameUtil.messages.removeAllElements();
        messageTimer = 0;
    }

    private static String[] toStrings(int[] ids) {
        int len = ids.length;
        String[] res = new String[len];
        for (int i=0; i < len; ++i) {
            // An id of 0 leaves the entry null.
            if (ids[i] != 0) res[i] = Strings.getString(ids[i]);
        }
        return res;
    }

    public static final void initStrings() {
        // Runs once; later calls keep the loaded tables.
        if (rankNames == null) {
            cardNames = toStrings(pileIds);
            rankNames = toStrings(rankIds);
            suitNames = toStrings(suitIds);
            messages = toStrings(messageIds);
            messageWidth = GameUtil.textWidth(messages[4],1);
            for (int i=0; i < digitBuf.length; ++i) {
                digitBuf[i] = '0';
            }
            zeroWidth = GameUtil.textWidth(new String(digitBuf),1);
            timeBuf = Strings.getString(54).toCharArray();
        }
    }

    public static final boolean isOppositeColorNext(int prev, int current) {
        // Rank one lower and suit indices of different parity, e.g. suit 0 on suit 1 or 3.
        return ((prev & 0xf) == ((current & 0xf)+1)) && ((((((prev & 0x30) >> 4)+((current & 0x30) >> 4)) % 2) == 1));
    }

    public static final boolean isSameSuitNext(int prev, int current) {
        return ((prev & 0xf) == ((current & 0xf)+1)) && (((prev & 0x30) >> 4) == ((current & 0x30) >> 4));
    }

    public static final boolean isRankNext(int prev, int current) {
        return ((prev & 0xf) == ((current & 0xf)+1));
    }

    /**
     * Fills 52 cards as suit << 4 plus rank 1 to 13, e.g. suit 2 rank 12 is 0x2C, then shuffles.
     */
    public static final void fillDeck(Card dest, int numpacks) {
        dest.size = 0;
        for (int m=0; m < 1; ++m) {
            for (int r=0; r < 4; ++r) {
                for (int t=1; t <= 13; ++t) {

                    dest.push((r << 4)+t);
                }
            }
        }
        dest.shuffle();
    }

    /**
     * time and score become the finish bonuses, numScores the slot stride, and scores the rewards
     * paired with thresholds; every grid cell starts empty at 4096.
     */
    public CardGame(int kind, String title, int x, int y, int time, int score, int numScores, int[] thresholds, int[] scores, int pileCount, int rows, int cols, int extra1, int extra2, int extra3) {
        this.kind = kind;
        this.pileCount = pileCount;
        this.title = title;
        originX = x;
        originY = y;
        this.bonusA = time;
        this.bonusB = score;
        this.stride = numScores;
        this.thresholds = thresholds;
        this.rewards = scores;
        this.flagCount = rewards == null ? 0 : scores.length*stride;
        this.extraA = extra1;
        this.extraB = extra2;
        this.extraC = extra3;
        this.cols = cols;
        this.rows = rows;
        grid = new int[rows][cols];
        for (int row=0;row<this.rows;++row) {
            for (int col=0;col<this.cols;++col) {
                grid[row][col] = 4096; //empty cell
            }
        }
    }
}
