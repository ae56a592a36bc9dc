/*
 * Starts the game without a record-store id and expects main-menu screen 74 after the intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        Emu.start(null);
        Emu.toMenu();
        assertEquals(74, Emu.menuScreen());
    }
}
