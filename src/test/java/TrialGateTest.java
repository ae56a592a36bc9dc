import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The trial gate (LicenseGate, app properties 10 buy link, 11 play time, 12 launches): two launches
 * with one record-store id, the first in a second JVM (main below), the second here.
 */
public class TrialGateTest {

    private static final String ID = "trial-gate";

    /** Launch 1 of 1: the remaining count, then the play time running out in a card game. */
    public static void main(String[] args) {
        Drive.exitWith(() -> {
            Emu.start(ID, "DCHOC-12: 1", "DCHOC-11: 2");
            LicenseGate gate = gate();
            Emu.waitFor("the trial page", () -> Emu.screen() == 56 && gate.currentPage != null);
            assertEquals(0, gate.state);
            String shown = Drive.flat(Drive.text(gate.currentPage, 1));
            assertTrue(shown, shown.endsWith(Drive.flat(Resources.format(Resources.text(195), new String[] {"1"}))));
            Emu.toMenu();

            // time outside the card games does not count
            Emu.run(2500);
            assertEquals(3, Emu.screen());

            Drive.choose(508, "a card game", () -> Emu.screen() == 9);
            long start = System.currentTimeMillis();
            Emu.waitFor("the trial page", () -> Emu.screen() == 56);
            assertTrue(System.currentTimeMillis() - start > 1500);
            // the game is dropped, and the page offers only Go (buy) and exit
            assertNull(Emu.get(DCLonely.class, null, "gameView"));
            assertNull(Emu.get(GameBase.class, null, "instance"));
            assertEquals(1, gate.state);
            Emu.waitFor("the page", () -> gate.currentPage != null);
            String text = Drive.flat(Drive.text(gate.currentPage, 1));
            assertEquals(Drive.flat(Resources.text(558) + Resources.text(196)), text);
            staysOnPage(gate);
            Emu.key(Emu.FIRE);
            exits(gate);
            return null;
        });
    }

    @Test
    public void launchesPastTheLimitStopAtAPageWhoseOnlyWayOutExits() throws Exception {
        Drive.clearStores(ID);
        Drive.launch(TrialGateTest.class);

        Emu.start(ID, "DCHOC-12: 1");
        LicenseGate gate = gate();
        Emu.waitFor("the trial page", () -> Emu.screen() == 56 && gate.currentPage != null);
        assertArrayEquals(new byte[] {2}, Resources.loadRecord("pc"));
        assertEquals(1, gate.state);
        assertEquals(Drive.flat(Resources.text(557) + Resources.text(196)), Drive.flat(Drive.text(gate.currentPage, 1)));
        staysOnPage(gate);
        assertNull(Emu.get(DCLonely.class, null, "menuView"));
        Emu.key(Emu.SOFT_RIGHT);
        exits(gate);
    }

    /** The game's gate (made at the first loader step; asking Resources earlier would make another). */
    private static LicenseGate gate() throws Exception {
        Emu.waitFor("the trial gate", () -> Emu.get(DCLonely.class, null, "liveAd") != null);
        return Emu.get(DCLonely.class, null, "liveAd");
    }

    /** Every key but Go (fire, 5, left soft key) and exit (right soft key) leaves the page up. */
    private static void staysOnPage(LicenseGate gate) throws Exception {
        Emu.key(Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, '0', '1', '3', '7', '9', '*', '#');
        Emu.run(500);
        assertEquals(56, Emu.screen());
        assertFalse(gate.expired);
        assertFalse(Emu.<Boolean>get(GameMidlet.class, GameMidlet.instance, "exiting"));
    }

    /** The MIDlet ends: GameMidlet's loop stops and notifyDestroyed hands the phone back. */
    private static void exits(LicenseGate gate) throws Exception {
        Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
        assertTrue(gate.expired);
        assertTrue(Emu.<Boolean>get(GameMidlet.class, GameMidlet.instance, "exiting"));
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
