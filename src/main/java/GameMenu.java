/*
 * Runs the front end around a set of 13 game scenes. A staged loader builds the scenes and the
 * panels one call at a time. A list then lets the player pick a scene or continue a saved game.
 * While a scene runs, an options menu, help text or a step-by-step tutorial can be laid over it.
 * The mode field chooses which panel gets updates, keys and painting, and changeMode and
 * updateMenu keep the soft keys in line with it. Progress is stored as one fixed-order record
 * after most changes, and a running game is stored separately as a slot snapshot followed by the
 * scene's own data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inherited calls resetGame, reset, refreshCommands, getState, finish, revert and the save
 * streams come from MathUtil. saveSlot passes its bytes to writeSlot while loadSlot reads from
 * openSave, so the two byte layouts must stay in step.
 */
public final class GameMenu extends MathUtil {

/**
 * Indexed by scene id 0 to 12 and filled at the end of loading stage 1; an entry is null where
 * createScene returned null, so the list and mapping loops skip null entries.
 */
private Scene[] scenes;

/** 当前场景的索引，-1 表示列表中的“继续”项。 */
private int sceneIndex;

/**
 * 面板模式：
 * 0=场景列表、1=教程步骤、2=说明文字、4=选项菜单
 */
private int mode;

/**
 * Set whenever the picture changes. paintScreen re-renders the chosen scene into the back buffer
 * only while it is true, and paintOverlay passes it to the scene's draw and then clears it.
 */
private boolean redraw;

/** 累计经过的时间（毫秒）。 */
private int elapsed;

/**
 * Milliseconds the current tutorial step has spent in an auto-advance state. It is reset to 0
 * whenever that state lapses, and updateScene moves to the next step once it exceeds 1500.
 */
private int holdTime;

/** 离开后需要重新载入当前场景。 */
private boolean pendingExit;

/**
 * 为 true 时不绘制屏幕。
 */
public static boolean paused = false;

/**
 * True when the options menu stored the running game before replaying the tutorial; afterAttempt
 * then restores that game instead of returning to the list.
 */
private boolean saveRequested;

/** 每个场景的标志位，存档时按 short 写入。 */
private static int[] flags;

/**
 * Stored as a short in the progress record, so values outside -32768..32767 do not come back
 * unchanged after a save and load.
 */
public static int score;

/**
 * Collects scenes built one per call in loading stage 1. resetGame sets it to null so a later pass
 * through that stage builds nothing, while reset gives it a fresh Vector so the scenes are built
 * again.
 */
private Vector pendingScenes;

/**
 * Sub-step within the current loading stage; updateLoading sets it back to 0 each time a stage
 * completes.
 */
private int step;
/**
 * Loading stage 0 to 4, one case each in updateLoading; values above 4 do no work.
 */
private int stage;
// --- 命令栏与选项菜单的文字编号 ---
private static final int[] idleKeys = {51};
private static final int[] menuKeys = {52, 53};
/**
 * The option ids are also the values the options menu returns when an item is chosen; 58 replays
 * the tutorial and is left out of the menu when Scene.getStage() is 3.
 */
private static final int[] optionKeys = {10, 55, 56, 58};

/**
 * Bar passed in by attachCommands; refreshCommands fills it from index commandOffset and pads it
 * with blanks up to index 19.
 */
private Menu commandBar;

/**
 * Panel given to startInfo; showInfo and onInfoCommand keep its item at infoIndex labelled with
 * the current language.
 */
private Menu infoBar;

/**
 * First bar index used for commands; set to 7 by attachCommands.
 */
private int commandOffset;
private int infoIndex;

/**
 * 各个面板：
 * [0]场景列表、[1]选项菜单、[2]说明文字、[4]教程步骤说明。
 */
private Menu[] panels;

/**
 * Tutorial steps read by loadEntries for the current scene. Null means no tutorial, which makes
 * changeMode(-1) fall back to the list.
 */
private Step[] entries; 

/**
 * Index of the step currently applied to the scene, -1 before the first; updateScene raises it one
 * step at a time until it equals stepIndex.
 */
private int entryIndex;
/**
 * Step requested by keys, timers or scene events; it can run ahead of or behind entryIndex until
 * updateScene catches up.
 */
private int stepIndex;

/**
 * Kind of the current step. Kind 1 auto-advances only when it has no text panel, kind 2 once
 * GameUtil.isBusy() is false, and kind 3 waits for a scene event; other kinds never time out.
 */
private int entryType;    
/**
 * Set by onSceneEvent when a waiting step's event arrives; updateScene clears it on its next call
 * and advances one step.
 */
private boolean pendingCheck;

/**
 * Whether holdTime is counting for the current step.
 */
private boolean timing;

/**
 * Panel holding the current step's text, or null when the step has none; paintOverlay draws it on
 * the scene's focus row.
 */
private Menu detailPanel;

/**
 * Text such as 2/3, giving how many entries with the done flag have been reached out of all
 * entries with that flag.
 */
private String progressText;

/** 步骤导航箭头：1=可向前，2=可向后。 */
private int navFlags;

/**
 * 各场景的初始标志：{场景索引, -, 标志位}。
 */
private static final int[][] unitTable = {
	{0, 19, 18},
	{5, 34, 0},
	{1, 4, 0},
	{3, 8, 0},
	{6, 130, 2},
	{7, 2, 2},
	{4, 128, 128},
	{10, 16, 0}
};

// 升级所需的数值及对应返回的编号
private static final int[] thresholds = {3, 7};

/**
 * Paired with thresholds by index: tryUpgrade returns rewards[i] when it raises the level from i
 * to i + 1.
 */
private static final int[] rewards = {66, 67};

/**
 * Ranges from 0 to 2. Level 1 makes the last language selectable in onInfoCommand, and level 2
 * lists scene 12 in buildPanels.
 */
private int upgradeLevel;
/**
 * Bit n is set once scene n has been entered through loadEntries(false). checkProgress replaces
 * the mask with -1 once every scene except 12 is set, so that reward fires only once.
 */
private int unlockMask;
/**
 * Saved and restored with the progress record and passed to GameUtil.statValue by checkProgress;
 * resetProgress zeroes it.
 */
int lastTick;
/**
 * Number of rewards checkProgress has granted; the next one needs statValue to reach (bonusCount +
 * 1) * 3.
 */
private int bonusCount;   
public static boolean hintShown = false;

/** 场景列表的选中项已改变，需要更新当前场景。 */
private boolean resetPending = false;


/** 菜单项共用的按钮图样。 */
private static Sprite[] buttonStyles;

/** 执行过退出类命令后不再播放声音。 */
private static boolean exitStarted = false;

    /**
     * Sets up state shared through static fields: flags start from unitTable, and each of the four
     * button sprites reuses one loaded frame twice, with a null third entry.
     */
    public GameMenu() {
        registerScenes();
        flags = new int[13];
        // Each row ORs its third column into the flags of the scene named in its first column; for
        // example, the row {4, 128, 128} sets bit 128 in flags[4].
        for (int i = 0; i < unitTable.length; i++) {
            int idx = unitTable[i][0];
            flags[idx] |= unitTable[i][2];
        }
        score = 0;

        pendingScenes = new Vector();

        stage = 0;

        buttonStyles = new Sprite[4];
        short[] btn0 = Sprite.load(131098);
        buttonStyles[0] = new Sprite(new short[][]{btn0, btn0, null}, false);
        short[] btn1 = Sprite.load(131106);
        buttonStyles[1] = new Sprite(new short[][]{btn1, btn1, null}, false);
        short[] btn2 = Sprite.load(131094);
        buttonStyles[2] = new Sprite(new short[][]{btn2, btn2, null}, false);
        short[] btn3 = Sprite.load(131120);
        buttonStyles[3] = new Sprite(new short[][]{btn3, btn3, null}, false);
    }

    /**
     * Registers soft-key ids with Navigator. handleSoftKey opens the options menu on 1000 and
     * advances the tutorial on 1001. reset calls this again.
     */
    private static void registerScenes() {
        Navigator.register(1000, 59, Navigator.text(65566), 0);
        Navigator.register(1001, 166, Navigator.text(65582), 0);
        Navigator.register(0, 154, null, 0);
        Navigator.register(13, 167, null, 2);
    }

/**
 * Writes the 44-byte progress record in this order: 13 flag shorts, the language byte, score and
 * sceneIndex as shorts, the upgrade byte, then unlockMask, lastTick and bonusCount as ints.
 * loadState must read the same order. Returns false only on IOException.
 */
public final boolean saveState() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    try {
        for (int i = 0; i < 13; i++) {
            dos.writeShort(flags[i]);
        }
        dos.writeByte(GameUtil.languageIndex);
        dos.writeShort(score);
        // sceneIndex is -1 while the continue item is selected; readShort in loadState gives -1
        // back.
        dos.writeShort(sceneIndex);
        dos.writeByte(upgradeLevel);
        dos.writeInt(unlockMask);
        dos.writeInt(lastTick);
        dos.writeInt(bonusCount);
        dos.close();
        writeSave(bos.toByteArray());
        return true;
    } catch (IOException ioe) {
        return false;
    }
}

/**
 * Reads the record written by saveState into the fields. Returns false when there is nothing to
 * open or a read fails; any field read before a failure keeps its new value.
 */
private boolean loadState() {
    DataInputStream dis = openLoad();
    if (dis == null) return false;
    boolean ok = false;
    try {
        for (int i = 0; i < 13; i++) {
            flags[i] = (int) dis.readShort();
        }
        // Brings the stored byte into the range of three languages; for example, a stored 4
        // becomes 1.
        GameUtil.languageIndex = dis.readByte() % 3;
        score = (int) dis.readShort();
        sceneIndex = (int) dis.readShort();
        upgradeLevel = dis.readByte();
        unlockMask = dis.readInt();
        lastTick = dis.readInt();
        bonusCount = dis.readInt();
        dis.close();
        ok = true;
    } catch (IOException e) {
        ok = false;
        try {
            dis.close();
        } catch (IOException ex) {}
    }
    return ok;
}
/**
 * Passes null to writeSlot, the same call saveSlot uses to store its snapshot.
 */
final void resetState() {
writeSlot(null);
}
/**
 * Snapshots the running game: the scene id, the number of non-empty slots, then for each such slot
 * its index, count, kind and one byte per value, followed by the scene's own data. Returns false
 * without writing when Scene.hasSave() is false, or on IOException.
 */
private boolean saveSlot() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // The scene's ready() is called before the hasSave test, including when nothing ends up
    // written.
    scenes[sceneIndex].ready();
    if (!Scene.hasSave()) {
        return false;
    }
    try {
        dos.writeByte(sceneIndex);
        Slot[] slots = Scene.slots;
        // Non-empty slots are counted first because the reader needs the number of slot records
        // before they begin.
        int nonEmpty = 0;
        for (int si = 0; si < slots.length; si++) {
            if (slots[si].count > 0) {
                nonEmpty++;
            }
        }
        dos.writeByte(nonEmpty);
        for (int si = 0; si < slots.length; si++) {
            if (slots[si].count <= 0) continue;
            dos.writeByte(si);
            // loadSlot reads exactly count values back, so getValues() must return count entries
            // or every later byte is misread.
            dos.writeByte(slots[si].count);
            dos.writeByte(slots[si].kind);
            int[] vals = slots[si].getValues();
            for (int vi = 0; vi < vals.length; vi++) {
                // Each value is cut to one signed byte, so only values in -128..127 come back
                // unchanged.
                dos.writeByte(vals[vi]);
            }
        }
        scenes[sceneIndex].save(dos);
        dos.close();
        byte[] result = bos.toByteArray();
        writeSlot(result);
        return true;
    } catch (IOException e) {
        return false;
    }
}

    /**
     * Restores a snapshot from saveSlot: sceneIndex becomes the saved scene, which receives the
     * rebuilt slots and the remaining bytes. Returns false if there is no snapshot, the stored
     * scene is -1, or a read fails; the stream is closed in every case.
     */
    private boolean loadSlot() {
        DataInputStream dis = openSave();
        if (dis == null) {
            return false;
        }
        try {
            int sceneId = dis.readByte();

            int slotCount = dis.readByte();
            int[] slotIds = new int[slotCount];
            Slot[] slotArr = new Slot[slotCount];

            // All slot records are read before the -1 check, so a record without a scene still has
            // to be well formed.
            for (int si = 0; si < slotCount; si++) {
                slotIds[si] = dis.readByte();
                byte cardCount = dis.readByte();
                slotArr[si] = new Slot();
                slotArr[si].setKind(dis.readByte());
                for (int ci = 0; ci < cardCount; ci++) {
                    slotArr[si].addValue(dis.readByte());
                }
            }

            // -1 表示没有可继续的存档
            if (sceneId == -1) {
                return false;
            }

            sceneIndex = sceneId;
            // loadEntries(false) clears the scene and records its unlock bit, which can write the
            // progress record along the way.
            loadEntries(false);
            Scene scene = scenes[sceneIndex];
            scene.clear();
            scene.setSlots(slotIds, slotArr);
            try {
                scene.load(dis);
            } catch (IOException e) {
                // A failed scene load clears the scene again so that no half-restored state is
                // left.
                scene.clear();
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * If handleEvent set pendingExit (command 52), this reloads the current scene and commits
     * before anything else; if that reload fails, it drops the request. Otherwise it rebuilds the
     * list, restarts the loader at stage 0 and shows the list in mode 0.
     */
    public final synchronized void resetGame() {
        super.resetGame();
        if (pendingExit) {
            if (loadEntries(false)) {
                commitOrRevert(true);
                return;
            }
            pendingExit = false;
        }
        paused = false;
        buildPanels();
        // With pendingScenes null, loading stage 1 leaves the existing scenes array in place
        // instead of building it again.
        pendingScenes = null;
        step = 0;
        stage = 0;
        mode = 0;
        if (panels[mode] != null) {
            panels[mode].show();
        }
        redraw = true;
    }

    /**
     * 分步载入：每次调用执行当前阶段的一步，阶段完成后进入下一阶段。
     */
    public final synchronized void updateLoading() {
        // The caller must keep calling until stage passes 4: 1 call for stage 0, 14 for stage 1, 8
        // for stage 2 and 5 each for stages 3 and 4, 33 calls in all. Later calls still raise
        // stage but do nothing.
        try {
        boolean done = true;
        switch (stage) {
            case 0:
                loadState();
                break;
            case 1:
                if (pendingScenes != null) {
                    if (step == 0) {
                        // Scene.init receives this menu before the first scene is created.
                        Scene.init(this);
                    }
                    // Steps 0 to 12 create one scene each. Step 13 places them into scenes by
                    // their own id, so a scene lands at its id whatever step created it.
                    if (step < 13) {
                        Scene scene = createScene(step);
                        if (scene != null) {
                            pendingScenes.addElement(scene);
                        }
                    } else {
                        scenes = new Scene[13];
                        for (int i = 0; i < pendingScenes.size(); i++) {
                            Scene s = (Scene) pendingScenes.elementAt(i);
                            scenes[s.id] = s;
                        }
                    }
                }
                step++;
                // 14 calls: 13 creations plus the array build.
                done = step == 14;
                break;
            case 2:
                GameUtil.runStep(step++);
                done = step == 8;
                break;
            case 3:
                GameUtil.runInit(step++);
                done = step == 5;
                break;
            case 4:
                // Steps 2 and 4 do nothing but still count, so stage 4 takes five calls.
                switch (step++) {
                    case 0: {
                        GameUtil.init();
                    }
                    break;
                    case 1: {
                        Scene.startLoad();
                    }
                    break;
                    case 3: {
                        panels = new Menu[6];
                        // These return values are discarded; the panel size comes from
                        // GameScreen.panelWidth and panelHeight.
                        Navigator.screenWidth();
                        Navigator.screenHeight();
                        int w = GameScreen.panelWidth;
                        int h = GameScreen.panelHeight;
                        int si = 0;
                        panels[1] = new Menu();
                        panels[1].setStyle(0, 5, 0);
                        panels[1].addTitle(Navigator.label(54), (Image) null, 1);
                        // Item i shows the label for optionKeys[i] and reports that id when
                        // chosen.
                        for (int i = 0; i < optionKeys.length; i++) {
                            String label = Navigator.label(optionKeys[i]);
                            int si1 = si;
                            si = si1 + 1;
                            panels[1].addItem(si1, 0, label, (Image[]) null, optionKeys[i]);
                        }
                        panels[1].setAlign(0, 0);
                        panels[1].setAlign(5, 1);
                        panels[1].layout(w, h);
                        panels[3] = new Menu();
                        panels[3].setStyle(0, 12, 0);
                        panels[3].setAlign(0, 0);
                        panels[3].setAlign(5, 1);
                        panels[3].layout(w, h);
                        panels[2] = new Menu();
                        panels[2].setStyle(2, 1, 0);
                        panels[2].addTitle(Navigator.label(54), (Image) null, 1);
                        panels[2].setAlign(5, 1);
                        panels[2].layout(w, h);
                        panels[4] = new Menu();
                        panels[4].setStyle(2, 1, 0);
                        // The tutorial text panel spans the full width and 35 percent of the
                        // screen height, for example 112 pixels on a 320-pixel-high screen.
                        panels[4].layout(Navigator.screenWidth(), 35 * Navigator.screenHeight() / 100);
                        // The scene list is built last because it reads the scenes created in
                        // stage 1.
                        buildPanels();
                    }
                    break;
                    default:
                        break;
                }
                done = step == 5;
                break;
            default:
                break;
        }
        if (done) {
            step = 0;
            stage++;
        }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Maps ids 0 to 12 to new scene objects and any other id to null; updateScene also calls it to
     * replace a finished scene.
     */
    private static Scene createScene(int id) {
        switch (id) {
            case 0:  return new TitleScene();
            case 1:  return new MapScene();
            case 2:  return new PyramidSolitaire();
            case 3:  return new BattleScene();
            case 4:  return new InventoryScene();
            case 5:  return new OptionsScene();
            case 6:  return new HelpScene();
            case 7:  return new SaveScene();
            case 8:  return new RankScene();
            case 9:  return new PileSolitaire();
            case 10: return new ResultScene();
            case 11: return new PauseScene();
            case 12: return new ExitScene();
            default: return null;
        }
    }

    /**
     * 场景列表模式下的更新：同步选中的场景，确认后载入该场景。
     */
    public final synchronized int advanceTime(int delta) {
        // The list cursor is mapped to a scene only when handleKey has flagged a change. Always
        // returns 0.
        try {
        int[] trigger;
        elapsed += delta;
        Menu panel = panels[mode];
        if (panel != null) {
            if (mode != 0) {
                panel.update(delta);
            } else {
                // With a continue item, cursor 0 means -1. Otherwise one is subtracted for that
                // item and the rest counts over non-null scenes; for example, cursor 3 with all
                // scenes present gives scene 2.
                if (resetPending) {
                    int cursor = panels[0].getCursor();
                    if (hasBack() && cursor == 0) {
                        sceneIndex = -1;
                    } else {
                        if (hasBack()) {
                            cursor--;
                        }
                        for (int i = 0; i < 13; i++) {
                            if (scenes[i] != null) {
                                if (cursor == 0) {
                                    sceneIndex = i;
                                    break;
                                }
                                cursor--;
                            }
                        }
                    }
                    redraw = true;
                    GameUtil.enterState(4);
                    resetPending = false;
                }
                trigger = panels[0].update(delta);
                // Only a result whose first element is 1 starts a scene.
                if (trigger != null && trigger[0] == 1) {
                    if (sceneIndex == -1) {
                        boolean ok = loadSlot();
                        if (ok) {
                            commitOrRevert(true);
                        }
                    } else {
                        // With a saved game present, loadSlot restores it (changing sceneIndex)
                        // and Scene.resume() is called. sceneIndex is then put back so the newly
                        // chosen scene is the one started.
                        if (hasBack()) {
                            int saved = sceneIndex;
                            boolean ok = loadSlot();
                            if (ok) {
                                Scene.resume();
                            }
                            sceneIndex = saved;
                        }
                        // Tutorial steps are loaded only while the scene lacks flag bit 64, which
                        // updateScene and handleEvent set once the tutorial is finished or
                        // skipped.
                        boolean ok = loadEntries(!hasFlag(sceneIndex, 64));
                        if (ok) {
                            commitOrRevert(true);
                        }
                    }
                }
            }
        }
        return 0;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Rebuilds the scene list: a title, an optional continue item reporting -1, then one item per
     * present scene reporting its index, with scene 12 hidden below upgrade level 2. The width
     * fits the widest text plus 8 within the screen width less 12; the height is 35 percent of the
     * screen height less 6 and the bar.
     */
    private void buildPanels() {
        int sw = Navigator.screenWidth();
        int sh = Navigator.screenHeight();
        int cw = sw;
        int ch = sh;
        cw -= 12;
        ch -= 6 + Navigator.barHeight();
        panels[0] = new Menu();
        panels[0].setStyle(0, 14, 1);
        String selKey = Navigator.label(49);
        int maxW = GameUtil.maxOf(0, GameUtil.textWidth(selKey, 1));
        panels[0].addTitle(selKey, (Image) null, 1);
        int si = hasBack() ? 1 : 0;
        int prevIdx = 0;
        if (hasBack()) {
            String backKey = Navigator.label(50);
            maxW = GameUtil.maxOf(maxW, GameUtil.textWidth(backKey, 0));
            panels[0].addItem(0, 0, backKey, (Image[]) null, -1);
        }
        for (int i = 0; i < 13; i++) {
            // 场景 12 要到升级等级 2 才出现
            if (scenes[i] != null && (scenes[i].id != 12 || upgradeLevel >= 2)) {
                // Remembers the list position of the current scene so it can be reselected when
                // there is no continue item.
                if (scenes[i].id == sceneIndex) {
                    prevIdx = si;
                }
                String label = scenes[i].title;
                maxW = GameUtil.maxOf(maxW, GameUtil.textWidth(label, 0));
                panels[0].addItem(si, 0, label, (Image[]) null, i);
                si++;
            }
        }
        int big = GameUtil.fit(cw, maxW + 8);
        panels[0].setAlign(0, 0);
        panels[0].setAlign(13, 1);
        panels[0].layout(big, ch * 35 / 100);
        panels[0].select(hasBack() ? 0 : prevIdx);
        // With a continue item, the cursor starts on it, so sceneIndex is set to match.
        if (hasBack()) {
            sceneIndex = -1;
        }
    }

    /**
     * 绘制场景列表画面：需要时先把所选场景画到后台缓冲，再在底部画出列表面板。
     */
    public final synchronized void paintScreen(Graphics g) {
        // Nothing is drawn while paused; handleEvent sets paused for commands 52 and 53.
        if (paused) {
        return;
        }
        try {
        Slot[] slots;
        int i;
        // The preview is rendered into the back buffer only while redraw is set. An exception here
        // leaves redraw true, so the next paint tries again.
        if (redraw) {
            try {
                if (scenes != null) {
                    slots = Scene.slots;
                    Scene.setLoading(true);
                    if (sceneIndex >= 0) {
                        int y = 0;
                        // The preview starts 32.5 percent down the screen at x 6, for example at y
                        // 104 on a 320-pixel screen.
                        y += Navigator.screenHeight() * 65 / 200;
                        scenes[sceneIndex].setPosition(6, y);
                        scenes[sceneIndex].layout();
                        scenes[sceneIndex].show(Scene.slots[0], true);
                    } else {
                        int saved = sceneIndex;
                        if (hasBack()) {
                            boolean ok = loadSlot();
                            if (ok) {
                                scenes[sceneIndex].ready();
                                for (i = 0; i < slots.length; i++) {
                                    slots[i].setKind(slots[i].count);
                                }
                            }
                        }
                        sceneIndex = saved;
                    }
                    Image buf = GameUtil.backBuffer();
                    Graphics bg = buf.getGraphics();
                    GameUtil.beginPaint(bg);
                    // Every slot is drawn to the back buffer, which paintBackground then copies to
                    // the screen.
                    for (Slot s : Scene.slots) {
                        GameUtil.drawSlot(bg, s, false);
                    }
                }
                paintBackground(g);
                redraw = false;
            } catch (Exception e) {
            }
        }
        Menu panel;
        if ((panel = panels[mode]) == null) {
            return;
        }
        int px = 0;
        int py = 0;
        // The list panel is centred horizontally and sits directly above the bottom bar.
        px = (Navigator.screenWidth() - panel.getWidth()) / 2;
        py = Navigator.screenHeight() - Navigator.barHeight()
                     - panel.getHeight();
        GameUtil.fillBox(g, px, py, panel.getWidth(), panel.getHeight(), 12298854);
        try {
            panel.draw(g, px, py);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("eror:").append("n").toString());
        }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Copies the back buffer to the screen origin and resets the clip to the full screen.
     */
    public final void paintBackground(Graphics g) {
        g.drawImage(GameUtil.backBuffer(), 0, 0, 0);
        g.setClip(0, 0, Navigator.screenWidth(), Navigator.screenHeight());
    }

    /**
     * 场景列表模式下的按键处理；列表选中项改变时标记需要更新场景。
     */
    public final synchronized void handleKey(int type, int code) {
        // Type-3 codes 0 and 1 and key action 53 go straight to the list in mode 0 without cursor
        // tracking, and are ignored in other modes. Type-3 code 13 reverts. Other keys go to the
        // list with cursor tracking in mode 0, or to the current panel otherwise.
        if ((type == 3) && (code == 0 || code == 1)
                || type == 0 && Navigator.keyAction(code) == 53) {
            if (mode != 0) {
                return;
            }
        } else {
            if (type == 3) {
                if (code == 13) {
                    commitOrRevert(false);
                }
                return;
            }
            if (panels[mode] == null) {
                return;
            }
            if (mode == 0) {
                int cursor = panels[0].getCursor();
                panels[0].onKey(code, type);
                // A moved cursor makes advanceTime remap the selection and redraw the preview.
                if (panels[0].getCursor() != cursor) {
                    resetPending = true;
                }
                return;
            }
        }
        panels[mode].onKey(code, type);
    }

    /**
     * A commit saves progress and calls finish; otherwise revert is called. In both cases the exit
     * request and the pause are cleared.
     */
    private void commitOrRevert(boolean commit) {
        if (commit) {
            saveState();
            finish();
        } else {
            revert();
        }
        pendingExit = false;
        paused = false;
    }

    /**
     * Returns to the tutorial if one is loaded, otherwise to the list.
     */
    public final synchronized void restart() {
        this.changeMode(-1);
    }

    /**
     * Matches the numbering in handleCommand: 19 loading steps, one id per sound and one restart
     * id, for example 25 ids for 5 sounds.
     */
    public final int getLength() {
        int len = 20;
        len += GameUtil.itemCount;
        return len;
    }

    /**
     * 命令编号：小于 19 为载入步骤，其后依次为播放的声音，再后为重新开始。
     */
    public final synchronized void handleCommand(int cmd) {
        // With 5 sounds, id 3 runs loading step 3, id 21 plays itemCodes[2] and id 24 restarts.
        // Any id at or past 19 + itemCount sets exitStarted, and sounds are not played after that.
        try {
        if (cmd < 19) {
            GameUtil.runStep(cmd);
        } else {
            cmd -= 19;
            if (cmd < GameUtil.itemCount) {
                if (!exitStarted) {
                    Navigator.play(GameUtil.itemCodes[cmd]);
                }
            } else {
                exitStarted = true;
                switch (cmd - GameUtil.itemCount) {
                case 0:
                    GameUtil.restartGame(true);
                    break;
                }
            }
        }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Drops the cached images, then preloads every entry of itemCodes.
     */
    public final void unloadImages() {
        try {
        GameUtil.clearImages();
        for (int i = 0; i < GameUtil.itemCount; i++) {
            Navigator.preload(GameUtil.itemCodes[i]);
        }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * 场景运行时的更新：处理选项菜单、教程步骤的推进，以及场景返回的事件。
     */
    public final synchronized int updateScene(int delta) {
        // Updates the scene first, then the panel for the current mode, then acts on the scene's
        // event: 11 replaces a done scene and finishes, 10 in mode 0 refreshes the commands, and
        // 12 refreshes the soft keys. Returns 0.
        try {
        int event;
        elapsed += delta;
        Scene scene = scenes[sceneIndex];
        event = scene.update(delta);
        if (mode == 2) {
            panels[2].update(delta);

        } else if (mode == 4) {
            Menu panel = panels[1];
            int[] r = panel.update(delta);
            if (r != null && r[0] == 1) {
                // Option 58 stores the running game, reloads the scene with its tutorial and
                // enters step mode; afterAttempt restores the stored game when the steps end.
                if (r[1] == 58) {
                    saveRequested = saveSlot();
                    boolean ok = loadEntries(true);
                    if (!ok) {
                        finish();
                    } else {
                        changeMode(1);
                    }
                } else {
                    String msg = "";
                    // Other options show a text in panel 2: 10 and 56 use fixed labels, 55 uses
                    // the current scene's help label, and any other id gives an empty text.
                    switch (r[1]) {
                    case 10:
                        msg = Navigator.label(9);
                        break;

                    case 55:
                        msg = Navigator.label(scenes[sceneIndex].helpId);

                        break;

                    case 56:
                        msg = Navigator.label(57);
                        break;
                    }
                    Menu p = panels[2];
                    p.addItem(0, 1, msg, (Image[]) null, 0);
                    p.layout(p.getWidth(), p.getHeight());
                    changeMode(2);
                }
                // The options cursor returns to the first item for the next time the menu opens.
                panels[1].select(0);
            }
        } else if (mode == 1) {
            Menu panel = panels[4];
            panel.update(delta);
            // A matching scene event for a waiting step advances one step.
            if (entryType == 3 && pendingCheck) {
                pendingCheck = false;
                stepIndex++;
            }

            // 停留超过 1.5 秒自动进入下一步
            if (holdTime > 1500) {
                timing = false;
                holdTime = 0;
                stepIndex++;
            }

            if (stepIndex != entryIndex) {
                scene.ready();

                // Past the last step, flag 64 is set once and saved so the tutorial is not loaded
                // again, then afterAttempt leaves step mode; the scene event is not handled on
                // this call.
                if (stepIndex >= entries.length) {
                    if (!hasFlag(sceneIndex, 64)) {
                        flags[sceneIndex] |= 64;
                        saveState();
                    }
                    afterAttempt();
                    return 0;
                } else {
                    // Moving back snaps stepIndex down to the nearest entry whose done flag is
                    // set, or to 0.
                    if (stepIndex < entryIndex) {
                        {
                            while (stepIndex > 0) {
                                if (entries[stepIndex].done) {
                                    break;
                                }
                                stepIndex--;
                            }
                        }
                    }
                    if (stepIndex != entryIndex) {
                        // 向后退时从头重放到目标步骤
                        if (stepIndex < entryIndex) {
                            // Going back restarts at -1, so the loop reapplies each step from the
                            // first up to the target.
                            entryIndex = -1;
                        }

                        do {
                            entryIndex++;

                            scene.ready();
                            scene = scenes[sceneIndex];
                            Step ts = entries[entryIndex];

                            int phase = 2;
                            // Step 0 also turns off scene loading and prepares the scene.
                            if (entryIndex == 0) {
                                Scene.setLoading(false);
                                Scene.prepare();
                            }

                            if (ts.args != null) {
                                scene.apply(ts.arg, ts.args);
                            }

                            entryType = ts.kind;
                            timing = false;

                            switch (entryType) {
                            // Kind 2 waits 500 ms, queues the step's ids and flushes them, using
                            // phase 1. Kind 3 calls Scene.begin and uses phase 0. Other kinds use
                            // phase 2.
                            case 2:
                                Scene.delay(500, 0);
                                int[] ids = entries[entryIndex].ids;
                                for (int i = 0; i < ids.length; i++) {
                                    Scene.queue(ids[i]);
                                }
                                Scene.flush();
                                phase = 1;
                                break;

                            case 3:
                                Scene.begin();
                                phase = 0;
                                break;
                            }
                            Menu p = null;
                            if (ts.target != -1) {
                                p = panels[4];
                                p.addItem(0, 1, ts.label, (Image[]) null, 0);
                                p.layout(p.getWidth(), p.getHeight());
                                p.show();
                                int filled = 0;
                                int total = 0;
                                // For example, with done flags on entries 0, 2 and 5 and
                                // entryIndex 3, filled is 2 and total is 3, giving 2/3.
                                for (int i = 0; i < entries.length; i++) {
                                    if (entries[i].done) {
                                        total++;
                                        if (i <= entryIndex) {
                                            filled++;
                                        }
                                    }
                                }

                                progressText = new StringBuffer().append(filled).append("/").append(total).toString();
                                // Bit 1 allows going back and bit 2 going forward. The first step
                                // gets only 2 and the last only 1, and a single-step tutorial gets
                                // 0.
                                navFlags = 0;
                                if (entryIndex > 0) {
                                    navFlags += 1;
                                }

                                if (entryIndex < entries.length - 1) {
                                    navFlags += 2;
                                }
                                detailPanel = p;
                            }
                            // p is null for a step without text, so the scene receives no panel.
                            scene.setInfo(p, phase);
                            updateMenu();
                            redraw = true;
                        } while (stepIndex != entryIndex);
                    }
                }

            } else {
                // While the requested step is current, this decides whether the step is in an
                // auto-advance state; holdTime grows only across consecutive updates in that
                // state.
                switch (entryType) {
                case 1:
                    timing = entries[entryIndex].target == -1 && !GameUtil.isBusy();
                    break;
                case 2:
                    timing = !GameUtil.isBusy();
                    break;
                default:
                    timing = false;
                    break;
                }
                if (timing) {
                    holdTime += delta;
                } else {
                    holdTime = 0;
                }
            }
        }

        if (event == 11) {
            // A scene that reports done is replaced by a fresh one before finish.
            if (scenes[sceneIndex].done) {
                scenes[sceneIndex] = createScene(sceneIndex);
            }
            finish();
        } else if (event == 10 && mode == 0) {
            refreshCommands(true);
        } else if (event == 12) {
            updateMenu();
        }
        return 0;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /** 绘制场景及其上方的面板、步骤进度和导航箭头。 */
    public final synchronized void paintOverlay(Graphics g) {
        // The scene is dimmed with shade 32 during steps (33 for steps waiting on an event) and
        // drawn with 255 otherwise. The current panel, the step progress and the arrows are then
        // drawn over it.
        try {
        int py = -1;
        int px = 0;
        int extra = 0;

        int w = Navigator.screenWidth();
        int h = Navigator.screenHeight();

        int shade = 255;
        if (mode == 1) {
            shade = 32;
            if (entryType == 3) {
                shade = 33;
            }
        }
        scenes[sceneIndex].draw(g, redraw, shade);
        redraw = false;

        Menu focus = null;
        int fillColor = 11712334;
        if (mode == 2) {
            focus = panels[2];
        } else if (mode == 4) {
            focus = panels[1];
        } else if (mode == 1 && detailPanel != null) {
            // In step mode, the text panel goes at x 0 on the scene's focus row and is skipped
            // when that row is at or below the screen height; its box is half a bar taller.
            py = GameUtil.positionOf(Scene.focusRow);
            if (py < h) {
                focus = detailPanel;
                fillColor = 12298854;
            }
            extra = 50 * Navigator.barHeight()
                              / 100;
        }

        if (focus != null) {
            int cw = focus.getWidth();
            int ch = focus.getHeight();
            // Panels without a row position are centred on the screen.
            if (py < 0) {
                px = (w - cw) / 2;
                py = (h - ch) / 2;
            }
            GameUtil.fillBox(g, px, py, cw, ch + extra, fillColor);
            if (mode == 1 && focus != null) {
                focus.draw(g, px, py);
            } else {
                focus.draw(g, px, py);
            }
        }

        if (mode == 1 && focus != null && progressText != null) {
            int tw = GameUtil.textWidth(progressText, 1);
            // The progress text ends 14 pixels from the right edge, for example at x 206 for
            // 20-pixel text on a 240-pixel screen.
            int arrowX = w - tw - 2 - 7 - 5;
            int anchor = GameUtil.positionOf(Scene.focusRow);
            GameUtil.drawText(g, progressText, arrowX, anchor, 1);
            if (!GameUtil.isBusy() && Scene.phase != 0) {
                // pulse runs from 0 to 4, one step every 250 ms, so each arrow moves out and snaps
                // back every 1.25 seconds; ay centres an 11-pixel arrow on the text line.
                int pulse = elapsed / 250 % 5;
                int ay = anchor + (GameUtil.fontSize(1) - 11) / 2;
                if ((navFlags & 1) > 0) {
                    GameUtil.drawArrow(g, arrowX - (pulse + 9), ay, false);
                }
                if ((navFlags & 2) > 0) {
                    GameUtil.drawArrow(g, arrowX + tw + 2 + pulse, ay, true);
                }
            }
        }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Ends step mode. After an option-58 replay, the stored game is restored and the options menu
     * reopened; otherwise the scene is reloaded without its tutorial and the list is shown. A
     * failed load calls finish.
     */
    private void afterAttempt() {
        if (saveRequested) {
            boolean ok = loadSlot();
            if (!ok) {
                finish();
            } else {
                scenes[sceneIndex].ready();
                changeMode(4);
            }
            saveRequested = false;
        } else {
            boolean ok = loadEntries(false);
            if (!ok) {
                finish();
            }
            changeMode(0);
        }
    }

    /**
     * Values outside 0..4 change nothing but still request a redraw; mode 3 is stored but shows
     * nothing.
     */
    private void changeMode(int mode) {
        // -1：有教程步骤时进入步骤模式，否则回到列表
        if (mode == -1) {
            mode = entries != null ? 1 : 0;
        }
        if (mode >= 0 && mode < 5) {
            this.mode = mode;
            switch (this.mode) {
            case 0:
            case 1:
                updateMenu();
                break;
            case 2:
                panels[2].show();
                break;
            case 4:
                panels[1].show();
                break;
            }
        }
        redraw = true;
    }

    /**
     * 按当前状态和模式刷新软键或面板。
     */
    private void updateMenu() {
        // In state 2, the current panel is shown. In state 4, modes 0 and 1 set the soft keys:
        // 1000 in the list when a save exists, 1001 while a step is applied, else 1. Id 9 is added
        // except in mode 0 with Scene.getStage() between 4 and 8.
        Menu panel;
        Navigator.refreshMenu();
        int id = getState();
        if (id == 2) {
            panel = panels[mode];
            if (panel != null) {
                panel.show();
            }
        } else if (id == 4) {
            switch (mode) {
            case 0:
            case 1:
                int screen = 1;
                if (mode == 0 && Scene.hasSave()) {
                    screen = 1000;
                } else if (mode == 1 && entryIndex != -1) {
                    screen = 1001;
                }
                if (mode != 0 || Scene.getStage() < 4
                        || Scene.getStage() > 8) {
                    Navigator.go(9, 0);
                }
                if (screen == 1000) {
                    Navigator.navigate(1000, 0, 0);
                } else {
                    Navigator.go(screen, 0);
                }
                break;
            case 2:
                panels[2].show();
                break;
            case 4:
                panels[1].show();
                break;
            }
        }
    }

    /**
     * Clears the current tutorial. When preset is true and the scene has step data, it reads a
     * count byte and that many Step records, and restarts tracking at entryIndex -1. It then
     * clears the scene; without preset it sets the scene's unlock bit and saves if the bit is new.
     * Returns false if the scene is missing or any exception occurs, for example with sceneIndex
     * -1.
     */
    private boolean loadEntries(boolean preset) {
        try {
        DataInputStream dis = null;
        entries = null;
        progressText = null;
        detailPanel = null;
        if (preset
                && (dis = Navigator.openSlot(scenes[sceneIndex].slot)) != null) {
            try {
                Step[] arr = new Step[dis.readByte()];
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = new Step(dis);
                }

                entries = arr;
                entryIndex = -1;
                stepIndex = 0;
                pendingCheck = false;
            } catch (IOException e) {
            } finally {
                try {
                    dis.close();
                } catch (IOException ex) {}
            }
        }
        if (scenes[sceneIndex] == null) {
            return false;
        }

        scenes[sceneIndex].clear();
        // For example, sceneIndex 3 and unlockMask 5 give 13, which differs from 5, so the new
        // mask is stored and saved.
        int next = unlockMask | 1 << sceneIndex;
        if (!preset) {
            if (next != unlockMask) {
                unlockMask = next;
                saveState();
            }
        }
        return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 软键及场景运行时的按键处理。 */
    public final synchronized void handleSoftKey(int type, int code) {
        // Type-3 code 9 refreshes the commands unless the game is paused with a save present. In
        // mode 2, code 5 returns to the options menu; in mode 4, it returns to the steps or the
        // list. Other keys in those modes go to the open panel.
        Scene.resetAll();
        if (type == 3 && code == 9
                && (!Scene.hasSave() || !paused)) {
            refreshCommands(true);
            return;
        }
        Scene scene = scenes[sceneIndex];
        boolean restart = type == 3 && code == 5;
        if (mode == 2) {
            if (restart) {
                changeMode(4);
            } else {
                panels[2].onKey(code, type);
            }
            return;
        }
        if (mode == 4) {
            if (restart) {
                changeMode(-1);
            } else {
                panels[1].onKey(code, type);
            }
            return;
        }

        if (type != 0 && type != 2) {
            if (type == 3) {
                if (code == 1000
                        && Scene.hasSave() && !paused) {
                    // At Scene.getStage() 3, replay option 58 is left out, and the remaining rows
                    // up to index 4 are filled with blanks.
                    boolean service = Scene.getStage() == 3;
                    Navigator.screenWidth();
                    Navigator.screenHeight();
                    int w = GameScreen.panelWidth;
                    int h = GameScreen.panelHeight;
                    int idx = 0;
                    for (int i = 0; i < optionKeys.length; i++) {
                        if (!service || optionKeys[i] != 58) {
                            String label = Navigator.label(optionKeys[i]);
                            panels[1].addItem(idx++, 0, label, (Image[]) null, optionKeys[i]);
                        }
                    }
                    while (idx < 5) {
                        panels[1].addBlank(idx++);
                    }
                    panels[1].layout(w, h);
                    panels[1].select(0);
                    changeMode(4);
                } else if (mode == 1) {
                    if (code == 1001) {
                        Step ts = entries[entryIndex];
                        // Skipping from a waiting step also skips the waiting steps right after
                        // it; for example, at step 2 with steps 3 and 4 also of kind 3, stepIndex
                        // lands on 5.
                        boolean hint = ts.kind == 3;
                        stepIndex++;
                        if (hint) {
                            while (stepIndex < entries.length
                                    && entries[stepIndex].kind == 3) {
                                stepIndex++;
                            }
                        }
                        timing = false;
                        updateMenu();
                    }
                } else {
                    if (code == 1) {
                        scene.ready();
                    }
                }
            }
        } else {
            // In the list mode and in waiting steps, game keys go to the scene. Otherwise actions
            // 53 and 54 step forward, 52 steps back when possible, and any other key goes to the
            // text panel.
            int action = Navigator.keyAction(code);
            if (mode == 0) {
                scene.onKey(action, code);
            } else if (mode == 1) {
                if (entryType == 3) {
                    scene.onKey(action, code);
                } else if (action == 53
                        || action == 54) {
                    stepIndex++;
                } else if (action == 52 && stepIndex > 0) {
                    stepIndex--;
                } else {
                    panels[4].onKey(code, type);
                    redraw = true;
                }
            }
        }
    }

    /**
     * 场景事件回调：在等待玩家操作的步骤中检查事件是否满足条件。
     */
    public final void onSceneEvent(int event, int card) {
        // checkMode 0 accepts any matching event and 1 accepts one only when card is 0; any other
        // value clears the flag.
        if (mode == 1 && entryType == 3 && event == entries[entryIndex].eventId) {
            int target = entries[entryIndex].checkMode;
            pendingCheck = target == 0 || target == 1 && card == 0;
        }
    }

    /**
     * With activate, in state 4 this returns early at Scene.getStage() 8, and otherwise stores the
     * running game outside step mode when a save exists. It then offers command 51 during steps,
     * or 52 and 53 otherwise, the last two only when sceneIndex is valid, a save exists and
     * neither text nor options is open. Other states get no commands.
     */
    public final synchronized void refreshCommands(boolean activate) {
        if (activate) {
            if (getState() == 4) {
                if (Scene.getStage() == 8) {
                    return;
                }
                Scene.stopAll();
                if (mode != 1 && Scene.hasSave()) {
                    saveSlot();
                }
            }
            commandBar.setIcon(0, buttonStyles[3]);
            int[] items = new int[0];
            if (getState() == 4) {
                items = mode == 1 ? idleKeys : menuKeys;
            }
            int pad = commandOffset;
            for (int i = 0; i < items.length; i++) {
                String label = Navigator.label(items[i]);
                if (label != null && label.length() > 0) {
                    int id = items[i];
                    if (sceneIndex >= 0 && Scene.hasSave()
                            && (getState() != 4 || mode != 2 && mode != 4)
                            || id != 52 && id != 53) {
                        if (id == 53) {
                            commandBar.addItem(pad++, 0, label, buttonStyles[2],
                                    id);
                        } else {
                            commandBar.addItem(pad++, 0, label, buttonStyles[0],
                                    id);
                        }
                    }
                }
            }
            // Indices up to 19 are blanked; for example, with offset 7 and two commands, indices 9
            // to 19 become blank.
            while (pad < 20) {
                commandBar.addBlank(pad++);
            }
            commandBar.layout(commandBar.getWidth(), commandBar.getHeight());
            commandBar.select(0);
        }
        super.refreshCommands(activate);
        if (!activate) {
            updateMenu();
        }
        redraw = true;
    }

    /**
     * Commands start at index 7 of the bar.
     */
    public final synchronized void attachCommands(Menu cmds, int anchor) {
        commandBar = cmds;
        commandOffset = 7;
    }

    /** 命令栏选中项的处理。 */
    public final void handleEvent(int[] ev) {
        // Command 51 marks the tutorial done and leaves step mode. Command 52 pauses and sets
        // pendingExit so that resetGame reloads and commits, while 53 only pauses. Both call
        // Scene.finishLevel, with true for 52 and for 53 outside step mode.
        refreshCommands(false);
        commandBar.select(0);
        if (ev[0] == 1) {
            boolean saved;
            if (ev[1] == 51) {
                flags[sceneIndex] |= 64;
                saveState();
                afterAttempt();
            } else {
                if (ev[1] == 52) {
                    paused = true;
                    pendingExit = true;
                    saved = true;
                } else if (ev[1] == 53) {
                    paused = true;
                    saved = mode != 1;
                } else {
                    return;
                }
                Scene.finishLevel(saved);
            }
        }
    }

    /**
     * Reads the progress record first so the label shows the stored language, then adds the
     * language item at index 9.
     */
    public final synchronized void startInfo(Menu panel, int anchor) {
        infoBar = panel;
        infoIndex = 9;
        loadState();
        showInfo();
    }

    /**
     * tryUpgrade also calls this, so the label is refreshed when the level rises.
     */
    private void showInfo() {
        if (buttonStyles != null) {
            infoBar.addItem(infoIndex, 0, Navigator.format(Navigator.label(60),
                    new String[]{GameUtil.languages()[GameUtil.languageIndex]}),
                    buttonStyles[0], 0);
        } else {
            infoBar.addItem(infoIndex, 0, Navigator.format(Navigator.label(60),
                    new String[]{GameUtil.languages()[GameUtil.languageIndex]}),
                    (Image[]) null, 0);
        }
        infoBar.layout(GameScreen.panelWidth, GameScreen.panelHeight);
    }

    /** 切换到下一种语言并保存。 */
    public final synchronized void onInfoCommand(int[] cmd, Menu panel) {
        Menu panel2 = panel;
        // Only the command {1, 0} acts. Below upgrade level 1 the last language is excluded, so
        // with three languages the index cycles 0, 1, 0. The choice is saved and the five init
        // steps from loading stage 3 run again.
        if (cmd[0] == 1 && cmd[1] == 0) {
            String[] languages = GameUtil.languages();
            int count = languages.length;
            // 最后一种语言要到升级等级 1 才可选
            if (count > 1) {
                if (upgradeLevel < 1) {
                    count--;
                }
            }
            GameUtil.languageIndex = (GameUtil.languageIndex + 1) % count;
            String label = Navigator.format(Navigator.label(60),
                    new String[]{languages[GameUtil.languageIndex]});
            if (buttonStyles != null) {
                infoBar.addItem(infoIndex, 0, label, buttonStyles[0], 0);
            } else {
                infoBar.addItem(infoIndex, 0, label, (Image[]) null, 0);
            }
            panel2.layout(panel2.getWidth(), panel2.getHeight());
            panel2.select(infoIndex);
            saveState();
            for (int i = 0; i < 5; i++) {
                GameUtil.runInit(i);
            }
            redraw = true;
        }
    }

    /**
     * True only when every bit of mask is set, so a mask of 0 always gives true.
     */
    public static boolean hasFlag(int id, int mask) {
        if ((flags[id] & mask) == mask) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查进度奖励：全部场景（场景 12 除外）都打开过时返回 0；
     * 统计值每累计 3 返回 1；否则返回 -1。
     */
    public final synchronized int checkProgress() {
        int mask;
        int pending;
        if (unlockMask != -1) {
            // 8191 covers scenes 0 to 12 and 0x1000 is scene 12. For example, unlockMask 0x0FFF
            // gives 0x1000 after the XOR and 0 after masking, so 0 is returned and unlockMask
            // becomes -1, which ends this check.
            if ((pending = (mask = unlockMask ^ 8191) & ~0x1000) == 0) {
                unlockMask = -1;
                saveState();
                return 0;
            }
        }
        // For example, with bonusCount 1, statValue must reach 6.
        if (GameUtil.statValue(lastTick) >= (bonusCount + 1) * 3) {
            bonusCount++;
            saveState();
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Grants at most one level per call. At level 0, a cost of 3 or more returns 66 and moves to
     * level 1; at level 1, a cost of 7 or more returns 67. Otherwise, and always at level 2, it
     * returns -1.
     */
    protected final int tryUpgrade(int cost) {

        if (upgradeLevel < 2) {
            if (cost >= GameMenu.thresholds[upgradeLevel]) {
                int item = GameMenu.rewards[upgradeLevel];
                upgradeLevel++;
                showInfo();
                saveState();
                return item;
            }
        }
        return -1;
    }

    /**
     * Drops a pending exit, so resetGame neither reloads the scene nor commits.
     */
    public final void clearPending() {
        pendingExit = false;
    }

    /**
     * Drops the cached images and menus, gives a fresh pendingScenes so loading stage 1 builds the
     * scenes again, and registers the soft-key ids again.
     */
    public final void reset() {
        super.reset();
        GameUtil.imageCache = null;
        Scene.cachedSprites = null;
        Scene.cachedPanel = null;
        Scene.cachedMenu = null;
        Scene.cachedImages = null;
        pendingScenes = new Vector();
        registerScenes();
    }

    /** 清除所有场景的完成标志及进度计数并保存。 */
    public final void resetProgress() {
        // -65 clears bit 64 in every scene's flags, so tutorials are loaded again; upgradeLevel,
        // the language and the other flag bits are kept.
        for (int i = 0; i < flags.length; i++) {
            flags[i] &= -65;
        }
        score = 0;
        unlockMask = 0;
        lastTick = 0;
        bonusCount = 0;
        saveState();
    }
}
