/*
 * Runs the app as a numbered screen state machine: onKey and onPointer route input to the current
 * screen, update advances it once per frame, and render draws it. Screen switches are requested
 * through setNextState and take effect at the start of the next update, so input and drawing pause
 * in between. Start-up, loading, setup and save screens do one step per update and wait for render
 * to set paintedFrame, so their progress bar shows between steps. Screens 20 to 43 each build one
 * Config request and run it on a worker thread; once it finishes, handleResponse applies the
 * answer to the static player, session and account fields. Game and account state persist in the
 * data record and settings in the set record, each written and read in matching field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCLonely
  extends GameMidlet
{
  // Screen to switch to on the next update, or -1 when none is pending.
  private static int nextScreen = -1;
  /**
   * Screen whose update, input and render code runs now; update changes it from nextScreen. Values
   * 20 to 43 are server request screens, 44 the request error screen and 56 the license gate
   * screen.
   */
  private static int currentScreen;
  /**
   * Two start-up panels. Slot 0 is the language list built at start-up step 8, and slot 1 is the
   * panel from buildPromoPanel whose choice turns sound on or off. activePanel picks the one
   * screen 5 shows.
   */
  private static DialogScreen[] panels;
  /**
   * Panel to activate in the next update, reset to -1 once used. It starts at 0 and is applied
   * only while screen 5 is current or resumeState is set.
   */
  private static int pendingPanel;
  private static int activePanel;
  private static boolean resultHandled;
  private static Image splashImage;
  public static Image headerImage;
  /**
   * Frame time spent on splash screens 1 and 2. handleIdleTimeout moves on at 5000, and a key
   * press sets it straight to 5000.
   */
  private static int idleTicks;
  private static Thread worker;
  /**
   * Request for the current server screen. It is built on the first update of screens 20 to 43,
   * run by worker, and set to null once its response is handled; screen 44 keeps it to show the
   * error.
   */
  private static Config request;
  /**
   * Known cafe names and their passcodes, kept as parallel arrays of equal length.
   * applyProfileData appends new cafes, loadSavedData reads them back, and menuView receives both.
   */
  private static String[] friendNames;
  private static String[] friendPasscodes;
  /**
   * Login mode. Start-up sets 1 when no platform domain is configured. loadSavedData keeps 2, and
   * keeps 1 when the saved value is 0.
   */
  public static int loginMode;
  public static boolean errorShown;
  private static GameBase gameView;
  public static GameScreen menuView;
  /**
   * Step counter shared by start-up screen 0, reload screen 4 and setup screen 10, which run one
   * step per update. On save screens 6 to 8 and on screen 58 it is the bar percentage instead.
   */
  private static int stepIndex;
  private static boolean settingsLoaded;
  /**
   * Pieces of the menu progress banner and of the screen 16 bars: scrollBar is drawn as the frame,
   * scrollTrack as the fill clipped to the progress width, and scrollEnd or rightArrow as the end
   * marker.
   */
  private static Sprite topBar;
  public static Sprite scrollBar;
  public static Sprite scrollTrack;
  private static Sprite scrollEnd;
  public static Sprite rightArrow;
  public static Sprite scoreIcon;
  /**
   * Menu screen to open once the reload on screen 4 reaches its last load step; 0 when none is
   * waiting.
   */
  private static int pendingAlert;
  /**
   * Dialogs for screens 13 (mainMenu), 14 (rankMenu), 15 (resultMenu), 16 (leaderboardMenu), 17
   * (confirmMenu), 18 (infoMenu) and 57 (listMenu). buildGameMenus builds all of them but
   * confirmMenu, and only while listMenu is null.
   */
  private static DialogScreen mainMenu;
  private static DialogScreen listMenu;
  private static DialogScreen rankMenu;
  private static DialogScreen resultMenu;
  private static DialogScreen leaderboardMenu;
  private static DialogScreen confirmMenu;
  private static DialogScreen infoMenu;
  public static Journey player;
  public static GameLevel session;
  /**
   * Makes reload step 11 erase the saved records and account fields before loading, so play starts
   * over.
   */
  private static boolean newGameRequested;
  /**
   * True when property 7 is set or the set record holds a language; either way start-up skips the
   * language list.
   */
  private static boolean hasSavedAccount;
  /**
   * Index of the chosen language. It is passed to Resources.setLanguage and stored in the set
   * record after the sound mode.
   */
  public static int volumeLevel;
  /**
   * Set when cancel is pressed on a server screen. finishRequest then skips saving and clearing
   * the response, though it still reloads on screen 4.
   */
  public static boolean backRequested;
  /**
   * True once screen 10 has finished preparing the game view. Starting play from the menu then
   * goes straight to screen 9; restart and onState(5) clear it.
   */
  private static boolean readyFlag;
  /**
   * Set by render after a loading or save screen has been drawn. Those screens take their next
   * step only after a painted frame, so each step shows its progress first.
   */
  private static boolean paintedFrame;
  private static Sprite loadingBar;
  private static Sprite loadingIcon;
  /**
   * Text drawn under the loading bar on the first painted frame.
   */
  private static String statusText;
  /**
   * Scores taken from the game view each frame. pendingCoins later counts down on screen 16, and
   * pendingBonus is added to progress when a round ends.
   */
  private static int pendingCoins;
  private static int pendingBonus;
  private static Hashtable responseData;
  /**
   * Top of the menu progress banner, from minus the track height (hidden) up to 0 (shown), moved
   * one pixel per render.
   */
  private static int bannerY;
  /**
   * Layout of screen 16 computed by buildGameMenus: boxTop is the top of the box, and listTop is
   * where its text starts.
   */
  private static int boxTop;
  private static int listTop;
  /**
   * Session token sent as tok in the calls. It is empty when no account exists, which makes menu
   * result 6 create one on screen 24.
   */
  private static String token;
  private static int cafeId;
  private static String passcode;
  /**
   * How the account was checked: 3 after a login or PIN check, 2 or 1 from the vm answer on screen
   * 29, 0 after a new game.
   */
  private static int loginType;
  public static boolean needsInventoryRefresh;
  /**
   * Count sent as ucnt with each upload. It is raised after each upload, success or failure, and
   * reset to 1 on login, on a new game or on return code 11.
   */
  private static int userCount;
  /**
   * Set by menu result 19. It makes screen 4 rebuild everything in one step and then load the link
   * pages.
   */
  private static boolean restartFlag;
  /**
   * Language table from Resources.languages(): column 0 is the list label, and column 1 is the
   * label given to Resources.setItemLabel when that row is selected.
   */
  private static String[][] tableLabels;
  private static int selectedIndex;
  private static boolean selectionChanged;
  /**
   * Five icons indexed by the second element of each prize table entry.
   */
  public static Sprite[] iconImages;
  /**
   * Messages sent from screen 11 since the last reward. Online, reaching 5 grants prize 20204. It
   * is saved with the game.
   */
  private static int failCount;
  /**
   * adPending blocks the coin countdown on screen 8 and makes confirm on screen 17 return to the
   * menu. adRequested makes screen 8 return to the menu instead of calling checkGameOver.
   */
  private static boolean adPending;
  public static boolean adRequested;
  /**
   * Running score from finished rounds. Each time it passes 50000, 50000 is taken off and prize
   * 20200 is awarded. It is saved with the game.
   */
  private static int totalScore;
  /**
   * Guest state. It starts true and menu result 19 sets it again, while most login paths clear it.
   * requestProfile and applyProfileData read it.
   */
  private static boolean isGuest = true;
  /**
   * Leaderboards keyed by upper-case name. Each row holds nm, tl and gid, plus td, a String[][] of
   * cells, once its table is fetched.
   */
  private static Hashtable tableRows;
  /**
   * Maps a list position, as a decimal string, to a key of tableRows; menu choices give the
   * position.
   */
  private static Hashtable tableKeys;
  /**
   * Set by checkGameOver when no active index remains at the final stage. The dialogs on screens
   * 13 and 57 then route through screen 57.
   */
  private static boolean bankrupt;
  /**
   * Hot link data from the first upload's answer: code, link and label. hasHotLink is set when a
   * code came back, and hotChanged when it differs from the code before. All of it is saved with
   * the game.
   */
  public static String hotLink;
  public static String hotLinkLabel;
  public static String hotCode;
  public static boolean hotChanged;
  public static boolean hasHotLink;
  /**
   * One-shot flags. newAccountFlag finishes the session and levelUpFlag locks it, both at reload
   * step 274; refreshFlag records an action when the reload ends.
   */
  private static boolean newAccountFlag;
  private static boolean levelUpFlag;
  private static boolean refreshFlag;
  /**
   * True when the license gate has a link. update then sets skipTick outside play, and finished
   * rounds skip the score awards.
   */
  public static boolean localPlay;
  /**
   * hasRecoveryCode and hasCafeCode are set at start-up from properties 6 and 5. hasCafeCode
   * enables loading the seven link pages.
   */
  public static boolean hasRecoveryCode;
  public static boolean hasCafeCode;
  /**
   * True when property 13 names a platform domain other than nolink; HttpExchange is then
   * initialised.
   */
  public static boolean onlineMode;
  private static LicenseGate liveAd;
  /**
   * Prize table mapping an Integer tag to a Vector of name and Integer icon index. It is built by
   * buildPrizeTable and replaced by saved data or by the server's trophy list.
   */
  public static Hashtable menuEntries;
  public static String loginName;
  /**
   * Makes reload step 10 save the game, the settings and the game view before rebuilding.
   */
  private static boolean saveRequested;
  /**
   * Running total of update time on the screens that check it. Those updates return early until
   * the total reaches 30, and it is never reset.
   */
  private static int inputTicks;
  public static int frameDelta;
  /**
   * Time left before another type 3 key event is accepted. onKey sets it to 300 and update lowers
   * it by the frame time.
   */
  private static int cooldown;
  /**
   * Values behind the two bars on screen 16. coinsStart and scoreTop count down with pendingCoins,
   * and maxScore and maxCoins are the bar totals.
   */
  private static int scoreTop;
  private static int maxCoins;
  private static int coinsStart;
  private static int maxScore;
  /**
   * Whether screen 16 draws its first bar; true when the player has an active index.
   */
  private static boolean hasScoreBoard;
  /**
   * Text id for the reward confirmation. pendingPrizeId is the prize tag waiting to be shown, or
   * -1.
   */
  private static int pendingMenuIndex;
  private static int pendingPrizeId = -1;
  private static int listHeight;
  /**
   * Hint texts for screen 16, wrapped at the dialog width minus 40.
   */
  private static String[] hintLines;
  private static String[] secondHintLines;
  private static int dialogTop;
  /**
   * Records that the links screen was left. While it is not -1, a pending panel activates on any
   * screen.
   */
  public static int resumeState = -1;
  private static boolean backToMenuFlag;
  /**
   * Set while result screen 15 is shown. checkGameOver then goes to screen 10 instead of showing
   * screen 15 again.
   */
  private static boolean retryDeclined;
  /**
   * The start-up panels changed a setting; the settings are saved at reload step 10.
   */
  private static boolean saveDirty;
  public static int bonusCount;
  /**
   * Set after a server profile is merged on screen 27 or 40. The next applyProfileData then merges
   * the player's own avatar inventory.
   */
  private static boolean inventoryPending;
  /**
   * Makes the next upload also ask for action 11, whose answer carries the hot link; it is cleared
   * once that answer is read.
   */
  private static boolean firstLoginFlag = true;
  /**
   * Set once a reload passes step 20; later reloads then skip the link-page load steps.
   */
  private static boolean avatarsShown;
  /**
   * Set by onState(4). update rebuilds the layout on the next screen that allows it.
   */
  private static boolean transitionPending;
  // Screen, panel and menu screen to use once the license gate screen finishes.
  private static int followUpState = -1;
  private static int followUpSlot = -1;
  private static int followUpArgs = 106;
  /**
   * Makes entry to menu screen 3 skip its tone once.
   */
  private static boolean reloadMenu;
  /**
   * Image ids; index 1 is the header image shown on splash screen 2.
   */
  public static int[] iconIds = { -1, 65581, 65582, 65583, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  public static int scoreBoxWidth;
  public static boolean repaintRequest;
  public static boolean reloadTrigger;
  
  /**
   * Returns a new DialogScreen on each call.
   */
  public final DialogScreen newSprite()
  {
    return new DialogScreen();
  }
  
  /**
   * Routes a key event to the current screen. Type 0 and type 3 events can confirm, and only type
   * 3 events pass the cooldown and the soft-key lookup. Events are dropped while a switch is
   * pending and on screens 0, 4, 6, 7, 8, 10 and 58.
   */
  public final void onKey(int key, int type) {
    if (nextScreen != -1) {
      return;
    }
    if ((currentScreen != 0) && (currentScreen != 10) && (currentScreen != 4) && (currentScreen != 58) && (currentScreen != 6) && (currentScreen != 7) && (currentScreen != 8)) {
      int action = Resources.mapGameAction(key);
      // Confirm is a type 0 event whose mapped game action is 53.
      int confirm = (type == 0) && (action == 53) ? 1 : 0;
      // Type 3 events are limited to one per 300 of cooldown, which update lowers by the frame
      // time.
      if (type == 3) {
        if (cooldown > 0) {
          return;
        }
        cooldown = 300;
      }
      int cancel = 0;
      if (type == 3) {
        // Soft keys: priority 0 confirms and 2 cancels. If the lookup throws, the event is
        // dropped.
        try {
          int softKey = Resources.getItemPriority(key);
          confirm |= softKey == 0 ? 1 : 0;
          cancel = softKey == 2 ? 1 : 0;
        } catch (Exception e) {
          return;
        }
      }
      switch (currentScreen) {
      case 1: case 2: 
        // A type 0 press sets idleTicks to the 5000 limit, so the splash advances in this same
        // call.
        if (type == 0) {
          idleTicks = 5000;
        }
        handleIdleTimeout();
        return;
      case 3: 
        if (menuView != null) {
          menuView.onKey(type, key);
          return;
        }
        break;
      case 5: case 19: 
        panels[activePanel].handleKey(key, type);
        // Moving the language list selection is only noted here; the next update applies the new
        // label.
        if ((activePanel == 0) && (selectedIndex != panels[activePanel].getSelectedIndex())) {
          selectionChanged = true;
          return;
        }
        break;
      case 9: 
        if (gameView != null) {
          gameView.handlePointer(type, key);
          return;
        }
        break;
      case 11: 
        SmsMenu.handleKey(key, type);
        return;
      case 12: 
        LinkMenu.keyEvent(key, type);
        return;
      case 13: 
        retryDeclined = false;
        // Confirm on screen 13 saves during the reload. pendingAlert is 16 for an unlocked player,
        // or the previous node key plus 11. Bankrupt players see screen 57 first.
        if (confirm != 0) {
          gameView.onShutdown();
          if (!player.isLocked()) {
            pendingAlert = 16;
          } else {
            pendingAlert = player.getNodeKey(player.getPreviousIndex()) + 11;
          }
          saveRequested = true;
          if (!bankrupt) {
            setNextState(4);
            return;
          }
          setNextState(57);
          return;
        }
        // Cancel with no active index before the final stage shows result screen 15. Otherwise it
        // returns to screen 10, or to screen 57 with saving turned off when bankrupt.
        if (cancel != 0) {
          if ((!session.isFinalStage()) && (player.getActiveIndex() == -1)) {
            if (!retryDeclined) {
              setNextState(15);
              return;
            }
            break;
          }
          if (!bankrupt) {
            setNextState(10);
            return;
          }
          saveRequested = false;
          setNextState(57);
          return;
        }
        mainMenu.handleKey(key, type);
        return;
      case 14: 
        // Confirm on screen 14 shuts the game view and saves, then uploads on screen 20, or runs
        // screen 40 for a guest. Cancel returns to screen 10.
        if (confirm != 0) {
          gameView.onShutdown();
          saveGameState();
          if (isGuest) {
            setNextState(40);
            break;
          }
          setNextState(20);
          return;
        }
        if (cancel != 0) {
          setNextState(10);
          return;
        }
        rankMenu.handleKey(key, type);
        return;
      case 15: 
        retryDeclined = true;
        if (confirm != 0) {
          setNextState(10);
          return;
        }
        resultMenu.handleKey(key, type);
        return;
      case 16: 
        // While coins still count down, confirm skips the rest: 40 left with coinsStart 100 and
        // scoreTop 90 leaves 60 and 50. The next confirm shows a waiting prize, and the one after
        // that runs checkGameOver.
        if (confirm != 0) {
          if (pendingCoins != 0) {
            coinsStart -= pendingCoins;
            scoreTop -= pendingCoins;
            pendingCoins = 0;
            Resources.forceRepaint();
            Resources.playSound(1, 0);
            return;
          }
          if (pendingPrizeId != -1) {
            int iconIndex = ((Integer)((Vector)menuEntries.get(new Integer(pendingPrizeId))).elementAt(1)).intValue();
            showRewardConfirm(pendingMenuIndex, iconIndex);
            pendingPrizeId = -1;
            return;
          }
          checkGameOver();
          return;
        }
        break;
      case 17: 
        // Confirm after an ad-related reward returns to the menu without its tone; otherwise
        // checkGameOver picks the next screen.
        if (confirm != 0) {
          if (adPending) {
            adPending = false;
            reloadMenu = true;
            menuView.playTone();
            setNextState(3);
            return;
          }
          checkGameOver();
          return;
        }
        confirmMenu.handleKey(key, type);
        return;
      case 18: 
        // Confirm on screen 18 saves and reloads with newAccountFlag set, so the reload finishes
        // the session. Cancel returns to screen 10.
        if (confirm != 0) {
          newAccountFlag = true;
          saveRequested = true;
          setNextState(4);
          gameView.onShutdown();
          return;
        }
        if (cancel != 0) {
          setNextState(10);
          return;
        }
        infoMenu.handleKey(key, type);
        break;
      case 20: case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29: 
      case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: 
      case 42: case 43: 
        // On server screens only cancel is handled. The running request goes on, and finishRequest
        // later sees backRequested.
        if (cancel != 0) {
          backRequested = true;
          return;
        }
        break;
      case 44: 
        // Confirm on error screen 44 picks the next screen from the request's first action and
        // return code. Code 3 starts a new game through screen 4. The listed codes lead to a menu
        // screen; other codes reload through screen 4, setting pendingAlert in some branches when
        // loginMode is 1.
        if (confirm != 0) {
          if (request.returnCode == 3) {
            newGameRequested = true;
            setNextState(4);
            errorShown = false;
            session = null;
            newAccountFlag = false;
            levelUpFlag = false;
          } else {
            switch (request.firstAction) {
            case 0: 
              // Code 200 on account creation comes from the dialog handleResponse shows for a
              // returned user name, and it continues to screen 26.
              if (request.returnCode == 200) {
                errorShown = false;
                loadRewardTable();
                setNextState(26);
                break;
              }
              if (loginMode == 1) {
                pendingAlert = 100;
              }
              setNextState(4);
              break;
            case 1: 
              if ((request.returnCode != 100) && (request.returnCode != 101) && (request.returnCode != 102)) {
                if (loginMode == 1) {
                  pendingAlert = 74;
                }
                setNextState(4);
                break;
              }
              setNextState(3);
              errorShown = false;
              menuView.setNextScreen(83);
              break;
            case 9: 
              if ((request.returnCode != 1200) && (request.returnCode != 1201) && (request.returnCode != 1202) && (request.returnCode != 1213)
                  && (request.returnCode != 1214)) {
                setNextState(4);
                break;
              }
              errorShown = false;
              setNextState(3);
              menuView.setNextScreen(66);
              break;
            case 10: 
              if ((request.returnCode != 1204) && (request.returnCode != 1205)) {
                setNextState(4);
                break;
              }
              errorShown = false;
              setNextState(3);
              menuView.setNextScreen(89);
              break;
            case 13: 
              // Actions 13 and 14 fetch the leaderboard list and tables. Stored tables are cleared
              // first (13 also drops the list) before the menu shows its screen.
              clearTableCache(true);
              setNextState(3);
              menuView.setNextScreen(1001);
              if (request.returnCode > 0) {
                errorShown = false;
              }
              break;
            case 14: 
              clearTableCache(false);
              setNextState(3);
              menuView.setNextScreen(91);
              if ((request.returnCode > 0) && (request.getResponse().containsKey("errors"))) {
                errorShown = false;
              }
              break;
            case 15: 
              errorShown = false;
              setNextState(3);
              menuView.setNextScreen(96);
              break;
            // Actions 18 and 19 leave the screen unchanged, but the request is still cleared
            // below.
            case 18: 
            case 19: 
              break;
            default: 
              session = null;
              newAccountFlag = false;
              levelUpFlag = false;
              if (loginMode == 1) {
                pendingAlert = 100;
              }
              setNextState(4);
              break;
            }
          }
          // The request is dropped after any confirm, so the next server screen builds a new one.
          request = null;
          return;
        }
        // Any other input goes to the request's own dialog.
        request.onPointer(key, type);
        return;
      case 56: 
        // License gate input goes to its current page only while its link is available and not
        // expired.
        if ((liveAd.linkAvailable) && (!liveAd.expired)) {
          if (liveAd.currentPage != null) {
            liveAd.currentPage.handleKey(key, type);
          }
          return;
        }
        break;
      case 57: 
        if (confirm != 0) {
          bankrupt = false;
          if (saveRequested) {
            setNextState(4);
            return;
          }
          setNextState(10);
          return;
        }
        listMenu.handleKey(key, type);
        return;
      default: 
        break;
      }
      return;
    }
  }
  
  /**
   * textId is the text id put into the message, and iconIndex is an index into iconImages, 0 to
   * 4.
   */
  private static void showRewardConfirm(int textId, int iconIndex)
  {
    confirmMenu = new DialogScreen();
    confirmMenu.init(1, 2, 3);
    confirmMenu.setTitle(Resources.text(395), null, 1);
    String template = Resources.text(396);
    // Text 396 is filled with the prize's own text, the pendingMenuIndex chosen when the prize was
    // awarded.
    String message = Resources.format(template, new String[] { Resources.text(textId) });
    confirmMenu.setIconItem(0, 1, null, iconImages[iconIndex], 0);
    confirmMenu.setItem(1, 1, message, null, 0);
    confirmMenu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
    confirmMenu.setFont(GameScreen.dialogFont);
    confirmMenu.setSoftkey(1, 0);
    setNextState(17);
  }
  
  /**
   * Routes pointer events much like onKey, but with no cooldown or soft-key mapping. Events reach
   * the current screen even while a switch is pending.
   */
  public final void onPointer(int x, int y, int type) {
    switch (currentScreen) {
    case 1: case 2: 
      if (type == 0) {
        idleTicks = 5000;
      }
      handleIdleTimeout();
      return;
    case 3: 
      if (menuView != null) {
        menuView.onPointer(x, y, type);
        return;
      }
      break;
    case 5: 
      panels[activePanel].handlePointer(x, y, type);
      if ((activePanel == 0) && (selectedIndex != panels[activePanel].getSelectedIndex())) {
        selectionChanged = true;
        return;
      }
      break;
    case 9: 
      if ((gameView != null) && (gameView.getState() != 5)) {
        gameView.forwardAction(x, y, type);
        return;
      }
      break;
    case 11: 
      SmsMenu.handlePointer(x, y, type);
      return;
    case 12: 
      LinkMenu.pointerEvent(x, y, type);
      return;
    case 13: 
      mainMenu.handlePointer(x, y, type);
      break;
    case 14: 
      rankMenu.handlePointer(x, y, type);
      return;
    case 15: 
      resultMenu.handlePointer(x, y, type);
      return;
    case 18: 
      infoMenu.handlePointer(x, y, type);
      return;
    case 56: 
      if ((liveAd.linkAvailable) && (!liveAd.expired)) {
        if (liveAd.currentPage != null) {
          liveAd.currentPage.handlePointer(x, y, type);
        }
        return;
      }
      break;
    case 57: 
      listMenu.handlePointer(x, y, type);
      return;
    default: 
      break;
    }
  }
  
  /**
   * Reacts to app state changes. State 0 pauses: a type 1 key event is sent, the license gate gets
   * event 6, the links screen is left for the menu, and the game dialog or the menu pauses. State
   * 1 sends event 7 and resets dialogs, state 5 drops the game view, and state 4 marks a layout
   * rebuild.
   */
  public final void onState(int state) {
    paintedFrame = false;
    if (state == 0) {
      onKey(0, 1);
      if (liveAd != null) {
        liveAd.handleEvent(6);
      }
      // Leaving the links screen returns to the menu and records the links screen in resumeState.
      if (currentScreen == 12) {
        menuView.setNextScreen(-1);
        resumeState = currentScreen;
        reloadMenu = true;
        setNextState(3);
      } else if (currentScreen == 9) {
        gameView.toggleDialog(true);
      }
      // The menu pauses only when no request is running.
      if ((request == null) && ((currentScreen == 3) || (currentScreen == 12))) {
        menuView.pauseGame();
        return;
      }
    } else {
      if (state == 1) {
        if (liveAd != null) {
          liveAd.handleEvent(7);
        }
        DialogScreen.requestReset();
        return;
      }
      // State 5 discards the game view and the shared game instance, then goes through license
      // gate screen 56, which reloads on screen 4 when it finishes.
      if (state == 5) {
        gameView.onLeaveState();
        gameView = null;
        GameBase.resetInstance();
        readyFlag = false;
        followUpState = 4;
        followUpArgs = 74;
        setNextState(56);
        return;
      }
      if (state == 4) {
        transitionPending = true;
        // On these screens, or before any screen is set, the later rebuild skips stopping music
        // and pausing the menu.
        if ((currentScreen == 0) || (currentScreen == 1) || (currentScreen == 2) || (currentScreen == 4) || (currentScreen == 5) || (currentScreen == 11) || (currentScreen == 8) || (currentScreen == 7) || (currentScreen == 6) || (currentScreen == 44)
            || (currentScreen == 13) || (currentScreen == -1)) {
          backToMenuFlag = true;
        }
      }
    }
  }
  
  /**
   * Reads a key of the current response; a missing key gives null.
   */
  private static Object getResponseValue(String key) {
    if (responseData.containsKey(key)) {
      return responseData.get(key);
    }
    return null;
  }
  
  /**
   * Ends a server request by reloading on screen 4. Unless cancel was pressed, it first saves the
   * game, clears errorShown and the response, and drops all leaderboard data.
   */
  private static void finishRequest() {
    if (!backRequested) {
      saveGameState();
      errorShown = false;
      responseData = null;
      clearTableCache(true);
    }
    setNextState(4);
  }
  
  /**
   * Applies a profile or cafe answer: the cafe id, passcode and name, the session progress from
   * pr, and, for a signed-in player, each avatar under ava. A null profile is ignored.
   */
  private static void applyProfileData(Hashtable profile) {
    if (profile != null) {
      cafeId = ((Integer)profile.get("cafeid")).intValue();
      String cafePasscode = (String)profile.get("passcode");
      String cafeName = (String)profile.get("name");
      int oldStage = session.getStage();
      // A cafe other than the current clock text is remembered with its passcode if it is new, and
      // newAccountFlag asks the reload to finish the session.
      if (!cafeName.equals(player.getClockText())) {
        // Remember the cafe and its passcode unless it is already known.
        boolean known = false;
        if (friendNames != null) {
          for (int i1 = 0; i1 < friendNames.length; i1++) {
            if (friendNames[i1].equals(cafeName)) {
              known = true;
              break;
            }
          }
        }
        if (!known) {
          // Both arrays grow by one: with 2 known cafes, count is 3 and the new cafe goes to index
          // 2.
          int count = 1;
          if (friendNames != null) {
            count = 1 + friendNames.length;
          }
          String[] names = new String[count];
          String[] passcodes = new String[count];
          if (friendNames != null) {
            for (int i1 = 0; i1 < friendNames.length; i1++) {
              names[i1] = friendNames[i1];
              passcodes[i1] = friendPasscodes[i1];
            }
          }
          names[count - 1] = cafeName;
          passcodes[count - 1] = cafePasscode;
          friendNames = names;
          friendPasscodes = passcodes;
        }
        session = new GameLevel(cafeName, 0);
        newAccountFlag = true;
      } else {
        session = new GameLevel(cafeName, 0);
      }
      player.setClock(session);
      session.reset();
      session.title = cafePasscode;
      // pr gives the score sc, the stage le and the limit nt.
      Hashtable progress = (Hashtable)profile.get("pr");
      session.setProgress(((Integer)progress.get("sc")).intValue());
      session.setStage(((Integer)progress.get("le")).intValue());
      session.setProgressLimit(((Integer)progress.get("nt")).intValue());
      // A stage higher than before locks the session, for example stage 2 before and 3 now; an
      // equal or lower stage unlocks it.
      if (session.getStage() > oldStage) {
        session.setLocked(true);
      } else {
        session.setLocked(false);
      }
      player.setClock(session);
      Vector avatars;
      if ((!isGuest) && ((avatars = (Vector)profile.get("ava")) != null)) {
        int unitIndex = 1;
        // The avatar whose name matches the player's, ignoring case, updates the player; the
        // others become session units numbered from 1 in list order.
        for (int i1 = 0; i1 < avatars.size(); i1++) {
          Hashtable avatar = (Hashtable)avatars.elementAt(i1);
          String avatarName = (String)avatar.get("name");
          Hashtable props = (Hashtable)avatar.get("props");
          if (avatarName.toUpperCase().equals(player.getName().toUpperCase())) {
            Vector inventory = (Vector)avatar.get("inv");
            // After a server merge on screen 27 or 40, the full server avatar is merged once;
            // otherwise a pending refresh only copies gr as the description.
            if (inventoryPending) {
              Journey serverPlayer = new Journey(player.getName(), player.getGeneration(), false);
              serverPlayer.importFrom(props, inventory, false);
              serverPlayer.setClock(session);
              player.mergeFrom(serverPlayer);
              inventoryPending = false;
            } else if (needsInventoryRefresh) {
              player.setDescription((String)props.get("gr"));
              needsInventoryRefresh = false;
            }
          } else {
            Vector inventory = (Vector)avatar.get("inv");
            session.addUnit(unitIndex, avatarName, props, inventory);
            unitIndex++;
          }
        }
      }
    }
  }
  
  /**
   * Advances one frame. It applies a pending screen switch with its entry actions, applies a
   * pending panel or layout change, runs the current screen, and then runs the server request
   * screens and the menu. time is the frame time, also used for the cooldown.
   */
  public final void update(int time) {
    // With local play, ticks are skipped everywhere except on play screen 9 and while the game
    // view is in state 4.
    if ((localPlay) && (currentScreen != 9) && ((gameView == null) || (gameView.getState() != 4))) {
      GameMidlet.skipTick = true;
    }
    boolean handled = true;
    if (nextScreen != -1) {
      // Entering any server screen stops the music.
      if ((nextScreen >= 20) && (nextScreen <= 43)) {
        Resources.stopMusic();
      }
      switch (nextScreen) {
      // Screens 2 and 19 start music and then share the splash reset of screen 1.
      case 2: 
      case 19: 
        Resources.playMusic(65541, 1);
        // fall through
      case 1: 
        idleTicks = 0;
        Resources.forceRepaint();
        GameMidlet.instance.initTiming();
        break;
      case 3: 
        menuView.refreshScreen();
        // The tone plays unless the switch comes from screen 17 or reloadMenu asks to skip it
        // once.
        if ((currentScreen != 17) && (!reloadMenu)) {
          menuView.playTone();
        }
        if (reloadMenu) {
          reloadMenu = false;
        }
        break;
      case 4: 
        // Screen 4 restarts at step 0 with paintedFrame cleared, so its first update jumps to step
        // 10.
        Resources.stopMusic();
        Resources.clearResources();
        splashImage = null;
        paintedFrame = false;
        stepIndex = 0;
        Resources.forceRepaint();
        break;
      case 6: case 7: case 8: 
        Resources.forceRepaint();
        paintedFrame = false;
        // Save screens start at 40, which render shows as 40 percent until the save sets 100.
        stepIndex = 40;
        break;
      case 9: 
        // A game view in state 2 is entered and one in state 4 is set up; other states resume play
        // unchanged.
        if (gameView.getState() == 2) {
          gameView.onEnterState();
          break;
        }
        if (gameView.getState() == 4) {
          gameView.onSetup();
        }
        break;
      case 10: 
        paintedFrame = false;
        Resources.stopMusic();
        Resources.clearResources();
        stepIndex = 0;
        Resources.forceRepaint();
        // When the game is already prepared and playing, currentScreen becomes 9 in this same
        // update.
        if ((gameView.isPlaying()) && (readyFlag)) {
          gameView.onEnterState();
          nextScreen = 9;
        }
        break;
      case 11: 
        Resources.forceRepaint();
        Resources.stopMusic();
        break;
      case 12: 
        Resources.forceRepaint();
        Resources.stopMusic();
        LinkMenu.start();
        break;
      case 13: 
        mainMenu.activate();
        break;
      case 14: 
        rankMenu.activate();
        break;
      case 15: 
        resultMenu.activate();
        break;
      case 16: 
        leaderboardMenu.activate();
        break;
      case 17: 
        confirmMenu.activate();
        break;
      case 18: 
        infoMenu.activate();
        break;
      case 56: case 60: case 61: 
        Resources.stopMusic();
        Resources.forceRepaint();
        break;
      case 57: 
        listMenu.activate();
        break;
      default: 
        break;
      }
      // The switch completes here; clearing nextScreen lets input and render resume.
      currentScreen = nextScreen;
      nextScreen = -1;
    }
    boolean noResume = resumeState == -1;
    // A pending panel activates on screen 5, or on any screen once resumeState is set.
    if ((pendingPanel != -1) && ((currentScreen == 5) || (!noResume))) {
      activePanel = pendingPanel;
      panels[activePanel].activate();
      pendingPanel = -1;
    }
    frameDelta = time;
    // On screens other than 9, 4 and 10, and on the menu only in states of 1000 and up, updates
    // wait until inputTicks reaches 30, and larger frame times are capped at 125.
    if ((currentScreen != 9) && (currentScreen != 4) && (currentScreen != 10) && ((currentScreen != 3) || (menuView.getState() >= 1000))) {
      if ((inputTicks += time) < 30) {
        return;
      }
      if (time > 125) {
        time = 125;
      }
    }
    if (cooldown > 0) {
      cooldown -= time;
    }
    // A pending layout change is applied only on screens that can be rebuilt in place. On loading,
    // splash, panel, SMS, error and license screens it waits until another screen is current.
    if ((transitionPending) && (currentScreen != 0) && (currentScreen != 1) && (currentScreen != 2) && (currentScreen != 4) && (currentScreen != 5) && (currentScreen != 11) && (currentScreen != 8) && (currentScreen != 7) && (currentScreen != 6) && (currentScreen != 56)
        && (currentScreen != 44) && (currentScreen != 13) && (currentScreen != -1)) {
      buildPromoPanel();
      if (menuView != null) {
        menuView.backupWidgets();
      }
      // The dialog size is the display less 56 by 112 and a border on each side: a 240 by 320
      // display with border 4 gives 176 by 200.
      GameScreen.screenWidth = Resources.displayWidth() - 56 - (GameBase.borderSize() << 1);
      GameScreen.screenHeight = Resources.displayHeight() - 112 - (GameBase.borderSize() << 1);
      session.getTileMap().setSize(Resources.displayWidth(), Resources.displayHeight());
      // Clearing listMenu makes buildGameMenus rebuild every dialog for the new size.
      listMenu = null;
      buildGameMenus();
      if (menuView != null) {
        if ((hasCafeCode) && (avatarsShown)) {
          // All seven link pages reload once the menu has loaded them before.
          for (int i2 = 0; i2 < 7; i2++) {
            LinkMenu.load(i2);
          }
        }
        // The widgets are backed up, rebuilt for the new size and then restored.
        menuView.initWidgets(-1);
        menuView.buildButtons();
        if (menuView != null) {
          menuView.restoreWidgets();
        }
        // On the menu or links screen, the links screen is left for the menu, and music and
        // resources stop unless backToMenuFlag was set.
        if ((currentScreen == 3) || (currentScreen == 12)) {
          if (currentScreen == 12) {
            menuView.setNextScreen(-1);
            resumeState = currentScreen;
            reloadMenu = true;
            setNextState(3);
          }
          if (!backToMenuFlag) {
            Resources.stopMusic();
            Resources.clearResources();
            menuView.pauseGame();
          }
          backToMenuFlag = false;
        }
      }
      // Play pauses; the SMS menus, license pages or game dialog rebuild for the screen that is
      // current.
      if ((gameView != null) && (currentScreen == 9)) {
        gameView.onPause();
      }
      if ((currentScreen == 11) && (hasRecoveryCode)) {
        SmsMenu.buildMenus();
      } else if (currentScreen == 56) {
        liveAd.buildPages();
      } else if (currentScreen == 9) {
        gameView.toggleDialog(true);
      }
      repaintRequest = true;
      transitionPending = false;
    }
    // On the panel screen only the sound panel is rebuilt, and only while it is shown.
    if ((transitionPending) && (currentScreen == 5) && (activePanel == 1)) {
      buildPromoPanel();
      transitionPending = false;
    }
    switch (currentScreen) {
    case 0: 
      if (paintedFrame) {
        // A language menu is offered when several languages exist and none was chosen yet.
        boolean chooseLanguage = (Resources.languages().length > 1) && (!hasSavedAccount) && (!settingsLoaded);
        if (stepIndex == 0) {
          token = "";
          passcode = "";
          userCount = 1;
          // Property 13 set to anything but nolink turns on online mode; otherwise the base URL is
          // emptied and loginMode set to 1.
          if ((Resources.getProperty(13) != null) && (!Resources.getProperty(13).equals("nolink"))) {
            onlineMode = true;
            HttpExchange.init();
          } else {
            Config.baseUrl = "";
            loginMode = 1;
            onlineMode = false;
          }
          // A license gate with a link available means local play.
          liveAd = Resources.getLicenseGate();
          if (liveAd.linkAvailable) {
            localPlay = true;
          } else {
            localPlay = false;
          }
          hasCafeCode = Resources.getProperty(5) != null;
          hasRecoveryCode = Resources.getProperty(6) != null;
        } else if (stepIndex == 1) {
          loadSettings();
          splashImage = Resources.getImage(65580);
          loadHeaderImage();
        } else if (stepIndex == 2) {
          // Both bitmap fonts are also given this system font. If loading throws, the fonts stay
          // as they were.
          Font systemFont = Font.getFont(32, 0, 8);
          try {
            Image dialogGlyphs = Resources.getImage(65585);
            Image glyphs = Resources.getImage(65586);
            GameScreen.dialogFont = new BitmapFont(dialogGlyphs, Resources.openStream(65587), systemFont);
            GameScreen.font = new BitmapFont(glyphs, Resources.openStream(65588), systemFont);
          } catch (IOException e) {}
        } else if (stepIndex == 3) {
          registerImages();
        } else if (stepIndex == 4) {
          DialogScreen.setFonts(GameScreen.font, GameScreen.dialogFont);
          panels = new DialogScreen[2];
          buildPromoPanel();
        } else if (stepIndex == 5) {
          // Sprite setup errors are ignored. The loading bar and icon are created once and reset
          // to frame 0.
          try {
            Sprite.initialize();
          } catch (IOException e) {}
          if (loadingBar == null) {
            loadingBar = new Sprite(Sprite.loadImage(262216), false);
          }
          loadingBar.setFrame(0);
          if (loadingIcon == null) {
            Config.setIcon(loadingIcon = new Sprite(Sprite.loadImage(262212), true));
          } else {
            loadingIcon.setFrame(0);
          }
        } else if (stepIndex == 6) {
          gameView = GameBase.getInstance();
        } else if (stepIndex == 7) {
          GameBase.loadSprites();
        } else if (stepIndex == 8) {
          if (chooseLanguage) {
            tableLabels = Resources.languages();
            panels[0] = new DialogScreen();
            panels[0].init(0, tableLabels.length, 3);
            panels[0].setSoftkey(0, 0);
            for (int i4 = 0; i4 < tableLabels.length; i4++) {
              // Each language row has item id 100, which update treats as a language pick on
              // screen 5.
              panels[0].setItem(i4, 0, tableLabels[i4][0], null, 100);
            }
            panels[0].setSelected(0);
            panels[0].layout(Resources.displayWidth(), Resources.displayHeight());
          }
        } else if (stepIndex == 9) {
          // Step 9 picks the next screen: the language list, the license gate with the sound panel
          // to follow, or the sound panel itself.
          if (chooseLanguage) {
            setNextState(5);
            pendingPanel = 0;
          } else if (liveAd.handleEvent(2)) {
            followUpSlot = 1;
            followUpState = 5;
            setNextState(56);
          } else {
            setNextState(5);
            pendingPanel = 1;
          }
        } else {
          // Steps after 9 go to splash screen 1.
          setNextState(1);
        }
        stepIndex++;
      }
      break;
    case 1: 
    case 2: 
      handleIdleTimeout();
      break;
    case 4: 
      if (!paintedFrame) {
        stepIndex = 10;
        return;
      }
      // The restart path rebuilds everything in one step. It then runs the seven link-page load steps
      // one per frame at steps 100 to 106.
      if (restartFlag) {
        // The restart path saves settings and registers the items again, rebuilds the prize table
        // when offline or for an unnamed session, and rebuilds the menu widgets and all dialogs.
        if (stepIndex < 100) {
          saveSettings();
          stepIndex = 50;
          registerImages();
          if ((!onlineMode) || (!session.isNamed())) {
            buildPrizeTable();
          }
          menuView.initWidgets(-1);
          menuView.buildButtons();
          if (session.isNamed()) {
            menuView.buildPopup();
          }
          listMenu = null;
          mainMenu = null;
          rankMenu = null;
          resultMenu = null;
          leaderboardMenu = null;
          infoMenu = null;
          buildGameMenus();
          stepIndex = 100;
          return;
        }
        if ((stepIndex >= 100) && (stepIndex < 107)) {
          if (hasCafeCode) {
            LinkMenu.load(stepIndex - 100);
          }
          stepIndex++;
          return;
        }
        restartFlag = false;
        setNextState(3);
        return;
      }
      if (stepIndex == 10) {
        // Step 10 releases the sound panel and saves whatever was requested, then builds a new
        // menu and session.
        if (panels[1] != null) {
          panels[1].clear();
          panels[1] = null;
        }
        if (saveRequested) {
          saveGameState();
          saveSettings();
          if (gameView != null) {
            gameView.saveAll();
          }
          saveRequested = false;
        }
        if (saveDirty) {
          saveSettings();
          saveDirty = false;
        }
        if (menuView == null) {
          menuView = new GameScreen();
        }
        // A new session gets randomInt() % 5 + 2, so 13 gives 5.
        session = new GameLevel(GameBase.randomInt() % 5 + 2);
        Font.getFont(32, 1, 0);
        Font.getFont(32, 0, 8);
        // The default prize table is built only when none exists, so saved or server prizes
        // survive a reload.
        if (menuEntries == null) {
          buildPrizeTable();
        }
        stepIndex++;
        break;
      }
      if (stepIndex == 11) {
        player = new Journey("", 0, true);
        // A new game erases the data, GAME_SAVE and GAME_SETS records and the game view's save and
        // settings, then resets the account fields.
        if (newGameRequested) {
          newGameRequested = false;
          errorShown = false;
          resultHandled = false;
          session = new GameLevel(5);
          Resources.saveRecord("data", (byte[])null);
          (gameView = GameBase.getInstance()).setSave((byte[])null);
          gameView.setSettings((byte[])null);
          try {
            gameView.onUpdate();
          } catch (Exception e) {}
          Resources.saveRecord("GAME_SAVE", (byte[])null);
          Resources.saveRecord("GAME_SETS", (byte[])null);
          token = "";
          userCount = 1;
          cafeId = 0;
          passcode = "";
          isGuest = false;
          loginType = 0;
          bonusCount = 0;
          Journey.clearFlags();
          friendNames = null;
          loginName = null;
        }
        // Saved settings and game data then override the fresh player and session.
        loadSettings();
        loadSavedData();
        player.setClock(session);
        stepIndex++;
        break;
      }
      if (stepIndex == 12) {
        // The banner sprites load once and later reloads reuse them.
        if (topBar == null) {
          topBar = new Sprite(Sprite.loadImage(262182), false);
          scrollBar = new Sprite(Sprite.loadImage(262178), false);
          scrollTrack = new Sprite(Sprite.loadImage(262176), false);
          scrollEnd = new Sprite(Sprite.loadImage(262174), false);
          rightArrow = new Sprite(Sprite.loadImage(262172), false);
          scoreIcon = new Sprite(Sprite.loadImage(262170), false);
        }
        buildGameMenus();
        if (iconImages == null) {
          iconImages = new Sprite[5];
          iconImages[0] = new Sprite(Sprite.loadImage(262158), true);
          iconImages[1] = new Sprite(Sprite.loadImage(262156), true);
          iconImages[2] = new Sprite(Sprite.loadImage(262163), true);
          iconImages[3] = new Sprite(Sprite.loadImage(262154), true);
          iconImages[4] = new Sprite(Sprite.loadImage(262152), true);
        }
        // Without a link list, the seven link-page load steps are skipped.
        if (!hasCafeCode) {
          stepIndex = 20;
          break;
        }
        stepIndex++;
        break;
      }
      // Steps 13 to 19 run link-page load steps 0 to 6, one per frame.
      if ((stepIndex >= 13) && (stepIndex < 20)) {
        if ((hasCafeCode) && (!avatarsShown)) {
          LinkMenu.load(stepIndex - 13);
        }
        stepIndex++;
        break;
      }
      // Steps 20 to 294 belong to menuView.loadStep, which gets the step less 20 and returns the
      // next one. At 274 one pending flag is applied: a level-up locks the session, a new account
      // finishes it, or pendingAlert opens its menu screen.
      if (stepIndex - 20 < 275) {
        avatarsShown = true;
        if (stepIndex - 20 == 274) {
          if (levelUpFlag) {
            levelUpFlag = false;
            session.setLocked(true);
          } else if (newAccountFlag) {
            newAccountFlag = false;
            session.finish(true);
          } else if (pendingAlert != 0) {
            // Lobby screens save a snapshot of the player before opening.
            if (GameScreen.isLobbyScreen(pendingAlert)) {
              player.saveSnapshot();
            }
            menuView.setNextScreen(pendingAlert);
            pendingAlert = 0;
          }
        }
        stepIndex = 20 + menuView.loadStep(stepIndex - 20);
        break;
      }
      Resources.clearResources();
      if (refreshFlag) {
        refreshFlag = false;
        session.recordAction(true);
      }
      // The banner starts hidden above the screen, or shown at 0 for a locked player with no
      // popup.
      bannerY = -scrollTrack.getHeight();
      if ((player.isLocked()) && (!menuView.isPopupActive())) {
        bannerY = 0;
      }
      setNextState(3);
      initTiming();
      break;
    case 5: 
    {
      // A moved selection on the language list sets the item label for the new row.
      if ((activePanel == 0) && (selectionChanged)) {
        selectedIndex = panels[activePanel].getSelectedIndex();
        Resources.setItemLabel(0, tableLabels[selectedIndex][1]);
        selectionChanged = false;
      }
      int[] events;
      if ((events = panels[activePanel].update(GameMidlet.instance.getLastFrameTime())) != null) {
        // Event 1 with item 100 applies the selected language and marks settings for saving. It
        // reloads images and panels, then goes to the license gate or the sound panel.
        if (events[0] == 1) {
          int itemId = events[1];
          if ((Resources.languages().length > 1) && (itemId == 100)) {
            Resources.setLanguage(volumeLevel = panels[0].getSelectedIndex());
            saveDirty = true;
            loadHeaderImage();
            registerImages();
            if (gameView != null) {
              GameBase.reloadSprites();
            }
            buildPromoPanel();
            if (liveAd.handleEvent(2)) {
              followUpSlot = 1;
              followUpState = 5;
              setNextState(56);
            } else {
              pendingPanel = 1;
            }
          }
        }
        // Event 0 on the sound panel: item 2 turns music and effects on (3) when they are off, and
        // any other item turns them off. Both lead to splash screen 1.
        if (events[0] == 0) {
          int itemId = events[1];
          if (activePanel == 1) {
            if (itemId == 2) {
              if (Resources.getMusicEnabled() == 0) {
                Resources.setEffectsEnabled(3);
                Resources.setMusicEnabled(3);
              }
            } else if (Resources.getMusicEnabled() != 0) {
              Resources.setEffectsEnabled(0);
              Resources.setMusicEnabled(0);
            }
            setNextState(1);
            saveDirty = true;
          }
        }
      }
      break;
    }
    case 6: 
      if (paintedFrame) {
        // Save screens save on their first painted frame and set step 100 so the bar shows full;
        // they switch on the next painted frame.
        if (stepIndex < 50) {
          saveSettings();
          saveGameState();
          stepIndex = 100;
          break;
        }
        setNextState(3);
      }
      break;
    case 7: 
      if (paintedFrame) {
        if (stepIndex < 50) {
          saveSettings();
          if (gameView != null) {
            gameView.saveAll();
          }
          stepIndex = 100;
          break;
        }
        setNextState(3);
      }
      break;
    case 8: 
      if (paintedFrame) {
        if (stepIndex < 50) {
          saveSettings();
          saveGameState();
          stepIndex = 100;
          break;
        }
        // Screen 8 then goes, in this order, to the coin count on screen 16, a waiting prize, the
        // menu after an ad, or checkGameOver.
        if ((!adPending) && (pendingCoins > 0)) {
          setNextState(16);
          break;
        }
        if (pendingPrizeId != -1) {
          int iconIndex = ((Integer)((Vector)menuEntries.get(new Integer(pendingPrizeId))).elementAt(1)).intValue();
          showRewardConfirm(pendingMenuIndex, iconIndex);
          pendingPrizeId = -1;
          break;
        }
        if (adRequested) {
          adPending = false;
          adRequested = false;
          setNextState(3);
          break;
        }
        checkGameOver();
      }
      break;
    case 9: 
    case 58: 
    {
      // Play result 1 quits to the menu, 2 drops the menu and prepares the game again, 3 goes back
      // to setup screen 10, 4 ends the round and 5 returns to the menu.
      int result = gameView.handleInput(frameDelta);
      pendingCoins += gameView.takeScore(true);
      pendingBonus += gameView.takeScore(false);
      if (result == 1) {
        Resources.forceRepaint();
        gameView.onEnterState();
        gameView.onShutdown();
        if (menuView != null) {
          setNextState(3);
          break;
        }
        saveRequested = true;
        setNextState(4);
        break;
      }
      if (result == 2) {
        if (menuView != null) {
          menuView.releaseResources();
          menuView = null;
        }
        if (player != null) {
          player.clearPending();
          pendingBonus = 0;
          pendingCoins = 0;
        }
        stepIndex = 0;
        setNextState(10);
        break;
      }
      if (result == 4) {
        stepIndex = 0;
        if (!resultHandled) {
          // A locked player online banks the round: bonus and coins go to player, session and
          // totalScore, and the screen 16 bar values are captured after the bonus and before the
          // coins. A game score gives prize 20201, or 20202 when it is 0; without one, passing
          // 50000 gives 20200, so 49000 plus 2000 coins leaves 1000.
          if ((player.isLocked()) && (!localPlay)) {
            player.addProgress(pendingBonus);
            session.addProgress(pendingBonus);
            totalScore += pendingBonus;
            pendingBonus = 0;
            hasScoreBoard = player.getActiveIndex() != -1;
            maxScore = player.getCumulativeCost();
            coinsStart = player.getCurrentCost();
            maxCoins = session.getTotalProgress();
            scoreTop = session.getRemaining();
            session.addProgress(pendingCoins);
            player.addProgress(pendingCoins);
            totalScore += pendingCoins;
            int score;
            if ((score = gameView.getScore()) != -1) {
              pendingPrizeId = 20201;
              pendingMenuIndex = 7;
              if (score == 0) {
                pendingPrizeId = 20202;
                pendingMenuIndex = 6;
              }
              player.incrementTag(pendingPrizeId);
            } else if (totalScore > 50000) {
              totalScore -= 50000;
              player.incrementTag(20200);
              pendingPrizeId = 20200;
              pendingMenuIndex = 8;
            }
          }
          resultHandled = true;
        }
        resultHandled = false;
        // Coins or a prize then go through save screen 8, otherwise checkGameOver runs. An
        // unlocked player sees info screen 18, and local play returns to screen 10.
        if ((player.isLocked()) && (!localPlay)) {
          if ((pendingCoins <= 0) && (pendingPrizeId <= -1)) {
            checkGameOver();
            break;
          }
          setNextState(8);
          break;
        }
        if (!player.isLocked()) {
          setNextState(18);
          break;
        }
        setNextState(10);
        break;
      }
      if (result == 3) {
        setNextState(10);
        break;
      }
      if (result == 5) {
        reloadMenu = true;
        setNextState(3);
      }
      break;
    }
    case 10: 
      if (paintedFrame) {
        // Setup saves first, then calls handleSelect once per step until getMenuCount is reached,
        // and then plays on screen 9.
        if (stepIndex == 0) {
          gameView.saveAll();
          saveGameState();
        }
        gameView.handleSelect(stepIndex);
        if (++stepIndex >= gameView.getMenuCount()) {
          Resources.clearResources();
          readyFlag = true;
          setNextState(9);
          initTiming();
        }
      }
      break;
    case 11: 
    {
      int result;
      if ((result = SmsMenu.update(frameDelta)) != 0) {
        if (result == 1) {
          failCount++;
          // Online, every fifth sent message earns prize 20204 and resets the counter. Other
          // sends request an ad.
          if ((onlineMode) && (failCount >= 5)) {
            player.incrementTag(20204);
            menuView.buildStatsMenu();
            adPending = true;
            failCount = 0;
            pendingPrizeId = 20204;
            pendingMenuIndex = 495;
            setNextState(8);
            break;
          }
          adPending = true;
          adRequested = true;
          setNextState(8);
          break;
        }
        setNextState(3);
      }
      break;
    }
    case 12: 
    {
      int result;
      // Links results 1 and 2 return to the menu, and 3 sets exiting.
      if ((result = LinkMenu.update(frameDelta)) != 0) {
        if ((result != 1) && (result != 2)) {
          if (result == 3) {
            exiting = true;
          }
          break;
        }
        setNextState(3);
      }
      break;
    }
    case 13: 
      mainMenu.update(frameDelta);
      break;
    case 14: 
      rankMenu.update(frameDelta);
      break;
    case 15: 
      resultMenu.update(frameDelta);
      break;
    case 16: 
      leaderboardMenu.update(frameDelta);
      // Count the won coins down one per frame.
      if (pendingCoins > 0) {
        if (coinsStart > 0) {
          coinsStart--;
        }
        if (scoreTop > 0) {
          scoreTop--;
        }
        if (--pendingCoins == 0) {
          Resources.forceRepaint();
          Resources.playSound(1, 0);
        }
      }
      break;
    case 17: 
      confirmMenu.update(frameDelta);
      break;
    case 18: 
      infoMenu.update(frameDelta);
      break;
    case 19: 
    case 59: 
    case 60: 
    case 61: 
      break;
    case 44: 
      request.update(time);
      break;
    case 56: 
    {
      int result;
      // When the license gate finishes, followUpState is entered: the panel screen gets
      // followUpSlot, and the menu opens followUpArgs with its tone.
      if ((result = liveAd.process(frameDelta)) != 0) {
        setNextState(followUpState);
        if (followUpState == 5) {
          pendingPanel = followUpSlot;
          break;
        }
        if (followUpState == 3) {
          menuView.setNextScreen(followUpArgs);
          menuView.playTone();
        }
      }
      break;
    }
    case 57: 
      listMenu.update(frameDelta);
      break;
    default: 
      handled = false;
      break;
    }
    // Screens 20 to 43 each run one server request.
    if ((!handled) && (currentScreen >= 20) && (currentScreen <= 43)) {
      // The first update puts all calls for the screen into one Config. If connect returns
      // non-zero, the error screen shows without sending. Otherwise a worker thread runs the
      // request and later updates poll finished.
      if (request == null) {
        request = new Config();
        switch (currentScreen) {
        // Screen 20 uploads. Action 7 sends the player's props and inventory, action 8 sends the
        // score with the same chips value in tables PT and LT, action 11 is added on the first
        // login, and a profile request comes last.
        case 20: 
        {
          Hashtable params = new Hashtable();
          Hashtable props = new Hashtable();
          Vector inventory = new Vector();
          Hashtable profile = new Hashtable();
          Hashtable change = new Hashtable();
          player.exportTo(props, needsInventoryRefresh);
          player.collectTags(inventory);
          profile.put("props", props);
          profile.put("inv", inventory);
          change.put("change", profile);
          params.put("tok", token);
          params.put("prof", change);
          request.addAction(7, params);
          Hashtable scores = new Hashtable();
          // chips includes the bonus that setNextState(20) moved out of progress.
          Integer chips = new Integer(player.getProgressWithBonus());
          scores.put("tok", token);
          scores.put("ucnt", new Integer(userCount));
          scores.put("ngame", new Integer(0));
          scores.put("chips", chips);
          scores.put("cafeid", new Integer(cafeId));
          Hashtable ptRow = new Hashtable();
          Hashtable ptTable = new Hashtable();
          ptRow.put("PT-SC", new Integer[] { chips });
          Vector ptRows = new Vector();
          ptRows.addElement(ptRow);
          ptTable.put("table", ptRows);
          Hashtable ltRow = new Hashtable();
          Hashtable ltTable = new Hashtable();
          Integer[] ltScores = new Integer[1];
          ltScores[0] = chips;
          ltRow.put("LT-SC", ltScores);
          Vector ltRows = new Vector();
          ltRows.addElement(ltRow);
          ltTable.put("table", ltRows);
          Hashtable data = new Hashtable();
          data.put("PT", ptTable);
          data.put("LT", ltTable);
          scores.put("data", data);
          request.addAction(8, scores);
          if (firstLoginFlag) {
            sendRequest(11, true);
          }
          requestProfile();
          break;
        }
        // Login screens send the typed user name and PIN as action 1.
        case 21: 
        case 22: 
        case 23: 
        case 28: 
        {
          String userName = menuView.getChoices()[0];
          String pin = menuView.getChoices()[1];
          Hashtable params = new Hashtable();
          params.put("un", userName);
          params.put("pin", pin);
          request.addAction(1, params);
          break;
        }
        case 24: 
        {
          Hashtable params = new Hashtable();
          params.put("accountName", player.getName());
          params.put("l", HttpExchange._language);
          params.put("c", HttpExchange._countryCode);
          params.put("var", new Boolean(true));
          request.addAction(0, params);
          sendRequest(12, false);
          break;
        }
        case 25: 
        case 26: 
        {
          Hashtable params = new Hashtable();
          Hashtable props = new Hashtable();
          Hashtable profile = new Hashtable();
          Vector inventory = new Vector();
          player.exportTo(props, true);
          player.collectTags(inventory);
          profile.put("props", props);
          profile.put("inv", inventory);
          params.put("tok", token);
          params.put("prof", profile);
          params.put("del", new Boolean(true));
          params.put("rp", new Boolean(false));
          request.addAction(5, params);
          if (GameScreen.enteredName != null) {
            requestLogin(GameScreen.enteredName);
            break;
          }
          requestLogin(null);
          break;
        }
        case 27: 
        // Action 17, then action 12 without a token.
        case 40: 
          sendRequest(17, true);
          sendRequest(12, false);
          break;
        case 29: 
        {
          String phone = menuView.getChoices()[0];
          Hashtable params = new Hashtable();
          params.put("tok", token);
          params.put("fph", phone);
          request.addAction(2, params);
          break;
        }
        // Action 12, then action 3 with the token, then a profile request.
        case 30: 
          sendRequest(12, false);
          sendRequest(3, true);
          requestProfile();
          break;
        case 31: 
        case 34: 
        {
          String cafeName = menuView.getChoices()[0];
          Hashtable params = new Hashtable();
          params.put("name", cafeName);
          params.put("tok", token);
          params.put("ia", new Boolean(true));
          addDefaultParams(params);
          request.addAction(9, params);
          break;
        }
        case 32: 
          if (GameScreen.enteredName != null) {
            requestLogin(GameScreen.enteredName);
            break;
          }
          requestLogin(null);
          break;
        case 33: 
        case 41: 
          requestProfile();
          break;
        case 35: 
          // The entered choice is used as the cafe passcode.
          requestLogin(menuView.getChoices()[0]);
          break;
        case 36: 
        {
          Hashtable params = new Hashtable();
          params.put("max", new Integer(0));
          params.put("tok", token);
          request.addAction(13, params);
          break;
        }
        case 37: 
        {
          Hashtable row = (Hashtable)tableRows.get(tableKeys.get(menuView.getChoices()[0]));
          Integer gid = (Integer)row.get("gid");
          requestLeaderboard(gid.intValue());
          break;
        }
        case 38: 
        {
          String userName = menuView.getChoices()[0];
          String pin = menuView.getChoices()[1];
          Hashtable params = new Hashtable();
          params.put("un", userName);
          params.put("pin", pin);
          request.addAction(15, params);
          break;
        }
        case 39: 
          sendRequest(16, true);
          break;
        default: 
          break;
        }
        // The old response is cleared before the new request runs.
        responseData = null;
        if (request.connect() != 0) {
          setNextState(44);
        } else {
          (worker = new Thread(request)).start();
        }
      } else if (request.finished) {
        handleResponse(request.getState());
      } else {
        request.update(time);
      }
      handled = true;
    }
    if (!handled) {
      switch (currentScreen) {
      case 3: 
      {
        int result;
        // Menu results map to screens: 1 plays, passing the license gate first when event 3 asks
        // for it; 2 opens SMS; 3 opens links; 4 starts a new game; 5 uploads or runs screen 40; 6
        // creates or loads an account; 7 to 10 open login and cafe screens; 11 the phone screen;
        // 12 and 13 leaderboards; 19 restarts; 23 plays on screen 58.
        switch (result = menuView.update(time)) {
        case 1: 
          gameView = GameBase.getInstance();
          pendingCoins = 0;
          if (liveAd.handleEvent(3)) {
            setNextState(56);
            if (readyFlag) {
              followUpState = 9;
              followUpArgs = 106;
              break;
            }
            followUpState = 10;
            followUpArgs = 106;
            break;
          }
          // A prepared game goes straight to play; otherwise screen 10 sets it up first.
          if (readyFlag) {
            Resources.stopMusic();
            setNextState(9);
            break;
          }
          setNextState(10);
          break;
        case 2: 
          setNextState(11);
          break;
        case 3: 
          setNextState(12);
          break;
        case 4: 
          newGameRequested = true;
          menuView.resetWidgets();
          totalScore = 0;
          setNextState(4);
          break;
        case 5: 
          if ((!isGuest) && (!errorShown)) {
            setNextState(20);
          } else {
            setNextState(40);
          }
          saveGameState();
          break;
        case 6: 
          saveGameState();
          if (token.length() == 0) {
            isGuest = false;
            GameScreen.introPending = false;
            setNextState(24);
            break;
          }
          isGuest = false;
          setNextState(30);
          break;
        case 7: 
          isGuest = false;
          setNextState(28);
          break;
        case 8: 
          saveGameState();
          if (errorShown) {
            setNextState(40);
            break;
          }
          isGuest = false;
          setNextState(34);
          break;
        case 9: 
          saveGameState();
          if (errorShown) {
            setNextState(40);
            break;
          }
          isGuest = false;
          setNextState(35);
          break;
        case 10: 
          saveGameState();
          if (errorShown) {
            setNextState(40);
            break;
          }
          isGuest = false;
          setNextState(32);
          break;
        case 11: 
          setNextState(29);
          break;
        case 12: 
          if (errorShown) {
            setNextState(40);
            break;
          }
          if (tableRows == null) {
            setNextState(36);
            break;
          }
          // A cached list is shown without a new request.
          menuView.showListing(tableRows, tableKeys);
          setNextState(3);
          menuView.setNextScreen(91);
          break;
        case 13: 
        {
          if (errorShown) {
            setNextState(40);
            break;
          }
          String tableName = (String)tableKeys.get(menuView.getChoices()[0]);
          // A row that already holds td has more than its three keys nm, tl and gid, so its tables
          // are shown directly; otherwise screen 37 fetches them.
          if (((Hashtable)tableRows.get(tableName)).size() > 3) {
            menuView.showRanking(tableRows, tableName);
            setNextState(3);
            menuView.setNextScreen(92);
            menuView.showListing(tableRows, tableKeys);
            break;
          }
          setNextState(37);
          break;
        }
        case 14: 
          setNextState(38);
          break;
        case 15: 
          clearTableCache(false);
          break;
        case 16: 
          setNextState(39);
          break;
        case 17: 
        case 20: 
          setNextState(6);
          break;
        case 18: 
          setNextState(26);
          break;
        case 19: 
          // Restart resets guest and hot-link state, forgets the tables and reloads with
          // restartFlag set.
          restartFlag = true;
          readyFlag = false;
          if (gameView != null) {
            loadHeaderImage();
            gameView.onRestart();
          }
          isGuest = true;
          firstLoginFlag = true;
          hasHotLink = false;
          hotChanged = false;
          clearTableCache(true);
          statusText = Resources.text(212);
          reloadMenu = true;
          setNextState(4);
          break;
        case 21: 
          setNextState(7);
          break;
        case 22: 
          setNextState(40);
          break;
        case 23: 
          clearTableCache(false);
          stepIndex = 0;
          paintedFrame = false;
          setNextState(58);
          break;
        case 26: 
        case 27: 
        case 30: 
        case 31: 
          Resources.stopMusic();
          if (liveAd.handleEvent(4)) {
            followUpState = 3;
            followUpArgs = 74;
            setNextState(56);
            break;
          }
          menuView.setNextScreen(74);
          break;
        default: 
          break;
        }
        // A bonus total of 30 or more is reset to 0 and grants prize 20203 through screen 8.
        if (player.getBonusTotal() >= 30) {
          player.setBonusTotal(0);
          player.incrementTag(20203);
          menuView.buildStatsMenu();
          adPending = true;
          pendingPrizeId = 20203;
          pendingMenuIndex = 496;
          setNextState(8);
          break;
        }
        if ((player.getBonusTotal() < 30) && (adRequested)) {
          adPending = true;
          setNextState(8);
        }
        break;
      }
      default: 
        break;
      }
    }
  }
  
  /**
   * Default prizes map a tag to a name text and an icon index; for example 20200 uses text 8 and
   * icon 0.
   */
  private static void buildPrizeTable()
  {
    menuEntries = new Hashtable();
    Vector entry;
    (entry = new Vector()).addElement(Resources.text(6));
    entry.addElement(new Integer(2));
    menuEntries.put(new Integer(20202), entry);
    
    (entry = new Vector()).addElement(Resources.text(7));
    entry.addElement(new Integer(1));
    menuEntries.put(new Integer(20201), entry);
    
    (entry = new Vector()).addElement(Resources.text(8));
    entry.addElement(new Integer(0));
    menuEntries.put(new Integer(20200), entry);
    
    (entry = new Vector()).addElement(Resources.text(496));
    entry.addElement(new Integer(3));
    menuEntries.put(new Integer(20203), entry);
    
    (entry = new Vector()).addElement(Resources.text(495));
    entry.addElement(new Integer(4));
    menuEntries.put(new Integer(20204), entry);
  }
  
  /**
   * Builds the dialogs for screens 13 to 16, 18 and 57 and the screen 16 layout, only while
   * listMenu is null. An exception stops the build and is ignored.
   */
  private static void buildGameMenus()
  {
    try {
      if (listMenu == null) {
        listMenu = GameScreen.createDialog(325, 492, null, 1, 0);
        mainMenu = new DialogScreen();
        mainMenu.init(2, 2, 3);
        mainMenu.setTitle(Resources.text(325), null, 1);
        Sprite icon = new Sprite(Sprite.loadImage(262168), true);
        mainMenu.setIconItem(0, 1, null, icon, 0);
        mainMenu.setSoftkey(2, 0);
        mainMenu.setSoftkey(7, 1);
        rankMenu = GameScreen.createDialog(334, 333, null, 2, 7);
        String platformDomain;
        if (((platformDomain = Resources.getProperty(13)) != null) && (!platformDomain.equals("nolink"))) {
          resultMenu = GameScreen.createDialog(334, 331, null, 1, 0);
        } else {
          resultMenu = GameScreen.createDialog(334, 332, null, 1, 0);
        }
        leaderboardMenu = GameScreen.createDialog(394, -1, null, 14, 0);
        // The screen 16 box is the title plus the coin line, both hints, two bar heights and 40,
        // but at least screenHeight. With title 20, text 12, 24 and 24, and bars of 10, that is
        // 140, so a 200 screen keeps 200.
        listHeight = GameScreen.screenHeight;
        int headerHeight = leaderboardMenu.getTitleHeight();
        int coinsBottom = headerHeight + measureTextHeight(Resources.format(Resources.text(421), new String[] { "1000" }));
        int hintBottom = coinsBottom + measureTextHeight(Resources.text(422));
        int secondHintBottom = hintBottom + measureTextHeight(Resources.text(423));
        hintLines = DialogScreen.wrapText(Resources.text(422), GameScreen.dialogFont, GameScreen.screenWidth - 40);
        secondHintLines = DialogScreen.wrapText(Resources.text(423), GameScreen.dialogFont, GameScreen.screenWidth - 40);
        int contentHeight = secondHintBottom + (scrollBar.getHeight() << 1);
        contentHeight += 40;
        if (contentHeight > listHeight) {
          listHeight = contentHeight;
        }
        int bodyHeight = contentHeight - leaderboardMenu.getTitleHeight();
        int boxBody = listHeight - leaderboardMenu.getTitleHeight();
        // The box is centred on the display, and listTop centres the content below the title: with
        // display 320, listHeight 200 and title 20, boxTop is 60 and listTop is 60 + 20 + (180 -
        // 120) / 2 = 110.
        boxTop = Resources.displayHeight() - listHeight >> 1;
        dialogTop = Resources.displayHeight() - GameScreen.screenHeight >> 1;
        listTop = boxTop + leaderboardMenu.getTitleHeight() + (boxBody - bodyHeight >> 1);
        scoreBoxWidth = scrollTrack.getWidth();
        infoMenu = new DialogScreen();
        infoMenu.init(1, 2, 3);
        infoMenu.setTitle(Resources.text(397), null, 1);
        infoMenu.setIconItem(0, 1, null, new Sprite(Sprite.loadImage(262163), true), 0);
        infoMenu.setItem(1, 1, Resources.text(398), null, 0);
        infoMenu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
        infoMenu.setFont(GameScreen.dialogFont);
        infoMenu.setSoftkey(7, 1);
        infoMenu.setSoftkey(2, 0);
      }
      return;
    } catch (Exception e) {
      return;
    }
  }
  
  /**
   * Height of text wrapped at the dialog width minus 40: the line count times the font height, so
   * 3 lines at 12 give 36.
   */
  private static int measureTextHeight(String text) {
    String[] lines = DialogScreen.wrapText(text, GameScreen.dialogFont, GameScreen.screenWidth - 40);
    return lines.length * GameScreen.dialogFont.getHeight();
  }
  
  /**
   * Adds cafe action 10 with the token, an optional passcode and the default options.
   */
  private static void requestLogin(String cafePasscode) {
    Hashtable params;
    (params = new Hashtable()).put("tok", token);
    if (cafePasscode != null) {
      params.put("passcode", cafePasscode);
    }
    params.put("ia", new Boolean(true));
    addDefaultParams(params);
    request.addAction(10, params);
  }
  
  /**
   * Adds table action 14 for every leaderboard in the group, joined by commas with the last comma
   * cut, so names A and B give A,B. Each matching row gets a placeholder td until the answer
   * replaces it.
   */
  private static void requestLeaderboard(int group) {
    Hashtable params;
    (params = new Hashtable()).put("tok", token);
    params.put("md", new Boolean(false));
    params.put("maxtop", new Integer(5));
    params.put("maxadj", new Integer(3));
    String[][] placeholder = { { "empty" }, { Resources.text(484) } };
    String tableNames = "";
    Enumeration keys = tableRows.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      Hashtable row = (Hashtable)tableRows.get(key);
      Integer gid = (Integer)row.get("gid");
      if (gid.intValue() == group) {
        row.put("td", placeholder);
        tableNames = tableNames + row.get("nm");
        tableNames = tableNames + ",";
      }
    }
    params.put("table", tableNames.substring(0, tableNames.length() - 1));
    request.addAction(14, params);
  }
  
  /**
   * Adds profile action 6; ia is true, and the default options are added, only for a signed-in
   * player.
   */
  private static void requestProfile() {
    Hashtable params;
    (params = new Hashtable()).put("tok", token);
    params.put("ia", new Boolean(!isGuest));
    if (!isGuest) {
      addDefaultParams(params);
    }
    request.addAction(6, params);
  }
  
  /**
   * Options shared by the profile, cafe and login calls.
   */
  private static void addDefaultParams(Hashtable params) {
    params.put("max", new Integer(0));
    params.put("sf", new Boolean(true));
    params.put("inv", new Boolean(true));
    params.put("inad", new Boolean(false));
  }
  
  /**
   * withToken adds the session token to an otherwise empty call.
   */
  private static void sendRequest(int action, boolean withToken) {
    Hashtable params = new Hashtable();
    if (withToken) {
      params.put("tok", token);
    }
    request.addAction(action, params);
  }
  
  /**
   * Screen changes are deferred: the switch happens at the start of the next update. Until then
   * render draws nothing and onKey drops input. Entering screen 20 first moves progress into the
   * bonus, so the upload sends it within getProgressWithBonus and the response adds it to the
   * score.
   */
  private static void setNextState(int screen) {
    if (screen == 20) {
      player.setBonus(player.getProgress());
      player.resetProgress(0);
    }
    nextScreen = screen;
  }
  
  /**
   * Advances splash timing. Screen 1 moves to screen 2 after 5000 with the loading text set, and
   * screen 2 reloads on screen 4 after 5000. Entering either screen resets idleTicks.
   */
  private static final void handleIdleTimeout()
  {
    idleTicks += GameMidlet.instance.getLastFrameTime();
    if (currentScreen == 1) {
      if (idleTicks >= 5000) {
        statusText = Resources.text(212);
        setNextState(2);
        idleTicks = 0;
        return;
      }
    } else if (idleTicks >= 5000) {
      stepIndex = 0;
      setNextState(4);
    }
  }
  
  /**
   * Writes the set record: the sound mode, then the language index only when more than one
   * language exists. loadSettings reads it in the same order.
   */
  private static final void saveSettings() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(Resources.getMusicEnabled());
      if (Resources.languages().length > 1) {
        out.writeInt(volumeLevel);
      }
      Resources.saveRecord("set", bytes.toByteArray());
      return;
    } catch (Exception e) {
      return;
    }
  }
  
  /**
   * The first call takes the saved-account flag and the language from properties, and each call
   * reads the set record when it exists. The sound mode is applied only the first time, and a
   * stored language sets hasSavedAccount.
   */
  private static final void loadSettings()
  {
    if (!settingsLoaded) {
      hasSavedAccount = Resources.getProperty(7) != null;
      volumeLevel = Resources.getLangIndex();
    }
    try {
      byte[] data;
      if ((data = Resources.loadRecord("set")) != null) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        int soundMode = in.readInt();
        if (!settingsLoaded) {
          Resources.setEffectsEnabled(soundMode);
          Resources.setMusicEnabled(soundMode);
        }
        if (Resources.languages().length > 1) {
          hasSavedAccount = true;
          Resources.setLanguage(volumeLevel = in.readInt());
        }
        settingsLoaded = true;
      }
      return;
    } catch (IOException e) {
      return;
    }
  }
  
  /**
   * Draws the current screen, and nothing while a switch is pending. Loading screens set
   * paintedFrame so update may take its next step.
   */
  public final void render(Graphics g)
  {
    if (nextScreen != -1) {
      return;
    }
    if (((currentScreen >= 20) && (currentScreen <= 43)) || (currentScreen == 44)) {
      // Request progress is drawn only while the request state is below 3. On screen 44 it is
      // always drawn.
      if ((request != null) && ((currentScreen == 44) || (request.state < 3))) {
        DialogScreen.fillGradient(g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 12285730, 10699793, 4);
        request.render(g);
        return;
      }
    } else {
      switch (currentScreen) {
      case 0: 
        // Start-up percent: step 4 of 9 gives 44.
        drawProgress(g, stepIndex * 100 / 9, true);
        return;
      case 1: 
      case 2: 
      {
        int height = Resources.displayHeight();
        int width = Resources.displayWidth();
        int centerX = width >> 1;
        if (currentScreen == 1) {
          g.setColor(16777215);
          g.fillRect(0, 0, width, height);
          g.drawImage(splashImage, centerX, height >> 1, 3);
          return;
        }
        DialogScreen.fillGradient(g, 0, 0, width, height, 12285730, 10699793, 4);
        g.getFont().getHeight();
        // The header is centred vertically; anchor 17 places it by its top centre.
        int top = height - headerImage.getHeight() >> 1;
        g.drawImage(headerImage, centerX, top, 17);
        break;
      }
      case 3: 
        menuView.paint(g);
        // The banner is handled while retry is allowed outside play and popups, while it is partly
        // visible, or in menu state 43.
        if (((menuView.isAllowRetry()) && (!menuView.isGameplay()) && (!menuView.isPopupActive())) || (bannerY > -scrollBar.getHeight()) || (menuView.getState() == 43)) {
          // Slide the progress banner in or out.
          if (((!menuView.isGameplay()) && (!menuView.isPopupActive())) || (menuView.getState() == 43) || (bannerY < -scrollBar.getHeight())) {
            if (bannerY < 0) {
              repaintRequest = true;
              bannerY++;
            }
          } else {
            repaintRequest = true;
            bannerY--;
          }
          if ((player.getActiveIndex() != -1) && (!menuView.isPopupActive())) {
            int centerX = Resources.displayWidth() >> 1;
            topBar.draw(g, centerX, bannerY);
            scrollBar.draw(g, centerX, bannerY);
            int currentCost = player.getCurrentCost();
            int cumulativeCost = player.getCumulativeCost();
            int width = scrollTrack.getWidth();
            // The fill width is the spent share of the cost: width 100, cumulative 200 and current
            // 50 give 75 pixels.
            int fill = width * (cumulativeCost - currentCost) / cumulativeCost;
            g.setClip(centerX - scrollTrack.getAnchorX(), 0, fill, topBar.getHeight());
            scrollTrack.draw(g, centerX, bannerY);
            g.setClip(0, 0, Resources.displayWidth(), Resources.displayHeight());
            scrollEnd.draw(g, centerX, bannerY);
          }
          return;
        }
        break;
      case 4: 
        // Reload percent over 295 steps, so step 59 gives 20.
        drawProgress(g, stepIndex * 100 / 295, false);
        paintedFrame = true;
        return;
      case 5: 
        g.setColor(16777215);
        g.fillRect(0, 0, Resources.displayWidth(), Resources.displayHeight());
        if (panels[activePanel] != null) {
          panels[activePanel].paint(g, 0, 0);
          return;
        }
        break;
      case 6: 
      case 7: 
      case 8: 
        drawProgress(g, stepIndex, false);
        return;
      case 9: 
        if (gameView != null) {
          if ((menuView != null) && (gameView.getState() == 5)) {
            menuView.paintMap(g, true);
          }
          gameView.render(g);
          return;
        }
        break;
      case 10: 
        if (gameView.getMenuCount() > 0) {
          // Setup percent counts the current step: step 1 of 4 gives 50.
          drawProgress(g, (stepIndex + 1) * 100 / gameView.getMenuCount(), false);
        }
        paintedFrame = true;
        return;
      case 11: 
        DialogScreen.fillGradient(g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 12285730, 10699793, 4);
        SmsMenu.draw(g);
        return;
      case 12: 
      case 19: 
        menuView.paintMap(g, true);
        LinkMenu.paint(g);
        return;
      case 13: 
      {
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = Resources.displayHeight() - GameScreen.screenHeight >> 1;
        gameView.renderBackground(g);
        DialogScreen.fillGradient(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        mainMenu.paint(g, left, top);
        return;
      }
      case 14: 
      {
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = Resources.displayHeight() - GameScreen.screenHeight >> 1;
        gameView.renderBackground(g);
        DialogScreen.fillGradient(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        rankMenu.paint(g, left, top);
        return;
      }
      case 15: 
      {
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = Resources.displayHeight() - GameScreen.screenHeight >> 1;
        gameView.renderBackground(g);
        DialogScreen.fillGradient(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        resultMenu.paint(g, left, top);
        return;
      }
      case 16: 
      {
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = boxTop;
        gameView.renderBackground(g);
        g.setColor(11712334);
        g.fillRect(left, top, GameScreen.screenWidth, listHeight);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, listHeight, 0);
        leaderboardMenu.paint(g, left, top);
        int textTop = listTop;
        left += 10;
        g.setColor(0);
        String coinsText = Resources.format(Resources.text(421), new String[] { "" + pendingCoins });
        GameScreen.dialogFont.drawString(g, coinsText, left, textTop, 20);
        g.setColor(9997644);
        int y = textTop + (GameScreen.dialogFont.getHeight() + 2);
        g.drawLine(left, y, left + leaderboardMenu.getWidth() - 30, y);
        g.drawLine(left, y + 1, left + leaderboardMenu.getWidth() - 30, y + 1);
        y += 7;
        int iconX = left + scrollBar.getWidth() - scrollBar.getAnchorX() + 15;
        if (hasScoreBoard) {
          g.setColor(0);
          for (int i4 = 0; i4 < hintLines.length; i4++) {
            GameScreen.dialogFont.drawString(g, hintLines[i4], left, y, 20);
            y += GameScreen.dialogFont.getHeight() + 2;
          }
          // The bars grow as the counters fall: maxScore 200, coinsStart 50 and width 100 fill 75.
          int fill = scoreBoxWidth * (maxScore - coinsStart) / maxScore;
          scrollBar.draw(g, left + scrollBar.getAnchorX(), y);
          g.setClip(left, y, fill, scrollBar.getHeight());
          scrollTrack.draw(g, left + scrollBar.getAnchorX(), y);
          g.setClip(0, 0, Resources.displayWidth(), Resources.displayHeight());
          scrollEnd.draw(g, iconX, y);
          y += scrollBar.getHeight() + 10;
        }
        if (!session.isFinalStage()) {
          g.setColor(0);
          for (int i4 = 0; i4 < secondHintLines.length; i4++) {
            GameScreen.dialogFont.drawString(g, secondHintLines[i4], left, y, 20);
            y += GameScreen.dialogFont.getHeight() + 2;
          }
          // The second bar shows how much of maxCoins less budget is covered: maxCoins 300,
          // scoreTop 100 and budget 100 fill half the width.
          int budget = session.getBudgetLeft();
          int fill = scoreBoxWidth * (maxCoins - scoreTop - budget) / (maxCoins - budget);
          scrollBar.draw(g, left + scrollBar.getAnchorX(), y);
          g.setClip(left, y, fill, scrollBar.getHeight());
          scrollTrack.draw(g, left + scrollBar.getAnchorX(), y);
          g.setClip(0, 0, Resources.displayWidth(), Resources.displayHeight());
          rightArrow.draw(g, iconX, y);
        }
        return;
      }
      case 17: 
      {
        DialogScreen.fillGradient(g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 11890982, 9913351, 4);
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = dialogTop;
        g.setColor(11712334);
        g.fillRect(left, top, GameScreen.screenWidth, GameScreen.screenHeight);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        confirmMenu.paint(g, left, top);
        return;
      }
      case 18: 
      {
        gameView.renderBackground(g);
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = dialogTop;
        g.setColor(11712334);
        g.fillRect(left, top, GameScreen.screenWidth, GameScreen.screenHeight);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        infoMenu.paint(g, left, top);
        return;
      }
      case 56: 
        g.setColor(16777215);
        g.fillRect(0, 0, Resources.displayWidth(), Resources.displayHeight());
        if ((liveAd.linkAvailable) && (!liveAd.expired)) {
          if (liveAd.currentPage != null) {
            liveAd.currentPage.paint(g, 0, 0);
          }
          return;
        }
        break;
      case 57: 
      {
        int left = Resources.displayWidth() - GameScreen.screenWidth >> 1;
        int top = Resources.displayHeight() - GameScreen.screenHeight >> 1;
        gameView.renderBackground(g);
        DialogScreen.fillGradient(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 10397814, 12632627, 4);
        GameBase.drawFrame(g, left, top, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        listMenu.paint(g, left, top);
        return;
      }
      case 58: 
        drawProgress(g, stepIndex, false);
        return;
      default: 
        break;
      }
    }
  }
  
  /**
   * Registers numbered items with Resources; item 20 is added only with a link list or local play,
   * and item 19 only with local play.
   */
  private static final void registerImages()
  {
    Resources.addItem(0, 154, 0);
    Resources.addItem(1, 155, 0);
    Resources.addItem(2, 156, 0);
    Resources.addItem(3, 157, 1);
    Resources.addItem(4, 158, 1);
    Resources.addItem(5, 159, 2);
    Resources.addItem(6, 160, 3);
    Resources.addItem(7, 161, 2);
    Resources.addItem(8, 162, 4);
    Resources.getImage(65589);
    Resources.addItem(9, 163, 2);
    Resources.addItem(10, 164, 2);
    Resources.addItem(11, 165, 2);
    Resources.addItem(12, 166, 0);
    Resources.addItem(13, 167, 2);
    Resources.addItem(15, 169, 0);
    Resources.addItem(14, 170, 0);
    Resources.addItem(28, 171, 2);
    Resources.addItem(102, 155, 0);
    Resources.addItem(29, 172, 0);
    Resources.addItem(30, 173, 0);
    if ((hasCafeCode) || (localPlay)) {
      Resources.addItem(20, 177, 0);
    }
    if (localPlay) {
      Resources.addItem(19, 168, 0);
    }
  }
  
  /**
   * Loads the header image from iconIds[1].
   */
  private static final void loadHeaderImage()
  {
    headerImage = Resources.getImage(iconIds[1]);
  }
  
  /**
   * Builds the sound panel into panels[1], so the panels array must exist first; start-up step 4
   * creates it.
   */
  private static final void buildPromoPanel() {
    DialogScreen panel;
    (panel = new DialogScreen()).init(1, 2, 3);
    panel.setSoftkey(2, 0);
    panel.setSoftkey(7, 1);
    panel.setItem(0, 1, null, new Image[] { Resources.getImage(65591) }, -1);
    panel.setItem(1, 1, Resources.text(211), null, -1);
    panel.setSelected(0);
    panel.layout(Resources.displayWidth(), Resources.displayHeight());
    panels[1] = panel;
  }
  
  /**
   * Picks the screen after a round. Pending names are listed in the screen 13 dialog with text 374
   * or 375. Otherwise an unfinished stage with no active index either advances when complete or
   * shows result screen 15 with the remaining amount, and any other case replays on screen 10.
   */
  private static void checkGameOver() {
    int handled = 0;
    if (player.hasPending()) {
      String[] pending = player.getPendingNames();
      String msg = new String();
      int found = 0;
      for (int i2 = 0; i2 < pending.length; i2++) {
        if ((pending[i2] != null) && (pending[i2].length() > 0)) {
          msg = msg + "\\n- " + pending[i2];
          found = 1;
        }
      }
      if (found != 0) {
        String msgNl = msg + "\\n";
        if (!player.isLocked()) {
          String title = Resources.text(374);
          mainMenu.setItem(1, 1, Resources.format(title, new String[] { msgNl }), null, 0);
        } else {
          String title = Resources.text(375);
          mainMenu.setItem(1, 1, Resources.format(title, new String[] { msgNl }), null, 0);
        }
        mainMenu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
        setNextState(13);
        handled = 1;
      }
      // Bankruptcy is checked only when the player has pending entries.
      if ((player.getActiveIndex() == -1) && (session.isFinalStage())) {
        bankrupt = true;
      }
    }
    if (player.isLocked()) {
      player.markReady();
    }
    if (handled == 0) {
      if ((!session.isFinalStage()) && (player.getActiveIndex() == -1)) {
        if (session.isComplete()) {
          // Online with a loginMode other than 1, a named session goes to rank screen 14; offline,
          // the stage is raised and saved through a reload.
          if ((onlineMode) && (loginMode != 1)) {
            if (session.isNamed()) {
              setNextState(14);
              return;
            }
            setNextState(10);
            return;
          }
          session.setStage(session.getStage() + 1);
          levelUpFlag = true;
          saveRequested = true;
          setNextState(4);
          return;
        }
        if (onlineMode) {
          resultMenu.setItem(0, 1, Resources.format(Resources.text(331), new String[] { "" + session.getRemaining() }), null, 0);
        } else {
          resultMenu.setItem(0, 1, Resources.format(Resources.text(332), new String[] { "" + session.getRemaining() }), null, 0);
        }
        resultMenu.layout(GameScreen.screenWidth, GameScreen.screenHeight);
        if (!retryDeclined) {
          setNextState(15);
          return;
        }
        setNextState(10);
        return;
      }
      setNextState(10);
    }
  }
  
  /**
   * Reads the "data" record in the order saveGameState writes it. With no record it sets
   * introPending and returns false. On a read error it also returns false, but fields read
   * before the error stay applied.
   */
  private static boolean loadSavedData() {
    byte[] data;
    if ((data = Resources.loadRecord("data")) != null) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      try {
        String cafeName;
        if ((cafeName = in.readUTF()).length() == 0) {
          cafeName = null;
        }
        (player = new Journey()).load(in);
        token = in.readUTF();
        cafeId = in.readInt();
        passcode = in.readUTF();
        loginType = in.readInt();
        userCount = in.readInt();
        int savedLoginMode = in.readInt();
        bonusCount = in.readInt();
        needsInventoryRefresh = in.readBoolean();
        // loginMode 2 is kept, and a current 1 is kept over a saved 0; otherwise the saved mode is
        // used.
        if ((savedLoginMode == 0) && (loginMode == 1)) {
          loginMode = 1;
        } else if (loginMode != 2) {
          loginMode = savedLoginMode;
        }
        hasHotLink = in.readBoolean();
        hotChanged = in.readBoolean();
        // Hot code, then an optional link and label, as saveGameState writes them.
        if (hasHotLink) {
          hotCode = in.readUTF();
          if (in.readBoolean()) {
            hotLink = in.readUTF();
            hotLinkLabel = in.readUTF();
          }
        }
        player.setMark(in.readInt());
        player.setBonusTotal(in.readInt());
        player.setDirty(in.readBoolean());
        failCount = in.readInt();
        totalScore = in.readInt();
        int entryCount = in.readInt();
        menuEntries = new Hashtable();
        for (int i1 = 0; i1 < entryCount; i1++) {
          Integer key = new Integer(in.readInt());
          String name = in.readUTF();
          Integer value = new Integer(in.readInt());
          Vector entry;
          (entry = new Vector()).addElement(name);
          entry.addElement(value);
          menuEntries.put(key, entry);
        }
        player.setClock(new GameLevel(cafeName, 0));
        int friendCount;
        friendNames = new String[friendCount = in.readInt()];
        friendPasscodes = new String[friendCount];
        for (int i1 = 0; i1 < friendCount; i1++) {
          friendNames[i1] = in.readUTF();
          friendPasscodes[i1] = in.readUTF();
        }
        // The cafe lists also feed the menu.
        menuView.setMenuItems(friendNames);
        menuView.setMenuItemsAlt(friendPasscodes);
        // A saved cafe name becomes the session; otherwise the session from step 10 restores its
        // state.
        if (player.getClockText() != null) {
          session = new GameLevel(player.getClockText(), 0);
        }
        session.restoreState(in);
        return true;
      } catch (IOException e) {
        return false;
      }
    }
    GameScreen.introPending = true;
    return false;
  }
  
  /**
   * Writes the data record in the order loadSavedData reads it. With no session the record is
   * saved empty.
   */
  private static void saveGameState() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      if (session != null) {
        if (session.isNamed()) {
          out.writeUTF(session.getName());
        } else {
          out.writeUTF("");
        }
        player.save(out);
        out.writeUTF(token);
        out.writeInt(cafeId);
        out.writeUTF(passcode);
        out.writeInt(loginType);
        out.writeInt(userCount);
        out.writeInt(loginMode);
        out.writeInt(bonusCount);
        out.writeBoolean(needsInventoryRefresh);
        out.writeBoolean(hasHotLink);
        out.writeBoolean(hotChanged);
        if (hasHotLink) {
          out.writeUTF(hotCode);
          out.writeBoolean(hotLink != null);
          if (hotLink != null) {
            out.writeUTF(hotLink);
            out.writeUTF(hotLinkLabel);
          }
        }
        out.writeInt(player.getMark());
        out.writeInt(player.getBonusTotal());
        out.writeBoolean(player.isDirty());
        out.writeInt(failCount);
        out.writeInt(totalScore);
        if (menuEntries != null) {
          out.writeInt(menuEntries.size());
          Enumeration keys = menuEntries.keys();
          while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Vector entry = (Vector)menuEntries.get(key);
            String name = (String)entry.elementAt(0);
            Integer value = (Integer)entry.elementAt(1);
            out.writeInt(key.intValue());
            out.writeUTF(name);
            out.writeInt(value.intValue());
          }
        } else {
          out.writeInt(0);
        }
        // Only cafes with a passcode are written, with their count first: names A and B with
        // passcodes p and null write 1, then A and p.
        if ((friendNames != null) && (friendNames.length > 0) && (friendPasscodes != null)) {
          int pairCount = 0;
          for (int i1 = 0; i1 < friendNames.length; i1++) {
            if (friendPasscodes[i1] != null) {
              pairCount++;
            }
          }
          out.writeInt(pairCount);
          for (int i1 = 0; i1 < friendNames.length; i1++) {
            if (friendPasscodes[i1] != null) {
              out.writeUTF(friendNames[i1]);
              out.writeUTF(friendPasscodes[i1]);
            }
          }
        } else {
          out.writeInt(0);
        }
        session.saveState(out);
      }
      Resources.saveRecord("data", bytes.toByteArray());
      return;
    } catch (IOException e) {
      return;
    }
  }
  
  /**
   * This draws the loader bar at a percentage capped at 100. startUp picks the plain start-up
   * bar on white. Otherwise the sprite bar is used, redrawn only when its frame changes after the
   * first paint, with the background and status text drawn only on that first paint.
   */
  private static void drawProgress(Graphics g, int percent, boolean startUp)
  {
    if (!paintedFrame) {
      Resources.forceRepaint();
    }
    if (percent > 100) {
      percent = 100;
    }
    if (!startUp) {
      if (!paintedFrame) {
        DialogScreen.fillGradient(g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 12285730, 10699793, 4);
      }
      if (loadingBar != null) {
        // Element 4 of frameData is the frame count, and the frame follows the percent: 10 frames
        // at 55 give frame 5, and at 100 frame 10 is capped to 9.
        short frameCount = loadingBar.frameData()[4];
        int frame = frameCount * percent / 100;
        if (frame >= frameCount) {
          frame = frameCount - 1;
        }
        if ((!paintedFrame) || (frame != loadingBar.getFrame())) {
          loadingBar.setFrame(frame);
          loadingBar.draw(g, Resources.displayWidth() >> 1, Resources.displayHeight() >> 1);
          if (!paintedFrame) {
            g.setColor(16777215);
            int textTop = (Resources.displayHeight() + loadingBar.getHeight() >> 1) + GameScreen.font.getHeight();
            GameScreen.font.drawString(g, statusText, Resources.displayWidth() >> 1, textTop, 17);
          }
        }
      }
    } else {
      // The start-up bar spans three fifths of the width: 240 wide gives 144 at left 48, and 50
      // percent fills 70 inside.
      int barWidth = Resources.displayWidth() * 3 / 5;
      int barLeft = Resources.displayWidth() - barWidth >> 1;
      Resources.displayHeight();
      int color = startUp ? 0 : 5578241;
      if (startUp) {
        g.setColor(16777215);
        g.fillRect(0, 0, Resources.displayWidth(), Resources.displayHeight());
      } else {
        DialogScreen.fillGradient(g, 0, 0, Resources.displayWidth(), Resources.displayHeight(), 12285730, 10699793, 4);
      }
      g.setColor(color);
      g.drawRect(barLeft, Resources.displayHeight() - 8 >> 1, barWidth, 8);
      g.setColor(color);
      g.fillRect(barLeft + 2, (Resources.displayHeight() - 8 >> 1) + 2, (barWidth - 4) * percent / 100, 5);
    }
    paintedFrame = true;
  }
  
  public static final String getPasscode()
  {
    return passcode;
  }
  
  public static final int getLoginType()
  {
    return loginType;
  }
  
  /**
   * Removes the fetched td tables from every leaderboard; dropList also forgets the list so screen
   * 36 fetches it again.
   */
  private static void clearTableCache(boolean dropList)
  {
    if (tableRows != null) {
      Enumeration rows = tableRows.elements();
      while (rows.hasMoreElements()) {
        Hashtable row;
        if ((row = (Hashtable)rows.nextElement()).containsKey("td")) {
          row.remove("td");
        }
      }
      if (dropList) {
        tableRows = null;
      }
    }
  }
  
  public static void requestRepaint() {
    repaintRequest = true;
  }
  
  /**
   * A state of 0 is success. Any other value shows error screen 44 unless a branch below
   * redirects it. Result 8 is handled per screen.
   */
  private void handleResponse(int state) {
    if (state == 0) {
      if ((responseData == null) && (request != null)) {
        responseData = request.getResponse();
      }
      // Screens 24, 42 and 43 keep the request because they still use it below.
      if ((currentScreen != 24) && (currentScreen != 42) && (currentScreen != 43)) {
        request = null;
      }
      switch (currentScreen) {
      // Upload success counts the upload, moves the bonus into the score and saves. It reads the
      // hot link on the first login and then applies the returned profile.
      case 20: 
        refreshFlag = true;
        userCount++;
        player.setScore(player.getScore() + player.getProgressWithBonusSum());
        player.setBonus(0);
        saveGameState();
        if (firstLoginFlag) {
          Hashtable hotData = (Hashtable)responseData.get("/" + Config.paths[11]);
          firstLoginFlag = false;
          hasHotLink = false;
          String oldHotCode = hotCode;
          // A returned hot code enables the link, and hotChanged compares it with the previous
          // code.
          if ((hotCode = (String)hotData.get("hotc")) != null) {
            hotLinkLabel = (String)hotData.get("hclabel");
            hotLink = (String)hotData.get("hclink");
            hasHotLink = true;
            hotChanged = !hotCode.equals(oldHotCode);
          }
        }
        applyProfileData((Hashtable)responseData.get("/" + Config.paths[6]));
        finishRequest();
        return;
      case 21: 
      case 22: 
      case 23: 
      case 28: 
        // Login stores the token, name and PIN, then loads the account on screen 30.
        if (responseData != null) {
          token = (String)responseData.get("tok");
          loginName = menuView.getChoices()[0];
          passcode = menuView.getChoices()[1];
          loginType = 3;
        }
        userCount = 1;
        setNextState(30);
        return;
      case 24: 
      {
        // A returned user name is shown in dialog 406 on error screen 44 with code 200, and
        // confirming there continues to screen 26. Otherwise screen 26 runs now.
        Hashtable account = (Hashtable)responseData.get("/" + Config.paths[0]);
        token = (String)account.get("tok");
        if (account.containsKey("un")) {
          String userName = (String)account.get("un");
          String message = Resources.format(Resources.text(414), new String[] { "" + userName });
          request.setState(8, 200);
          request.showDialog(406, message);
          player.setName(userName);
          setNextState(44);
        } else {
          request = null;
          loadRewardTable();
          setNextState(26);
        }
        saveGameState();
        return;
      }
      case 25: 
      case 26: 
        applyCafeData((Hashtable)responseData.get("/" + Config.paths[10]));
        return;
      case 27: 
      case 40: 
        // Merges score and tags from the server profile and marks the inventory for merging by the
        // profile request on screen 33.
        if (responseData != null) {
          loadRewardTable();
          Hashtable result = (Hashtable)responseData.get("/" + Config.paths[17]);
          Journey serverPlayer = new Journey(player.getName(), player.getGeneration(), false);
          Hashtable profile = (Hashtable)result.get("prof");
          serverPlayer.importFrom((Hashtable)profile.get("props"), (Vector)profile.get("inv"), true);
          serverPlayer.setClock(session);
          player.absorbScore(serverPlayer);
          player.mergeTags(serverPlayer);
          inventoryPending = true;
        }
        setNextState(33);
        return;
      case 29: 
        if (responseData != null) {
          String mode;
          // vm picks the check: ingame gives loginType 2 and menu screen 95, and outofband gives 1
          // and screen 94.
          if ((mode = getResponseValue("vm").toString()).equals("ingame")) {
            loginType = 2;
            menuView.setNextScreen(95);
          } else if (mode.equals("outofband")) {
            loginType = 1;
            menuView.setNextScreen(94);
          }
          saveGameState();
        }
        setNextState(3);
        return;
      case 30: 
        // Imports and locks the server profile and keeps the typed login name, then applies the
        // profile answer.
        if (responseData != null) {
          loadRewardTable();
          Hashtable result = (Hashtable)responseData.get("/" + Config.paths[3]);
          Hashtable profile = (Hashtable)result.get("prof");
          Hashtable props = (Hashtable)profile.get("props");
          Vector inventory = (Vector)profile.get("inv");
          player.importFrom(props, inventory, true);
          player.lock(true);
          if (loginName != null) {
            player.setName(loginName);
            loginName = null;
          }
        }
        applyProfileData((Hashtable)responseData.get("/" + Config.paths[6]));
        finishRequest();
        return;
      case 31: 
        return;
      case 32: 
      case 35: 
        applyCafeData(responseData);
        return;
      case 33: 
      case 41: 
        applyProfileData(responseData);
        // A guest without an error is signed in by going on to the upload on screen 20.
        if ((isGuest) && (!errorShown)) {
          setNextState(20);
          isGuest = false;
          return;
        }
        finishRequest();
        return;
      case 34: 
        if (responseData != null) {
          cafeId = ((Integer)getResponseValue("cafeid")).intValue();
          session.title = getResponseValue("passcode").toString();
        }
        applyProfileData(responseData);
        finishRequest();
        reloadTrigger = true;
        return;
      case 36: 
        // Builds the leaderboard list: each lb entry is keyed by its upper-case name, with its
        // position as the tableKeys key.
        if (responseData != null) {
          Vector boards = (Vector)getResponseValue("lb");
          tableRows = new Hashtable();
          tableKeys = new Hashtable();
          if (boards != null) {
            for (int i1 = 0; i1 < boards.size(); i1++) {
              Hashtable entry = (Hashtable)boards.elementAt(i1);
              Hashtable row;
              (row = new Hashtable()).put("nm", entry.get("nm"));
              row.put("tl", entry.get("tl"));
              row.put("gid", entry.get("gid"));
              String key = ((String)entry.get("nm")).toUpperCase();
              tableRows.put(key, row);
              tableKeys.put("" + i1, key);
            }
          }
        }
        menuView.showListing(tableRows, tableKeys);
        setNextState(3);
        menuView.setNextScreen(91);
        return;
      case 37: 
        if (responseData != null) {
          parseTables();
          return;
        }
        break;
      case 38: 
        loginType = 3;
        passcode = menuView.getChoices()[1];
        saveGameState();
        setNextState(3);
        menuView.buildResultScreen();
        menuView.setNextScreen(82);
        return;
      case 39: 
        if (responseData != null) {
          if (((Boolean)getResponseValue("val")).booleanValue()) {
            loginType = 3;
            menuView.setNextScreen(1001);
            passcode = getResponseValue("pin").toString();
            saveGameState();
          } else {
            menuView.setNextScreen(98);
          }
        }
        setNextState(3);
        menuView.buildResultScreen();
        menuView.setNextScreen(82);
        return;
      case 42: 
      case 43: 
        // On these screens returnCode is the outcome even on success: 0 means done, 1 means
        // credentials arrived, 2 finishes, and other values show the error screen.
        if (request.returnCode == 0) {
          setNextState(3);
          menuView.setNextScreen(1003);
        } else if (request.returnCode == 1) {
          menuView.getChoices()[0] = getResponseValue("un").toString();
          menuView.getChoices()[1] = getResponseValue("pin").toString();
          isGuest = false;
          player.setName(menuView.getChoices()[0]);
          passcode = menuView.getChoices()[1];
          saveGameState();
          GameScreen.introPending = false;
          setNextState(28);
        } else if (request.returnCode == 2) {
          finishRequest();
        } else {
          setNextState(44);
        }
        Config.baseUrl = null;
        if (nextScreen != 44) {
          request = null;
        }
        break;
      default: 
        break;
      }
      return;
    }
    // On failure screen 44 is set first; the branches below may replace it or change the request.
    setNextState(44);
    if (currentScreen == 20) {
      // Code 11 on an upload resets the count and sets errorShown.
      if (request.returnCode == 11) {
        userCount = 1;
        errorShown = true;
        saveGameState();
        return;
      }
      userCount++;
      saveGameState();
      return;
    }
    // State 8 on a table fetch is treated as success.
    if ((currentScreen == 37) && (state == 8)) {
      request.setState(0, 0);
      responseData = request.getResponse();
      parseTables();
      request = null;
      return;
    }
    // Codes 100 and 102 on a PIN check show dialog 458 with text 472.
    if ((currentScreen == 38) && ((request.returnCode == 100) || (request.returnCode == 102))) {
      request.setState(8, 102);
      request.showDialog(458, Resources.text(472));
      return;
    }
    if ((currentScreen == 30) && (state == 8)) {
      // Code 1950 on an account load starts a new game for a named session, opens menu screen 16
      // for an unlocked player, and otherwise goes to screen 26. Code 1208 moves to cafe screen
      // 32.
      if (request.returnCode == 1950) {
        if (session.isNamed()) {
          newGameRequested = true;
          setNextState(4);
          session = null;
        } else if (!player.isLocked()) {
          setNextState(3);
          menuView.setNextScreen(16);
        } else {
          loginName = null;
          setNextState(26);
        }
        request = null;
        return;
      }
      if (request.returnCode == 1208) {
        request.setState(0, 0);
        setNextState(32);
        GameScreen.enteredName = null;
        errorShown = false;
        isGuest = false;
        request = null;
        return;
      }
    } else if ((currentScreen == 40) && (state == 8)) {
      if (request.returnCode == 1950) {
        newGameRequested = true;
        setNextState(4);
        session = null;
        request = null;
        return;
      }
    } else if ((currentScreen == 32) && (state == 8)) {
      // An entered cafe name rejected with 1204 or 1205 is cleared and the intro is set pending.
      if ((GameScreen.enteredName != null) && ((request.returnCode == 1205) || (request.returnCode == 1204))) {
        GameScreen.enteredName = null;
        GameScreen.introPending = true;
        errorShown = false;
        return;
      }
    } else if ((currentScreen == 33) && (request.returnCode == 1208)) {
      setNextState(32);
      errorShown = false;
      isGuest = false;
      request = null;
    }
  }
  
  /**
   * Turns each returned table into a String[][] with the headers in row 0 and the values below,
   * stores it as td in the matching row, then shows the chosen table. For example 2 columns and 3
   * rows give a 4 by 2 grid.
   */
  private void parseTables() {
    Hashtable tables;
    if ((tables = (Hashtable)getResponseValue("tables")) != null) {
      Enumeration names = tables.keys();
      while (names.hasMoreElements()) {
        String tableName = (String)names.nextElement();
        Hashtable row = (Hashtable)tableRows.get(tableName.toUpperCase());
        Hashtable table = (Hashtable)tables.get(tableName);
        int cols = ((Integer)table.get("cols")).intValue();
        int rows = ((Integer)table.get("rows")).intValue();
        Vector columns = (Vector)table.get("table");
        String[][] cells = new String[rows + 1][cols];
        for (int i3 = 0; i3 < cols; i3++) {
          Hashtable column = (Hashtable)columns.elementAt(i3);
          Enumeration headers = column.keys();
          while (headers.hasMoreElements()) {
            String header = (String)headers.nextElement();
            cells[0][i3] = header;
            Object values = column.get(header);
            byte type;
            // Type 12 is a string array, type 8 an integer array.
            if ((type = HttpExchange.typeCodeOf(values)) == 12) {
              String[] strings = (String[])values;
              for (int i4 = 0; i4 < rows; i4++) {
                cells[i4 + 1][i3] = strings[i4];
              }
              continue;
            }
            if (type == 8) {
              Integer[] integers = (Integer[])values;
              for (int i4 = 0; i4 < rows; i4++) {
                cells[i4 + 1][i3] = "" + integers[i4];
              }
            }
          }
        }
        row.put("td", cells);
      }
    }
    menuView.showRanking(tableRows, (String)tableKeys.get(menuView.getChoices()[0]));
    setNextState(3);
    menuView.setNextScreen(92);
  }
  
  /**
   * Each cafe response clears enteredName. cafeid is read only when a response exists.
   */
  private void applyCafeData(Hashtable cafe) {
    GameScreen.enteredName = null;
    if (responseData != null) {
      cafeId = ((Integer)cafe.get("cafeid")).intValue();
    }
    applyProfileData(cafe);
    finishRequest();
  }
  
  /**
   * Replaces the prize table from the trophy list tro when one is present; desc holds the icon
   * index as decimal text, so "3" gives 3.
   */
  private static void loadRewardTable() {
    Hashtable trophies;
    Vector list;
    if ((list = (Vector)(trophies = (Hashtable)responseData.get("/" + Config.paths[12])).get("tro")) != null) {
      menuEntries = new Hashtable();
      for (int i1 = 0; i1 < list.size(); i1++) {
        Hashtable trophy;
        Integer tag = (Integer)(trophy = (Hashtable)list.elementAt(i1)).get("tag");
        String str = (String)trophy.get("name");
        Integer iconIndex = new Integer(Integer.parseInt((String)trophy.get("desc")));
        Vector entry;
        (entry = new Vector()).addElement(str);
        entry.addElement(iconIndex);
        menuEntries.put(tag, entry);
      }
    }
  }
}
