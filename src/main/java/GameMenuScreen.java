/*
 * Runs the front end of a card game: a stage-select menu drawn over a preview board, pause and
 * options dialogs during play, and a step-by-step scripted mode read from a resource stream.
 * Loading is spread over repeated onSelectOpen calls, with loadPhase moving from reading settings
 * to building stages, loading images and variant images, and finally loading strings and menus.
 * saveGame and loadGame keep progress in a settings record, while saveStage and loadStage keep the
 * board of the stage being played in a separate save record. menuState selects which DialogScreen
 * in menus gets input and paint: 0 is the stage list or plain play, 1 is scripted steps, 2 is a
 * message, and 4 is the in-game options list. During updateAfterKey, scripted steps move forward
 * while stepProgress differs from stepIndex, replaying entries until the two agree.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends GameBase {
    /**
     * Written to settings as a short. The constructor and onUpdate both reset it to 0.
     */
    public static int score;
    /**
     * onResult sets this before requesting a restart, and setStateAndShow and onEnterState clear
     * it. renderMenu draws nothing while it is set.
     */
    public static boolean inputLocked;
    /**
     * Holds one flag word per stage slot (13 slots), each saved as a short. Bit 0x40 marks a stage
     * whose script has been completed or skipped. loadStageData is asked to read the script only
     * while that bit is clear, and onUpdate clears it on every slot.
     */
    private static int[] stageFlags;
    /**
     * Collects the stages built during load phase 1. While it is null, phase 1 only counts steps
     * and keeps the existing stages array. onRestart replaces it with an empty Vector.
     */
    private Vector stageList;
    /**
     * Indexed by each stage's slotIndex. A slot is null when no created stage claimed it.
     */
    private SolitaireGame[] stages;
    private int menuState;
    /**
     * Step counter inside the current loadPhase. It returns to 0 each time a phase completes.
     */
    private int loadStep;
    private int loadPhase;
    /**
     * Slots 0 to 4 are filled by buildMenus and buildMainMenu: 0 is the stage list, 1 is the
     * options list, 2 is the message panel, 3 is an empty list, and 4 is the step panel.
     */
    private DialogScreen[] menus;
    /**
     * Shared dialog panel received in onMenuShown. toggleDialog rewrites its rows from index
     * dialogItemCount upward.
     */
    private DialogScreen menu2;
    /**
     * Panel received in onMenuHidden. Its row dialogMessageId shows the name of the current
     * variant.
     */
    private DialogScreen dialog;
    private int dialogMessageId;
    private int dialogItemCount;
    /**
     * Slot of the selected or playing stage. The value -1 stands for the saved-game row at the top
     * of the stage list.
     */
    private int currentStage;
    /**
     * Text ids used both as labels and as command ids for the options list. In updateAfterKey, 58
     * enters the scripted steps and every other id opens a message through showMessage.
     */
    private static final int[] mainMenuIds = {10, 55, 56, 58};
    /**
     * Offered in the pause dialog during scripted steps. Choosing 51 marks the script done and
     * leaves it.
     */
    private static final int[] stageMenuIds = {51};
    /**
     * Pause-dialog commands during play: 52 restarts and returns straight to the stage, 53
     * requests a restart.
     */
    private static final int[] otherMenuIds = {52, 53};

    // stage index, unused, initial flags
    private static final int[][] upgradeTable = {
        {0, 19, 18}, {5, 34, 0}, {1, 4, 0},
        {3, 8, 0}, {6, 130, 2}, {7, 2, 2},
        {4, 128, 128}, {10, 16, 0}
    };

    /**
     * Script entries for the current stage, or null when none were read. showState(-1) picks
     * menuState 1 exactly when this is non-null.
     */
    private ScriptEntry[] stageSteps;
    /**
     * Index of the entry already applied by startStage. It is -1 before the first entry.
     */
    private int stepIndex;
    /**
     * Index of the entry that input wants to reach. updateAfterKey moves stepIndex until it
     * matches.
     */
    private int stepProgress;
    /**
     * Type of the current entry. Type 2 pushes extra values, type 3 hands keys to the stage and
     * waits for an animation action, and types 1 and 2 can hold for idle time.
     */
    private int stepType;
    /**
     * True while the current entry sits idle. updateAfterKey then accumulates idleTicks toward an
     * automatic advance.
     */
    private boolean stepHeld;
    /**
     * Set by onAnimation when the action the type-3 entry waits for arrives. updateAfterKey
     * consumes it by advancing one step.
     */
    private boolean stepWaiting;
    /**
     * Ticks accumulated while stepHeld is true. Once the total passes 1500, the script advances by
     * one entry.
     */
    private int idleTicks;
    /**
     * Last message command shown. onPause uses it to refill the message panel after a relayout.
     */
    private static int lastMessageId;
    /**
     * Four sprites used as row icons: index 0 for ordinary rows, 2 for the id 53 row, and 3 for
     * the first row of menu2.
     */
    private static Sprite[] screenSkins;
    /**
     * Ranges from 0 to 2 and is raised by getCellValue. At 1 or above the last variant can be
     * chosen, and at 2 stage slot 12 appears in the stage list.
     */
    private int unlockLevel;
    /**
     * Stage index reached that triggers each unlock, paired by position with the reward in
     * levelRewards.
     */
    private static final int[] levelThresholds = {3, 7};
    private static final int[] levelRewards = {66, 67};
    /**
     * Holds one bit per stage slot that has been entered in plain play. getScore sets it to -1
     * once slots 0 to 11 are all entered; from then on, ORing in a new bit leaves it at -1.
     */
    private int progressBits;
    /**
     * Bit field whose set-bit count getScore compares against reward thresholds.
     */
    int clearCounter;
    /**
     * Number of rewards already granted. The next reward needs a bit count of at least
     * (rewardCounter + 1) * 3.
     */
    private int rewardCounter;
    /**
     * Step panel for the current entry, drawn at SolitaireGame.targetY by renderResult.
     */
    private DialogScreen stepPanel;
    /**
     * Text of the form "current/total", counted over looping entries only.
     */
    private String stepCounterText;
    /**
     * Bit 1 shows the back arrow and bit 2 the forward arrow beside the step counter.
     */
    private int stepArrowMask;
    /**
     * Sum of the tick values passed to the update methods. It drives the bobbing offset of the
     * step arrows.
     */
    private int elapsedTicks;
    /**
     * Set when the board was saved just before entering the script from the options list.
     * finishStage then reloads that board.
     */
    private boolean resumeStagePending;
    /**
     * Set by restart command 52. onEnterState then tries to go straight back into the stage
     * instead of showing the stage list.
     */
    private boolean reloadPending;
    /**
     * Asks the next paint to redraw the board, or in renderMenu to rebuild the preview buffer.
     */
    private boolean repaintNeeded;
    /**
     * Set when the stage-list highlight changes. updateAfterInput then maps the new row to
     * currentStage.
     */
    private boolean pendingMove;
    public static boolean debugMode = false;

    /**
     * The constructor replaces the static stageFlags array and seeds it from column 2 of
     * upgradeTable. Flags of rows sharing a slot are ORed together, so row {6, 130, 2} sets bit 2
     * on slot 6, and row {4, 128, 128} sets 0x80 on slot 4.
     */
    public GameMenuScreen() {
        pendingMove = false;
        loadResourceImages();
        stageFlags = new int[13];
        for (int i = 0; i < upgradeTable.length; i++) {
            int level = upgradeTable[i][0];
            int flags = upgradeTable[i][2];
            stageFlags[level] |= flags;
        }
        score = 0;
        stageList = new Vector();
        loadPhase = 0;

        // Each sprite is built from the same frame data used twice, followed by a null entry.
        screenSkins = new Sprite[4];
        short[] frames = Sprite.loadImage(131130);
        screenSkins[0] = new Sprite(new short[][] {frames, frames, null}, false);
        frames = Sprite.loadImage(131138);
        screenSkins[1] = new Sprite(new short[][] {frames, frames, null}, false);
        frames = Sprite.loadImage(131126);
        screenSkins[2] = new Sprite(new short[][] {frames, frames, null}, false);
        frames = Sprite.loadImage(131152);
        screenSkins[3] = new Sprite(new short[][] {frames, frames, null}, false);
    }

    /**
     * Registers items 1000 and 1001, which refreshMenu uses as soft-key labels for the options key
     * and the step-skip key.
     */
    static void loadResourceImages() {
        Resources.getImage(0x1000b);
        Resources.addItem(1000, 59, 0);
        Resources.getImage(0x1001b);
        Resources.addItem(1001, 166, 0);
    }

    /**
     * Record layout: 13 shorts of stage flags, a byte for the variant, shorts for score and
     * currentStage, a byte for unlockLevel, then three ints, 44 bytes in all. loadGame must read
     * the fields in this same order. The method returns false only when writing throws.
     */
    public final boolean saveGame() {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 13; i++) {
                dos.writeShort(stageFlags[i]);
            }
            dos.writeByte(Screen.variant);
            dos.writeShort(score);
            dos.writeShort(currentStage);
            dos.writeByte(unlockLevel);
            dos.writeInt(progressBits);
            dos.writeInt(clearCounter);
            dos.writeInt(rewardCounter);
            dos.close();
            byte[] data = baos.toByteArray();
            setSettings(data);
            success = true;
        } catch (IOException e) {
            success = false;
        }
        return success;
    }

    /**
     * Returns false when no settings stream exists or a read fails. Fields read before a failure
     * keep their new values.
     */
    private boolean loadGame() {
        DataInputStream dis = openSettingsStream();
        boolean success = false;
        if (dis != null) {
            try {
                for (int i = 0; i < 13; i++) {
                    stageFlags[i] = dis.readShort();
                }
                // Reduces the stored byte modulo 3, so a stored 4 becomes variant 1.
                Screen.variant = dis.readByte() % 3;
                score = dis.readShort();
                currentStage = dis.readShort();
                unlockLevel = dis.readByte();
                progressBits = dis.readInt();
                clearCounter = dis.readInt();
                rewardCounter = dis.readInt();
                dis.close();
                success = true;
            } catch (IOException e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Drops only the board record; progress in the settings record stays.
     */
    final void clearSave() {
        setSave((byte[])null);
    }

    /**
     * Board record: the stage byte, the count of non-empty piles, and then for each such pile its
     * index, card count, move limit and cards, followed by the stage's own state. Empty piles are
     * left out. With pile counts {0, 3, 0, 1}, the record holds 2, then 1, 3, limit and three
     * cards, then 3, 1, limit and one card. finishTurn runs first so the board is settled; if no
     * game is playing, nothing is written and the method returns false.
     */
    private boolean saveStage() {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        stages[currentStage].finishTurn();
        if (!SolitaireGame.isPlaying()) {
            success = false;
        } else {
            try {
                dos.writeByte(currentStage);
                CardPile[] piles = SolitaireGame.piles;
                int nonEmpty = 0;
                for (int i = 0; i < piles.length; i++) {
                    if (piles[i].count > 0) {
                        nonEmpty++;
                    }
                }
                dos.writeByte(nonEmpty);
                for (int i = 0; i < piles.length; i++) {
                    int count = piles[i].count;
                    if (count > 0) {
                        dos.writeByte(i);
                        dos.writeByte(count);
                        dos.writeByte(piles[i].moveLimit);
                        int[] values = piles[i].copyCards();
                        for (int j = 0; j < values.length; j++) {
                            dos.writeByte(values[j]);
                        }
                    }
                }
                stages[currentStage].saveState(dos);
                dos.close();
                byte[] data = baos.toByteArray();
                setSave(data);
            } catch (IOException e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Reads the whole pile snapshot before touching any stage. A real stage byte selects the
     * stage, then the method resets and plays it and restores the piles by their saved indices.
     * Success requires the stage's own state to load as well; otherwise the stage is reset again
     * and false is returned. The stream is closed on every path once it has opened.
     */
    private boolean loadStage() {
        DataInputStream dis = openSaveStream();
        boolean success = false;
        if (dis != null) {
            try {
                int level = dis.readByte();
                int pileCount = dis.readByte();
                int[] snapshotKeys = new int[pileCount];
                CardPile[] snapshotPiles = new CardPile[pileCount];
                for (int i = 0; i < pileCount; i++) {
                    snapshotKeys[i] = dis.readByte();
                    int cardCount = dis.readByte();
                    snapshotPiles[i] = new CardPile();
                    snapshotPiles[i].setMoveLimit(dis.readByte());
                    for (int j = 0; j < cardCount; j++) {
                        snapshotPiles[i].pushCard(dis.readByte());
                    }
                }
                // -1 marks a save without a stage in progress
                if (level != -1) {
                    currentStage = level;
                    // Loads the stage without its script. Because this call overwrites
                    // currentStage, callers that only want the board restore their own value
                    // afterwards.
                    loadStageData(false);
                    SolitaireGame stage = stages[level];
                    stage.playGame();
                    stage.restoreSnapshot(snapshotKeys, snapshotPiles);
                    try {
                        stage.loadState(dis);
                        success = true;
                    } catch (IOException e) {
                        stage.playGame();
                    }
                }
            } catch (IOException e) {
                success = false;
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {}
            }
        }
        return success;
    }

    /**
     * When a restart set reloadPending, a successful stage load goes straight back into play.
     * Otherwise the stage list is rebuilt and the load sequence is rearmed: loadPhase and loadStep
     * return to 0, and a null stageList makes phase 1 keep the stages already built.
     */
    public final synchronized void onEnterState() {
        buildMenu();
        if (reloadPending) {
            if (loadStageData(false)) {
                setStateAndShow(true);
                return;
            }
            reloadPending = false;
        }
        inputLocked = false;
        buildMainMenu();
        stageList = null;
        loadPhase = loadStep = 0;
        menuState = 0;
        if (menus[menuState] != null) {
            menus[menuState].activate();
        }
        repaintNeeded = true;
    }

    /**
     * Performs one step of loading per call, so onSelectOpen must keep being called until loading
     * ends. Phase 0 takes 1 call, phase 1 takes 14, phase 2 takes 8, and phases 3 and 4 take 5
     * each, for 33 calls in total. In phase 4, steps 2 and 4 do nothing. After phase 4, later
     * calls match no case and only bump loadPhase.
     */
    public final synchronized void onSelectOpen() {
        boolean done = true;
        switch(loadPhase) {
        case 0:
            loadGame();
            break;
        case 1:
            if (stageList != null) {
                if (loadStep == 0) {
                    // The shared game state is initialised once, before the first stage is
                    // constructed.
                    SolitaireGame.initialize(this);
                }
                if (loadStep < 13) {
                    SolitaireGame parkInit = createStage(loadStep);
                    if (parkInit != null) stageList.addElement(parkInit);
                } else {
                    // On step 13 the collected stages are placed by their own slotIndex, so their
                    // order in the list does not matter.
                    stages = new SolitaireGame[13];
                    for (int i = 0; i < stageList.size(); i++) {
                        SolitaireGame stage = (SolitaireGame)stageList.elementAt(i);
                        int level = stage.slotIndex;
                        stages[level] = stage;
                    }
                }
            }
            loadStep++;
            done = (loadStep == 14);
            break;
        case 2:
            Screen.loadImage(loadStep++);
            done = (loadStep == 8);
            break;
        case 3:
            Screen.loadVariantImage(loadStep++);
            done = (loadStep == 5);
            break;
        case 4:
            switch (loadStep++) {
            case 0:
                Screen.init();
                break;
            case 1:
                SolitaireGame.loadStrings();
                break;
            case 3:
                buildMenus();
                break;
            }
            done = (loadStep == 5);
            break;
        }
        if (done) {
            loadStep = 0;
            loadPhase++;
        }
    }

    /**
     * Maps a slot from 0 to 12 to a fresh stage; any other index gives null. updateAfterKey also
     * calls it to replace a stage that needs rebuilding.
     */
    private static SolitaireGame createStage(int index) {
        switch(index) {
        case 0:  return new StageOne();
        case 1:  return new ProgressLevel();
        case 2:  return new PyramidGame();
        case 3:  return new PokerGame();
        case 4:  return new KlondikeGame();
        case 5:  return new FreeCellGame();
        case 6:  return new Level();
        case 7:  return new SolitaireVariant();
        case 8:  return new ChainLevel();
        case 9:  return new RingLevel();
        case 10: return new SpiderGame();
        case 11: return new StageTwo();
        case 12: return new MagicSquareLevel();
        }
        return null;
    }

    public final synchronized void onLeaveState() {
        SolitaireGame.unloadStrings();
    }

    /**
     * The event value is treated as elapsed ticks. A changed highlight is mapped back to a stage
     * before the menu consumes the event, and a returned command whose first element is 1 starts
     * play.
     */
    public final synchronized int updateAfterInput(int event) {
        elapsedTicks += event;
        DialogScreen menu = menus[menuState];
        if (menu != null) {
            if (menuState == 0) {
                if (pendingMove) {
                    // map the highlighted row back to a stage slot
                    int item = menus[0].getSelectedIndex();
                    // With a save present, row 0 is the saved game and the other rows shift down
                    // by one. For example, row 3 becomes item 2, the third non-null slot.
                    // buildMainMenu can hide slot 12, but as the last slot it never shifts the
                    // rows before it.
                    if (hasSavedGame() && item == 0) {
                        currentStage = -1;
                    } else {
                        if (hasSavedGame()) {
                            item--;
                        }
                        for (int i = 0; i < 13; i++) {
                            if (stages[i] == null) {
                                continue;
                            }
                            if (item == 0) {
                                currentStage = i;
                                break;
                            }
                            item--;
                        }
                    }
                    repaintNeeded = true;
                    Screen.playSound(4);
                    pendingMove = false;
                }
                int[] cmd = menus[0].update(event);
                if (cmd != null && cmd[0] == 1) {
                    if (currentStage == -1) {
                        if (loadStage()) {
                            setStateAndShow(true);
                        }
                    } else {
                        // Loading the save first lets SolitaireGame.reportTotal count that board.
                        // The chosen stage is then restored, because loadStage overwrote
                        // currentStage.
                        if (hasSavedGame()) {
                            int stageNum = currentStage;
                            if (loadStage()) {
                                SolitaireGame.reportTotal();
                            }
                            currentStage = stageNum;
                        }
                        // The script is read only while the stage's 0x40 flag is clear.
                        boolean playMusic = !hasFlag(currentStage, 0x40);
                        if (loadStageData(playMusic)) {
                            setStateAndShow(true);
                        }
                    }
                }
            } else {
                menu.update(event);
            }
        }
        return 0;
    }

    /**
     * Builds the options list (menus[1]) from mainMenuIds, an empty 12-row list (menus[3]), a
     * one-row message panel (menus[2]), and a step panel at half the display height (menus[4]). It
     * then rebuilds the stage list.
     */
    private void buildMenus() {
        menus = new DialogScreen[6];
        Resources.displayWidth();
        Resources.displayHeight();
        int menuW = GameScreen.screenWidth;
        int menuH = GameScreen.screenHeight;
        int itemIndex = 0;
        menus[1] = new DialogScreen();
        menus[1].init(0, 5, 0);
        menus[1].setTitle(Resources.text(54), null, 1);
        for (int i = 0; i < mainMenuIds.length; i++) {
            String label = Resources.text(mainMenuIds[i]);
            menus[1].setItem(itemIndex++, 0, label, null, mainMenuIds[i]);
        }
        menus[1].setSoftkey(0, 0);
        menus[1].setSoftkey(5, 1);
        menus[1].layout(menuW, menuH);
        menus[3] = new DialogScreen();
        menus[3].init(0, 12, 0);
        menus[3].setSoftkey(0, 0);
        menus[3].setSoftkey(5, 1);
        menus[3].layout(menuW, menuH);
        menus[2] = new DialogScreen();
        menus[2].init(2, 1, 0);
        menus[2].setTitle(Resources.text(54), null, 1);
        menus[2].setSoftkey(5, 1);
        menus[2].layout(menuW, menuH);
        menus[4] = new DialogScreen();
        menus[4].init(2, 1, 0);
        menus[4].layout(Resources.displayWidth(), (Resources.displayHeight() * 50) / 100);
        buildMainMenu();
    }

    /**
     * The width fits the widest label plus 8, capped at the display width minus 16. The height is
     * half of the display height minus 8. On a 240x320 display with a widest label of 150, this
     * gives 158 by 156. Slot 12 appears only at unlockLevel 2.
     */
    private void buildMainMenu() {
        int screenW = Resources.displayWidth();
        int screenH = Resources.displayHeight();
        int menuW = screenW - 16;
        int menuH = screenH - 8;
        menus[0] = new DialogScreen();
        menus[0].init(0, 14, 1);
        int itemIndex = 0;
        String label = Resources.text(49);
        int maxWidth = Screen.max(0, Screen.fontWidth(label, 1));
        menus[0].setTitle(label, null, 1);
        int selectIndex = 0;
        if (hasSavedGame()) {
            label = Resources.text(50);
            maxWidth = Screen.max(maxWidth, Screen.fontWidth(label, 0));
            menus[0].setItem(itemIndex++, 0, label, null, -1);
        }
        for (int i = 0; i < 13; i++) {
            if (stages[i] == null) {
                continue;
            }
            if (stages[i].slotIndex == 12 && unlockLevel < 2) {
                continue;
            }
            if (stages[i].slotIndex == currentStage) {
                selectIndex = itemIndex;
            }
            label = stages[i].title;
            maxWidth = Screen.max(maxWidth, Screen.fontWidth(label, 0));
            menus[0].setItem(itemIndex++, 0, label, null, i);
        }
        menuW = Screen.min(menuW, maxWidth + 8);
        menus[0].setSoftkey(0, 0);
        menus[0].setSoftkey(13, 1);
        menus[0].layout(menuW, (menuH * 50) / 100);
        // A saved game takes the first row and becomes the selection; otherwise the row of
        // currentStage is selected. Setting currentStage to -1 keeps it matching the selected
        // saved row.
        menus[0].setSelected(hasSavedGame() ? 0 : selectIndex);
        if (hasSavedGame()) currentStage = -1;
    }

    /**
     * Command 55 shows the text id stored in the stage's startRow, and unknown ids leave the row
     * empty. The panel is laid out again at its current size so the new text fits.
     */
    private void showMessage(int msgType) {
        String label = "";
        switch(msgType) {
        case 10:
            label = Resources.text(9);
            break;
        case 55:
            label = Resources.text(stages[currentStage].startRow);
            break;
        case 56:
            label = Resources.text(57);
            break;
        }
        DialogScreen msgMenu = menus[2];
        msgMenu.setItem(0, 1, label, null, 0);
        msgMenu.layout(msgMenu.getWidth(), msgMenu.getHeight());
    }

    /**
     * When a repaint is pending, the preview board is rebuilt into the shared off-screen buffer
     * before being copied to the screen. The stage list is then drawn centred at the bottom of the
     * display over a filled rectangle.
     */
    public final synchronized void renderMenu(Graphics g) {
        if (inputLocked) return;
        if (repaintNeeded) {
            if (stages != null) {
                CardPile[] piles = SolitaireGame.piles;
                SolitaireGame.setPilesEnabled(true);
                if (currentStage >= 0) {
                    // The stage is pointed at x 8 and a quarter of the display height; for
                    // example, a height of 320 gives 80.
                    int keyY = Resources.displayHeight() * 50 / 200;
                    stages[currentStage].onPointer(8, keyY);
                    stages[currentStage].onStart();
                    stages[currentStage].copyPiles(SolitaireGame.piles[0], true);
                } else {
                    // preview the saved game behind the menu
                    int stageNum = currentStage;
                    if (hasSavedGame() && loadStage()) {
                        stages[currentStage].finishTurn();
                        for (int i = 0; i < piles.length; i++) {
                            piles[i].setMoveLimit(piles[i].count);
                        }
                    }
                    currentStage = stageNum;
                }
                Image buffer = Screen.getBuffer();
                Graphics tg = buffer.getGraphics();
                Screen.drawBackground(tg);
                CardPile[] gamePiles = SolitaireGame.piles;
                for (int i = 0; i < gamePiles.length; i++) {
                    Screen.drawTrackAt(tg, gamePiles[i], false);
                }
            }
            renderBackground(g);
            repaintNeeded = false;
        }
        DialogScreen visible = menus[menuState];
        if (visible != null) {
            int menuH;
            int menuW = visible.getWidth();
            menuH = visible.getHeight();
            int posX = (Resources.displayWidth() - menuW) / 2;
            int posY = Resources.displayHeight() - menuH;
            Screen.fillRectColor(g, posX, posY, menuW, menuH, 12298854);
            visible.paint(g, posX, posY);
        }
    }

    /**
     * Copies the off-screen buffer and resets the clip to the whole display for the drawing that
     * follows.
     */
    public final synchronized void renderBackground(Graphics g) {
        g.drawImage(Screen.getBuffer(), 0, 0, 0);
        g.setClip(0, 0, Resources.displayWidth(), Resources.displayHeight());
    }

    /**
     * Confirm-type events (key code 3 with action 0 or 1, or key code 0 mapping to action 53)
     * reach the menu only in state 0, through the final handleKey call. Any other key code 3 is
     * consumed here, and only action 13 leaves the screen. Navigation in the stage list records
     * whether the highlight moved.
     */
    public final synchronized void onPointerDown(int keyCode, int actionId) {
        boolean handleEvent = false;
        int value = actionId;
        if ((keyCode == 3 && (value == 0 || value == 1)) ||
            (keyCode == 0 && Resources.mapGameAction(value) == 53)) {
            handleEvent = true;
        }
        if (handleEvent) {
            if (menuState != 0) return;
        } else if (keyCode == 3) {
            if (actionId == 13) setStateAndShow(false);
            return;
        } else if (menus[menuState] == null) {
            return;
        } else if (menuState == 0) {
            int origLevel = menus[0].getSelectedIndex();
            menus[0].handleKey(actionId, keyCode);
            int newLevel = menus[0].getSelectedIndex();
            if (newLevel != origLevel) pendingMove = true;
            return;
        }
        menus[menuState].handleKey(actionId, keyCode);
    }

    /**
     * Entering play saves settings first. Leaving calls goBack. Both paths clear the restart
     * markers.
     */
    private void setStateAndShow(boolean fromState) {
        if (fromState) {
            saveGame();
            startGame();
        } else {
            goBack();
        }
        reloadPending = false;
        inputLocked = false;
    }

    /**
     * Resumes the script if one is loaded, otherwise plain play.
     */
    public final synchronized void onSetup() {
        showState(-1);
    }

    /**
     * One entry per 19 images, one per sound slot (Screen.modCount) and one for tile size. With 7
     * sound slots this gives 27: ids 0-18 load images, 19-25 do nothing and 26 updates tile size.
     */
    public final int getMenuSize() {
        int modId = Screen.modCount;
        return 20 + modId;
    }

    /**
     * Command ids come in three bands: image ids 0 to 18, one id per sound slot (ignored here),
     * and a final id that updates the tile size.
     */
    public final synchronized void onSelectMove(int commandId) {
        if (commandId < 19) {
            Screen.loadImage(commandId);
            return;
        }
        commandId -= 19;
        if (commandId < Screen.modCount) {
            return;
        }
        commandId -= Screen.modCount;
        switch(commandId) {
        case 0:
            Screen.updateTileSize(true);
            break;
        }
    }

    public final synchronized void onShutdown() {
        Screen.clearLevelImages();
    }

    /**
     * The stage ticks first, and the state value it returns is handled only after the menus. In
     * the options list, command 58 saves the board and enters the script (plain play if the script
     * cannot be loaded), and any other command shows its message. In step mode, idle time and
     * animation events push stepProgress, and any gap between stepProgress and stepIndex is closed
     * here.
     */
    public final synchronized int updateAfterKey(int levelCompleted) {
        elapsedTicks += levelCompleted;
        int state = stages[currentStage].tick(levelCompleted);
        if (menuState == 2) {
            menus[2].update(levelCompleted);
        } else if (menuState == 4) {
            int[] cmd = menus[1].update(levelCompleted);
            if (cmd != null && cmd[0] == 1) {
                if (cmd[1] == 58) {
                    resumeStagePending = saveStage();
                    if (!loadStageData(true)) {
                        startGame();
                    } else {
                        showState(1);
                    }
                } else {
                    showMessage(cmd[1]);
                    lastMessageId = cmd[1];
                    showState(2);
                }
                menus[1].setSelected(0);
            }
        } else if (menuState == 1) {
            menus[4].update(levelCompleted);
            if (stepType == 3 && stepWaiting) {
                stepWaiting = false;
                stepProgress++;
            }
            if (idleTicks > 1500) {
                stepHeld = false;
                idleTicks = 0;
                stepProgress++;
            }
            if (stepProgress != stepIndex) {
                stages[currentStage].finishTurn();
                // Running past the last entry marks the script done, saving only the first time,
                // and leaves step mode.
                if (stepProgress >= stageSteps.length) {
                    if (!hasFlag(currentStage, 0x40)) {
                        stageFlags[currentStage] |= 0x40;
                        saveGame();
                    }
                    finishStage();
                    return 0;
                }
                // Going backwards lands on the nearest earlier looping entry, or on entry 0. For
                // example, from stepIndex 4 with target 3, when entry 3 does not loop but entry 2
                // does, the target becomes 2.
                if (stepProgress < stepIndex) {
                    while (stepProgress > 0 && !stageSteps[stepProgress].looping) {
                        stepProgress--;
                    }
                }
                if (stepProgress != stepIndex) {
                    // Backward moves restart from -1, so startStage replays every entry from 0.
                    // Entry 0 resets all piles, which rebuilds the board before the target.
                    // Forward moves apply each entry in between.
                    if (stepProgress < stepIndex) stepIndex = -1;
                    // replay steps from the start up to the target one
                    do {
                        stepIndex++;
                        stages[currentStage].finishTurn();
                        startStage();
                    } while (stepProgress != stepIndex);
                }
            } else {
                switch(stepType) {
                case 1:
                    // A type 1 entry holds only when it has no panel and Screen has no pending
                    // entries. A type 2 entry holds whenever Screen has no pending entries.
                    stepHeld = (stageSteps[stepIndex].resourceId == -1) && !Screen.hasEntries();
                    break;
                case 2:
                    stepHeld = !Screen.hasEntries();
                    break;
                default:
                    stepHeld = false;
                    break;
                }
                if (stepHeld) {
                    idleTicks += levelCompleted;
                } else {
                    idleTicks = 0;
                }
            }
        }
        switch(state) {
        // Result 11 restarts play, first replacing a stage whose wideLayout is set with a fresh
        // instance. Result 10 opens the pause dialog during plain play, and result 12 refreshes
        // the soft keys.
        case 11:
            if (stages[currentStage].wideLayout) {
                stages[currentStage] = createStage(currentStage);
            }
            startGame();
            break;
        case 10:
            if (menuState == 0) toggleDialog(true);
            break;
        case 12:
            refreshMenu();
            break;
        }
        return 0;
    }

    /**
     * Step mode draws the stage with render mode 32, or 33 for type 3 entries; other states use
     * 255. The message and options panels are centred. The step panel sits at targetY and is drawn
     * only while that lies above the bottom of the display.
     */
    public final synchronized void renderResult(Graphics g) {
        int screenW = Resources.displayWidth();
        int screenH = Resources.displayHeight();
        int renderMode;
        if (menuState == 1) {
            renderMode = 32;
            if (stepType == 3) {
                renderMode = 33;
            }
        } else {
            renderMode = 255;
        }
        stages[currentStage].paint(g, repaintNeeded, renderMode);
        repaintNeeded = false;
        DialogScreen visible = null;
        int menuX = 0;
        int menuY = -1;
        int bgColor = 11712334;
        if (menuState == 2) {
            visible = menus[2];
        } else if (menuState == 4) {
            visible = menus[1];
        } else if (menuState == 1 && stepPanel != null) {
            menuY = Screen.fixedToInt(SolitaireGame.targetY);
            if (menuY < screenH) {
                visible = stepPanel;
                bgColor = 12298854;
            }
        }
        int panelW = 0;
        int panelH = 0;
        if (visible != null) {
            panelW = visible.getWidth();
            panelH = visible.getHeight();
            if (menuY < 0) {
                menuX = (screenW - panelW) / 2;
                menuY = (screenH - panelH) / 2;
            }
            Screen.fillRectColor(g, menuX, menuY, panelW, panelH, bgColor);
            if (menuState == 1 && visible != null) {
                visible.paint(g, menuX, menuY);
            } else {
                visible.paint(g, menuX, menuY);
            }
        }
        if (menuState == 1 && visible != null && stepCounterText != null) {
            int labelW = Screen.fontWidth(stepCounterText, 1);
            // Leaves 26 pixels to the right of the counter for the forward arrow. For example, a
            // 240-wide display with a 20-wide label gives x 194.
            int labelX = screenW - labelW - 2 - 14 - 10;
            int labelY = Screen.fixedToInt(SolitaireGame.targetY);
            Screen.drawFontText(g, stepCounterText, labelX, labelY, 1);
            if (!Screen.hasEntries() && SolitaireGame.selectMode != 0) {
                // The arrows shift by 0 to 9 pixels, one step every 250 ticks, and a 22-pixel
                // arrow is centred on the font height. forwardAction uses the same geometry for
                // taps.
                int animTick = (elapsedTicks / 250) % 10;
                int arrowY = labelY;
                arrowY += (Screen.fontHeight(1) - 22) / 2;
                boolean showLeft = (stepArrowMask & 1) > 0;
                boolean showRight = (stepArrowMask & 2) > 0;
                if (showLeft) {
                    Screen.drawHeader(g, labelX - (animTick + 16), arrowY, false);
                }
                if (showRight) {
                    Screen.drawHeader(g, labelX + (labelW + 2 + animTick), arrowY, true);
                }
            }
        }
    }

    /**
     * If the script was entered from the options list over a saved board, that board is reloaded
     * and the options list returns. Otherwise the stage restarts without its script in plain play.
     */
    private void finishStage() {
        if (resumeStagePending) {
            if (!loadStage()) {
                startGame();
            } else {
                stages[currentStage].finishTurn();
                showState(4);
            }
            resumeStagePending = false;
        } else {
            if (!loadStageData(false)) {
                startGame();
            }
            showState(0);
        }
    }

    /**
     * The value -1 picks step mode when a script is loaded, and values outside 0 to 4 leave
     * menuState alone. A repaint is requested in every case.
     */
    private void showState(int stateVal) {
        if (stateVal == -1) {
            stateVal = (stageSteps != null) ? 1 : 0;
        }
        if (stateVal >= 0 && stateVal < 5) {
            menuState = stateVal;
            switch(menuState) {
            case 0:
            case 1:
                refreshMenu();
                break;
            case 2:
                menus[2].activate();
                break;
            case 4:
                menus[1].activate();
                break;
            }
        }
        repaintNeeded = true;
    }

    /**
     * On the menu screen (state 2), the current list is reactivated. In play (state 4), soft key 9
     * is added except during plain play in modes 4 to 8. The second key is labelled 1000 (options)
     * during plain play with a game running, 1001 (skip) during a started script, and 1 otherwise.
     * onPointerDrag handles 1000 and 1001.
     */
    private void refreshMenu() {
        Resources.clearSoftKeys();
        int state = getState();
        if (state == 2) {
            if (menus[menuState] != null) {
                menus[menuState].activate();
            }
        } else if (state == 4) {
            switch(menuState) {
            case 0:
            case 1:
                if (menuState != 0 || !(SolitaireGame.getMode() >= 4 && SolitaireGame.getMode() <= 8)) {
                    Resources.addSoftKey(9, 0);
                }
                int labelId = 1;
                if (menuState == 0 && SolitaireGame.isPlaying()) {
                    labelId = 1000;
                } else if (menuState == 1 && stepIndex != -1) {
                    labelId = 1001;
                }
                Resources.addSoftKey(labelId, 0);
                break;
            case 2:
                menus[2].activate();
                break;
            case 4:
                menus[1].activate();
                break;
            }
        }
    }

    /**
     * Applies stageSteps[stepIndex] to the current stage, resetting all piles at entry 0. Type 2
     * pushes an end marker and the entry's extra values before undoing one, and type 3 clears the
     * move log. Entries with a resource fill the step panel and recompute the counter and arrows.
     */
    private void startStage() {
        SolitaireGame stage = stages[currentStage];
        ScriptEntry entry = stageSteps[stepIndex];
        int inputMode = 2;
        if (stepIndex == 0) {
            SolitaireGame.setPilesEnabled(false);
            SolitaireGame.resetAll();
        }
        if (entry.entries != null) {
            stage.restoreSnapshot(entry.keys, entry.entries);
        }
        stepType = entry.type;
        stepHeld = false;
        DialogScreen stepMenu = null;
        switch(stepType) {
        case 2:
            SolitaireGame.pushEndMarker(500, 0);
            int[] extraValues = stageSteps[stepIndex].extraValues;
            for (int i = 0; i < extraValues.length; i++) {
                SolitaireGame.pushValue(extraValues[i]);
            }
            SolitaireGame.undoOne();
            inputMode = 1;
            break;
        case 3:
            SolitaireGame.resetLog();
            inputMode = 0;
            break;
        }
        if (entry.resourceId != -1) {
            stepMenu = menus[4];
            stepMenu.setItem(0, 1, entry.label, null, 0);
            stepMenu.layout(stepMenu.getWidth(), stepMenu.getHeight());
            stepMenu.activate();
            int stepNum = 0;
            int stepTotal = 0;
            // Counts only looping entries. With looping entries at 0, 2 and 5 and stepIndex 2, the
            // counter reads "2/3".
            for (int i = 0; i < stageSteps.length; i++) {
                if (!stageSteps[i].looping) continue;
                stepTotal++;
                if (i <= stepIndex) {
                    stepNum++;
                }
            }
            stepCounterText = stepNum + "/" + stepTotal;
            int arrowMask = 0;
            if (stepIndex > 0) arrowMask |= 1;
            if (stepIndex < stageSteps.length - 1) arrowMask |= 2;
            stepArrowMask = arrowMask;
            stepPanel = stepMenu;
        }
        stage.beginDrag(stepMenu, inputMode);
        refreshMenu();
        repaintNeeded = true;
    }

    /**
     * The flag decides whether the stage's script is read: a count byte followed by that many
     * entries. stageSteps is assigned only after every entry parses, so a failed read leaves no
     * script. The method returns false when the slot has no stage or anything throws. Plain play
     * records the slot in progressBits and saves only when the bit is new. For example, slot 3
     * with bits 101 becomes 1101.
     */
    private boolean loadStageData(boolean playMusic) {
        try {
            stageSteps = null;
            stepCounterText = null;
            stepPanel = null;
            if (playMusic) {
                DataInputStream dis = Resources.openStream(stages[currentStage].startCol);
                if (dis != null) {
                    try {
                        ScriptEntry[] scriptEntries = new ScriptEntry[dis.readByte()];
                        for (int i = 0; i < scriptEntries.length; i++) {
                            scriptEntries[i] = new ScriptEntry(dis);
                        }
                        stageSteps = scriptEntries;
                        stepIndex = -1;
                        stepProgress = 0;
                        stepWaiting = false;
                    } catch (IOException e1) {
                    } finally {
                        try {
                            dis.close();
                        } catch (Exception e2) {}
                    }
                }
            }
            if (stages[currentStage] == null) {
                return false;
            }
            stages[currentStage].playGame();
            int newFlags = progressBits | (1 << currentStage);
            if (playMusic || newFlags == progressBits) {
                return true;
            }
            progressBits = newFlags;
            saveGame();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Key code 3 with value 9 opens the pause dialog, and value 5 acts as back: from a message to
     * the options list, and from the options list to play. In step mode, key actions 53 and 54
     * step forward, 52 steps back without going below 0, and other keys go to the step panel,
     * except that type 3 entries pass keys to the stage.
     */
    public final synchronized void onPointerDrag(int subCommand, int value) {
        SolitaireGame.resetIdleTimer();
        if (subCommand == 3 && value == 9 && (!SolitaireGame.isPlaying() || !inputLocked)) {
            toggleDialog(true);
            return;
        }
        SolitaireGame stage = stages[currentStage];
        boolean returnToMenu = (subCommand == 3) && (value == 5);
        if (menuState == 2) {
            if (returnToMenu) {
                showState(4);
                return;
            }
            menus[2].handleKey(value, subCommand);
            return;
        }
        if (menuState == 4) {
            if (returnToMenu) {
                showState(-1);
                return;
            }
            menus[1].handleKey(value, subCommand);
            return;
        }
        if (subCommand == 0 || subCommand == 2) {
            int code = Resources.mapGameAction(value);
            if (menuState == 0) {
                stage.handleKey(code, value);
            } else if (menuState == 1) {
                if (stepType == 3) {
                    stage.handleKey(code, value);
                    return;
                }
                if (code == 53 || code == 54) {
                    stepProgress++;
                } else if (code == 52 && stepProgress > 0) {
                    stepProgress--;
                } else {
                    menus[4].handleKey(value, subCommand);
                    repaintNeeded = true;
                }
            }
        } else {
            if (subCommand == 3) {
                // Rebuilds the options list on each open, leaving out 58 in mode 3 and removing
                // leftover rows up to index 4.
                if (value == 1000 && SolitaireGame.isPlaying() && !inputLocked) {
                    boolean just_load = SolitaireGame.getMode() == 3;
                    Resources.displayWidth();
                    Resources.displayHeight();
                    int menuW = GameScreen.screenWidth;
                    int menuH = GameScreen.screenHeight;
                    int itemIndex = 0;
                    for (int i = 0; i < mainMenuIds.length; i++) {
                        if (just_load && mainMenuIds[i] == 58) continue;
                        String label = Resources.text(mainMenuIds[i]);
                        menus[1].setItem(itemIndex++, 0, label, null, mainMenuIds[i]);
                    }
                    while (itemIndex < 5) {
                        menus[1].removeItem(itemIndex++);
                    }
                    menus[1].layout(menuW, menuH);
                    menus[1].setSelected(0);
                    showState(4);
                    return;
                }
                if (menuState == 1) {
                    if (value == 1001) {
                        // Skipping from a type 3 entry also passes over any type 3 entries that
                        // follow it.
                        boolean advance = stageSteps[stepIndex].type == 3;
                        stepProgress++;
                        if (advance) {
                            while (stepProgress < stageSteps.length && stageSteps[stepProgress].type == 3) {
                                stepProgress++;
                            }
                        }
                        stepHeld = false;
                        refreshMenu();
                        return;
                    }
                } else if (value == 1) {
                    stage.finishTurn();
                }
            }
        }
    }

    /**
     * Sets stepWaiting when the action matches the entry's pivotY. A pivotX of 0 accepts any
     * state, while 1 accepts only state 0.
     */
    public final void onAnimation(int action, int state) {
        if (menuState == 1 && stepType == 3) {
            if (action == stageSteps[stepIndex].pivotY) {
                stepWaiting = (stageSteps[stepIndex].pivotX == 0) ||
                             (stageSteps[stepIndex].pivotX == 1 && state == 0);
            }
        }
    }

    /**
     * When showing during play, mode 8 returns at once without opening anything. Otherwise the
     * score is reported and, outside step mode, the board is saved. Rows from dialogItemCount
     * upward are rewritten, and ids 52 and 53 appear only while a stage is being played outside
     * the message and options states. Any remaining rows up to 20 are removed. Hiding refreshes
     * the soft keys.
     */
    public final synchronized void toggleDialog(boolean show) {
        if (show) {
            if (getState() == 4) {
                if (SolitaireGame.getMode() == 8) return;
                SolitaireGame.reportScore();
                if (menuState != 1 && SolitaireGame.isPlaying()) {
                    saveStage();
                }
            }
            menu2.setItemIcon(0, screenSkins[3]);
            int[] menuIds = new int[0];
            if (getState() == 4) {
                menuIds = (menuState == 1) ? stageMenuIds : otherMenuIds;
            }
            int itemIndex = dialogItemCount;
            for (int i = 0; i < menuIds.length; i++) {
                String label = Resources.text(menuIds[i]);
                if (label == null || label.length() <= 0) continue;
                int id = menuIds[i];
                // restart and undo only apply to a stage being played
                boolean available = currentStage >= 0 && SolitaireGame.isPlaying()
                        && (getState() != 4 || menuState != 2 && menuState != 4);
                if (!available && (id == 52 || id == 53)) continue;
                if (id == 53) {
                    menu2.setIconItem(itemIndex++, 0, label, screenSkins[2], id);
                } else {
                    menu2.setIconItem(itemIndex++, 0, label, screenSkins[0], id);
                }
            }
            while (itemIndex < 20) {
                menu2.removeItem(itemIndex++);
            }
            menu2.layout(menu2.getWidth(), menu2.getHeight());
            menu2.setSelected(0);
        }
        super.toggleDialog(show);
        if (!show) refreshMenu();
        repaintNeeded = true;
    }

    /**
     * Rows below index 7 belong to the panel's own content; toggleDialog changes only the rows
     * from 7 upward.
     */
    public final synchronized void onMenuShown(DialogScreen dialogPanel, int width) {
        menu2 = dialogPanel;
        dialogItemCount = 7;
    }

    /**
     * Only results whose first element is 1 act. For command 52, reloadPending makes onEnterState
     * return straight to the stage, and command 53 passes false to requestRestart only in step
     * mode.
     */
    public final void onResult(int[] result) {
        toggleDialog(false);
        menu2.setSelected(0);
        if (result[0] != 1) return;
        if (result[1] == 51) {
            stageFlags[currentStage] |= 0x40;
            saveGame();
            finishStage();
        } else if (result[1] == 52) {
            inputLocked = true;
            reloadPending = true;
            SolitaireGame.requestRestart(true);
        } else if (result[1] == 53) {
            inputLocked = true;
            SolitaireGame.requestRestart(menuState != 1);
        }
    }

    /**
     * Reloads settings first so the variant row shows the stored variant.
     */
    public final synchronized void onMenuHidden(DialogScreen dialogPanel, int width) {
        dialog = dialogPanel;
        dialogMessageId = 9;
        loadGame();
        showDialogText();
    }

    private void showDialogText() {
        String title = Resources.format(Resources.text(60), new String[] {Screen.loadNames()[Screen.variant]});
        if (screenSkins != null) {
            dialog.setIconItem(dialogMessageId, 0, title, screenSkins[0], 0);
        } else {
            dialog.setItem(dialogMessageId, 0, title, null, 0);
        }
        dialog.layout(GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Cycles the variant when row 0 is confirmed, hiding the last variant until unlockLevel
     * reaches 1. With 3 names the order is 0, 1, 0 before the unlock and 0, 1, 2, 0 after it. The
     * five variant images are reloaded to match.
     */
    public final synchronized void onBoardChanged(int[] selection, DialogScreen menu) {
        if (selection[0] == 1 && selection[1] == 0) {
            String[] filterNames = Screen.loadNames();
            int numFilters = filterNames.length;
            // the last variant stays locked until the first unlock
            if (numFilters > 1 && unlockLevel < 1) {
                numFilters--;
            }
            Screen.variant = (Screen.variant + 1) % numFilters;
            String title = Resources.format(Resources.text(60), new String[] {filterNames[Screen.variant]});
            if (screenSkins != null) {
                dialog.setIconItem(dialogMessageId, 0, title, screenSkins[0], 0);
            } else {
                dialog.setItem(dialogMessageId, 0, title, null, 0);
            }
            menu.layout(menu.getWidth(), menu.getHeight());
            menu.setSelected(dialogMessageId);
            saveGame();
            for (int i = 0; i < 5; i++) {
                Screen.loadVariantImage(i);
            }
            repaintNeeded = true;
        }
    }

    /**
     * Every bit in the mask must be set; for an empty mask the result is true.
     */
    public static boolean hasFlag(int levelIdx, int flagMask) {
        return (stageFlags[levelIdx] & flagMask) == flagMask;
    }

    /**
     * Returns 0 once, when slots 0 to 11 have all been entered; for example, bits 0x0FFF give
     * (0x0FFF ^ 0x1FFF) & ~0x1000 = 0, and -1 is stored so this is not reported again. Otherwise
     * it returns 1 when the bit count of clearCounter reaches the next multiple of 3 (with
     * rewardCounter 1 and a count of 6, 6 >= 6 grants the reward). It returns -1 when nothing is
     * due.
     */
    public final synchronized int getScore() {
        int remaining;
        if (progressBits != -1) {
            remaining = (progressBits ^ 0x1fff) & ~0x1000;
            if (remaining == 0) {
                progressBits = -1;
                saveGame();
                return 0;
            }
        }
        int count = Screen.bitCount(clearCounter);
        if (count >= (rewardCounter + 1) * 3) {
            rewardCounter++;
            saveGame();
            return 1;
        }
        return -1;
    }

    /**
     * Grants at most one unlock per call. At unlockLevel 0, stage index 3 or higher returns reward
     * 66; at level 1, index 7 or higher returns 67. A jump from index 2 to 8 therefore unlocks
     * only the first reward, and the next call unlocks the second. The variant row is refreshed
     * because level 1 exposes the last variant.
     */
    protected final int getCellValue(int levelIdx) {
        if (unlockLevel < 2 && levelIdx >= levelThresholds[unlockLevel]) {
            int unlockedIdx = levelRewards[unlockLevel];
            unlockLevel++;
            showDialogText();
            saveGame();
            return unlockedIdx;
        }
        return -1;
    }

    public final void onShutdownFlag() {
        reloadPending = false;
    }

    /**
     * After a display change, the menus are rebuilt for the new size. buildMainMenu can set
     * currentStage to -1, so the saved value is put back. The current step is re-applied and the
     * last message refilled so both panels fit the new layout.
     */
    public final void onPause() {
        int savedStage = currentStage;
        SolitaireGame.screenHeight = Resources.displayHeight();
        SolitaireGame.screenWidth = Resources.displayWidth();
        if (menu != null) {
            menu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
        }
        buildMenus();
        if (savedStage != -1) {
            currentStage = savedStage;
            if (stages[currentStage] != null) {
                stages[currentStage].onPointer(8, 0);
                SolitaireGame.updateCursor();
                if (menuState == 1) {
                    startStage();
                }
            }
            showMessage(lastMessageId);
        }
        Resources.refreshDisplay();
    }

    /**
     * In play (state 4), pointer input goes to the message or options panel. In type 1 step mode,
     * presses inside the 22-pixel-high arrow boxes beside the counter move stepProgress: from
     * labelX - 26 to labelX - 2 on the left, and the 24 pixels after the label on the right. On
     * the menu screen (state 2), highlight changes in the stage list are recorded for
     * updateAfterInput.
     */
    public final void forwardAction(int x, int y, int type) {
        super.forwardAction(x, y, type);
        if (state == 4) {
            SolitaireGame.resetIdleTimer();
            if (menuState == 2) {
                menus[2].handlePointer(x, y, type);
            } else if (menuState == 4) {
                menus[1].handlePointer(x, y, type);
            } else if (menuState == 1 && stepType == 1) {
                if (stepCounterText != null) {
                    int labelW = Screen.fontWidth(stepCounterText, 1);
                    int labelX = Resources.displayWidth() - labelW - 2 - 14 - 10;
                    int labelY = Screen.fixedToInt(SolitaireGame.targetY);
                    if (!Screen.hasEntries() && SolitaireGame.selectMode != 0) {
                        labelY += (Screen.fontHeight(1) - 22) / 2;
                        // taps on the step arrows
                        if (y >= labelY && y <= labelY + 22 && type == 0) {
                            if ((stepArrowMask & 1) > 0 && x >= labelX - 26 && x <= labelX - 2) {
                                stepProgress--;
                            }
                            if ((stepArrowMask & 2) > 0 && x >= labelX + (labelW + 2) &&
                                x <= labelX + (labelW + 2 + 14 + 10)) {
                                stepProgress++;
                            }
                        }
                    }
                }
                if (menus[4] != null) {
                    menus[4].handlePointer(x, y, type);
                    repaintNeeded = true;
                }
            }
        } else if (state == 2 && menus[menuState] != null) {
            if (menuState == 0) {
                int origLevel = menus[0].getSelectedIndex();
                menus[0].handlePointer(x, y, type);
                int newLevel = menus[0].getSelectedIndex();
                if (newLevel != origLevel) pendingMove = true;
            } else {
                menus[menuState].handlePointer(x, y, type);
            }
        }
    }

    /**
     * Dropping the cached texts and starting a new stageList makes the next load pass reload the
     * strings and rebuild every stage.
     */
    public final void onRestart() {
        super.onRestart();
        Screen.names = null;
        SolitaireGame.textTop = null;
        SolitaireGame.textFooter = null;
        SolitaireGame.textHint = null;
        SolitaireGame.textMenu = null;
        stageList = new Vector();
        loadResourceImages();
    }

    /**
     * Clears the script-done bit on every slot and zeroes the score, progress bits and both
     * counters, then saves. Other flag bits, unlockLevel and the variant keep their values.
     */
    public final void onUpdate() {
        for (int i = 0; i < stageFlags.length; i++) {
            stageFlags[i] &= (~0x40);
        }
        score = 0;
        progressBits = score;
        clearCounter = score;
        rewardCounter = score;
        saveGame();
    }
}
