/*
 * Runs the game's map and menu screens. It loads sprites in numbered steps, builds dialog widgets
 * indexed by screen id, routes key and pointer input, advances state each frame, and paints either
 * the scrolling tile map with its button bar or the active dialog. Ids below 1000 index the
 * widgets array, while 1000 to 1005 are map states that update and paint handle directly. Input
 * handlers and dialog results only store nextScreen, and the next update applies it through
 * setScreen. Work for the caller is queued in pendingAction and returned by update. loadStep must
 * reach its final step, which builds the widgets and buttons, before update or paint run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Current screen. -1 means none, values below 1000 index widgets, and 1000 to 1005 are map
    * states. isGameplay reports true for every value below 1000, including -1.
    */
   private int screenId = -1;
   /**
    * Screen requested for the next update, or -1 for none. While it is set, onKey ignores input
    * and paint draws nothing, so a pending change never shows a half-switched frame.
    */
   private int nextScreen = -1;
   /**
    * Screen that pauseGame left. Case 15 of update returns to it when pause dialog 99 closes.
    */
   public int lastScreen;
   /**
    * Read by setScreen. When it is false the new widget is activated; when true it is only
    * refreshed. Result cases 5 and 15 set it, and any non-null widget result clears it.
    */
   private boolean needsRedraw;
   /**
    * Shared by every instance: 271 slots indexed by resource number. loadStep fills the marked
    * slots, and releaseResources empties only those loaded from a plain mark.
    */
   public static Sprite[] sprites;
   /**
    * Per-slot load state. 0 is unmarked, 1 is marked by markResource, 4 is marked by
    * markResourceLazy, 2 and 5 are the loaded forms of 1 and 4. Since releaseResources frees only
    * state 2, lazily marked sprites outlive it.
    */
   private byte[] resourceStates;
   /**
    * Indexed by the current star count in buildSummaryWidget. The A table is used when the player
    * is signed in and named, the B table otherwise. Each entry is the divisor that turns the
    * progress still owed into a bar fill.
    */
   public static int[] stageThresholdsA = new int[]{0, 28500, 48000, 60000, 120000};
   public static int[] stageThresholdsB = new int[]{0, 2700, 4500, 5600, 11100};
   /**
    * Constant true, so every conditional in the direction maps and in buildButtons resolves to the
    * five-button layout.
    */
   private static final boolean full = true;
   /**
    * Button titles for buttons 0 to 13. Slots never assigned stay null and are passed to setTitle
    * as they are.
    */
   private String[] labels;
   // next main-menu button for each direction, indexed by the current button
   private static final byte[] leftMap = new byte[]{3, 3, 3, (byte)(full ? 4 : 2), 0};
   /**
    * With full true this resolves to {4, 4, 4, 0, 3}, so pressing right from button 0 goes to 4,
    * then to 3, then back to 0. leftMap resolves to {3, 3, 3, 4, 0} and walks the same ring the
    * other way.
    */
   private static final byte[] rightMap = new byte[]{
      (byte)(full ? 4 : 3), (byte)(full ? 4 : 3), (byte)(full ? 4 : 3), 0, (byte)(full ? 3 : 0)
   };
   /**
    * upMap resolves to {2, 0, 1, 2, 2} and downMap to {1, 2, 0, 1, 1}. Buttons 0, 1 and 2 form a
    * vertical loop, and buttons 3 and 4 join it at 2 going up and at 1 going down.
    */
   private static final byte[] upMap = new byte[]{2, 0, 1, 2, (byte)(full ? 2 : 0)};
   private static final byte[] downMap = new byte[]{1, 2, 0, 1, (byte)(full ? 1 : 0)};
   /**
    * Index into buttons, and also the position index passed to getPositionX/Y when the camera
    * moves to a map button. It is 0 to 4 on the main map, 11 while browsing characters, and 8 or
    * 10 when enterScreen is called with those values.
    */
   private int selectedButton;
   /**
    * Twice the row height of button 0, set in buildButtons. scrollOffset moves between 0 and this
    * value as the bar slides in and out.
    */
   private static int scrollRange;
   /**
    * Camera slide progress from 0 to 1024. 1024 means the camera has arrived, and every slide
    * branch in update tests for that value.
    */
   private int slideProgress;
   /**
    * Camera position in the form GameBase.toFixed returns. The value is converted back with
    * fromFixed before anything uses it as pixels.
    */
   private int cameraX;
   private int cameraY;
   /**
    * End and start points of the current camera slide, in the same fixed form as cameraX and
    * cameraY. setCamera writes them and advanceCamera blends between them.
    */
   private int slideEndX;
   private int slideEndY;
   private int slideStartX;
   private int slideStartY;
   /**
    * Action queued by input or results. update copies it into currentAction when it differs, then
    * resets it to 0.
    */
   private int pendingAction = 0;
   /**
    * Action returned by the latest update. onKey stops routing keys to the widget while this is
    * 21.
    */
   private int currentAction = 0;
   /**
    * Dialogs indexed by screen id, 108 slots. Any id that reaches setScreen below 1000 must have a
    * widget built here, because setScreen calls activate and refresh on it without a check.
    */
   private DialogScreen[] widgets;
   /**
    * Pixels taken off the panel's width and height during the open animation. Paint draws the
    * widget's contents only once this reaches 0.
    */
   private int panelOffset;
   private boolean panelSliding;
   /**
    * 1 after moving to the previous lobby region, -1 after moving to the next, 0 when idle. While
    * it is non-zero, paint draws the old and new panels side by side.
    */
   private int slideDirection;
   private int slideX;
   /**
    * Lobby screen being slid out. Paint draws its widget next to the incoming one until slideX
    * reaches 0.
    */
   private int slideFromScreen;
   private static Image bgImage;
   /**
    * Tiled across the whole display by paintMap when shade is true. releaseResources drops it, and
    * loadStep step 1 loads it again because of its null check.
    */
   private static Image overlayTile;
   /**
    * Correct guesses counted in one browsing round. Reset when a character is picked, added to by
    * matches on screen 5, and passed to gainExperience on screen 2.
    */
   private int attemptCount;
   /**
    * Index of the session unit being browsed on screen 1002. Wraps between 0 and getUnitCount() -
    * 1.
    */
   private int selectedEntry;
   /**
    * Stat picked for the current question. Values below 5 come from pickStatIndex or findFreeStat,
    * and it also indexes Journey.spriteIds for the text.
    */
   private int statIndex;
   /**
    * Panel size shared by all dialogs, set by the constructor from the display size.
    */
   public static int screenWidth;
   public static int screenHeight;
   private int panelHeight;
   /**
    * Rows of the settings list on screen 67. menuItemsAlt is indexed by the same row number when a
    * row is chosen, so it needs at least as many entries.
    */
   private String[] menuItems;
   private String[] menuItemsAlt;
   /**
    * Set from the target unit's isMarked flag in startCameraSlide. It puts the camera on the
    * unit's left instead of its right and flips the menu panel's frame style.
    */
   private boolean mirrored;
   /**
    * -1 when idle. A choice on screen 5 or 6 sets it to 1500, update counts it down by delta
    * except on pause screen 99, and the answer is resolved when it drops below 0.
    */
   private int messageTimer = -1;
   private String message;
   /**
    * The answer shown in the banner: 1 for one choice, 2 for the other. On screen 5 it is compared
    * with the unit's stat, and on screen 6 it is stored with setStat.
    */
   private int messageKind;
   /**
    * Text gathered from forms for the caller's queued action. getChoices hands out this same
    * array, so each new form result overwrites what the caller read before.
    */
   private String[] choices = new String[3];
   /**
    * Row of the currently selected item in each of the five region lists. It is kept so that row's
    * icon can be cleared when another item is chosen.
    */
   private int[] focusIndices;
   /**
    * File id of each sprite slot, read in loadStep. Slot 0 is never read from the stream and stays
    * 0, and slots holding 0 or -1 are skipped.
    */
   private int[] resourceIds;
   /**
    * Tile coordinates of the camera tour. Columns are multiplied by 48 and rows by 24 to get
    * pixels, so the first waypoint {23, 21} becomes (1104, 504).
    */
   private static final int[][] pathWaypoints = new int[][]{{23, 21}, {19, 23}, {13, 25}, {9, 26}};
   /**
    * Current waypoint in the tour, and time spent in a tour or a welcome state. The timer is
    * compared against 4000.
    */
   private int pathIndex;
   private int pathTimer;
   /**
    * 15 slots: 0 to 13 are built by buildButtons, and slot 14 stays null. Slot 11 is rebuilt with
    * an empty title and later shows the browsed character's name.
    */
   private DialogScreen[] buttons;
   private DialogScreen infoPanel;
   private boolean popupVisible;
   /**
    * Set to 10000 after loading when the world is named. update subtracts delta only while the
    * popup is active and hides it at 0 or below.
    */
   private int popupTimer;
   /**
    * Two bytes per map object, taken from the session when the level loads. paintMap reads
    * flags[2i] and flags[2i + 1] for object i.
    */
   private byte[] flags;
   private static Image iconImage;
   /**
    * Questions asked in a row. showUpgradeResult stops the chain on the sixth call.
    */
   private int upgradeCount;
   /**
    * Top-left corners of the left and right lobby arrows as {leftX, leftY, rightX, rightY}. paint
    * writes them and onPointer hit-tests against them, so taps use the position from the last
    * paint.
    */
   private static int[] arrowBounds = new int[4];
   public static String enteredName;
   /**
    * Screen to return to when notice 101 is closed with softkey 5. requestAction and case 68 store
    * it before showing the notice.
    */
   private int resumeState;
   /**
    * Makes sure bonusCount goes up at most once for each GameScreen instance.
    */
   private boolean reachedMax;
   /**
    * Set when screen 102 leads to form 93, so that closing 93 returns to 102 once instead of to
    * 82.
    */
   private boolean pendingMenuReturn;
   /**
    * Lobby screen to reopen after the locked-item notice 104 closes.
    */
   private int resumeScreen;
   private String popupTarget;
   /**
    * What the popup's extra softkey 102 does: 5 requests action 5, 6 restarts sign-in, 25 opens
    * the hot link. -1 means no extra softkey.
    */
   private int popupKind;
   /**
    * Static, so it outlives a widgets array replaced by resetWidgets. Slot 0 holds widget 8, 1
    * holds 5, 2 holds 0, 3 holds 2 and 4 holds 47.
    */
   private static DialogScreen[] widgetBackup;
   private int scrollPos;
   /**
    * True while the camera slides to a character before a dialog opens. It doubles the slide
    * speed, makes paint draw the map, and blocks browsing input.
    */
   private boolean isAnimating;
   /**
    * Static flag set by the fire key or a tap on the bar button. The 1001 branch of update
    * consumes it to act on the selected button.
    */
   private static boolean backRequested;
   private int bottomBarHeight;
   /**
    * Decides what follows the welcome state 1004. When it is false the game goes to screen 43;
    * when true it returns to the map.
    */
   private boolean allowRetry = true;
   /**
    * Vertical offset of the button bar. 0 shows it fully, and scrollRange lowers it out of use.
    * paintHud moves it 10 per call.
    */
   private int scrollOffset;
   public static boolean introPending;
   /**
    * Makes the first-run hint check in state 1000 happen once per process, because it is static.
    */
   private static boolean firstRun = true;
   public static BitmapFont font;
   public static BitmapFont dialogFont;
   /**
    * Static. Makes the shaded map and the framed backdrop paint once per lobby open animation; it
    * is set again when panelOffset returns to 0.
    */
   private static boolean clearPending = true;

   public GameScreen() {
      // Leaves a 28-pixel margin on each side plus the border. For example, a 240 by 320 display
      // with border 4 gives panels of 240 - 56 - 8 = 176 by 320 - 112 - 8 = 200.
      screenWidth = Resources.displayWidth() - 56 - (GameBase.borderSize() << 1);
      screenHeight = Resources.displayHeight() - 112 - (GameBase.borderSize() << 1);
   }

   /**
    * Copies five dialogs whose text is filled at run time, so restoreWidgets can put them back
    * after the widgets array is rebuilt. Empty slots are left null in the backup.
    */
   public final void backupWidgets() {
      widgetBackup = new DialogScreen[5];
      if (this.widgets[8] != null) {
         widgetBackup[0] = this.widgets[8];
      }

      if (this.widgets[5] != null) {
         widgetBackup[1] = this.widgets[5];
      }

      if (this.widgets[0] != null) {
         widgetBackup[2] = this.widgets[0];
      }

      if (this.widgets[2] != null) {
         widgetBackup[3] = this.widgets[2];
      }

      if (this.widgets[47] != null) {
         widgetBackup[4] = this.widgets[47];
      }
   }

   /**
    * Needs an earlier backupWidgets call, since widgetBackup is read without a null check. Each
    * restored dialog is laid out again: 47 at full panel height, the others at half the display
    * height.
    */
   public final void restoreWidgets() {
      if (widgetBackup[0] != null) {
         this.widgets[8] = widgetBackup[0];
         this.widgets[8].layout(screenWidth, Resources.displayHeight() >> 1);
      }

      if (widgetBackup[1] != null) {
         this.widgets[5] = widgetBackup[1];
         this.widgets[5].layout(screenWidth, Resources.displayHeight() >> 1);
      }

      if (widgetBackup[2] != null) {
         this.widgets[0] = widgetBackup[2];
         this.widgets[0].layout(screenWidth, Resources.displayHeight() >> 1);
      }

      if (widgetBackup[3] != null) {
         this.widgets[2] = widgetBackup[3];
         this.widgets[2].layout(screenWidth, Resources.displayHeight() >> 1);
      }

      if (widgetBackup[4] != null) {
         this.widgets[47] = widgetBackup[4];
         this.widgets[47].layout(screenWidth, screenHeight);
      }

      // Emptying the backup makes a second restore find nothing to put back.
      widgetBackup[0] = null;
      widgetBackup[1] = null;
      widgetBackup[2] = null;
      widgetBackup[3] = null;
      widgetBackup[4] = null;
   }

   /**
    * Builds every dialog that can be shown. Which slots exist depends on onlineMode, loginMode,
    * localPlay and the stored codes, so the screen ids update can route to must match these
    * conditions.
    */
   public final void initWidgets(int reserved) {
      this.widgets = new DialogScreen[108];
      this.buildRosterMenu();
      this.buildStatsMenu();
      this.widgets[22] = createDialog(300, 342, null, 12, 5);
      this.widgets[0] = createDialog(300, -1, null, 2, 7);
      this.widgets[0].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[1] = createPanel(2, 1, 344);
      // Body of dialog 1 filled with the player's name and description as they are at build time;
      // later changes need a rebuild to show.
      this.widgets[1].setItem(0, 1, Resources.format(Resources.text(345), new String[]{"" + DCLonely.player.getName(), "" + DCLonely.player.getDescription()}), null, 0);
      this.widgets[1].setSoftkey(1, 0);
      this.widgets[1].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[5] = createDialog(346, -1, null, 2, 7);
      this.widgets[5].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[6] = createDialog(348, -1, null, 2, 7);
      this.widgets[6].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[3] = createDialog(349, 350, null, 12, 28);
      this.widgets[3].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[4] = createDialog(351, 352, null, 12, 28);
      this.widgets[4].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[2] = createDialog(355, -1, null, 1, 0);
      this.widgets[2].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[10] = createPanel(0, 2, 309);
      this.widgets[10].setTextField(0, 1, DCLonely.player.getDescription(), Resources.text(321), null, 255, 1);
      this.widgets[10].layout(screenWidth, Resources.displayHeight() >> 1);
      this.widgets[10].setSoftkey(1, 0);
      this.widgets[9] = createDialog(320, 323, null, 1, 0);
      this.widgets[45] = createDialog(302, 343, null, 12, 5);
      this.widgets[68] = createPanel(0, 8, 366);
      // The last argument of setItem is the value update later gets in result[1] when the row is
      // chosen. For example, row 1 built with 10 reaches the default branch of case 68 and opens
      // nickname form 10.
      if (DCLonely.onlineMode) {
         if (DCLonely.hasRecoveryCode && DCLonely.loginMode != 1 && DCLonely.session.isNamed()) {
            this.widgets[68].setItem(0, 0, Resources.text(310), null, 502);
         }

         if (DCLonely.loginMode == 1) {
            // The row is left out only when Config.baseUrl is set to an empty string; a null value
            // or any text keeps it.
            if (Config.baseUrl != null && Config.baseUrl.length() > 0 || Config.baseUrl == null) {
               this.widgets[68].setItem(1, 0, Resources.text(442), null, 41);
            }
         } else {
            this.widgets[68].setItem(1, 0, Resources.text(314), null, 10);
            this.widgets[68].setItem(2, 0, Resources.text(457), null, 513);
            // Screens 93 to 98 are built only for online play outside loginMode 1, since only that
            // branch offers row 513.
            this.widgets[98] = createDialog(458, 473, null, 2, 7);
            this.widgets[94] = createDialog(458, 467, null, 1, 0);
            this.widgets[95] = createDialog(458, 468, null, 1, 0);
            this.widgets[97] = new DialogScreen();
            this.widgets[97].init(0, 2, 0);
            this.widgets[97].setTitle(Resources.text(458), null, 1);
            this.widgets[97].setItem(0, 0, Resources.text(469), null, 93);
            this.widgets[97].setItem(1, 0, Resources.text(470), null, 515);
            this.widgets[97].setSoftkey(0, 0);
            this.widgets[97].setSoftkey(5, 1);
            this.widgets[97].layout(screenWidth, screenHeight);
            this.widgets[93] = new DialogScreen();
            this.widgets[93].init(0, 3, 0);
            this.widgets[93].setTitle(Resources.text(458), null, 1);
            this.widgets[93].setTextField(0, 2, Resources.getProperty(8), Resources.text(416), null, 12, 0);
            this.widgets[93].setItem(1, 0, Resources.text(415), null, 510);
            this.widgets[93].setSoftkey(0, 0);
            this.widgets[93].setSoftkey(5, 1);
            this.widgets[93].layout(screenWidth, screenHeight);
            this.widgets[96] = new DialogScreen();
            this.widgets[96].init(0, 3, 0);
            this.widgets[96].setTitle(Resources.text(458), null, 1);
            this.widgets[96].setTextField(0, 3, "", Resources.text(418), null, 4, 0);
            this.widgets[96].setItem(1, 0, Resources.text(415), null, 514);
            this.widgets[96].setSoftkey(0, 0);
            this.widgets[96].setSoftkey(5, 1);
            this.widgets[96].layout(screenWidth, screenHeight);
            this.widgets[68].setItem(4, 0, Resources.text(312), null, 504);
            this.widgets[68].setItem(5, 0, Resources.text(311), null, 66);
            this.widgets[66] = createPanel(0, 2, 311);
            this.widgets[66].setTextField(0, 1, "", Resources.text(316), null, 24, 0);
            this.widgets[66].setSoftkey(1, 0);
            this.widgets[66].setSoftkey(5, 1);
            this.widgets[66].setItem(1, 0, Resources.text(311), null, 503);
            this.widgets[66].layout(screenWidth, screenHeight);
            this.widgets[38] = createDialog(318, 319, null, 2, 7);
            this.buildSettingsMenu();
         }
      }

      // Row 3 is added in every mode, so screen 68 has at least one row offline.
      this.widgets[68].setItem(3, 0, Resources.text(313), null, 69);
      this.buildSummaryWidget();
      if (DCLonely.hasCafeCode) {
         this.widgets[68].setItem(6, 0, Resources.text(182), null, 507);
      }

      this.widgets[68].setSoftkey(0, 0);
      this.widgets[68].setSoftkey(5, 1);
      this.widgets[68].layout(screenWidth, screenHeight);
      this.buildDifficultyMenu();
      this.buildTitleMenu();
      // The about box is built whole here, with text, icon image and footer. Local play appends
      // one extra line to the body.
      DialogScreen about;
      (about = new DialogScreen()).init(1, 3, 0);
      about.setTitle(Resources.text(304), null, 1);
      String aboutText;
      if (DCLonely.localPlay) {
         aboutText = Resources.format(Resources.text(305), new String[]{"\\n" + Resources.text(548)});
      } else {
         aboutText = Resources.format(Resources.text(305), new String[]{""});
      }

      about.setItem(0, 1, aboutText, null, 0);
      String footer = Resources.text(306);
      // Loaded on first use and kept in a static field until releaseResources clears it, so
      // rebuilding the widgets does not reload it.
      if (iconImage == null) {
         iconImage = Resources.getImage(65592);
      }

      about.setItem(1, 1, null, new Image[]{iconImage}, 0);
      about.setItem(2, 1, "\\n" + footer, null, 0);
      about.setFont(dialogFont);
      about.setSoftkey(5, 1);
      about.layout(screenWidth, screenHeight);
      this.widgets[17] = about;
      // The registration screens 36 and 16 are built only for a player who is not yet locked, and
      // only once while slot 36 is still empty.
      if (!DCLonely.player.isLocked() && this.widgets[36] == null) {
         this.widgets[36] = createDialog(337, 338, null, 1, 5);
         this.widgets[16] = createPanel(0, 3, 291);
         // Choosing an option sends result 501 for row 0 and 500 for row 1. update's case 16 reads
         // the selected option into setGeneration or setSubIndex.
         this.widgets[16].setChoice(
            0, Resources.text(295), null, new String[]{Resources.text(296), Resources.text(297)}, null, 501
         );
         String[] options = new String[]{Resources.text(293), Resources.text(294)};
         int centerY = Resources.displayHeight() >> 1;
         this.widgets[16].setChoice(1, Resources.text(292), null, options, null, 500);
         this.widgets[16].layout(screenWidth, centerY);
         this.widgets[16].setSoftkey(4, 0);
         this.widgets[16].setSoftkey(10, 1);
         if (DCLonely.onlineMode) {
            this.widgets[90] = createPanel(0, 1, 399);
            this.widgets[90].setTextField(0, 0, null, Resources.text(379), null, 12, 0);
            this.widgets[90].layout(screenWidth, screenHeight);
            this.widgets[90].setSoftkey(3, 0);
            this.widgets[90].setSoftkey(5, 1);
            this.widgets[80] = createPanel(0, 2, 385);
            this.widgets[80].setItem(0, 0, Resources.text(392), null, 16);
            this.widgets[80].setItem(1, 0, Resources.text(393), null, 83);
            this.widgets[80].layout(screenWidth, screenHeight);
            this.widgets[80].setSoftkey(0, 0);
            this.widgets[80].setSoftkey(5, 1);
            this.widgets[83] = new DialogScreen();
            this.widgets[83].init(0, 3, 0);
            this.widgets[83].setTitle(Resources.text(417), null, 1);
            this.widgets[83].setTextField(0, 0, "", Resources.text(379), null, 12, 0);
            this.widgets[83].setTextField(1, 3, "", Resources.text(418), null, 4, 0);
            this.widgets[83].setItem(2, 0, Resources.text(417), null, 509);
            this.widgets[83].setSoftkey(0, 0);
            this.widgets[83].setSoftkey(5, 1);
            this.widgets[83].layout(screenWidth, Resources.displayHeight() - 16);
            this.widgets[83].fitLayout();
         }
      }

      // Reached through result 6. Softkey 2 here sets the exit flag, and softkey 7 goes back to
      // main menu 74.
      this.widgets[46] = createDialog(200, 201, null, 2, 7);
      // The new-star notice (screen 21) follows a level-up offline too.
      this.widgets[21] = createDialog(336, 335, null, 1, 0);
      if (DCLonely.onlineMode) {
         if (!DCLonely.session.isNamed() || DCLonely.loginMode == 1) {
            this.widgets[40] = createDialog(339, 340, null, 2, 7);
            this.widgets[41] = createDialog(339, 341, null, 2, 7);
         }
      }

      this.widgets[65] = createDialog(437, -1, null, 1, 0);
      // Rows of menu 74 are packed in order, so they shift when optional rows are missing. At most
      // eight can be added, which matches the capacity given to createPanel.
      int row = 0;
      if (DCLonely.localPlay) {
         this.widgets[74] = createPanel(0, 8, 453);
      } else {
         this.widgets[74] = createPanel(0, 8, -1);
      }

      if (DCLonely.localPlay) {
         Sprite linkIcon = sprites[265];
         LicenseGate gate = Resources.getLicenseGate();
         // The link row appears only when the license gate reports a link and text 550 exists.
         String linkText = !gate.linkAvailable ? null : Resources.text(550);
         if (linkText != null) {
            this.widgets[74].setIconItem(row++, 0, linkText, linkIcon, 518);
         }
      }

      if (DCLonely.localPlay) {
         this.widgets[74].setIconItem(row++, 0, Resources.text(454), sprites[259], 508);
      } else {
         this.widgets[74].setIconItem(row++, 0, Resources.text(299), sprites[259], 508);
      }

      // Result 1001 opens the map. Case 74 of update turns it into tour state 1003 for a player
      // who is not locked.
      this.widgets[74].setIconItem(row++, 0, Resources.text(307), sprites[257], 1001);
      if (DCLonely.hasCafeCode) {
         this.widgets[74].setIconItem(row++, 0, Resources.text(182), sprites[265], 507);
      }

      if (DCLonely.hasRecoveryCode) {
         this.widgets[74].setIconItem(row++, 0, Resources.text(187), sprites[264], 502);
      }

      this.widgets[74].setIconItem(row++, 0, Resources.text(198), sprites[255], 78);
      this.widgets[74].setIconItem(row++, 0, Resources.text(356), sprites[262], 75);
      this.widgets[74].setIconItem(row, 0, Resources.text(304), sprites[258], 17);
      // Leaves room for the header image, which paintCurrentScreen draws above this panel on
      // screen 74.
      this.widgets[74]
         .layout(screenWidth - 30, Resources.displayHeight() - DCLonely.headerImage.getHeight() - 10 - 16);
      this.widgets[74].setSoftkey(0, 0);
      this.widgets[74].setSoftkey(6, 1);
      if (DCLonely.onlineMode) {
         this.widgets[42] = createDialog(385, 386, null, 12, 13);
      } else {
         this.widgets[42] = createDialog(385, 387, null, 12, 13);
      }

      this.widgets[43] = createDialog(388, 389, null, 12, 0);
      this.widgets[44] = createDialog(390, 391, null, 1, 0);
      if (DCLonely.onlineMode) {
         this.widgets[76] = createDialog(377, 378, null, 2, 7);
         this.widgets[77] = createPanel(0, 2, 380);
         this.widgets[77].setTextField(0, 0, "", Resources.text(426), null, 20, 0);
         this.widgets[77].setItem(1, 0, Resources.text(425), null, 504);
         this.widgets[77].setSoftkey(1, 0);
         this.widgets[77].setSoftkey(5, 1);
         this.widgets[77].layout(screenWidth, screenHeight);
      }

      if (DCLonely.onlineMode) {
         this.widgets[19] = createDialog(376, 329, null, 2, 7);
         this.widgets[20] = createDialog(442, 328, null, 2, 7);
         this.widgets[100] = createDialog(486, 487, null, 1, 0);
         this.widgets[101] = createDialog(376, 489, null, 1, 5);
         this.widgets[102] = createDialog(458, 491, null, 2, 7);
         this.widgets[103] = createDialog(458, 214, null, 1, 0);
      }

      // Pause dialog. Its softkey 15 is handled by case 15 of update, which returns to lastScreen.
      this.widgets[99] = new DialogScreen();
      this.widgets[99].init(1, 1, 3);
      this.widgets[99].setItem(0, 1, Resources.text(210), null, 0);
      this.widgets[99].layout(screenWidth, screenHeight);
      this.widgets[99].setSoftkey(15, 0);
      this.widgets[99].setSoftkey(-1, 1);
      this.widgets[99].setFont(dialogFont);
      // The dialog gets softkey 20 only when property 10 holds a link, so case 20 opens only a
      // real link.
      if (DCLonely.localPlay) {
         String link;
         if ((link = Resources.getProperty(10)) != null && !link.equals("nolink")) {
            this.widgets[70] = createDialog(183, 184, null, 20, 5);
         } else {
            this.widgets[70] = createDialog(183, 197, null, 0, 5);
         }
      }

      this.buildResultScreen();
   }

   /**
    * Builds settings menu 78 with the sound toggle, the optional language row and the reset row.
    * The reset row leads to confirm dialog 37, whose text differs online.
    */
   private void buildTitleMenu() {
      DialogScreen menu = createPanel(0, 20, 198);
      addBackItem(menu);
      if (Resources.languages().length > 1) {
         menu.setIconItem(7, 0, Resources.text(206), sprites[261], 79);
      }

      menu.setIconItem(8, 0, Resources.text(207), sprites[267], 37);
      if (DCLonely.onlineMode) {
         this.widgets[37] = createDialog(179, 208, null, 2, 7);
      } else {
         this.widgets[37] = createDialog(179, 209, null, 2, 7);
      }

      GameBase.getInstance().onMenuHidden(menu, 9);
      menu.layout(screenWidth, screenHeight);
      menu.setSoftkey(0, 0);
      menu.setSoftkey(5, 1);
      this.widgets[78] = menu;
      // One row per language, all returning 101. Case 79 ignores that value and applies the
      // selected row index instead.
      if (Resources.languages().length > 1) {
         String[][] languages = Resources.languages();
         this.widgets[79] = createPanel(0, languages.length, 206);
         this.widgets[79].setSoftkey(0, 0);
         this.widgets[79].setSoftkey(5, 1);

         for (int i = 0; i < languages.length; i++) {
            this.widgets[79].setItem(i, 0, languages[i][0], null, 101);
         }

         this.widgets[79].layout(screenWidth, screenHeight);
      }
   }

   /**
    * Builds help menu 75 and its text dialogs. Each row returns the id of the dialog it opens, and
    * case 75 of update jumps straight to it.
    */
   private void buildDifficultyMenu() {
      this.widgets[75] = createPanel(0, 13, 356);
      // pairs of (title text id, body text id)
      int[] textIds = new int[]{10, 9, 12, 11, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};

      // Only the first two pairs are read. For i = 1 the title is textIds[2] = 12, the body is
      // textIds[3] = 11, and the dialog goes to slot 27.
      for (int i = 0; i < 2; i++) {
         int titleId = textIds[i << 1];
         int bodyId = textIds[i << 1 | 1];
         String body;
         if ((body = Resources.text(bodyId)) != null && body.length() > 0) {
            if (i == 1) {
               if (DCLonely.onlineMode) {
                  body = body + Resources.text(365);
               }

               if (DCLonely.onlineMode && DCLonely.hasRecoveryCode) {
                  body = body + Resources.text(364);
               }
            }

            // The row is added only when the body text is non-empty, so slot i + 26 stays null
            // whenever its row is missing.
            this.widgets[75].setIconItem(i, 0, Resources.text(titleId), sprites[262], i + 26);
            this.widgets[i + 26] = createDialog(titleId, -1, null, 0, 5);
            this.widgets[i + 26].setItem(0, 1, body, null, 0);
            this.widgets[i + 26].layout(screenWidth, screenHeight);
         }
      }

      this.widgets[75].setIconItem(10, 0, Resources.text(357), sprites[262], 23);
      if (DCLonely.onlineMode) {
         this.widgets[23] = createDialog(357, 358, null, 0, 5);
      } else {
         this.widgets[23] = createDialog(357, 359, null, 0, 5);
      }

      if (DCLonely.hasRecoveryCode && DCLonely.onlineMode) {
         this.widgets[75].setIconItem(11, 0, Resources.text(360), sprites[262], 24);
         this.widgets[24] = createDialog(360, 361, null, 0, 5);
      }

      if (DCLonely.onlineMode) {
         this.widgets[75].setIconItem(12, 0, Resources.text(362), sprites[262], 25);
         this.widgets[25] = createDialog(362, 363, null, 0, 5);
      }

      this.widgets[75].layout(screenWidth, screenHeight);
      this.widgets[75].setSoftkey(0, 0);
      this.widgets[75].setSoftkey(5, 1);
   }

   /**
    * Puts the sound toggle in row 4, showing the current music setting. Its result 102 makes case
    * 78 apply the option to both effects and music.
    */
   public static void addBackItem(DialogScreen menu) {
      menu.setSpecialItem(4, Resources.text(203), sprites[263], Resources.getMusicEnabled(), 5, 102);
   }

   /**
    * Makes a one-item dialog. textId -1 means a title only, args fill the text's placeholders, and
    * a key of 0 is left unset. The keys chosen are the codes update's first switch tests for each
    * screen: widget 5 gets 2 and 7, which cases 2 and 7 handle.
    */
   public static DialogScreen createDialog(int titleId, int textId, String[] args, int leftKey, int rightKey) {
      DialogScreen dialog = createPanel(1, 1, titleId);
      if (textId != -1) {
         String text = Resources.text(textId);
         if (args != null) {
            text = Resources.format(text, args);
         }

         dialog.setItem(0, 1, text, null, 0);
      }

      dialog.layout(screenWidth, screenHeight);
      dialog.setFont(dialogFont);
      // The right key goes in softkey slot 1 and the left in slot 0.
      if (rightKey != 0) {
         dialog.setSoftkey(rightKey, 1);
      }

      if (leftKey != 0) {
         dialog.setSoftkey(leftKey, 0);
      }

      return dialog;
   }

   /**
    * Builds stats menu 85. Online it adds list 86 with one entry per unit that has tags, and each
    * entry opens its own panel in slot 48 + unit. Offline it links straight to panel 48.
    */
   public final void buildStatsMenu() {
      this.widgets[85] = createPanel(0, 5, 381);
      this.widgets[48] = buildStatsPanel(0);
      if (DCLonely.onlineMode) {
         this.widgets[85].setItem(0, 0, Resources.text(383), null, 86);
         this.widgets[86] = createPanel(0, 2 + DCLonely.session.getUnitCount(), 0);
         this.widgets[86].setTitle(Resources.text(420), null, 1);
         this.widgets[86].setItem(0, 0, Resources.text(424), null, 48);
         if (DCLonely.session.isNamed()) {
            // Unit 0 is already covered by row 0, so the loop starts at 1. Units without tags
            // leave both their row and their panel slot empty.
            for (int i = 1; i < DCLonely.session.getUnitCount(); i++) {
               if (DCLonely.session.getUnit(i).getTagTotal() > 0) {
                  this.widgets[86].setItem(i, 0, DCLonely.session.getUnit(i).getName(), null, i + 48);
                  this.widgets[i + 48] = buildStatsPanel(i);
               }
            }
         }

         this.widgets[86].setSoftkey(0, 0);
         this.widgets[86].setSoftkey(5, 1);
         this.widgets[86].layout(screenWidth, screenHeight);
      } else {
         this.widgets[85].setItem(0, 0, Resources.text(424), null, 48);
      }

      if (DCLonely.onlineMode && DCLonely.loginMode != 1) {
         this.widgets[85].setItem(1, 0, Resources.text(419), null, 511);
      }

      this.widgets[85].setSoftkey(0, 0);
      this.widgets[85].setSoftkey(5, 1);
      this.widgets[85].layout(screenWidth, screenHeight);
   }

   /**
    * Two passes over the menu entry table. The first sizes the panel and the second fills it, so
    * both must see the same entries and counts.
    */
   private static DialogScreen buildStatsPanel(int characterIndex) {
      DialogScreen panel = new DialogScreen();
      int rows = 2;
      // Two rows per entry the unit holds: one for the icon and one for the text. Starting from 2,
      // a unit with three such entries gets 8, and init reserves 9.
      if (DCLonely.menuEntries != null) {
         Enumeration keys = DCLonely.menuEntries.keys();

         while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector entry = (Vector)DCLonely.menuEntries.get(key);
            if (entry != null && DCLonely.session.getUnit(characterIndex).getTagCount(key) > 0) {
               rows += 2;
            }
         }
      }

      // When unit 0 has no entries, rows stays 2 and only the empty-list text is shown.
      panel.init(2, rows + 1, 0);
      if (characterIndex == 0) {
         panel.setTitle(Resources.text(424), null, 1);
         if (rows == 2) {
            panel.setItem(0, 1, Resources.text(490), null, 0);
         }
      } else {
         panel.setTitle(DCLonely.session.getUnitName(characterIndex), null, 1);
      }

      // Icon rows are skipped when the image is missing, so the filled rows can be fewer than the
      // rows counted.
      if (DCLonely.menuEntries != null && rows > 2) {
         Enumeration keys = DCLonely.menuEntries.keys();
         int row = 0;

         while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector entry;
            if ((entry = (Vector)DCLonely.menuEntries.get(key)) != null) {
               String itemName = (String)entry.elementAt(0);
               int iconIndex = ((Integer)entry.elementAt(1)).intValue();
               int count;
               if ((count = DCLonely.session.getUnit(characterIndex).getTagCount(key)) > 0) {
                  if (DCLonely.iconImages[iconIndex] != null) {
                     panel.setIconItem(row++, 1, "", DCLonely.iconImages[iconIndex], 0);
                  }

                  String line = Resources.format(Resources.text(369), new String[]{itemName, count + ""});
                  panel.setItem(row++, 1, line, null, 0);
               }
            }
         }
      }

      panel.layout(screenWidth, screenHeight);
      panel.setSoftkey(5, 1);
      return panel;
   }

   /**
    * Builds profile screen 69: a title, a five-slot star strip, a progress bar while stars are
    * below 5, and account lines unless loginMode is 1.
    */
   private void buildSummaryWidget() {
      this.widgets[69] = new DialogScreen();
      this.widgets[69].init(1, 7, 1);
      if (DCLonely.loginMode != 1) {
         this.widgets[69].setTitle(DCLonely.session.getName(), null, 1);
      } else {
         this.widgets[69].setTitle(Resources.text(433), null, 1);
      }

      // Slot width is the arrow sprite's width plus a 2-pixel gap, and the image is three pixels
      // taller than the sprite so it has room.
      int stars = DCLonely.session.getStage();
      Image starsImage;
      Graphics starsGraphics;
      (starsGraphics = (starsImage = Image.createImage((DCLonely.rightArrow.getWidth() + 2) * 5, DCLonely.rightArrow.getHeight() + 3))
            .getGraphics())
         .setColor(11712334);
      starsGraphics.fillRect(0, 0, starsImage.getWidth(), starsImage.getHeight());
      int starX = DCLonely.rightArrow.getAnchorX();

      // The first `stars` slots use rightArrow and the rest use scoreIcon. With stars 3 that is
      // three of the first sprite followed by two of the second.
      for (int i = 0; i < 5; i++) {
         if (i < stars) {
            DCLonely.rightArrow.draw(starsGraphics, starX, 0);
         } else {
            DCLonely.scoreIcon.draw(starsGraphics, starX, 0);
         }

         starX += DCLonely.rightArrow.getWidth() + 2;
      }

      this.widgets[69].setItem(2, 1, null, new Image[]{starsImage}, 0);
      // Five stars is the maximum here, so no bar is built at that level.
      if (stars < 5) {
         this.widgets[69].setItem(3, 1, Resources.text(430), null, 0);
         Image barImage = Image.createImage(DCLonely.scrollBar.getWidth() + 2, DCLonely.scrollBar.getHeight() + 3);
         int total = DCLonely.session.getTotalProgress();
         int remaining = total - DCLonely.session.getProgress();
         int fillWidth;
         if (DCLonely.loginMode != 1 && DCLonely.session.isNamed()) {
            // fillWidth is the earned share of the current stage, scaled to scoreBoxWidth. With
            // stars 1 and remaining 14250 it is scoreBoxWidth * (28500 - 14250) / 28500, half the
            // bar. The clip below hides the rest of the full bar.
            fillWidth = DCLonely.scoreBoxWidth * (stageThresholdsA[stars] - remaining) / stageThresholdsA[stars];
         } else {
            fillWidth = DCLonely.scoreBoxWidth * (stageThresholdsB[stars] - remaining) / stageThresholdsB[stars];
         }

         Graphics barGraphics;
         (barGraphics = barImage.getGraphics()).setColor(11712334);
         barGraphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
         // The bar sprite is drawn whole first. Then the track sprite is drawn over it through the
         // clip, so only the left fillWidth pixels show the track.
         DCLonely.scrollBar.draw(barGraphics, DCLonely.scrollBar.getAnchorX(), 0);
         barGraphics.setClip(0, 0, fillWidth, DCLonely.scrollBar.getHeight());
         DCLonely.scrollTrack.draw(barGraphics, DCLonely.scrollBar.getAnchorX(), 0);
         this.widgets[69].setItem(4, 1, null, new Image[]{barImage}, 0);
      }

      // Softkey 29 makes case 29 request action 5.
      if (DCLonely.loginMode != 1) {
         this.widgets[69]
            .setItem(5, 1, Resources.format(Resources.text(429), new String[]{DCLonely.session.title}), null, 0);
         this.widgets[69].setItem(6, 1, Resources.text(549), null, 0);
         this.widgets[69].setSoftkey(29, 0);
      }

      this.widgets[69].setSoftkey(5, 1);
      this.widgets[69].layout(screenWidth, screenHeight);
   }

   /**
    * Settings list 67: one row per entry in menuItems, then the new-name form row (89) and row
    * 505. With two entries the fixed rows sit at 2 and 3.
    */
   private void buildSettingsMenu() {
      int rows = 2;
      if (this.menuItems != null) {
         rows = 2 + this.menuItems.length;
      }

      this.widgets[67] = createPanel(0, rows, 322);
      if (this.menuItems != null) {
         for (int i = 0; i < this.menuItems.length; i++) {
            // The entry equal to the current world name is left out, and its row stays empty, so
            // row numbers keep matching menuItemsAlt indexes.
            if (!this.menuItems[i].equals(DCLonely.session.getName())) {
               this.widgets[67].setItem(i, 0, this.menuItems[i], null, i);
            }
         }
      }

      // The last two rows always sit at rows - 2 and rows - 1, whatever the list length.
      this.widgets[67].setItem(rows - 2, 0, Resources.text(327), null, 89);
      this.widgets[67].setItem(rows - 1, 0, Resources.text(428), null, 505);
      this.widgets[67].setSoftkey(0, 0);
      this.widgets[67].setSoftkey(5, 1);
      this.widgets[67].layout(screenWidth, screenHeight);
      this.widgets[89] = createPanel(0, 2, -1);
      this.widgets[89].setTitle(Resources.text(425), null, 1);
      this.widgets[89].setTextField(0, 0, "", Resources.text(426), null, 24, 0);
      this.widgets[89].setItem(1, 0, Resources.text(425), null, 504);
      this.widgets[89].setSoftkey(0, 0);
      this.widgets[89].setSoftkey(5, 1);
      this.widgets[89].layout(screenWidth, screenHeight);
   }

   /**
    * Rebuilds the five region lists from the player's nodes. Every item's result is its node
    * index, which the result[0] == 1 branch of update compares with getPreviousIndex and the
    * region's slot.
    */
   private void buildRosterMenu() {
      if (this.focusIndices == null) {
         this.focusIndices = new int[5];
      }

      int[] counts = new int[5];

      // Each list has 15 rows. Items start at row 1, so at most 14 fit per region.
      for (int i = 11; i < 16; i++) {
         this.widgets[i] = createPanel(0, 15, 0);
         this.widgets[i].setFont(dialogFont);
         this.widgets[i].setTitle(Journey.getTextById(i - 11), null, 1);
      }

      for (int i = 0; i < Journey.getNodeCount(); i++) {
         String itemName;
         if ((itemName = DCLonely.player.getNodeText(i)).length() > 0) {
            int region = DCLonely.player.getNodeKey(i);
            // getNodeKey has to return 0 to 4, because it indexes both counts and the lists in
            // slots 11 to 15.
            counts[region]++;
            // The test is strictly greater, so the item whose index equals getPreviousIndex() still
            // counts as unlocked.
            if (i > DCLonely.player.getPreviousIndex()) {
               this.widgets[region + 11].setIconItem(counts[region], 0, itemName, sprites[241], i);
               this.widgets[region + 11].setItemDisabled(counts[region], 1);
            } else if (Journey.isFlagSet(i)) {
               this.widgets[region + 11].setIconItem(counts[region], 0, itemName, sprites[242], i);
            } else {
               // The region's chosen item gets icon 240, and its row is kept in focusIndices so
               // the icon can be moved later.
               boolean selected = DCLonely.player.getSlot(region) == i;
               if (selected) {
                  this.focusIndices[region] = counts[region];
               }

               this.widgets[region + 11].setIconItem(counts[region], 0, itemName, selected ? sprites[240] : null, i);
            }
         }
      }

      for (int i = 11; i < 16; i++) {
         int centerY = Resources.displayHeight() >> 1;
         this.widgets[i].layout(screenWidth, centerY);
         this.widgets[i].setSoftkey(0, 0);
         this.widgets[i].setSoftkey(10, 1);
      }

      // Locked-item notice. Closing it returns to resumeScreen.
      this.widgets[104] = createDialog(444, 445, null, 0, 5);
   }

   /**
    * titleId -1 leaves the panel without a title.
    */
   private static DialogScreen createPanel(int style, int rows, int titleId) {
      DialogScreen panel = new DialogScreen();
      panel.init(style, rows, 0);
      if (titleId != -1) {
         panel.setTitle(Resources.text(titleId), null, 1);
      }

      return panel;
   }

   // Loads resources one step at a time; returns the next step to run.
   public final int loadStep(int step) {
      // The caller passes each return value back in: steps 0 to 2 prepare, steps 3 to 273 load
      // slot step - 3, and step 274 builds widgets and picks the first screen. The last call
      // returns 275.
      if (step == 0) {
         if (sprites == null) {
            sprites = new Sprite[271];
         }

         DCLonely.player.setSprites(sprites);
         // Reads the ids for slots 1 to 270. If reading fails, the remaining ids stay 0, and the
         // load steps skip them like empty entries.
         DataInputStream stream = Resources.openStream(262218);

         try {
            this.resourceIds = new int[271];
            this.resourceStates = new byte[271];

            for (int i = 1; i < 271; i++) {
               this.resourceIds[i] = stream.readInt();
            }

            stream.close();
         } catch (IOException e) {
            try {
               stream.close();
            } catch (IOException closeError) {
            }
         }

         for (int i = 0; i < sprites.length; i++) {
            if (this.resourceStates[i] == 3) {
               sprites[i] = null;
               this.resourceStates[i] = 0;
            }
         }

         Journey.addRegions(this);
         // Sprites used on every map. Ids marked lazily get state 4, so releaseResources keeps
         // them. A lazy mark after a plain one for the same id has no effect.
         this.markResource(3);
         this.markResource(248);
         this.markResource(239);
         this.markResource(240);
         this.markResource(241);
         this.markResource(242);
         this.markResource(243);
         this.markResource(244);
         this.markResource(245);
         this.markResource(251);
         this.markResource(252);
         this.markResource(249);
         this.markResource(250);
         this.markResource(253);
         this.markResource(254);
         this.markResource(258);
         this.markResource(257);
         this.markResource(266);
         this.markResourceLazy(256);
         this.markResource(265);
         this.markResource(262);
         this.markResource(261);
         this.markResourceLazy(263);
         this.markResource(259);
         this.markResource(255);
         this.markResource(260);
         this.markResource(264);
         this.markResourceLazy(267);
         this.markResource(268);
      } else if (step == 1) {
         if (bgImage == null) {
            bgImage = Sprite.loadImage(196670, 0, 1);
         }

         if (overlayTile == null) {
            overlayTile = Sprite.loadImage(196668, 0, 1);
         }
      } else if (step == 2) {
         // Marks the sprite type of each of the 110 object slots that is in use; a code of 0 means
         // an empty slot.
         DCLonely.session.loadLevel(sprites, bgImage);
         this.flags = DCLonely.session.getFlags();
         int[][] objects = DCLonely.session.getObjects();

         for (int i = 0; i < 110; i++) {
            if (objects[i][0] != 0) {
               this.markResource(GameLevel.getTypeCode(objects[i][0]));
            }
         }
      } else if (step < 274) {
         // At step 3 the index is 0, whose id is always 0, so the loop below moves on to index 1
         // within the same call.
         int index = step - 3;

         // entries without a resource are skipped within the same step
         while (this.resourceIds[index] == -1 || this.resourceIds[index] == 0) {
            step++;
            sprites[index] = null;
            if (step == 274) {
               return step;
            }

            index = step - 3;
         }

         // Listed indices are built as three-frame sprites from a single image. All others are
         // plain sprites, animated only for the ids named below. Unmarked slots load nothing but
         // still use up a step.
         if (this.resourceIds[index] == -1) {
            sprites[index] = null;
         } else if (index != 240 && index != 258 && index != 257 && index != 266 && index != 256 && index != 265 && index != 262
            && index != 261 && index != 263 && index != 259 && index != 255 && index != -1 && index != 260 && index != 267 && index != 268 && index != 264
            && index != 240
            && index != 241
            && index != 242) {
            // Only marked slots are loaded, and a slot that already has a sprite keeps it.
            if (this.resourceStates[index] == 1 || this.resourceStates[index] == 4) {
               boolean animated = index == 254
                  || index == 253
                  || index == 251
                  || index == 252
                  || index == 250
                  || index == 249
                  || index == 243
                  || index == 244
                  || index == 245;
               if (sprites[index] == null) {
                  sprites[index] = new Sprite(Sprite.loadImage(this.resourceIds[index]), animated);
               }

               // State 1 becomes 2 and state 4 becomes 5, so release later tells plain loads from
               // lazy ones.
               if (this.resourceStates[index] == 1) {
                  this.resourceStates[index] = 2;
               } else {
                  this.resourceStates[index] = 5;
               }
            }
         } else if (this.resourceStates[index] == 1 || this.resourceStates[index] == 4) {
            // The same frames are passed three times. Only slot 260 gets the true flag.
            if (sprites[index] == null) {
               short[] frames = Sprite.loadImage(this.resourceIds[index]);
               sprites[index] = new Sprite(new short[][]{frames, frames, frames}, index == 260);
            }

            if (this.resourceStates[index] == 1) {
               this.resourceStates[index] = 2;
            } else {
               this.resourceStates[index] = 5;
            }
         }
      } else {
         // With a player height of 40, the panel height is 80 and the bottom bar is 25 pixels.
         this.panelHeight = DCLonely.player.getHeight() + 40;
         this.bottomBarHeight = (DCLonely.player.getHeight() >> 1) + 5;
         this.initWidgets(-1);
         this.buildButtons();
         // An earlier setNextScreen wins. Otherwise a player who is not locked goes to main menu
         // 74 without retry, and a locked one goes to greeting state 1000.
         if (this.nextScreen == -1) {
            if (!DCLonely.player.isLocked()) {
               this.allowRetry = false;
               this.nextScreen = 74;
            } else {
               this.allowRetry = true;
               this.nextScreen = 1000;
            }
         }

         // A finished world overrides the choice above with tour 1005 online for a locked player,
         // and tour 1003 otherwise.
         if (DCLonely.session.isFinished()) {
            if (DCLonely.onlineMode && DCLonely.player.isLocked()) {
               this.nextScreen = 1005;
            } else {
               this.nextScreen = 1003;
            }

            this.popupTimer = 0;
         } else {
            // Starting at 1024 places the camera on button 0 with no slide, since setCamera is not
            // called here.
            this.slideProgress = 1024;
            this.selectedButton = 0;
            this.buttons[this.selectedButton].activate();
            this.cameraX = GameBase.toFixed(DCLonely.session.getPositionX(0));
            this.cameraY = GameBase.toFixed(DCLonely.session.getPositionY(0));
            // Named worlds show the title strip for 10000 units of delta, counted down in update.
            if (DCLonely.session.isNamed()) {
               this.buildPopup();
               this.popupVisible = true;
               this.popupTimer = 10000;
            }
         }
      }

      return step + 1;
   }

   /**
    * Title strip at the top showing the world name and its stage. It is laid out to the full
    * display, not the panel size.
    */
   public final void buildPopup() {
      if (DCLonely.session.isNamed()) {
         this.infoPanel = null;
         this.infoPanel = new DialogScreen();
         this.infoPanel.init(1, 1, 1);
         this.infoPanel.setTitle(Resources.format(
            Resources.text(439), new String[]{DCLonely.session.getName(), DCLonely.session.getStage() + ""}
         ), null, 1);
         this.infoPanel.layout(Resources.displayWidth(), Resources.displayHeight());
      }
   }

   /**
    * Builds the map buttons 0 to 13, sized to the arrow sprites, and sets how far the bar can
    * slide.
    */
   public final void buildButtons() {
      this.labels = new String[14];
      if (DCLonely.localPlay) {
         this.labels[0] = Resources.text(454);
      } else {
         this.labels[0] = Resources.text(299);
      }

      this.labels[2] = Resources.text(301);
      this.labels[3] = Resources.text(302);
      if (full) {
         this.labels[4] = Resources.text(303);
      }

      this.labels[1] = Resources.text(300);
      // Two thirds of the display, capped so both arrows fit. On a 240-pixel display with 20-pixel
      // arrows that is min(160, 200) = 160. Without the arrow sprite it is 15/16 of the width,
      // 225.
      int maxWidth = Resources.displayWidth() / 3 << 1;
      int buttonWidth;
      if (sprites[251] != null) {
         buttonWidth = Math.min(maxWidth, Resources.displayWidth() - (sprites[251].getWidth() << 1));
      } else {
         buttonWidth = Resources.displayWidth() - (Resources.displayWidth() >> 4);
      }

      this.buttons = new DialogScreen[15];

      for (int i = 0; i < 14; i++) {
         this.buttons[i] = new DialogScreen();
         this.buttons[i].init(2, 1, 1);
         this.buttons[i].setTitle(this.labels[i], null, 1);
         // Back leads from the map to the menu and from the character browser to the map.
         this.buttons[i].setSoftkey(5, 1);
         this.buttons[i].layout(buttonWidth, 100);
      }

      // Replaces button 11 with an untitled one. refreshEntryTitle fills it when browsing starts.
      this.buttons[11] = new DialogScreen();
      this.buttons[11].init(2, 1, 1);
      this.buttons[11].setTitle("", null, 1);
      this.buttons[11].setSoftkey(5, 1);
      this.buttons[11].layout(buttonWidth, 100);
      // The bar starts lowered by the full range, and paintHud raises it 10 pixels per call on map
      // states.
      scrollRange = this.buttons[0].rowHeight() << 1;
      this.scrollOffset = scrollRange;
   }

   /**
    * Only moves state 0 to 1. Ids outside 1 to 270 are ignored, and a slot already marked or
    * loaded keeps its state.
    */
   public final void markResource(int id) {
      if (id > 0 && id < 271 && this.resourceStates[id] == 0) {
         this.resourceStates[id] = 1;
      }
   }

   /**
    * Same rules as markResource, but it gives state 4, which survives releaseResources once
    * loaded.
    */
   private void markResourceLazy(int id) {
      if (id > 0 && id < 271 && this.resourceStates[id] == 0) {
         this.resourceStates[id] = 4;
      }
   }

   /**
    * Ignored while a screen change is pending. Map states are handled here; on widget screens only
    * a few forms and lobby arrows are handled here, and the rest goes to the widget.
    */
   public final void onKey(int type, int keyCode) {
      if (this.nextScreen == -1) {
         int key = Resources.mapGameAction(keyCode);
         // Type 0 key 53 or a type 3 key of priority 0 counts as fire. Only type 3 keys of
         // priority 2 or 3 count as back.
         boolean fire = type == 0 && key == 53;
         boolean back = false;
         if (type == 3) {
            int softKey = Resources.getItemPriority(keyCode);
            fire |= softKey == 0;
            back = softKey == 2 || softKey == 3;
         }

         if (this.screenId < 1000) {
            // Keys 52 and 54 change region on lobby screens before the widget sees them.
            if (type == 0 && isLobbyScreen(this.screenId) && (key == 52 || key == 54)) {
               this.scrollTo(key);
               return;
            }

            // Softkey 1 on name form 90 saves names of at least 3 characters. A shorter name is
            // ignored and the form stays open.
            if (type == 3 && keyCode == 1 && this.screenId == 90) {
               String name;
               if ((name = this.widgets[90].text(0)).length() >= 3) {
                  this.saveName(name);
               }

               return;
            }

            // A nickname is accepted only if it has a character other than a space, so "   "
            // leaves the form open.
            if (type == 3 && keyCode == 1 && this.screenId == 10) {
               String nickname = this.widgets[10].text(0);
               boolean hasText = false;

               for (int i = 0; i < nickname.length(); i++) {
                  if (nickname.charAt(i) != ' ') {
                     hasText = true;
                     break;
                  }
               }

               if (hasText) {
                  DCLonely.player.setDescription(nickname);
                  String confirmation = Resources.format(Resources.text(323), new String[]{DCLonely.player.getDescription()});
                  this.widgets[9].setItem(0, 1, confirmation, null, 0);
                  this.widgets[9].layout(screenWidth, Resources.displayHeight() >> 1);
                  this.nextScreen = 9;
                  DCLonely.needsInventoryRefresh = true;
               }

               return;
            }

            // Keys do not reach the widget while a language change (action 19) is queued or action
            // 21 is running. The screen is read once: the game thread may clear it meanwhile.
            int screen = this.screenId;
            if (this.pendingAction != 19
               && this.currentAction != 21
               && screen != -1) {
               this.widgets[screen].handleKey(keyCode, type);
            }
         } else if (this.screenId == 1001) {
            // Fire does not act right away. The 1001 branch of update reads backRequested on the
            // next frame.
            if (fire) {
               backRequested = true;
               return;
            }

            if (type == 0) {
               if (key == 50) {
                  this.selectedButton = upMap[this.selectedButton];
                  // With loginMode 1, button 1 is stepped over by applying the same map once more.
                  // For example, up from 2 gives 1, and then upMap[1] gives 0.
                  if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                     this.selectedButton = upMap[this.selectedButton];
                  }
               } else if (key == 56) {
                  this.selectedButton = downMap[this.selectedButton];
                  if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                     this.selectedButton = downMap[this.selectedButton];
                  }
               } else if (key == 52) {
                  this.selectedButton = leftMap[this.selectedButton];
                  if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                     this.selectedButton = leftMap[this.selectedButton];
                  }
               } else if (key == 54) {
                  this.selectedButton = rightMap[this.selectedButton];
                  if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                     this.selectedButton = rightMap[this.selectedButton];
                  }
               }

               // Every direction key starts a slide from the current camera to the newly selected
               // button, even when the selection did not change.
               this.setCamera(
                  GameBase.fromFixed(this.cameraX),
                  GameBase.fromFixed(this.cameraY),
                  DCLonely.session.getPositionX(this.selectedButton),
                  DCLonely.session.getPositionY(this.selectedButton)
               );
               this.buttons[this.selectedButton].activate();
               return;
            }

            // Back from the map returns to main menu 74.
            if (back) {
               this.nextScreen = 74;
            }
         } else if (this.screenId == 1002) {
            // While the camera slides to a character, browsing ignores all keys.
            if (this.isAnimating) {
               return;
            }

            if (fire && !this.isAnimating) {
               this.showPopupForEntry();
               return;
            }

            if (back && !this.isAnimating) {
               this.enterScreen(1, false);
               return;
            }

            // Left and right wrap round the character list, from 0 to getUnitCount() - 1 and
            // back.
            if (type == 0 && !this.isAnimating && (key == 52 || key == 54)) {
               if (key == 52) {
                  this.selectedEntry--;
                  if (this.selectedEntry < 0) {
                     this.selectedEntry = DCLonely.session.getUnitCount() - 1;
                  }

                  this.refreshEntryTitle();
               } else {
                  this.selectedEntry++;
                  if (this.selectedEntry >= DCLonely.session.getUnitCount()) {
                     this.selectedEntry = 0;
                  }

                  this.refreshEntryTitle();
               }

               this.setCamera(
                  GameBase.fromFixed(this.cameraX),
                  GameBase.fromFixed(this.cameraY),
                  DCLonely.session.getUnitX(this.selectedEntry),
                  DCLonely.session.getUnitY(this.selectedEntry)
               );
            }
         } else if (fire) {
            // Fire ends a tour or welcome state early and goes where its update branch would go.
            if (this.screenId == 1003) {
               this.nextScreen = 42;
            } else if (this.screenId == 1004) {
               if (!this.allowRetry) {
                  this.nextScreen = 43;
               } else {
                  this.enterScreen(0, false);
               }
            } else if (this.screenId == 1005) {
               if (DCLonely.hasRecoveryCode) {
                  this.nextScreen = 47;
               } else {
                  this.enterScreen(0, false);
               }
            }
         }
      }
   }

   /**
    * Resets progress to 0, so advanceCamera restarts from the given start even if a slide was
    * still running.
    */
   private void setCamera(int fromX, int fromY, int toX, int toY) {
      this.cameraX = GameBase.toFixed(fromX);
      this.cameraY = GameBase.toFixed(fromY);
      this.slideStartX = this.cameraX;
      this.slideStartY = this.cameraY;
      this.slideEndX = GameBase.toFixed(toX);
      this.slideEndY = GameBase.toFixed(toY);
      this.slideProgress = 0;
   }

   /**
    * Moves to the next or previous region list, wrapping 15 to 11 on key 54 and 11 to 15 on key
    * 52. The old screen is kept so paint can slide it out.
    */
   private void scrollTo(int key) {
      int target = this.screenId;
      this.slideDirection = key == 52 ? 1 : -1;
      this.slideFromScreen = this.screenId;
      // With a 240-pixel display and 176-pixel panels this starts at 240 - 32 = 208, and update
      // clears it after six steps of 35.
      this.slideX = Resources.displayWidth() - (Resources.displayWidth() - screenWidth >> 1);
      if (key == 54) {
         if (++target > 15) {
            target = 11;
         }
      } else if (key == 52 && --target < 11) {
         target = 15;
      }

      this.nextScreen = target;
   }

   /**
    * Press events (type 0) are hit-tested against the bar and its arrows with the same geometry as
    * paintHud. Then every event on a widget screen is passed to that widget.
    */
   public final void onPointer(int x, int y, int type) {
      if (type == 0) {
         if (this.screenId == 1001) {
            int width = this.buttons[this.selectedButton].getWidth();
            int rowHeight = this.buttons[this.selectedButton].rowHeight();
            int left = Resources.displayWidth() - width >> 1;
            // Matches the y that paintHud uses, so a tap lands where the bar was last drawn.
            int top = Resources.displayHeight() - 50 - rowHeight + this.scrollOffset;
            if (x >= left
               && y >= top
               && x <= left + width
               && y <= top + this.buttons[this.selectedButton].rowHeight()) {
               backRequested = true;
            }

            int upX = left + (width >> 1);
            int upY = top - 2;
            int downX = upX;
            int downY = top + rowHeight + 2;
            int leftX = left - 2;
            int leftY = top + (rowHeight >> 1);
            int rightX = left + width + 2;
            int rightY = top + (rowHeight >> 1);
            boolean moved = false;
            // Each arrow zone is 70 pixels wide and 70 deep, reaching away from the button. The up
            // zone covers x within 35 of the centre and the 70 pixels above the top edge.
            if (x >= upX - 35 && y >= upY - 70 && x <= upX + 35 && y <= upY) {
               this.selectedButton = upMap[this.selectedButton];
               if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                  this.selectedButton = upMap[this.selectedButton];
               }

               moved = true;
            }

            if (x >= downX - 35 && y >= downY && x <= downX + 35 && y <= downY + 70) {
               this.selectedButton = downMap[this.selectedButton];
               if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                  this.selectedButton = downMap[this.selectedButton];
               }

               moved = true;
            }

            if (x >= leftX - 70 && y >= leftY - 35 && x <= leftX && y <= leftY + 35) {
               this.selectedButton = leftMap[this.selectedButton];
               if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                  this.selectedButton = leftMap[this.selectedButton];
               }

               moved = true;
            }

            if (x >= rightX && y >= rightY - 35 && x <= rightX + 70 && y <= rightY + 35) {
               this.selectedButton = rightMap[this.selectedButton];
               if (DCLonely.loginMode == 1 && this.selectedButton == 1) {
                  this.selectedButton = rightMap[this.selectedButton];
               }

               moved = true;
            }

            if (moved) {
               this.setCamera(
                  GameBase.fromFixed(this.cameraX),
                  GameBase.fromFixed(this.cameraY),
                  DCLonely.session.getPositionX(this.selectedButton),
                  DCLonely.session.getPositionY(this.selectedButton)
               );
            }

            // Reactivated even when no zone was hit.
            this.buttons[this.selectedButton].activate();
         }

         // Both arrows are sized from sprite 251, with 15 pixels of slack on each side of the
         // bounds stored by paint.
         if (isLobbyScreen(this.screenId)) {
            int arrowWidth = sprites[251].getWidth();
            int arrowHeight = sprites[251].getHeight();
            if (x > arrowBounds[0] - 15
               && y > arrowBounds[1] - 15
               && x < arrowBounds[0] + arrowWidth + 15
               && y < arrowBounds[1] + arrowHeight + 15) {
               this.scrollTo(52);
            }

            if (x > arrowBounds[2] - 15
               && y > arrowBounds[3] - 15
               && x < arrowBounds[2] + arrowWidth + 15
               && y < arrowBounds[3] + arrowHeight + 15) {
               this.scrollTo(54);
            }
         }

         // A tap on the name button opens the chosen character. A tap on either side zone steps
         // through the list. The camera target is reset even when neither was hit.
         if (this.screenId == 1002) {
            int width = this.buttons[this.selectedButton].getWidth();
            int rowHeight = this.buttons[this.selectedButton].rowHeight();
            int left = Resources.displayWidth() - width >> 1;
            int top = Resources.displayHeight() - 50 - rowHeight + this.scrollOffset;
            if (x >= left
               && y >= top
               && x <= left + width
               && y <= top + this.buttons[this.selectedButton].rowHeight()) {
               this.showPopupForEntry();
            } else if (!this.isAnimating) {
               int leftX = left - 2;
               int leftY = top + (rowHeight >> 1);
               int rightX = left + width + 2;
               int rightY = top + (rowHeight >> 1);
               if (x >= leftX - 70 && y >= leftY - 35 && x <= leftX && y <= leftY + 35) {
                  this.selectedEntry--;
                  if (this.selectedEntry < 0) {
                     this.selectedEntry = DCLonely.session.getUnitCount() - 1;
                  }

                  this.refreshEntryTitle();
               }

               if (x >= rightX && y >= rightY - 35 && x <= rightX + 70 && y <= rightY + 35) {
                  this.selectedEntry++;
                  if (this.selectedEntry >= DCLonely.session.getUnitCount()) {
                     this.selectedEntry = 0;
                  }

                  this.refreshEntryTitle();
               }

               this.setCamera(
                  GameBase.fromFixed(this.cameraX),
                  GameBase.fromFixed(this.cameraY),
                  DCLonely.session.getUnitX(this.selectedEntry),
                  DCLonely.session.getUnitY(this.selectedEntry)
               );
            }
         }
      }

      // Read once into a local, then bounds-checked and null-checked before use.
      int screen = this.screenId;
      if (screen != -1 && screen < 1000 && this.widgets[screen] != null) {
         this.widgets[screen].handlePointer(x, y, type);
      }
   }

   /**
    * Slides to the given button's spot and asks for map state 1001. For a locked player the first
    * visit on a new day goes to message 65 first.
    */
   private void enterScreen(int button, boolean fromMenu) {
      this.setCamera(
         GameBase.fromFixed(this.cameraX),
         GameBase.fromFixed(this.cameraY),
         DCLonely.session.getPositionX(button),
         DCLonely.session.getPositionY(button)
      );
      this.nextScreen = 1001;
      // The first visit stores today without a message. After that, a new day shows screen 65 with
      // text chosen from the number of days passed, unless lookupValue returns -1. Today is then
      // stored, so the message appears once per day.
      if (DCLonely.player.isLocked()) {
         if (DCLonely.player.getMark() == 0) {
            DCLonely.player.setMark(todayDay());
         }

         int messageId;
         if (DCLonely.player.getMark() != todayDay()
            && (messageId = GameBase.lookupValue(todayDay() - DCLonely.player.getMark())) != -1) {
            String text = Resources.format(Resources.text(438), new String[]{Resources.text(messageId)});
            this.widgets[65].setItem(0, 1, text, null, 0);
            this.widgets[65].layout(screenWidth, screenHeight);
            this.nextScreen = 65;
            DCLonely.player.setMark(todayDay());
         }
      }

      // Set after the slide target is computed from the same button, so the two agree.
      this.selectedButton = button;
      this.buttons[this.selectedButton].activate();
   }

   /**
    * Fills dialog 0 with the chosen unit's name and description, then slides the camera. When the
    * slide ends, update opens screen 1 for unit 0 and screen 0 otherwise.
    */
   private void showPopupForEntry() {
      Journey character = DCLonely.session.getUnit(this.selectedEntry);
      String text = Resources.format(Resources.text(400), new String[]{character.getDescription()});
      this.widgets[0].setTitle(character.getName(), null, 1);
      this.widgets[0].setItem(0, 1, text, null, 0);
      this.widgets[0].layout(screenWidth, Resources.displayHeight() >> 1);
      this.startCameraSlide();
      this.attemptCount = 0;
   }

   /**
    * Uses half the display width. Resetting frame 0 of sprite 253 restarts its animation for the
    * new name.
    */
   private void refreshEntryTitle() {
      this.buttons[11].setTitle(DCLonely.session.getUnit(this.selectedEntry).getName(), null, 1);
      this.buttons[11].layout(Resources.displayWidth() >> 1, 100);
      sprites[253].setFrame(0);
   }

   /**
    * Four texts: allStatsUsed picks one pair and the other case picks another. A count of exactly
    * 1 uses its own id in each pair.
    */
   private void showAttemptResult() {
      Journey character = DCLonely.session.getUnit(this.selectedEntry);
      String text;
      if (character.allStatsUsed()) {
         if (this.attemptCount == 1) {
            text = Resources.format(Resources.text(404), new String[]{this.attemptCount + ""});
         } else {
            text = Resources.format(Resources.text(403), new String[]{this.attemptCount + ""});
         }
      } else if (this.attemptCount == 1) {
         text = Resources.format(Resources.text(402), new String[]{this.attemptCount + ""});
      } else {
         text = Resources.format(Resources.text(401), new String[]{this.attemptCount + ""});
      }

      this.widgets[2].setTitle(character.getName(), null, 1);
      this.widgets[2].setItem(0, 1, text, null, 0);
      this.widgets[2].layout(screenWidth, Resources.displayHeight() >> 1);
      this.nextScreen = 2;
   }

   /**
    * The five region lists built by buildRosterMenu.
    */
   public static boolean isLobbyScreen(int screen) {
      return screen >= 11 && screen <= 15;
   }

   /**
    * Asks about one stat at a time on screen 5. The chain ends on the sixth question in a row, or
    * when no stat is left (-1), and then shows the attempt result.
    */
   private void showUpgradeResult() {
      Journey character = DCLonely.session.getUnit(this.selectedEntry);
      this.statIndex = character.pickStatIndex();
      this.upgradeCount++;
      if (this.statIndex == -1 || this.upgradeCount > 5) {
         this.upgradeCount = 0;
         this.showAttemptResult();
      } else {
         this.widgets[5].setTitle(DCLonely.session.getUnitName(this.selectedEntry), null, 1);
         String text = Resources.text(Journey.spriteIds[this.statIndex]);
         // Stats 3 and 1 show the unit's own slot text when the stat is 1 and a neighbour's
         // otherwise. Stat 0 shows a tag chosen by the stat. Other stats use the text as it is.
         if (this.statIndex == 3) {
            if (character.getStat(this.statIndex) == 1) {
               text = Resources.format(text, new String[]{character.getSlotText(4)});
            } else {
               text = Resources.format(text, new String[]{character.pickNeighborText(4)});
            }
         } else if (this.statIndex == 0) {
            boolean high = character.getStat(this.statIndex) == 1;
            text = Resources.format(text, new String[]{character.pickTag(high)});
         } else if (this.statIndex == 1) {
            if (character.getStat(this.statIndex) == 1) {
               text = Resources.format(text, new String[]{character.getSlotText(2)});
            } else {
               text = Resources.format(text, new String[]{character.pickNeighborText(2)});
            }
         }

         this.widgets[5].setItem(0, 1, text, null, 0);
         this.widgets[5].layout(screenWidth, Resources.displayHeight() >> 1);
         this.nextScreen = 5;
      }
   }

   /**
    * One frame. It applies the pending screen, runs the panel, slide and camera animations,
    * handles the current widget's result or map state, updates the popup and shared sprites, and
    * returns the action for the caller.
    */
   public final int update(int delta) {
      // Applied first, so changes made by input since the last frame take effect before any
      // animation or result handling.
      if (this.nextScreen != -1) {
         this.setScreen(this.nextScreen);
         this.nextScreen = -1;
      }

      // The panel grows as scrollPos runs to 512. With screenWidth 176 and scrollPos 256 the
      // shrink is 88, so the offset is 88. At scrollPos 0 the offset is 166, and from 512 on it is
      // 0.
      if (this.panelSliding) {
         int shrink = screenWidth * Math.min(this.scrollPos, 512) >> 9;
         this.scrollPos += delta;
         this.panelOffset = Math.min(screenWidth - shrink, screenWidth - 10);
         if (this.panelOffset < 0) {
            this.panelOffset = 0;
            this.panelSliding = false;
         }
      }

      // Moves 35 pixels per update, not per time unit, so the slide length depends on frame count.
      if (this.slideDirection != 0) {
         this.slideX -= 35;
         if (this.slideX <= 0) {
            this.slideX = 0;
            this.slideDirection = 0;
         }
      }

      // The camera slide to a character runs before the dialog. Widget results wait until it
      // finishes, because this branch skips them.
      if (this.isAnimating) {
         if (this.slideProgress < 1024) {
            this.advanceCamera(delta);
         } else {
            // Called directly while isAnimating is still true, so setScreen activates dialog 8
            // instead of starting another slide.
            if (this.screenId == 8) {
               this.setScreen(8);
            } else if (this.selectedEntry == 0) {
               this.nextScreen = 1;
            } else {
               this.nextScreen = 0;
            }

            this.isAnimating = false;
         }
      } else if (this.screenId < 1000) {
         // The countdown pauses on pause screen 99.
         if (this.messageTimer >= 0) {
            if (this.screenId != 99) {
               this.messageTimer -= delta;
            }

            if (this.messageTimer < 0) {
               // A match between the chosen answer and the unit's stat counts an attempt and goes
               // to screen 3; a miss goes to 4. On screen 6 the answer is stored and the next
               // question follows.
               if (this.screenId == 5) {
                  if (DCLonely.session.getUnit(this.selectedEntry).getStat(this.statIndex) == this.messageKind) {
                     this.attemptCount++;
                     this.nextScreen = 3;
                  } else {
                     this.nextScreen = 4;
                  }
               } else {
                  DCLonely.player.setStat(this.statIndex, this.messageKind);
                  this.showUpgradeResult();
               }
            }
         }

         // Screen 42 keeps moving through the tour waypoints behind the dialog until the last one.
         // pathIndex keeps the value the tour left.
         if (this.screenId == 42) {
            if (this.slideProgress < 1024) {
               this.advanceCamera(delta);
            } else if (this.pathIndex < pathWaypoints.length - 1) {
               this.pathIndex++;
               this.setCamera(
                  GameBase.fromFixed(this.cameraX),
                  GameBase.fromFixed(this.cameraY),
                  pathWaypoints[this.pathIndex][0] * 48,
                  pathWaypoints[this.pathIndex][1] * 24
               );
            }
         }

         int[] result;
         // result[0] 0 carries a softkey code and result[0] 1 carries a chosen row's value, both
         // in result[1].
         if ((result = this.widgets[this.screenId].update(DCLonely.frameDelta)) != null) {
            this.needsRedraw = false;
         }

         if (result != null && result[0] == 0) {
            // Cases leave with break handled. Only case 10, and cases 30 and 28 when their screen
            // test fails, use a plain break and reach the code after the switch, which confirms
            // form 16 or a lobby list.
            handled: {
               switch (result[1]) {
                  case 1:
                     // Softkey 1 handling differs by screen. Screens not listed, apart from the
                     // forms and the stats panels 48 to 64, return to the map at the selected
                     // button.
                     if (this.screenId == 44) {
                        this.allowRetry = true;
                        this.enterScreen(0, false);
                        this.pendingAction = 20;
                     } else if (this.screenId == 7) {
                        this.nextScreen = 68;
                     } else if (this.screenId == 9) {
                        this.nextScreen = 68;
                     } else if (this.screenId == 105) {
                        this.nextScreen = 78;
                     } else if (this.screenId == 36) {
                        if (DCLonely.onlineMode) {
                           this.nextScreen = 80;
                        } else {
                           this.nextScreen = 16;
                        }
                     } else if (this.screenId == 1) {
                        // Closing dialog 1 goes back to browsing.
                        this.nextScreen = 1002;
                     } else if (this.screenId == 2) {
                        // The score is flagged as changed only for a non-zero count. The roster is
                        // rebuilt when hasPending() reports new items.
                        if (this.attemptCount > 0) {
                           DCLonely.adRequested = true;
                        }

                        DCLonely.player.gainExperience(this.attemptCount);
                        if (DCLonely.player.hasPending()) {
                           this.buildRosterMenu();
                        }

                        this.nextScreen = 1002;
                     } else if (this.screenId == 101) {
                        this.pendingAction = 22;
                     } else if (this.screenId == 65) {
                        this.nextScreen = 1001;
                     } else if (this.screenId != 83 && this.screenId != 16 && this.screenId != 82 && this.screenId != 66 && this.screenId != 89
                        && (this.screenId < 48 || this.screenId > 64)) {
                        // The forms and stats panels are excluded, so softkey 1 on them does
                        // nothing here.
                        this.enterScreen(this.selectedButton, true);
                     }

                     break handled;
                  case 2:
                     // Softkey 2 is the accepting choice on most of these dialogs.
                     if (this.screenId == 46) {
                        GameMidlet.instance.exiting = true;
                     } else if (this.screenId == 19) {
                        this.requestAction(5);
                     } else if (this.screenId == 18) {
                        this.requestAction(5);
                     } else if (this.screenId == 47) {
                        // Sets the message text before queuing action 2 and returning to the map.
                        submitScore(
                           Resources.format(Resources.text(405), new String[]{DCLonely.session.title}),
                           Resources.format(Resources.text(431), new String[]{DCLonely.session.title})
                        );
                        this.enterScreen(0, false);
                        this.pendingAction = 2;
                     } else if (this.screenId == 40 || this.screenId == 41 || this.screenId == 20) {
                        // Restarts sign-in: loginMode returns to 0, the error flag is cleared, and
                        // action 6 is queued.
                        DCLonely.loginMode = 0;
                        DCLonely.errorShown = false;
                        this.pendingAction = 6;
                     } else if ((this.screenId == 5 || this.screenId == 6) && this.messageTimer <= 0) {
                        // Starts the answer banner only when no countdown is running, so repeated
                        // presses do not restart it.
                        this.messageTimer = 1500;
                        this.messageKind = 1;
                        this.message = Resources.text(156);
                        Resources.stopSounds();
                     } else if (this.screenId == 0) {
                        // Rolls the unit's stats against the player before the first question.
                        DCLonely.session.getUnit(this.selectedEntry).rollStats(DCLonely.player);
                        this.showUpgradeResult();
                     } else if (this.screenId == 37) {
                        // Clears the title strip before queuing action 4.
                        this.infoPanel = null;
                        this.popupVisible = false;
                        this.pendingAction = 4;
                     } else if (this.screenId == 76) {
                        this.nextScreen = 77;
                     } else if (this.screenId == 102) {
                        // Rebuilds the result screen so form 93 opens with current data, and marks
                        // the return to 102.
                        this.buildResultScreen();
                        this.pendingMenuReturn = true;
                        this.nextScreen = 93;
                     }

                     break handled;
                  case 5:
                     // Softkey 5 is back. Each screen returns to its parent, and anything not
                     // listed returns to the map.
                     this.needsRedraw = true;
                     if (this.screenId == 79) {
                        this.nextScreen = 78;
                     } else if (this.screenId == 90) {
                        this.nextScreen = 16;
                     } else if (this.screenId == 80) {
                        this.nextScreen = 42;
                     } else if (this.screenId == 78) {
                        // Leaving settings menu 78 returns to the main menu and queues action 21,
                        // which stops keys reaching the widget until it changes.
                        this.nextScreen = 74;
                        this.pendingAction = 21;
                     } else if (this.screenId == 17 || this.screenId == 75 || this.screenId == 70) {
                        this.nextScreen = 74;
                     } else if (this.screenId == 89) {
                        this.nextScreen = 67;
                     } else if (DCLonely.onlineMode
                        && (this.screenId == 67 || this.screenId == 82 || this.screenId == 69 || this.screenId == 66)) {
                        // Online account screens return to account menu 68. Offline, profile 69
                        // goes back to 68 only when a cafe code exists, and to the map otherwise.
                        this.nextScreen = 68;
                     } else if (!DCLonely.onlineMode && this.screenId == 69) {
                        if (!DCLonely.hasCafeCode) {
                           this.enterScreen(this.selectedButton, true);
                        } else {
                           this.nextScreen = 68;
                        }
                     } else if (this.screenId == 97 || this.screenId == 98) {
                        this.nextScreen = 82;
                     } else if (this.screenId == 96) {
                        this.nextScreen = 97;
                     } else if (this.screenId == 93) {
                        // Login type 0 sends a return flagged by pendingMenuReturn back to 102
                        // once; other types go to 97.
                        if (DCLonely.getLoginType() == 0) {
                           if (this.pendingMenuReturn) {
                              this.pendingMenuReturn = false;
                              this.nextScreen = 102;
                           } else {
                              this.nextScreen = 82;
                           }
                        } else {
                           this.nextScreen = 97;
                        }
                     } else if (this.screenId == 23 || this.screenId == 24 || this.screenId == 25
                        || this.screenId >= 26 && this.screenId <= 35) {
                        this.nextScreen = 75;
                     } else if (this.screenId == 86) {
                        this.nextScreen = 85;
                     } else if (this.screenId >= 48 && this.screenId <= 64) {
                        if (DCLonely.onlineMode && DCLonely.loginMode != 1) {
                           this.nextScreen = 86;
                        } else {
                           this.enterScreen(this.selectedButton, true);
                        }
                     } else if (this.screenId == 36) {
                        this.nextScreen = 42;
                     } else if (this.screenId == 104) {
                        // Back from the locked-item notice reopens the region list it came from.
                        this.nextScreen = this.resumeScreen;
                     } else if (this.screenId == 83) {
                        this.nextScreen = 80;
                     } else if (this.screenId == 92) {
                        this.nextScreen = 91;
                     } else if (this.screenId == 101) {
                        this.nextScreen = this.resumeState;
                     } else if (this.screenId == 91) {
                        // Closing the ranking list queues action 15 and returns to stats menu 85.
                        this.pendingAction = 15;
                        this.nextScreen = 85;
                     } else {
                        this.enterScreen(this.selectedButton, true);
                     }

                     break handled;
                  case 6:
                     // Code 6 always opens the exit confirmation, whatever the screen.
                     this.nextScreen = 46;
                     break handled;
                  case 7:
                     // Softkey 7 is the declining choice on most of these dialogs.
                     if (this.screenId == 46) {
                        this.nextScreen = 74;
                     } else if (this.screenId == 37) {
                        this.nextScreen = 78;
                     } else if (this.screenId == 19 || this.screenId == 20) {
                        // Declining the upload goes to welcome state 1004 and still queues action
                        // 20.
                        this.nextScreen = 1004;
                        this.pendingAction = 20;
                     } else if ((this.screenId == 5 || this.screenId == 6) && this.messageTimer <= 0) {
                        this.messageTimer = 1500;
                        this.message = Resources.text(161);
                        this.messageKind = 2;
                        Resources.stopSounds();
                     } else if (this.screenId == 76) {
                        // A player who is not locked registers first. A locked but unnamed player
                        // goes to 41. A locked, named player stays on 76.
                        if (!DCLonely.player.isLocked()) {
                           this.nextScreen = 36;
                        } else if (!DCLonely.session.isNamed()) {
                           this.nextScreen = 41;
                        }
                     } else if (this.screenId == 0) {
                        this.nextScreen = 1002;
                     } else if (this.screenId == 102) {
                        this.nextScreen = 103;
                     } else {
                        if (this.screenId == 41) {
                           this.pendingAction = 20;
                        }

                        this.enterScreen(this.selectedButton, true);
                     }

                     break handled;
                  case 10:
                     break;
                  case 12:
                     // Code 12 continues a dialog chain. On 3 and 4 it asks the next question or
                     // ends the chain.
                     if (this.screenId == 22) {
                        this.nextScreen = 40;
                     } else if (this.screenId == 45) {
                        this.nextScreen = 41;
                     } else if (this.screenId == 42) {
                        if (DCLonely.onlineMode) {
                           this.nextScreen = 80;
                        } else {
                           this.nextScreen = 16;
                        }
                     } else if (this.screenId == 43) {
                        this.nextScreen = 44;
                     } else if (this.screenId == 3 || this.screenId == 4) {
                        // Below 5 it searches for a free stat and shows question 6 with text id
                        // spriteIds + 1. Otherwise it shows question 6 only when the player lacks
                        // the stat.
                        if (this.statIndex < 5) {
                           this.statIndex = DCLonely.player.findFreeStat(false);
                           if (this.statIndex != -1) {
                              this.widgets[6].setItem(0, 1, Resources.text(Journey.spriteIds[this.statIndex] + 1), null, 0);
                              this.widgets[6].layout(screenWidth, Resources.displayHeight() >> 1);
                              this.nextScreen = 6;
                           } else {
                              this.showUpgradeResult();
                           }
                        } else if (!DCLonely.player.hasStat(this.statIndex)) {
                           this.widgets[6].setItem(0, 1, Resources.text(Journey.spriteIds[this.statIndex] + 1), null, 0);
                           this.widgets[6].layout(screenWidth, Resources.displayHeight() >> 1);
                           this.nextScreen = 6;
                        } else {
                           this.showUpgradeResult();
                        }
                     } else if (this.screenId == 82) {
                        this.nextScreen = 97;
                     }

                     break handled;
                  case 13:
                     // Code 13 returns to main menu 74 from any screen.
                     this.nextScreen = 74;
                     break handled;
                  case 14:
                     if (this.screenId == 8) {
                        this.enterScreen(0, true);
                     }

                     break handled;
                  case 15:
                     // Leaving pause. Resume state 12 queues action 3. Ranking screens 91 and 92
                     // queue reload actions 12 and 13. The menu screens skip playTone because they
                     // use their own music.
                     this.needsRedraw = true;
                     if (this.screenId == 99) {
                        if (DCLonely.resumeState == 12) {
                           this.pendingAction = 3;
                           this.nextScreen = this.lastScreen;
                        } else if (this.lastScreen != 91 && this.lastScreen != 92) {
                           // Returning to any other screen restarts the background music through
                           // playTone.
                           this.nextScreen = this.lastScreen;
                           if (this.lastScreen != 78 && this.lastScreen != 37 && this.lastScreen != 79 && this.lastScreen != 105) {
                              this.playTone();
                           }
                        } else {
                           if (this.lastScreen == 91) {
                              this.pendingAction = 12;
                           }

                           if (this.lastScreen == 92) {
                              this.pendingAction = 13;
                           }

                           this.nextScreen = this.lastScreen;
                        }
                     }

                     break handled;
                  case 20:
                     String link;
                     // Property 10 is read again, so a link that was removed since the dialog was
                     // built is not opened.
                     if (this.screenId == 70 && !(link = Resources.getProperty(10)).equals("nolink")) {
                        GameMidlet.openLink(link);
                     }

                     break handled;
                  case 30:
                     // Code 30 on any other screen falls through into the code 28 test.
                     if (this.screenId == 82) {
                        this.nextScreen = 93;
                        break handled;
                     }
                  case 28:
                     // Ends the question chain and shows the attempt result.
                     if (this.screenId == 3 || this.screenId == 4) {
                        this.upgradeCount = 0;
                        this.showAttemptResult();
                        break handled;
                     }

                     break;
                  case 29:
                     this.requestAction(5);
                     break handled;
                  case 102:
                     // Acts on the popup's extra softkey as set up in state 1000. If opening the
                     // hot link throws, hot links are turned off.
                     if (this.popupKind == 5) {
                        this.requestAction(5);
                     } else if (this.popupKind == 6) {
                        DCLonely.loginMode = 0;
                        DCLonely.errorShown = false;
                        this.pendingAction = 6;
                     } else if (this.popupKind == 25) {
                        try {
                           GameMidlet.openLink(DCLonely.hotLink);
                        } catch (Exception e) {
                           DCLonely.hasHotLink = false;
                           DCLonely.hotChanged = false;
                        }
                     }

                     break handled;
                  default:
                     break handled;
               }

               // confirmation on the registration form or an item list
               if (this.screenId == 16) {
                  if (DCLonely.onlineMode) {
                     if (DCLonely.loginName == null) {
                        this.nextScreen = 90;
                     } else {
                        this.saveName(DCLonely.loginName);
                        DCLonely.loginName = null;
                        this.pendingAction = 18;
                     }
                  } else {
                     DCLonely.player.lock(true);
                     this.buildRosterMenu();
                     this.nextScreen = 1004;
                  }
               } else if (isLobbyScreen(this.screenId)) {
                  // Online with unsaved changes, a named world asks on 19 and an unnamed one on
                  // 20. Otherwise changes just queue action 20 before the welcome state.
                  if (DCLonely.onlineMode && DCLonely.player.hasChanges() && DCLonely.session.isNamed() && DCLonely.loginMode != 1) {
                     this.nextScreen = 19;
                  } else if (DCLonely.onlineMode && DCLonely.player.hasChanges() && DCLonely.loginMode != 1) {
                     this.nextScreen = 20;
                  } else {
                     if (DCLonely.player.hasChanges()) {
                        this.pendingAction = 20;
                     }

                     this.nextScreen = 1004;
                  }
               }
            }
         } else if (result != null && result[0] == 1) {
            // Lobby lists return a node index; other screens return the row value set when they
            // were built.
            if (this.screenId >= 11 && this.screenId <= 15) {
               int region = this.screenId - 11;
               // Items past getPreviousIndex are locked, so the notice is shown and the list is
               // reopened afterwards.
               if (result[1] > DCLonely.player.getPreviousIndex()) {
                  this.resumeScreen = this.screenId;
                  this.nextScreen = 104;
               } else if (result[1] != DCLonely.player.getSlot(region)) {
                  // Picking the current slot again does nothing. A new pick moves the marker icon,
                  // clears the item's flag and records the row.
                  DCLonely.player.setSlot(region, result[1]);
                  int previous = this.focusIndices[this.screenId - 11];
                  int selected = this.widgets[this.screenId].getSelectedIndex();
                  // The new row gets its marker before the old one is cleared, so the marker
                  // appears only on the new row after this runs.
                  this.widgets[this.screenId].setItemIcon(selected, sprites[240]);
                  this.widgets[this.screenId].setItemIcon(previous, null);
                  Journey.setFlag(result[1], false);
                  this.focusIndices[this.screenId - 11] = selected;
                  this.widgets[this.screenId].setSelected(selected);
                  this.widgets[this.screenId]
                     .layout(this.widgets[this.screenId].getWidth(), this.widgets[this.screenId].getHeight());
                  this.widgets[this.screenId].refresh();
               }
            } else {
               switch (this.screenId) {
                  case 16:
                     // Choice rows report a change. The value is read from the widget, not from
                     // the result.
                     if (result[1] == 500) {
                        int value = this.widgets[16].optionValue(1);
                        DCLonely.player.setSubIndex(value);
                     } else if (result[1] == 501) {
                        int value = this.widgets[16].optionValue(0);
                        DCLonely.player.setGeneration(value);
                     }
                     break;
                  case 66:
                     // The typed text is stored after requestAction. When the error notice diverts
                     // the action, the text is still kept.
                     if (result[1] == 503) {
                        this.requestAction(8);
                        this.choices[0] = this.widgets[66].text(0);
                     }
                     break;
                  case 67:
                     // Rows 89 and 505 are fixed. Any other value is a row index into
                     // menuItemsAlt.
                     if (result[1] == 89) {
                        this.nextScreen = result[1];
                     } else if (result[1] == 505) {
                        this.requestAction(10);
                     } else {
                        this.requestAction(9);
                        this.choices[0] = this.menuItemsAlt[result[1]];
                     }
                     break;
                  case 68:
                     // The settings and name rows divert to notice 101 while an error is shown.
                     // The code rows set the message or queue an action and stay on 68. Other
                     // values open that screen.
                     if (result[1] == 504) {
                        if (DCLonely.errorShown) {
                           this.resumeState = this.screenId;
                           this.nextScreen = 101;
                        } else {
                           this.buildSettingsMenu();
                           this.nextScreen = 67;
                        }
                     } else if (DCLonely.hasRecoveryCode && result[1] == 502) {
                        submitScore(
                           Resources.format(Resources.text(405), new String[]{DCLonely.session.title}),
                           Resources.format(Resources.text(431), new String[]{DCLonely.session.title})
                        );
                        this.nextScreen = 68;
                        this.pendingAction = 2;
                     } else if (DCLonely.hasCafeCode && result[1] == 507) {
                        this.nextScreen = 68;
                        this.pendingAction = 3;
                     } else if (result[1] == 513) {
                        this.buildResultScreen();
                        this.nextScreen = 82;
                     } else if (result[1] == 66) {
                        if (DCLonely.errorShown) {
                           this.resumeState = this.screenId;
                           this.nextScreen = 101;
                        } else {
                           this.nextScreen = result[1];
                        }
                     } else {
                        this.nextScreen = result[1];
                     }
                     break;
                  case 74:
                     // Rows set an action or a message and stay on 74. Other values open the
                     // screen they name, so row 17 opens the about box.
                     if (result[1] == 506) {
                        this.requestAction(5);
                     } else if (DCLonely.hasCafeCode && result[1] == 507) {
                        this.nextScreen = 74;
                        this.pendingAction = 3;
                     } else if (DCLonely.hasRecoveryCode && result[1] == 502) {
                        submitScore(Resources.text(185), Resources.text(432));
                        this.nextScreen = 74;
                        this.pendingAction = 2;
                        this.needsRedraw = true;
                     } else if (result[1] == 508) {
                        this.nextScreen = 74;
                        this.pendingAction = 1;
                     } else if (result[1] == 518) {
                        this.pendingAction = 31;
                     } else if (result[1] == 1001 && !DCLonely.player.isLocked()) {
                        this.nextScreen = 1003;
                     } else {
                        this.nextScreen = result[1];
                     }
                     break;
                  case 75:
                     this.nextScreen = result[1];
                     break;
                  case 77:
                     // An empty name is ignored.
                     if (result[1] == 504 && this.widgets[77].text(0).length() > 0) {
                        this.requestAction(6);
                        enteredName = this.widgets[77].text(0);
                     }
                     break;
                  case 78:
                     // Sound row 102 applies the option to effects and music and restarts music.
                     // Rows other than 79 and 37 are passed to GameBase.
                     if (result[1] == 102) {
                        Resources.setEffectsEnabled(this.widgets[78].optionValue(4));
                        Resources.setMusicEnabled(this.widgets[78].optionValue(4));
                        Resources.playMusic(65545, 1);
                     } else if (result[1] == 79) {
                        this.nextScreen = 79;
                     } else if (result[1] == 37) {
                        this.nextScreen = 37;
                     } else {
                        GameBase.getInstance().onBoardChanged(result, this.widgets[78]);
                     }
                     break;
                  case 79:
                     // Applies the selected language right away. Action 19 stops keys reaching the
                     // widget until the next update hands it off.
                     DCLonely.volumeLevel = this.widgets[79].getSelectedIndex();
                     Resources.stopSounds();
                     Resources.setLanguage(DCLonely.volumeLevel);
                     DCLonely.hasHotLink = false;
                     this.nextScreen = 78;
                     this.pendingAction = 19;
                     break;
                  case 83:
                     // Stores name and code, then queues action 7 directly, skipping
                     // requestAction's error check.
                     if (result[1] == 509) {
                        this.choices[0] = this.widgets[83].text(0);
                        this.choices[1] = this.widgets[83].text(1);
                        this.pendingAction = 7;
                        DCLonely.errorShown = false;
                        introPending = false;
                     }
                     break;
                  case 85:
                     // Row 511 needs a locked, named player before action 12 is requested;
                     // otherwise it sends the player to register or name the world.
                     if (result[1] == 511) {
                        if (!DCLonely.player.isLocked()) {
                           this.nextScreen = 36;
                        } else if (!DCLonely.session.isNamed()) {
                           this.nextScreen = 40;
                        } else {
                           this.requestAction(12);
                        }
                     } else {
                        this.nextScreen = result[1];
                     }
                     break;
                  case 89:
                     if (result[1] == 504 && this.widgets[89].text(0).length() > 0) {
                        this.requestAction(9);
                        this.choices[0] = this.widgets[89].text(0);
                     }
                     break;
                  case 91:
                     // The selected row index is passed as text in choices[0].
                     if (result[1] == 512) {
                        this.requestAction(13);
                        this.choices[0] = "" + this.widgets[91].getSelectedIndex();
                     }
                     break;
                  case 93:
                     // Like case 83, this queues the action without requestAction's check.
                     if (result[1] == 510) {
                        this.choices[0] = this.widgets[93].text(0);
                        this.pendingAction = 11;
                     }
                     break;
                  case 96:
                     // Sends the player name with the code typed into the form.
                     if (result[1] == 514) {
                        this.choices[0] = DCLonely.player.getName();
                        this.choices[1] = this.widgets[96].text(0);
                        this.pendingAction = 14;
                     }
                     break;
                  case 97:
                     // Login type 2 asks for a code on 96 first. Other types request action 16 at
                     // once.
                     if (result[1] == 515) {
                        if (DCLonely.getLoginType() == 2) {
                           this.nextScreen = 96;
                        } else {
                           this.requestAction(16);
                        }
                     } else {
                        this.nextScreen = result[1];
                     }
                     break;
                  default:
                     // Values of 0 or below are ignored, so rows built with 0 do nothing here.
                     if (result[1] > 0) {
                        this.nextScreen = result[1];
                     }
               }
            }
         }
      } else {
         // Map states. 1000 picks a greeting, 1001 is the map with its buttons, 1002 is character
         // browsing, 1003 and 1005 are tours, and 1004 is the welcome view.
         switch (this.screenId) {
            case 1000:
               String greeting = null;
               this.popupTarget = null;
               this.popupKind = -1;
               // The hint check runs once per process, online outside loginMode 1. The world is
               // hidden afterwards whether or not a hint was shown.
               if (DCLonely.onlineMode && DCLonely.loginMode != 1) {
                  if (firstRun && !DCLonely.session.isHidden()) {
                     if (DCLonely.session.canUseHint(true)) {
                        greeting = Resources.text(330);
                        this.popupTarget = Resources.text(172);
                        this.popupKind = 5;
                     } else {
                        DCLonely.session.recordAction(false);
                     }

                     DCLonely.session.hide(true);
                  }

                  firstRun = false;
               }

               // A changed hot code comes next and clears its own flag, so it shows once.
               if (greeting == null && DCLonely.hotChanged) {
                  DCLonely.hotChanged = false;
                  greeting = DCLonely.hotCode;
                  if (DCLonely.hotLinkLabel != null) {
                     this.popupTarget = DCLonely.hotLinkLabel;
                     this.popupKind = 25;
                  }
               }

               // An unnamed locked player online gets the naming prompt on about half the visits,
               // offered through popup kind 6.
               if (DCLonely.onlineMode
                  && greeting == null
                  && DCLonely.player.isLocked()
                  && DCLonely.loginMode != 1
                  && !DCLonely.session.isNamed()
                  && GameBase.randomInt() % 2 == 0) {
                  greeting = Resources.text(455);
                  this.popupTarget = Resources.text(156);
                  this.popupKind = 6;
               }

               if (greeting == null) {
                  // Picks 0 to 7 choose a text when their conditions hold, and pick 8 shows none.
                  // With no greeting the map opens directly.
                  int pick = GameBase.randomInt() % 9;
                  if (DCLonely.hasCafeCode && pick == 0) {
                     greeting = Resources.text(446);
                  } else if (DCLonely.onlineMode
                     && DCLonely.session.isNamed()
                     && DCLonely.hasRecoveryCode
                     && pick == 1) {
                     if (DCLonely.session.baseUnitCount > 0) {
                        greeting = Resources.text(447);
                     } else {
                        greeting = Resources.text(448);
                     }
                  } else if (DCLonely.hasHotLink && pick >= 2 && pick <= 4) {
                     greeting = DCLonely.hotCode;
                     if (DCLonely.hotLinkLabel != null) {
                        this.popupTarget = DCLonely.hotLinkLabel;
                        this.popupKind = 25;
                     }
                  } else if (DCLonely.onlineMode && DCLonely.session.isNamed() && pick == 5) {
                     greeting = Resources.text(452);
                  } else if (DCLonely.onlineMode && pick == 6) {
                     greeting = Resources.text(451);
                  } else if (pick == 7) {
                     greeting = Resources.text(450);
                  }
               }

               if (greeting != null && greeting.length() > 0) {
                  String name = DCLonely.player.getName();
                  // A non-empty name gets a leading space, so a missing name leaves no stray space
                  // in the formatted text.
                  if (DCLonely.player.getName() != null && DCLonely.player.getName().length() > 0) {
                     name = " " + name;
                  }

                  String text = Resources.format(greeting, new String[]{name});
                  this.widgets[8] = createPanel(2, 1, -1);
                  this.widgets[8].setItem(0, 1, text, null, 0);
                  this.widgets[8].setSoftkey(14, 0);
                  // With a popup target, the left softkey becomes 102 labelled with the target
                  // text, and close (14) moves to the right.
                  if (this.popupTarget != null) {
                     Resources.setItemLabel(102, this.popupTarget);
                     this.widgets[8].setSoftkey(102, 0);
                     this.widgets[8].setSoftkey(14, 1);
                  }

                  this.widgets[8].layout(screenWidth, Resources.displayHeight() >> 1);
                  this.nextScreen = 8;
               } else {
                  this.enterScreen(0, false);
               }
               break;
            case 1001:
               // Animates units, arrows and the selected button every frame, and slides the camera
               // while a slide is running.
               DCLonely.session.updateUnits(DCLonely.frameDelta);
               sprites[251].update(DCLonely.frameDelta);
               sprites[252].update(DCLonely.frameDelta);
               sprites[250].update(DCLonely.frameDelta);
               sprites[249].update(DCLonely.frameDelta);
               this.buttons[this.selectedButton].update(DCLonely.frameDelta);
               if (this.slideProgress < 1024) {
                  this.advanceCamera(delta);
               }

               // Acts on the selected button once per request; the flag is cleared after the
               // switch.
               if (backRequested) {
                  this.needsRedraw = false;
                  switch (this.selectedButton) {
                     case 0:
                        this.nextScreen = 1001;
                        this.pendingAction = 1;
                        break;
                     case 1:
                        // Browsing asks for a named world. An unnamed world gets dialog 22 first.
                        this.statIndex = 0;
                        if (!DCLonely.session.isNamed()) {
                           this.nextScreen = 22;
                        } else {
                           this.nextScreen = 1002;
                        }
                        break;
                     case 2:
                        if (!DCLonely.player.isLocked()) {
                           this.nextScreen = 36;
                        } else {
                           DCLonely.player.saveSnapshot();
                           this.nextScreen = 11;
                        }
                        break;
                     case 3:
                        // The account menu first requires a locked player, then falls back to
                        // profile 69 offline without a cafe code.
                        if (!DCLonely.player.isLocked()) {
                           this.nextScreen = 36;
                        } else if (!DCLonely.hasCafeCode && !DCLonely.onlineMode) {
                           this.nextScreen = 69;
                        } else if (DCLonely.loginMode == 1) {
                           this.nextScreen = 68;
                        } else if (introPending) {
                           this.nextScreen = 76;
                           introPending = false;
                        } else if (!DCLonely.session.isNamed()) {
                           this.nextScreen = 45;
                        } else {
                           this.nextScreen = 68;
                        }
                        break;
                     case 4:
                        if (!DCLonely.player.isLocked()) {
                           this.nextScreen = 36;
                        } else if (DCLonely.onlineMode && DCLonely.loginMode != 1) {
                           this.nextScreen = 85;
                        } else {
                           this.nextScreen = 48;
                        }
                        break;
                     case 5:
                        this.nextScreen = 78;
                        break;
                     case 6:
                        this.nextScreen = 75;
                        break;
                     case 7:
                        this.nextScreen = 17;
                        break;
                     case 8:
                        // Buttons 8 to 10 are reached only through enterScreen with those values.
                        // They move the camera there and queue their action.
                        this.enterScreen(8, false);
                        this.pendingAction = 3;
                        break;
                     case 9:
                        this.pendingAction = 31;
                        break;
                     case 10:
                        submitScore(Resources.text(185), Resources.text(432));
                        this.enterScreen(10, false);
                        this.pendingAction = 2;
                        break;
                     default:
                        break;
                  }

                  backRequested = false;
               }
               break;
            case 1002:
               // Browsing slides the camera on every frame. advanceCamera stops at 1024 by itself.
               DCLonely.session.updateUnits(DCLonely.frameDelta);
               this.buttons[11].update(DCLonely.frameDelta);
               this.advanceCamera(delta);
               break;
            case 1003:
            case 1005:
               // The timer runs even during slides, so the tour gives up after 4000 even if
               // waypoints are left.
               this.pathTimer += delta;
               if (this.slideProgress < 1024) {
                  this.advanceCamera(delta);
                  break;
               }

               // Advanced before the check, so after reaching the last waypoint (index 3) it holds
               // 4, but the position test ends the tour before any read.
               this.pathIndex++;
               if (this.pathTimer < 4000
                  && (pathWaypoints[3][0] * 48 != GameBase.fromFixed(this.cameraX)
                     || pathWaypoints[3][1] * 24 != GameBase.fromFixed(this.cameraY))) {
                  this.setCamera(
                     GameBase.fromFixed(this.cameraX),
                     GameBase.fromFixed(this.cameraY),
                     pathWaypoints[this.pathIndex][0] * 48,
                     pathWaypoints[this.pathIndex][1] * 24
                  );
               } else if (this.screenId == 1003) {
                  this.nextScreen = 42;
               } else if (DCLonely.hasRecoveryCode) {
                  this.nextScreen = 47;
               } else {
                  this.enterScreen(0, false);
               }
               break;
            case 1004:
               // Waits 4000 after the camera arrives. A pathTimer of 4000 set by setScreen ends
               // the wait right after arrival.
               if (this.slideProgress < 1024) {
                  this.advanceCamera(delta);
               } else {
                  this.pathTimer += delta;
                  if (this.pathTimer >= 4000) {
                     if (!this.allowRetry) {
                        this.nextScreen = 43;
                     } else {
                        this.enterScreen(0, false);
                     }
                  }
               }
               break;
            default:
               break;
         }
      }

      // The title strip counts down only on map states, because isPopupActive is false while a
      // widget screen is open.
      if (this.isPopupActive()) {
         this.infoPanel.update(DCLonely.frameDelta);
         this.popupTimer -= delta;
         if (this.popupTimer <= 0) {
            this.popupVisible = false;
         }
      } else if (DCLonely.session.canUseHint(false)) {
         sprites[260].update(DCLonely.frameDelta);
      }

      sprites[254].update(DCLonely.frameDelta);
      sprites[253].update(DCLonely.frameDelta);
      sprites[243].update(DCLonely.frameDelta);
      sprites[244].update(DCLonely.frameDelta);
      sprites[245].update(DCLonely.frameDelta);
      // Each queued action is returned by exactly one update. The next update sees pendingAction
      // 0, which differs, and returns 0. Actions other than 0, 2, 3 and 17 also clear screenId, so
      // the caller has to set the next screen.
      if (this.pendingAction != this.currentAction) {
         this.currentAction = this.pendingAction;
         this.pendingAction = 0;
         if (this.currentAction != 3 && this.currentAction != 2 && this.currentAction != 0 && this.currentAction != 17) {
            this.screenId = -1;
         }
      }

      return this.currentAction;
   }

   /**
    * Slides the camera to a character before its dialog. On screen 8 it targets unit 1, and while
    * browsing it targets the selected unit. The slide runs at double speed.
    */
   private void startCameraSlide() {
      int targetX = 0;
      int targetY = 0;
      if (this.screenId == 8) {
         // Creates a second unit with fixed slots when the session has fewer than two.
         if (DCLonely.session.getUnitCount() < 2) {
            DCLonely.session.createUnits(2);
            DCLonely.session.getUnit(1).setGeneration(0);
            DCLonely.session.getUnit(1).setName(Resources.text(347));
            DCLonely.session.getUnit(1).assignSlot(0, 10);
            DCLonely.session.getUnit(1).assignSlot(1, 0);
            DCLonely.session.getUnit(1).assignSlot(2, 3);
            DCLonely.session.getUnit(1).assignSlot(3, 4);
            DCLonely.session.getUnit(1).assignSlot(4, 5);
            DCLonely.session.assignUnits();
         }

         targetX = DCLonely.session.getUnitX(1);
         targetY = DCLonely.session.getUnitY(1);
         this.mirrored = DCLonely.session.isMarked(1);
      } else if (this.selectedButton == 11) {
         targetX = DCLonely.session.getUnitX(this.selectedEntry);
         targetY = DCLonely.session.getUnitY(this.selectedEntry);
         this.mirrored = DCLonely.session.isMarked(this.selectedEntry);
      }

      // On a 240 by 320 display with player height 40, the camera stops 80 pixels right of the
      // unit (left if mirrored) and (40 + 160) / 2 = 100 pixels above it.
      int cameraTargetX = targetX + Resources.displayWidth() / 3;
      if (this.mirrored) {
         cameraTargetX = targetX - Resources.displayWidth() / 3;
      }

      int halfHeight = Resources.displayHeight() >> 1;
      int cameraTargetY = targetY - (DCLonely.player.getHeight() + halfHeight >> 1);
      // The start y is clamped at 0.
      this.setCamera(GameBase.fromFixed(this.cameraX), Math.max(GameBase.fromFixed(this.cameraY), 0), cameraTargetX, cameraTargetY);
      this.isAnimating = true;
      Resources.stopSounds();
   }

   public final void setNextScreen(int screen) {
      this.nextScreen = screen;
   }

   /**
    * Switches to a screen. It clears region flag animations when a lobby is left, sets up map
    * states, starts the panel open animation and activates the widget. It can substitute screen 21
    * or 102 for map state 1001.
    */
   private void setScreen(int target) {
      // Lobby lists and menu screens 0 to 8 open at full size. Every other screen grows from a
      // shrunken panel.
      boolean grow = !isLobbyScreen(target) && !isMenuScreen(target);
      int previous = this.screenId;
      this.screenId = target;
      // Leaving a region list, except for the locked notice or pause, stops flagged items
      // animating and clears their flags.
      if (isLobbyScreen(previous) && target != 104 && target != 99) {
         for (int i = 0; i < Journey.getNodeCount(); i++) {
            if (DCLonely.player.getNodeKey(i) == previous - 11 && Journey.isFlagSet(i)) {
               this.widgets[previous].clearItemAnimation(i);
               Journey.setFlag(i, false);
            }
         }
      }

      if (target == 1001) {
         // bonusCount goes up once per GameScreen while the world has progress, and stops at 5.
         // At exactly 5 with account state 0, screen 102 shows once. The count then moves to 6, so
         // it never shows again.
         if (DCLonely.session.isNamed() && !this.reachedMax) {
            this.reachedMax = true;
            if (DCLonely.bonusCount < 5) {
               DCLonely.bonusCount++;
            }
         }

         // A locked session is unlocked and notice 21 is shown instead of the map. grow is cleared
         // so it opens at full size.
         if (DCLonely.session.isLocked()) {
            DCLonely.session.setLocked(false);
            this.screenId = 21;
            grow = false;
         } else if (DCLonely.bonusCount == 5 && DCLonely.getLoginType() == 0) {
            this.screenId = 102;
            DCLonely.bonusCount++;
         } else {
            this.buttons[this.selectedButton].refresh();
            Resources.stopSounds();
            Resources.playSound(0, 0);
            Resources.playSound(13, 0);
         }
      } else if (target == 1003) {
         Resources.stopSounds();
         Resources.playSound(14, 0);
         // The tour starts at waypoint 0 and slides to waypoint 1. update chains the remaining
         // ones.
         this.pathIndex = 1;
         this.pathTimer = 0;
         this.setCamera(
            pathWaypoints[0][0] * 48, pathWaypoints[0][1] * 24, pathWaypoints[this.pathIndex][0] * 48, pathWaypoints[this.pathIndex][1] * 24
         );
      } else if (target == 1004) {
         Resources.stopSounds();
         Resources.playSound(14, 0);
         // Coming from name form 90 gives a full 4000 welcome after arrival. Any other source
         // leaves as soon as the camera arrives.
         if (previous == 90) {
            this.pathTimer = 0;
         } else {
            this.pathTimer = 4000;
         }

         this.setCamera(
            GameBase.fromFixed(this.cameraX),
            GameBase.fromFixed(this.cameraY),
            DCLonely.session.getUnitX(0),
            DCLonely.session.getUnitY(0) - DCLonely.player.getHeight()
         );
      } else if (target == 1005) {
         Resources.stopSounds();
         Resources.playSound(14, 0);
         // Builds the farewell dialog, named after the world, when the tour starts. The text
         // depends on reloadTrigger.
         int textId = DCLonely.reloadTrigger ? 436 : 435;
         this.widgets[47] =
            createDialog(434, textId, new String[]{DCLonely.session.getName()}, 2, 7);
         this.pathIndex = 1;
         this.pathTimer = 0;
         this.setCamera(
            pathWaypoints[0][0] * 48, pathWaypoints[0][1] * 24, pathWaypoints[this.pathIndex][0] * 48, pathWaypoints[this.pathIndex][1] * 24
         );
      } else if (target == 1002) {
         // Browsing starts with a slide to the selected unit and switches the bar to button 11.
         this.setCamera(
            GameBase.fromFixed(this.cameraX),
            GameBase.fromFixed(this.cameraY),
            DCLonely.session.getUnitX(this.selectedEntry),
            DCLonely.session.getUnitY(this.selectedEntry)
         );
         Resources.stopSounds();
         Resources.playSound(0, 0);
         Resources.playSound(5, 0);
         this.refreshEntryTitle();
         this.selectedButton = 11;
         this.buttons[this.selectedButton].activate();
      } else if (target != previous && (target == 78 || target == 37 || target == 79)) {
         // Music stops when entering the settings, confirm or language screens from a different
         // screen.
         Resources.stopMusic();
      }

      // Dialog 8 appears only after its camera slide, unless one is already running.
      if (this.screenId == 8 && !this.isAnimating) {
         this.startCameraSlide();
      } else {
         if (this.screenId < 1000) {
            if (grow) {
               // The starting offset of 2/3 of the width lasts until the first update, which
               // recomputes it from scrollPos 0.
               this.panelOffset = (screenWidth << 1) / 3;
               this.scrollPos = 0;
               this.panelSliding = true;
            } else {
               this.panelOffset = 0;
               this.panelSliding = false;
            }

            // Codes that set needsRedraw skip activation, and the flag is cleared except on screen
            // 78 or during action 2.
            if (!this.needsRedraw) {
               this.widgets[this.screenId].activate();
            } else if (this.screenId != 78 && this.currentAction != 2) {
               this.needsRedraw = false;
            }

            this.widgets[this.screenId].refresh();
            // The name forms start editing at once and return early. Other screens edit only if
            // they have a text field.
            if (target == 10 || target == 90) {
               this.widgets[this.screenId].setEditing(true);
               return;
            }

            if (this.widgets[this.screenId].hasTextField()) {
               this.widgets[this.screenId].setEditing(true);
            }
         }
      }
   }

   /**
    * Progress grows by delta, or by twice delta during a character slide. With delta 64 that takes
    * 16 frames, or 8.
    */
   private void advanceCamera(int delta) {
      if (this.isAnimating) {
         this.slideProgress += delta << 1;
      } else {
         this.slideProgress += delta;
      }

      // Blends the start and end with weights 1024 - progress and progress, which always add to
      // 1024. On arrival it snaps to the exact end.
      if (this.slideProgress < 1024) {
         this.cameraX = GameBase.multiply(1024 - this.slideProgress, this.slideStartX)
               + GameBase.multiply(this.slideProgress, this.slideEndX)
            >> 2;
         this.cameraY = GameBase.multiply(1024 - this.slideProgress, this.slideStartY)
               + GameBase.multiply(this.slideProgress, this.slideEndY)
            >> 2;
      } else {
         this.cameraX = this.slideEndX;
         this.cameraY = this.slideEndY;
         this.slideProgress = 1024;
      }
   }

   /**
    * Draws nothing while a screen change is pending. It picks a layout by screen kind: map states
    * and slides, menu screens 0 to 8 over the map, other dialogs, or the lobby room.
    */
   public final void paint(Graphics g) {
      if (this.nextScreen == -1) {
         // Tours, the welcome view and slides show the map without the button bar.
         if (this.screenId > 1000 || this.isAnimating) {
            this.paintMap(g, false);
            if (this.screenId != 1003
               && this.screenId != 1004
               && this.screenId != 1005
               && !this.isAnimating) {
               this.paintHud(g);
            }
         } else if (isMenuScreen(this.screenId)) {
            // Menu screens sit near the top of the map, at y 10. The frame style flips with
            // mirrored so the panel faces the character.
            this.paintMap(g, false);
            int width = this.widgets[this.screenId].getWidth();
            int height = this.widgets[this.screenId].getHeight();
            int panelX = Resources.displayWidth() - width >> 1;
            this.paintPanel(
               g, panelX, 10, width, height, this.mirrored ? 8 : 4
            );
            this.widgets[this.screenId].paint(g, panelX, 10);
            // The answer banner shows during the first 1200 of the 1500 countdown. On a 240 by 320
            // display it is a 100 by 80 box at (120, 160), or at x 20 when the unit is marked.
            if (this.messageTimer >= 300) {
               int boxX = Resources.displayWidth() >> 1;
               int boxY = Resources.displayHeight() >> 1;
               int boxWidth = (Resources.displayWidth() >> 1) - 20;
               int boxHeight = Resources.displayHeight() >> 2;
               int frameStyle = 8;
               if (DCLonely.session.isMarked(this.selectedEntry)) {
                  boxX = 20;
                  frameStyle = 4;
               }

               if (this.messageKind == 2) {
                  g.setColor(13591605);
               } else {
                  g.setColor(8507189);
               }

               g.fillRect(boxX, boxY, boxWidth, boxHeight);
               GameBase.drawFrame(g, boxX, boxY, boxWidth, boxHeight, frameStyle);
               g.setColor(0);
               int textX = boxX + (boxWidth - font.stringWidth(this.message) >> 1);
               int textY = boxY + (boxHeight - font.getHeight() >> 1);
               font.drawString(g, this.message, textX, textY, 20);
            }
         } else if (!isLobbyScreen(this.screenId) && this.screenId != 16) {
            // Notice 104 is drawn on a plain gradient and skips the map.
            if (this.screenId == 104) {
               DialogScreen.fillGradient(
                  g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 12285730, 10699793, 4
               );
            } else {
               // The shaded map is redrawn only when requested, and the request is cleared here.
               if (DCLonely.repaintRequest) {
                  DCLonely.repaintRequest = false;
                  this.paintMap(g, true);
               }

               // The bar is drawn until it has slid fully away, and paintHud moves it further each
               // call.
               if (this.scrollOffset < scrollRange) {
                  this.paintHud(g);
               }
            }

            this.paintCurrentScreen(g);
         } else {
            // Lobby lists and form 16 sit at the bottom of a room scene with the player's avatar.
            int width = this.widgets[this.screenId].getWidth();
            int height = this.widgets[this.screenId].getHeight();
            int panelX = Resources.displayWidth() - width >> 1;
            int panelY = Resources.displayHeight() - height - 5;
            // Shrinks from the top with the bottom edge fixed. Height 200 with offset 120 draws 80
            // pixels, 120 lower.
            if (this.panelOffset != 0) {
               int fullHeight = height;
               height = Math.max(height - this.panelOffset, 5);
               panelY = panelY + fullHeight - height;
               width = Math.max(width - this.panelOffset, 5);
            }

            boolean lobby = this.screenId >= 11 && this.screenId <= 15;
            int avatarX = Resources.displayWidth() / 5 - this.panelOffset;
            // (320 + 80) >> 2 = 100 for a 320-pixel display with player height 40. With a 25-pixel
            // bar, the strip starts at y 70.
            int floorY = Resources.displayHeight() + (DCLonely.player.getHeight() << 1) >> 2;
            int stripY = floorY - this.bottomBarHeight - 5;
            // Once per open animation the shaded map and a framed backdrop are drawn behind the
            // growing panel.
            if (this.panelOffset > 0 && clearPending) {
               this.paintMap(g, true);
               int frameX = Resources.displayWidth() - screenWidth >> 1;
               int frameY = Resources.displayHeight() - screenHeight >> 1;
               DialogScreen.fillGradient(
                  g, frameX, frameY, screenWidth, screenHeight, 10397814, 12632627, 4
               );
               GameBase.drawFrame(g, frameX, frameY, screenWidth, screenHeight, 0);
               clearPending = false;
            }

            if (this.panelOffset <= 0 && !clearPending) {
               clearPending = true;
            }

            // The room gradient shrinks by twice panelOffset, so it grows with the panel.
            DialogScreen.fillGradient(
               g,
               0,
               0,
               Resources.displayWidth(),
               Resources.displayHeight() - (this.panelOffset << 1),
               12285730,
               10699793,
               4
            );
            g.setColor(196, 119, 35);
            g.fillRect(0, floorY - this.bottomBarHeight, Resources.displayWidth(), 3);
            g.fillRect(0, stripY, Resources.displayWidth(), this.bottomBarHeight - 5);
            if (lobby || this.screenId == 16) {
               sprites[3].draw(g, avatarX, floorY);
               DCLonely.player.draw(g, avatarX, floorY, false, false, true);
            }

            // Draws the region tab and its arrows, and stores the arrow bounds that onPointer
            // hit-tests.
            if (this.screenId >= 11 && this.screenId <= 15) {
               int region = this.screenId - 11;
               int tabX = panelX + width;
               sprites[239].setFrame(region);
               sprites[239].draw(g, tabX, panelY - 3);
               int leftArrowX = tabX - sprites[239].getAnchorX();
               int arrowY = panelY - 3 - sprites[239].getAnchorY() + (sprites[239].getHeight() >> 1);
               sprites[251].draw(g, leftArrowX, arrowY);
               arrowBounds[0] = leftArrowX - sprites[251].getWidth();
               arrowBounds[1] = arrowY - (sprites[251].getHeight() >> 1);
               int rightArrowX = leftArrowX + sprites[239].getWidth();
               sprites[252].draw(g, rightArrowX, arrowY);
               arrowBounds[2] = rightArrowX;
               arrowBounds[3] = arrowY - (sprites[251].getHeight() >> 1);
            }

            // Key 54 (-1) slides the old panel out left and the new one in from the right. On a
            // 240-pixel display with panelX 32 and slideX 208, the old panel is still at 32 and
            // the new one at 240; at slideX 0 they are at -176 and 32.
            if (this.slideDirection == -1) {
               this.paintPanel(
                  g,
                  panelX - (Resources.displayWidth() - panelX - this.slideX),
                  panelY,
                  width,
                  height,
                  0
               );
               this.widgets[this.slideFromScreen]
                  .paint(g, panelX - (Resources.displayWidth() - panelX - this.slideX), panelY);
               this.paintPanel(g, panelX + this.slideX, panelY, width, height, 0);
               this.widgets[this.screenId].paint(g, panelX + this.slideX, panelY);
            } else if (this.slideDirection == 1) {
               this.paintPanel(
                  g,
                  panelX + (Resources.displayWidth() - panelX - this.slideX),
                  panelY,
                  width,
                  height,
                  0
               );
               this.widgets[this.slideFromScreen]
                  .paint(g, panelX + (Resources.displayWidth() - panelX - this.slideX), panelY);
               this.paintPanel(g, panelX - this.slideX, panelY, width, height, 0);
               this.widgets[this.screenId].paint(g, panelX - this.slideX, panelY);
            } else {
               // No slide: the contents are drawn only after the open animation ends.
               this.paintPanel(g, panelX, panelY, width, height, 0);
               if (this.panelOffset == 0) {
                  this.widgets[this.screenId].paint(g, panelX, panelY);
               }
            }
         }

         // Over every layout, map states show the title strip. Otherwise sprite 260 is drawn while
         // a hint is usable.
         if (this.isPopupActive()) {
            GameBase.drawFrame(g, 0, 0, Resources.displayWidth(), this.infoPanel.rowHeight(), 0);
            this.infoPanel.paint(g, 0, 0);
         } else if (DCLonely.session.canUseHint(false)) {
            sprites[260]
               .draw(g, sprites[260].getAnchorX(), sprites[260].getAnchorY());
         }
      }
   }

   /**
    * The strip shows only on map states, so a dialog hides it without clearing popupVisible.
    */
   public final boolean isPopupActive() {
      return this.popupVisible && !this.isGameplay();
   }

   /**
    * Centres the current dialog, or places it under the header on main menu 74. It shrinks around
    * its centre while the open animation runs.
    */
   private void paintCurrentScreen(Graphics g) {
      int width = this.widgets[this.screenId].getWidth();
      int height = this.widgets[this.screenId].getHeight();
      int panelX = Resources.displayWidth() - width >> 1;
      int panelY = Resources.displayHeight() - height >> 1;
      if (this.screenId == 74) {
         g.drawImage(DCLonely.headerImage, Resources.displayWidth() >> 1, 4, 17);
         panelY = DCLonely.headerImage.getHeight() + 10 + 8;
      }

      // With a centre height of 200 and offset 120, the panel is drawn 80 high, 60 pixels below
      // its full top.
      if (this.panelOffset != 0) {
         int centerX = Resources.displayWidth() >> 1;
         int centerY = panelY + (height >> 1);
         height = Math.max(height - this.panelOffset, 5);
         panelY = centerY - (height >> 1);
         width = Math.max(width - this.panelOffset, 5);
         panelX = centerX - (width >> 1);
      }

      this.paintPanel(g, panelX, panelY, width, height, 0);
      if (this.panelOffset == 0) {
         this.widgets[this.screenId].paint(g, panelX, panelY);
      }
   }

   /**
    * Screens 0 to 8 are the dialogs drawn over the map near the top.
    */
   private static boolean isMenuScreen(int screen) {
      return screen >= 0 && screen <= 8;
   }

   /**
    * Draws the visible part of the map from a wrapping tile buffer, then the objects and units on
    * it. Only tiles uncovered since the last origin are redrawn into the buffer, unless it is
    * marked dirty.
    */
   public final void paintMap(Graphics g, boolean shade) {
      int viewWidth = Resources.displayWidth();
      int viewHeight = Resources.displayHeight();
      int left = GameBase.fromFixed(this.cameraX) - (viewWidth >> 1);
      int top = GameBase.fromFixed(this.cameraY) - (viewHeight >> 1);
      // Centres the view on the camera, clamped to the map's pixel size of 48 by 24 pixels per
      // tile.
      int mapX = Math.min(Math.max(left, 0), DCLonely.session.getMapWidth() * 48 - viewWidth);
      int mapY = Math.min(Math.max(top, 0), DCLonely.session.getMapHeight() * 24 - viewHeight);
      TileMap map = DCLonely.session.getTileMap();
      int scrollY = mapY;
      int scrollX = mapX;
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollY < 0) {
         scrollY = 0;
      }

      // The tile map's own size is applied as a second clamp on the scroll.
      if (scrollX + map.viewWidth >= map.columns * map.tileWidth) {
         scrollX = map.columns * map.tileWidth - map.viewWidth;
      }

      if (scrollY + map.viewHeight >= map.rows * map.tileHeight) {
         scrollY = map.rows * map.tileHeight - map.viewHeight;
      }

      int column = scrollX / map.tileWidth;
      int row = scrollY / map.tileHeight;
      int deltaColumns = column - map.originColumn;
      int deltaRows = row - map.originRow;
      // Moves the origin one tile per pass and redraws the column or row strip the move uncovers,
      // until the origin matches the scroll position.
      if (!map.dirty) {
         // move the wrapped tile buffer one tile at a time towards the new origin
         while (deltaColumns != 0 || deltaRows != 0) {
            column = map.originColumn;
            row = map.originRow;
            if (deltaColumns > 0) {
               column++;
            } else if (deltaColumns < 0) {
               column--;
            }

            if (deltaRows > 0) {
               row++;
            } else if (deltaRows < 0) {
               row--;
            }

            // A move right redraws the new column at the wrapped buffer slot of the column that
            // scrolled out.
            if (deltaColumns > 0) {
               deltaColumns--;
               map.drawTiles(
                  (column - 1) % map.bufferColumns * map.tileWidth,
                  row % map.bufferRows * map.tileHeight,
                  map.originColumn + map.bufferColumns,
                  row,
                  column - map.originColumn,
                  map.originRow + map.bufferRows - row
               );
            } else if (deltaColumns < 0) {
               deltaColumns++;
               map.drawTiles(
                  column % map.bufferColumns * map.tileWidth,
                  row % map.bufferRows * map.tileHeight,
                  column,
                  row,
                  map.originColumn - column,
                  map.originRow + map.bufferRows - row
               );
            }

            // A move down likewise redraws the new row across all buffer columns.
            if (deltaRows > 0) {
               deltaRows--;
               map.drawTiles(
                  column % map.bufferColumns * map.tileWidth,
                  (row - 1) % map.bufferRows * map.tileHeight,
                  column,
                  map.originRow + map.bufferRows,
                  map.bufferColumns,
                  row - map.originRow
               );
            } else if (deltaRows < 0) {
               deltaRows++;
               map.drawTiles(
                  column % map.bufferColumns * map.tileWidth,
                  row % map.bufferRows * map.tileHeight,
                  column,
                  row,
                  map.bufferColumns,
                  map.originRow - row
               );
            }

            map.originColumn = column;
            map.originRow = row;
         }
      } else {
         // A full redraw splits the buffer at the wrap point. With 6 buffer columns and column 8,
         // tiles 8 to 11 go to buffer columns 2 to 5 and tiles 12 to 13 go to columns 0 to 1.
         map.dirty = false;
         int wrapColumns = column % map.bufferColumns;
         int wrapRows = row % map.bufferRows;
         int restColumns = map.bufferColumns - wrapColumns;
         int restRows = map.bufferRows - wrapRows;
         int pixelX = wrapColumns * map.tileWidth;
         int pixelY = wrapRows * map.tileHeight;
         map.drawTiles(pixelX, pixelY, column, row, restColumns, restRows);
         map.drawTiles(pixelX, pixelY - wrapRows * map.tileHeight, column, row + restRows, restColumns, wrapRows);
         map.drawTiles(pixelX - wrapColumns * map.tileWidth, pixelY, column + restColumns, row, wrapColumns, restRows);
         map.drawTiles(
            pixelX - wrapColumns * map.tileWidth,
            pixelY - wrapRows * map.tileHeight,
            column + restColumns,
            row + restRows,
            wrapColumns,
            wrapRows
         );
      }

      map.originColumn = column;
      map.originRow = row;
      // The buffer is drawn four times around the wrap. With a 288-pixel buffer and scrollX 300,
      // copies start at -12 and 276.
      int bufferWidth = map.bufferColumns * map.tileWidth;
      int bufferHeight = map.bufferRows * map.tileHeight;
      int offsetX = scrollX % bufferWidth;
      int offsetY = scrollY % bufferHeight;
      int firstX = -offsetX;
      int firstY = -offsetY;
      int secondX = bufferWidth - offsetX;
      int secondY = bufferHeight - offsetY;
      // The clip set here stays in force for the objects drawn below.
      g.setClip(0, 0, viewWidth, viewHeight);
      g.drawImage(map.buffer, firstX, firstY, 20);
      g.drawImage(map.buffer, secondX, firstY, 20);
      g.drawImage(map.buffer, firstX, secondY, 20);
      g.drawImage(map.buffer, secondX, secondY, 20);
      int[][] objects = DCLonely.session.getObjects();

      // Objects are placed relative to mapX and mapY, and each one is drawn only when some part of
      // its sprite is inside the view.
      for (int i = 0; i < 110; i++) {
         int[] object;
         if ((object = objects[i])[0] != 0) {
            int type = GameLevel.getTypeCode(object[0]);
            Sprite sprite;
            if ((sprite = sprites[type]) != null) {
               int objectY = object[2] - mapY;
               int objectX = object[1] - mapX;
               if (objectX - sprite.getAnchorX() < viewWidth
                  && objectY - sprite.getAnchorY() < viewHeight
                  && objectX - sprite.getAnchorX() > -sprite.getWidth()
                  && objectY - sprite.getAnchorY() > -sprite.getHeight()) {
                  sprite.draw(g, objectX, objectY);
               }

               // Object types 1 to 3 and 45 to 47 draw every unit whose level equals this object's
               // index. Types 45 to 47 set the unit's flag argument, and the browsed unit is
               // highlighted.
               switch (object[0]) {
                  case 1:
                  case 2:
                  case 3:
                  case 45:
                  case 46:
                  case 47:
                     for (int c = 0; c < DCLonely.session.getUnitCount(); c++) {
                        Journey character;
                        if ((character = DCLonely.session.getUnit(c)).getLevel() == i) {
                           character.draw(
                              g,
                              objectX,
                              objectY,
                              object[0] == 45 || object[0] == 46 || object[0] == 47,
                              this.screenId == 1002 && c == this.selectedEntry,
                              false
                           );
                        }
                     }
                     break;
                  case 18:
                  case 19:
                  case 20:
                     // Types 18 to 20 have two marker spots whose offsets come from the sprite's
                     // frame data, starting 2 past frameOffset and 5 apart. Each uses one byte of
                     // flags.
                     short[] frame = sprite.frameData();
                     int offset = sprite.frameOffset();
                     offset += 2;
                     int flagIndex = i << 1;

                     for (int k = 0; k < 2; k++) {
                        // Flag 1 draws sprite 243, 2 draws 244, any other non-zero value draws
                        // 245, and 0 draws nothing.
                        if (this.flags[flagIndex] != 0) {
                           Sprite mark = sprites[245];
                           switch (this.flags[flagIndex]) {
                              case 1:
                                 mark = sprites[243];
                                 break;
                              case 2:
                                 mark = sprites[244];
                                 break;
                              default:
                                 break;
                           }

                           int markY = objectY + frame[offset + 1];
                           int markX = objectX + frame[offset];
                           if (markX - mark.getAnchorX() < viewWidth
                              && markY - mark.getAnchorY() < viewHeight
                              && markX - mark.getAnchorX() > -mark.getWidth()
                              && markY - mark.getAnchorY() > -mark.getHeight()) {
                              mark.draw(g, markX, markY);
                           }
                        }

                        flagIndex++;
                        offset += 5;
                     }
                     break;
                  default:
                     break;
               }
            }
         }
      }

      // Needs overlayTile to be loaded. It tiles from the top left in steps of its own size.
      if (shade) {
         for (int x = 0; x < Resources.displayWidth(); x += overlayTile.getWidth()) {
            for (int y = 0; y < Resources.displayHeight(); y += overlayTile.getHeight()) {
               g.drawImage(overlayTile, x, y, 20);
            }
         }
      }
   }

   /**
    * Menu screens 0 to 8 use one gradient and all other screens use a second one. frameStyle is
    * passed through to the frame.
    */
   private void paintPanel(Graphics g, int x, int y, int width, int height, int frameStyle) {
      if (isMenuScreen(this.screenId)) {
         DialogScreen.fillGradient(
            g, x, y, width, height, 16043373, 16051417, 4
         );
      } else {
         DialogScreen.fillGradient(
            g, x, y, width, height, 10397814, 12632627, 4
         );
      }

      GameBase.drawFrame(g, x, y, width, height, frameStyle);
   }

   /**
    * Draws the selected button with its arrows. Each call also moves the bar 10 pixels, up to 0 on
    * map states or down to scrollRange on widget screens, and requests another repaint to keep it
    * moving.
    */
   private void paintHud(Graphics g) {
      DCLonely.requestRepaint();
      if (this.screenId >= 1000 && this.scrollOffset > 0) {
         this.scrollOffset -= 10;
      } else if (this.screenId < 1000 && this.scrollOffset < scrollRange) {
         this.scrollOffset += 10;
      }

      int width = this.buttons[this.selectedButton].getWidth();
      int rowHeight = this.buttons[this.selectedButton].rowHeight();
      int x = Resources.displayWidth() - width >> 1;
      int y = Resources.displayHeight() - 50 - rowHeight + this.scrollOffset;
      GameBase.drawFrame(g, x, y, width, this.buttons[this.selectedButton].rowHeight(), 0);
      this.buttons[this.selectedButton].paint(g, x, y);
      sprites[251].draw(g, x - 2, y + (rowHeight >> 1));
      sprites[252].draw(g, x + width + 2, y + (rowHeight >> 1));
      if (this.screenId != 1002) {
         sprites[250].draw(g, x + (width >> 1), y - 2);
         sprites[249].draw(g, x + (width >> 1), y + rowHeight + 2);
      }

      if (this.screenId != 1002) {
         sprites[250].draw(g, x + (width >> 1), y - 2);
         sprites[249].draw(g, x + (width >> 1), y + rowHeight + 2);
      }
   }

   /**
    * Frees only sprites that were loaded from a plain mark, and resets them to unmarked so
    * loadStep can load them again. Lazily marked sprites stay.
    */
   public final void releaseResources() {
      for (int i = 0; i < sprites.length; i++) {
         if (this.resourceStates[i] == 2 && sprites[i] != null) {
            sprites[i] = null;
            this.resourceStates[i] = 0;
         }
      }

      overlayTile = null;
      bgImage = null;
      iconImage = null;
   }

   /**
    * Used by buildSettingsMenu for row text.
    */
   public final void setMenuItems(String[] items) {
      this.menuItems = items;
   }

   public final void setMenuItemsAlt(String[] items) {
      this.menuItemsAlt = items;
   }

   /**
    * Returns the live array; later form results overwrite its entries.
    */
   public final String[] getChoices() {
      return this.choices;
   }

   /**
    * True on any widget screen and when no screen is set (-1).
    */
   public final boolean isGameplay() {
      return this.screenId < 1000;
   }

   public final int getState() {
      return this.screenId;
   }

   public final boolean isAllowRetry() {
      return this.allowRetry;
   }

   /**
    * Skipped while pause is current or pending. Remainder 1 or 2 of randomInt picks the second or
    * third track, and any other remainder keeps the first.
    */
   public final void playTone() {
      if (this.nextScreen != 99 && (this.screenId != 99 || this.nextScreen != -1)) {
         int music = 65542;
         int pick;
         if ((pick = GameBase.randomInt() % 3) == 1) {
            music = 65543;
         } else if (pick == 2) {
            music = 65544;
         }

         Resources.playMusic(music, -1);
      }
   }

   /**
    * Whole days since the epoch by the system clock, 86,400,000 ms each. For example, 172,800,000
    * ms is day 2.
    */
   private static int todayDay() {
      long now = System.currentTimeMillis();
      return (int)(now / 86400000L);
   }

   /**
    * Builds ranking list 91. order maps "0", "1" and so on to keys in tables, and each row shows
    * its table's "tl" text. Every row returns 512, and case 91 reads the selected index.
    */
   public final void showListing(Hashtable tables, Hashtable order) {
      int count = order.size();
      this.widgets[91] = new DialogScreen();
      this.widgets[91].init(0, count, 0);
      this.widgets[91].setTitle(Resources.text(419), null, 1);

      for (int i = 0; i < count; i++) {
         Hashtable table = (Hashtable)tables.get(order.get("" + i));
         this.widgets[91].setItem(i, 0, (String)table.get("tl"), null, 512);
      }

      this.widgets[91].setSoftkey(0, 0);
      this.widgets[91].setSoftkey(5, 1);
      this.widgets[91].layout(screenWidth, screenHeight);
   }

   /**
    * Builds ranking 92 from the table's "td" cells, where row 0 is the header. A "rank" column, if
    * present, gets a period, the second-to-last column a colon, and the last nothing, so {"3",
    * "bob", "120"} becomes "3. bob: 120".
    */
   public final void showRanking(Hashtable tables, String key) {
      Hashtable table = (Hashtable)tables.get(key);
      String[][] cells = (String[][])table.get("td");
      this.widgets[92] = new DialogScreen();
      this.widgets[92].init(1, cells.length + 1, 0);
      this.widgets[92].setTitle((String)table.get("tl"), null, 1);
      int rankColumn = -1;

      // The first header cell equal to "rank" wins, and -1 means no rank column.
      for (int i = 0; i < cells[0].length; i++) {
         if (cells[0][i].equals("rank")) {
            rankColumn = i;
            break;
         }
      }

      int lastRank = 1;
      int row = 0;
      boolean gapShown = false;

      for (int r = 1; r < cells.length; r++) {
         String line = "";

         for (int c = 0; c < cells[r].length; c++) {
            if (c == rankColumn) {
               line = line + cells[r][c] + ". ";
            } else if (c == cells[r].length - 2) {
               line = line + cells[r][c] + ": ";
            } else if (c == cells[r].length - 1) {
               line = line + cells[r][c];
            } else {
               line = line + cells[r][c] + " ";
            }
         }

         // mark the first jump in ranks with an ellipsis row
         if (rankColumn > -1 && !gapShown) {
            int rank;
            // Each rank must parse as an integer, or parseInt throws. With ranks 1, 2, 3 and 7,
            // the ellipsis goes before 7, and only the first gap gets one.
            if ((rank = Integer.parseInt(cells[r][rankColumn])) > lastRank + 1) {
               this.widgets[92].setItem(row++, 1, "...", null, 0);
               gapShown = true;
            }

            lastRank = rank;
         }

         this.widgets[92].setItem(row++, 1, line, null, 0);
      }

      this.widgets[92].setSoftkey(5, 1);
      this.widgets[92].layout(screenWidth, screenHeight);
   }

   /**
    * Builds account summary 82. The footer text and left softkey depend on the login type: type 0
    * gets 30, which leads to form 93; types 1 and 2 get 12, which leads to 97; type 3 gets no
    * extra key.
    */
   public final void buildResultScreen() {
      this.widgets[82] = new DialogScreen();
      this.widgets[82].init(1, 5, 0);
      this.widgets[82].setTitle(Resources.text(457), null, 1);
      String nameLine = Resources.format(Resources.text(459), new String[]{DCLonely.player.getName()});
      this.widgets[82].setItem(0, 1, nameLine, null, 0);
      String accountLine;
      // A passcode shorter than 4 characters is replaced by text 474.
      if (DCLonely.getPasscode().length() < 4) {
         accountLine = Resources.format(Resources.text(460), new String[]{Resources.text(474)});
      } else {
         accountLine = Resources.format(Resources.text(460), new String[]{"" + DCLonely.getPasscode()});
      }

      this.widgets[82].setItem(1, 1, accountLine, null, 0);
      String totalLine = Resources.format(Resources.text(461), new String[]{"" + DCLonely.player.getProgressWithBonus()});
      this.widgets[82].setItem(2, 1, totalLine, null, 0);
      String bestLine = Resources.format(Resources.text(462), new String[]{"" + DCLonely.player.getProgressWithBonusSum()});
      this.widgets[82].setItem(3, 1, bestLine, null, 0);
      // Types outside 0 to 3 leave row 4 empty.
      switch (DCLonely.getLoginType()) {
         case 0:
            this.widgets[82].setItem(4, 1, "\\n" + Resources.text(463), null, 0);
            this.widgets[82].setSoftkey(30, 0);
            break;
         case 1:
         case 2:
            this.widgets[82].setItem(4, 1, "\\n" + Resources.text(464), null, 0);
            this.widgets[82].setSoftkey(12, 0);
            break;
         case 3:
            this.widgets[82].setItem(4, 1, "\\n" + Resources.text(465), null, 0);
            break;
         default:
            break;
      }

      this.widgets[82].setSoftkey(5, 1);
      this.widgets[82].layout(screenWidth, screenHeight);
   }

   /**
    * Reruns setScreen on the same id, which restarts the open animation and reactivates the
    * widget.
    */
   public final void refreshScreen() {
      if (this.screenId != -1) {
         this.setScreen(this.screenId);
      }
   }

   /**
    * Goes to the welcome view. Since the previous screen there is 90 when called from the name
    * form, setScreen starts a full 4000 wait.
    */
   private void saveName(String name) {
      DCLonely.player.lock(true);
      DCLonely.player.setName(name);
      this.buildRosterMenu();
      this.nextScreen = 1004;
   }

   /**
    * Does nothing when pause is current or already pending, so lastScreen keeps the first screen
    * that was left. Any character slide is cancelled.
    */
   public final void pauseGame() {
      if (this.screenId != 99 && this.screenId != -1 && this.nextScreen != 99) {
         Resources.stopMusic();
         this.isAnimating = false;
         this.lastScreen = this.screenId;
         this.nextScreen = 99;
      }
   }

   /**
    * While an error is shown, every action but 5 diverts to notice 101, which returns to this
    * screen through resumeState.
    */
   private void requestAction(int action) {
      if (DCLonely.errorShown && action != 5) {
         this.resumeState = this.screenId;
         this.nextScreen = 101;
      } else {
         this.pendingAction = action;
      }
   }

   /**
    * Drops every dialog and button. initWidgets and buildButtons must run again before a screen is
    * set or painted.
    */
   public final void resetWidgets() {
      this.labels = null;
      this.buttons = null;
      this.widgets = new DialogScreen[108];
   }

   /**
    * Resets browsing to the first unit when the unit count falls to or below the selected index.
    */
   public final void clampSelection(int count) {
      if (this.selectedEntry >= count) {
         this.selectedEntry = 0;
      }
   }

   /**
    * Only sets the title and message; callers queue action 2 to use them.
    */
   private static void submitScore(String title, String message) {
      SmsMenu.setTitle(title);
      SmsMenu.setMessage(message);
   }
}
