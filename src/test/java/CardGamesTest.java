import org.junit.Test;

public class CardGamesTest {
    @Test
    public void explore() throws Exception {
        Emu.start(null);
        Emu.toMenu();
        for (int id = 65594; id <= 65606; id++) {
            java.io.DataInputStream dis = Resources.openStream(id);
            int n = dis.readByte();
            StringBuilder sb = new StringBuilder(id + ": " + n + " steps:");
            for (int i = 0; i < n; i++) {
                ScriptEntry e = new ScriptEntry(dis);
                sb.append(" [t" + e.type + (e.looping ? " L" : "") + " res " + e.resourceId + " piles " + (e.keys == null ? 0 : e.keys.length)
                    + (e.extraValues != null ? " extra " + e.extraValues.length : "") + (e.type == 3 ? " pv " + e.pivotX + "," + e.pivotY : "") + "]");
            }
            System.out.println(sb + " left " + dis.available());
        }
        System.out.println("GameScreen dialog " + Emu.get(GameMenuScreen.class, Emu.get(GameBase.class, null, "instance"), "dialog"));
        for (int i = 13; i <= 21; i++) System.out.println(i + " " + Resources.text(i));
        for (int i = 39; i <= 48; i++) System.out.println(i + " " + Resources.text(i));
        System.out.println("49-60: " + Resources.text(49) + "|" + Resources.text(50) + "|" + Resources.text(51)+ "|" + Resources.text(52)+ "|" + Resources.text(53) + "|" + Resources.text(58));
    }
}
