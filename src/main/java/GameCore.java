/*
 * Runs a card-puzzle game through a main controller built on GameBase. update() loads in phases:
 * the save record, then the stage objects, then images, then dialogs. Only after that can stages
 * be chosen from a dialog-driven menu and played through tick(), onKey() and render(). The stage
 * objects, GameBoard statics and the dialogs in menus share state with this controller. Progress
 * is stored as a fixed binary record (saveState/loadState), and a single stage's board is stored
 * separately (saveStage/loadStage). A stage can run as a scripted sequence of Step objects that
 * the player walks forwards and backwards through.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends GameBase {
    /** 关卡列表 */
	private GameBoard[] stages;
	/**
	 * Index into stages for the active stage, 0 to 12. It is -1 while the resume entry of the
	 * stage menu is focused; buildStageMenu and selectStage set that value.
	 */
	private int currentStage;

	/** 运行模式 */
	private int mode;

	/** 下次更新屏幕 */
	private boolean dirty;

	/** 累积时间 */
	private int elapsed;

	/** 连续无消息时间 */
	private int idleTicks;

	/**
	 * Set by command 59 in onCommand. The next resetGame then finishes the stage through
	 * finishStage(true) instead of rebuilding the stage menu, as long as loadStageData succeeds.
	 */
	private boolean exitRequested;

	/** 暂停标记 */
	public static boolean paused = false;

	/** 保存标记 */
	private boolean pendingSave;

	/** 关卡标记 */
	private static int[] stageFlags;
	/** 分数 */
	public static int score;

	/** 已载入关卡 */
	private Vector stageList;

	/** 初始化阶段 */
	private int phase;
	/** 当前阶段步骤 */
	private int phaseStep;
	
	/**
	 * Soft-menu commands offered by rebuildMenu in state 4 while step mode 1 is active; 58 marks
	 * the stage as completed.
	 */
	private static final int[] stageSoftKeysA = {
		58
	};
	/**
	 * Soft-menu commands offered in state 4 outside step mode; 59 and 60 both leave the stage, and
	 * only 59 discards it unconditionally.
	 */
	private static final int[] stageSoftKeysB = {
		59, 60
	};

	/** 主菜单项 */
	private static final int[] menuLabelIds = {
		10, 62, 63, 65
	};

	/** 菜单宿主 */
	private Dialog menuTarget;
	/**
	 * Dialog that receives the panel-set line from updateInfoText and cycleOption, always written
	 * at slot infoBase.
	 */
	private Dialog infoMenu;
	private int menuBase;
	/**
	 * Item slot in infoMenu that is overwritten on each update, so the line is replaced rather
	 * than appended.
	 */
	private int infoBase;
	/** 菜单对象 */
	private Dialog[] menus;

	/** 关卡步骤 */
	private Step[] steps;
	/** 当前步骤 */
	private int stepIndex;
	/** 目标步骤 */
	private int stepCounter;
	/**
	 * Kind of the step that is entered, copied from the step in enterStep. Kind 2 queues board
	 * moves and kind 3 waits for onStepEvent; tick uses kinds 1 and 2 to decide whether the step
	 * is idling.
	 */
	private int stepKind;
	/**
	 * Opened by onStepEvent when a kind 3 step's trigger arrives; tick consumes it once by
	 * clearing it and advancing stepCounter.
	 */
	private boolean stepGate;
	/**
	 * True while the current step has nothing left to show. While it holds, tick adds each delta
	 * to idleTicks and advances once more than 1500 units have built up.
	 */
	private boolean stepHold;

	/** 当前关卡菜单对象 */
	private Dialog currentMenu;
	/** 步骤序号文字 */
	private String progressText;
	/** 方向键支持 */
	private int arrowFlags;
	
	/** 每项：关卡标记下标、(未使用)、初始标记 */
	private static final int[][] stageTable = {
		{0, 19, 18}, 
		{5, 34, 0}, 
		{1, 4, 0}, 
		{3, 8, 0}, 
		{6, 130, 2}, 
		{7, 2, 2}, 
		{4, 128, 128}, 
		{10, 16, 0}
	};
	/**
	 * Paired with unlockBonuses and indexed by upgradeLevel. At level 0, a required value of 3 or
	 * more returns 98 and moves to level 1; at level 1, 7 or more returns 99; level 2 returns
	 * nothing more.
	 */
	private static final int[] unlockThresholds = {3, 7};
	private static final int[] unlockBonuses = {98, 99};
	/**
	 * Ranges 0 to 2 and is persisted. From 1, cycleOption offers the last panel-set label; at 2,
	 * buildStageMenu lists stage id 12.
	 */
	private int upgradeLevel;
	/** 关卡解锁状态 */
	private int unlockMask;
	
	/**
	 * Persisted counter whose set-bit count drives level in evaluateProgress. For example, level 0
	 * rises once cnt has 3 bits set, and level 1 once it has 6.
	 */
	public int cnt;
	public int level;
	
	static
	{
		int[][] labelTable = {{1, 74, 75, 76}, {2, 77, 78, 79}, {4, 80, 81, 82}, {8, 83, 84, 85}, {16, 86, 87, 88},
				{32, 89, 90, 91}, {128, 92, 93, 94}, {256, 95, 96, 97}};
	}
	
	/**
	 * Sizes stageFlags for the 13 stage ids and ORs in the third column of stageTable. For
	 * example, the row {6, 130, 2} sets bit 2 in stageFlags[6]. Phase 0 makes the first update()
	 * call read the save record, which may overwrite these defaults.
	 */
	public GameCore() {
		initTexts();
		stageFlags = new int[13];
		for (int i = 0; i < stageTable.length; ++i) {
			int stageId = stageTable[i][0];
			stageFlags[stageId] |= stageTable[i][2];
		}
		score = 0;
		stageList = new Vector();
		phase = 0;
	}
	
	/** 注册软键命令 1000 与 1001 */
	private static void initTexts() {
		ScreenUtil.setCommand(1000, 66, ScreenUtil.getResource(65565), 0);
		ScreenUtil.setCommand(1001, 199, ScreenUtil.getResource(65581), 0);
	}
	
	/**
	 * Static, so it blocks saveState and saveStage for every GameCore instance at once.
	 */
	public static boolean disabled = false;
	/**
	 * Writes 13 shorts of stage flags, then the panel-set byte, the score, the current stage, the
	 * upgrade byte, and the unlock, cnt and level ints. That totals 44 bytes, stored in snapshot.
	 * loadState reads the same order, so both must change together. Shorts keep only the low 16
	 * bits, which still round-trips currentStage -1. On failure, or when disabled, snapshot is
	 * left untouched and false is returned.
	 */
	public final boolean saveState() {
		if (disabled) {
			return false;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (int i = 0; i < 13; ++i) {
				dos.writeShort(stageFlags[i]);
			}
			dos.writeByte(Ui.panelSet);
			dos.writeShort(score);
			dos.writeShort(currentStage);
			dos.writeByte(upgradeLevel);
			dos.writeInt(unlockMask);

			dos.writeInt(cnt);
			dos.writeInt(level);
			dos.close();
			snapshot = bos.toByteArray();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Mirrors saveState field for field from openSave. The panel set is reduced modulo 3 to keep
	 * it in range. If the record is short, the fields already read stay overwritten, the
	 * IOException is swallowed and false is returned.
	 */
	private boolean loadState() {
		boolean result = false;
		DataInputStream dis = null;
		if ((dis = openSave()) != null) {
			try {
				for (int i = 0; i < 13; ++i) {
					stageFlags[i] = dis.readShort();
				}
				Ui.panelSet = dis.readByte() % 3;
				score = dis.readShort();
				currentStage = dis.readShort();
				upgradeLevel = dis.readByte();
				unlockMask = dis.readInt();

				cnt = dis.readInt();
				level = dis.readInt();
				dis.close();
				result = true;
			} catch (IOException e) {
			}
		}
		return result;
	}
	
	/**
	 * Drops the buffer saveStage produces.
	 */
	public final void clearSaveCache() {
		saveData = null;
	}
	
	/**
	 * Refreshes the stage and gives up unless the board reports ready. It then writes the stage id
	 * and the number of non-empty piles. Each non-empty pile follows as index, card count, suit,
	 * then one byte per card, and the stage's own state comes last. For example, piles 0 and 3
	 * holding 2 and 1 cards give count 2, then [0,2,s,c,c] and [3,1,s,c]. loadStage reads exactly
	 * count card bytes, so getCards must return count values.
	 */
	private boolean saveStage() {
		if (disabled) {
			return false;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		stages[currentStage].refresh();
		if (! GameBoard.isReady()) {
			return false;
		}

		try {
			dos.writeByte(currentStage);
			// record stacks and cards
			Pile[] piles = GameBoard.piles;
			int pileCount = 0;
			for (int i = 0; i < piles.length; ++i) {
				if (piles[i].count > 0) {
					++pileCount;
				}
			}

			dos.writeByte(pileCount);
			for (int i = 0; i < piles.length; ++i) {
				int unitCount = 0;
				if ((unitCount = piles[i].count) > 0) {
					dos.writeByte(i);
					dos.writeByte(unitCount);
					dos.writeByte(piles[i].suit);
					int[] units = piles[i].getCards();
					for (int j = 0; j < units.length; ++j) {
						dos.writeByte(units[j]);
					}
				}
			}
			stages[currentStage].writeState(dos);

			dos.close();
			saveData = bos.toByteArray();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Parses the layout saveStage writes from openStream, rebuilding each stored pile with its
	 * original index in units. A stage id of -1 applies nothing and returns false. Restoring
	 * switches currentStage and runs loadStageData(false), which may set an unlock bit and save,
	 * so callers that only peek keep and restore currentStage. If the stage's own state fails to
	 * read, the stage is cleared again and false is returned.
	 */
	private boolean loadStage() {
		boolean result = false;
		DataInputStream dis;
		if ((dis = openStream()) != null) {
			try {
				byte stageId = dis.readByte();
				byte pileCount = dis.readByte();
				int[] units = new int[pileCount];
				Pile[] piles = new Pile[pileCount];
				for (int i = 0; i < pileCount; ++i) {
					units[i] = dis.readByte();
					byte unitCount = dis.readByte();
					piles[i] = new Pile();
					piles[i].setKind(dis.readByte());
					for (int j = 0; j < unitCount; ++j) {
						piles[i].add(dis.readByte());
					}
				}

				if (stageId != -1) {
					currentStage = stageId;
					loadStageData(false);
					GameBoard stage = stages[stageId];
					stage.clearState();
					stage.restore(units, piles);
					try {
						stage.readState(dis);
						result = true;
					} catch (IOException e) {
						stage.clearState();
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Resets game state.
	 */
	public final synchronized void resetGame() {
		// Setting stageList to null makes phase 1 skip initStage, so the existing stages array
		// survives while update() reruns the loading phases. buildStageMenu runs first and needs
		// both menus and stages to already exist.
		super.resetGame();
		if (exitRequested) {
			if (loadStageData(false)) {
				finishStage(true);
				return;
			}
			exitRequested = false;
		}
		paused = false;
		buildStageMenu();
		stageList = null;
		phaseStep = 0;
		phase = 0;
		setMenu(0);
		dirty = true;
	}
	/**
	 * Gets game state ID.
	 * @return game state ID
	 */
	public final int getGameId() {
		return 34;
	}
	/**
	 * Each call does one unit of loading and advances phase when the phase's count is reached.
	 * Phase 0 takes 1 call, phase 1 takes 14 (13 stages plus assembly), phase 2 takes 8 images,
	 * phase 3 takes 5 panel images, and phase 4 takes 5 calls. That is 33 calls in all. In phase
	 * 4, step 0 initializes Ui, step 1 initializes GameBoard and step 3 builds the dialogs, so
	 * dialogs exist only after GameBoard is set up.
	 */
	public final synchronized void update() {
		boolean finished = true;
		switch (phase) {
		case 0:
			loadState();
			break;
		case 1:
			if (stageList != null) {
				initStage(phaseStep);
			}
			++phaseStep;
			finished = phaseStep == 14;
			break;
		case 2:
			Ui.loadImage(phaseStep++);
			finished = phaseStep == 8;
			break;
		case 3:
			Ui.loadPanelImage(phaseStep++);
			finished = phaseStep == 5;
			break;
		case 4:
			switch (phaseStep++) {
			case 0:
				Ui.initialize();
				break;
			case 1:
				GameBoard.init();
				break;
			case 3:
				buildMenus();
			}
			finished = phaseStep == 5;
			break;
		default:
		}
		if (finished) {
			phaseStep = 0;
			++phase;
		}
	}
	/**
	 * Steps 0 to 12 create stages into stageList, and an id with no stage adds nothing. Step 13
	 * fills the stages array by each stage's own id rather than by creation order, so any slot no
	 * stage claims stays null.
	 */
	private void initStage(int id) {
		if (id == 0) {
			GameBoard.attach(this);
		}
		if (id < 13) {
			GameBoard stage = null;
			if ((stage = createStage(id)) != null) {
				stageList.addElement(stage);
			}
		} else {
			stages = new GameBoard[13];
			for (int i = 0; i < stageList.size(); ++i) {
				GameBoard stage = (GameBoard) stageList.elementAt(i);
				int stageId = stage.id;
				stages[stageId] = stage;

			}
		}
	}
	/**
	 * Also used by tick to replace a stage whose recycle flag is set; ids outside 0 to 12 yield
	 * null.
	 */
	private static GameBoard createStage(int id) {
		switch (id) {
		case 0:
			return new IntroStage();
		case 1:
			return new TitleStage();
		case 2:
			return new OptionsStage();
		case 3:
			return new PokerPuzzleLevel();
		case 4:
			return new ShuffleLevel();
		case 5:
			return new LevelStage();			
		case 6:
			return new PauseStage();
		case 7:
			return new ResultStage();
		case 8:
			return new BonusStage();
		case 9:
			return new CreditsStage();
		case 10:
			return new RewardStage();
		case 11:
			return new ShopStage();
		case 12:
			return new EndStage();
		}
		return null;
	}

	/**
	 * Advances game time.
	 * @param timeslice time interval
	 */
	public final synchronized int advanceTime(int timeslice) {
		// In mode 0, a selection change recorded by handleKey is applied here through selectStage,
		// once per change. An action result whose first value is 1 means the entry was activated
		// and runs onSelect. Other modes only animate their dialog.
		elapsed += timeslice;
		Dialog menu;
		if ((menu = menus[mode]) != null) {
			if (mode == 0) {
				if (menuDirty) {
					selectStage(menus[0].selection);
					menuDirty = false;
				}
				int[] code;
				if ((code = menus[0].action(timeslice)) != null && 
						code[0] == 1) {
					onSelect();
				}
			} else {
				menu.action(timeslice);
			}
		}
		
		return 0;
	}
	/**
	 * Refills menus[1] in place and omits entry 65 when levelCleared is true. It pads with blanks
	 * up to 5 slots so entries from an earlier, longer build are overwritten. For example,
	 * levelCleared gives 3 items and 2 blanks.
	 */
	private void buildMainMenu(boolean levelCleared) {
		ScreenUtil.screenWidth();
		ScreenUtil.screenHeight();
		int itemCount = 0;
		int i;
		for (i = 0; i < menuLabelIds.length; ++i) {
			if (levelCleared && menuLabelIds[i] == 65) {
				continue;
			}
			String label = ScreenUtil.getText(menuLabelIds[i]);
			menus[1].addItem(itemCount++, 0, label, (Image[]) null, 
					menuLabelIds[i]);
		}
		while (itemCount < 5) {
			menus[1].addBlank(itemCount++);
		}
		menus[1].setPosition(GameScreen.centerX, GameScreen.centerY);
		menus[1].setFocus(0);
	}
	/**
	 * Dialog slots: 0 is the stage list, 1 is the in-stage main menu, 2 is the information box, 4
	 * is the step message box, and 3 is set up here with nothing else using it. This must run
	 * after stages are assembled, because buildStageMenu reads them.
	 */
	private void buildMenus() {
		menus = new Dialog[5];
		ScreenUtil.screenWidth();
		ScreenUtil.screenHeight();
		int xAnchor = GameScreen.centerX, yAnchor = GameScreen.centerY;
		int itemCount = 0;
		int i;
		menus[1] = new Dialog();
		menus[1].setSize(0, 5, 0);
		menus[1].setTitle(ScreenUtil.getText(61), (Image) null, 1);
		for (i = 0; i < menuLabelIds.length; ++i) {
			String label = ScreenUtil.getText(menuLabelIds[i]);
			menus[1].addItem(itemCount++, 0, label, (Image[]) null, menuLabelIds[i]);
		}
		menus[1].setRange(0, 0);
		menus[1].setRange(5, 1);
		menus[1].setPosition(xAnchor, yAnchor);
		
		menus[3] = new Dialog();
		menus[3].setSize(0, 12, 0);
		menus[3].setRange(0, 0);
		menus[3].setRange(5, 1);
		menus[3].setPosition(xAnchor, yAnchor);

		menus[2] = new Dialog();
		menus[2].setSize(2, 1, 0);
		menus[2].setTitle(ScreenUtil.getText(61), (Image) null, 1);
		menus[2].setRange(5, 1);
		menus[2].setPosition(xAnchor, yAnchor);

		menus[4] = new Dialog();
		menus[4].setSize(2, 1, 0);
		menus[4].setPosition(ScreenUtil.screenWidth(), 
				50 * ScreenUtil.screenHeight() / 100);

		buildStageMenu();
		
	}
	/**
	 * The usable area is the screen less 8 pixels of width and 4 pixels plus the soft-key bar of
	 * height. Entries are an optional resume item with action -1, then each existing stage with
	 * its index as action. Stage id 12 is hidden until upgradeLevel reaches 2. The dialog is as
	 * wide as the widest text plus 8, capped at the usable width.
	 */
	private void buildStageMenu() {
		int w = ScreenUtil.screenWidth(),
			h = ScreenUtil.screenHeight();
		int width = w, height = h;
		width -= 8;
		height -= 4 + ScreenUtil.softKeyHeight();
		
		// create menu object
		menus[0] = new Dialog();
		menus[0].setSize(0, 14, 1);
		
		// add title bar
		String titleBar = ScreenUtil.getText(55);
		int dialogWidth = Ui.max(0, Ui.stringWidth2(titleBar, 1));
		menus[0].setTitle(titleBar, (Image) null, 1);
		
		// add items
		String string;
		int i, index = 0, current = 0;
		if (canContinue()) {
			// add resume item
			string = ScreenUtil.getText(56);
			dialogWidth = Ui.max(dialogWidth, Ui.stringWidth2(string, 0));
			menus[0].addItem(index++, 0, string, (Image[]) null, -1);
		}
		for (i = 0; i < 13; ++i) {
			if (stages[i] == null || stages[i].id == 12 && upgradeLevel < 2) {
				continue;
			}
			if (stages[i].id == currentStage) {
				current = index;
			}
			string = stages[i].title;
			dialogWidth = Ui.max(dialogWidth, Ui.stringWidth2(string, 0));
			menus[0].addItem(index++, 0, string, (Image[]) null, i);
		}
		
		dialogWidth = Ui.min(width, dialogWidth + 8);
		menus[0].setRange(0, 0);
		menus[0].setRange(13, 1);
		menus[0].setPosition(dialogWidth, 45 * height / 100);
		// Focus goes to the resume item when one exists, otherwise to the active stage's entry.
		// currentStage becomes -1 below so it matches the focused resume item.
		menus[0].setFocus(canContinue() ? 0 : current);
		if (canContinue()) {
			currentStage = -1;
		}
	}
	/**
	 * Sets menu mode.
	 * @param mode menu mode
	 */
	private void setMenu(int mode) {
		// Out-of-range modes are ignored, so mode keeps its previous value.
		if (mode < 0 || mode >= 5) {
			return;
		}
		this.mode = mode;
		if (menus[this.mode] != null) {
			menus[this.mode].show();
		}
	}

	/**
	 * Maps a main-menu action id to text: 10 gives text 9, 62 gives the active stage's own text
	 * and 63 gives text 64. Any other id leaves the message empty. The text goes into slot 0 of
	 * menus[2], which is then re-positioned by its own size.
	 */
	private void showMessage(int info) {
		String message = "";
		switch (info) {
		case 10:
			message = ScreenUtil.getText(9);
			break;
		case 62:
			message = ScreenUtil.getText(stages[currentStage].textId);
			break;
		case 63:
			message = ScreenUtil.getText(64);
			break;
		}
		Dialog menu = menus[2];
		menu.addItem(0, 1, message, (Image[]) null, 0);
		menu.setPosition(menu.width, menu.height);
	}
	/**
	 * Paints graphics.
	 * @param gc graphics context
	 */
	public final synchronized void paint(Graphics gc) {
		// The background is rebuilt only when dirty. The menu is then drawn centered horizontally
		// and resting on the soft-key bar.
		if (paused) {
			return;
		}
		Dialog menu;
		if (dirty) {
			prepareFrame();
			paintBackground(gc);
			dirty = false;
		}
		if ((menu = menus[mode]) != null) {
			int left = 0, top = 0;
			int width = ScreenUtil.screenWidth();
			int height = ScreenUtil.screenHeight();
			left = (width - menu.width) / 2;
			top = height - ScreenUtil.softKeyHeight() - 0 - menu.height;

			Ui.fillRectColor(gc, left, top, menu.width, menu.height, 0xbbaa66);
			menu.draw(gc, left, top);
		}
	}
	/**
	 * Paints background image.
	 * @param gc graphics context
	 */
	public final synchronized void paintBackground(Graphics gc) {
		/** 画背景 */
		ScreenUtil.drawScreen(gc, Ui.getBuffer(), 0, 0, 0);
		gc.setClip(0, 0, ScreenUtil.screenWidth(), ScreenUtil.screenHeight());
	}
	/**
	 * For a real stage, the board is placed at x 4 and y 55/200 of the screen height, so a
	 * 320-pixel screen gives 88. For the resume entry (-1), the saved stage is loaded only to
	 * preview it, and currentStage is put back to -1 afterwards. The result is drawn into Ui's
	 * off-screen buffer, which paintBackground copies to the screen.
	 */
	private void prepareFrame() {
		if (stages == null) {
			return;
		}
		Pile[] piles = GameBoard.piles;
		GameBoard.setLocked(true);
		
		if (currentStage >= 0) {
			int offsetX = 4;
			int offsetY = 55 * ScreenUtil.screenHeight() / 200;
			stages[currentStage].setOffset(offsetX, offsetY);
			stages[currentStage].layout();
			stages[currentStage].attachPile(GameBoard.piles[0], true);
		} else {
			int tmp = currentStage;
			if (canContinue()) {
				if (loadStage()) {
					stages[currentStage].refresh();
					for (int i = 0; i < piles.length; ++i) {
						piles[i].setKind(piles[i].count);
					}
				}
			}
			currentStage = tmp;
		}
		
		Graphics target = Ui.getBuffer().getGraphics();
		paintAll(target);
	}
	private static void paintAll(Graphics target) {
		Ui.drawBackground(target);
		Pile[] piles = GameBoard.piles;
		int i;
		for (i = 0; i < piles.length; ++i) {
			Ui.drawUnitSprite(target, piles[i], false);
		}
	}
	/**
	 * Handles key events.
	 * @param type key event type
	 * @param param key ordinal
	 */
	public final synchronized void handleKey(int type, int param) {
		// Soft-key events reach only the stage menu, and type 3 key 13 cancels through
		// finishStage(false). In mode 0, a moved selection sets menuDirty instead of switching
		// stage here. advanceTime then applies it, which keeps the stage change inside the timed
		// update.
		int prevItem, nextItem;
		if (isSoftKeyEvent(type, param)) {
			if (mode != 0) {
				return;
			}
		} else {
			if (type == 3) {
				if (param == 13) {
					finishStage(false);
				}
				return;
			}
			if (menus[mode] == null) {
				return;
			}
			if (mode == 0) {
				prevItem = menus[0].selection;
				menus[0].handleKey(param, type);
				nextItem = menus[0].selection;
				if (nextItem != prevItem) {
					menuDirty = true;
					return;
				}
				return;
			}
		}
		menus[mode].handleKey(param, type);
	}
	
	/**
	 * Resume entry: restores the saved stage and confirms. Otherwise, any saved board is loaded
	 * and committed to GameBoard before currentStage is restored. The stage's steps are loaded
	 * only while its 0x40 completion flag is clear.
	 */
	private void onSelect () {

		if (currentStage == -1) {
			boolean restored = false;
			if ((restored = loadStage())) {
				finishStage(true);
			}
		} else {
			if (canContinue()) {
				int tmp = currentStage;
				if (loadStage()) GameBoard.commitState();
				currentStage = tmp;
			}
			if (loadStageData(! GameCore.hasFlag(currentStage, 0x40))) {
				finishStage(true);
			}
		}
		
	}

	/** 关卡选取标识 */
	private boolean menuDirty = false;

	/**
	 * Turns a menu position into a stage id by counting non-null stages, after giving position 0
	 * to the resume item when one exists. For example, with resume present and all 13 stages
	 * present, position 3 becomes 2 and selects stage 2.
	 */
	private void selectStage(int index) {
		if (canContinue() && index == 0) {
			currentStage = -1;
		} else {
			if (canContinue()) {
				--index;
			}
			for (int i = 0; i < 13; ++i) {
				if (stages[i] != null) {
					if (index == 0) {
						currentStage = i;
						break;
					}
					--index;
				}
			}
		}
		dirty = true;
		Ui.playSound(4);
	}
	/**
	 * Success saves the progress record before confirming exit; failure cancels. Both paths clear
	 * the exit request and the pause flag.
	 */
	private void finishStage(boolean alright) {
		if (alright) {
			saveState();
			confirmExit();
		} else {
			cancelExit();
		}
		exitRequested = false;
		paused = false;
	}
	/**
	 * Sets default screen state.
	 */
	public final synchronized void showDefault() {
		// Resolves to step mode 1 when steps are loaded, otherwise to mode 0.
		setState(-1);
	}
	/**
	 * Gets maximum number of iconic menu items.
	 * @return menu item count
	 */
	public final int getMaxItems() {
		// The 20 matches the slot count rebuildMenu pads menuTarget to.
		return 20 + Ui.barIconCount;
	}
	/**
	 * Loads game state images.
	 * @param index state ID
	 */
	public final synchronized void onAction(int index) {
		// Indices below 19 load images. The next barIconCount indices are ignored, and the one
		// after them updates the frame size. For example, with 3 bar icons, index 22 becomes 0
		// after both subtractions.
		if (index < 19) {
			Ui.loadImage(index);
			return;
		}
		index -= 19;
		if (index < Ui.barIconCount) {
			return;
		}
		index -= Ui.barIconCount;
		switch (index) {
		case 0:
			Ui.updateFrameSize(true);
			break;
		}
	}
	/**
	 * Unloads resources when game is paused.
	 */
	public final synchronized void onPause() {
		Ui.releaseImages();
	}
	/**
	 * Ticks game times.
	 * @param deltaTime delta time
	 */
	public final synchronized int tick(int deltaTime) {
		// The stage's command is taken before mode handling and acted on at the end, even after
		// mode changes. In mode 4, activating entry 65 stores the board in pendingSave, loads the
		// stage's steps and enters step mode. Other entries open the information box.
		elapsed += deltaTime;
		
		// update stage
		GameBoard core = stages[currentStage];
		int command = 0;
		command = core.applyDelta(deltaTime);
		if (mode == 2) {
			menus[2].action(deltaTime);
		} else if (mode == 4) {
			int[] code;
			if ((code = menus[1].action(deltaTime)) != null && 
					code[0] == 1) {
				if (code[1] == 65) {
					pendingSave = saveStage();
					if (! loadStageData(true)) {
						returnToMenu();
					} else {
						setState(1);
					}
				} else {
					showMessage(code[1]);				// show information
					setState(2);
				}
				menus[1].setFocus(0);
			}
		} else if (mode == 1) {
			menus[4].action(deltaTime);
			// stepCounter is the target step and stepIndex the one shown; whenever they differ,
			// steps are entered until they match.
			if (stepKind == 3 && stepGate) {
				stepGate = false;
				++stepCounter;
			}
			if (idleTicks > 1500) {
				stepHold = false;
				idleTicks = 0;
				++stepCounter;
			}
			if (stepCounter != stepIndex) {
				core.refresh();
				// Running past the last step sets the stage's 0x40 completion flag and saves, but
				// only the first time.
				if (stepCounter >= steps.length) {
					if (! hasFlag(currentStage, 0x40)) {
						stageFlags[currentStage] |= 0x40;
						saveState();
					}
					finishStageFlow();
					return 0;
				} else if (stepCounter < stepIndex) {
					// Going backwards lands on the nearest counted step, or step 0. Replay then
					// restarts from -1 so each earlier step's board changes are reapplied. For
					// example, index 5 with target 4, where step 4 is uncounted and step 3
					// counted, gives target 3 and enters steps 0 to 3.
					while (stepCounter > 0 && ! steps[stepCounter].counted) {
						--stepCounter;
					}
				}
				if (stepCounter != stepIndex) {
					if (stepCounter < stepIndex) {
						stepIndex = -1;
					}
					do {
						++stepIndex;
						core.refresh();
						enterStep();
					} while (stepCounter != stepIndex);
				}
			} else {
				// Decides whether the step has finished presenting itself. Kind 1 idles once it
				// has no message and Ui shows none, kind 2 once Ui shows no messages, and other
				// kinds never idle.
				switch (stepKind) {
				case 1:
					stepHold = steps[stepIndex].messageId == -1 && ! Ui.hasMessages();
					break;
				case 2:
					stepHold = ! Ui.hasMessages();
					break;
				default:
					stepHold = false;
				}
				if (stepHold) {
					idleTicks += deltaTime;
				} else {
					idleTicks = 0;
				}
			}
		}
		
		// Command 11 leaves the stage, first replacing the stage object if it asks to be recycled.
		// Command 10 pauses only in mode 0, and command 12 refreshes the soft keys.
		if (command == 11) {
			if (stages[currentStage].recycle) {
				stages[currentStage] = createStage(currentStage);
			}
			returnToMenu();
		} else if (command == 10 && mode == 0) {
			setPausedState(true);
		} else if (command == 12) {
			refreshMenu();
		}

		return 0;
	}

	/**
	 * Renders screen.
	 * @param gc graphics context
	 */
	public final synchronized void render(Graphics gc) {
		// Step mode passes alpha 32, or 33 for kind 3 steps, to the stage draw and 255 otherwise.
		// In step mode, the message box follows the board's vertical offset and is shown only
		// while that offset is on screen. It gets extra fill of half the soft-key height and is
		// drawn 10 pixels lower. The information and main menus stay centered.
		int width = 0, height = 0;
		/** 暂存变数 */
		width = ScreenUtil.screenWidth();
		height = ScreenUtil.screenHeight();
		int alpha;
		if (mode == 1) {
			alpha = 32;
			if (stepKind == 3) {
				alpha = 33;
			}
		} else {
			alpha = 255;
		}
		stages[currentStage].draw(gc, dirty, alpha);
		dirty = false;
		Dialog menu = null;
		int left = 0;
		int top = -1;
		int margin = 0;
		int fillColor = 0xb2b74e;
		if (mode == 2) {
			/** 画出文字讯息 */
			menu = menus[2];
		} else if (mode == 4) {
			menu = menus[1];
		} else if (mode == 1 && currentMenu != null) {
			if ((top = Ui.toInt(GameBoard.boardOffset)) < height) {
				menu = currentMenu;
				fillColor = 0xbbaa66;
			}
			margin = 50 * ScreenUtil.softKeyHeight() / 100;
		}
		if (menu != null) {
			int menuWidth = menu.width;
			int menuHeight = menu.height;
			if (top < 0) {
				left = (width - menuWidth) / 2;
				top = (height - menuHeight) / 2;
			}
			Ui.fillRectColor(gc, left, top, menuWidth, menuHeight + margin,
					fillColor);
			if (mode == 1 && menu != null) {
				menu.draw(gc, left, top + 10);
			} else {
				menu.draw(gc, left, top);
			}
		}
		if (mode == 1 && menu != null && progressText != null) {
			// draw step indicate text
			int stringWidth = Ui.stringWidth2(progressText, 1);
			// Right-aligns the step counter 14 pixels in from the screen edge.
			int xPos = width - stringWidth - 2 - 7 - 5;
			int yPos = Ui.toInt(GameBoard.boardOffset) + 0;
			Ui.drawShadowText(gc, progressText, xPos, yPos, 1);
			
			// draw arrows
			if (! Ui.hasMessages() && GameBoard.showArrows != 0) {
				// Arrow offset cycles 0 to 4 pixels every 1250 time units; for example, elapsed
				// 1600 gives 6 % 5 = 1. Bit 1 draws the left arrow and bit 2 the right.
				int delta = elapsed / 250 % 5;
				int y = yPos + (Ui.getFontHeight(1) - 11) / 2;
				if ((arrowFlags & 0x1) > 0) {
					Ui.drawMarker(gc, xPos - (9 + delta), y, false);
				}
				if ((arrowFlags & 0x2) > 0) {
					Ui.drawMarker(gc, xPos + (stringWidth + 2 + delta), y, true);
				}
			}
		}
	}

	/**
	 * When steps were entered from the in-stage menu, the board stored at that moment is restored
	 * and the main menu reopens. Otherwise the stage reloads without steps and returns to mode 0.
	 */
	private void finishStageFlow() {

		if (pendingSave) {
			if (! loadStage()) {
				returnToMenu();
			} else {
				stages[currentStage].refresh();
				setState(4);
			}
			pendingSave = false;
			return;
		}
		if (! loadStageData(false)) {
			returnToMenu();
		}
		setState(0);
	}
	/**
	 * -1 picks mode 1 if steps are loaded, else 0. Mode 3 and out-of-range values change nothing
	 * but still mark the screen dirty.
	 */
	private void setState(int state) {
		if (state == -1) {
			state = steps != null ? 1 : 0;
		}
		if (state >= 0 && state < 5) {
			this.mode = state;
			switch (this.mode) {
			case 0:
			case 1:
				refreshMenu();
				break;
			case 2:
				menus[2].show();
				break;
			case 4:
				menus[1].show();
			}
		}
		dirty = true;
	}
	/**
	 * Only acts in GameBase states 2 and 4. In state 4, soft screen 9 is set unless in mode 0 with
	 * a move count of 4 to 8. The select key becomes command 1000 in mode 0 with a ready board, or
	 * 1001 in mode 1 once a step has been entered; both are registered in initTexts.
	 */
	private void refreshMenu() {
		ScreenUtil.reset();
		int state = this.state;
		if (state == 2) {
			Dialog menu;
			if ((menu = menus[mode]) != null) {
				menu.show();
			}
		} else if (state == 4) {
			switch (mode) {
			case 0:
			case 1:
				if (mode != 0 || GameBoard.getMoveCount() < 4 || GameBoard.getMoveCount() > 8) {
					ScreenUtil.setScreen(9, 0);
				}
				int keySelect = 1;
				if (mode == 0 && GameBoard.isReady()) {
					keySelect = 1000;
				} else if (mode == 1 && stepIndex != -1) {
					keySelect = 1001;
				}
				ScreenUtil.setScreen(keySelect, 0);
				break;
			case 2:
				menus[2].show();
				break;
			case 4:
				menus[1].show();
			}
		}
	}
	/**
	 * Step 0 unlocks and clears the board, and a step carrying piles replaces the board. Kind 2
	 * queues its moves, kind 3 finishes the board, and the resulting option (2 by default, 1 or 0)
	 * is passed to attachMenu. currentMenu changes only for steps with a message, and a step
	 * without one attaches null.
	 */
	private void enterStep() {
		GameBoard stage = stages[currentStage];
		Step step = steps[stepIndex];
		int option = 2;
		
		if (stepIndex == 0) {
			GameBoard.setLocked(false);
			GameBoard.clearAll();
		}
		
		if (step.piles != null) {
			stage.restore(step.ids, step.piles);
		}
		
		stepKind = step.kind;
		stepHold = false;
		switch (stepKind) {
		case 2:
			GameBoard.enqueue(500, 0);
			int[] stepIds = steps[stepIndex].stepIds;
			for (int i = 0; i < stepIds.length; ++i) {
				GameBoard.addStep(stepIds[i]);
			}
			GameBoard.commit();
			option = 1;
			break;
		case 3:
			GameBoard.finish();
			option = 0;
			break;
		}

		Dialog menu = null;
		if (step.messageId != -1) {
			menu = menus[4];
			menu.addItem(0, 1, step.text, (Image[]) null, 0);
			menu.setPosition(menu.width, menu.height);
			menu.show();
			// Counts only counted steps. For example, counted flags [yes, no, yes, yes] at index 2
			// give total 3 and serial 2, so the text reads "2/3".
			int total = 0, serial = 0;
			for (int i = 0; i < steps.length; ++i) {
				if (! steps[i].counted) {
					continue;
				}
				++total;
				if (i <= stepIndex) {
					++serial;
				}
			}
			progressText = new StringBuffer().append(serial).append("/").
					append(total).toString();

			// The first step gets only the right arrow (2), the last only the left (1) and middle
			// steps both (3).
			arrowFlags = (stepIndex > 0 ? 1 : 0) + (stepIndex < steps.length - 1 ? 2 : 0);
			
			currentMenu = menu;
		}
		stage.attachMenu(menu, option);
		refreshMenu();
		dirty = true;
	}
	/**
	 * Bound to soft command 1001. Leaving a kind 3 step also skips any kind 3 steps directly after
	 * it. For example, kinds [1,3,3,3,2] at index 1 move the target to 4.
	 */
	private void nextStep() {
		boolean rewindCondition = steps[stepIndex].kind == 3;
		++stepCounter;
		if (rewindCondition) {
			while (stepCounter < steps.length && 
					steps[stepCounter].kind == 3) {
				++stepCounter;
			}
		}
		stepHold = false;
		refreshMenu();
	}
	/**
	 * Leaves the stage through the parent's exit confirmation.
	 */
	private void returnToMenu() {
		confirmExit();
	}
	/**
	 * Always discards the loaded steps and step display. With update set, it reads the stage's
	 * step list from its save slot and resets the step counters; a read failure leaves steps null.
	 * Any exception, including a currentStage of -1, returns false. A plain load, with update
	 * false, sets the stage's bit in unlockMask once and saves; for example, stage 3 sets bit 8.
	 */
	private boolean loadStageData(boolean update) {
		try {
			DataInputStream dis;
			steps = null;
			progressText = null;
			currentMenu = null;
			if (update) {
				if ((dis = ScreenUtil.openStream(stages[currentStage].saveSlot)) != null) {
					try {
						steps = Step.readAll(dis);
						stepIndex = -1;
						stepCounter = 0;
						stepGate = false;
					} catch (IOException e) {
					} finally {
						try {
							dis.close();
						} catch (Exception e) {
						}
					}
				}
			}
			if (stages[currentStage] == null) {
				return false;
			}
			stages[currentStage].clearState();
			int fakeMask = (1 << currentStage);
			if (! update && (unlockMask | fakeMask) != unlockMask) {
				unlockMask |= fakeMask;
				saveState();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Handles key actions.
	 * @param type event type
	 * @param param event param, i.e. key ordinal
	 */
	public final synchronized void onKey(int type, int param) {
		// Key 9 of type 3 pauses, unless the board is ready and the game is already paused. Types
		// 0 and 2 become actions. In mode 1, actions 53 and 54 step forward and 52 steps back but
		// not below 0, while kind 3 steps pass keys to the stage.
		GameBoard.update();
		if (type == 3 && param == 9 && (! GameBoard.isReady() || ! paused)) {
			setPausedState(true);
			return;
		}
		GameBoard stage = stages[currentStage];
		
		boolean confirmed = type == 3 && param == 5;
		if (mode == 2) {

			if (confirmed) {
				setState(4);
				return;
			}
			menus[2].handleKey(param, type);
			return;
		} else if (mode == 4) {
			if (confirmed) {
				setState(-1);
				return;
			}
			menus[1].handleKey(param, type);
			return;
		} else if (type != 0 && type != 2) {
			if (type == 3) {
				if (param == 1000 && GameBoard.isReady() && ! paused) {
					// A move count of 3 leaves entry 65 out of the main menu.
					buildMainMenu(GameBoard.getMoveCount() == 3);
					setState(4);
					return;
				}
				if (mode == 1) {
					if (param == 1001) {
						nextStep();
						return;
					}
				} else if (param == 1) {
					stage.refresh();
				}
			}
		} else {
			int action = ScreenUtil.keyToAction(param);
			if (mode == 0) {
				stage.onKey(action, param);
			} else if (mode == 1) {
				if (stepKind == 3) {
					stage.onKey(action, param);
				} else {
					if (action == 53 || action == 54) {
						++stepCounter;
					} else if (action == 52 && stepCounter > 0) {
						--stepCounter;
					} else {
						menus[4].handleKey(param, type);
						dirty = true;
					}
				}
			}
		}
	}
	/**
	 * Counts type 3 keys 0 and 1, and type 0 keys mapping to action 53, as soft keys.
	 */
	private static boolean isSoftKeyEvent(int type, int param) {
		if (type == 3 && (param == 0 || 
				param == 1) || type == 0 && 
				ScreenUtil.keyToAction(param) == 53) {
			return true;
		}
		return false;
	}
	/**
	 * Only a kind 3 step in step mode listens. A matching event opens the gate for any message
	 * when the argument is 0, or only for message 0 when it is 1; any other match closes it.
	 */
	public final void onStepEvent(int type, int message) {
		if (mode == 1 && stepKind == 3) {
			if (type == steps[stepIndex].trigger) {
				int target = steps[stepIndex].argument;
				stepGate = target == 0 || target == 1 && message == 0; 
			}
		}
	}
	/**
	 * In state 4, a move count of 8 refuses the pause before the parent is told. Outside step
	 * mode, a ready board is saved so the resume entry can restore it. Pausing rebuilds the soft
	 * menu, and resuming refreshes the soft keys.
	 */
	public final synchronized void setPausedState(boolean pauseFlag) {
		if (pauseFlag) {
			if (state == 4) {
				if (GameBoard.getMoveCount() == 8) {
					return;
				}
				GameBoard.pauseBoard();
				if (mode != 1 && GameBoard.isReady()) {
					saveStage();
				}
			}
			rebuildMenu();
		}
		super.setPausedState(pauseFlag);
		if (! pauseFlag) refreshMenu();
		dirty = true;
	}
	/**
	 * rebuildMenu and onCommand write to and focus this dialog, so it must be set before the first
	 * pause.
	 */
	public final synchronized void setMenuTarget(Dialog menu, int base) {
		menuTarget = menu;
		menuBase = base;
	}
	/**
	 * Fills menuTarget from menuBase and skips empty labels. Commands 59 and 60 appear only for a
	 * real, ready stage, and not while the main menu or information box is up in state 4. Blanks
	 * then pad to slot 20.
	 */
	private void rebuildMenu() {
		int[] softKeys = new int[0];
		if (state == 4) {
			softKeys = mode == 1 ? stageSoftKeysA : stageSoftKeysB;
		}
		int index = menuBase;
		int i;
		for (i = 0; i < softKeys.length; ++i) {
			String label;
			if ((label = ScreenUtil.getText(softKeys[i])) == null || 
					label.length() <= 0) {
				continue;
			}
			int key = softKeys[i];
			// 59 / 60 仅在关卡可用时显示
			if (currentStage >= 0 && GameBoard.isReady() && (state != 4 || mode != 2 && mode != 4)
					|| key != 59 && key != 60) {
				menuTarget.addItem(index++, 0, label, (Image[]) null, key);
			}
		}
		while (index < 20) {
			menuTarget.addBlank(index++);
		}
		menuTarget.setPosition(menuTarget.width, menuTarget.height);
		menuTarget.setFocus(0);
	}
	/**
	 * Only activation results, with a first value of 1, act. Command 58 marks the stage completed
	 * and leaves the step flow. Command 59 discards and sets exitRequested for resetGame to
	 * finish. Command 60 discards except in step mode.
	 */
	public final void onCommand(int[] result) {
		setPausedState(false);
		menuTarget.setFocus(0);
		if (result[0] != 1) {
			return;
		}
		boolean discard;
		switch (result[1]) {
		case 58:
			stageFlags[currentStage] |= 0x40;
			saveState();
			finishStageFlow();
			return;
		case 59:
			paused = true;
			exitRequested = true;
			discard = true;
			break;
		case 60:
			paused = true;
			discard = mode != 1;
			break;
		default:
			return;
		}
		GameBoard.exitStage(discard);
	}
	public final synchronized void setInfoMenu(Dialog menu, int base) {
		infoMenu = menu;
		infoBase = base;
		// Reloads the record so the panel set shown is the stored one.
		loadState();
		updateInfoText();
	}
	
	/**
	 * Fills text 67 with the label of the current panel set and writes it into the infoBase slot.
	 */
	private void updateInfoText() {
		String[] labels = Ui.getLabels();

		String text = ScreenUtil.formatText(ScreenUtil.getText(67), 
							new String[] { labels[Ui.panelSet] });

		infoMenu.addItem(infoBase, 0, text, (Image[]) null, 0);
		infoMenu.setPosition(GameScreen.centerX, GameScreen.centerY);
	}
	/**
	 * Command [1, 0] advances the panel set. While upgradeLevel is 0, the last label is excluded
	 * when there is more than one. For example, 3 labels cycle 0, 1, 0. The new set is saved and
	 * its 5 panel images are loaded at once.
	 */
	public final synchronized void cycleOption(int[] command, Dialog menu) {
		Dialog target = menu;
		if (command[0] == 1 && command[1] == 0) {
			String[] labels = Ui.getLabels();
			int stageCount;
			if ((stageCount = labels.length) > 1 && upgradeLevel < 1) {
				--stageCount;
			}
			Ui.panelSet = (Ui.panelSet + 1) % stageCount;
			String text = ScreenUtil.formatText(ScreenUtil.getText(67), new String[] { labels[Ui.panelSet] });
			infoMenu.addItem(infoBase, 0, text, (Image[]) null, 0);
			target.setPosition(target.width, target.height);
			target.setFocus(infoBase);
			saveState();
			// precache images
			for (int i = 0; i < 5; ++i) {
				Ui.loadPanelImage(i);
			}
			dirty = true;
		}
	}
	/**
	 * True only when every bit of flag is set for the stage.
	 */
	public static boolean hasFlag(int stageId, int flag) {
		if ((stageFlags[stageId] & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * unlockMask becomes -1 once bits 0 to 11 are all set, with bit 12 ignored; for example,
	 * 0x0FFF yields 0. The -1 then stops that check from returning 0 again. Otherwise level rises
	 * when cnt has enough bits, returning 1; -1 means nothing changed.
	 */
	public final synchronized int evaluateProgress() {
		if (unlockMask != -1) {
			int mask = (unlockMask ^ 0x1FFF) & ~0x1000;
			if (mask == 0) {
				unlockMask = -1;
				saveState();
				return 0;
			}
		}
		if (Ui.bitCount(cnt) >= (level + 1) * 3) {
			++level;
			saveState();
			return 1;
		}
		
		return -1;
	}
	public final int getBonus(int required) {
		// Each upgrade returns a bonus once, refreshes the info line and saves.
		if (upgradeLevel < 2 && required >= unlockThresholds[upgradeLevel]) {
			int stageId = unlockBonuses[upgradeLevel];
			++upgradeLevel;
			updateInfoText();
			saveState();
			return stageId;
		}
		return -1;
	}
	
	public final void setDisabled(boolean value) {
		disabled = value;
	}
	
	public final void clearPending() {
		exitRequested = false;
	}
	/**
	 * Only the 0x40 completion bit is cleared, so the initial stageTable flags stay. upgradeLevel
	 * and the panel set are also kept.
	 */
	public final void resetProgress() {
		for (int i = 0; i < stageFlags.length; ++i) {
			stageFlags[i] &= ~0x40;
		}
		score = 0;
		unlockMask = 0;
		cnt = 0;
		level = 0;
		saveState();
	}
}
