import static org.junit.Assert.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The cafe and profile saved in "data" and continued at the next launch: launch 1 in a second JVM
 * (main below), launch 2 here, with one record-store id.
 */
public class SaveResumeTest {

    private static final String ID = "save-resume";

    /** Launch 1: a profile and cafe of its own, saved as a card game starts; prints the cafe's size. */
    public static void main(String[] args) {
        Drive.exitWith(() -> {
            Emu.start(ID);
            Emu.toMenu();
            DCLonely.player.setName("Ada");
            DCLonely.player.setScore(120);
            DCLonely.session.addProgress(345);
            Drive.choose(508, "a card game", () -> Emu.screen() == 9);
            System.out.println("cafe units=" + DCLonely.session.getUnitCount());
            return null;
        });
    }

    @Test
    public void theNextLaunchContinuesWithTheSavedCafeAndProfile() throws Exception {
        Drive.clearStores(ID);
        Matcher units = Pattern.compile("cafe units=(\\d+)").matcher(Drive.launch(SaveResumeTest.class));
        units.find();

        Emu.start(ID);
        Emu.toMenu();
        assertEquals("Ada", DCLonely.player.getName());
        assertEquals(120, DCLonely.player.getScore());
        assertEquals(345, DCLonely.session.getProgress());
        // the cafe's guests: a new cafe gets 2 to 6 at random
        assertEquals(Integer.parseInt(units.group(1)), DCLonely.session.getUnitCount());
    }
}
