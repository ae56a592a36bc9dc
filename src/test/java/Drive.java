import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Helpers for the menu, trial and save tests: the current GameScreen dialog and its rows, a menu
 * row chosen with the keys, a launch of the game in a second JVM.
 */
final class Drive {

    private Drive() {
    }

    /** The dialog GameScreen shows (menu 74, options 78, ...). */
    static DialogScreen dialog() throws Exception {
        DialogScreen[] widgets = Emu.get(GameScreen.class, Emu.get(DCLonely.class, null, "menuView"), "widgets");
        return widgets[Emu.menuScreen()];
    }

    /** The item id of the dialog's focused row, -1 while GameScreen shows none. */
    static int focused() throws Exception {
        if (Emu.menuScreen() < 0) {
            return -1;
        }
        DialogScreen d = dialog();
        int[] values = Emu.get(DialogScreen.class, d, "itemValues");
        return values[(Integer) Emu.get(DialogScreen.class, d, "focusedIndex")];
    }

    /** Moves the focus down to the row with this item id (the focus moves as the key is handled). */
    static void focus(int item) throws Exception {
        for (int i = 0; i < 30 && focused() != item; i++) {
            Emu.key(Emu.DOWN);
        }
        assertEquals("the focused row's item", item, focused());
    }

    /** Chooses the row with this item id (fire) and waits for what it opens. */
    static void choose(int item, String what, Callable<Boolean> opened) throws Exception {
        focus(item);
        Emu.keyUntil(Emu.FIRE, what, opened);
    }

    /** The text a dialog shows in a row, its wrapped lines joined, "" for none. */
    static String text(DialogScreen d, int row) throws Exception {
        String[][] lines = Emu.get(DialogScreen.class, d, "itemLines");
        return lines[row] == null ? "" : String.join(" ", lines[row]);
    }

    /** A text without its line breaks (the game's "\n" and wrapping), to compare shown and source. */
    static String flat(String s) {
        return s.replace("\\n", "").replaceAll("\\s", "");
    }

    /** Removes the record stores of the launches with this id (target/home/.microemulator/ID). */
    static void clearStores(String id) throws Exception {
        Path dir = Paths.get("target/home/.microemulator", id);
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path p : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(p);
                }
            }
        }
    }

    /**
     * Runs main(args) of a test class in a second JVM with this one's class path (a launch of the
     * game of its own) and fails with its output unless it exits with 0; returns its output.
     */
    static String launch(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        for (String a : args) {
            cmd.add(a);
        }
        File out = File.createTempFile("launch", ".log", new File("target"));
        out.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(150, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        if (!ended) {
            fail("the other launch did not end:\n" + log);
        }
        assertEquals("the other launch failed:\n" + log, 0, p.exitValue());
        return log;
    }

    /** Runs a launch's steps and ends the JVM with 0, or prints what failed and ends with 1. */
    static void exitWith(Callable<Void> steps) {
        try {
            steps.call();
            System.out.flush();
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.out.flush();
            System.exit(1);
        }
    }
}
