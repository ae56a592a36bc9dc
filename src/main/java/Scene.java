/*
 * Runs one card game on a grid of piles. Subclasses supply the deal, the moves and the solver
 * through the abstract hooks, while this class keeps the board, cursor, scoring and a move log.
 * Every change to the piles is first written as an int record into moveLog and then applied by
 * advance, which replays records from logLength toward undoPos in either direction, so undo and
 * redo are just moves of undoPos between checkpoint records. tick drives fixed 40 ms steps that
 * play those records as card flights, land finished flights and run the end-of-game check, and
 * paint draws the buffered board with the flights on top. Nearly all state is static and shared by
 * every instance, so setDisplay must run before anything else.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
	/**
	 * States 1 to 3 count as play for isPlaying. From STATE_PASSED upward they form the results
	 * sequence, which setState walks one step at a time, moved on by key 5 or by tick once a
	 * reveal's deadline has passed and no motion or events remain.
	 */
	private static final int STATE_TITLE = 0;
	private static final int STATE_ACTIVE = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_READY = 3;

	private static final int STATE_PASSED = 5;
	private static final int STATE_UNLOCKED = 6;
	private static final int STATE_TRANSITION = 7;
	private static final int STATE_COMPLETED = 8;
	private static final int STATE_ENDING = 9;
	private static final int STATE_TIMEOUT = 10;
	private static final int STATE_AUTO_SOLVED = 11;

	/**
	 * Text resource ids read by loadStrings through loadTexts. The strings from this array are
	 * stored in menuLabels, and each array below likewise lands in a field of another name:
	 * hintTextIds in hintLabels, menuTextIds in helpLabels, helpTextIds in messages.
	 */
	private static final int[] btnTextIds =
	{
		0x0016,
		0x0017,
		0x0018,
		0x0019
	};
	private static final int[] hintTextIds =
	{
		0xFFFFFFFF,
		0x000D,
		0x000E,
		0x0011,
		0x000F,
		0x0012,
		0x0010,
		0x0013,
		0x0014,
		0x0015
	};
	private static final int[] menuTextIds =
	{
		0x001A,
		0x001B,
		0x001C,
		0x001D,
		0x001E,
		0x001F,
		0x0020,
		0x0021,
		0x0022,
		0x0023,
		0x0024,
		0x0025,
		0x0026
	};
	private static final int[] helpTextIds =
	{
		0x0027,
		0x0028,
		0x0029,
		0x002A,
		0x002B,
		0x002C,
		0x002D,
		0x002E,
		0x002F
	};

	/**
	 * Used as a bit position in display.lastTick when a game is passed; setState and startLevel
	 * also branch on particular values.
	 */
	final public int kind;

	public final String title;

	public final int originX;

	public final int originY;

	public final int cellWidth;

	public final int cellHeight;

	/**
	 * Copied into scores[3] when the game is passed.
	 */
	private int bonus;

	/**
	 * Copied into scores[4] on a pass, but only while bonusActive holds, which any undo with key 7
	 * clears.
	 */
	private int bonusStep;

	/**
	 * Number of entries in flipped, one per group in groupLimits times groupSize; saveState writes
	 * exactly this many bytes.
	 */
	private int flagCount;

	protected boolean autoMove = true;

	protected boolean hardMode;

	private int groupSize;

	/**
	 * Parallel to groupMinRank: entry i is what allocateGroup adds to scores[1] the first time
	 * group i qualifies for a given column.
	 */
	protected final int[] groupLimits;

	/**
	 * Entry i is the smallest value allocateGroup accepts for group i; groups are tried in index
	 * order and the first unawarded match wins.
	 */
	protected final int[] groupMinRank;

	protected final int pileCount;

	private int cols;

	private int rows;

	/**
	 * Cell values: below 0x1000 a pile index, exactly 0x1000 empty, above it a continuation cell
	 * written by fillCells whose bits from 20 up hold a grid direction that gridPile follows back
	 * to the owning pile.
	 */
	protected int[][] grid;

	private final int iconIndex;

	private final int iconX;

	private final int iconY;

	public static int leftMargin;

	public static int pileGap;

	public static int overlap;

	public static int stackOffset;

	public static int pileHeight;

	/**
	 * layoutPiles fills this with the top y coordinate of each grid row, rows + 1 entries, and
	 * compact layout copies them into posY.
	 */
	public static int[] pileX;

	protected boolean flagged;

	protected static Slot[] piles;

	/**
	 * Indices 0 and 1 change through addScore (log score records and group awards); 3 and 4 are
	 * set on a pass. getScore reads any of them with negatives shown as zero.
	 */
	private static int[] scores = new int[5];

	/**
	 * Weight per score entry, where 65536 is full. formatScore multiplies by it, so entries 2 to 4
	 * count as zero until the results sequence fades each one in.
	 */
	private static int[] scoreMultipliers = new int[5];

	protected static boolean[] flipped;

	/**
	 * Remembers which end state began the results sequence; only STATE_PASSED makes the later
	 * states reveal score entries one by one.
	 */
	private static int phase = 0;

	protected static int state;

	private static int prevState;

	/**
	 * Play time in milliseconds, grown by 40 per tick step only in STATE_PLAYING and shown by
	 * formatTime; pendingTime grows alike but flushTime drains it in whole seconds.
	 */
	private static int timeMs;

	private static int pendingTime;

	private static boolean stateChanged;

	/**
	 * Sum of every elapsed value passed to tick; deadlines, flight start times and taps are all
	 * measured against it.
	 */
	private static int clock;

	private static int nextTick;

	private static int lastIdle;

	private static int lastTap;

	private static boolean bonusActive;

	/**
	 * Clock time at which the current score reveal finishes fading in; zero means no reveal is
	 * running.
	 */
	private static int deadline;

	/**
	 * [0] is the scores index being revealed and [1] picks the caption from menuLabels; a pass
	 * starts them at 2 and 0, and each reveal adds one to both.
	 */
	private static int[] stepCounters = new int[2];

	protected static int assistLevel;

	protected static int scrollPos;

	private static int scrollTarget;

	private static boolean pendingLayout;

	private static boolean pendingReset;

	/**
	 * Decides whether a reset requested through setAutoRecycle goes to STATE_COMPLETED or straight
	 * to STATE_ENDING, and whether the summary box bit is set after a pass.
	 */
	private static boolean autoRecycle;

	protected static String[] menuLabels;

	protected static String[] hintLabels;

	protected static String[] helpLabels;

	protected static String[] messages;

	private static int labelWidth1;

	private static int labelWidth2;

	/**
	 * While false, allocateGroup awards nothing, which lets the trial runs of nextMove in
	 * startGame and tick leave flipped and scores[1] untouched.
	 */
	private static boolean suppressRecord;

	private static int moveCount;

	protected static Slot hand;

	protected static int cursorPile;

	protected static int cursorIndex;

	private static int shakeX;

	protected static int shakeY;

	/**
	 * Each int is one record. A top byte of 0x7F is a checkpoint carrying timing. Otherwise the
	 * top byte's high nibble picks the category (0 card move, 0x10 start shift, 0x20 score delta,
	 * 0x30 state change, 0x40 top-card swap), its low two bits give the card move type, its 4 bit
	 * makes the flight start at the hand, and the lower three bytes are from, to and count.
	 */
	private static Slot moveLog;

	/**
	 * Index of the first record not yet applied to the piles; advance moves it one record at a
	 * time toward undoPos.
	 */
	private static int logLength;

	/**
	 * Position the piles should reach. advance replays forward while logLength is below it and
	 * backward while above, so moving this alone performs undo or redo.
	 */
	protected static int undoPos;

	protected static int boardWidth;

	private static int boardHeight;

	private static boolean redraw;

	private static boolean fullRedraw;

	/**
	 * Bits tested by paint against its flags argument: 1 hand and pointer, 2 score, 4 clock and
	 * flash, 8 icon, 16 summary box.
	 */
	private static int drawFlags;

	private static int[] tmpXY = new int[2];

	/**
	 * [0] flight duration, [1] pause before the next pausing record, [2] delay before a flight
	 * starts, [3] extra wait before a flight lands; [0] and [1] come from the latest checkpoint
	 * record.
	 */
	private static int[] delays = new int[4];

	private static int dragX;

	private static int dragY;

	private static int nextAutoTime;

	private static boolean lastMoveFlag;

	private static boolean checkPending;

	/**
	 * Pointer position in GameUtil fixed-point form, eased toward panTarget each tick. It may lie
	 * off the board, because paint wraps it back modulo board size plus margin.
	 */
	private static int[] panOffset;

	private static int[] panTarget = new int[2];

	/**
	 * Vertical lift of 17 given to the pointer over the top card while the hand is empty; when
	 * cards are picked up it is taken off panOffset once and then set to -1.
	 */
	private static int bounceStep;

	private static int hintTime;

	private static int[] hintRect = new int[4];

	private static char[] digitBuf = new char[5];

	private static char[] timeBuf;

	private static int fromPile;

	private static int toPile;

	private static GameMenu display;

	private static int cursorDx;

	private static int cursorDy;

	private static int cursorCol;

	private static int cursorRow;

	/**
	 * Pile the hand's cards came from; pickStart is the index they return to, where -1 means on
	 * top.
	 */
	protected static int pickPile;

	protected static int pickStart;

	/**
	 * Lowest card index the cursor may reach in the current pile: the bottom of the movable run
	 * found by selectNext, or else the top index.
	 */
	protected static int maxPos;

	/**
	 * Builds the 37 piles, the log and the hand, and reads the canvas size once; every other
	 * method relies on these.
	 */
	public static final void setDisplay(GameMenu display0)
	{
		display = display0;
		panOffset = new int[2];

		piles = new Slot[37];
		for (int i = 0; i < piles.length; i++)
		{
			piles[i] = new Slot();
		}

		moveLog = new Slot();
		hand = new Slot();
		hand.setup(2, 0, 32);
		boardWidth = Navigator.getCanvasWidth();
		boardHeight = Navigator.getCanvasHeight();
	}

	public static final void setPileVisible(boolean visible)
	{
		for (int i = 0; i < piles.length; i++)
		{
			piles[i].setVisible(visible);
		}
	}

	private static final void setDragPos(int x, int y)
	{
		dragX = x;
		dragY = y;
		setDelays(x, y);
	}

	/**
	 * Sets only the duration and the pause; setDragPos also keeps them in dragX and dragY so
	 * advance can restore them for each record.
	 */
	private static final void setDelays(int x, int y)
	{
		delays[0] = x;
		delays[1] = y;
	}

	/**
	 * Forgets all history, used when a new game or a restored layout begins.
	 */
	protected static final void resetLog()
	{
		moveLog.count = 0;
		logLength = 0;
		undoPos = 0;
	}

	/**
	 * Recomputes panTarget from the cursor card's position. The 20 and 25 added here keep the
	 * target positive and are taken off again in paint after the wrap.
	 */
	private static void updatePanel()
	{
		GameUtil.writeEnd(panTarget, 0, piles[cursorPile], cursorIndex);
		panTarget[0] += 20;
		panTarget[1] += 25;
		// Example: with boardWidth 240, moving right off the last pile onto the first sets shakeX
		// to 1, so the pointer is pulled back 280 pixels and eases rightward past the edge,
		// reappearing at the left instead of sliding back across the board.
		if (shakeX != 0)
		{
			panOffset[0] -= (GameUtil.toFixed(shakeX * (boardWidth + 40)));
			shakeX = 0;
		}
		if (shakeY != 0)
		{
			panOffset[1] -= (GameUtil.toFixed(shakeY * (boardHeight + 50)));
			shakeY = 0;
		}
		// With an empty hand the pointer sits 17 pixels lower when the cursor is on or past the
		// top card. Once cards are held that lift is removed, and the pointer rides one overlap
		// lower on a non-empty pile, plus 5 pixels each way.
		if (hand.count == 0)
		{
			int offset = 0;
			if (cursorIndex >= piles[cursorPile].count - 1)
			{
				offset = 17;
			}
			bounceStep = offset;
			panTarget[1] += bounceStep;
		}
		else
		{
			if (bounceStep > 0)
			{
				panOffset[1] -= (GameUtil.toFixed(bounceStep));
				bounceStep = -1;
			}
			if (piles[cursorPile].count > 0)
			{
				panTarget[1] += overlap;
			}
		}
		if (hand.count > 0)
		{
			panTarget[0] += 5;
			panTarget[1] += 5;
		}
	}

	public static final void resetGame()
	{
		resetLog();
		GameUtil.resetRenderer();
		deadline = 0;
	}

	/**
	 * Loads one string per id; entries whose id is zero stay null.
	 */
	private static String[] loadTexts(int[] ids)
	{
		int length;
		String[] texts = new String[length = ids.length];
		for (int i = 0; i < length; i++)
		{
			if (ids[i] != 0)
			{
				texts[i] = Navigator.loadString(ids[i]);
			}
		}
		return texts;
	}

	/**
	 * Runs once, guarded by menuLabels. labelWidth2 is measured on five '0' characters, the width
	 * of a five-digit formatScore result, and timeBuf receives the template that formatTime writes
	 * digits into.
	 */
	public static final void loadStrings()
	{
		if (menuLabels == null)
		{
			hintLabels = loadTexts(hintTextIds);
			menuLabels = loadTexts(btnTextIds);
			helpLabels = loadTexts(menuTextIds);
			messages = loadTexts(helpTextIds);
			labelWidth1 = GameUtil.textWidth(messages[4], 1);
			for (int i = 0; i < digitBuf.length; i++)
			{
				digitBuf[i] = '0';
			}
			labelWidth2 = GameUtil.textWidth(new String(digitBuf), 1);
			timeBuf = Navigator.loadString(0x0030).toCharArray();
		}
	}

	/**
	 * Cards keep the rank in the low four bits and the suit index in bits 4 and 5. Returns true
	 * when a is one rank above b and the suit indices differ in parity; for example a = 0x18 (rank
	 * 8, suit 1) over b = 0x27 (rank 7, suit 2) gives 1 + 2 = 3, odd, so true.
	 */
	public static final boolean isAltColorStep(int a, int b)
	{
		if ((a & 0xF) == (b & 0xF) + 1
				&& (((a & 0x30) >> 4) + ((b & 0x30) >> 4)) % 2 == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * True only when a is exactly one rank above b with the same suit index.
	 */
	public static final boolean isSameSuitStep(int a, int b)
	{
		if ((a & 0xF) == (b & 0xF) + 1 && (a & 0x30) >> 4 == (b & 0x30) >> 4)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares ranks only; suits are ignored.
	 */
	public static final boolean isRankStep(int a, int b)
	{
		if ((a & 0xF) == (b & 0xF) + 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Fills one 52-card deck, suit indices 0 to 3 with ranks 1 to 13 each, then shuffles; a card
	 * value is suit << 4 plus rank, so values run from 0x01 to 0x3D.
	 */
	protected static final void dealDeck(Slot deck, int unused)
	{
		deck.count = 0;
		for (int suit = 0; suit < 1; suit++)
		{
			for (int s = 0; s < 4; s++)
			{
				for (int rank = 1; rank <= 13; rank++)
				{
					deck.addCard((s << 4) + rank);
				}
			}
		}
		deck.shuffle();
	}

	/**
	 * Stores the layout description and marks every grid cell empty (0x1000). flagCount is fixed
	 * here, so groupLimits and groupSize decide the size of flipped for every game of this scene.
	 */
	public Scene(int kind, String title, int originX, int originY,
			int cellWidth, int cellHeight, int unused, int spare2, int bonus,
			int bonusStep, int groupSize, int[] groupMinRank, int[] groupLimits,
			int pileCount, int spare3, int rows, int cols, int iconIndex,
			int iconX, int iconY)
	{
		this.kind = kind;
		this.pileCount = pileCount;
		this.title = title;
		this.originX = originX;
		this.originY = originY;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.bonus = bonus;
		this.bonusStep = bonusStep;
		this.groupSize = groupSize;
		this.groupMinRank = groupMinRank;
		this.groupLimits = groupLimits;
		flagCount = this.groupLimits != null ? this.groupLimits.length
				* this.groupSize : 0;
		this.iconIndex = iconIndex;
		this.iconX = iconX;
		this.iconY = iconY;
		this.cols = cols;
		this.rows = rows;
		grid = new int[this.rows][this.cols];
		for (int r = 0; r < this.rows; r++)
		{
			for (int c = 0; c < this.cols; c++)
			{
				grid[r][c] = 0x1000;
			}
		}
	}

	/**
	 * Deals a new game and leaves it queued to play. Each pass deals instantly, asks nextMove for
	 * a trial result, then rewinds; a result of 10 (STATE_TIMEOUT) makes it deal again. The final
	 * pushLevel(2) makes the replay end in STATE_PLAYING, whose setState branch drops the deal
	 * from the log so it cannot be undone.
	 */
	public final void startGame()
	{
		int nextResult;
		setState(STATE_TITLE, true);
		// hardMode adds GameUtil.randomInt(1) to the first value passed to onDeal.
		int roll = 6;
		if (hardMode)
		{
			roll = 6 + GameUtil.randomInt(1);
		}
		do
		{
			resetGame();
			setDragPos(250, 62);
			for (int i = 0; i < scores.length; i++)
			{
				scores[i] = 0;
				scoreMultipliers[i] = (i == 0 || i == 1 ? 65536 : 0);
			}
			setPileVisible(true);
			piles[0].posX = (boardWidth - 27) / 2;
			piles[0].posY = boardHeight - 58;
			piles[0].mode = 5;
			state = STATE_TITLE;
			timeMs = 0;
			clock = 0;
			nextTick = 0;
			lastIdle = 0;
			lastTap = 0;
			nextAutoTime = 0;
			moveCount = 0;
			drawFlags = 13;
			if (hardMode)
			{
				drawFlags |= 2;
			}
			pendingReset = false;
			autoRecycle = true;
			phase = 0;
			bonusActive = true;
			stateChanged = false;
			suppressRecord = true;
			delays[2] = 0;
			delays[3] = 0;
			setDelays(250, 62);
			if (flagCount > 0)
			{
				flipped = new boolean[flagCount];
			}
			hintTime = 0;
			cursorDx = 1;
			cursorDy = 1;
			cursorPile = 0;
			cursorIndex = 0;
			shakeX = 0;
			shakeY = 0;
			assistLevel = 0;
			scrollPos = GameUtil.toFixed(boardHeight);
			scrollTarget = scrollPos;
			pendingLayout = false;
			lastMoveFlag = false;
			checkPending = false;
			pickStart = -1;
			hand.reset();
			updatePanel();
			fullRedraw = true;
			GameUtil.frozen = true;
			onDeal(roll, 6);
			onGameStart();
			// Records the deal after an opening checkpoint: one single-card record from pile 0 for
			// each of a pile's pendingCount. The pile's start is set now, because card records
			// never change it.
			pushCheckpoint(250, 62);
			for (int i = 1; i < pileCount; i++)
			{
				Slot pile = piles[i];
				int pendingCount = pile.pendingCount;
				int resetValue = pile.savedStart;
				for (int j = 0; j < pendingCount; j++)
				{
					pushRepeated(0, i, 1, true);
				}
				pile.setStart(resetValue);
			}
			// Applies the deal at once so nextMove sees the dealt board, then runs the trial with
			// suppressRecord false. Setting undoPos to 0 and calling stepForward rewinds every
			// applied record, and restoring moveLog.count drops the trial's records but keeps the
			// deal.
			undoStep(true);
			stepForward();
			int savedLength = logLength;
			suppressRecord = false;
			nextResult = nextMove();
			undoPos = 0;
			stepForward();
			moveLog.count = savedLength;
			suppressRecord = true;
		}
		while (nextResult == 10);
		// Nothing is applied yet at this point: undoStep moves undoPos from the opening checkpoint
		// to the end of the log, so tick's advance animates the deal and then the change to
		// STATE_PLAYING.
		pushLevel(2);
		undoStep(true);
		updatePanel();
		onChanged();
		setState(STATE_ACTIVE, true);
	}

	/**
	 * Rebuilds a saved position: all piles are hidden and history is cleared, then
	 * piles[indices[i]] gets the cards and start of saved[i]. The cursor pile is kept.
	 */
	public final void restoreLayout(int[] indices, Slot[] saved)
	{
		int oldCursor = cursorPile;
		resetGame();
		setPileVisible(false);
		selectPile(oldCursor);
		for (int i = 0; i < indices.length; i++)
		{
			Slot pile = piles[indices[i]];
			pile.setCards(saved[i].snapshot());
			pile.setStart(saved[i].start);
		}
		setState(STATE_PLAYING, true);
		onChanged();
	}

	/**
	 * Switches state and performs its entry work. notify is true for instant replays, loads and
	 * endTurn; it shows the end message with ticks -1 and skips the sound.
	 */
	private final void setState(int newState, boolean notify)
	{
		switch (newState)
		{
		// Entering play discards every applied record, so undo can never go back before this
		// point; undoPos keeps its distance from logLength.
		case STATE_PLAYING:
			moveCount = 0;
			int amount = logLength;
			moveLog.removeRange(amount, -amount);
			logLength -= amount;
			undoPos -= amount;
			break;

		// STATE_TIMEOUT and STATE_AUTO_SOLVED are stored as STATE_PASSED, with phase keeping the
		// real cause. Only a real pass fills scores[3] and scores[4] and sets this kind's bit in
		// display.lastTick, saving only when the bit is new.
		case STATE_PASSED:
		case STATE_TIMEOUT:
		case STATE_AUTO_SOLVED:
			GameMenu.paused = true;
			display.resetState();
			phase = newState;
			String label = null;
			int ticks = -1;
			if (newState == STATE_PASSED)
			{
				label = messages[5];
				stepCounters[0] = 2;
				stepCounters[1] = 0;
				ticks = 2;
				scores[3] = bonus;
				if (bonusActive && bonusStep > 0)
				{
					scores[4] = bonusStep;
				}
				int newFlags = display.lastTick | 1 << this.kind;
				if (kind == 12)
				{
					flagged = true;
				}
				if (newFlags != display.lastTick)
				{
					display.lastTick = newFlags;
					display.saveState();
				}
			}
			else if (newState == STATE_TIMEOUT)
			{
				label = messages[6];
				ticks = 6;
				newState = STATE_PASSED;
			}
			else if (newState == STATE_AUTO_SOLVED)
			{
				label = messages[8];
				ticks = 6;
				newState = STATE_PASSED;
			}
			showMessage(label, 0, notify ? -1 : ticks);
			break;

		case STATE_UNLOCKED:
		case STATE_TRANSITION:
		case STATE_COMPLETED:
			// Reveals the next score entry: the current one becomes fully weighted, the next is
			// read and captioned, and a 2000 ms deadline starts its fade-in. Zero entries are
			// skipped, advancing the state once each. Index 5 is out of range, so getScore returns
			// -1 and the time is shown. Example: with scores[4] zero, STATE_TRANSITION moves
			// straight on to STATE_COMPLETED and shows the time.
			if (phase == STATE_PASSED)
			{
				while (true)
				{
					scoreMultipliers[stepCounters[0]] = 65536;
					stepCounters[0]++;
					stepCounters[1]++;
					int value = getScore(stepCounters[0]);
					String name = menuLabels[GameUtil.clamp(
							menuLabels.length - 1, stepCounters[1])];
					String value2 = value == -1 ? formatTime() : Navigator
							.formatString(messages[7],
									new String[]
									{ Integer.toString(value) });
					GameUtil.showResult(name, value2);
					deadline = clock + 2000;
					if (value != 0)
					{
						break;
					}
					newState++;
				}
			}
			else
			{
				// A game that ended by timeout or auto-solve skips the reveals and shows only the
				// time.
				newState = STATE_COMPLETED;
				GameUtil.showResult(menuLabels[menuLabels.length - 1],
						formatTime());
			}
			if (newState != STATE_COMPLETED && !notify)
			{
				GameUtil.playSound(3);
			}
			break;
		}
		// From the pass on, the pointer bit is cleared from drawFlags; the states after it add the
		// summary box when autoRecycle is set.
		if (newState >= STATE_PASSED)
		{
			drawFlags &= -2;
			if (newState > STATE_PASSED && autoRecycle)
			{
				drawFlags |= 16;
			}
		}
		prevState = state;
		state = newState;
		stateChanged = true;
		fullRedraw = true;
	}

	public static boolean isPlaying()
	{
		if (state >= STATE_ACTIVE && state <= STATE_READY)
		{
			return true;
		}
		return false;
	}

	/**
	 * Key codes are the MIDP Canvas digit keys (48 is '0'): 5 confirms, 2, 4, 6 and 8 move, 7 and
	 * 9 step the log back and forward, and 0, 1 and 3 go to subclass hooks. Outside play, 5 only
	 * moves the results sequence on.
	 */
	public final void onKey(int keyCode, int action)
	{
		boolean moved = false;
		int isRightKey = keyCode == 53 ? 1 : 0;
		if (!isPlaying())
		{
			if (isRightKey != 0)
			{
				// Pending events are flushed first, so a press skips the current message before it
				// skips a results step.
				if (GameUtil.hasEvents())
				{
					GameUtil.flushEvents(clock);
					GameUtil.consumeEvent(clock);
				}
				else
				{
					switch (state)
					{
					case STATE_PASSED:
					case STATE_UNLOCKED:
					case STATE_TRANSITION:
						setState(state + 1, false);
						break;

					case STATE_COMPLETED:
						setState(STATE_ENDING, false);
						break;
					}
				}
			}
			return;
		}
		// Undo, redo and the hooks are refused while cards fly, while the log is still replaying
		// and while cards are held.
		if (!isBusy() && hand.count == 0)
		{
			switch (keyCode)
			{
			case 48:
			case 51:
				onPress(action);
				break;

			case 49:
				onFire();
				break;

			// Undo: moves undoPos back to the previous checkpoint record, or to 0, and advance
			// then replays those records backward. Any undo forfeits the bonus that would fill
			// scores[4].
			case 55:
				if (autoMove)
				{
					checkPending = false;
					bonusActive = false;
					if (undoPos != 0)
					{
						lastMoveFlag = false;
						int card;
						do
						{
							card = moveLog.cards[--undoPos];
						}
						while (card >> 24 != 127 && undoPos > 0);
					}
				}
				break;

			// Redo: moves undoPos forward to the next checkpoint; it does nothing when already at
			// the end of the log.
			case 57:
				if (autoMove)
				{
					checkPending = false;
					undoStep(false);
				}
				break;
			}
		}
		if (isRightKey != 0)
		{
			if (!isBusy())
			{
				// A second press of 5 within 300 ms of one that called onAction becomes onSelect;
				// any other key clears lastTap, so the two presses must follow each other.
				if (lastTap != 0 && clock - lastTap < 300)
				{
					onSelect();
				}
				else
				{
					onAction();
					moved = true;
				}
			}
		}
		else
		{
			// i doubles as the step: -1 for up and left, 1 for right and down.
			int i = -1;
			switch (keyCode)
			{
			case 50:
				onScrollKey(0, i);
				break;

			case 54:
				i = 1;
				onScrollKey(i, 0);
				break;

			case 52:
				onScrollKey(i, 0);
				break;

			case 56:
				i = 1;
				onScrollKey(0, i);
				break;
			}
		}
		if (moved)
		{
			lastTap = clock;
		}
		else
		{
			lastTap = 0;
		}
		redraw |= GameUtil.flushEvents(clock);
		updatePanel();
		if (moved)
		{
			selectPile(cursorPile);
		}
	}

	/**
	 * Negative entries read as 0; an index outside 0 to 4 returns -1, which the results sequence
	 * takes as the signal to show the time.
	 */
	public static int getScore(int index)
	{
		if (index >= 0 && index < scores.length)
		{
			return GameUtil.maxInt(0, scores[index]);
		}
		return -1;
	}

	/**
	 * moveCount stops at 1000000 so it cannot overflow.
	 */
	public static void bumpIdle()
	{
		if (Scene.moveCount < 1000000)
		{
			Scene.moveCount++;
		}
	}

	/**
	 * Submits whole seconds only and keeps the remainder; for example pendingTime 2520 sends 2 and
	 * leaves 520.
	 */
	public static void flushTime()
	{
		Scene.moveCount = 0;
		int seconds = pendingTime / 1000;
		pendingTime -= seconds * 1000;
		display.submitScore(seconds, false);
	}

	/**
	 * Adds the raw entries, without multipliers and without the zero floor that getScore applies.
	 */
	public static void reportScore()
	{
		GameMenu game = display;
		int total = 0;
		for (int i = 0; i < scores.length; i++)
		{
			total += scores[i];
		}
		game.submitScore(total, true);
	}

	/**
	 * A negative entry counts as 0 before the amount is added.
	 */
	private void addScore(int index, int amount)
	{
		scores[index] = getScore(index) + amount;
	}

	/**
	 * Advances the game by elapsed milliseconds. Returns 11 once the game has ended, 12 after a
	 * state change other than ACTIVE to PLAYING, 10 once per 120000 ms since lastIdle, otherwise
	 * 0.
	 */
	public final int tick(int elapsed)
	{
		boolean anim;
		clock += elapsed;
		switch (state)
		{
		case 4:
			setState(STATE_PASSED, false);
			break;

		case STATE_PASSED:
		case STATE_UNLOCKED:
		case STATE_TRANSITION:
			// During a reveal, the current entry's multiplier rises toward 65536 as the deadline
			// nears; afterwards the next state is taken only when no motion or event remains.
			if (clock < deadline && deadline != 0)
			{
				int remaining = GameUtil.maxInt(0, deadline - clock);
				int fade = GameUtil.toFixed((remaining << 8) / 2000) >> 8;
				scoreMultipliers[stepCounters[0]] = 65536 - fade;
			}
			else if (!GameUtil.hasMotion() && !GameUtil.hasEvents())
			{
				setState(state + 1, false);
			}
			redraw = true;
			break;
		}
		// Requested by setAutoRecycle; the flag is cleared first so the reset runs once per
		// request.
		if (pendingReset)
		{
			pendingReset = false;
			display.resetState();
			resetGame();
			if (autoRecycle && state != STATE_COMPLETED)
			{
				setState(STATE_COMPLETED, false);
			}
			else
			{
				setState(STATE_ENDING, false);
			}
		}
		if (state == STATE_ENDING)
		{
			flushTime();
			Scene.reportScore();
			return 11;
		}
		// Fixed 40 ms steps: if nextTick is at 0 and clock has reached 100, steps run for 0, 40
		// and 80 and nextTick ends at 120.
		if (nextTick == 0)
		{
			nextTick = clock;
		}
		while (clock >= nextTick)
		{
			if (state == STATE_PLAYING)
			{
				timeMs += 40;
				pendingTime += 40;
			}
			int count = pileCount;
			for (int i = 0; i < count; i++)
			{
				if (piles[i].animate(i == cursorPile ? cursorIndex : -1))
				{
					fullRedraw = true;
				}
			}
			fullRedraw |= hand.animate(0);
			tmpXY[0] = GameUtil.fromFixed(panOffset[0]);
			tmpXY[1] = GameUtil.fromFixed(panOffset[1]);
			GameUtil.smooth(panOffset, panTarget, 13107, 209715);
			redraw = (redraw |= tmpXY[0] != GameUtil.fromFixed(panOffset[0])
					|| tmpXY[1] != GameUtil.fromFixed(panOffset[1]))
					| GameUtil.consumeEvent(clock);
			anim = false | processAnimations(false);
			redraw |= GameUtil.hasMotion();
			scrollPos = GameUtil.smoothValue(scrollPos, scrollTarget, 13107,
					209715);
			// refresh after landings or replayed records keeps the subclass, the assist locks and
			// the pointer in step with the piles.
			if (anim)
			{
				refresh();
			}
			if (advance(false, true))
			{
				refresh();
			}
			nextTick += 40;
		}
		// The end-of-game check runs only when idle after a new checkpoint, since pushCheckpoint
		// sets checkPending. nextMove's trial records are rolled back; a result of 5 keeps them
		// queued so the finishing moves play, and any nonzero result is logged as a change to that
		// state.
		if (!pendingLayout && !isBusy() && hand.count == 0 && isPlaying()
				&& checkPending)
		{
			boolean aggressiveAssist = false;
			// Bit 256 of GameMenu.score selects the stronger auto-finish test.
			if ((GameMenu.score & 256) > 0)
			{
				aggressiveAssist = true;
			}
			if (canAutoFinish(aggressiveAssist))
			{
				refresh();
			}
			else
			{
				suppressRecord = false;
				int savedUndo = undoPos;
				int next = nextMove();
				int afterUndo = undoPos;
				suppressRecord = true;
				undoPos = savedUndo;
				stepForward();
				if (next == 5)
				{
					undoPos = afterUndo;
				}
				moveLog.count = undoPos;
				if (next != 0)
				{
					setState(STATE_READY, false);
					markCheckpoint();
					pushLevel(next);
					undoStep(true);
				}
			}
		}
		if (stateChanged)
		{
			stateChanged = false;
			if (state == STATE_PLAYING && prevState == STATE_ACTIVE)
			{
				return 0;
			}
			return 12;
		}
		else if (clock - lastIdle > 120000)
		{
			// lastIdle moves forward, so 10 is returned at most once per 120000 ms unless
			// resetClock intervenes.
			lastIdle = clock;
			return 10;
		}
		return 0;
	}

	public static void resetClock()
	{
		lastIdle = clock;
	}

	/**
	 * Tells the subclass about the change, reapplies the assist locks and retargets the pointer.
	 */
	private void refresh()
	{
		onChanged();
		if (assistLevel != 0)
		{
			updateAssist();
		}
		updatePanel();
		fullRedraw = true;
	}

	/**
	 * Lands flights whose time is up, or all of them when immediate: the slot's cards go into
	 * piles[data[6]] at data[7], and the pile is announced. Slot data: [0] kind (0 done), [1]
	 * start time, [2] and [3] start point, [4] on end point, [6] target pile, [7] target index (-1
	 * top), [8] face flag, [9] source pile.
	 */
	private boolean processAnimations(boolean immediate)
	{
		boolean changed = false;
		int size = GameUtil.activeSlots.size();
		int i;
		for (i = 0; i < size; i++)
		{
			Slot slot = GameUtil.activeSlot(i);
			int[] data;
			if ((data = GameUtil.slotData(i))[0] != 0
					&& (immediate || clock > data[1] + delays[0] + delays[3]))
			{
				Slot target = piles[data[6]];
				int targetIndex = data[7];
				slot.moveTo(0, target, targetIndex, slot.count);
				notifyPile(data[6], immediate);
				changed = true;
				data[0] = 0;
			}
		}
		// drop finished animation slots, last first
		while (true)
		{
			// Removing from the highest index down means a removal never shifts a slot that has
			// not been checked yet.
			int index = i;
			i = index - 1;
			if (index <= 0)
			{
				break;
			}
			int[] data;
			if ((data = GameUtil.slotData(i))[0] == 0)
			{
				GameUtil.removeSlot(i);
			}
		}
		return changed;
	}

	/**
	 * Returns at once when nothing changed. A full redraw repaints the background, icon and every
	 * pile into GameUtil.buffer; otherwise the buffer is only copied. Flights, the flash, hand,
	 * pointer, score, clock and summary box are drawn on top every frame, gated by drawFlags ANDed
	 * with flags.
	 */
	public final void paint(Graphics graphics, boolean force, int flags)
	{
		int bits = drawFlags & flags;
		boolean showTime = (bits & 1) > 0;
		boolean showScore = (bits & 2) > 0;
		boolean showEvent = (bits & 4) > 0;
		boolean showHint = (bits & 8) > 0;
		boolean flashing = showEvent && hintTime > 0
				&& clock - hintTime < 3000;
		fullRedraw |= force;
		redraw = redraw | (fullRedraw | flashing);
		if (!redraw)
		{
			return;
		}
		if (fullRedraw)
		{
			Graphics buffered = GameUtil.buffer.getGraphics();
			GameUtil.clearFrame(buffered);
			if (showHint)
			{
				if (iconIndex >= 0)
				{
					GameUtil.drawIcon(buffered, GameUtil.icons[iconIndex],
							iconX, iconY);
				}
			}
			for (int i = 0; i < pileCount; i++)
			{
				GameUtil.drawSlot(buffered, piles[i], hand.count > 0);
			}
			paintOverlay(buffered);
			graphics.drawImage(GameUtil.buffer, 0, 0, 0);
		}
		else
		{
			graphics.setClip(0, 0, boardWidth, boardHeight);
			graphics.drawImage(GameUtil.buffer, 0, 0, 0);
		}
		// Flights are drawn over the board each frame: kind 1 as a moving stack, kinds 2 and 3 as
		// one card with progress 65536 × elapsed / delays[0]; kind 2 is drawn at the target pile's
		// next position instead of the moving point.
		int size = GameUtil.activeSlots.size();
		for (int i = 0; i < size; i++)
		{
			Slot slot = GameUtil.activeSlot(i);
			int[] data = GameUtil.slotData(i);
			GameUtil.computeMotion(tmpXY, 0, data, clock, delays[0]);
			slot.posX = tmpXY[0];
			slot.posY = tmpXY[1];
			Slot target = piles[data[6]];
			switch (data[0])
			{
			case 1:
				int slotX = slot.posX;
				int slotY = slot.posY;
				GameUtil.drawFrame(graphics, slotX, slotY,
						slot.cardOffset(slot.count - 1), false);
				GameUtil.drawSlot(graphics, slot, false);
				break;

			case 2:
				int[] point = tmpXY;
				GameUtil.fillPoint(point, 0, target, target.count);
				GameUtil.drawCard(graphics, tmpXY[0], tmpXY[1],
						slot.topCard(),
						65536 * (clock - data[1]) / delays[0],
						data[8] == 0, false);
				break;

			case 3:
				GameUtil.drawCard(graphics, tmpXY[0], tmpXY[1],
						slot.topCard(),
						65536 * (clock - data[1]) / delays[0],
						data[8] == 0, false);
				break;
			}
		}
		if (flashing)
		{
			GameUtil.drawFlash(graphics, hintRect, clock - hintTime,
					3000);
		}
		if (showTime && isPlaying())
		{
			// The pointer offset is wrapped modulo board width + 40 and height + 50, then shifted
			// back by the 20 and 25 that updatePanel added; with width 240, an offset of -40 shows
			// at x 220.
			int wrapW = boardWidth + 40;
			int wrapH = boardHeight + 50;
			tmpXY[0] = (GameUtil.fromFixed(panOffset[0]) + wrapW) % wrapW - 20;
			tmpXY[1] = (GameUtil.fromFixed(panOffset[1]) + wrapH) % wrapH - 25;
			if (hand.count > 0)
			{
				hand.posX = tmpXY[0];
				hand.posY = tmpXY[1];
				GameUtil.drawFrame(graphics, hand.posX,
						hand.posY,
						hand.cardOffset(hand.count - 1), false);
				GameUtil.drawSlotCard(graphics, tmpXY[0],
						tmpXY[1], hand, 2, -1, false, false);
			}
		}
		// drawHint layout: 1 while anything moves, 2 while cards are held (drawn 19 pixels right),
		// otherwise 0.
		if (showTime)
		{
			tmpXY[1] += 12;
			int handLayout;
			if (GameUtil.hasMotion())
			{
				handLayout = 1;
				tmpXY[0] += 6;
			}
			else
			{
				if (hand.count > 0)
				{
					handLayout = 2;
					tmpXY[0] += 19;
				}
				else
				{
					handLayout = 0;
					tmpXY[0] += 6;
				}
			}
			GameUtil.drawHint(graphics, tmpXY[0], tmpXY[1], handLayout);
		}
		if (showScore)
		{
			GameUtil.drawScore(graphics, formatScore());
		}
		if (showEvent)
		{
			GameUtil.drawTime(graphics, clock);
		}
		// Summary box, drawn only while GameUtil.extraLines is set: one row with messages[4], a
		// divider and the score, then the extra lines centred below it, all inside a centred box.
		if ((bits & 16) > 0)
		{
			int lineH = GameUtil.randomInt(1);
			String label1 = messages[4];
			String label2 = formatScore();
			String[] extra;
			if ((extra = GameUtil.extraLines) != null)
			{
				int width = labelWidth1 + labelWidth2 + 19 + 10;
				for (int i = 0; i < extra.length; i++)
				{
					width = GameUtil.maxInt(width,
							GameUtil.textWidth(extra[i], 1));
				}
				int boxW = GameUtil.clamp(width + 20, boardWidth - 10);
				int boxH;
				int totalH = boxH = lineH * (3 + extra.length);
				int boxX = (boardWidth - boxW) / 2;
				int boxY = (boardHeight - totalH) / 2;
				GameUtil.drawBox(graphics, boxX, boxY, boxW, totalH, 0xBBAA66);
				if (totalH > boxH)
				{
					boxY += (totalH - boxH) / 2;
				}
				int rowY = boxY + lineH / 2;
				int textY = rowY + (18 - lineH) / 2;
				int labelX = (boardWidth - labelWidth1 - labelWidth2 - 19) / 2 - 5;
				GameUtil.drawText(graphics, label1, labelX, textY, 1);
				int x2 = labelX + (labelWidth1 + 5);
				GameUtil.drawDivider(graphics, x2, rowY);
				x2 += 19;
				x2 += 5;
				GameUtil.drawText(graphics, label2, x2, textY, 1);
				int lineY = rowY + (lineH << 1);
				for (int i = 0; i < extra.length; i++)
				{
					if (extra[i] != null)
					{
						int w = GameUtil.textWidth(extra[i], 1);
						GameUtil.drawText(graphics, extra[i], (boardWidth - w)
								/ 2, lineY, 1);
					}
					lineY += lineH;
				}
			}
		}
		fullRedraw = false;
		redraw = false;
		graphics.setClip(0, 0, boardWidth, boardHeight);
	}

	/**
	 * Applies each entry's multiplier and pads with zeros to at least five digits, so a total of
	 * 42 shows as 00042.
	 */
	private String formatScore()
	{
		int total = 0;
		for (int i = 0; i < scores.length; i++)
		{
			total += GameUtil.fromFixed(scoreMultipliers[i]
					* GameUtil.maxInt(0, scores[i]));
		}
		String text;
		for (text = Integer.toString(total); text.length() < 5; text = new StringBuffer()
				.append("0").append(text).toString())
		{
		}
		return text;
	}

	/**
	 * Writes minutes into timeBuf[0] and [1] and seconds into [3] and [4], keeping [2] from the
	 * loaded template. 125000 ms gives minutes 02 and seconds 05; 100 minutes or more shows 99 and
	 * 99.
	 */
	private static String formatTime()
	{
		int seconds;
		int minutes = (seconds = Scene.timeMs / 1000) / 60;
		int secs = seconds % 60;
		if (minutes >= 100)
		{
			minutes = 99;
			secs = 99;
		}
		Scene.timeBuf[0] = (char) (48 + minutes / 10);
		timeBuf[1] = (char) (48 + minutes % 10);
		timeBuf[3] = (char) (48 + secs / 10);
		timeBuf[4] = (char) (48 + secs % 10);
		return new String(timeBuf);
	}

	protected static void markDirty()
	{
		fullRedraw = true;
	}

	/**
	 * Sends the held cards back to pickPile as a flight: they leave hand now and land at
	 * pickStart, or on top when it is -1. The cursor moves to where the first returning card will
	 * sit, because the pile's count does not include them yet.
	 */
	protected static void animateHand()
	{
		int savedPile = pickPile;
		int handCount = hand.count;
		int savedStart = pickStart;
		if (handCount == 0)
		{
			return;
		}
		int slotIndex = GameUtil.allocSlot();
		Slot slot = GameUtil.activeSlot(slotIndex);
		int[] data = GameUtil.slotData(slotIndex);
		hand.moveTo(0, slot, 0, handCount);
		data[0] = 1;
		data[1] = clock + delays[2];
		data[2] = hand.posX;
		data[3] = hand.posY;
		data[6] = savedPile;
		data[7] = savedStart >= 0 ? savedStart : piles[savedPile].count;
		setDelays(250, 62);
		GameUtil.writeEnd(data, 4, piles[data[6]], -1);
		int newCount = piles[savedPile].count;
		cursorIndex = newCount;
		GameUtil.playSound(5);
	}

	/**
	 * Shows the wrapped text plus one more line, empty when count is 0, otherwise messages[7]
	 * formatted with count; ticks goes to GameUtil.showLines.
	 */
	protected static void showMessage(String text, int count, int ticks)
	{
		String[] lines;
		int lineCount;
		String[] all = new String[lineCount = (lines = GameUtil.wrapText(text,
				1, boardWidth - 4)).length + 1];
		int i;
		for (i = 0; i < lines.length; i++)
		{
			all[i] = lines[i];
		}
		all[i] = count == 0 ? "" : Navigator.formatString(messages[7],
				new String[]
				{ Integer.toString(count) });
		GameUtil.showLines(all, ticks);
	}

	/**
	 * Flashes the pile's outline: a 27 by 44 card rectangle widened by the fanned cards in mode 1,
	 * made taller in mode 2, grown upward for modes 4 and 5, and zero-sized for mode 6.
	 */
	protected final void highlightPile(int pile)
	{
		Slot slot = piles[pile];
		int[] rect = hintRect;
		rect[0] = slot.posX;
		rect[1] = slot.posY;
		rect[2] = 27;
		rect[3] = 44;
		int offset = slot.cardOffset(slot.count - 1);
		switch (slot.mode)
		{
		case 1:
			rect[2] += offset;
			break;

		case 2:
			rect[3] += offset;
			break;

		case 4:
		case 5:
			int extra = Slot.slotOffset(slot.count);
			rect[1] -= extra;
			rect[3] += extra;
			break;

		case 6:
			rect[2] = 0;
			rect[3] = 0;
			break;
		}
		setHintBounds(hintRect);
	}

	/**
	 * Pads the rectangle by GameUtil.pad on every side and starts the flash at the current clock.
	 */
	protected static void setHintBounds(int[] rect)
	{
		hintRect[0] = rect[0] - GameUtil.pad;
		hintRect[1] = rect[1] - GameUtil.pad;
		hintRect[2] = rect[2] + 2 * GameUtil.pad;
		hintRect[3] = rect[3] + 2 * GameUtil.pad;
		hintTime = clock;
	}

	public static void pushMove(int move)
	{
		moveLog.addCard(move);
	}

	/**
	 * Uses 250 ms for both the flight duration and the pause.
	 */
	protected static final void markCheckpoint()
	{
		pushCheckpoint(250, 250);
	}

	// A checkpoint record (top byte 0x7F) carries the animation delays in tenths.
	protected static final void pushCheckpoint(int x, int y)
	{
		// Values are stored divided by 10, so pushCheckpoint(250, 62) replays as 250 and 60.
		// Writing a checkpoint cuts the log at undoPos, discarding any redo history, and asks tick
		// to run the end-of-game check.
		int marker = 0x7F000000 | GameUtil.clamp(255, x / 10) << 16
				| GameUtil.clamp(255, y / 10) << 8;
		moveLog.count = undoPos;
		moveLog.addCard(marker);
		checkPending = true;
	}

	protected static final void pushStep(int from, int to, int count,
			boolean flag)
	{
		pushRecord(from, to, count, flag, true);
	}

	/**
	 * enabled false makes a type 1 record, whose flight does not pause the replay; flag sets the 4
	 * bit so the flight starts at the hand. Example: from 3, to 5, count 2, flag true gives
	 * 0x04030502. from, to and count must each fit in one byte.
	 */
	private static void pushRecord(int from, int to, int count, boolean flag,
			boolean enabled)
	{
		int kindBits = (enabled ? 0 : 1) | (flag ? 4 : 0);
		int card = kindBits << 24 | from << 16 | to << 8 | count;
		Scene.moveLog.addCard(card);
	}

	/**
	 * Type 2: the count byte is an index, so the one card at that index of from moves to the top
	 * of to, and undo puts it back at the same index.
	 */
	protected static final void pushFlagged(int from, int to, int count,
			boolean flag)
	{
		int kindBits = 2 | (flag ? 4 : 0);
		int card = kindBits << 24 | from << 16 | to << 8 | count;
		Scene.moveLog.addCard(card);
	}

	/**
	 * Category 0x40 with the 4 bit: advance swaps the top cards of the two piles, which is its own
	 * inverse, so undo runs the same code.
	 */
	protected static final void pushCode68(int from, int to, boolean unused)
	{
		Scene.moveLog.addCard(68 << 24 | from << 16 | to << 8);
	}

	protected static final void pushRepeat(int from, int to, int count)
	{
		pushRepeated(from, to, count, true);
	}

	/**
	 * Writes count separate one-card records; a zero or negative count writes none.
	 */
	protected static final void pushRepeated(int from, int to, int count,
			boolean enabled)
	{
		while (true)
		{
			int remaining = count;
			count = remaining - 1;
			if (remaining <= 0)
			{
				break;
			}
			pushRecord(from, to, 1, false, enabled);
		}
	}

	/**
	 * Start-shift record of 1 for column: replaying forward lowers that pile's start by one, undo
	 * raises it again.
	 */
	protected static final void pushColumn(int column, int unused)
	{
		Scene.moveLog.addCard(0x10000000 | column << 16 | 0x100);
	}

	/**
	 * Only the low 16 bits are kept and advance sign-extends them, so the value must lie in -32768
	 * to 32767; -5 travels as 0xFFFB.
	 */
	protected static final void pushValue(int value)
	{
		Scene.moveLog.addCard(0x20000000 | value & 0xFFFF);
	}

	/**
	 * Records a change from the current state to level; advance applies level going forward and
	 * the recorded old state going back.
	 */
	protected static final void pushLevel(int level)
	{
		Scene.moveLog.addCard(0x30000000 | 49 << 16 | state << 8 | level);
	}

	public static final boolean undo()
	{
		return undoStep(true);
	}

	/**
	 * Moves undoPos past the record it points at and on to the next checkpoint or the end of the
	 * log; advance then plays the records in between. Returns false when nothing is left. lastFlag
	 * decides whether flagged moves start their flight at the hand.
	 */
	private static boolean undoStep(boolean lastFlag)
	{
		if (undoPos == Scene.moveLog.count)
		{
			return false;
		}
		lastMoveFlag = lastFlag;
		undoPos++;
		while (undoPos < Scene.moveLog.count)
		{
			int index = undoPos++;
			if (Scene.moveLog.cards[index] >> 24 == 127)
			{
				undoPos--;
				break;
			}
		}
		return true;
	}

	// Replays log records between logLength and undoPos, forwards or backwards.
	private final boolean advance(boolean immediate, boolean fastMode)
	{
		boolean moved = false;
		// While anything moves, a zero pause makes records wait until the flights finish.
		if (GameUtil.hasMotion() && delays[1] == 0)
		{
			return false;
		}
		// Once the log exceeds 1000 records during play, everything before the first checkpoint at
		// or after the midpoint is dropped, and both indices shift down by the same amount so they
		// still point at the same records.
		if ((state == STATE_PLAYING || state == STATE_READY)
				&& Scene.moveLog.count > 1000)
		{
			int half = Scene.moveLog.count / 2;
			for (int value = Scene.moveLog.cards[half]; value >> 24 != 127; value = Scene.moveLog.cards[half])
			{
				half++;
			}
			Scene.moveLog.removeRange(half, -half);
			logLength -= half;
			undoPos -= half;
		}
		// Replays toward undoPos. Unless immediate, at most one pausing record runs per call;
		// records that do not pause are handled in the same loop.
		while ((immediate || nextAutoTime < clock) && logLength != undoPos)
		{
			boolean forward = logLength < undoPos;
			int marker = 0;
			int code;
			// Going back, the nearest checkpoint before the record supplies the timing, so undone
			// moves use the same delays they were played with.
			if (!forward)
			{
				int scan = logLength;
				do
				{
					scan--;
				}
				while ((marker = Scene.moveLog.cards[scan]) >> 24 != 127
						&& scan > 0);
				code = Scene.moveLog.cards[--logLength];
			}
			else
			{
				if ((code = Scene.moveLog.cards[logLength++]) >> 24 == 127)
				{
					marker = code;
				}
			}
			if (marker != 0)
			{
				setDragPos((marker >> 16 & 255) * 10,
						(marker >> 8 & 255) * 10);
			}
			setDelays(dragX, dragY);

			moved = true;
			int kindBits = code >>> 24;
			int fromField = code >> 16 & 255;
			int toField = code >> 8 & 255;
			int countField = code & 255;
			fromPile = -1;
			toPile = -1;
			int needsRefresh = !immediate ? 1 : 0;

			int result;
			// The category is the high nibble of the top byte; a checkpoint (0x7F) falls to
			// default and changes nothing.
			switch (kindBits & 240)
			{
			case 0:
			{
				int type = kindBits & 3;
				if (type == 1)
				{
					needsRefresh = 0;
				}
				int srcPile;
				int dstPile;
				int srcIndex;
				int dstIndex;
				int count;
				// Forward takes the top countField cards of from (type 2: the one card at index
				// countField) onto to. Backward takes the same number off the top of to and
				// returns them to from, at the recorded index for type 2. Example: 0x00030502
				// moves the top 2 of pile 3 onto pile 5, and undoing takes the top 2 of pile 5
				// back.
				if (forward)
				{
					srcPile = fromField;
					dstPile = toField;
					srcIndex = type == 2 ? countField
							: piles[srcPile].count - countField;
					dstIndex = -1;
					count = type == 2 ? 1 : countField;
				}
				else
				{
					count = type == 2 ? 1 : countField;
					srcPile = toField;
					dstPile = fromField;
					srcIndex = piles[srcPile].count - count;
					dstIndex = type == 2 ? countField : -1;
				}
				boolean srcWasFace = piles[srcPile].isRunOf(0);
				Slot dst = piles[dstPile];
				if (!immediate)
				{
					int slotIndex = GameUtil.allocSlot();
					Slot moveSlot = GameUtil.activeSlot(slotIndex);
					int[] data = GameUtil.slotData(slotIndex);
					data[9] = srcPile;
					data[6] = dstPile;
					data[7] = dstIndex;
					piles[srcPile].moveTo(srcIndex, moveSlot, 0, count);
					if (fastMode)
					{
						notifyPile(srcPile, immediate);
					}
					// Counts cards already flying to the same pile, so this flight aims past them
					// instead of on top of them.
					int sumCount = 0;
					for (int j = 0; j < GameUtil.activeSlots.size() - 1; j++)
					{
						if (GameUtil.slotData(j)[6] == data[6])
						{
							Slot other = GameUtil.activeSlot(j);
							sumCount += other.count;
						}
					}
					boolean dstFace;
					// If the destination's isRunOf result differs from the source's, the flight is
					// drawn as one changing card (kind 3); otherwise it is drawn as a stack (kind
					// 1).
					if ((dstFace = dst.isRunOf(sumCount + 1)) != srcWasFace)
					{
						data[0] = 3;
					}
					else
					{
						data[0] = 1;
						moveSlot.setStart(dstFace ? 1 : 0);
					}
					data[8] = srcWasFace ? 1 : 0;
					data[1] = clock + delays[2];
					if ((kindBits & 4) != 0 && lastMoveFlag)
					{
						data[2] = hand.posX;
						data[3] = hand.posY;
					}
					else
					{
						GameUtil.fillPoint(data, 2, piles[srcPile], srcIndex);
					}
					GameUtil.writeEnd(data, 4, dst, dst.count + sumCount);
				}
				else
				{
					piles[srcPile].moveTo(srcIndex, dst, dstIndex, count);
					if (fastMode)
					{
						notifyPile(srcPile, immediate);
						notifyPile(dstPile, immediate);
					}
				}
				fromPile = srcPile;
				toPile = dstPile;
				result = needsRefresh;
				break;
			}
			// Shifts the pile's start by toField, down going forward and up going back. When
			// animated it halves the timing and plays a kind 2 flight of the pile's top card onto
			// itself.
			case 16:
			{
				int pileIdx = fromField;
				int amount = toField;
				if (forward)
				{
					piles[pileIdx].setStart(piles[pileIdx].start - amount);
				}
				else
				{
					piles[pileIdx].setStart(piles[pileIdx].start + amount);
				}
				if (needsRefresh != 0)
				{
					setDelays(dragX / 2, dragY / 2);
					recordMove(2, pileIdx, pileIdx, -1, clock, forward, false);
				}
				result = needsRefresh;
				break;
			}
			// Score delta: the low 16 bits, read as a signed short, are added to scores[0] going
			// forward and subtracted going back.
			case 32:
			{
				short delta = (short) code;
				if (forward)
				{
					addScore(0, delta);
				}
				else
				{
					addScore(0, -delta);
				}
				result = 0;
				break;
			}
			// State change from pushLevel, marked by fromField 49: going forward applies the new
			// state held in the count byte, going back the old one held in the to byte.
			case 48:
			{
				switch (fromField)
				{
				case 49:
					if (forward)
					{
						setState(countField, immediate);
					}
					else
					{
						setState(toField, immediate);
					}
					break;
				}
				result = 0;
				break;
			}
			case 64:
			{
				int fromIdx = fromField;
				int toIdx = toField;
				if (needsRefresh != 0)
				{
					boolean fromHand = (kindBits & 4) != 0 && lastMoveFlag;
					recordMove(1, toIdx, fromIdx, -1, clock, false, false);
					recordMove(1, fromIdx, toIdx, -1, clock, false, fromHand);
				}
				else
				{
					// Instant swap: with from ending in A and to ending in B, B is inserted under
					// A, then A moves onto to, leaving from ending in B and to ending in A.
					Slot fromSlot = piles[fromIdx];
					int lastIndex = fromSlot.count - 1;
					Slot toSlot = piles[toIdx];
					int moved2 = toSlot.cards[--toSlot.count];
					if (toSlot.cursor > toSlot.count)
					{
						toSlot.cursor = toSlot.count;
					}
					fromSlot.insertCard(lastIndex, moved2);
					piles[fromIdx].moveTo(-1, piles[toIdx], -1, 1);
					if (fastMode)
					{
						notifyPile(fromIdx, immediate);
						notifyPile(toIdx, immediate);
					}
				}
				result = needsRefresh;
				break;
			}
			default:
			{
				result = 0;
				break;
			}
			}
			// A record that started a pausing flight ends this pass; the next one waits delays[1]
			// ms.
			if (result != 0)
			{
				nextAutoTime = clock + delays[1];
				break;
			}
		}
		return moved;
	}

	/**
	 * True while any flight moves or the log holds records not yet replayed.
	 */
	protected static boolean isBusy()
	{
		if (!GameUtil.hasMotion() && logLength == undoPos)
		{
			return false;
		}
		return true;
	}

	/**
	 * Starts a one-card flight: the top card of fromIdx leaves the pile now and lands on toIdx
	 * later; record makes it start at the hand position.
	 */
	private static int recordMove(int type, int fromIdx, int toIdx,
			int unusedA, int time, boolean forward, boolean record)
	{
		int slotIndex = GameUtil.allocSlot();
		int[] data;
		(data = GameUtil.slotData(slotIndex))[0] = type;
		data[9] = fromIdx;
		data[6] = toIdx;
		data[7] = -1;
		data[1] = time + delays[2];
		data[8] = forward ? 1 : 0;
		if (record)
		{
			data[2] = hand.posX;
			data[3] = hand.posY;
		}
		else
		{
			GameUtil.fillPoint(data, 2, piles[fromIdx], -1);
		}
		GameUtil.writeEnd(data, 4, piles[toIdx], -1);
		Slot slot = GameUtil.activeSlot(slotIndex);
		piles[fromIdx].moveTo(-1, slot, -1, 1);
		fromPile = fromIdx;
		toPile = toIdx;
		return slotIndex;
	}

	/**
	 * Sets the scroll target to the height left above the panel, chooses flight delays by assist
	 * level (kind 2 gets no start delay), and unfreezes GameUtil.
	 */
	public final void startLevel(Panel panel, int level)
	{
		int height = boardHeight;
		if (panel != null)
		{
			height -= panel.getHeight() + 50
					* Navigator.getSoftKeyBarHeight() / 100;
		}
		scrollTarget = GameUtil.toFixed(height);
		assistLevel = level;
		if (level != 0)
		{
			if (kind == 2)
			{
				delays[2] = 0;
			}
			else
			{
				delays[2] = 800;
			}
			delays[3] = 400;
		}
		else
		{
			delays[2] = 0;
			delays[3] = 0;
		}
		pendingLayout = true;
		fullRedraw = true;
		fromPile = -1;
		toPile = -1;
		updateAssist();
		GameUtil.frozen = false;
	}

	public static void setAutoRecycle(boolean value)
	{
		pendingReset = true;
		autoRecycle = value;
	}

	/**
	 * Assist locks every pile once play has begun; level 1 then unlocks the source and destination
	 * of the last replayed move, so moveCursor can land only on those.
	 */
	private void updateAssist()
	{
		boolean enable = assistLevel != 0;
		if (state < STATE_PLAYING)
		{
			enable = false;
		}
		for (int i = 0; i < pileCount; i++)
		{
			piles[i].locked = enable;
		}
		if (!enable)
		{
			return;
		}
		if (assistLevel == 1)
		{
			if (fromPile >= 0)
			{
				piles[fromPile].locked = false;
			}
			if (toPile >= 0)
			{
				piles[toPile].locked = false;
			}
		}
	}

	/**
	 * Lands all flights and replays the log up to undoPos at once.
	 */
	public final void stepForward()
	{
		processAnimations(true);
		advance(true, false);
	}

	/**
	 * Forces the turn to finish: held cards go back, all flights land, the log replays instantly,
	 * queued events are dropped, and a pending pass or completion moves on one step.
	 */
	public final void endTurn()
	{
		processAnimations(true);
		animateHand();
		processAnimations(true);
		advance(true, false);
		deadline = 0;
		nextAutoTime = 0;
		onChanged();
		if (GameUtil.hasEvents())
		{
			GameUtil.flushEvents(clock);
			GameUtil.eventQueue.removeAllElements();
		}
		fullRedraw = true;
		if (state == STATE_PASSED)
		{
			setState(state + 1, true);
			return;
		}
		if (state == STATE_COMPLETED)
		{
			setState(STATE_ENDING, true);
		}
	}

	/**
	 * Field order must match loadState exactly; flipped is written as flagCount bytes.
	 */
	public final void saveState(DataOutputStream stream) throws IOException
	{
		stream.writeInt(cursorPile);
		stream.writeInt(cursorIndex);
		stream.writeInt(maxPos);
		stream.writeInt(timeMs);
		stream.writeInt(state);
		stream.writeBoolean(bonusActive);
		for (int i = 0; i < 5; i++)
		{
			stream.writeInt(scores[i]);
		}
		for (int i = 0; i < flagCount; i++)
		{
			stream.writeByte(flipped[i] ? 1 : 0);
		}
	}

	/**
	 * Reads in saveState's order. selectPile also recomputes the cursor's grid cell, and setState
	 * runs with notify set, so a saved end state shows its message without sound.
	 */
	public void loadState(DataInputStream stream) throws IOException
	{
		selectPile(stream.readInt());
		cursorIndex = stream.readInt();
		maxPos = stream.readInt();
		timeMs = stream.readInt();
		setState(stream.readInt(), true);
		bonusActive = stream.readBoolean();
		for (int i = 0; i < 5; i++)
		{
			scores[i] = stream.readInt();
		}
		flipped = new boolean[flagCount];
		for (int i = 0; i < flagCount; i++)
		{
			flipped[i] = stream.readByte() == 1;
		}
		updatePanel();
	}

	/**
	 * Fits the grid to the canvas. Across: card width 27 plus a 2 pixel minimum gap, with a
	 * quarter of the spare width spread between columns (at most 12 each) and the rest split as
	 * margins. Down: card height 44 per row, 13 pixels per entry of counts, and leftover height
	 * shared between row gaps, a wider fan and a top offset.
	 */
	public final void layoutPiles(int[] counts, int top, int bottom,
			boolean withLabel, boolean compact)
	{
		int spare = boardWidth - cols * 27 - (cols - 1 << 1);
		int gap = 0;
		if (spare > 0)
		{
			// Example: boardWidth 240 and 7 columns leave 240 - 189 - 12 = 39 spare, so gap is 39
			// × 10 / 40 / 6 = 1, pileGap 30 and leftMargin 16.
			gap = spare * 10 / 40 / (cols - 1);
			if (gap > 12)
			{
				gap = 12;
			}
			spare -= (cols - 1) * gap;
		}
		leftMargin = spare / 2;
		pileGap = gap + 29;
		pileHeight = 19;
		int availH;
		int spareH = (availH = Navigator.getCanvasHeight() - top - bottom)
				- rows * 44 - (rows - 1 << 1);
		if (withLabel)
		{
			spareH -= 13;
		}
		int extraSpace = 0;
		int faceDownTotal = 0;
		for (int i = 0; i < rows; i++)
		{
			// A negative count reserves 4 pixels for its row; a positive count is that row's
			// number of fanned cards at 13 pixels each.
			if (counts[i] < 0)
			{
				spareH -= 4;
			}
			if (counts[i] > 0)
			{
				faceDownTotal += counts[i];
			}
		}
		int leftover = spareH - faceDownTotal * 13;
		int stepGap = 0;
		overlap = 0;
		int stepRest;
		// With room to spare, a gap of about leftover / 5.5 per row (at most 20) is taken first,
		// then up to 20/45 of the rest widens the fan, capped at 29 pixels per card. With no room
		// the fan stays at 13 pixels and any remaining budget is shared among the counted rows.
		if (leftover > 0)
		{
			stepGap = leftover * 10 / 55 / (rows - 1);
			if (stepGap > 20)
			{
				stepGap = 20;
			}
			stepRest = leftover - (rows - 1) * stepGap;
			if (faceDownTotal > 0)
			{
				int spread;
				if ((spread = stepRest * 20 / 45) > faceDownTotal * 29)
				{
					spread = faceDownTotal * 29;
				}
				stepRest -= spread;
				overlap = (extraSpace = spread + faceDownTotal * 13)
						/ faceDownTotal;
			}
		}
		else
		{
			overlap = 13;
			int budget;
			if (faceDownTotal > 0
					&& (budget = leftover + faceDownTotal * 13) > 0)
			{
				extraSpace = budget;
			}
			stepRest = 0;
		}
		stepGap += 2;
		(pileX = new int[rows + 1])[0] = top + stepRest * 10 / 25;
		for (int i = 0; i < rows; i++)
		{
			if (counts[i] < 0)
			{
				pileX[i] += 4;
			}
			if (counts[i] > 0)
			{
				int share = extraSpace * counts[i] / faceDownTotal;
				pileX[i + 1] += share;
				extraSpace -= share;
				faceDownTotal -= counts[i];
			}
			pileX[i + 1] += pileX[i] + 44 + stepGap;
		}
		stackOffset = GameUtil.toFixed(overlap);
		if (pileHeight < overlap)
		{
			pileHeight = overlap;
		}
		// Compact mode places each pile cell and sets its spacing by walking from it along its
		// mode's direction over continuation cells and its own cells: modes 0 and 2 measure the
		// distance in rows, 1 and 3 in columns.
		if (compact)
		{
			for (int r = 0; r < rows; r++)
			{
				int x = leftMargin;
				for (int c = 0; c < cols; c++)
				{
					int pileId;
					if ((pileId = grid[r][c]) < 4096)
					{
						Slot slot = piles[pileId];
						slot.posX = x;
						slot.posY = pileX[r];
						switch (slot.mode)
						{
						case 0:
						case 1:
						case 2:
						case 3:
							int cc = c;
							int rr = r;
							int cell;
							for (; cc < cols
									&& rr < rows
									&& ((cell = grid[rr][cc]) >= 4096 || cell == pileId); cc += GameUtil.dirX[slot.mode], rr += GameUtil.dirY[slot.mode])
							{
							}
							switch (slot.mode)
							{
							case 0:
							case 2:
								slot.spacing = pileX[rr] - pileX[r] - 44
										- 2;
								break;

							case 1:
							case 3:
								slot.spacing = pileGap * (cc - c) - 27
										- 2;
								break;
							}
							break;
						}
					}
					x += pileGap;
				}
			}
		}
	}

	/**
	 * Puts pileId into the grid and configures its slot at (0, 0); layoutPiles supplies the real
	 * position later.
	 */
	public final void setCell(int pileId, int col, int row, int a, int b,
			int c, int d)
	{
		Slot slot = piles[pileId];
		grid[row][col] = pileId;
		slot.configure(0, 0, a, b, 0, c, d);
	}

	/**
	 * Marks count cells stepping from (col, row) along dir; each stores dir ^ 2, the direction
	 * gridPile walks to get back to the owner.
	 */
	public final void fillCells(int col, int row, int dir, int count)
	{
		if (grid == null)
		{
			return;
		}
		for (int i = 0; i < count; i++)
		{
			col += GameUtil.dirX[dir];
			row += GameUtil.dirY[dir];
			grid[row][col] = (dir ^ 2) << 20 | 0x10000;
		}
	}

	/**
	 * Moves each pile's pendingCount cards from source into it, sets its start to that count and
	 * reveals it; source's start then becomes its remaining count.
	 */
	final void transferCards(Slot source, boolean unused)
	{
		for (int i = 0; i < pileCount; i++)
		{
			Slot pile = piles[i];
			int count = pile.pendingCount;
			source.takeCards(pile, count);
			pile.setStart(count);
			pile.reveal();
		}
		source.setStart(source.count);
	}

	/**
	 * A negative value stores an empty cell.
	 */
	protected final void setGridCell(int value, int col, int row)
	{
		if (value < 0)
		{
			value = 4096;
		}
		grid[row][col] = value;
	}

	/**
	 * Reads row 0 only; returns -1 for empty or continuation cells.
	 */
	protected final int getGridCell(int col, int unused)
	{
		int value;
		if ((value = grid[0][col]) < 4096)
		{
			return value;
		}
		return -1;
	}

	/**
	 * Finds the pile's first grid cell in row-major order; a pile absent from the grid leaves
	 * cursorRow equal to the row count. Zeroing cursorDx and cursorDy makes the next moveCursor
	 * search from this cell.
	 */
	protected final void selectPile(int pile)
	{
		cursorPile = pile;
		int rowsN = grid.length;
		int colsN = grid[0].length;
		int col = 0;
		int row = 0;
		search:
			for (; row < rowsN; row++)
			{
				for (col = 0; col < colsN; col++)
				{
					if (grid[row][col] == cursorPile)
					{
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
	 * Up and down first move inside the current pile between maxPos and the top card, returning
	 * false. Otherwise the grid is searched in the step direction with wraparound, testing the
	 * cell straight ahead and then cells offset sideways on alternating sides, for an unlocked
	 * pile other than the current one; then it returns true.
	 */
	protected final boolean moveCursor(int dx, int dy, int mode)
	{
		int oldPile = cursorPile;
		if (dy < 0)
		{
			if (cursorIndex > maxPos)
			{
				cursorIndex--;
				return false;
			}
		}
		else if (dy > 0 && cursorIndex < piles[cursorPile].count - 1)
		{
			cursorIndex++;
			return false;
		}
		int rowsN = grid.length;
		int colsN = grid[0].length;
		int changed = dx == cursorDx && dy == cursorDy ? 0 : 1;
		cursorDx = dx;
		cursorDy = dy;
		// The remembered cell is recomputed only when the direction changes, so repeated moves in
		// one direction keep the column or row they started from.
		if (changed != 0)
		{
			int col = 0;
			int row = 0;
			search:
				for (; row < rowsN; row++)
				{
					for (col = 0; col < colsN; col++)
					{
						if (grid[row][col] == cursorPile)
						{
							break search;
						}
					}
				}
			cursorCol = col;
			cursorRow = row;
		}
		int[] pos = { cursorCol, cursorRow };
		// In mode 1 for sideways moves, or mode 2 for vertical ones, only the cell straight ahead
		// is tried; otherwise up to twice the larger grid side of sideways offsets are tried.
		int mixed = 0
				| (dx != 0 && mode == 1 ? 1 : 0)
				| (dy != 0 && mode == 2 ? 1 : 0);
		int oldPileRef = cursorPile;
		int needNext = mixed == 0 ? 1 : 0;
		int rowStep = dy;
		int colStep = dx;
		int[] posRef = pos;
		int rowsCount = grid.length;
		int cols2 = grid[0].length;
		int span = GameUtil.maxInt(cols2, rowsCount);
		int cx = posRef[0];
		int cy = posRef[1];
		search2:
		do
		{
			cx = (cx + colStep + cols2) % cols2;
			cy = (cy + rowStep + rowsCount) % rowsCount;
			int candidate;
			if ((candidate = gridPile(cx, cy)) != oldPileRef)
			{
				int tries = needNext != 0 ? span << 1 : 2;
				for (int t = 1; t < tries; t++)
				{
					// t = 1 gives offset 0, t = 2 gives -1, t = 3 gives +1, t = 4 gives -2, and so
					// on, with nx and ny moving at right angles to the step.
					int sign = ((t & 1) << 1) - 1;
					int nx = cx + sign * (t >> 1) * rowStep;
					int ny = cy - sign * (t >> 1) * colStep;
					int alt;
					if (nx >= 0 && nx < cols2 && ny >= 0
							&& ny < rowsCount
							&& (alt = gridPile(nx, ny)) >= 0
							&& alt != oldPileRef
							&& !piles[alt].locked)
					{
						posRef[0] = nx;
						posRef[1] = ny;
						break search2;
					}
				}
			}
		}
		while (cx != posRef[0] || cy != posRef[1]);
		// Only the moving axis is updated, so the other coordinate is remembered across piles that
		// span several cells.
		if (dx != 0)
		{
			cursorCol = pos[0];
		}
		if (dy != 0)
		{
			cursorRow = pos[1];
		}
		cursorPile = gridPile(pos[0], pos[1]);
		int dxPos = piles[cursorPile].posX - piles[oldPile].posX;
		int dyPos = piles[cursorPile].posY - piles[oldPile].posY;
		// A move whose screen direction opposes dx or dy means the search wrapped; updatePanel and
		// selectNext react to it.
		shakeX = dx * dxPos < 0 ? dx : 0;
		shakeY = dy * dyPos < 0 ? dy : 0;
		return true;
	}

	// Follows continuation cells (values above 0x1000) back to the owning pile.
	private int gridPile(int col, int row)
	{
		int cell;
		while (grid[row][col] > 4096)
		{
			col += GameUtil.dirX[cell = (grid[row][col] & 0xFFF0000) >> 20];
			row += GameUtil.dirY[cell];
		}
		int value;
		if ((value = grid[row][col]) == 4096)
		{
			return -1;
		}
		return value;
	}

	/**
	 * Rule 0 and any unknown value accept every pair.
	 */
	private static boolean matchRule(int rule, int a, int b)
	{
		switch (rule)
		{
		case 1:
			return isRankStep(a, b);

		case 2:
			return isAltColorStep(a, b);

		case 3:
			return isSameSuitStep(a, b);

		default:
			return true;
		}
	}

	/**
	 * Awards a group for the pile's card count. The column is the top card's suit index when
	 * bySuit is set, otherwise pile modulo groupSize. During play and unless silent, the award is
	 * announced with groupLimits[group] as the count line and the pile flashes.
	 */
	protected final void autoFile(int pile, boolean announceSuit,
			boolean bySuit, boolean silent)
	{
		Slot slot = piles[pile];
		if (slot.count == 0)
		{
			return;
		}
		int count = slot.count;
		int layoutMode;
		if (bySuit)
		{
			layoutMode = slot.topCard() >> 4;
		}
		else
		{
			layoutMode = pile % groupSize;
		}
		int length = groupLimits.length;
		int group = allocateGroup(count, layoutMode);
		if (!silent && group >= 0 && (state == STATE_PLAYING || state == STATE_READY))
		{
			String message;
			if (announceSuit)
			{
				if (group == length - 1)
				{
					message = messages[3];
				}
				else
				{
					int index = groupMinRank[group] - 1;
					int rank = slot.cards[index] & 15;
					message = Navigator
							.formatString(
									messages[0],
									new String[]
									{ helpLabels[rank - 1] });
				}
			}
			else
			{
				int rank = groupMinRank[group];
				message = Navigator.formatString(messages[1],
						new String[]
						{ Integer.toString(rank) });
			}
			showMessage(message, groupLimits[group], 1);
			highlightPile(pile);
		}
	}

	/**
	 * The first argument is compared with groupMinRank: the first group whose minimum is reached
	 * and whose flag for groupIndex is unset gets flagged and pays groupLimits[i] into scores[1].
	 * Returns -1 during trial runs or when nothing is left to award.
	 */
	protected final int allocateGroup(int rank, int groupIndex)
	{
		if (suppressRecord)
		{
			int length = groupLimits.length;
			for (int i = 0; i < length; i++)
			{
				if (rank >= groupMinRank[i]
						&& !flipped[i * groupSize + groupIndex])
				{
					flipped[i * groupSize + groupIndex] = true;
					addScore(1, groupLimits[i]);
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Walks the pile from start, looking for runs in which each card is one less than the one
	 * before, that is, the next lower rank of the same suit. Each run length plus that suit's
	 * cards already in piles[1] is offered to allocateGroup, and awards are announced.
	 */
	protected final void scanRuns(int pile, int unused)
	{
		Slot slot = piles[pile];
		int count = slot.count;
		int prev = -1;
		int run = 0;
		int suit = 0;
		int suitCount = 0;
		for (int d1 = slot.start; d1 < count; d1++)
		{
			int index = d1;
			int card;
			if ((card = slot.cards[index]) == prev - 1)
			{
				run++;
				int group;
				if ((group = allocateGroup(run + suitCount, suit)) >= 0)
				{
					int rankValue;
					String message;
					if ((rankValue = groupMinRank[group] - suitCount) == 13)
					{
						message = messages[3];
					}
					else
					{
						message = Navigator
								.formatString(
										messages[1],
										new String[]
										{ Integer.toString(rankValue) });
					}
					showMessage(message, groupLimits[group], 1);
					highlightPile(pile);
				}
			}
			else
			{
				// A new run begins: its suit and the number of that suit already in piles[1] are
				// recorded.
				suit = (card & 0x30) >> 4;
				run = 1;
				suitCount = 0;
				int group1Count = piles[1].count;
				for (int i = 0; i < group1Count; i++)
				{
					if ((piles[1].cards[i] & 0x30) >> 4 == suit)
					{
						suitCount++;
					}
				}
			}
			prev = card;
		}
	}

	/**
	 * Finds the deepest card of the run at the top of the cursor pile that follows rule, then
	 * keeps cursorIndex between it and the top. Example with rule 2 and a pile ending 0x19, 0x28,
	 * 0x17: each pair differs in suit parity, so maxPos is the index of 0x19. Only piles in from
	 * to from + span - 1 with an empty hand get a run, and modes above 3 never do.
	 */
	protected final void selectNext(int rule, boolean snap, int from, int span)
	{
		int top;
		if ((top = piles[cursorPile].count) > 0)
		{
			top--;
		}
		maxPos = top;
		if (hand.count == 0 && cursorPile >= from && cursorPile < from + span)
		{
			Slot slot = piles[cursorPile];
			if (slot.count > 0)
			{
				int low = slot.mode <= 3 ? slot.start : slot.count;
				while (maxPos > low)
				{
					int below = maxPos - 1;
					int card = slot.cards[below];
					if (!matchRule(rule, card, slot.cards[maxPos]))
					{
						break;
					}
					maxPos--;
				}
			}
		}
		if (snap)
		{
			cursorIndex = maxPos;
		}
		else if (cursorIndex < maxPos)
		{
			cursorIndex = maxPos;
		}
		else if (cursorIndex > top)
		{
			cursorIndex = top;
		}
		// After a wrapped vertical move, the cursor lands on the top card when moving up or on the
		// run's bottom when moving down.
		if (shakeY < 0)
		{
			cursorIndex = top;
			return;
		}
		if (shakeY > 0)
		{
			cursorIndex = maxPos;
		}
	}

	/**
	 * Points the cursor at the top card, or 0 for an empty pile, and allows no run.
	 */
	protected static final void resetCursor()
	{
		int top;
		if ((top = piles[cursorPile].count) > 0)
		{
			top--;
		}
		maxPos = top;
		cursorIndex = top;
	}

	/**
	 * Lifts the cards from cursorIndex to the top into the hand, returning false when there are
	 * none.
	 */
	protected final boolean pickUpCards()
	{
		int take;
		if ((take = piles[cursorPile].count - cursorIndex) > 0)
		{
			piles[cursorPile].takeCards(hand, take);
			pickPile = cursorPile;
			pickStart = -1;
			onChanged();
			fullRedraw = true;
			GameUtil.playSound(5);
			return true;
		}
		return false;
	}

	/**
	 * Drops the held cards on the cursor pile unless it is locked. Onto another pile the cards
	 * first go back to their origin and the move is logged, so it animates and can be undone; onto
	 * the origin they only fly back.
	 */
	protected final void releaseHand()
	{
		if (!piles[cursorPile].locked)
		{
			int count = hand.count;
			if (pickPile != cursorPile)
			{
				hand.takeCards(piles[pickPile], count);
				moveCards(pickPile, cursorPile, count, false, true);
				GameUtil.playSound(5);
			}
			else
			{
				animateHand();
			}
			for (int i = 0; i < pileCount; i++)
			{
				piles[i].locked = false;
			}
		}
	}

	/**
	 * Drops the held cards on the first unlocked pile other than the origin, counting from index
	 * 1; returns false when none qualifies.
	 */
	protected final boolean dropHand()
	{
		if (hand.count > 0)
		{
			for (int i = 1; i < pileCount; i++)
			{
				if (!piles[i].locked && i != pickPile)
				{
					int count = hand.count;
					hand.takeCards(piles[pickPile], count);
					moveCards(pickPile, i, count, false, true);
					for (int j = 0; j < pileCount; j++)
					{
						piles[j].locked = false;
					}
					GameUtil.playSound(5);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Logs a move of count cards in its own checkpoint group and queues it; record counts it in
	 * moveCount.
	 */
	protected final void moveCards(int from, int to, int count,
			boolean immediate, boolean record)
	{
		if (record)
		{
			bumpIdle();
		}
		markCheckpoint();
		dealPile(from, to, count, immediate);
	}

	/**
	 * immediate writes one plain record per card, otherwise one record flagged to start at the
	 * hand. When every card left in from lies below its start, a start-shift record follows: with
	 * start 5 and count 8, moving 3 leaves 5 cards, so one is added.
	 */
	protected static void dealPile(int from, int to, int count,
			boolean immediate)
	{
		if (immediate)
		{
			for (int i = 0; i < count; i++)
			{
				pushStep(from, to, 1, false);
			}
		}
		else
		{
			pushStep(from, to, count, true);
		}
		Slot slot = piles[from];
		int remaining;
		if ((remaining = slot.count - count) > 0)
		{
			if (slot.start >= remaining)
			{
				pushColumn(from, 1);
			}
		}
		undoStep(true);
	}

	/**
	 * Locks every pile that is not a valid target. With an empty hand, any non-empty pile or one
	 * of type 2 is valid. Holding cards, the origin is valid; piles in the dst range take the
	 * hand's bottom card when empty (only rank 13 if kingsOnly) or when rule matches; piles in the
	 * src range take a single card of rank 1 when empty, or the next rank of the same suit.
	 */
	protected final void pickTarget(int rule, boolean kingsOnly, int dstStart,
			int dstSpan,
			int srcStart, int srcSpan)
	{
		for (int i = 0; i < pileCount; i++)
		{
			boolean valid = false;
			Slot slot = piles[i];
			if (hand.count == 0)
			{
				valid = slot.count > 0 || slot.type == 2;
			}
			else
			{
				int handCard = hand.cards[0];
				int handRank = handCard & 15;
				if (pickPile == i)
				{
					valid = true;
				}
				else if (i >= dstStart && i < dstStart + dstSpan)
				{
					if (slot.count == 0)
					{
						valid = !kingsOnly || handRank == 13;
					}
					else
					{
						valid = matchRule(rule, slot.topCard(), handCard);
					}
				}
				else if (i >= srcStart && i < srcStart + srcSpan && hand.count == 1)
				{
					valid = slot.count == 0 && handRank == 1 || hand.count
							== 1 && isSameSuitStep(handCard, slot.topCard());
				}
			}
			piles[i].locked = !valid;
		}
	}

	/**
	 * Unless flag is set, piles 2 onward must all be non-empty. Then one card from pile 0 is
	 * logged onto each of piles 2 to 8 (fewer if pile 0 runs short), timed by a 500/120
	 * checkpoint.
	 */
	protected static void dealStarters(boolean flag, int a, int b, int c)
	{
		int count;
		if ((count = piles[0].count) == 0)
		{
			return;
		}
		if (!flag)
		{
			for (int i = 0; i < 7 && i < count; i++)
			{
				if (piles[i + 2].count == 0)
				{
					return;
				}
			}
		}
		pushCheckpoint(500, 124);
		for (int i = 0; i < 7 && i < count; i++)
		{
			int pileId = i + 2;
			Scene.pushRepeated(0, pileId, 1, true);
		}
		undoStep(true);
	}

	/**
	 * Tries the top card of each pile from from to from + count - 1 on the four piles starting at
	 * to, stopping at the first move made.
	 */
	protected final boolean tryMoveRun(int from, int count, int to,
			int unused)
	{
		for (int i = 0; i < count; i++)
		{
			if (tryMoveRanks(from + i, -1, to, 4, true))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the top card (index < 0) or the card at index onto the first pile in to to to + span -
	 * 1 that fits. For toFoundation, an empty pile takes rank 1, else the card must be the next
	 * rank of the target's suit; otherwise the target's top must be one rank above the card in the
	 * same suit.
	 */
	protected final boolean tryMoveRanks(int from, int index, int to,
			int span, boolean toFoundation)
	{
		Slot slot = piles[from];
		if (slot.count > 0)
		{
			int card;
			if (index < 0)
			{
				card = slot.topCard();
			}
			else
			{
				card = slot.cards[index];
			}
			for (int i = 0; i < span; i++)
			{
				Slot target = piles[to + i];
				int empty = target.count == 0 ? 1 : 0;
				boolean fits;
				if (toFoundation)
				{
					fits = empty != 0 && (card & 15) == 1 || empty
							== 0 && isSameSuitStep(card, target.topCard());
				}
				else
				{
					fits = empty == 0 && isSameSuitStep(target.topCard(), card);
				}
				if (fits)
				{
					if (index < 0)
					{
						moveCards(from, to + i, 1, true, false);
					}
					else
					{
						// A card taken from inside the pile is logged as a type 2 record, so undo
						// returns it to the same index.
						int dstPile = to + i;
						int srcPile = from;
						int srcIndex = index;
						markCheckpoint();
						pushFlagged(srcPile, dstPile, srcIndex, false);
						Slot src = piles[srcPile];
						int rest;
						if ((rest = src.count - 1) > 0)
						{
							if (src.start >= rest)
							{
								pushColumn(srcPile, 1);
							}
						}
						undoStep(true);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks piles 2 to 8 for a same-suit run from rank 13 down to 1 as their last 13 cards above
	 * start; since only 13 cards are examined and a mismatch resets the count, all 13 must match
	 * in order. The first such run is moved onto pile 1.
	 */
	protected final boolean hasCompleteSuit(int unused1, int unused2,
			int unused3)
	{
		for (int i = 0; i < 7; i++)
		{
			Slot slot = piles[i + 2];
			int count = slot.count;
			if (count - slot.start >= 13)
			{
				int expectRank = 13;
				int startIdx = count - 13;
				int suit = (slot.cards[startIdx] & 0x30) >> 4;
				for (int k = count - 13; k < count; k++)
				{
					int rank = 15 & slot.cards[k];
					int cardSuit = (slot.cards[k] & 0x30) >> 4;
					if (rank != expectRank || cardSuit != suit)
					{
						expectRank = 13;
					}
					if (rank == expectRank && cardSuit == suit)
					{
						expectRank--;
					}
					if (expectRank == 0)
					{
						moveCards(i + 2, 1, 13, true, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * False outside play; otherwise true when piles from to from + span - 1 hold at least need
	 * cards together.
	 */
	protected final boolean hasCards(int need, int from, int span)
	{
		if (!isPlaying())
		{
			return false;
		}
		int total = 0;
		for (int i = 0; i < span; i++)
		{
			total += piles[from + i].count;
		}
		if (total < need)
		{
			return false;
		}
		return true;
	}

	/**
	 * The subclass hook runs first; the display hears about the change only during play.
	 */
	private void notifyPile(int pile, boolean flag)
	{
		onPileChanged(pile, flag);
		if (isPlaying())
		{
			display.onSceneEvent(pile, piles[pile].count);
		}
	}

	/**
	 * Reads bit 4096 of display.lastTick.
	 */
	protected static boolean isCompact(int unused)
	{
		return (display.lastTick & 4096) > 0;
	}

	protected abstract void onGameStart();

	protected abstract void onScrollKey(int dx, int dy);

	protected abstract void onAction();

	protected void onSelect()
	{
		onAction();
	}

	protected void onFire()
	{
	}

	protected void onPress(int action)
	{
	}

	protected void paintOverlay(Graphics graphics)
	{
	}

	/**
	 * By default, auto-finish happens only on the stronger test, and only when isAutoFinishReady
	 * agrees.
	 */
	protected boolean canAutoFinish(boolean flag)
	{
		if (flag)
		{
			return isAutoFinishReady();
		}
		return false;
	}

	protected boolean isAutoFinishReady()
	{
		return false;
	}

	/**
	 * Returns 0 or a state that tick and startGame log as a state change; 5 keeps the moves it
	 * recorded, and 10 makes startGame deal again.
	 */
	protected abstract int nextMove();

	public abstract void onDeal(int p0, int p1);

	protected abstract void onChanged();

	protected void onPileChanged(int pile, boolean flag)
	{
	}

	public static int getState()
	{
		return Scene.state;
	}
}
