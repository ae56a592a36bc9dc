/*
 * Holds one MIDP Font and draws strings with it: drawText sets that font on the Graphics before
 * each drawString.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontDrawer {
    Font font;

    public FontDrawer(Font font) {
        this.font = font;
    }

    public final void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(str, x, y, anchor);
    }
}
