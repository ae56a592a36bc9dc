import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator (its headless host) inside the test JVM, one game a
 * JVM (surefire forks a JVM for each test class), and drives it with key presses as a player would.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emu() {
    }

    /**
     * Starts the game with the JAD target/DCLonely.jad plus the given lines (e.g. "DCHOC-12: 1"),
     * with record stores kept in files under target/home/.microemulator/ID (ID null: in memory),
     * on the player's 360x640 display (as the play command starts it).
     */
    static void start(String id, String... jadLines) throws Exception {
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("target/DCLonely.jad")), "UTF-8").trim()).append('\n');
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("game", ".jad", new File("target"));
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write(jad.toString());
        }
        System.setProperty("user.home", new File("target/home").getAbsolutePath());
        if (id == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "--device", "dclonely/device.xml", "--propertiesjad", file.getPath(), "DCLonely"});
        } else {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "--device", "dclonely/device.xml", "--rms", "file", "--id", id, "--propertiesjad", file.getPath(), "DCLonely"});
        }
        waitFor("the game to start", () -> GameMidlet.instance != null);
    }

    /** Waits until the condition holds, failing after 30 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the game run for ms milliseconds. */
    static void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(150);
        }
    }

    /** Presses the key until the condition holds (a screen may take a few frames to take keys). */
    static void keyUntil(int code, String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20; i++) {
            key(code);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        }
        fail("no " + what + " after key " + code + " (screen " + screen() + ")");
    }

    /** DCLonely's current screen. */
    static int screen() throws Exception {
        return (Integer) get(DCLonely.class, null, "currentScreen");
    }

    /** Reads a field, private or not, of an object (or a static one when o is null). */
    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a method, private or not. */
    @SuppressWarnings("unchecked")
    static <T> T call(Class<?> c, Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return (T) m.invoke(o, args);
    }

    /**
     * From a first start to the main menu: the trial page (OK), the sound question (No), the
     * splash and title (a key each), then the main loader.
     */
    static void toMenu() throws Exception {
        waitFor("the trial page", () -> screen() == 56);
        keyUntil(FIRE, "sound question", () -> screen() == 5);
        keyUntil(SOFT_RIGHT, "splash", () -> screen() == 1);
        keyUntil(FIRE, "title", () -> screen() == 2);
        keyUntil(FIRE, "loader", () -> screen() != 2);
        waitFor("the menu", () -> screen() == 3 && menuScreen() == 74);
    }

    /** GameScreen's current screen id (74 main menu, 1001 the cafe map, ...). */
    static int menuScreen() throws Exception {
        GameScreen view = get(DCLonely.class, null, "menuView");
        return view == null ? -1 : (Integer) get(GameScreen.class, view, "screenId");
    }
}
