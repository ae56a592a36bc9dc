/*
 * Keeps a mini-game's save and settings records, a four-state flow and an optional in-game dialog,
 * and hands input and painting to subclass hooks chosen by the current state. States 1 and 3 are
 * driven by handleSelect and getMenuCount, while states 2 and 4 are driven by handleInput, render
 * and handlePointer; an open dialog takes over all three. Subclasses ask for transitions with
 * goBack and startGame, which only take effect on the next handleInput call. They bank points with
 * reportResult, which the host collects through takeScore. Static helpers supply the border
 * sprites, a 28-bit random number and 8-bit fixed-point arithmetic.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBase {

	/**
	 * Flow state: 1 and 3 are served by handleSelect, 2 and 4 by handleInput; it starts at 1, and
	 * onRestart returns it there.
	 */
	protected int state;
	private byte[] saveData;
	private byte[] settingsData;
	/**
	 * 1 requests a step back and 2 a step forward; goBack and startGame set it, and handleInput
	 * clears it when it acts on it.
	 */
	private int pendingAction;
	/**
	 * Two accumulators filled by reportResult, with the boolean choosing which one; takeScore
	 * drains them.
	 */
	private int scoreGain;
	private int extraGain;
	protected DialogScreen menu;
	/**
	 * Only toggleDialog sets this true, and only in state 4; while it is true, the menu receives
	 * keys, painting and pointer events.
	 */
	private boolean dialogOpen;
	private static Random random = new Random();
	private static Sprite[] borderTiles;
	private static Sprite[] borderTilesSmall;
	private static GameBase instance;

	/**
	 * Lazily creates the single instance as a GameMenuScreen; after resetInstance, the next call
	 * builds a new one.
	 */
	public static GameBase getInstance() {
		if (instance == null) {
			instance = new GameMenuScreen();
		}
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	public GameBase() {
		// Either record may be null when nothing was stored, which hasSavedGame and the stream
		// openers check for.
		saveData = Resources.loadRecord("GAME_SAVE");
		settingsData = Resources.loadRecord("GAME_SETS");
		state = 1;
	}

	public final void saveAll() {
		// The game save record is skipped in local play, but settings are written on every call.
		if (!DCLonely.localPlay) {
			Resources.saveRecord("GAME_SAVE", saveData);
		}
		Resources.saveRecord("GAME_SETS", settingsData);
	}

	/**
	 * State 1 offers a fixed 34 entries; state 3 asks the subclass; other states have no list.
	 */
	public final int getMenuCount() {
		if (state == 3) {
			return getMenuSize();
		}
		if (state == 1) {
			return 34;
		}
		return 0;
	}

	/**
	 * The subclass hook runs first, then picking the last entry (index 33 in state 1) advances
	 * state 1 to 2, or state 3 to 4.
	 */
	public final void handleSelect(int i) {
		if (state == 1) {
			onSelectOpen();
			if (i == getMenuCount() - 1) {
				state = 2;
				return;
			}
		} else if (state == 3) {
			onSelectMove(i);
			if (i == getMenuCount() - 1) {
				state = 4;
			}
		}
	}

	/**
	 * Returns 0 when nothing changes. Otherwise it returns a transition code: 1 for going to state
	 * 2 (from the dialog, or on a back request in state 2), 2 for state 2 to 3, 3 for state 4 to
	 * 1, and 4 for state 4 to 2.
	 */
	public final int handleInput(int i) {
		if (dialogOpen) {
			GameMidlet.skipTick = true;
			int[] result;
			if ((result = menu.update(i)) != null) {
				// Item id 100 is the close entry that buildMenu adds.
				if (result[1] == 100) {
					toggleDialog(false);
				} else if (result[1] == 102) {
					// Effects and music both follow option 4, then music restarts under the new
					// setting.
					Resources.setEffectsEnabled(menu.optionValue(4));
					Resources.setMusicEnabled(menu.optionValue(4));
					Resources.playMusic(65545, 1);
				} else {
					// A result id of 1, or id 13 with a first value of 0, closes the dialog and
					// leaves to state 2; every other result goes to onResult.
					if (result[1] == 1 || result[0] == 0 && result[1] == 13) {
						dialogOpen = false;
						state = 2;
						return 1;
					}
					onResult(result);
				}
			}
		} else if (state == 2) {
			// The pending request is handled before the subclass update, so a request made during
			// one call takes effect on the next.
			if (pendingAction == 1) {
				pendingAction = 0;
				state = 2;
				return 1;
			}
			if (pendingAction == 2) {
				pendingAction = 0;
				state = 3;
				return 2;
			}
			updateAfterInput(i);
		} else if (state == 4) {
			if (pendingAction == 1) {
				pendingAction = 0;
				state = 1;
				return 3;
			}
			if (pendingAction == 2) {
				pendingAction = 0;
				state = 2;
				return 4;
			}
			updateAfterKey(i);
		}
		return 0;
	}

	public final void render(Graphics graphics) {
		if (dialogOpen) {
			renderBackground(graphics);
			// Subtraction binds tighter than the shift, so this centres the dialog: a 240-wide
			// display and a 200-wide screen give x = 20.
			int x = Resources.displayWidth() - GameScreen.screenWidth >> 1;
			int y = Resources.displayHeight() - GameScreen.screenHeight >> 1;
			DialogScreen.fillGradient(graphics, x, y, GameScreen.screenWidth, 
				GameScreen.screenHeight, 10397814, 12632627, 4);
			drawFrame(graphics, x, y, GameScreen.screenWidth, 
				GameScreen.screenHeight, 0);
			menu.refresh();
			menu.paint(graphics, x, y);
			return;
		}
		if (state == 2) {
			renderMenu(graphics);
			return;
		}
		if (state == 4) {
			renderResult(graphics);
		}
	}

	public final void handlePointer(int x, int y) {
		// Input is registered before any dispatch, and an event type of 3 also registers a
		// release.
		Resources.registerInput(y);
		if (x == 3) {
			Resources.registerRelease(y);
		}
		if (dialogOpen) {
			menu.handleKey(y, x);
			return;
		}
		if (state == 2) {
			onPointerDown(x, y);
			return;
		}
		if (state == 4) {
			onPointerDrag(x, y);
		}
	}

	public void forwardAction(int a, int b, int c) {
		if (dialogOpen) {
			menu.handlePointer(a, b, c);
		}
	}

	/**
	 * Returns the chosen accumulator and zeroes it, so each point is handed out once.
	 */
	public final int takeScore(boolean z) {
		int score;
		if (z) {
			score = scoreGain;
			scoreGain = 0;
		} else {
			score = extraGain;
			extraGain = 0;
		}
		return score;
	}

	/**
	 * Requires that getInstance has already created the instance.
	 */
	public static int lookupValue(int i) {
		return instance.getCellValue(i);
	}

	public static int randomInt() {
		// Masking to the low 28 bits gives a non-negative value from 0 to 268435455, even when
		// nextInt is negative.
		return random.nextInt() & 268435455;
	}

	public static void loadSprites() {
		// Loads only once. drawFrame and borderSize depend on this having run.
		if (borderTiles == null) {
			borderTiles = new Sprite[10];
			borderTilesSmall = new Sprite[8];
			borderTiles[0] = new Sprite(Sprite.loadImage(262207), false);
			borderTiles[1] = new Sprite(Sprite.loadImage(262205), false);
			borderTiles[2] = new Sprite(Sprite.loadImage(262204), false);
			borderTiles[3] = new Sprite(Sprite.loadImage(262202), false);
			borderTiles[4] = new Sprite(Sprite.loadImage(262201), false);
			borderTiles[5] = new Sprite(Sprite.loadImage(262199), false);
			borderTiles[6] = new Sprite(Sprite.loadImage(262198), false);
			borderTiles[7] = new Sprite(Sprite.loadImage(262197), false);
			borderTiles[8] = new Sprite(Sprite.loadImage(262196), false);
			borderTiles[9] = new Sprite(Sprite.loadImage(262194), false);
			borderTilesSmall[0] = new Sprite(Sprite.loadImage(262193), false);
			borderTilesSmall[1] = new Sprite(Sprite.loadImage(262191), false);
			borderTilesSmall[2] = new Sprite(Sprite.loadImage(262190), false);
			borderTilesSmall[3] = new Sprite(Sprite.loadImage(262188), false);
			borderTilesSmall[4] = new Sprite(Sprite.loadImage(262187), false);
			borderTilesSmall[5] = new Sprite(Sprite.loadImage(262185), false);
			borderTilesSmall[6] = new Sprite(Sprite.loadImage(262184), false);
			borderTilesSmall[7] = new Sprite(Sprite.loadImage(262183), false);
		}
	}

	// Draws a tiled border around the given rectangle; style bits 4 and 8 add a pointer tile
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
		// Any non-zero style uses the larger tile set; style 0 uses the small one.
		Sprite[] tiles = style != 0 ? borderTiles : borderTilesSmall;
		// The frame is padded by tiles[0]'s width on each side and by tiles[2]'s height above and
		// below: with x = 50, width = 100 and an 8-pixel tile, left is 42 and fullW is 116.
		int left = x - tiles[0].getWidth();
		int top = y - tiles[2].getHeight();
		int fullW = width + (tiles[0].getWidth() << 1);
		int fullH = height + (tiles[2].getHeight() << 1);
		tiles[6].draw(graphics, left, top);
		tiles[7].draw(graphics, left + fullW, top);
		tiles[4].draw(graphics, left, top + fullH);
		tiles[5].draw(graphics, left + fullW, top + fullH);
		int innerLeft = left + tiles[6].getWidth();
		int innerRight = left + fullW - tiles[7].getWidth();
		// The clip keeps the repeated edge tiles between the corners, so the last tile is cut off
		// rather than drawn over a corner.
		graphics.setClip(innerLeft, top, innerRight - innerLeft, fullH);
		for (int xi = innerLeft; xi < innerRight; xi += tiles[2].getWidth()) {
			tiles[2].draw(graphics, xi, top);
			tiles[3].draw(graphics, xi, top + fullH);
		}
		int innerTop = top + tiles[6].getHeight();
		int innerBottom = top + fullH - tiles[4].getHeight();
		graphics.setClip(left, innerTop, fullW, innerBottom - innerTop);
		for (int yi = innerTop; yi < innerBottom; yi += tiles[1].getHeight()) {
			tiles[1].draw(graphics, left, yi);
			tiles[0].draw(graphics, left + fullW, yi);
		}
		// The clip is reset to the whole display, not to whatever clip the caller had set.
		graphics.setClip(0, 0, Resources.displayWidth(), Resources.displayHeight());
		// Bit 4 returns early, so when both bits are set only tiles[9] is drawn.
		if ((style & 4) == 4) {
			tiles[9].draw(graphics, innerLeft + 20, top + fullH);
			return;
		}
		if ((style & 8) == 8) {
			tiles[8].draw(graphics, innerRight - 20, top + fullH);
		}
	}

	protected final boolean hasSavedGame() {
		if (saveData != null) {
			return true;
		}
		return false;
	}

	protected final DataInputStream openSaveStream() {
		if (saveData != null) {
			ByteArrayInputStream stream = new ByteArrayInputStream(saveData);
			return new DataInputStream(stream);
		}
		return null;
	}

	protected final DataInputStream openSettingsStream() {
		if (settingsData != null) {
			ByteArrayInputStream stream = new ByteArrayInputStream(settingsData);
			return new DataInputStream(stream);
		}
		return null;
	}

	protected final void setSettings(byte[] settings) {
		settingsData = settings;
	}

	protected final void setSave(byte[] save) {
		saveData = save;
	}

	public final int getState() {
		return state;
	}

	protected final void goBack() {
		// Only recorded here; handleInput performs the transition on its next call in state 2 or
		// 4.
		pendingAction = 1;
	}

	protected final void startGame() {
		pendingAction = 2;
	}

	protected final void reportResult(int i, boolean z) {
		if (z) {
			scoreGain += i;
			return;
		}
		extraGain += i;
	}

	public void toggleDialog(boolean open) {
		// Has no effect outside state 4; closing also resets the soft keys to the single key 9
		// that onSetup installs.
		if (state == 4) {
			dialogOpen = open;
			if (dialogOpen) {
				menu.activate();
				return;
			}
			Resources.clearSoftKeys();
			Resources.addSoftKey(9, 0);
		}
	}

	public abstract void onResult(int[] result);

	public abstract int getMenuSize();

	public abstract void onSelectMove(int index);

	public abstract void onSelectOpen();

	public abstract int updateAfterInput(int input);

	public abstract int updateAfterKey(int key);

	public abstract void renderResult(Graphics graphics);

	public abstract void renderMenu(Graphics graphics);

	public abstract void onPointerDrag(int x, int y);

	public abstract void onPointerDown(int x, int y);

	public abstract void onEnterState();

	public abstract void onLeaveState();

	public abstract void onMenuShown(DialogScreen dialog, int id);

	public abstract void onMenuHidden(DialogScreen dialog, int id);

	public abstract void onBoardChanged(int[] values, DialogScreen dialog);

	public void renderBackground(Graphics graphics) {
		DialogScreen.fillGradient(graphics, 0, 0, Resources.displayWidth(), 
			Resources.displayHeight(), 11890982, 9913351, 4);
	}

	public void onSetup() {
		Resources.addSoftKey(9, 0);
	}

	public void buildMenu() {
		menu = new DialogScreen();
		menu.init(0, 20, 0);
		menu.setTitle(Resources.text(210), null, 1);
		// Id 100 is the item that handleInput treats as closing the dialog.
		menu.setIconItem(0, 0, Resources.text(199), GameScreen.sprites[256], 100);
		onMenuShown(menu, 7);
		menu.setSoftkey(0, 0);
		menu.setSoftkey(13, 1);
		GameScreen.addBackItem(menu);
		// Laid out at the same screen size that render centres on the display.
		menu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public abstract int getScore();

	protected abstract int getCellValue(int index);

	public final boolean isPlaying() {
		if (state == 2) {
			return true;
		}
		return false;
	}

	public abstract void onUpdate();

	public abstract void onShutdown();

	public void onPause() {
	}

	public void onRestart() {
		state = 1;
		Resources.text(298);
	}

	public static void reloadSprites() {
		// After a language change: the string pack and the game's soft-key labels follow it.
		Resources.text(298);
		GameMenuScreen.loadResourceImages();
	}

	public static int borderSize() {
		return borderTilesSmall[0].getWidth();
	}

	// Fixed-point helpers with 8 fractional bits
	public static final int multiply(int x, int y) {
		// The product is formed first and then shifted, so 1.5 (384) times 2.0 (512) gives 768,
		// which is 3.0; products beyond int range wrap before the shift.
		return x * y >> 8;
	}

	public static final int fromFixed(int x) {
		// Negative values are negated, shifted and negated back so they round toward zero: -384
		// gives -1, whereas -384 >> 8 would give -2.
		if (x < 0) {
			return -(-x >> 8);
		}
		return x >> 8;
	}

	public static final int toFixed(int x) {
		// Mirrors fromFixed's sign handling.
		if (x < 0) {
			return -(-x << 8);
		}
		return x << 8;
	}
}
