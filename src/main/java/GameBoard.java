/*
 * Runs a card game board. Static state is shared by every board: the 37 piles, the held pile, the
 * cursor, the scores and a command log. Subclasses supply dealing, selection, activation and
 * result checks through the abstract methods. Player and automatic moves do not change piles
 * directly. They append encoded entries to the log, redo or undo only move logCursor, and update's
 * 40 ms ticks call playLog to replay entries up to the cursor as card flights, which
 * finishAnimations lands in their target piles. init must run before a board is used, and
 * initStrings before anything that reads the label arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class GameBoard {

    /**
     * Resource string ids for the label arrays that initStrings loads once through loadStrings.
     */
    private static final int[] buttonIds = {28, 29, 30, 31};
    private static final int[] hudIds = {-1, 19, 20, 23, 21, 24, 22, 25, 26, 27};
    private static final int[] helpIds = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
    private static final int[] dialogIds = {45, 46, 47, 48, 49, 50, 51, 52, 53};

    public final int kind;
    public final String title;
    public final int cellWidth;
    public final int cellHeight;
    public final int stepX;
    public final int stepY;
    public final int bonusScore;
    public final int timeBonusLimit;
    /**
     * Number of bonus slots: every slotValues entry has one slot per stride column, so the flag
     * for slot s in column c is slotTaken[s * stride + c].
     */
    public final int totalSlots;
    public boolean inputEnabled = true;
    public boolean hardMode;
    public final int stride;
    public final int[] slotValues;
    public final int[] slotThresholds;
    public final int stackCount;
    public final int gridWidth;
    public final int gridHeight;
    /**
     * Layout grid indexed [row][col]. A value below 4096 is a pile index, exactly 4096 is an empty
     * cell, and values above 4096 are cells that markPath gave to a pile, pointing back toward the
     * pile's own cell.
     */
    public int[][] grid;
    private final int backgroundIndex;
    private final int backgroundX;
    private final int backgroundY;
    public static int marginX;
    public static int rowGap;
    public static int cardSpacing;
    public static int maxSpacing;
    public static int[] columnX;
    public boolean specialFlag;
    public static CardPile[] stacks;
    /**
     * Five score parts. Index 0 changes through logged score entries, 1 through claimed bonus
     * slots, and 3 and 4 are set by applyBonus; weightedScore scales each part by its scoreWeights
     * entry.
     */
    private static int[] scores = new int[5];
    private static int[] scoreWeights = new int[5];
    public static boolean[] slotTaken;
    private static int lastEvent = 0;
    public static int currentState;
    public static int previousState;
    private static int elapsedMs;
    private static int pendingMs;
    private static boolean needsRedraw;
    private static int now;
    private static int nextTick;
    private static int idleSince;
    private static int lastTapAt;
    private static boolean bonusEnabled;
    private static int messageEnd;
    /**
     * Result reveal progress: [0] is the score part being revealed, [1] the label index for its
     * title.
     */
    private static int[] progress = new int[2];
    public static int animMode;
    public static int prevScrollY;
    public static int scrollTarget;
    private static boolean scrolling;
    private static boolean restartRequested;
    private static boolean hasNextLevel;
    public static String[] buttonLabels;
    public static String[] hudLabels;
    public static String[] helpLabels;
    public static String[] dialogLabels;
    public static int labelWidth;
    public static int valueWidth;
    private static boolean slotsEnabled;
    public static int moves;
    public static CardPile heldStack;
    public static int selectedStack;
    public static int selectedCard;
    public static int pushX;
    public static int pushY;
    /**
     * Command log of packed int entries whose top byte is the entry type. logCursor marks how far
     * the log counts as done, and replayIndex marks how far playLog has actually applied it.
     */
    public static CardPile commandLog;
    private static int replayIndex;
    public static int logCursor;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean needsPaint;
    private static boolean fullRepaint;
    public static int displayFlags;
    private static int[] tmpXY = new int[2];
    private static int[] animTiming = new int[4];
    private static int defaultMoveTime;
    private static int defaultStepDelay;
    private static int nextStepAt;
    private static boolean animateFromHand;
    private static boolean autoPlayArmed;
    /**
     * Cursor position in fixed-point form, moved toward cursorTarget each tick; the target stores
     * the cursor already offset by 15 and 19 pixels, which paint takes off again.
     */
    private static int[] cursorPos;
    private static int[] cursorTarget = new int[2];
    private static int cursorLift;
    private static int flashStart;
    private static int[] flashRect = new int[4];
    private static char[] digitBuf = new char[5];
    private static char[] timeChars;
    public static int lastFrom;
    public static int lastTo;
    private static GameApp app;
    private static int lastDx;
    private static int lastDy;
    private static int foundCol;
    private static int foundRow;
    public static int heldFrom;
    public static int heldCard;
    public static int minDepth;

    /**
     * Must be called once before any board is used: it creates the 37 shared piles, the log and
     * the held pile, and reads the screen size that layout and cursor wrapping depend on.
     */
    public static final void init(GameApp gameApp) {
        app = gameApp;
        cursorPos = new int[2];
        stacks = new CardPile[37];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = new CardPile();
        }
        commandLog = new CardPile();
        heldStack = new CardPile();
        heldStack.configure(2, 0, 32);
        screenWidth = Platform.screenWidth();
        screenHeight = Platform.screenHeight();
    }

    public static final void resetStacks(boolean full) {
        for (int i = 0; i < stacks.length; i++) {
            stacks[i].reset(full);
        }
    }

    /**
     * Resets every shared field for a fresh deal. The order matters: the log is cleared and the
     * piles reset before stack 0 is placed at the bottom centre, and updateCursorTarget runs last
     * so the cursor aims at pile 0 with nothing held.
     */
    private void prepareGame() {
        resetLog();
        setDefaultTiming(250, 62);
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
            // Only parts 0 and 1 start at full weight (65536); parts 2 to 4 stay at zero until the
            // result sequence in setState reveals them.
            scoreWeights[i] = i != 0 && i != 1 ? 0 : 65536;
        }
        resetStacks(true);
        stacks[0].x = (screenWidth - 20) / 2;
        stacks[0].y = screenHeight - 42;
        stacks[0].direction = 5;
        currentState = 0;
        elapsedMs = 0;
        now = 0;
        nextTick = 0;
        idleSince = 0;
        lastTapAt = 0;
        nextStepAt = 0;
        moves = 0;
        // Bits 1, 4 and 8 switch on the cursor, the time and the background in paint; hard mode
        // adds bit 2, which makes paint draw the score.
        displayFlags = 13;
        if (hardMode) {
            displayFlags |= 2;
        }
        restartRequested = false;
        hasNextLevel = true;
        lastEvent = 0;
        bonusEnabled = true;
        needsRedraw = false;
        slotsEnabled = true;
        animTiming[2] = 0;
        animTiming[3] = 0;
        setTiming(250, 62);
        if (totalSlots > 0) {
            // Sized from totalSlots so that claimSlot can index it as slot * stride + column.
            slotTaken = new boolean[totalSlots];
        }
        flashStart = 0;
        lastDx = 1;
        lastDy = 1;
        selectedStack = 0;
        selectedCard = 0;
        pushX = 0;
        pushY = 0;
        animMode = 0;
        prevScrollY = Renderer.toFixed(screenHeight);
        scrollTarget = prevScrollY;
        scrolling = false;
        animateFromHand = false;
        autoPlayArmed = false;
        heldCard = -1;
        heldStack.clear();
        updateCursorTarget();
        fullRepaint = true;
        Renderer.inputFocus = true;
    }

    /**
     * Keeps the timings as defaults that playLog goes back to before each entry, and also makes
     * them the current timings.
     */
    private static final void setDefaultTiming(int moveTime, int stepDelay) {
        defaultMoveTime = moveTime;
        defaultStepDelay = stepDelay;
        setTiming(moveTime, stepDelay);
    }

    /**
     * animTiming[0] is a flight's duration and animTiming[1] the wait before the next log entry.
     * Slots 2 and 3 are delays that only setAnimationMode sets.
     */
    private static final void setTiming(int moveTime, int stepDelay) {
        animTiming[0] = moveTime;
        animTiming[1] = stepDelay;
    }

    /**
     * Empties the log and both cursors together, so undo cannot reach anything before this point.
     */
    public static final void clearLog() {
        commandLog.count = 0;
        replayIndex = 0;
        logCursor = 0;
    }

    /**
     * Aims the cursor at the selected card through nextSlotPosition, plus the 15/19 offset that
     * paint removes. When moveCursor wrapped across an edge (pushX or pushY set), cursorPos is
     * shifted by one full wrap span, screen size plus 30 or 38, so the cursor slides in from the
     * far edge instead of crossing the screen; each push is consumed once.
     */
    public static final void updateCursorTarget() {
        Renderer.nextSlotPosition(cursorTarget, 0, stacks[selectedStack], selectedCard);
        cursorTarget[0] += 15;
        cursorTarget[1] += 19;
        if (pushX != 0) {
            cursorPos[0] -= Renderer.toFixed(pushX * (screenWidth + 30));
            pushX = 0;
        }
        if (pushY != 0) {
            cursorPos[1] -= Renderer.toFixed(pushY * (screenHeight + 38));
            pushY = 0;
        }
        // With empty hands, pointing at the top card lifts the target 13 pixels. Once cards are
        // held, that lift is taken out of cursorPos a single time, and -1 records that it is gone,
        // so the cursor does not jump down.
        if (heldStack.count == 0) {
            int lift = 0;
            if (selectedCard >= stacks[selectedStack].count - 1) {
                lift = 13;
            }
            cursorLift = lift;
            cursorTarget[1] += cursorLift;
        } else {
            if (cursorLift > 0) {
                cursorPos[1] -= Renderer.toFixed(cursorLift);
                cursorLift = -1;
            }
            if (stacks[selectedStack].count > 0) {
                cursorTarget[1] += cardSpacing;
            }
        }
        if (heldStack.count > 0) {
            cursorTarget[0] += 3;
            cursorTarget[1] += 3;
        }
    }

    public static final void resetLog() {
        clearLog();
        Renderer.resetEffects();
        messageEnd = 0;
    }

    /**
     * Entries that are 0 are not looked up and stay null in the result.
     */
    public static final String[] loadStrings(int[] ids) {
        int length = ids.length;
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            if (ids[i] != 0) {
                strings[i] = Platform.getString(ids[i]);
            }
        }
        return strings;
    }

    /**
     * Runs only on the first call, because buttonLabels stays non-null after that. valueWidth is
     * measured on a string of five '0' characters, the width formatScore pads to, and the time
     * template from id 54 is kept as a char array that formatTime overwrites in place.
     */
    public static final void initStrings() {
        if (buttonLabels == null) {
            hudLabels = loadStrings(hudIds);
            buttonLabels = loadStrings(buttonIds);
            helpLabels = loadStrings(helpIds);
            dialogLabels = loadStrings(dialogIds);
            labelWidth = Renderer.textWidth(dialogLabels[4], 1);
            for (int i = 0; i < digitBuf.length; i++) {
                digitBuf[i] = '0';
            }
            valueWidth = Renderer.textWidth(new String(digitBuf), 1);
            timeChars = Platform.getString(54).toCharArray();
        }
    }

    // Card values: rank in the low 4 bits, suit in bits 4-5.
    public static final boolean isAltColorStep(int card, int next) {
        // True when next is exactly one rank below card and the two suit indices have different
        // parity. For example card 0x17 (suit 1, rank 7) over next 0x06 (suit 0, rank 6) gives 7
        // == 6 + 1 and 1 + 0 = 1, which is odd, so it returns true.
        return (card & 0xf) == (next & 0xf) + 1 && (((card & 0x30) >> 4) + ((next & 0x30) >> 4)) % 2 == 1;
    }

    public static final boolean isSameSuitStep(int card, int next) {
        // Same rank step as isRankStep, and the suit bits must also be equal.
        return (card & 0xf) == (next & 0xf) + 1 && (card & 0x30) >> 4 == (next & 0x30) >> 4;
    }

    public static final boolean isRankStep(int card, int next) {
        return (card & 0xf) == (next & 0xf) + 1;
    }

    /**
     * Pushes every deck as four suits of ranks 1 to 13, each encoded as (suit << 4) + rank, so
     * suit 2 rank 5 becomes 37. It then shuffles the whole pile; any cards the pile held before
     * are dropped first.
     */
    public static final void fillDecks(CardPile pile, int decks) {
        pile.count = 0;
        for (int deck = 0; deck < decks; deck++) {
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 1; rank <= 13; rank++) {
                    pile.push((suit << 4) + rank);
                }
            }
        }
        pile.shuffle();
    }

    public GameBoard(int kind, String title, int cellWidth, int cellHeight, int stepX, int stepY, int unusedX,
            int unusedY, int bonusScore, int timeBonusLimit, int stride, int[] slotThresholds, int[] slotValues,
            int stackCount, int unusedCount, int gridHeight, int gridWidth, int backgroundIndex, int backgroundX,
            int backgroundY) {
        this.kind = kind;
        this.stackCount = stackCount;
        this.title = title;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.stepX = stepX;
        this.stepY = stepY;
        this.bonusScore = bonusScore;
        this.timeBonusLimit = timeBonusLimit;
        this.stride = stride;
        this.slotThresholds = slotThresholds;
        this.slotValues = slotValues;
        // With no slotValues the board has no bonus slots; prepareGame then allocates no slotTaken
        // array, and save and load write and read no slot bytes.
        totalSlots = this.slotValues != null ? this.slotValues.length * this.stride : 0;
        this.backgroundIndex = backgroundIndex;
        this.backgroundX = backgroundX;
        this.backgroundY = backgroundY;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        grid = new int[this.gridHeight][this.gridWidth];
        for (int row = 0; row < this.gridHeight; row++) {
            for (int col = 0; col < this.gridWidth; col++) {
                // 4096 marks every cell empty until subclass setup places piles with setStack or
                // setCell.
                grid[row][col] = 4096;
            }
        }
    }

    /**
     * Deals repeatedly until checkResult on the fresh deal returns something other than 10. Each
     * attempt plays its log instantly, runs checkResult with slot bonuses off, rewinds the log to
     * the start by setting logCursor to 0 and replaying backward, then cuts the log back to the
     * deal's length. The state change to 2 is appended after the loop, and redo advances the
     * cursor so the ticks in update replay the deal as animation.
     */
    public final void newGame() {
        setState(0, true);
        int dealRounds = 4;
        if (hardMode) {
            // Hard mode passes a larger round count to the subclass deal.
            dealRounds = 4 + Renderer.fontHeight(1);
        }
        int result;
        do {
            prepareGame();
            deal(dealRounds, 4);
            setupBoard();
            dealStacks();
            finishAll();
            // After finishAll the replay index has caught up with the deal, so it gives the length
            // of the deal log to restore once the trial check has been undone.
            int logSize = replayIndex;
            slotsEnabled = false;
            result = checkResult();
            logCursor = 0;
            finishAll();
            commandLog.count = logSize;
            slotsEnabled = true;
        } while (result == 10);
        logStateChange(2);
        redo();
        updateCursorTarget();
        updateState();
        setState(1, true);
    }

    private final void dealStacks() {
        // One marker makes the whole deal a single undoable step. Each pile's dealCount cards are
        // logged one at a time from stack 0, and setFaceUpFrom is applied straight to the pile,
        // not through the log.
        logMarker(250, 62);
        for (int i = 1; i < this.stackCount; i++) {
            CardPile pile = stacks[i];
            int dealCount = pile.dealCount;
            int hiddenCount = pile.hiddenCount;
            for (int n = 0; n < dealCount; n++) {
                logSingleMoves(0, i, 1);
            }
            pile.setFaceUpFrom(hiddenCount);
        }
        redo();
    }

    /**
     * Replaces the contents of the listed piles with copies from piles[i], in order, keeping
     * face-up positions. The log is cleared and the selection kept, and state 2 then drops any
     * leftover log history.
     */
    public final void restoreStacks(int[] ids, CardPile[] piles) {
        int selected = selectedStack;
        resetLog();
        resetStacks(false);
        select(selected);
        for (int i = 0; i < ids.length; i++) {
            CardPile pile = stacks[ids[i]];
            pile.setCards(piles[i].toArray());
            pile.setFaceUpFrom(piles[i].faceUpFrom);
        }
        setState(2, true);
        updateState();
    }

    /**
     * Applies a state change and its side effects. States 10 and 11 are shown as end messages and
     * then stored as 5. In states 6 to 8 the score parts are revealed one at a time, and
     * zero-valued parts are skipped by moving on to the next state. Every call records the
     * previous state and forces a full repaint.
     */
    private final void setState(int state, boolean silent) {
        switch (state) {
            case 2:
                {
                    // Entering state 2 removes the log entries that have already been played, so
                    // undo stops at the start of active play. Both cursors shift down with the
                    // removed entries.
                    moves = 0;
                    int done = replayIndex;
                    commandLog.shift(done, -done);
                    replayIndex -= done;
                    logCursor -= done;
                    break;
                }
            case 5:
            case 10:
            case 11:
                {
                    // The end of a game, won or not, ends the game session in the app first.
                    // lastEvent remembers which end it was, so states 6 to 8 only run the score
                    // reveal after a state 5.
                    GameApp.resultShown = true;
                    app.endGame();
                    lastEvent = state;
                    String message = null;
                    int style = -1;
                    if (state == 5) {
                        message = dialogLabels[5];
                        progress[0] = 2;
                        progress[1] = 0;
                        style = 2;
                        // Only state 5 awards the bonus parts and sets this kind's bit in the
                        // unlock mask. Settings are saved only when the bit was not already set.
                        applyBonus();
                        int unlocked = app.unlockedMask | 1 << this.kind;
                        if (this.kind == 12) {
                            this.specialFlag = true;
                        }
                        if (unlocked != app.unlockedMask) {
                            app.unlockedMask = unlocked;
                            app.saveSettings();
                        }
                    } else if (state == 10) {
                        message = dialogLabels[6];
                        style = 6;
                        state = 5;
                    } else if (state == 11) {
                        message = dialogLabels[8];
                        style = 6;
                        state = 5;
                    }
                    showMessage(message, 0, silent ? -1 : style);
                    break;
                }
            case 6:
            case 7:
            case 8:
                if (lastEvent == 5) {
                    // reveal the score components one by one, skipping empty ones
                    while (true) {
                        // Trace after state 5 set progress to {2, 0}: part 2 gets full weight,
                        // progress becomes {3, 1}, and the title shows part 3 for 2000 ms. If part
                        // 3 is 0 the loop goes on with part 4. Once getScore goes past index 4 it
                        // returns -1, and the title shows the elapsed time instead.
                        scoreWeights[progress[0]] = 65536;
                        progress[0]++;
                        progress[1]++;
                        int score = getScore(progress[0]);
                        Renderer.showTitle(buttonLabels[Renderer.min(buttonLabels.length - 1, progress[1])],
                                score == -1 ? formatTime()
                                        : Platform.format(dialogLabels[7], new String[]{Integer.toString(score)}));
                        messageEnd = now + 2000;
                        if (score != 0) {
                            break;
                        }
                        state++;
                    }
                } else {
                    // Without a preceding state 5 there are no parts to reveal, so the code jumps
                    // straight to state 8 with the time title.
                    state = 8;
                    Renderer.showTitle(buttonLabels[buttonLabels.length - 1], formatTime());
                }
                if (state != 8 && !silent) {
                    Renderer.playSound(3);
                }
                break;
            default:
                break;
        }
        // From state 5 on, the cursor is hidden (bit 1). Above 5 the result box (bit 0x10) is
        // shown too, but only when another level is expected.
        if (state >= 5) {
            displayFlags &= ~1;
            if (state > 5 && hasNextLevel) {
                displayFlags |= 0x10;
            }
        }
        previousState = currentState;
        currentState = state;
        needsRedraw = true;
        fullRepaint = true;
    }

    public static boolean isPlaying() {
        return currentState >= 1 && currentState <= 3;
    }

    /**
     * Outside play, only key 53 counts, and it either flushes a showing message or moves the end
     * sequence on a step. During play, the command keys work only when nothing is animating, the
     * log is caught up and no cards are held. Key 53 activates: a second press within 300 ms of an
     * activation calls doubleActivate instead.
     */
    public final void keyPressed(int key, int action) {
        boolean activated = false;
        boolean fire = key == 53;
        if (!isPlaying()) {
            if (fire) {
                if (Renderer.hasMessage()) {
                    Renderer.updateMessages(now);
                    Renderer.updateBanner(now);
                    return;
                }
                switch (currentState) {
                    case 5:
                    case 6:
                    case 7:
                        setState(1 + currentState, false);
                        return;
                    case 8:
                        setState(9, false);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (!isBusy() && heldStack.count == 0) {
            switch (key) {
                case 48:
                case 51:
                    onSoftKey(action);
                    break;
                case 49:
                    onSecondary();
                    // Undo and redo turn off auto-play until the next logged move. Undo also gives
                    // up the time bonus for the rest of the game.
                    break;
                case 55:
                    if (inputEnabled) {
                        autoPlayArmed = false;
                        bonusEnabled = false;
                        undo();
                    }
                    break;
                case 57:
                    if (inputEnabled) {
                        autoPlayArmed = false;
                        redo(false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (fire) {
            if (!isBusy()) {
                if (lastTapAt != 0 && now - lastTapAt < 300) {
                    doubleActivate();
                } else {
                    activate();
                    activated = true;
                }
            }
        } else {
            int step = -1;
            switch (key) {
                case 50:
                    moveSelection(0, step);
                    break;
                case 54:
                    // Key 54 sets step to 1 and falls into key 52's case, so 54 moves right with
                    // (1, 0) and 52 moves left with (-1, 0).
                    step = 1;
                    // falls through
                case 52:
                    moveSelection(step, 0);
                    break;
                case 56:
                    step = 1;
                    moveSelection(0, step);
                    break;
                default:
                    break;
            }
        }
        // Only a single activation records its time. A double activation resets lastTapAt to 0, so
        // a third quick press starts a new pair.
        if (activated) {
            lastTapAt = now;
        } else {
            lastTapAt = 0;
        }
        needsPaint |= Renderer.updateMessages(now);
        updateCursorTarget();
        // select runs after the cursor update, which re-finds the selected pile's grid cell and
        // resets the last movement direction.
        if (activated) {
            select(selectedStack);
        }
    }

    public static final int rawScore() {
        int total = 0;
        for (int i = 0; i < scores.length; i++) {
            total += scores[i];
        }
        return total;
    }

    /**
     * Negative parts count as 0. Each part is scaled through fromFixed by its weight, which the
     * result sequence fades between 0 and 65536.
     */
    public static int weightedScore() {
        int total = 0;
        for (int i = 0; i < scores.length; i++) {
            total += (int) ((long) scoreWeights[i] * Renderer.max(0, scores[i]) >> 16);
        }
        return total;
    }

    /**
     * Returns -1 for an index outside the five parts; setState relies on this to detect the end of
     * the score reveal.
     */
    public static int getScore(int index) {
        if (index >= 0 && index < scores.length) {
            return Renderer.max(0, scores[index]);
        }
        return -1;
    }

    /**
     * Stops counting at 1000000 so the counter cannot grow further.
     */
    public static void countMove() {
        if (moves < 1000000) {
            moves++;
        }
    }

    /**
     * Passes only whole seconds to the stats and keeps the remainder. For example a pendingMs of
     * 2530 commits 2 seconds and leaves 530 for the next commit.
     */
    public static void commitTime() {
        moves = 0;
        int seconds = pendingMs / 1000;
        pendingMs -= seconds * 1000;
        app.addStat(seconds, false);
    }

    public static void commitScore() {
        app.addStat(rawScore(), true);
    }

    /**
     * getScore clamps the old value at 0 before the amount is added, so a part that was negative
     * restarts from 0.
     */
    public final void addScore(int index, int amount) {
        scores[index] = getScore(index) + amount;
    }

    /**
     * Advances the game clock by delta ms and returns a code for the caller. 11 means the game is
     * over, after time and score are committed. 12 means a state change needs a redraw. 10 comes
     * after 120000 ms without resetIdle. 0 means nothing to report. Catch-up work runs in fixed 40
     * ms ticks, so a long delta runs several ticks in a row.
     */
    public final int update(int delta) {
        now += delta;
        switch (currentState) {
            case 4:
                setState(5, false);
                break;
            case 5:
            case 6:
            case 7:
                // During the reveal, the current part's weight fades in over the 2000 ms display.
                // Once the time is up and no animation or message is left, the next reveal state
                // follows.
                if (now < messageEnd && messageEnd != 0) {
                    int remaining;
                    int fade = Renderer.toFixed(((remaining = Renderer.max(0, messageEnd - now)) << 8) / 2000) >> 8;
                    scoreWeights[progress[0]] = 65536 - fade;
                } else if (!Renderer.isAnimating() && !Renderer.hasMessage()) {
                    setState(1 + currentState, false);
                }
                needsPaint = true;
                break;
            default:
                break;
        }
        // A requested end goes to state 8 when another level follows and state 8 is not already
        // showing; otherwise it finishes at 9.
        if (restartRequested) {
            restartRequested = false;
            app.endGame();
            resetLog();
            if (hasNextLevel && currentState != 8) {
                setState(8, false);
            } else {
                setState(9, false);
            }
        }
        if (currentState == 9) {
            commitTime();
            commitScore();
            return 11;
        }
        // The first call starts the tick schedule at the current time instead of running ticks
        // from zero.
        if (nextTick == 0) {
            nextTick = now;
        }
        while (now >= nextTick) {
            if (tick()) {
                refresh();
            }
            if (playLog(false, true)) {
                refresh();
            }
            nextTick += 40;
        }
        // Auto-play runs only when the board is idle, nothing is held, play is active and a move
        // has been logged since the last undo or redo. Key state bit 0x100 is passed to
        // tryAutoMove.
        if (!scrolling && !isBusy() && heldStack.count == 0 && isPlaying() && autoPlayArmed) {
            boolean keyHeld = false;
            if ((GameApp.keyState & 0x100) > 0) {
                keyHeld = true;
            }
            if (tryAutoMove(keyHeld)) {
                refresh();
            } else {
                // Trial result check with bonus slots disabled. Entries it logs are kept up to its
                // cursor only when it returns 5; otherwise the log is cut back at the saved
                // cursor. Any non-zero result is logged as a state change step and replayed.
                slotsEnabled = false;
                int cursor = logCursor;
                int result = checkResult();
                int resultCursor = logCursor;
                slotsEnabled = true;
                logCursor = cursor;
                finishAll();
                if (result == 5) {
                    logCursor = resultCursor;
                }
                commandLog.count = logCursor;
                if (result != 0) {
                    setState(3, false);
                    beginMove();
                    logStateChange(result);
                    redo();
                }
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
            // Going from state 1 to 2 does not report a redraw.
            if (currentState == 2 && previousState == 1) {
                return 0;
            }
            return 12;
        }
        if (now - idleSince > 120000) {
            resetIdle();
            return 10;
        }
        return 0;
    }

    public static void resetIdle() {
        idleSince = now;
    }

    /**
     * Refreshes subclass state and dimming after pieces move, then re-aims the cursor and
     * schedules a full repaint.
     */
    private void refresh() {
        updateState();
        if (animMode != 0) {
            updateDimming();
        }
        updateCursorTarget();
        fullRepaint = true;
    }

    /**
     * One 40 ms step. The game timer counts only in state 2. Piles animate, the held pile follows,
     * and the cursor approaches its target. A paint is requested only when the cursor's
     * whole-pixel position changed. Returns whether any flight landed this tick.
     */
    public final boolean tick() {
        if (currentState == 2) {
            elapsedMs += 40;
            pendingMs += 40;
        }
        int count = this.stackCount;
        for (int i = 0; i < count; i++) {
            if (stacks[i].animate(i == selectedStack ? selectedCard : -1)) {
                fullRepaint = true;
            }
        }
        fullRepaint |= heldStack.animate(0);
        tmpXY[0] = Renderer.fromFixed(cursorPos[0]);
        tmpXY[1] = Renderer.fromFixed(cursorPos[1]);
        Renderer.approach(cursorPos, cursorTarget, 13107, 209715);
        needsPaint |= tmpXY[0] != Renderer.fromFixed(cursorPos[0]) || tmpXY[1] != Renderer.fromFixed(cursorPos[1]);
        needsPaint |= Renderer.updateBanner(now);
        boolean landed = finishAnimations(false);
        needsPaint |= Renderer.isAnimating();
        prevScrollY = scrollTarget;
        return landed;
    }

    // Flight data: [0] type, [1] start time, [2..3] start position, [4..5] end position,
    // [6] target pile, [7] target index, [8] hidden flag, [9] source pile.
    public final boolean finishAnimations(boolean force) {
        // A flight lands when forced, or when the time passed since its start exceeds the move
        // time plus the extra delay in animTiming[3]. Its cards go into the target pile at
        // flight[7], and a landed flight is marked with type 0.
        boolean landed = false;
        int size = Renderer.flights.size();
        int i;
        for (i = 0; i < size; i++) {
            CardPile pile = Renderer.flightPile(i);
            int[] flight;
            if ((flight = Renderer.flightData(i))[0] != 0
                    && (force || now > flight[1] + animTiming[0] + animTiming[3])) {
                pile.moveTo(0, stacks[flight[6]], flight[7], pile.count);
                stackChanged(flight[6], force);
                landed = true;
                flight[0] = 0;
            }
        }
        // Removal runs from the end so that earlier flight indices stay valid while entries are
        // removed.
        for (i = size - 1; i >= 0; i--) {
            if (Renderer.flightData(i)[0] == 0) {
                Renderer.removeFlight(i);
            }
        }
        return landed;
    }

    /**
     * Draws only when something changed or the flash is running. A full repaint redraws the piles
     * into the back buffer first; otherwise the existing buffer is copied again. Flights, the
     * flash, the cursor with held cards, and the HUD are drawn on top every time. The bits of
     * displayFlags, masked by mask, choose the cursor (1), score (2), time (4), background (8) and
     * result box (0x10).
     */
    public final void paint(Graphics graphics, boolean force, int mask) {
        int flags = displayFlags & mask;
        boolean showCursor = (flags & 1) > 0;
        boolean showScore = (flags & 2) > 0;
        boolean showTime = (flags & 4) > 0;
        boolean showBackground = (flags & 8) > 0;
        boolean flashing = showTime && flashStart > 0 && now - flashStart < 3000;
        fullRepaint |= force;
        needsPaint |= fullRepaint | flashing;
        if (!needsPaint) {
            return;
        }
        if (fullRepaint) {
            paintBoard(Renderer.backBuffer.getGraphics(), showBackground);
            Platform.drawImage(graphics, Renderer.backBuffer, 0, 0, 0);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Platform.drawImage(graphics, Renderer.backBuffer, 0, 0, 0);
        }
        int size = Renderer.flights.size();
        for (int n = 0; n < size; n++) {
            CardPile pile = Renderer.flightPile(n);
            int[] flight = Renderer.flightData(n);
            // Flight type 1 is a move, drawn at its interpolated position. Type 2 flips a card in
            // place on the target's next slot. Type 3 flips while travelling. The flip progress is
            // 65536 times the fraction of the move time elapsed.
            Renderer.flightPosition(tmpXY, 0, flight, now, animTiming[0]);
            pile.x = tmpXY[0];
            pile.y = tmpXY[1];
            CardPile target = stacks[flight[6]];
            switch (flight[0]) {
                case 1:
                    Renderer.drawCardAt(graphics, pile.x, pile.y, pile.visibleCard(pile.count - 1), false);
                    Renderer.drawPile(graphics, pile, false);
                    break;
                case 2:
                    Renderer.cardPosition(tmpXY, 0, target, target.count);
                    Renderer.drawFlip(graphics, tmpXY[0], tmpXY[1], pile.top(),
                            65536 * (now - flight[1]) / animTiming[0], flight[8] == 0, false);
                    break;
                case 3:
                    Renderer.drawFlip(graphics, tmpXY[0], tmpXY[1], pile.top(),
                            65536 * (now - flight[1]) / animTiming[0], flight[8] == 0, false);
                    break;
                default:
                    break;
            }
        }
        if (flashing) {
            Renderer.drawFlash(graphics, flashRect, now - flashStart, 3000);
        }
        if (showCursor && isPlaying()) {
            // The cursor wraps within the screen plus a card-sized margin. For example with a 240
            // wide screen, wrapX is 270, and a cursor at x = -20 draws at (-20 + 270) % 270 - 15 =
            // 235, which is the far edge.
            int wrapX = screenWidth + 30;
            int wrapY = screenHeight + 38;
            tmpXY[0] = (Renderer.fromFixed(cursorPos[0]) + wrapX) % wrapX - 15;
            tmpXY[1] = (Renderer.fromFixed(cursorPos[1]) + wrapY) % wrapY - 19;
            if (heldStack.count > 0) {
                heldStack.x = tmpXY[0];
                heldStack.y = tmpXY[1];
                Renderer.drawCardAt(graphics, heldStack.x, heldStack.y, heldStack.visibleCard(heldStack.count - 1),
                        false);
                Renderer.drawPileAt(graphics, tmpXY[0], tmpXY[1], heldStack, 2, -1, false, false);
            }
        }
        if (showCursor) {
            // The pointer style depends on whether flights are running, cards are held, or
            // neither; held cards shift the pointer further right, by 14 pixels instead of 5.
            tmpXY[1] += 8;
            int pointer;
            if (Renderer.isAnimating()) {
                pointer = 1;
                tmpXY[0] += 5;
            } else if (heldStack.count > 0) {
                pointer = 2;
                tmpXY[0] += 14;
            } else {
                pointer = 0;
                tmpXY[0] += 5;
            }
            Renderer.drawPointer(graphics, tmpXY[0], tmpXY[1], pointer);
        }
        if (showScore) {
            Renderer.drawScore(graphics, formatScore());
        }
        if (showTime) {
            Renderer.drawTime(graphics, now);
        }
        if ((flags & 0x10) > 0) {
            paintResult(graphics);
        }
        fullRepaint = false;
        needsPaint = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the static layer (table, background image, piles and subclass overlay) into the back
     * buffer. Only paint calls it, on a full repaint.
     */
    private void paintBoard(Graphics graphics, boolean withBackground) {
        Renderer.drawTable(graphics);
        if (withBackground) {
            paintBackground(graphics);
        }
        for (int i = 0; i < stackCount; i++) {
            Renderer.drawPile(graphics, stacks[i], heldStack.count > 0);
        }
        paintOverlay(graphics);
    }

    private void paintBackground(Graphics graphics) {
        if (backgroundIndex >= 0) {
            Renderer.drawImage(graphics, Renderer.images[backgroundIndex], backgroundX, backgroundY);
        }
    }

    /**
     * Centres a panel three lines taller than the result lines. The first line is the label, the
     * icon and the padded score; the result lines follow centred, starting two lines down. Null
     * lines keep their space.
     */
    private final void paintResult(Graphics graphics) {
        int lineHeight = Renderer.fontHeight(1);
        String label = dialogLabels[4];
        String score = formatScore();
        String[] lines;
        if ((lines = Renderer.resultLines) == null) {
            return;
        }
        // 19 is the icon's width and 10 covers the two 5-pixel gaps beside it, so the width
        // matches the header row that is drawn below.
        int width = labelWidth + valueWidth + 19 + 10;
        for (int n = 0; n < lines.length; n++) {
            width = Renderer.max(width, Renderer.textWidth(lines[n], 1));
        }
        int boxWidth = Renderer.min(width + 20, screenWidth - 10);
        int contentHeight;
        int boxHeight = contentHeight = lineHeight * (3 + lines.length);
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight - boxHeight) / 2;
        Renderer.fillPanel(graphics, boxX, boxY, boxWidth, boxHeight, 12298854);
        if (boxHeight > contentHeight) {
            boxY += (boxHeight - contentHeight) / 2;
        }
        int top = boxY + lineHeight / 2;
        int textY = top + (18 - lineHeight) / 2;
        int left = (screenWidth - labelWidth - valueWidth - 19) / 2 - 5;
        Renderer.drawText(graphics, label, left, textY, 1);
        int x = left + (labelWidth + 5);
        Renderer.drawIcon(graphics, x, top);
        x += 19;
        x += 5;
        Renderer.drawText(graphics, score, x, textY, 1);
        int lineY = top + lineHeight * 2;
        for (int n = 0; n < lines.length; n++) {
            if (lines[n] != null) {
                int lineWidth = Renderer.textWidth(lines[n], 1);
                Renderer.drawText(graphics, lines[n], (screenWidth - lineWidth) / 2, lineY, 1);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Left-pads with zeros to at least five characters, so 42 becomes "00042"; longer scores are
     * not cut.
     */
    public final String formatScore() {
        String text = Integer.toString(weightedScore());
        while (text.length() < 5) {
            text = "0" + text;
        }
        return text;
    }

    /**
     * Writes minutes and seconds as two digits each into positions 0, 1, 3 and 4 of the template,
     * leaving position 2 as loaded. For example 754000 ms is 12 minutes 34 seconds. From 100
     * minutes on, both fields show 99.
     */
    public static String formatTime() {
        int seconds = elapsedMs / 1000;
        int minutes = seconds / 60;
        int secondsPart = seconds % 60;
        if (minutes >= 100) {
            minutes = 99;
            secondsPart = 99;
        }
        timeChars[0] = (char) (48 + minutes / 10);
        timeChars[1] = (char) (48 + minutes % 10);
        timeChars[3] = (char) (48 + secondsPart / 10);
        timeChars[4] = (char) (48 + secondsPart % 10);
        return new String(timeChars);
    }

    public static void invalidate() {
        fullRepaint = true;
    }

    /**
     * Sends the held cards back to their origin pile as a type 1 flight from the held position.
     * They land at heldCard when it is non-negative, or after the origin's current top otherwise.
     * The selection moves to the slot they will fill.
     */
    public static void dropHeld() {
        int from = heldFrom;
        int count = heldStack.count;
        int card = heldCard;
        if (count == 0) {
            return;
        }
        int flightIndex = Renderer.newFlight();
        CardPile pile = Renderer.flightPile(flightIndex);
        int[] flight = Renderer.flightData(flightIndex);
        heldStack.moveTo(0, pile, 0, count);
        flight[0] = 1;
        flight[1] = now + animTiming[2];
        flight[2] = heldStack.x;
        flight[3] = heldStack.y;
        flight[6] = from;
        flight[7] = card >= 0 ? card : stacks[from].count;
        setTiming(250, 62);
        Renderer.nextSlotPosition(flight, 4, stacks[flight[6]], -1);
        selectedCard = stacks[from].count;
        Renderer.playSound(5);
    }

    /**
     * The message is wrapped to the screen width less 4 pixels. One more line is always added:
     * empty when points is 0, or the formatted points text.
     */
    public static void showMessage(String text, int points, int style) {
        String[] lines = Renderer.wrapText(text, 1, screenWidth - 4);
        String[] allLines = new String[lines.length + 1];
        int n;
        for (n = 0; n < lines.length; n++) {
            allLines[n] = lines[n];
        }
        allLines[n] = points == 0 ? "" : Platform.format(dialogLabels[7], new String[]{Integer.toString(points)});
        Renderer.showMessage(allLines, style);
    }

    public final void flashStack(int index) {
        stacks[index].getBounds(flashRect, false);
        setFlashRect(flashRect);
    }

    /**
     * The rectangle is widened by the flash padding on every side, and the flash starts at the
     * current time.
     */
    public static void setFlashRect(int[] rect) {
        flashRect[0] = rect[0] - Renderer.flashPadding;
        flashRect[1] = rect[1] - Renderer.flashPadding;
        flashRect[2] = rect[2] + 2 * Renderer.flashPadding;
        flashRect[3] = rect[3] + 2 * Renderer.flashPadding;
        flashStart = now;
    }

    public static void logRaw(int entry) {
        commandLog.push(entry);
    }

    public static final void beginMove() {
        logMarker(250, 250);
    }

    // A marker entry (top byte 0x7f) starts each undoable step and carries its timings.
    public static final void logMarker(int moveTime, int stepDelay) {
        // Timings are stored in tens of milliseconds, capped at 255, and the log is cut at
        // logCursor first, so a new step drops any redo history. For example logMarker(250, 62)
        // stores 25 and 6, and playLog later reads them back as 250 and 60 ms.
        int marker = 0x7f000000 | Renderer.min(255, moveTime / 10) << 16 | Renderer.min(255, stepDelay / 10) << 8;
        commandLog.count = logCursor;
        commandLog.push(marker);
        autoPlayArmed = true;
    }

    public static final void logMove(int from, int to, int count, boolean fromHand) {
        logMove(from, to, count, fromHand, true);
    }

    // Entry layout: type << 24 | first argument << 16 | second argument << 8 | third argument.
    public static final void logMove(int from, int to, int count, boolean fromHand, boolean animated) {
        // Type bit 0 marks a move replayed without animation and bit 2 a move that starts from the
        // held cards; the low byte is the count of top cards moved.
        int type = (animated ? 0 : 1) | (fromHand ? 4 : 0);
        int entry = type << 24 | from << 16 | to << 8 | count << 0;
        commandLog.push(entry);
    }

    public static final void logMoveAt(int from, int to, int index, boolean fromHand) {
        // Type mode 2 moves the single card at the given index instead of a count from the top;
        // undo puts it back at that index.
        int type = 2 | (fromHand ? 4 : 0);
        int entry = type << 24 | from << 16 | to << 8 | index << 0;
        commandLog.push(entry);
    }

    public static final void logExchange(int first, int second, boolean fromHand) {
        // Type 0x40 entries name two piles and make applyCommand start two flights between them,
        // or change both piles at once when replayed instantly.
        int type = 0x40 | (fromHand ? 4 : 0);
        int entry = type << 24 | first << 16 | second << 8;
        commandLog.push(entry);
    }

    public static final void logSingleMoves(int from, int to, int count) {
        logSingleMoves(from, to, count, true);
    }

    public static final void logSingleMoves(int from, int to, int count, boolean animated) {
        while (count-- > 0) {
            logMove(from, to, 1, false, animated);
        }
    }

    public static final void logReveal(int index, int amount) {
        // Forward replay lowers the pile's faceUpFrom by amount, and undo raises it again.
        commandLog.push(0x10000000 | index << 16 | amount << 8);
    }

    public static final void logScore(int amount) {
        // Only the low 16 bits are kept, and applyCommand reads them back as a short, so negative
        // amounts survive. For example -5 is stored as 0xfffb and read back as -5.
        commandLog.push(0x20000000 | amount & 0xffff);
    }

    private static final void logCommand(int code, int from, int to) {
        commandLog.push(0x30000000 | code << 16 | from << 8 | to << 0);
    }

    public static final void logStateChange(int state) {
        // Records both the old and new state, so undo can restore the old one and redo the new
        // one.
        logCommand(49, currentState, state);
    }

    public static final boolean redo() {
        return redo(true);
    }

    /**
     * Moves logCursor to the next marker, or to the end of the log, after at least one entry. The
     * cursor therefore rests on the marker that starts the next step. Nothing is played here;
     * playLog applies the entries later. Returns false when the cursor is already at the end.
     */
    public static final boolean redo(boolean fromHand) {
        if (logCursor == commandLog.count) {
            return false;
        }
        animateFromHand = fromHand;
        logCursor++;
        while (logCursor < commandLog.count) {
            if (commandLog.get(logCursor++) >> 24 == 127) {
                logCursor--;
                break;
            }
        }
        return true;
    }

    /**
     * Moves logCursor back to the marker that starts the previous step, or to 0. animateFromHand
     * is cleared so undone moves fly from pile positions and not from the held cards.
     */
    public static final boolean undo() {
        if (logCursor == 0) {
            return false;
        }
        animateFromHand = false;
        while (commandLog.get(--logCursor) >> 24 != 127 && logCursor > 0) {}
        return true;
    }

    /**
     * Applies log entries between replayIndex and logCursor, forward or backward, each with the
     * timing from its step's marker. Unless instant, it waits for nextStepAt, and it stops after
     * any entry that starts an animation. It does nothing while flights run if the current step
     * delay is 0. Returns whether any entry was applied.
     */
    private final boolean playLog(boolean instant, boolean notifyChanges) {
        boolean played = false;
        if (Renderer.isAnimating() && animTiming[1] == 0) {
            return false;
        }
        // The cut point is moved forward to the first marker at or after the midpoint. Everything
        // before it is removed, and both cursors shift down by the same amount so they keep
        // pointing at the same entries.
        if ((currentState == 2 || currentState == 3) && commandLog.count > 1000) {
            // drop the older half of the log, cutting at a step marker
            int cut = commandLog.count / 2;
            for (int entry = commandLog.get(cut); entry >> 24 != 127; entry = commandLog.get(++cut)) {}
            commandLog.shift(cut, -cut);
            replayIndex -= cut;
            logCursor -= cut;
        }
        while ((instant || nextStepAt < now) && replayIndex != logCursor) {
            boolean forward = replayIndex < logCursor;
            int marker = 0;
            int entry;
            if (forward) {
                if ((entry = commandLog.get(replayIndex++)) >> 24 == 127) {
                    marker = entry;
                }
            } else {
                // Going backward, the marker that governs the entry is found by scanning back from
                // it, so undo uses that step's timing too.
                int n = replayIndex;
                while ((marker = commandLog.get(--n)) >> 24 != 127 && n > 0) {}
                entry = commandLog.get(--replayIndex);
            }
            if (marker != 0) {
                setDefaultTiming((marker >> 16 & 0xff) * 10, (marker >> 8 & 0xff) * 10);
            }
            setTiming(defaultMoveTime, defaultStepDelay);
            played = true;
            if (applyCommand(entry, forward, instant, notifyChanges)) {
                nextStepAt = now + animTiming[1];
                break;
            }
        }
        return played;
    }

    /**
     * The board counts as busy while flights or messages animate, or while logged entries have not
     * been played yet.
     */
    public static boolean isBusy() {
        return Renderer.isAnimating() || replayIndex != logCursor;
    }

    /**
     * Decodes one entry into its type and three argument bytes and applies it forward or in
     * reverse. Returns true when it started a flight, which makes playLog wait before the next
     * entry.
     */
    private final boolean applyCommand(int entry, boolean forward, boolean instant, boolean notifyChanges) {
        int type = entry >> 24 & 0xff;
        int arg1 = entry >> 16 & 0xff;
        int arg2 = entry >> 8 & 0xff;
        int arg3 = entry >> 0 & 0xff;
        lastFrom = -1;
        lastTo = -1;
        boolean animate = !instant;
        boolean wait;
        switch (type & 0xf0) {
            case 0:
                {
                    int mode = type & 3;
                    if (mode == 1) {
                        animate = false;
                    }
                    int from;
                    int to;
                    int index;
                    int at;
                    int count;
                    if (forward) {
                        from = arg1;
                        to = arg2;
                        // Forward, a counted move takes arg3 cards from the top of the source;
                        // mode 2 takes one card at index arg3. In reverse, source and target swap,
                        // and the cards come off the target's top, going back to index arg3 for
                        // mode 2.
                        index = mode == 2 ? arg3 : stacks[from].count - arg3;
                        at = -1;
                        count = mode == 2 ? 1 : arg3;
                    } else {
                        count = mode == 2 ? 1 : arg3;
                        from = arg2;
                        to = arg1;
                        index = stacks[from].count - count;
                        at = mode == 2 ? arg3 : -1;
                    }
                    applyMove(from, index, to, at, count, (type & 4) != 0, instant, notifyChanges);
                    wait = animate;
                    break;
                }
            case 16:
                {
                    int index = arg1;
                    int amount = arg2;
                    if (forward) {
                        stacks[index].setFaceUpFrom(stacks[index].faceUpFrom - amount);
                    } else {
                        stacks[index].setFaceUpFrom(stacks[index].faceUpFrom + amount);
                    }
                    if (animate) {
                        // The reveal flip runs at half the step's timings.
                        setTiming(defaultMoveTime / 2, defaultStepDelay / 2);
                        startFlight(2, index, index, -1, now, forward, false);
                    }
                    wait = animate;
                    break;
                }
            case 32:
                {
                    short amount = (short) (entry & 0xffff);
                    if (forward) {
                        addScore(0, amount);
                    } else {
                        addScore(0, -amount);
                    }
                    wait = false;
                    break;
                }
            case 48:
                {
                    switch (arg1) {
                        case 49:
                            if (forward) {
                                // arg2 holds the state before the change and arg3 the state after,
                                // so undo goes back to arg2.
                                setState(arg3, instant);
                                break;
                            }
                            setState(arg2, instant);
                            break;
                        default:
                            break;
                    }
                    wait = false;
                    break;
                }
            case 64:
                {
                    int first = arg1;
                    int second = arg2;
                    if (animate) {
                        boolean fromHand = (type & 4) != 0 && animateFromHand;
                        startFlight(1, second, first, -1, now, false, false);
                        startFlight(1, first, second, -1, now, false, fromHand);
                    } else {
                        int count = stacks[first].count;
                        stacks[first].set(count - 1, stacks[second].first());
                        stacks[first].moveTo(-1, stacks[second], -1, 1);
                        if (notifyChanges) {
                            stackChanged(first, instant);
                            stackChanged(second, instant);
                        }
                    }
                    wait = animate;
                    break;
                }
            default:
                wait = false;
                break;
        }
        return wait;
    }

    /**
     * When animated, the cards are lifted into a new flight pile at once, and the target changes
     * only when the flight lands. pending counts cards already flying to the same target, so this
     * flight aims past them, and a flight ends as type 3 (flipping) when the hidden state at its
     * landing slot differs from the source's. When instant, the cards move directly. Either way
     * lastFrom and lastTo record the piles for dimming.
     */
    private final void applyMove(int from, int index, int to, int at, int count, boolean fromHand, boolean instant,
            boolean notifyChanges) {
        boolean wasHidden = stacks[from].isHidden(0);
        CardPile target = stacks[to];
        if (!instant) {
            int flightIndex = Renderer.newFlight();
            CardPile pile = Renderer.flightPile(flightIndex);
            int[] flight = Renderer.flightData(flightIndex);
            flight[9] = from;
            flight[6] = to;
            flight[7] = at;
            stacks[from].moveTo(index, pile, 0, count);
            if (notifyChanges) {
                stackChanged(from, instant);
            }
            int pending = 0;
            for (int n = 0; n < Renderer.flights.size() - 1; n++) {
                if (Renderer.flightData(n)[6] == flight[6]) {
                    pending += Renderer.flightPile(n).count;
                }
            }
            boolean hidden;
            if ((hidden = target.isHidden(pending + 1)) != wasHidden) {
                flight[0] = 3;
            } else {
                flight[0] = 1;
                pile.setFaceUpFrom(hidden ? 1 : 0);
            }
            flight[8] = wasHidden ? 1 : 0;
            // animTiming[2] delays the flight's start; it is non-zero only while setAnimationMode
            // has a mode set.
            flight[1] = now + animTiming[2];
            if (fromHand && animateFromHand) {
                flight[2] = heldStack.x;
                flight[3] = heldStack.y;
            } else {
                Renderer.cardPosition(flight, 2, stacks[from], index);
            }
            Renderer.nextSlotPosition(flight, 4, target, target.count + pending);
        } else {
            stacks[from].moveTo(index, target, at, count);
            if (notifyChanges) {
                stackChanged(from, instant);
                stackChanged(to, instant);
            }
        }
        lastFrom = from;
        lastTo = to;
    }

    /**
     * Moves the top card of from into a new flight pile aimed at the next slot of to. The flight
     * starts at the held cards' position when fromHand is set, otherwise at the source pile.
     */
    private static int startFlight(int type, int from, int to, int at, int startTime, boolean hidden,
            boolean fromHand) {
        int flightIndex = Renderer.newFlight();
        int[] flight = Renderer.flightData(flightIndex);
        flight[0] = type;
        flight[9] = from;
        flight[6] = to;
        flight[7] = at;
        flight[1] = startTime + animTiming[2];
        flight[8] = hidden ? 1 : 0;
        if (fromHand) {
            flight[2] = heldStack.x;
            flight[3] = heldStack.y;
        } else {
            Renderer.cardPosition(flight, 2, stacks[from], -1);
        }
        Renderer.nextSlotPosition(flight, 4, stacks[to], -1);
        CardPile pile = Renderer.flightPile(flightIndex);
        stacks[from].moveTo(-1, pile, -1, 1);
        lastFrom = from;
        lastTo = to;
        return flightIndex;
    }

    /**
     * Sets the scroll target to the screen height minus the toolbar and half a soft key's height.
     * A non-zero mode adds an 800 ms start delay and 400 ms extra landing time to every flight;
     * mode 1 also leaves the piles of the last move undimmed. Input focus is released.
     */
    public final void setAnimationMode(Toolbar bar, int mode) {
        int height = screenHeight;
        if (bar != null) {
            height -= bar.height + 50 * Platform.softKeyHeight() / 100;
        }
        scrollTarget = Renderer.toFixed(height);
        animMode = mode;
        if (mode != 0) {
            animTiming[2] = 800;
            animTiming[3] = 400;
        } else {
            animTiming[2] = 0;
            animTiming[3] = 0;
        }
        scrolling = true;
        fullRepaint = true;
        lastFrom = -1;
        lastTo = -1;
        updateDimming();
        Renderer.inputFocus = false;
    }

    /**
     * Only sets flags; the next update ends the game session and moves to state 8 or 9.
     */
    public static void requestEnd(boolean nextLevel) {
        restartRequested = true;
        hasNextLevel = nextLevel;
    }

    /**
     * Part 3 always gets the board's bonusScore. Part 4 gets timeBonusLimit only if no undo
     * happened during the game.
     */
    private final void applyBonus() {
        scores[3] = bonusScore;
        if (bonusEnabled && timeBonusLimit > 0) {
            scores[4] = timeBonusLimit;
        }
    }

    /**
     * Dimming is off before state 2 or with mode 0. In mode 1 everything but the last move's
     * source and target piles is dimmed.
     */
    private void updateDimming() {
        boolean dim = animMode != 0;
        if (currentState < 2) {
            dim = false;
        }
        for (int i = 0; i < stackCount; i++) {
            stacks[i].dimmed = dim;
        }
        if (!dim) {
            return;
        }
        if (animMode == 1) {
            if (lastFrom >= 0) {
                stacks[lastFrom].dimmed = false;
            }
            if (lastTo >= 0) {
                stacks[lastTo].dimmed = false;
            }
        }
    }

    public static void flushMessages() {
        if (Renderer.hasMessage()) {
            Renderer.updateMessages(now);
            Renderer.messages.removeAllElements();
        }
    }

    /**
     * Lands every flight at once, then applies all pending log entries instantly. Stack change
     * callbacks are skipped while the entries are replayed, though each forced landing still calls
     * stackChanged.
     */
    public final void finishAll() {
        finishAnimations(true);
        playLog(true, false);
    }

    /**
     * Completes everything at once, including returning held cards, and clears timers and
     * messages. If an end sequence is showing, it moves on one step: state 5 to 6, or 8 to 9.
     */
    public final void skipAnimations() {
        finishAnimations(true);
        dropHeld();
        finishAnimations(true);
        playLog(true, false);
        messageEnd = 0;
        nextStepAt = 0;
        updateState();
        flushMessages();
        fullRepaint = true;
        if (currentState == 5) {
            setState(currentState + 1, true);
            return;
        }
        if (currentState == 8) {
            setState(9, true);
        }
    }

    /**
     * Field order must match load exactly. The slot bytes depend on totalSlots, so a save only
     * loads into a board of the same configuration.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(selectedStack);
        stream.writeInt(selectedCard);
        stream.writeInt(minDepth);
        stream.writeInt(elapsedMs);
        stream.writeInt(currentState);
        stream.writeBoolean(bonusEnabled);
        for (int i = 0; i < 5; i++) {
            stream.writeInt(scores[i]);
        }
        for (int i = 0; i < totalSlots; i++) {
            stream.writeByte(slotTaken[i] ? 1 : 0);
        }
    }

    /**
     * select runs first so the grid cell lookup matches the saved pile. The state is restored
     * silently, and the slot flags are reallocated before reading.
     */
    public void load(DataInputStream stream) throws IOException {
        select(stream.readInt());
        selectedCard = stream.readInt();
        minDepth = stream.readInt();
        elapsedMs = stream.readInt();
        setState(stream.readInt(), true);
        bonusEnabled = stream.readBoolean();
        for (int i = 0; i < 5; i++) {
            scores[i] = stream.readInt();
        }
        slotTaken = new boolean[totalSlots];
        for (int i = 0; i < totalSlots; i++) {
            slotTaken[i] = stream.readByte() == 1;
        }
        updateCursorTarget();
    }

    /**
     * Computes horizontal margins and column pitch for 20-pixel columns, and row y positions in
     * columnX for 32-pixel rows. Leftover height goes to spacing between rows and to rows with
     * positive weight (for cascading cards), whose spacing becomes cardSpacing. A negative weight
     * reserves 4 extra pixels above its row.
     */
    public final void layout(int[] rowWeights, int top, int bottom, boolean compact, boolean place) {
        int spare = screenWidth - gridWidth * 20 - (gridWidth - 1) * 1;
        int gap = 0;
        if (spare > 0) {
            // A quarter of the spare width, capped at 9, is split between columns. For example
            // width 240 with 7 columns leaves 94 spare, a gap of 3, rowGap 24 and marginX 38.
            if ((gap = spare * 10 / 40 / (gridWidth - 1)) > 9) {
                gap = 9;
            }
            spare -= (gridWidth - 1) * gap;
        }
        marginX = spare / 2;
        rowGap = 21 + gap;
        maxSpacing = 13;
        int available = Platform.screenHeight() - top - bottom;
        int free = available - gridHeight * 32 - (gridHeight - 1) * 1;
        if (compact) {
            free -= 9;
        }
        int extra = 0;
        int weightSum = 0;
        for (int row = 0; row < gridHeight; row++) {
            if (rowWeights[row] < 0) {
                free -= 4;
            }
            if (rowWeights[row] > 0) {
                weightSum += rowWeights[row];
            }
        }
        int remaining = free - weightSum * 9;
        int rowSpacing = 0;
        cardSpacing = 0;
        int offset;
        if (remaining > 0) {
            // Trace for 280 pixels available, two rows, weights {0, 1}. free is 215 and remaining
            // 206; rowSpacing caps at 15, leaving an offset of 191. The stretch of 84 caps at 21,
            // so extra and cardSpacing are 30 and the offset is 170. columnX[0] is top + 68, row 1
            // starts at top + 116 (with rowSpacing now 16), and columnX[2] is top + 194.
            if ((rowSpacing = remaining * 10 / 55 / (gridHeight - 1)) > 15) {
                rowSpacing = 15;
            }
            offset = remaining - (gridHeight - 1) * rowSpacing;
            if (weightSum > 0) {
                int stretch;
                if ((stretch = offset * 20 / 45) > 21 * weightSum) {
                    stretch = 21 * weightSum;
                }
                offset -= stretch;
                cardSpacing = (extra = stretch + weightSum * 9) / weightSum;
            }
        } else {
            // With no spare height, cascades use the 9-pixel minimum, and only a positive leftover
            // after those minimums is spread over the weighted rows.
            cardSpacing = 9;
            int fit;
            if (weightSum > 0 && (fit = remaining + weightSum * 9) > 0) {
                extra = fit;
            }
            offset = 0;
        }
        rowSpacing++;
        columnX = new int[gridHeight + 1];
        columnX[0] = top + offset * 10 / 25;
        for (int row = 0; row < gridHeight; row++) {
            if (rowWeights[row] < 0) {
                columnX[row] += 4;
            }
            if (rowWeights[row] > 0) {
                // Each weighted row takes its proportional share of what is left. The remaining
                // extra and weight shrink together, so the last weighted row receives all that
                // remains.
                int share = extra * rowWeights[row] / weightSum;
                columnX[row + 1] += share;
                extra -= share;
                weightSum -= rowWeights[row];
            }
            columnX[row + 1] += columnX[row] + 32 + rowSpacing;
        }
        if (maxSpacing < cardSpacing) {
            maxSpacing = cardSpacing;
        }
        if (place) {
            placeStacks();
        }
    }

    /**
     * Places every pile found in the grid at its column x and row y. For directions 0 to 3 it also
     * sets the extent from the number of free or own cells in that direction: directions 0 and 2
     * measure through row positions, 1 and 3 through column pitch.
     */
    public final void placeStacks() {
        for (int row = 0; row < gridHeight; row++) {
            int left = marginX;
            for (int col = 0; col < gridWidth; col++) {
                int cell;
                if ((cell = grid[row][col]) < 4096) {
                    CardPile pile = stacks[cell];
                    pile.x = left;
                    pile.y = columnX[row];
                    switch (pile.direction) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            {
                                // walk along the pile's direction over free or own cells
                                int endCol = col;
                                int endRow = row;
                                int value;
                                for (; endCol < gridWidth && endRow < gridHeight
                                        && ((value = grid[endRow][endCol]) >= 4096 || value == cell);
                                        endCol += Renderer.dirX[pile.direction],
                                        endRow += Renderer.dirY[pile.direction]) {}
                                switch (pile.direction) {
                                    case 0:
                                    case 2:
                                        pile.extent = columnX[endRow] - columnX[row] - 32 - 1;
                                        break;
                                    case 1:
                                    case 3:
                                        pile.extent = rowGap * (endCol - col) - 20 - 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                left += rowGap;
            }
        }
    }

    /**
     * Puts the pile into the grid cell and gives it its deal settings, with the position left at 0
     * until placeStacks.
     */
    public final void setStack(int index, int col, int row, int mode, int direction, int dealCount,
            int hiddenCount) {
        CardPile pile = stacks[index];
        grid[row][col] = index;
        pile.setLayout(0, 0, mode, direction, 0, dealCount, hiddenCount);
    }

    // Marks cells covered by a pile; each stores the direction back to the pile's own cell.
    public final void markPath(int col, int row, int direction, int length) {
        if (grid == null) {
            return;
        }
        for (int n = 0; n < length; n++) {
            col += Renderer.dirX[direction];
            row += Renderer.dirY[direction];
            // The flag bit 0x10000 keeps the value above 4096. For example direction 1 stores 3 <<
            // 20 | 0x10000, and resolveCell reads back direction 3 and steps that way toward the
            // pile's cell.
            grid[row][col] = (direction ^ 2) << 20 | 0x10000;
        }
    }

    /**
     * Each pile takes its dealCount cards from the deck. The first hiddenCount of them stay face
     * down, or all of them when allHidden, and the rest of the deck ends face down.
     */
    public final void dealFrom(CardPile deck, boolean allHidden) {
        for (int i = 0; i < this.stackCount; i++) {
            CardPile pile = stacks[i];
            int dealCount = pile.dealCount;
            deck.transferTo(pile, dealCount);
            pile.setFaceUpFrom(allHidden ? dealCount : pile.hiddenCount);
        }
        deck.setFaceUpFrom(deck.count);
    }

    /**
     * A negative index clears the cell to the empty value.
     */
    public final void setCell(int index, int col, int row) {
        if (index < 0) {
            index = 4096;
        }
        grid[row][col] = index;
    }

    public final int getCell(int col, int row) {
        int cell;
        if ((cell = grid[row][col]) < 4096) {
            return cell;
        }
        return -1;
    }

    /**
     * Also sets the last movement direction to (0, 0), so the next moveCursor searches the grid
     * again from the new pile.
     */
    public final void select(int index) {
        selectedStack = index;
        int rows = grid.length;
        int cols = grid[0].length;
        int col = 0;
        int row;
        search:
        for (row = 0; row < rows; row++) {
            for (col = 0; col < cols; col++) {
                if (grid[row][col] == selectedStack) {
                    break search;
                }
            }
        }
        foundCol = col;
        foundRow = row;
        lastDx = 0;
        lastDy = 0;
    }

    /**
     * Vertical moves first step through the selected pile's cards between minDepth and the top
     * card and return false. Only past either end, or for horizontal moves, does the selection
     * jump to another pile and return true. pushX and pushY are set when the new pile lies the
     * opposite way from the move, which means the search wrapped around.
     */
    public final boolean moveCursor(int dx, int dy, int axis) {
        int previous = selectedStack;
        if (dy < 0) {
            if (selectedCard > minDepth) {
                selectedCard--;
                return false;
            }
        } else if (dy > 0 && selectedCard < stacks[selectedStack].count - 1) {
            selectedCard++;
            return false;
        }
        int rows = grid.length;
        int cols = grid[0].length;
        boolean changed = dx != lastDx || dy != lastDy;
        lastDx = dx;
        lastDy = dy;
        if (changed) {
            int col = 0;
            int row;
            search:
            for (row = 0; row < rows; row++) {
                for (col = 0; col < cols; col++) {
                    if (grid[row][col] == selectedStack) {
                        break search;
                    }
                }
            }
            foundCol = col;
            foundRow = row;
        }
        int[] pos = {foundCol, foundRow};
        // When the move is along the given axis, the search only looks straight ahead; otherwise
        // it may probe cells sideways as well.
        boolean narrow = (dx != 0 && axis == 1) || (dy != 0 && axis == 2);
        findNext(pos, dx, dy, selectedStack, !narrow);
        if (dx != 0) {
            foundCol = pos[0];
        }
        if (dy != 0) {
            foundRow = pos[1];
        }
        selectedStack = resolveCell(pos[0], pos[1]);
        int moveX = stacks[selectedStack].x - stacks[previous].x;
        int moveY = stacks[selectedStack].y - stacks[previous].y;
        pushX = dx * moveX < 0 ? dx : 0;
        pushY = dy * moveY < 0 ? dy : 0;
        return true;
    }

    /**
     * Steps from pos in the move direction, wrapping at the grid edges, until it reaches a pile
     * other than current that is not dimmed, and writes its cell into pos. If it gets back to the
     * start, pos is left unchanged.
     */
    private void findNext(int[] pos, int dx, int dy, int current, boolean wide) {
        int rows = grid.length;
        int cols = grid[0].length;
        int span = Renderer.max(cols, rows);
        int col = pos[0];
        int row = pos[1];
        do {
            col = (col + dx + cols) % cols;
            row = (row + dy + rows) % rows;
            if (resolveCell(col, row) != current) {
                // probe sideways, alternating between both sides of the movement line
                int tries = wide ? span * 2 : 2;
                for (int n = 1; n < tries; n++) {
                    // n = 1, 2, 3, 4 gives side offsets 0, -1, +1, -2, +2 across the movement
                    // line. For a move right (dx = 1) the rows tried are row, row + 1, row - 1,
                    // row + 2 and so on. A narrow search tries only n = 1.
                    int sign = ((n & 1) << 1) - 1;
                    int testCol = col + sign * (n >> 1) * dy;
                    int testRow = row - sign * (n >> 1) * dx;
                    int index;
                    if (testCol >= 0 && testCol < cols && testRow >= 0 && testRow < rows
                            && (index = resolveCell(testCol, testRow)) >= 0 && index != current
                            && !stacks[index].dimmed) {
                        pos[0] = testCol;
                        pos[1] = testRow;
                        return;
                    }
                }
            }
        } while (col != pos[0] || row != pos[1]);
    }

    /**
     * Follows markPath pointers back to the owning pile's cell. Returns the pile index, or -1 for
     * an empty cell.
     */
    private int resolveCell(int col, int row) {
        while (grid[row][col] > 4096) {
            int direction = (grid[row][col] & 0xfff0000) >> 20;
            col += Renderer.dirX[direction];
            row += Renderer.dirY[direction];
        }
        int cell;
        if ((cell = grid[row][col]) == 4096) {
            return -1;
        }
        return cell;
    }

    /**
     * Rule 1 needs only descending rank, 2 alternating suit parity, and 3 the same suit; any other
     * rule accepts every pair.
     */
    public static boolean canStack(int rule, int card, int next) {
        switch (rule) {
            case 1:
                return isRankStep(card, next);
            case 2:
                return isAltColorStep(card, next);
            case 3:
                return isSameSuitStep(card, next);
            default:
                return true;
        }
    }

    /**
     * The bonus column is the top card's suit when useTop is set, otherwise the pile index modulo
     * stride. A claimed slot shows a message and flashes the pile only during states 2 and 3 and
     * when not silent. The slot score is added even when silent.
     */
    public final void checkBonus(int index, boolean bySuit, boolean useTop, boolean silent) {
        if (stacks[index].count == 0) {
            return;
        }
        CardPile pile = stacks[index];
        int count = pile.count;
        int column;
        if (useTop) {
            column = pile.top() >> 4;
        } else {
            column = index % this.stride;
        }
        int length = slotValues.length;
        int slot = claimSlot(count, column);
        if (!silent && slot >= 0 && (currentState == 2 || currentState == 3)) {
            String message;
            if (bySuit) {
                if (slot == length - 1) {
                    message = dialogLabels[3];
                } else {
                    int rank = pile.get(slotThresholds[slot] - 1) & 0xf;
                    message = Platform.format(dialogLabels[0], new String[]{helpLabels[rank - 1]});
                }
            } else {
                int threshold = slotThresholds[slot];
                message = Platform.format(dialogLabels[1], new String[]{Integer.toString(threshold)});
            }
            showMessage(message, slotValues[slot], 1);
            flashStack(index);
        }
    }

    /**
     * Claims the first slot whose threshold count is reached and whose flag for this column is
     * still clear, and adds its value to score part 1. At most one slot per call. For example with
     * stride 4, slot 1 in column 2 uses flag 6. Returns -1 while slots are disabled or none apply.
     */
    public final int claimSlot(int count, int column) {
        if (slotsEnabled) {
            int length = slotValues.length;
            for (int slot = 0; slot < length; slot++) {
                if (count >= slotThresholds[slot] && !slotTaken[slot * this.stride + column]) {
                    slotTaken[slot * this.stride + column] = true;
                    addScore(1, slotValues[slot]);
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the face-up cards counting runs in which each card value is one less than the card
     * before, which means the same suit one rank lower. Cards of that suit already on the
     * foundation count toward the run, so a run continuing them can claim the larger thresholds.
     */
    public final void checkSequenceBonus(int index, int foundation) {
        CardPile pile = stacks[index];
        int count = pile.count;
        int previous = -1;
        int run = 0;
        int suit = 0;
        int alreadyPlaced = 0;
        for (int n = pile.faceUpFrom; n < count; n++) {
            int card;
            if ((card = pile.get(n)) == previous - 1) {
                run++;
                int slot;
                if ((slot = claimSlot(run + alreadyPlaced, suit)) >= 0) {
                    int length;
                    String message;
                    if ((length = slotThresholds[slot] - alreadyPlaced) == 13) {
                        message = dialogLabels[3];
                    } else {
                        message = Platform.format(dialogLabels[1], new String[]{Integer.toString(length)});
                    }
                    showMessage(message, slotValues[slot], 1);
                    flashStack(index);
                }
            } else {
                suit = (card & 0x30) >> 4;
                run = 1;
                alreadyPlaced = 0;
                int foundationCount = stacks[foundation].count;
                for (int m = 0; m < foundationCount; m++) {
                    if ((stacks[foundation].get(m) & 0x30) >> 4 == suit) {
                        alreadyPlaced++;
                    }
                }
            }
            previous = card;
        }
    }

    /**
     * minDepth starts at the top card and, for a selected pile in the given range with empty
     * hands, moves down while each lower pair follows the rule, but never below the first movable
     * card. The selected card is then clamped to that range, or set to minDepth when jump is set.
     * A pending vertical wrap picks the top (upward) or minDepth (downward).
     */
    public final void updateMinDepth(int rule, boolean jump, int first, int count) {
        int top;
        if ((top = stacks[selectedStack].count) > 0) {
            top--;
        }
        minDepth = top;
        CardPile pile;
        if (heldStack.count == 0 && selectedStack >= first && selectedStack < first + count
                && (pile = stacks[selectedStack]).count > 0) {
            int lowest = pile.firstMovable();
            while (minDepth > lowest && canStack(rule, pile.get(minDepth - 1), pile.get(minDepth))) {
                minDepth--;
            }
        }
        if (jump) {
            selectedCard = minDepth;
        } else if (selectedCard < minDepth) {
            selectedCard = minDepth;
        } else if (selectedCard > top) {
            selectedCard = top;
        }
        if (pushY < 0) {
            selectedCard = top;
            return;
        }
        if (pushY > 0) {
            selectedCard = minDepth;
        }
    }

    public static final void resetDepth() {
        int top;
        if ((top = stacks[selectedStack].count) > 0) {
            top--;
        }
        minDepth = top;
        selectedCard = top;
    }

    /**
     * Picks up all cards from the selected card to the top into the held pile without logging. The
     * move is logged only when putDown or putDownAnywhere puts them back and moves them, so undo
     * sees one ordinary move.
     */
    public final boolean pickUp() {
        int count;
        if ((count = stacks[selectedStack].count - selectedCard) > 0) {
            stacks[selectedStack].transferTo(heldStack, count);
            heldFrom = selectedStack;
            heldCard = -1;
            updateState();
            fullRepaint = true;
            Renderer.playSound(5);
            return true;
        }
        return false;
    }

    public final void putDown() {
        if (!stacks[selectedStack].dimmed) {
            int count = heldStack.count;
            // The held cards first go back to their origin, so the logged move starts from the
            // real source pile. Dropping on the origin only animates them back and logs nothing.
            if (heldFrom != selectedStack) {
                heldStack.transferTo(stacks[heldFrom], count);
                moveCards(heldFrom, selectedStack, count, false, true);
                Renderer.playSound(5);
            } else {
                dropHeld();
            }
            for (int i = 0; i < stackCount; i++) {
                stacks[i].dimmed = false;
            }
        }
    }

    /**
     * Uses the first non-dimmed pile from index 1 that is not the origin; pile 0 is never chosen.
     */
    public final boolean putDownAnywhere() {
        if (heldStack.count > 0) {
            for (int i = 1; i < stackCount; i++) {
                if (!stacks[i].dimmed && i != heldFrom) {
                    int count = heldStack.count;
                    heldStack.transferTo(stacks[heldFrom], count);
                    moveCards(heldFrom, i, count, false, true);
                    for (int n = 0; n < stackCount; n++) {
                        stacks[n].dimmed = false;
                    }
                    Renderer.playSound(5);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One undoable step: a marker, then the transfer, then redo so the update loop animates it.
     * Only counted moves add to the move counter.
     */
    public final void moveCards(int from, int to, int count, boolean oneByOne, boolean counted) {
        if (counted) {
            countMove();
        }
        beginMove();
        logTransfer(from, to, count, oneByOne);
    }

    /**
     * Logs a reveal when the source pile keeps more than one card after the move and the card that
     * becomes its top is face down. For example with 5 cards and faceUpFrom 4, last is 4, so a
     * reveal is logged.
     */
    public static void moveCard(int from, int to, int index, boolean counted) {
        if (counted) {
            countMove();
        }
        beginMove();
        logMoveAt(from, to, index, false);
        CardPile pile;
        int last;
        if ((last = (pile = stacks[from]).count - 1) > 0 && pile.faceUpFrom >= last) {
            logReveal(from, 1);
        }
        redo();
    }

    /**
     * Appends to the current step without a new marker. oneByOne logs animated single-card moves;
     * otherwise one unanimated move carries the whole count. If the cards left behind have a
     * face-down top, a reveal of one card follows, and redo advances the cursor.
     */
    public static void logTransfer(int from, int to, int count, boolean oneByOne) {
        if (oneByOne) {
            for (int n = 0; n < count; n++) {
                logMove(from, to, 1, false);
            }
        } else {
            logMove(from, to, count, true);
        }
        CardPile pile;
        int remaining;
        if ((remaining = (pile = stacks[from]).count - count) > 0 && pile.faceUpFrom >= remaining) {
            logReveal(from, 1);
        }
        redo();
    }

    /**
     * Dims every pile the current pick-up or drop may not use. With empty hands, only non-empty
     * piles or piles of type 2 are allowed. With cards held, the origin is always allowed, empty
     * tableau piles take any card or only kings, other tableau piles follow the rule, and
     * foundations take a single ace when empty or the same suit one rank up.
     */
    public final void updateTargets(int rule, boolean kingsOnly, int tableauFirst, int tableauCount,
            int foundationFirst, int foundationCount) {
        for (int i = 0; i < stackCount; i++) {
            boolean allowed = false;
            CardPile pile = stacks[i];
            if (heldStack.count == 0) {
                allowed = pile.count > 0 || pile.type == 2;
            } else {
                int card = heldStack.get(0);
                int rank = card & 0xf;
                if (heldFrom == i) {
                    allowed = true;
                } else if (i >= tableauFirst && i < tableauFirst + tableauCount) {
                    if (pile.count == 0) {
                        allowed = !kingsOnly || rank == 13;
                    } else {
                        allowed = canStack(rule, pile.top(), card);
                    }
                } else if (i >= foundationFirst && i < foundationFirst + foundationCount && heldStack.count == 1) {
                    allowed = pile.count == 0 && rank == 1 || heldStack.count == 1 && isSameSuitStep(card, pile.top());
                }
            }
            stacks[i].dimmed = !allowed;
        }
    }

    /**
     * Deals one card from from onto each of count piles from first, or fewer when the source runs
     * short. Unless forced, it deals nothing if any of those piles is empty. The marker's 500/124
     * timing is read back as 500 and 120 ms.
     */
    public static void dealRow(boolean force, int from, int first, int count) {
        int available;
        if ((available = stacks[from].count) == 0) {
            return;
        }
        if (!force) {
            for (int n = 0; n < count && n < available; n++) {
                if (stacks[first + n].count == 0) {
                    return;
                }
            }
        }
        logMarker(500, 124);
        for (int n = 0; n < count && n < available; n++) {
            logSingleMoves(from, first + n, 1);
        }
        redo();
    }

    public final boolean autoMoveAny(int first, int count, int targetFirst, int targetCount) {
        for (int n = 0; n < count; n++) {
            if (autoMove(first + n, -1, targetFirst, targetCount, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries target piles in order and makes the first fitting move. A foundation takes an ace when
     * empty, or the same suit one rank higher. Any other target needs its top one rank higher in
     * the same suit than the card. index -1 moves the top card, otherwise that card alone; neither
     * counts as a player move.
     */
    public final boolean autoMove(int from, int index, int targetFirst, int targetCount, boolean toFoundation) {
        CardPile pile;
        if ((pile = stacks[from]).count > 0) {
            int card = index < 0 ? pile.top() : pile.get(index);
            for (int n = 0; n < targetCount; n++) {
                CardPile target = stacks[targetFirst + n];
                boolean empty = target.count == 0;
                boolean fits;
                if (toFoundation) {
                    fits = empty && (card & 0xf) == 1 || !empty && isSameSuitStep(card, target.top());
                } else {
                    fits = !empty && isSameSuitStep(target.top(), card);
                }
                if (fits) {
                    if (index < 0) {
                        moveCards(from, targetFirst + n, 1, true, false);
                    } else {
                        moveCard(from, targetFirst + n, index, false);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean collectRuns(int first, int count, int foundation) {
        for (int n = 0; n < count; n++) {
            CardPile pile;
            int size;
            if ((size = (pile = stacks[first + n]).count) - pile.faceUpFrom >= 13) {
                // look for a full king-to-ace run of one suit on top of the pile
                int expected = 13;
                int suit = (pile.get(size - 13) & 0x30) >> 4;
                for (int m = size - 13; m < size; m++) {
                    int rank = 0xf & pile.get(m);
                    int cardSuit = (pile.get(m) & 0x30) >> 4;
                    if (rank != expected || cardSuit != suit) {
                        expected = 13;
                    }
                    if (rank == expected && cardSuit == suit) {
                        expected--;
                    }
                    if (expected == 0) {
                        moveCards(first + n, foundation, 13, true, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean hasEnoughCards(int needed, int first, int count) {
        if (!isPlaying()) {
            return false;
        }
        int total = 0;
        for (int n = 0; n < count; n++) {
            total += stacks[first + n].count;
        }
        return total >= needed;
    }

    /**
     * Searches the source piles for the first card that stacks onto (down) or under (up) the
     * target's top, and pushes it straight onto the target without logging. It clears the log
     * afterwards, so undo cannot cross this change.
     */
    public final boolean pullMatching(boolean down, int index, int rule, int first, int count) {
        CardPile pile;
        int top;
        if ((pile = stacks[index]).count > 0) {
            top = pile.top();
        } else {
            int rank;
            if (down) {
                rank = 14;
            } else {
                rank = 0;
            }
            // An empty target acts as a card of rank 14 (down) or 0 (up), in the suit given by the
            // pile index's low two bits, so rank rules then accept a king or an ace.
            top = rank | (index & 3) << 4;
        }
        for (int n = 0; n < count; n++) {
            CardPile source = stacks[first + n];
            for (int m = 0; m < source.count; m++) {
                int card = source.get(m);
                if (down && canStack(rule, top, card) || !down && canStack(rule, card, top)) {
                    pile.push(source.remove(m));
                    int faceUpFrom = source.faceUpFrom;
                    // A card taken from the hidden part, or the removal of the last face-up card,
                    // lowers faceUpFrom by one, so the hidden count stays the same or a face-down
                    // card turns face up.
                    if (m < faceUpFrom || source.count == faceUpFrom) {
                        source.setFaceUpFrom(faceUpFrom - 1);
                    }
                    clearLog();
                    updateState();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Subclass hook first. The app is told the pile's new size only during play.
     */
    private void stackChanged(int index, boolean instant) {
        onStackChanged(index, instant);
        if (isPlaying()) {
            app.onStackCount(index, stacks[index].count);
        }
    }

    public static boolean isUnlocked(int kind) {
        return (app.unlockedMask & 1 << kind) > 0;
    }

    public abstract void setupBoard();

    public abstract void moveSelection(int dx, int dy);

    public abstract void activate();

    public void doubleActivate() {
        activate();
    }

    public void onSecondary() {}

    public void onSoftKey(int action) {}

    public void paintOverlay(Graphics graphics) {}

    /**
     * Automatic moves run only while key state bit 0x100 is set, and then only one autoMoveStep
     * per update.
     */
    public boolean tryAutoMove(boolean keyHeld) {
        if (keyHeld) {
            return autoMoveStep();
        }
        return false;
    }

    public boolean autoMoveStep() {
        return false;
    }

    public abstract int checkResult();

    public abstract void deal(int rounds, int decks);

    public abstract void updateState();

    public void onStackChanged(int index, boolean instant) {}

    public static int getState() {
        return currentState;
    }
}
