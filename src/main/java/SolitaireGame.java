/*
 * Runs the engine that every solitaire variant shares. The board state is held in static fields
 * that all instances share: 37 CardPile slots, a held pile named stock that follows the cursor, a
 * grid that maps cells to pile indices, and score counters with fixed-point weights. Moves are not
 * applied directly. They are packed as ints into moveLog, and replay() plays the span between
 * logTop and logPos, either animated through Screen entries on each 40 ms step of tick() or all at
 * once through settle(). Undo and redo only move logPos. Call initialize once, then loadStrings,
 * layout and placeCards, then playGame; the subclass fills in the abstract hooks such as onStart,
 * onMove, onFinish and playTurn.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class SolitaireGame
{
    /**
     * Resource text ids, in display order, for textTop, textFooter, textHint and textMenu;
     * loadTexts leaves a slot null wherever the id is 0.
     */
    private static final int[] headerTextIds = {22, 23, 24, 25};
    private static final int[] footerTextIds = {-1, 13, 14, 17, 15, 18, 16, 19, 20, 21};
    private static final int[] hintTextIds = {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
    private static final int[] menuTextIds = {39, 40, 41, 42, 43, 44, 45, 46, 47};
    public final int slotIndex;
    public final String title;
    public final int startRow;
    public final int startCol;
    public final int minCount;
    public final int maxCount;
    /**
     * Copied into counters[3] when the end sequence starts in mode 5.
     */
    private int scoreBase;
    /**
     * Copied into counters[4] in mode 5, but only when it is positive and no undo has happened
     * since the deal.
     */
    private int scoreExtra;
    /**
     * Size of flags: one flag for each pair of group level and suit, found at index level *
     * groupSize + suit. It is 0 when groupBonus is null.
     */
    private int flagCount;
    protected boolean enabled = true;
    protected boolean extraPad;
    private int groupSize;
    /**
     * groupBonus[j] is added to counters[1] the first time a suit reaches groupThresholds[j]
     * cards; claimGroup checks the levels in array order.
     */
    protected final int[] groupBonus;
    protected final int[] groupThresholds;
    protected final int columnCount;
    private int gridCols;
    private int gridRows;
    /**
     * Cell values: below 4096 is a pile index, exactly 4096 is empty, and above 4096 is a link
     * written by fillRow whose bits 20 and up give the direction findPileAt follows to reach a
     * pile.
     */
    protected int[][] grid;
    private final int highlightIndex;
    private final int highlightX;
    private final int highlightY;
    /**
     * The following layout values are written by layout() and read by placeCards and updateCursor.
     */
    public static int boardX;
    public static int rowSpacing;
    public static int cellStep;
    public static int boardBottom;
    public static int minWidth;
    public static int[] rowYs;
    protected boolean wideLayout;
    /**
     * Pile 0 is the deal source: playGame places it at the bottom centre and deals from it into
     * piles 1 to columnCount-1.
     */
    protected static CardPile[] piles;
    /**
     * Score counters: entry 0 moves with the score entries in the log, 1 collects group bonuses,
     * and 3 and 4 take scoreBase and scoreExtra. getScoreText scales each one by its weight in
     * multipliers.
     */
    private static int[] counters = new int[5];
    /**
     * Fixed-point weights where 65536 counts a counter in full. Entries 0 and 1 start at 65536 and
     * the rest start at 0 until the end sequence reveals them.
     */
    private static int[] multipliers = new int[5];
    protected static boolean[] flags;
    private static int phase = 0;
    /**
     * isPlaying treats modes 1 to 3 as play. Modes 5 to 8 step through the end sequence, and mode
     * 9 makes tick report the result and return 11.
     */
    protected static int mode;
    private static int prevMode;
    private static int playTime;
    private static int pendingTime;
    private static boolean modeChanged;
    private static int clock;
    private static int nextTick;
    private static int lastIdle;
    private static int lastClickTime;
    private static boolean firstDeal;
    private static int timeoutTick;
    /**
     * Index 0 is the counter currently being revealed in modes 5 to 7, starting at 2. Index 1 is
     * the line of textTop shown with it.
     */
    private static int[] redealCounters = new int[2];
    protected static int selectMode;
    protected static int targetY;
    private static int startY;
    private static boolean dragActive;
    private static boolean requestExit;
    private static boolean autoRestart;
    protected static String[] textTop;
    protected static String[] textFooter;
    protected static String[] textHint;
    protected static String[] textMenu;
    private static int titleWidth;
    private static int hintWidth;
    private static boolean scoringEnabled;
    private static int idleCount;
    /**
     * Cards the player has picked up. They are drawn at the cursor and no key other than the press
     * is handled while this pile is non-empty.
     */
    protected static CardPile stock;
    protected static int cursorPile;
    protected static int cursorIndex;
    private static int shiftX;
    protected static int shiftY;
    /**
     * Used as a plain int list of packed log entries. logTop is how far replay has applied them
     * and logPos is where replay should be; replay moves logTop toward logPos in either direction.
     */
    private static CardPile moveLog;
    private static int logTop;
    protected static int logPos;
    protected static int screenWidth;
    protected static int screenHeight;
    private static boolean dirty;
    private static boolean boardDirty;
    private static int playingFlags;
    private static int[] moveTmp = new int[2];
    /**
     * Index 0 is the animation length, used for interpolation and landing. Index 1 is the delay
     * between timed log entries. Index 2 is a start delay added to new animation entries, and
     * index 3 is an extra wait before an entry lands.
     */
    private static int[] pileTimerOffset = new int[4];
    private static int baseX;
    private static int baseY;
    private static int nextMoveTime;
    private static boolean isAutoMove;
    private static boolean needsFlash;
    /**
     * Fixed-point cursor position that tick moves step by step toward cursorOffset.
     */
    private static int[] offset;
    private static int[] cursorOffset = new int[2];
    private static int cursorLift;
    private static int flashEnd;
    private static int[] flashRect = new int[4];
    /**
     * Filled with '0' only so that hintWidth can measure five digits. formatTime writes into
     * digitBuf instead, and that buffer keeps index 2 from the template text 48.
     */
    private static char[] timeBuf = new char[5];
    private static char[] digitBuf;
    private static int lastSrc;
    private static int lastDst;
    private static GameMenuScreen screen;
    private static int lastDx;
    private static int lastDy;
    private static int cursorCol;
    private static int cursorRow;
    protected static int dragFrom;
    protected static int dragIndex;
    protected static int cursorMin;

    /**
     * Must run before any other member, because every static method here indexes piles, stock or
     * moveLog without a null check.
     */
    public static final void initialize(GameMenuScreen screen) {
        SolitaireGame.screen = screen;
        offset = new int[2];
        piles = new CardPile[37];
        for (int i = 0; i < piles.length; i++) {
            piles[i] = new CardPile();
        }
        moveLog = new CardPile();
        stock = new CardPile();
        stock.setLayout(2, 0, 64);
        screenWidth = Resources.displayWidth();
        screenHeight = Resources.displayHeight();
    }

    /**
     * Calls reset on all 37 slots, including slots beyond columnCount that the variant never uses.
     */
    public static final void setPilesEnabled(boolean set) {
        for (int i = 0; i < piles.length; i++) {
            piles[i].reset(set);
        }
    }

    /**
     * Keeps the timing taken from the latest step marker, so that replay can restore it before
     * each entry through setTiming.
     */
    private static final void setBase(int x, int y) {
        baseX = x;
        baseY = y;
        setTiming(x, y);
    }

    private static final void setTiming(int x, int y) {
        pileTimerOffset[0] = x;
        pileTimerOffset[1] = y;
    }

    protected static final void resetLog() {
        moveLog.count = 0;
        logTop = 0;
        logPos = 0;
    }

    /**
     * The +30 and +38 keep the target positive so that paint can wrap it modulo screen size plus
     * margin and then subtract the same amounts.
     */
    public static final void updateCursor() {
        Screen.computeEndPos(cursorOffset, 0, piles[cursorPile], cursorIndex);
        cursorOffset[0] += 30;
        cursorOffset[1] += 38;
        // After moveCursor wraps past an edge, the current position jumps by one full wrap width
        // so the cursor keeps sliding the same way and comes in from the opposite side. Example:
        // width 240 gives a wrap of 300, and moving right from the last column subtracts 300 from
        // x.
        if (shiftX != 0) {
            offset[0] -= Screen.intToFixed(shiftX * (screenWidth + 60));
            shiftX = 0;
        }
        if (shiftY != 0) {
            offset[1] -= Screen.intToFixed(shiftY * (screenHeight + 76));
            shiftY = 0;
        }
        // With nothing held, the cursor is lifted 26 px while it sits on the top card or beyond
        // it.
        if (stock.count == 0) {
            int lift = 0;
            if (cursorIndex >= piles[cursorPile].count - 1) {
                lift = 26;
            }
            cursorLift = lift;
            cursorOffset[1] += cursorLift;
        } else {
            // When cards are picked up, the earlier lift is taken off the current position at
            // once, not by gliding. Setting the value to -1 makes this happen only once per
            // pickup.
            if (cursorLift > 0) {
                offset[1] -= Screen.intToFixed(cursorLift);
                cursorLift = -1;
            }
            if (piles[cursorPile].count > 0) {
                cursorOffset[1] += cellStep;
            }
        }
        if (stock.count > 0) {
            cursorOffset[0] += 6;
            cursorOffset[1] += 6;
        }
    }

    public static final void resetAll() {
        resetLog();
        Screen.clearQueues();
        timeoutTick = 0;
    }

    /**
     * Returns an array the same length as codes; any 0 code leaves its slot null.
     */
    private static String[] loadTexts(int[] codes) {
        int length = codes.length;
        String[] result = new String[length];
        for (int i = 0; i < length; i++) {
            if (codes[i] != 0) {
                result[i] = Resources.text(codes[i]);
            }
        }
        return result;
    }

    /**
     * Runs once while textTop is null, so calling it again after loading costs nothing;
     * unloadStrings clears textTop to allow a reload.
     */
    public static final void loadStrings() {
        if (textTop == null) {
            textFooter = loadTexts(footerTextIds);
            textTop = loadTexts(headerTextIds);
            textHint = loadTexts(hintTextIds);
            textMenu = loadTexts(menuTextIds);
            // titleWidth and hintWidth set the width of the summary table that paint draws when
            // bit 0x10 is on.
            titleWidth = Screen.fontWidth(textMenu[4], 1);
            for (int i = 0; i < timeBuf.length; i++) {
                timeBuf[i] = '0';
            }
            hintWidth = Screen.fontWidth(new String(timeBuf), 1);
            digitBuf = Resources.text(48).toCharArray();
        }
    }

    public static final void unloadStrings() {
        textFooter = null;
        textTop = null;
        textHint = null;
        textMenu = null;
    }

    /**
     * Cards hold their rank (1 to 13) in bits 0 to 3 and their suit (0 to 3) in bits 4 and 5. This
     * is true when c1 is one rank above c2 and their suits differ in parity. Example: c1 = 21
     * (suit 1, rank 5) and c2 = 36 (suit 2, rank 4) gives 5 == 4+1 and a suit sum of 3, which is
     * odd, so the result is true.
     */
    public static final boolean isOppositeColor(int c1, int c2) {
        if ((c1 & 15) == (c2 & 15) + 1 && (((c1 & 48) >> 4) + ((c2 & 48) >> 4)) % 2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when c1 is exactly one rank above c2 and both cards have the same suit bits.
     */
    public static final boolean isSameSuit(int c1, int c2) {
        if ((c1 & 15) == (c2 & 15) + 1 && (c1 & 48) >> 4 == (c2 & 48) >> 4) {
            return true;
        }
        return false;
    }

    public static final boolean isRankOneAbove(int c1, int c2) {
        if ((c1 & 15) == (c2 & 15) + 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds the 52 cards as (suit << 4) + rank, with suits 0 to 3 and ranks 1 to 13, then
     * shuffles them. Any cards already in buffer are dropped because count is reset first.
     */
    protected static final void fillPile(CardPile buffer, int packs) {
        buffer.count = 0;
        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 1; k <= 13; k++) {
                    buffer.pushCard((j << 4) + k);
                }
            }
        }
        buffer.shuffle();
    }

    public SolitaireGame(int slotIndex, String title, int startRow, int startCol, int minCount, int maxCount,
            int option1, int option2, int scoreBase, int scoreExtra, int groupSize, int[] groupThresholds,
            int[] groupBonus, int columnCount, int option3, int gridRows, int gridCols, int highlightIndex,
            int highlightX, int highlightY) {
        this.slotIndex = slotIndex;
        this.columnCount = columnCount;
        this.title = title;
        this.startRow = startRow;
        this.startCol = startCol;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.scoreBase = scoreBase;
        this.scoreExtra = scoreExtra;
        this.groupSize = groupSize;
        this.groupThresholds = groupThresholds;
        this.groupBonus = groupBonus;
        // flagCount must be worked out before flags is allocated in playGame or loadState; when
        // there are no group bonuses it is 0 and flags is left as it was.
        this.flagCount = this.groupBonus != null ? this.groupBonus.length * this.groupSize : 0;
        this.highlightIndex = highlightIndex;
        this.highlightX = highlightX;
        this.highlightY = highlightY;
        this.gridCols = gridCols;
        this.gridRows = gridRows;
        // Every cell starts empty (4096) until setCardAt, setCell or fillRow fills it.
        this.grid = new int[this.gridRows][this.gridCols];
        for (int r = 0; r < this.gridRows; r++) {
            for (int c = 0; c < this.gridCols; c++) {
                this.grid[r][c] = 4096;
            }
        }
    }

    /**
     * Deals a new game. Each pass resets all shared state, asks the subclass to set up its piles,
     * and logs one single-card move from pile 0 for each card in every pile's width. It then plays
     * the deal instantly and asks playTurn to judge the position. A result of 10 throws the deal
     * away and deals again. Otherwise the log is kept, a mode change to 2 is appended, and logPos
     * is advanced so that tick replays the deal with animation before play starts.
     */
    public final void playGame() {
        changeMode(0, true);
        int top = 8;
        if (this.extraPad) {
            top = 8 + Screen.fontHeight(1);
        }
        int hint;
        do {
            resetAll();
            setBase(250, 62);
            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
                // Only counters 0 and 1 count at full weight during play; the others stay at
                // weight 0 until the end sequence fades them in.
                multipliers[i] = i != 0 && i != 1 ? 0 : 65536;
            }
            setPilesEnabled(true);
            piles[0].x = (screenWidth - 40) / 2;
            piles[0].y = screenHeight - 85;
            piles[0].layoutMode = 5;
            mode = 0;
            playTime = 0;
            clock = 0;
            nextTick = 0;
            lastIdle = 0;
            lastClickTime = 0;
            nextMoveTime = 0;
            idleCount = 0;
            // Bits 1, 4 and 8 turn on the cursor, the timer text and the highlight image in paint;
            // bit 2 adds the score line.
            playingFlags = 13;
            if (this.extraPad) {
                playingFlags |= 2;
            }
            requestExit = false;
            autoRestart = true;
            phase = 0;
            firstDeal = true;
            modeChanged = false;
            scoringEnabled = true;
            pileTimerOffset[2] = 0;
            pileTimerOffset[3] = 0;
            setTiming(250, 62);
            if (this.flagCount > 0) {
                flags = new boolean[this.flagCount];
            }
            flashEnd = 0;
            lastDx = 1;
            lastDy = 1;
            cursorPile = 0;
            cursorIndex = 0;
            shiftX = 0;
            shiftY = 0;
            selectMode = 0;
            startY = targetY = Screen.intToFixed(screenHeight);
            dragActive = false;
            isAutoMove = false;
            needsFlash = false;
            dragIndex = -1;
            stock.clear();
            updateCursor();
            boardDirty = true;
            Screen.setupPhase = true;
            onPointer(top, 8);
            onStart();
            // pushEndMarker truncates the log at logPos and starts the deal step with timings 250
            // and 60 (62 / 10 * 10).
            pushEndMarker(250, 62);
            for (int p = 1; p < this.columnCount; p++) {
                CardPile pile = piles[p];
                // A pile's width is how many cards it is dealt, and its height becomes its
                // moveLimit once the deal is done.
                int dealCount = pile.width;
                int dealLimit = pile.height;
                for (int k = 0; k < dealCount; k++) {
                    pushRepeatN(0, p, 1, true);
                }
                pile.setMoveLimit(dealLimit);
            }
            // Play the deal instantly, then let playTurn search from the dealt position without
            // awarding bonuses.
            skipBack(true);
            settle();
            int savedTop = logTop;
            scoringEnabled = false;
            hint = playTurn();
            // Rewind the whole log instantly to the empty board and drop whatever playTurn
            // appended, so the kept deal can replay animated from the start.
            logPos = 0;
            settle();
            moveLog.count = savedTop;
            scoringEnabled = true;
        } while (hint == 10);
        // pushHint records a change from mode 0 to mode 2. When it is replayed forward it switches
        // to mode 2, and tick then returns 0 because the previous mode was 1.
        pushHint(2);
        // Moves logPos from 0 to the end of the kept log, so tick's replay animates the deal from
        // the empty board.
        skipBack(true);
        updateCursor();
        onRedraw();
        changeMode(1, true);
    }

    /**
     * Rebuilds the board from saved copies: indices[i] names the pile that gets snapshot[i]'s
     * cards and moveLimit. Piles that are not listed stay as setPilesEnabled(false) left them.
     */
    public final void restoreSnapshot(int[] indices, CardPile[] snapshot) {
        int save = cursorPile;
        resetAll();
        setPilesEnabled(false);
        // resetAll does not move the cursor, but setCursorPile is still called so that cursorCol
        // and cursorRow are found again in the grid.
        setCursorPile(save);
        for (int i = 0; i < indices.length; i++) {
            CardPile pile = piles[indices[i]];
            pile.setCards(snapshot[i].copyCards());
            pile.setMoveLimit(snapshot[i].moveLimit);
        }
        changeMode(2, true);
        onRedraw();
    }

    /**
     * silent suppresses sounds and passes -1 to showMessage instead of a line count; replay passes
     * its instant flag here.
     */
    private final void changeMode(int newMode, boolean silent) {
        switch (newMode) {
            case 2: {
                idleCount = 0;
                // Discards the entries already played (before logTop) and shifts both indices down
                // by the same amount, so undo stops where play began.
                int drop = logTop;
                moveLog.openGap(drop, -drop);
                logTop -= drop;
                logPos -= drop;
                break;
            }
            case 5:
            case 10:
            case 11: {
                GameMenuScreen.inputLocked = true;
                screen.clearSave();
                phase = newMode;
                String message = null;
                int lines = -1;
                if (newMode == 5) {
                    message = textMenu[5];
                    redealCounters[0] = 2;
                    redealCounters[1] = 0;
                    lines = 2;
                    counters[3] = this.scoreBase;
                    if (firstDeal && this.scoreExtra > 0) {
                        counters[4] = this.scoreExtra;
                    }
                    // Sets this variant's bit in the shared clear mask and saves only when the bit
                    // was new. Example: slotIndex 3 adds bit 8.
                    int result = screen.clearCounter | 1 << this.slotIndex;
                    if (this.slotIndex == 12) {
                        this.wideLayout = true;
                    }
                    if (result != screen.clearCounter) {
                        screen.clearCounter = result;
                        screen.saveGame();
                    }
                } else if (newMode == 10) {
                    message = textMenu[6];
                    lines = 6;
                    // Modes 10 and 11 only pick a different message; they continue as mode 5, so
                    // phase keeps 10 or 11 and the reveal loop below is skipped.
                    newMode = 5;
                } else if (newMode == 11) {
                    message = textMenu[8];
                    lines = 6;
                    newMode = 5;
                }
                showMessage(message, 0, silent ? -1 : lines);
                break;
            }
            case 6:
            case 7:
            case 8:
                if (phase == 5) {
                    // Reveal the bonus counters one by one, skipping empty ones
                    while (true) {
                        // Each pass fixes the weight of the current counter at full and moves to
                        // the next one. Example: with counters[3] == 0, the first pass ends on
                        // index 3, finds 0 and moves on to index 4. Once the index passes 4,
                        // getCounter returns -1 and the time is shown, which ends the loop.
                        multipliers[redealCounters[0]] = 65536;
                        redealCounters[0]++;
                        redealCounters[1]++;
                        int left = getCounter(redealCounters[0]);
                        Screen.setMessage(textTop[Screen.min(textTop.length - 1, redealCounters[1])],
                                left == -1 ? formatTime() : Resources.format(textMenu[7], new String[]{Integer.toString(left)}));
                        // Starts the 2000 ms fade-in that tick applies to
                        // multipliers[redealCounters[0]].
                        timeoutTick = clock + 2000;
                        if (left != 0) {
                            break;
                        }
                        newMode++;
                    }
                } else {
                    newMode = 8;
                    Screen.setMessage(textTop[textTop.length - 1], formatTime());
                }
                if (newMode != 8 && !silent) {
                    Screen.playSound(3);
                }
                break;
            default:
                break;
        }
        // Modes 5 and above hide the cursor. Modes above 5 also show the summary table, unless the
        // exit request turned auto-restart off.
        if (newMode >= 5) {
            playingFlags &= ~1;
            if (newMode > 5 && autoRestart) {
                playingFlags |= 0x10;
            }
        }
        prevMode = mode;
        mode = newMode;
        modeChanged = true;
        boardDirty = true;
    }

    public static boolean isPlaying() {
        if (mode >= 1 && mode <= 3) {
            return true;
        }
        return false;
    }

    /**
     * Outside play only code 53 matters. In play, the undo, redo and pile keys act only when no
     * animation is pending and nothing is held; code 53 and the arrow codes are still passed to
     * the subclass.
     */
    public final void handleKey(int code, int state) {
        boolean commit = false;
        boolean press = code == 53;
        if (!isPlaying()) {
            if (press) {
                // If text is still being revealed, the press hurries it along instead of moving
                // the end sequence forward.
                if (Screen.hasPending()) {
                    Screen.tickTimers(clock);
                    Screen.updateTexts(clock);
                    return;
                }
                switch (mode) {
                    case 5:
                    case 6:
                    case 7:
                        changeMode(1 + mode, false);
                        return;
                    case 8:
                        changeMode(9, false);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (!isBusy() && stock.count == 0) {
            switch (code) {
                case 48:
                case 51:
                    onPileSelect(state);
                    break;
                case 49:
                    onAction();
                    break;
                case 55:
                    if (enabled) {
                        needsFlash = false;
                        firstDeal = false;
                        // Moves logPos back to the previous step marker; replay then undoes the
                        // entries between logPos and logTop, playing them backward.
                        if (logPos == 0) {
                            break;
                        }
                        isAutoMove = false;
                        // Step back to the previous step boundary
                        do {
                            logPos--;
                        } while (moveLog.cards[logPos] >> 24 != 127 && logPos > 0);
                    }
                    break;
                case 57:
                    if (enabled) {
                        needsFlash = false;
                        // Redo: moves logPos forward to the next marker. isAutoMove goes false, so
                        // held-card moves start from their pile and not from the held-cards
                        // position.
                        skipBack(false);
                    }
                    break;
                default:
                    break;
            }
        }
        if (press) {
            if (!isBusy()) {
                // A second press within 300 ms of an onFinish press goes to onBack. lastClickTime
                // is set only when onFinish ran, so a third press counts as a first press again.
                if (lastClickTime != 0 && clock - lastClickTime < 300) {
                    onBack();
                } else {
                    onFinish();
                    commit = true;
                }
            }
        } else {
            int delta = -1;
            switch (code) {
                case 50:
                    onMove(0, delta);
                    break;
                // Code 54 sets delta to 1 and falls into the code 52 branch, so 54 moves by (+1,
                // 0) and 52 moves by (-1, 0).
                case 54:
                    delta = 1;
                    // falls through
                case 52:
                    onMove(delta, 0);
                    break;
                case 56:
                    delta = 1;
                    onMove(0, delta);
                    break;
                default:
                    break;
            }
        }
        if (commit) {
            lastClickTime = clock;
        } else {
            lastClickTime = 0;
        }
        dirty |= Screen.tickTimers(clock);
        updateCursor();
        if (commit) {
            // After onFinish, the cursor's grid cell is found again and lastDx and lastDy are
            // cleared, so the next move searches from the pile itself.
            setCursorPile(cursorPile);
        }
    }

    /**
     * Clamps negative counters to 0, and returns -1 for an index outside 0 to 4; changeMode uses
     * -1 to know the reveal has gone past the last counter.
     */
    public static int getCounter(int index) {
        if (index >= 0 && index < counters.length) {
            return Screen.max(0, counters[index]);
        }
        return -1;
    }

    public static void tickIdle() {
        if (idleCount < 1000000) {
            idleCount++;
        }
    }

    /**
     * Reports only whole seconds and keeps the remainder for the next report. Example: pendingTime
     * 2480 reports 2 and keeps 480.
     */
    public static void reportScore() {
        idleCount = 0;
        int seconds = pendingTime / 1000;
        pendingTime -= seconds * 1000;
        screen.reportResult(seconds, false);
    }

    /**
     * Adds the raw counters with no weights and no clamping, unlike getScoreText.
     */
    public static void reportTotal() {
        GameMenuScreen gameMenuScreen = screen;
        int total = 0;
        for (int i = 0; i < counters.length; i++) {
            total += counters[i];
        }
        gameMenuScreen.reportResult(total, true);
    }

    /**
     * The old value is clamped to 0 before value is added, so a counter that had gone negative
     * starts again from 0. The new total can still be negative.
     */
    private void addCounter(int id, int value) {
        counters[id] = getCounter(id) + value;
    }

    /**
     * Advances the game clock by delta ms and returns a code for the caller. It returns 11 once
     * mode 9 is reached, 12 or 0 after a mode change, 10 after 120000 ms without resetIdleTimer,
     * and 0 otherwise. The simulation below runs in fixed 40 ms steps and catches up when delta is
     * large.
     */
    public final int tick(int delta) {
        clock += delta;
        switch (mode) {
            case 4:
                changeMode(5, false);
                break;
            case 5:
            case 6:
            case 7:
                if (clock < timeoutTick && timeoutTick != 0) {
                    // The weight rises toward 65536 as timeoutTick approaches, with 65536 meaning
                    // full weight. When the fade has ended and no text or animation is pending,
                    // the next reveal mode starts on its own.
                    int fade = Screen.intToFixed((Screen.max(0, timeoutTick - clock) << 8) / 2000) >> 8;
                    multipliers[redealCounters[0]] = 65536 - fade;
                } else if (!Screen.hasEntries() && !Screen.hasPending()) {
                    changeMode(1 + mode, false);
                }
                dirty = true;
                break;
            default:
                break;
        }
        if (requestExit) {
            requestExit = false;
            screen.clearSave();
            resetAll();
            // An exit request goes to the summary (mode 8) unless auto-restart is off or the
            // summary is already showing; otherwise it finishes (mode 9).
            if (autoRestart && mode != 8) {
                changeMode(8, false);
            } else {
                changeMode(9, false);
            }
        }
        if (mode == 9) {
            reportScore();
            reportTotal();
            return 11;
        }
        if (nextTick == 0) {
            nextTick = clock;
        }
        while (clock >= nextTick) {
            // Play time counts only in mode 2, at 40 ms for each step.
            if (mode == 2) {
                playTime += 40;
                pendingTime += 40;
            }
            int count = this.columnCount;
            for (int i = 0; i < count; i++) {
                // Each pile learns whether it holds the cursor and at which index, and the board
                // is redrawn when any pile reports a change.
                if (piles[i].setPhase(i == cursorPile ? cursorIndex : -1)) {
                    boardDirty = true;
                }
            }
            boardDirty |= stock.setPhase(0);
            moveTmp[0] = Screen.fixedToInt(offset[0]);
            moveTmp[1] = Screen.fixedToInt(offset[1]);
            // The position is compared in whole pixels before and after the step, so a glide of
            // less than a pixel does not force a repaint.
            Screen.stepToward(offset, cursorOffset, 13107, 419430);
            dirty |= moveTmp[0] != Screen.fixedToInt(offset[0]) || moveTmp[1] != Screen.fixedToInt(offset[1]);
            dirty |= Screen.updateTexts(clock);
            // Animations that land first put their cards into the target piles. replay can then
            // start the next timed entry against the updated counts.
            boolean landed = flushPending(false);
            dirty |= Screen.hasEntries();
            targetY = Screen.clampMove(targetY, startY, 13107, 419430);
            if (landed) {
                finishMove();
            }
            if (replay(false, true)) {
                finishMove();
            }
            nextTick += 40;
        }
        // When the board is idle after a logged step, the subclass may make an automatic move.
        // Otherwise playTurn is run as a search from the current position, with scoring off.
        if (!dragActive && !isBusy() && stock.count == 0 && isPlaying() && needsFlash) {
            boolean forced = false;
            if ((GameMenuScreen.score & 0x100) > 0) {
                forced = true;
            }
            if (onAutoCheck(forced)) {
                finishMove();
            } else {
                scoringEnabled = false;
                int saved = logPos;
                int hint = playTurn();
                int hintPos = logPos;
                scoringEnabled = true;
                // Plays whatever playTurn did back to the saved position. A result of 5 keeps its
                // moves ahead of logPos so they replay animated; any other result drops them from
                // the log.
                logPos = saved;
                settle();
                if (hint == 5) {
                    logPos = hintPos;
                }
                moveLog.count = logPos;
                // A non-zero result ends play: mode 3 is set now, and a logged mode change to the
                // result value takes effect when replay reaches it.
                if (hint != 0) {
                    changeMode(3, false);
                    startEffect();
                    pushHint(hint);
                    skipBack(true);
                }
            }
        }
        if (modeChanged) {
            modeChanged = false;
            if (mode == 2 && prevMode == 1) {
                return 0;
            }
            return 12;
        }
        if (clock - lastIdle > 120000) {
            lastIdle = clock;
            return 10;
        }
        return 0;
    }

    public static void resetIdleTimer() {
        lastIdle = clock;
    }

    private void finishMove() {
        onRedraw();
        if (selectMode != 0) {
            updateHighlight();
        }
        updateCursor();
        boardDirty = true;
    }

    /**
     * An entry lands when its start time plus the animation length plus the landing wait has
     * passed, or at once when instant is set. Its cards go into pile stats[6] at index stats[7].
     */
    private boolean flushPending(boolean instant) {
        boolean result = false;
        int size = Screen.entries.size();
        int i;
        for (i = 0; i < size; i++) {
            CardPile track = Screen.getTrack(i);
            int[] stats = Screen.getEntryStats(i);
            if (stats[0] != 0 && (instant || clock > stats[1] + pileTimerOffset[0] + pileTimerOffset[3])) {
                track.moveRange(0, piles[stats[6]], stats[7], track.count);
                pileChanged(stats[6], instant);
                result = true;
                stats[0] = 0;
            }
        }
        // Finished entries are removed from the highest index down, so the indices of entries not
        // yet visited stay valid.
        while (i-- > 0) {
            if (Screen.getEntryStats(i)[0] == 0) {
                Screen.removeEntry(i);
            }
        }
        return result;
    }

    /**
     * mask picks which of the bits in playingFlags may show: 1 for the cursor, 2 for the score, 4
     * for the timer text, 8 for the highlight image, and 0x10 for the summary table. The static
     * board is cached in Screen.buffer and is drawn again only when boardDirty is set.
     */
    public final void paint(Graphics g, boolean force, int mask) {
        int shown = playingFlags & mask;
        boolean showCursor = (shown & 1) > 0;
        boolean showScoreHud = (shown & 2) > 0;
        boolean showTimerHud = (shown & 4) > 0;
        boolean showButtons = (shown & 8) > 0;
        boolean showHighScore = showTimerHud && flashEnd > 0 && clock - flashEnd < 3000;
        boardDirty |= force;
        // Returns without drawing when nothing has changed, except while sparks are still playing
        // during the 3000 ms after flashEnd.
        if (!(dirty |= boardDirty | showHighScore)) {
            return;
        }
        if (boardDirty) {
            Graphics bg = Screen.buffer.getGraphics();
            Screen.drawBackground(bg);
            if (showButtons && this.highlightIndex >= 0) {
                Screen.drawCenteredImage(bg, Screen.images[this.highlightIndex], this.highlightX, this.highlightY);
            }
            for (int i = 0; i < this.columnCount; i++) {
                Screen.drawTrackAt(bg, piles[i], stock.count > 0);
            }
            paintExtra(bg);
            g.drawImage(Screen.buffer, 0, 0, 0);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(Screen.buffer, 0, 0, 0);
        }
        int size = Screen.entries.size();
        for (int i = 0; i < size; i++) {
            CardPile track = Screen.getTrack(i);
            int[] stats = Screen.getEntryStats(i);
            Screen.lerpPoint(moveTmp, 0, stats, clock, pileTimerOffset[0]);
            track.x = moveTmp[0];
            track.y = moveTmp[1];
            CardPile target = piles[stats[6]];
            switch (stats[0]) {
                case 1:
                    Screen.drawBlock(g, track.x, track.y, track.offsetAt(track.count - 1), false);
                    Screen.drawTrackAt(g, track, false);
                    break;
                case 2:
                    Screen.computePathPos(moveTmp, 0, target, target.count);
                    // Kind 2 is drawn at the target pile's next free position. The last value is
                    // progress in fixed point: 65536 times elapsed time over the animation length.
                    Screen.drawTrack(g, moveTmp[0], moveTmp[1], track.topCard(), 65536 * (clock - stats[1]) / pileTimerOffset[0], stats[8] == 0, false);
                    break;
                case 3:
                    Screen.drawTrack(g, moveTmp[0], moveTmp[1], track.topCard(), 65536 * (clock - stats[1]) / pileTimerOffset[0], stats[8] == 0, false);
                    break;
                default:
                    break;
            }
        }
        if (showHighScore) {
            Screen.drawSparks(g, flashRect, clock - flashEnd, 3000);
        }
        if (showCursor && isPlaying()) {
            int wrapWidth = screenWidth + 60;
            int wrapHeight = screenHeight + 76;
            // Adding the wrap size before taking the modulo keeps the result non-negative while a
            // wrapped glide is still under way. Subtracting 30 and 38 undoes the margin added in
            // updateCursor.
            moveTmp[0] = (Screen.fixedToInt(offset[0]) + wrapWidth) % wrapWidth - 30;
            moveTmp[1] = (Screen.fixedToInt(offset[1]) + wrapHeight) % wrapHeight - 38;
            if (stock.count > 0) {
                stock.x = moveTmp[0];
                stock.y = moveTmp[1];
                Screen.drawBlock(g, stock.x, stock.y, stock.offsetAt(stock.count - 1), false);
                Screen.drawPath(g, moveTmp[0], moveTmp[1], stock, 2, -1, false, false);
            }
        }
        if (showCursor) {
            moveTmp[1] += 16;
            int highlightState;
            // The marker state is 1 while cards are flying, 2 while cards are held and 0
            // otherwise. The held state sits further right.
            if (Screen.hasEntries()) {
                highlightState = 1;
                moveTmp[0] += 10;
            } else if (stock.count > 0) {
                highlightState = 2;
                moveTmp[0] += 28;
            } else {
                highlightState = 0;
                moveTmp[0] += 10;
            }
            Screen.drawMarker(g, moveTmp[0], moveTmp[1], highlightState);
        }
        if (showScoreHud) {
            Screen.drawCentered(g, getScoreText());
        }
        if (showTimerHud) {
            Screen.drawTexts(g, clock);
        }
        if ((shown & 0x10) > 0) {
            int textHeight = Screen.fontHeight(1);
            String cleared = textMenu[4];
            String remaining = getScoreText();
            String[] lines = Screen.lineArray;
            if (lines != null) {
                // The table is wide enough for a row holding the label, the 38 px icon and five
                // digits plus 20 px, or for the widest wrapped line if that is wider. It then gets
                // 40 px of margin and is clamped to the screen width minus 20.
                int tableWidth = titleWidth + hintWidth + 38 + 20;
                for (int i = 0; i < lines.length; i++) {
                    tableWidth = Screen.max(tableWidth, Screen.fontWidth(lines[i], 1));
                }
                int width = Screen.min(tableWidth + 40, screenWidth - 20);
                int contentHeight;
                // The height is three text rows plus one per line. Example: a 12 px font with two
                // lines gives 60 px.
                int tableHeight = contentHeight = textHeight * (3 + lines.length);
                int left = (screenWidth - width) / 2;
                int y = (screenHeight - tableHeight) / 2;
                Screen.fillRectColor(g, left, y, width, tableHeight, 12298854);
                if (tableHeight > contentHeight) {
                    y += (tableHeight - contentHeight) / 2;
                }
                int iconY = y + textHeight / 2;
                int baseline = iconY + (36 - textHeight) / 2;
                int x = (screenWidth - titleWidth - hintWidth - 38) / 2 - 10;
                Screen.drawFontText(g, cleared, x, baseline, 1);
                x += titleWidth + 10;
                Screen.drawFooter(g, x, iconY);
                x += 38;
                x += 10;
                Screen.drawFontText(g, remaining, x, baseline, 1);
                // The wrapped lines start two text rows below the icon row, each centred on its
                // own.
                int top = iconY + (textHeight << 1);
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {
                        int lineWidth = Screen.fontWidth(lines[i], 1);
                        Screen.drawFontText(g, lines[i], (screenWidth - lineWidth) / 2, top, 1);
                    }
                    top += textHeight;
                }
            }
        }
        boardDirty = false;
        dirty = false;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Adds each counter, clamped to 0, scaled by its weight, where 65536 is full weight. The sum
     * is padded with zeros to at least five digits. Example: 120 at full weight plus 50 at half
     * weight gives "00145".
     */
    public final String getScoreText() {
        int total = 0;
        for (int i = 0; i < counters.length; i++) {
            total += Screen.fixedToInt(multipliers[i] * Screen.max(0, counters[i]));
        }
        String cur = Integer.toString(total);
        while (cur.length() < 5) {
            cur = "0" + cur;
        }
        return cur;
    }

    /**
     * Writes minutes and seconds into digitBuf at indices 0, 1, 3 and 4. From 100 minutes on it
     * shows 99 and 99. Example: 754000 ms is 754 s, which gives 12 and 34.
     */
    private static String formatTime() {
        int seconds = playTime / 1000;
        int mins = seconds / 60;
        int seconds2 = seconds % 60;
        if (mins >= 100) {
            mins = 99;
            seconds2 = 99;
        }
        digitBuf[0] = (char) (48 + mins / 10);
        digitBuf[1] = (char) (48 + mins % 10);
        digitBuf[3] = (char) (48 + seconds2 / 10);
        digitBuf[4] = (char) (48 + seconds2 % 10);
        return new String(digitBuf);
    }

    protected static void markDirty() {
        boardDirty = true;
    }

    // Animates the held cards back onto the pile they were taken from
    protected static void beginMove() {
        // dragIndex of -1 returns the cards to the top of the pile; otherwise they are put back at
        // that index.
        int from = dragFrom;
        int count = stock.count;
        int index = dragIndex;
        if (count == 0) {
            return;
        }
        int slot = Screen.addEntry();
        CardPile track = Screen.getTrack(slot);
        int[] stats = Screen.getEntryStats(slot);
        stock.moveRange(0, track, 0, count);
        stats[0] = 1;
        stats[1] = clock + pileTimerOffset[2];
        stats[2] = stock.x;
        stats[3] = stock.y;
        stats[6] = from;
        stats[7] = index >= 0 ? index : piles[from].count;
        setTiming(250, 62);
        Screen.computeEndPos(stats, 4, piles[stats[6]], -1);
        // Points the cursor at the slot where the first returned card will land, since the cards
        // are not in the pile until the entry lands.
        cursorIndex = piles[from].count;
        Screen.playSound(5);
    }

    /**
     * The wrapped message gets one extra line holding the formatted score, which is empty when
     * score is 0. A lineCount of -1 comes from silent mode changes.
     */
    protected static void showMessage(String message, int score, int lineCount) {
        String[] lines = Screen.wrapText(message, 1, screenWidth - 4);
        String[] full = new String[lines.length + 1];
        int len;
        for (len = 0; len < lines.length; len++) {
            full[len] = lines[len];
        }
        full[len] = score == 0 ? "" : Resources.format(textMenu[7], new String[]{Integer.toString(score)});
        Screen.enqueueLines(full, lineCount);
    }

    /**
     * Starts from a 40x64 card rectangle and extends it by the pile's fan: to the right for layout
     * 1, downward for layout 2, upward for layouts 4 and 5. Layout 6 gives a rectangle of zero
     * size.
     */
    protected final void flashPile(int index) {
        CardPile buffer = piles[index];
        int[] rect = flashRect;
        rect[0] = buffer.x;
        rect[1] = buffer.y;
        rect[2] = 40;
        rect[3] = 64;
        int spread = buffer.offsetAt(buffer.count - 1);
        switch (buffer.layoutMode) {
            case 1:
                rect[2] += spread;
                break;
            case 2:
                rect[3] += spread;
                break;
            case 4:
            case 5: {
                int step = CardPile.stepOffset(buffer.count);
                rect[1] -= step;
                rect[3] += step;
                break;
            }
            case 6:
                rect[2] = 0;
                rect[3] = 0;
                break;
            default:
                break;
        }
        setFlashBounds(flashRect);
    }

    protected static void setFlashBounds(int[] r) {
        // Grows the rect by tileSize on every side and starts the sparks timer.
        flashRect[0] = r[0] - Screen.tileSize;
        flashRect[1] = r[1] - Screen.tileSize;
        flashRect[2] = r[2] + 2 * Screen.tileSize;
        flashRect[3] = r[3] + 2 * Screen.tileSize;
        flashEnd = clock;
    }

    public static void pushValue(int value) {
        moveLog.pushCard(value);
    }

    /**
     * Starts a new step whose timings are 250 and 250.
     */
    protected static final void startEffect() {
        pushEndMarker(250, 250);
    }

    // Log entries pack type << 24 | source << 16 | target << 8 | count; type 0x7f marks a step boundary
    protected static final void pushEndMarker(int x, int y) {
        // Timings are stored in tens of ms, with a maximum of 255 each. Example: 250 and 62 store
        // 25 and 6, and replay restores them as 250 and 60.
        int marker = 0x7f000000 | Screen.min(255, x / 10) << 16 | Screen.min(255, y / 10) << 8;
        // Cuts the log at logPos, so logging a new step drops any steps that could have been
        // redone.
        moveLog.count = logPos;
        moveLog.pushCard(marker);
        needsFlash = true;
    }

    protected static final void pushMove(int src, int dst, int count, boolean fromStock) {
        pushOp(src, dst, count, fromStock, true);
    }

    private static void pushOp(int src, int dst, int count, boolean fromStock, boolean animate) {
        // Bit 1 makes replay apply the entry at once, without animation. Bit 4 lets the animation
        // start from the held-cards position while isAutoMove is set. The low byte is how many top
        // cards move.
        int type = (animate ? 0 : 1) | (fromStock ? 4 : 0);
        moveLog.pushCard(type << 24 | src << 16 | dst << 8 | count);
    }

    protected static final void pushGroup(int src, int dst, int index, boolean fromStock) {
        // Type 2 moves the single card at position index of src; when undone, it is put back at
        // that index.
        int type = 2 | (fromStock ? 4 : 0);
        moveLog.pushCard(type << 24 | src << 16 | dst << 8 | index);
    }

    protected static final void pushSeparator(int src, int dst, boolean reveal) {
        // Type 0x44 goes to replay's 0x40 case with the held-cards bit set, exchanging cards
        // between src and dst.
        moveLog.pushCard(68 << 24 | src << 16 | dst << 8);
    }

    protected static final void pushRepeat(int src, int dst, int count) {
        pushRepeatN(src, dst, count, true);
    }

    protected static final void pushRepeatN(int src, int dst, int count, boolean animate) {
        while (count-- > 0) {
            pushOp(src, dst, 1, false, animate);
        }
    }

    protected static final void pushBreak(int pile, int value) {
        // Type 0x10 with a middle byte of 1 lowers the pile's moveLimit by 1 when played forward
        // and raises it by 1 when undone.
        moveLog.pushCard(0x10000000 | pile << 16 | 0x100);
    }

    protected static final void pushSkip(int value) {
        // Replay reads the low 16 bits as a signed short and adds it to counter 0, subtracting it
        // again on undo. Example: -5 is stored as 0xfffb.
        moveLog.pushCard(0x20000000 | value & 0xffff);
    }

    protected static final void pushHint(int value) {
        // Type 0x30 with 49 as its high byte records the mode when it was logged in the middle
        // byte and the new mode in the low byte; undo restores the middle byte.
        moveLog.pushCard(0x30000000 | 49 << 16 | mode << 8 | value);
    }

    public static final boolean undoOne() {
        return skipBack(true);
    }

    // Advances the log position past the next step boundary
    private static boolean skipBack(boolean fromStock) {
        // logPos normally sits on a marker or at the end. Stepping past the current entry and
        // scanning to the next marker keeps whole steps together.
        if (logPos == moveLog.count) {
            return false;
        }
        isAutoMove = fromStock;
        logPos++;
        while (logPos < moveLog.count) {
            if (moveLog.cards[logPos++] >> 24 == 127) {
                logPos--;
                break;
            }
        }
        return true;
    }

    // Plays log entries between logTop and logPos, forwards or backwards
    private final boolean replay(boolean instant, boolean notify) {
        boolean played = false;
        if (Screen.hasEntries() && pileTimerOffset[1] == 0) {
            return false;
        }
        // During play the log is halved once it holds more than 1000 entries. The cut moves
        // forward to a marker so no step is split, and both indices shift down with it.
        if ((mode == 2 || mode == 3) && moveLog.count > 1000) {
            int cut = moveLog.count / 2;
            while (moveLog.cards[cut] >> 24 != 127) {
                cut++;
            }
            moveLog.openGap(cut, -cut);
            logTop -= cut;
            logPos -= cut;
        }
        // Plays entries until it catches up with logPos. In timed mode it also stops after each
        // animated entry and waits until nextMoveTime.
        while ((instant || nextMoveTime < clock) && logTop != logPos) {
            boolean playForward = logTop < logPos;
            int marker = 0;
            int op;
            // Going backward, the nearest marker before logTop gives the timing of the step being
            // undone. Then the entry just below logTop is reversed.
            if (!playForward) {
                int pos = logTop;
                do {
                    pos--;
                } while ((marker = moveLog.cards[pos]) >> 24 != 127 && pos > 0);
                op = moveLog.cards[--logTop];
            } else {
                if ((op = moveLog.cards[logTop++]) >> 24 == 127) {
                    marker = op;
                }
            }
            if (marker != 0) {
                setBase((marker >> 16 & 0xff) * 10, (marker >> 8 & 0xff) * 10);
            }
            setTiming(baseX, baseY);
            played = true;
            int type = op >>> 24;
            int high = op >> 16 & 0xff;
            int middle = op >> 8 & 0xff;
            int low = op & 0xff;
            lastSrc = -1;
            lastDst = -1;
            boolean timed = !instant;
            boolean wait;
            switch (type & 0xf0) {
                case 0: {
                    int sub = type & 3;
                    if (sub == 1) {
                        timed = false;
                    }
                    int src;
                    int dst;
                    int start;
                    int at;
                    int count;
                    if (playForward) {
                        src = high;
                        dst = middle;
                        // Going forward, the count top cards of src move, or for type 2 the one
                        // card at index low. Example: 0x00020305 moves the top 5 cards of pile 2
                        // onto pile 3. Going backward, the same cards are taken from the top of
                        // the destination and put back at their old index.
                        start = sub == 2 ? low : piles[src].count - low;
                        at = -1;
                        count = sub == 2 ? 1 : low;
                    } else {
                        count = sub == 2 ? 1 : low;
                        src = middle;
                        dst = high;
                        start = piles[src].count - count;
                        at = sub == 2 ? low : -1;
                    }
                    boolean fromStock = (type & 4) != 0;
                    boolean wasOpen = piles[src].canTake(0);
                    CardPile target = piles[dst];
                    if (!instant) {
                        int slot = Screen.addEntry();
                        CardPile track = Screen.getTrack(slot);
                        int[] stats = Screen.getEntryStats(slot);
                        stats[9] = src;
                        stats[6] = dst;
                        stats[7] = at;
                        // The cards leave their source now and are carried by the entry until
                        // flushPending lands them.
                        piles[src].moveRange(start, track, 0, count);
                        if (notify) {
                            pileChanged(src, instant);
                        }
                        int pending = 0;
                        // Counts cards already flying to the same pile, so the end position and
                        // the canTake check both allow for them.
                        for (int k = 0; k < Screen.entries.size() - 1; k++) {
                            if (Screen.getEntryStats(k)[6] == stats[6]) {
                                pending += Screen.getTrack(k).count;
                            }
                        }
                        boolean open = target.canTake(pending + 1);
                        // When canTake for the source before the move differs from canTake for the
                        // target, the entry is drawn as kind 3 instead of kind 1.
                        if (open != wasOpen) {
                            stats[0] = 3;
                        } else {
                            stats[0] = 1;
                            track.setMoveLimit(open ? 1 : 0);
                        }
                        stats[8] = wasOpen ? 1 : 0;
                        stats[1] = clock + pileTimerOffset[2];
                        if (fromStock && isAutoMove) {
                            stats[2] = stock.x;
                            stats[3] = stock.y;
                        } else {
                            Screen.computePathPos(stats, 2, piles[src], start);
                        }
                        Screen.computeEndPos(stats, 4, target, target.count + pending);
                    } else {
                        piles[src].moveRange(start, target, at, count);
                        if (notify) {
                            pileChanged(src, instant);
                            pileChanged(dst, instant);
                        }
                    }
                    lastSrc = src;
                    lastDst = dst;
                    wait = timed;
                    break;
                }
                case 16: {
                    int pile = high;
                    int moveSteps = middle;
                    if (playForward) {
                        // A positive steps value lowers moveLimit going forward and raises it
                        // again on undo. When timed, a kind 2 entry at half timing moves the
                        // pile's top card onto itself so the change is shown.
                        piles[pile].setMoveLimit(piles[pile].moveLimit - moveSteps);
                    } else {
                        piles[pile].setMoveLimit(piles[pile].moveLimit + moveSteps);
                    }
                    if (timed) {
                        setTiming(baseX / 2, baseY / 2);
                        pushDeal(2, pile, pile, -1, clock, playForward, false);
                    }
                    wait = timed;
                    break;
                }
                case 32: {
                    // The cast keeps only the low 16 bits as a signed value, matching pushSkip.
                    short scoreDelta = (short) op;
                    if (playForward) {
                        addCounter(0, scoreDelta);
                    } else {
                        addCounter(0, -scoreDelta);
                    }
                    wait = false;
                    break;
                }
                case 48: {
                    switch (high) {
                        case 49:
                            if (playForward) {
                                changeMode(low, instant);
                                break;
                            }
                            changeMode(middle, instant);
                            break;
                        default:
                            break;
                    }
                    wait = false;
                    break;
                }
                case 64: {
                    int first = high;
                    int second = middle;
                    if (timed) {
                        boolean replaySync = (type & 4) != 0 && isAutoMove;
                        pushDeal(1, second, first, -1, clock, false, false);
                        pushDeal(1, first, second, -1, clock, false, replaySync);
                    } else {
                        // Takes the top card of second, writes it over the top slot of first, then
                        // moves first's top card onto second.
                        int last = piles[first].count - 1;
                        CardPile source = piles[second];
                        int card = source.cards[--source.count];
                        // Keeps firstVisible within the pile after its top card is taken.
                        if (source.firstVisible > source.count) {
                            source.firstVisible = source.count;
                        }
                        piles[first].setCard(last, card);
                        piles[first].moveRange(-1, piles[second], -1, 1);
                        if (notify) {
                            pileChanged(first, instant);
                            pileChanged(second, instant);
                        }
                    }
                    wait = timed;
                    break;
                }
                default:
                    wait = false;
                    break;
            }
            if (wait) {
                // Only entries that were animated wait; score, mode and instant entries run
                // straight through within the same call.
                nextMoveTime = clock + pileTimerOffset[1];
                break;
            }
        }
        return played;
    }

    /**
     * Busy while any animation entry exists or replay has not caught up with logPos; input and the
     * auto-move check both wait for this to clear.
     */
    protected static boolean isBusy() {
        if (!Screen.hasEntries() && logTop == logPos) {
            return false;
        }
        return true;
    }

    /**
     * Starts an animation entry that carries one top card of src toward the top of dst. It starts
     * from the held-cards position when fromStock is set.
     */
    private static int pushDeal(int kind, int src, int dst, int targetIndex, int time, boolean faceUp, boolean fromStock) {
        int slot = Screen.addEntry();
        int[] stats = Screen.getEntryStats(slot);
        stats[0] = kind;
        stats[9] = src;
        stats[6] = dst;
        stats[7] = -1;
        stats[1] = time + pileTimerOffset[2];
        stats[8] = faceUp ? 1 : 0;
        if (fromStock) {
            stats[2] = stock.x;
            stats[3] = stock.y;
        } else {
            Screen.computePathPos(stats, 2, piles[src], -1);
        }
        Screen.computeEndPos(stats, 4, piles[dst], -1);
        CardPile track = Screen.getTrack(slot);
        piles[src].moveRange(-1, track, -1, 1);
        lastSrc = src;
        lastDst = dst;
        return slot;
    }

    /**
     * The dialog's height raises startY so that targetY, which tick clamps with it, stays clear of
     * the dialog. A non-zero id adds an 800 ms start delay, or none for slotIndex 2, plus a 400 ms
     * landing wait. An id of 0 removes both.
     */
    public final void beginDrag(DialogScreen dialog, int id) {
        int baseline = screenHeight;
        if (dialog != null) {
            baseline -= dialog.getHeight();
        }
        startY = Screen.intToFixed(baseline);
        selectMode = id;
        if (id != 0) {
            if (this.slotIndex == 2) {
                pileTimerOffset[2] = 0;
            } else {
                pileTimerOffset[2] = 800;
            }
            pileTimerOffset[3] = 400;
        } else {
            pileTimerOffset[2] = 0;
            pileTimerOffset[3] = 0;
        }
        dragActive = true;
        boardDirty = true;
        lastSrc = -1;
        lastDst = -1;
        updateHighlight();
        Screen.setupPhase = false;
    }

    /**
     * Only sets flags; the next tick clears the save and resets the log, then moves to mode 8 or
     * mode 9.
     */
    public static void requestRestart(boolean judge) {
        requestExit = true;
        autoRestart = judge;
    }

    /**
     * In selection modes from mode 2 on, every pile is locked. Mode 1 then unlocks only the source
     * and destination of the entry replayed most recently.
     */
    private void updateHighlight() {
        boolean lock = selectMode != 0;
        if (mode < 2) {
            lock = false;
        }
        for (int i = 0; i < this.columnCount; i++) {
            piles[i].locked = lock;
        }
        if (!lock) {
            return;
        }
        if (selectMode == 1) {
            if (lastSrc >= 0) {
                piles[lastSrc].locked = false;
            }
            if (lastDst >= 0) {
                piles[lastDst].locked = false;
            }
        }
    }

    /**
     * Lands every animation, then plays the rest of the log at once without pile notifications.
     */
    public final void settle() {
        flushPending(true);
        replay(true, false);
    }

    /**
     * Lands all animations, returns any held cards and lands them, plays the log to logPos at
     * once, and drops pending text. It then moves the end sequence on by one mode from 5 or 8.
     */
    public final void finishTurn() {
        flushPending(true);
        beginMove();
        flushPending(true);
        replay(true, false);
        timeoutTick = 0;
        nextMoveTime = 0;
        onRedraw();
        if (Screen.hasPending()) {
            Screen.tickTimers(clock);
            Screen.queue.removeAllElements();
        }
        boardDirty = true;
        if (mode == 5) {
            changeMode(mode + 1, true);
            return;
        }
        if (mode == 8) {
            changeMode(9, true);
        }
    }

    /**
     * Writes the cursor, play time, mode, first-deal flag, five counters and then one byte per
     * group flag; loadState reads them back in exactly this order.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(cursorPile);
        out.writeInt(cursorIndex);
        out.writeInt(cursorMin);
        out.writeInt(playTime);
        out.writeInt(mode);
        out.writeBoolean(firstDeal);
        for (int i = 0; i < 5; i++) {
            out.writeInt(counters[i]);
        }
        for (int i2 = 0; i2 < this.flagCount; i2++) {
            out.writeByte(flags[i2] ? 1 : 0);
        }
    }

    public void loadState(DataInputStream stream) throws IOException {
        setCursorPile(stream.readInt());
        cursorIndex = stream.readInt();
        cursorMin = stream.readInt();
        playTime = stream.readInt();
        // Setting mode 2 this way also drops the played part of the log. Mode 5 shows its message
        // silently and records the clear again.
        changeMode(stream.readInt(), true);
        firstDeal = stream.readBoolean();
        for (int i = 0; i < 5; i++) {
            counters[i] = stream.readInt();
        }
        // A new flags array is allocated, so the number of bytes read must equal this variant's
        // flagCount at the time of saving.
        flags = new boolean[this.flagCount];
        for (int i2 = 0; i2 < this.flagCount; i2++) {
            flags[i2] = stream.readByte() == 1;
        }
        updateCursor();
    }

    public final void layout(int[] heights, int top, int bottomMargin, boolean doubleFooter, boolean isVerticalLayout) {
        // Cards are 40 px wide with 2 px between columns. A quarter of the spare width widens the
        // gaps (at most 19 px), and the rest centres the board. E.g. width 240 with 5 columns:
        // spare 32, gap 2, boardX 12, rowSpacing 44. Needs at least two columns when there is
        // spare width.
        int remainder = screenWidth - this.gridCols * 40 - (this.gridCols - 1 << 1);
        // The gap is a quarter of the spare width divided among the column gaps.
        int gap = 0;
        if (remainder > 0) {
            gap = remainder * 20 / 80 / (this.gridCols - 1);
            if (gap > 19) {
                gap = 19;
            }
            remainder -= (this.gridCols - 1) * gap;
        }
        boardX = remainder / 2;
        rowSpacing = gap + 42;
        minWidth = 25;
        int boardHeight = Resources.displayHeight() - top - bottomMargin;
        // Rows are 64 px card heights with 2 px between them. doubleFooter reserves 17 px, each
        // row with a negative height reserves 8 px, and each positive height counts 17 px fan
        // steps.
        int totalHeight = boardHeight - (this.gridRows << 6) - (this.gridRows - 1 << 1);
        if (doubleFooter) {
            totalHeight -= 17;
        }
        int footerHeight = 0;
        int stockHeight = 0;
        for (int r = 0; r < this.gridRows; r++) {
            if (heights[r] < 0) {
                totalHeight -= 8;
            }
            if (heights[r] > 0) {
                stockHeight += heights[r];
            }
        }
        int available = totalHeight - stockHeight * 17;
        int rowGap = 0;
        cellStep = 0;
        int remain;
        if (available > 0) {
            // Needs at least two rows whenever space is left over. The row gap takes 2/11 of the
            // spare space, at most 30. Then 4/9 of the remainder stretches the fans, at most 42 px
            // per step, and cellStep is the fan height per step.
            rowGap = available * 20 / 110 / (this.gridRows - 1);
            if (rowGap > 30) {
                rowGap = 30;
            }
            remain = available - (this.gridRows - 1) * rowGap;
            if (stockHeight > 0) {
                int padding = remain * 40 / 90;
                if (padding > stockHeight * 42) {
                    padding = stockHeight * 42;
                }
                remain -= padding;
                footerHeight = padding + stockHeight * 17;
                cellStep = footerHeight / stockHeight;
            }
        } else {
            // With no spare space, the step stays at 17 and the fans get whatever height is left,
            // or none.
            cellStep = 17;
            if (stockHeight > 0 && available + stockHeight * 17 > 0) {
                footerHeight = available + stockHeight * 17;
            }
            remain = 0;
        }
        rowGap += 2;
        rowYs = new int[this.gridRows + 1];
        // 40% of the leftover space goes above the first row. Example: height 320, two rows,
        // heights {0,3}. This gives available 139, rowGap 25, padding 50, footerHeight 101,
        // cellStep 33, rowYs {25,116,308}.
        rowYs[0] = top + remain * 20 / 50;
        for (int r2 = 0; r2 < this.gridRows; r2++) {
            if (heights[r2] < 0) {
                rowYs[r2] += 8;
            }
            if (heights[r2] > 0) {
                // The footer height is shared among the fanned rows in proportion to their
                // heights. Moving into the next row's start leaves the room under this row.
                int padding2 = footerHeight * heights[r2] / stockHeight;
                rowYs[r2 + 1] += padding2;
                footerHeight -= padding2;
                stockHeight -= heights[r2];
            }
            rowYs[r2 + 1] += rowYs[r2] + 64 + rowGap;
        }
        boardBottom = Screen.intToFixed(cellStep);
        if (minWidth < cellStep) {
            minWidth = cellStep;
        }
        if (isVerticalLayout) {
            placeCards();
        }
    }

    /**
     * Sets each pile's position from its grid cell. For layouts 0 to 3, the pile's spacing comes
     * from how many free or same-pile cells follow in its direction.
     */
    public final void placeCards() {
        for (int r = 0; r < this.gridRows; r++) {
            int base = boardX;
            for (int c = 0; c < this.gridCols; c++) {
                int id = this.grid[r][c];
                if (id < 4096) {
                    CardPile buffer = piles[id];
                    buffer.x = base;
                    buffer.y = rowYs[r];
                    switch (buffer.layoutMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            // Walk along the pile's direction over free cells to measure its room
                            int c2 = c;
                            int r2 = r;
                            int cell;
                            while (c2 < this.gridCols && r2 < this.gridRows
                                    && ((cell = this.grid[r2][c2]) >= 4096 || cell == id)) {
                                c2 += Screen.DX[buffer.layoutMode];
                                r2 += Screen.DY[buffer.layoutMode];
                            }
                            switch (buffer.layoutMode) {
                                case 0:
                                case 2:
                                    // Vertical fans span the rows they cover, minus one card
                                    // height and gap. Horizontal fans span the columns they cover
                                    // minus 42. Example: rowSpacing 44 over two columns gives 46.
                                    buffer.spacing = rowYs[r2] - rowYs[r] - 64 - 2;
                                    break;
                                case 1:
                                case 3:
                                    buffer.spacing = rowSpacing * (c2 - c) - 40 - 2;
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
                base += rowSpacing;
            }
        }
    }

    /**
     * Puts pile i in the grid cell and resets its geometry; placeCards sets its position later.
     */
    public final void setCardAt(int i, int col, int row, int layout, int spacing, int offset, int tilt) {
        CardPile buffer = piles[i];
        this.grid[row][col] = i;
        buffer.setGeometry(0, 0, layout, spacing, 0, offset, tilt);
    }

    /**
     * Marks count cells after (col, row) in direction dir as links holding dir^2 in bits 20 and
     * up. findPileAt steps along that stored direction until it reaches a pile. Example: dir 1
     * stores 0x310000.
     */
    public final void fillRow(int col, int row, int dir, int count) {
        if (this.grid == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            col += Screen.DX[dir];
            row += Screen.DY[dir];
            this.grid[row][col] = (dir ^ 2) << 20 | 0x10000;
        }
    }

    /**
     * Deals each pile its width in cards from the top of source and fixes its moveLimit there. The
     * cards left in source then get a moveLimit equal to their count.
     */
    final void copyPiles(CardPile source, boolean full) {
        for (int i = 0; i < this.columnCount; i++) {
            CardPile buffer = piles[i];
            int dealCount = buffer.width;
            source.moveTopTo(buffer, dealCount);
            buffer.setMoveLimit(dealCount);
            buffer.refreshOffsets();
        }
        source.setMoveLimit(source.count);
    }

    protected final void setCell(int pile, int col, int row) {
        // A negative pile index empties the cell.
        if (pile < 0) {
            pile = 4096;
        }
        this.grid[row][col] = pile;
    }

    /**
     * Only row 0 is read; a link or empty cell gives -1.
     */
    protected final int getCell(int col, int row) {
        int cursor = this.grid[0][col];
        if (cursor < 4096) {
            return cursor;
        }
        return -1;
    }

    /**
     * Finds the first grid cell holding the pile. Clearing lastDx and lastDy makes the next
     * moveCursor look the cell up again.
     */
    protected final void setCursorPile(int pile) {
        cursorPile = pile;
        int rows = this.grid.length;
        int cols = this.grid[0].length;
        int c = 0;
        int r;
        search:
        for (r = 0; r < rows; r++) {
            for (c = 0; c < cols; c++) {
                if (this.grid[r][c] == cursorPile) {
                    break search;
                }
            }
        }
        cursorCol = c;
        cursorRow = r;
        lastDx = 0;
        lastDy = 0;
    }

    protected final boolean moveCursor(int dx, int dy, int type) {
        int old = cursorPile;
        // Vertical keys first move within the pile between cursorMin and the top card, returning
        // false; the cursor leaves the pile only at either end.
        if (dy < 0) {
            if (cursorIndex > cursorMin) {
                cursorIndex--;
                return false;
            }
        } else if (dy > 0 && cursorIndex < piles[cursorPile].count - 1) {
            cursorIndex++;
            return false;
        }
        int rows = this.grid.length;
        int cols = this.grid[0].length;
        // While the direction stays the same, the remembered column and row carry through empty
        // cells, so repeated presses keep to one line.
        boolean changed = dx != lastDx || dy != lastDy;
        lastDx = dx;
        lastDy = dy;
        if (changed) {
            int c = 0;
            int r;
            search:
            for (r = 0; r < rows; r++) {
                for (c = 0; c < cols; c++) {
                    if (this.grid[r][c] == cursorPile) {
                        break search;
                    }
                }
            }
            cursorCol = c;
            cursorRow = r;
        }
        int[] pos = {cursorCol, cursorRow};
        boolean narrow = (dx != 0 && type == 1) | (dy != 0 && type == 2);
        boolean wide = !narrow;
        int span = Screen.max(cols, rows);
        int col = pos[0];
        int row = pos[1];
        // Step in the move direction, then search sideways for the nearest enabled pile
        found:
        do {
            // Steps wrap around the grid. Example: 7 columns at column 6 with dx 1 gives (6+1+7)%7
            // = 0.
            col = (col + dx + cols) % cols;
            row = (row + dy + rows) % rows;
            if (findPileAt(col, row) != old) {
                // Probes sideways at distances 0, +1, -1, +2 and so on, perpendicular to the move.
                // The narrow type checks only the cell reached. The search gives up after a full
                // wrap back to the start.
                int tries = wide ? span << 1 : 2;
                for (int k = 1; k < tries; k++) {
                    int sign = ((k & 1) << 1) - 1;
                    int c2 = col + sign * (k >> 1) * dy;
                    int r2 = row - sign * (k >> 1) * dx;
                    int hit;
                    if (c2 >= 0 && c2 < cols && r2 >= 0 && r2 < rows && (hit = findPileAt(c2, r2)) >= 0
                            && hit != old && !piles[hit].locked) {
                        pos[0] = c2;
                        pos[1] = r2;
                        break found;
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
        cursorPile = findPileAt(pos[0], pos[1]);
        int dx2 = piles[cursorPile].x - piles[old].x;
        int dy2 = piles[cursorPile].y - piles[old].y;
        // A move whose screen offset points against the key direction must have wrapped, so
        // updateCursor shifts the glide by one wrap width.
        shiftX = dx * dx2 < 0 ? dx : 0;
        shiftY = dy * dy2 < 0 ? dy : 0;
        return true;
    }

    private int findPileAt(int col, int row) {
        int dir;
        // Follows link cells until it reaches a pile or an empty cell; an empty cell returns -1.
        for (; this.grid[row][col] > 4096; col += Screen.DX[dir], row += Screen.DY[dir]) {
            dir = (this.grid[row][col] & 0xfff0000) >> 20;
        }
        int val = this.grid[row][col];
        if (val == 4096) {
            return -1;
        }
        return val;
    }

    /**
     * Rule 1 checks rank only, 2 also needs suits of differing parity, 3 needs the same suit, and
     * any other rule always matches.
     */
    private static boolean matchRule(int rule, int a, int b) {
        switch (rule) {
            case 1:
                return isRankOneAbove(a, b);
            case 2:
                return isOppositeColor(a, b);
            case 3:
                return isSameSuit(a, b);
            default:
                return true;
        }
    }

    /**
     * Claims a group bonus for the pile's card count. The suit comes from the top card's suit bits
     * or from the pile index modulo groupSize. A claim in modes 2 or 3 shows a message, unless
     * isAutoMove2 is set. Requires groupBonus to be set.
     */
    protected final void selectPile(int i, boolean firstTimeCheck, boolean creationDateCheck, boolean isAutoMove2) {
        if (piles[i].count == 0) {
            return;
        }
        CardPile buffer = piles[i];
        int count = buffer.count;
        int suit;
        if (creationDateCheck) {
            suit = buffer.topCard() >> 4;
        } else {
            suit = i % this.groupSize;
        }
        int available = this.groupBonus.length;
        int index = claimGroup(count, suit);
        if (!isAutoMove2 && index >= 0 && (mode == 2 || mode == 3)) {
            String template;
            if (firstTimeCheck) {
                if (index == available - 1) {
                    template = textMenu[3];
                } else {
                    // Names the rank of the card at the claimed threshold, counting from the
                    // bottom of the pile.
                    int rank = buffer.cards[this.groupThresholds[index] - 1] & 0xf;
                    template = Resources.format(textMenu[0], new String[]{textHint[rank - 1]});
                }
            } else {
                template = Resources.format(textMenu[1], new String[]{Integer.toString(this.groupThresholds[index])});
            }
            showMessage(template, this.groupBonus[index], 1);
            flashPile(i);
        }
    }

    /**
     * Claims at most one level per call: the first level whose threshold pc reaches and that this
     * suit has not yet claimed. Example: thresholds {4,8,13} and pc 9 claim level 0, and a second
     * call claims level 1.
     */
    protected final int claimGroup(int pc, int ps) {
        if (scoringEnabled) {
            int available = this.groupBonus.length;
            for (int j = 0; j < available; j++) {
                if (pc >= this.groupThresholds[j] && !flags[j * this.groupSize + ps]) {
                    flags[j * this.groupSize + ps] = true;
                    addCounter(1, this.groupBonus[j]);
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the cards above moveLimit. Each card exactly one below the previous one extends a
     * descending same-suit run. The run length plus that suit's cards already in pile 1 is checked
     * against the group thresholds.
     */
    protected final void scanRuns(int i, int hintTop) {
        CardPile buffer = piles[i];
        int pa = buffer.count;
        int last = -1;
        int streak = 0;
        int ps = 0;
        int psCount = 0;
        for (int j = buffer.moveLimit; j < pa; j++) {
            int pc = buffer.cards[j];
            if (pc == last - 1) {
                streak++;
                int pg = claimGroup(streak + psCount, ps);
                if (pg >= 0) {
                    int dist = this.groupThresholds[pg] - psCount;
                    String message;
                    // The message gives the run length needed, the threshold minus the cards
                    // already in pile 1; when that is 13, the full-suit text is shown instead.
                    if (dist == 13) {
                        message = textMenu[3];
                    } else {
                        message = Resources.format(textMenu[1], new String[]{Integer.toString(dist)});
                    }
                    showMessage(message, this.groupBonus[pg], 1);
                    flashPile(i);
                }
            } else {
                ps = (pc & 48) >> 4;
                streak = 1;
                psCount = 0;
                int ds = piles[1].count;
                for (int k = 0; k < ds; k++) {
                    if ((piles[1].cards[k] & 48) >> 4 == ps) {
                        psCount++;
                    }
                }
            }
            last = pc;
        }
    }

    /**
     * cursorMin starts at the top card and moves down while each pair of cards still matches rule.
     * This applies only to piles lower to lower+upper-1 and stops at moveLimit. Example: ranks 9,
     * 8, 7 on top with rule 1 let the cursor reach the 9.
     */
    protected final void adjustCursor(int rule, boolean firstTimeCheck, int lower, int upper) {
        int top = piles[cursorPile].count;
        if (top > 0) {
            top--;
        }
        cursorMin = top;
        if (stock.count == 0 && cursorPile >= lower && cursorPile < lower + upper) {
            CardPile buffer = piles[cursorPile];
            if (buffer.count > 0) {
                int lim = buffer.layoutMode <= 3 ? buffer.moveLimit : buffer.count;
                while (cursorMin > lim) {
                    if (!matchRule(rule, buffer.cards[cursorMin - 1], buffer.cards[cursorMin])) {
                        break;
                    }
                    cursorMin--;
                }
            }
        }
        if (firstTimeCheck) {
            cursorIndex = cursorMin;
        } else if (cursorIndex < cursorMin) {
            cursorIndex = cursorMin;
        } else if (cursorIndex > top) {
            cursorIndex = top;
        }
        // Reads shiftY before updateCursor clears it. After a wrap upward the cursor enters at the
        // top card, and after a wrap downward it enters at cursorMin.
        if (shiftY < 0) {
            cursorIndex = top;
            return;
        }
        if (shiftY > 0) {
            cursorIndex = cursorMin;
        }
    }

    protected static final void resetCursor() {
        int top = piles[cursorPile].count;
        if (top > 0) {
            top--;
        }
        cursorMin = top;
        cursorIndex = top;
    }

    /**
     * Lifts every card from cursorIndex up into the held pile; a dragIndex of -1 means they would
     * go back to the top of their source.
     */
    protected final boolean pickUp() {
        int n = piles[cursorPile].count - cursorIndex;
        if (n > 0) {
            piles[cursorPile].moveTopTo(stock, n);
            dragFrom = cursorPile;
            dragIndex = -1;
            onRedraw();
            boardDirty = true;
            Screen.playSound(5);
            return true;
        }
        return false;
    }

    protected final void dropCards() {
        if (!piles[cursorPile].locked) {
            int n = stock.count;
            // The held cards are put back on their source first, so the logged move can take them
            // from there and animate to the new pile.
            if (dragFrom != cursorPile) {
                stock.moveTopTo(piles[dragFrom], n);
                moveRun(dragFrom, cursorPile, n, false, true);
                Screen.playSound(5);
            } else {
                beginMove();
            }
            for (int i = 0; i < this.columnCount; i++) {
                piles[i].locked = false;
            }
        }
    }

    protected final boolean autoMoveToFree() {
        if (stock.count > 0) {
            // Sends the held cards to the first unlocked pile from index 1 on that is not their
            // source.
            for (int i = 1; i < this.columnCount; i++) {
                if (!piles[i].locked && i != dragFrom) {
                    int n = stock.count;
                    stock.moveTopTo(piles[dragFrom], n);
                    moveRun(dragFrom, i, n, false, true);
                    for (int j = 0; j < this.columnCount; j++) {
                        piles[j].locked = false;
                    }
                    Screen.playSound(5);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * byRef counts the move through tickIdle. Each call starts its own undo step.
     */
    protected final void moveRun(int src, int dst, int count, boolean dealMode, boolean byRef) {
        if (byRef) {
            tickIdle();
        }
        startEffect();
        moveAndReveal(src, dst, count, dealMode);
    }

    /**
     * A deal logs one entry per card; otherwise a single entry carries the whole run. When the
     * cards left will be at or below moveLimit, a break entry lowers the limit by 1. Example: 6
     * cards, limit 4, moving 2 leaves 4, which adds a break.
     */
    protected static void moveAndReveal(int src, int dst, int count, boolean deal) {
        if (deal) {
            for (int i = 0; i < count; i++) {
                pushMove(src, dst, 1, false);
            }
        } else {
            pushMove(src, dst, count, true);
        }
        CardPile buffer = piles[src];
        int left = buffer.count - count;
        if (left > 0 && buffer.moveLimit >= left) {
            pushBreak(src, 1);
        }
        skipBack(true);
    }

    protected final void updateAvailability(int rule, boolean limit, int first, int count, int second, int count2) {
        for (int i = 0; i < this.columnCount; i++) {
            boolean match = false;
            CardPile buffer = piles[i];
            // Sets locked on every pile from 0 to columnCount-1, and moveCursor and dropCards
            // respect it.
            if (stock.count == 0) {
                // With nothing held, piles with cards or with faceIndex 2 are selectable.
                match = buffer.count > 0 || buffer.faceIndex == 2;
            } else {
                int card = stock.cards[0];
                int rank = card & 0xf;
                if (dragFrom == i) {
                    match = true;
                } else if (i >= first && i < first + count) {
                    if (buffer.count == 0) {
                        match = !limit || rank == 13;
                    } else {
                        match = matchRule(rule, buffer.topCard(), card);
                    }
                } else if (i >= second && i < second + count2 && stock.count == 1) {
                    match = buffer.count == 0 && rank == 1 || stock.count == 1 && isSameSuit(card, buffer.topCard());
                }
            }
            piles[i].locked = !match;
        }
    }

    /**
     * Deals one card from pile 0 onto each of up to seven piles from index 2, as one step with
     * timings 500 and 120. Unless drawFirst is set, it deals nothing while any of those piles is
     * empty.
     */
    protected static void hintMoves(boolean drawFirst, int i, int j, int k) {
        int count = piles[0].count;
        if (count == 0) {
            return;
        }
        if (!drawFirst) {
            for (int n = 0; n < 7 && n < count; n++) {
                if (piles[n + 2].count == 0) {
                    return;
                }
            }
        }
        pushEndMarker(500, 124);
        for (int n2 = 0; n2 < 7 && n2 < count; n2++) {
            pushRepeatN(0, n2 + 2, 1, true);
        }
        skipBack(true);
    }

    /**
     * Tries the top card of each pile in the from range against the four piles starting at
     * toStart, and stops at the first move that is logged.
     */
    protected final boolean tryMoveAny(int from, int fromCount, int toStart, int toCount) {
        for (int i = 0; i < fromCount; i++) {
            if (tryMoveTo(from + i, -1, toStart, 4, true)) {
                return true;
            }
        }
        return false;
    }

    protected final boolean tryMoveTo(int i, int slot, int dest, int destCount, boolean checkFirst) {
        CardPile buffer = piles[i];
        if (buffer.count > 0) {
            int card;
            if (slot < 0) {
                card = buffer.topCard();
            } else {
                card = buffer.cards[slot];
            }
            for (int j = 0; j < destCount; j++) {
                CardPile target = piles[dest + j];
                boolean empty = target.count == 0;
                boolean fits;
                if (checkFirst) {
                    // With checkFirst, an empty target takes a rank 1 and a non-empty target takes
                    // the next rank of its suit. Without it, the target's top card must be one
                    // above the card, in the same suit.
                    fits = empty && (card & 0xf) == 1 || !empty && isSameSuit(card, target.topCard());
                } else {
                    fits = !empty && isSameSuit(target.topCard(), card);
                }
                if (fits) {
                    if (slot < 0) {
                        moveRun(i, dest + j, 1, true, false);
                    } else {
                        startEffect();
                        pushGroup(i, dest + j, slot, false);
                        CardPile source = piles[i];
                        int remaining = source.count - 1;
                        if (remaining > 0 && source.moveLimit >= remaining) {
                            pushBreak(i, 1);
                        }
                        skipBack(true);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected final boolean tryCompleteSuit(int i, int j, int k) {
        for (int i2 = 0; i2 < 7; i2++) {
            CardPile buffer = piles[i2 + 2];
            int c = buffer.count;
            // Only a window of exactly the last 13 cards above moveLimit is checked. They must run
            // from 13 down to 1 in the suit of the first card in the window; the complete run is
            // then moved to pile 1.
            if (c - buffer.moveLimit >= 13) {
                int expected = 13;
                int top = (buffer.cards[c - 13] & 0x30) >> 4;
                for (int t = c - 13; t < c; t++) {
                    int rank = 0xf & buffer.cards[t];
                    int suit = (buffer.cards[t] & 0x30) >> 4;
                    if (rank != expected || suit != top) {
                        expected = 13;
                    }
                    if (rank == expected && suit == top) {
                        expected--;
                    }
                    if (expected == 0) {
                        moveRun(i2 + 2, 1, 13, true, false);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always false outside modes 1 to 3; otherwise compares the card total of piles start to
     * start+count-1 against the minimum.
     */
    protected final boolean hasCount(int minCount2, int start, int count) {
        if (!isPlaying()) {
            return false;
        }
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += piles[start + i].count;
        }
        if (total < minCount2) {
            return false;
        }
        return true;
    }

    /**
     * Calls the subclass hook first. The screen is told the new card count only in modes 1 to 3,
     * so deals and end-sequence moves are not reported.
     */
    private void pileChanged(int pileIndex, boolean instant) {
        onPileChanged(pileIndex, instant);
        if (isPlaying()) {
            screen.onAnimation(pileIndex, piles[pileIndex].count);
        }
    }

    protected static boolean isFlagSet(int bit) {
        // 0x1000 is 1 << 12, the bit that mode 5 sets in clearCounter for slotIndex 12.
        return (screen.clearCounter & 0x1000) > 0;
    }

    protected abstract void onStart();

    protected abstract void onMove(int dx, int dy);

    protected abstract void onFinish();

    /**
     * Unless overridden, a quick second press acts like a single press.
     */
    protected void onBack() {
        onFinish();
    }

    protected void onAction() {
    }

    protected void onPileSelect(int state) {
    }

    protected void paintExtra(Graphics g) {
    }

    /**
     * Unless overridden, an automatic move is tried only when bit 0x100 of the shared score is
     * set.
     */
    protected boolean onAutoCheck(boolean forced) {
        if (forced) {
            return canAutoMove();
        }
        return false;
    }

    protected boolean canAutoMove() {
        return false;
    }

    /**
     * The result code drives the rest of the game: 10 makes playGame deal again, 5 keeps the moves
     * it logged in tick, and any non-zero value in tick becomes the next mode.
     */
    protected abstract int playTurn();

    public abstract void onPointer(int top, int bottom);

    protected abstract void onRedraw();

    protected void onPileChanged(int pileIndex, boolean instant) {
    }

    public static int getMode() {
        return mode;
    }
}
