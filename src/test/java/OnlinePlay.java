import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;

/**
 * Helpers for the online tests: a server on a free localhost port, the game started against it
 * (JAD line DCHOC-13), the GameScreen dialog shown, text typed on a text field's character grid,
 * a new character walked through the intro, a map button chosen, the request's state and dialog.
 */
final class OnlinePlay {

    private OnlinePlay() {
    }

    /** An HTTP server on localhost (a free port) with the handler at the path. */
    static HttpServer serve(String path, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /** Starts the game online against http://localhost:port/, in country DE, record stores in memory. */
    static void start(int port) throws Exception {
        Emu.start(null, "DCHOC-13: http://localhost:" + port + "/", "MIDlet-CountryCode: DE");
    }

    /** The dialog GameScreen shows. */
    static DialogScreen dialog() throws Exception {
        DialogScreen[] widgets = Emu.get(GameScreen.class, DCLonely.menuView, "widgets");
        return widgets[Emu.menuScreen()];
    }

    /** All the text a dialog shows, its wrapped lines joined by spaces. */
    static String text(DialogScreen d) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String[] lines : Emu.<String[][]>get(DialogScreen.class, d, "itemLines")) {
            if (lines != null) {
                s.append(String.join(" ", lines)).append(' ');
            }
        }
        return flat(s.toString());
    }

    /** The same text as the game's string, without its line breaks. */
    static String flat(String s) {
        return s.replace("\\n", " ").replaceAll("\\s+", " ").trim();
    }

    private static int focused(DialogScreen d) throws Exception {
        return Emu.<int[]>get(DialogScreen.class, d, "itemValues")[(Integer) Emu.get(DialogScreen.class, d, "focusedIndex")];
    }

    /** Moves the focus down to the row with this item id and chooses it (fire). */
    static void choose(int item, String what, Callable<Boolean> opened) throws Exception {
        DialogScreen d = dialog();
        if (focused(d) != item) {
            keyUntil(Emu.DOWN, "row " + item, () -> focused(d) == item);
        }
        keyUntil(Emu.FIRE, what, opened);
    }

    /** Presses a soft key until GameScreen shows the screen. */
    static void softUntil(int key, int screen) throws Exception {
        keyUntil(key, "menu screen " + screen, () -> Emu.screen() == 3 && Emu.menuScreen() == screen);
    }

    /**
     * Presses the key until the condition holds, waiting up to a wait (ms) after each press. Only
     * the press is sent: a release reaching GameScreen.onKey while an action takes its screen away
     * can end the emulator's event thread (a race in GameScreen.onKey).
     */
    private static void press(int code, String what, Callable<Boolean> done, int wait) throws Exception {
        for (int i = 0; i < 20; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            long end = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < end) {
                if (done.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        }
        fail("no " + what + " after key " + code + " (screen " + Emu.screen() + ", menu screen " + Emu.menuScreen() + ")");
    }

    /** Presses the key until the condition holds (a screen may take a few frames to take keys). */
    static void keyUntil(int code, String what, Callable<Boolean> done) throws Exception {
        press(code, what, done, 1000);
    }

    /**
     * Types the text into the shown dialog's text field being edited, as a player: the arrow keys
     * move the highlight on the character grid (up and down a grid row), fire types the character.
     * Then the left soft key (OK) ends the editing (on the name screen, it saves the name).
     */
    static void type(String text) throws Exception {
        DialogScreen d = dialog();
        Emu.waitFor("the text field to be edited", () -> d.isEditing());
        int field = Emu.get(DialogScreen.class, d, "focusedIndex");
        char[] chars = Emu.<char[][]>get(DialogScreen.class, null, "charSets")[Emu.<int[]>get(DialogScreen.class, d, "inputModes")[field]];
        // the grid's row length, known once the grid is painted
        Emu.waitFor("the character grid", () -> (Integer) Emu.get(DialogScreen.class, d, "gridCellSize") > 0);
        int columns = (Integer) Emu.get(DialogScreen.class, d, "gridCellSize") / Emu.<BitmapFont>get(DialogScreen.class, d, "itemFont").getHeight();
        for (char c : text.toCharArray()) {
            int target = new String(chars).indexOf(c);
            while (true) {
                int at = Emu.get(DialogScreen.class, d, "charIndex");
                if (at == target) {
                    break;
                }
                int key = target - at >= columns ? Emu.DOWN : at - target >= columns ? Emu.UP : target > at ? Emu.RIGHT : Emu.LEFT;
                press(key, "a move on the grid", () -> (Integer) Emu.get(DialogScreen.class, d, "charIndex") != at, 300);
            }
            int length = d.text(field).length();
            press(Emu.FIRE, "the character typed", () -> d.text(field).length() > length, 300);
        }
        int screen = Emu.menuScreen();
        keyUntil(Emu.SOFT_LEFT, "the end of the editing", () -> !d.isEditing() || Emu.menuScreen() != screen);
    }

    /**
     * From the main menu, a new player: the café intro, "New player", the character form, the
     * name typed, the notices after it, up to the café map.
     */
    static void newPlayer(String name) throws Exception {
        choose(1001, "the intro", () -> Emu.menuScreen() == 1003 || Emu.menuScreen() == 42);
        keyUntil(Emu.FIRE, "the welcome", () -> Emu.menuScreen() == 42);
        softUntil(Emu.SOFT_LEFT, 80);
        choose(16, "the character form", () -> Emu.menuScreen() == 16);
        softUntil(Emu.SOFT_RIGHT, 90);
        type(name);
        Emu.waitFor("the name saved", () -> Emu.menuScreen() != 90);
        keyUntil(Emu.FIRE, "the notice", () -> Emu.menuScreen() == 43);
        softUntil(Emu.SOFT_LEFT, 44);
        keyUntil(Emu.SOFT_LEFT, "the map", () -> Emu.screen() == 3 && Emu.menuScreen() == 1001);
    }

    /**
     * Back to the café map after the loader: the café fly-over (fire) and the notices on the way
     * (the new café, a greeting, a new star, the days away) are closed.
     */
    static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (Emu.screen() != 3 || Emu.menuScreen() != 1001) {
            if (System.currentTimeMillis() > end) {
                fail("not back on the map (screen " + Emu.screen() + ", menu screen " + Emu.menuScreen() + ")");
            }
            int shown = Emu.screen() == 3 ? Emu.menuScreen() : -1;
            int key = shown == 1005 ? Emu.FIRE : shown == 47 || shown == 102 ? Emu.SOFT_RIGHT : shown == 8 || shown == 21 || shown == 65 || shown == 103 ? Emu.SOFT_LEFT : 0;
            if (shown == 8 && Emu.<int[]>get(DialogScreen.class, dialog(), "softKeys")[1] == 14) {
                key = Emu.SOFT_RIGHT;
            }
            if (key != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                for (int i = 0; i < 50 && Emu.menuScreen() == shown; i++) {
                    Thread.sleep(20);
                }
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** On the café map, moves to the button and goes in (fire), until the condition holds. */
    static void mapButton(int button, String what, Callable<Boolean> opened) throws Exception {
        toMap();
        if ((Integer) Emu.get(GameScreen.class, DCLonely.menuView, "selectedButton") != button) {
            keyUntil(Emu.LEFT, "button " + button,
                    () -> (Integer) Emu.get(GameScreen.class, DCLonely.menuView, "selectedButton") == button);
        }
        keyUntil(Emu.FIRE, what, opened);
    }

    /**
     * From the map, My café, go online: the café question (76, 45 or 41) answered towards the new
     * account request (screen 24).
     */
    static void goOnline(int question) throws Exception {
        mapButton(3, "the café question", () -> Emu.menuScreen() == question);
        if (question != 41) {
            softUntil(question == 76 ? Emu.SOFT_RIGHT : Emu.SOFT_LEFT, 41);
        }
        keyUntil(Emu.SOFT_LEFT, "the request", () -> Emu.screen() == 24);
    }

    /** From the map, My café, My account (screen 82). */
    static void myAccount() throws Exception {
        mapButton(3, "my café", () -> Emu.menuScreen() == 68);
        choose(513, "my account", () -> Emu.menuScreen() == 82);
    }

    /** From My account, the phone number typed and sent: the validation request (screen 29). */
    static void validatePhone(String number) throws Exception {
        softUntil(Emu.SOFT_LEFT, 93);
        type(number);
        choose(510, "the request", () -> Emu.screen() == 29);
    }

    /** The request DCLonely runs (screens 20 to 44), or null. */
    static Config request() throws Exception {
        return Emu.get(DCLonely.class, null, "request");
    }

    /** The text of the request's result dialog. */
    static String shown(Config request) throws Exception {
        return text(Emu.get(Config.class, request, "dialog"));
    }
}
