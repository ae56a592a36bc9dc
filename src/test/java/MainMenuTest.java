import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs (GameScreen screen 74 and DCLonely's screens behind it) in one game: each
 * test starts and ends on the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        Emu.start(null);
        Emu.toMenu();
    }

    /** Each test starts on the menu (after a failed one, back is pressed until it shows). */
    @Before
    public void onMenu() throws Exception {
        if (Emu.screen() != 3 || Emu.menuScreen() != 74) {
            backToMenu();
        }
    }

    private static void backToMenu() throws Exception {
        Emu.keyUntil(Emu.SOFT_RIGHT, "the menu", () -> Emu.screen() == 3 && Emu.menuScreen() == 74);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndCloseToTheMenu() throws Exception {
        Drive.choose(75, "help", () -> Emu.menuScreen() == 75);
        // help rows (item = the page's screen) and the text each page shows; offline texts
        int[][] pages = {{26, 9}, {27, 11}, {23, 359}};
        for (int[] page : pages) {
            Drive.choose(page[0], "help page " + page[0], () -> Emu.menuScreen() == page[0]);
            assertEquals(Drive.flat(Resources.text(page[1])), Drive.flat(Drive.text(Drive.dialog(), 0)));
            Emu.keyUntil(Emu.SOFT_RIGHT, "help", () -> Emu.menuScreen() == 75);
        }
        backToMenu();

        Drive.choose(17, "about", () -> Emu.menuScreen() == 17);
        // the trial build's about text names the trial
        String about = Resources.format(Resources.text(305), new String[] {"\\n" + Resources.text(548)});
        assertEquals(Drive.flat(about), Drive.flat(Drive.text(Drive.dialog(), 0)));
        assertEquals(Drive.flat(Resources.text(306)), Drive.flat(Drive.text(Drive.dialog(), 2)));
        backToMenu();
    }

    @Test
    public void linksPageOpensEachLinkOrTheNoLinkPageAndBackLeaves() throws Exception {
        // property 5: two links and an empty third entry
        String[] links = Resources.getProperty(5).split("!\\.!", -1);
        Drive.choose(507, "the links page", () -> Emu.screen() == 12);
        for (int page = 0; page < 2; page++) {
            final int p = page;
            Emu.waitFor("link page " + page, () -> (Integer) Emu.get(LinkMenu.class, null, "currentPage") == p);
            // Go: the headless phone refuses the request, so the page stays
            Emu.keyUntil(Emu.FIRE, "the link of page " + page, () -> String.valueOf(Emu.<String>get(LinkMenu.class, null, "linkUrl")).startsWith(links[p] + "&aid="));
            String url = Emu.get(LinkMenu.class, null, "linkUrl");
            assertTrue(url, url.endsWith("&car=0&lng=en"));
            assertFalse(Emu.<Boolean>get(GameMidlet.class, GameMidlet.instance, "exiting"));
            Emu.keyUntil(Emu.RIGHT, "the next page", () -> (Integer) Emu.get(LinkMenu.class, null, "currentPage") == p + 1);
        }
        // the third entry is empty: Go shows the no-link page (4), whose back returns to page 2
        Emu.keyUntil(Emu.FIRE, "the no-link page", () -> (Integer) Emu.get(LinkMenu.class, null, "currentPage") == 4);
        Emu.keyUntil(Emu.SOFT_RIGHT, "link page 2", () -> (Integer) Emu.get(LinkMenu.class, null, "currentPage") == 2);
        backToMenu();
    }

    @Test
    public void newGameDeletesTheSavedGameAndStartsAFreshCafe() throws Exception {
        // a game to lose: the cafe and profile in "data", the card games' records
        GameLevel cafe = DCLonely.session;
        cafe.addProgress(500);
        DCLonely.player.setName("Ada");
        Emu.call(DCLonely.class, null, "saveGameState", new Class<?>[0]);
        Resources.saveRecord("GAME_SAVE", new byte[] {1});
        Resources.saveRecord("GAME_SETS", new byte[] {1});

        Drive.choose(78, "options", () -> Emu.menuScreen() == 78);
        Drive.choose(37, "the new game question", () -> Emu.menuScreen() == 37);
        assertEquals(Drive.flat(Resources.text(209)), Drive.flat(Drive.text(Drive.dialog(), 0)));
        Emu.keyUntil(Emu.FIRE, "the loader", () -> Emu.screen() == 4);
        Emu.waitFor("the menu", () -> Emu.screen() == 3 && Emu.menuScreen() == 74);

        assertNull(Resources.loadRecord("data"));
        assertNull(Resources.loadRecord("GAME_SAVE"));
        assertNull(Resources.loadRecord("GAME_SETS"));
        assertNotSame(cafe, DCLonely.session);
        assertEquals(0, DCLonely.session.getProgress());
        assertEquals("", DCLonely.player.getName());
    }

    @Test
    public void optionsSetTheSoundLevelAndTheCardBack() throws Exception {
        Drive.choose(78, "options", () -> Emu.menuScreen() == 78);
        // the start's sound question was answered no; the slider (item 102) is focused first
        assertEquals(0, Resources.getMusicEnabled());
        Drive.focus(102);
        Emu.keyUntil(Emu.RIGHT, "sound level 1", () -> Resources.getMusicEnabled() == 1);
        assertEquals(1, (int) Emu.<Integer>get(Resources.class, null, "effectsEnabled"));

        // the card back row (item 0, row 9) cycles the two unlocked backs, the third stays locked
        String[] names = Screen.loadNames();
        assertEquals(0, Screen.variant);
        Drive.focus(0);
        for (int expected : new int[] {1, 0, 1}) {
            int before = Screen.variant;
            Emu.keyUntil(Emu.FIRE, "another card back", () -> Screen.variant != before);
            assertEquals(expected, Screen.variant);
            assertEquals(Resources.format(Resources.text(60), new String[] {names[expected]}), Drive.text(Drive.dialog(), 9));
        }

        // back to the menu saves both: "set" holds the sound level, GAME_SETS the card back
        backToMenu();
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(Resources.loadRecord("set"))).readInt());
        // GameMenuScreen.saveGame: 13 shorts, then the card back byte
        assertEquals(1, Resources.loadRecord("GAME_SETS")[26]);
    }

    @Test
    public void tellAFriendSendsTheMessageToTheNumberTyped() throws Exception {
        File sms = File.createTempFile("sms", ".txt", new File("target"));
        sms.delete();
        sms.deleteOnExit();
        System.setProperty("sms.file", sms.getPath());
        int sent = Emu.get(DCLonely.class, null, "failCount");

        Drive.choose(502, "the tell-a-friend page", () -> Emu.screen() == 11);
        Display display = Display.getDisplay(GameMidlet.instance);
        Emu.keyUntil(Emu.FIRE, "the number form", () -> display.getCurrent() instanceof Form);
        // send with no number: the game asks for one, then shows the form again
        command((Form) display.getCurrent(), Resources.text(176));
        Emu.waitFor("the no-number page", () -> Drive.flat(Resources.text(190)).equals(smsPage()));
        Emu.keyUntil(Emu.FIRE, "the number form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString("0612345678");
        command(form, Resources.text(176));
        Emu.waitFor("the sent page", () -> Drive.flat(Resources.text(189)).equals(smsPage()));

        String[] message = new String(Files.readAllBytes(sms.toPath()), "UTF-8").trim().split("\t");
        assertEquals("0612345678", message[1]);
        assertEquals(Resources.text(432), message[2]);
        Emu.keyUntil(Emu.FIRE, "the menu", () -> Emu.screen() == 3);
        Emu.waitFor("the menu", () -> Emu.menuScreen() == 74);
        assertEquals(sent + 1, (int) Emu.<Integer>get(DCLonely.class, null, "failCount"));
    }

    /** The text of SmsMenu's page on show (Drive.flat), null while the form is up. */
    private static String smsPage() throws Exception {
        DialogScreen page = Emu.get(SmsMenu.class, null, "currentMenu");
        return page == null ? null : Drive.flat(Drive.text(page, 0));
    }

    /** Presses the form's command with this label, as the phone delivers it. */
    private static void command(Form form, String label) throws Exception {
        Vector<?> commands = Emu.call(Displayable.class, form, "getCommands", new Class<?>[0]);
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
