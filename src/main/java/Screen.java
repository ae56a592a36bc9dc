/*
 * Holds static drawing and animation state shared by the game screens. init must run before the
 * queue, entry and text methods, since it creates the buffer, entries, queue, lines and stats.
 * Card and pile drawing cuts sprite sheets by clipping to one cell and shifting the image by that
 * cell's row or column. Messages enter queue through enqueueLines, and updateTexts starts one at a
 * time into texts and stats. advanceTrack then moves each line's 16.16 fixed-point position in
 * 25-unit ticks until it drops below the display, which lets the next message start.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
    /**
     * The mask makes the first seed non-negative; nextRandom replaces it on every call.
     */
    private static int seed = new Random ().nextInt () & 0x7fffffff;
    /**
     * Unit direction per layout mode, paired with DY: 0 up, 1 right, 2 down, 3 left, and 4 and 5
     * up again; offsets along a pile are multiplied by these.
     */
    public static final int DX[] = { 0, 1, 0, -1, 0, 0 };
    public static final int DY[] = { -1, 0, 1, 0, -1, -1 };
    /**
     * Index matches the images slot; slots 2 and 3 hold -1, so loadImage leaves them null.
     */
    private static int frameIds[] = { 65548, 65549, -1, -1, 65550, 65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558,
            65559, 65560, 65561, 65562, 65563, 65564 };
    /**
     * One row per variant: columns 0 to 4 are image ids loaded into images2 by loadVariantImage,
     * and column 5 is a text id read by loadNames.
     */
    private static int tileIds[][] = {
            { 65565, 65566, 65567, 65568, 65569, 61 },
            { 65570, 65571, 65572, 65573, 65574, 62 },
            { 65575, 65576, 65577, 65578, 65579, 63 } };
    public static final int pathIndices[] = { -1, 65536, 65537, 65538, -1, 65539, 65540 };
    /**
     * Set in the static block at the end, to the number of sound slots in pathIndices.
     */
    public static final int modCount;
    public static boolean enabled = true;
    public static boolean setupPhase; // true from the deal in playGame until beginDrag; not read
    /**
     * A working copy of one line's eight stats, so drawTexts can advance it per letter without
     * changing the stored state.
     */
    private static int scratch[] = new int[8];
    private static BitmapFont fonts[];
    /**
     * Only updateTileSize(true) sets tileSize and tileRows; drawSparks depends on both.
     */
    public static int tileSize;
    private static int tileRows;
    public static String names[];
    /**
     * Each element is an Object[2] of a CardPile and an int[10], built by addEntry.
     */
    public static Vector entries;
    public static Vector queue;
    private static String texts[];
    /**
     * Start time of the message being shown; 0 means none is running.
     */
    private static int timer;
    /**
     * Three rows, one per message line, so a queued message can hold at most three lines: [0] and
     * [1] are x and y in 16.16, [2] and [3] their velocities, [4] simulated time, [5] start delay,
     * [6] time when falling starts, and [7] target y.
     */
    private static int stats[][];
    private static Vector lines;
    public static String lineArray[];

    /**
     * Linear congruential step modulo 714025. The first product can overflow and leave a negative
     * seed, but once reduced it stays within ±714024, so later products fit in an int. abs keeps
     * the result between 0 and bound - 1; a zero bound throws ArithmeticException.
     */
    public static int nextRandom (int bound) {
        return abs (seed = (seed * 1366 + 150889) % 714025) % bound;
    }

    static Image images[] = new Image[19];
    private static Image images2[] = new Image[5];
    public static Image buffer;
    /**
     * Selects the tileIds row, 0 to 2, used by loadVariantImage.
     */
    public static int variant = 0;

    public static final int min (int a, int b) {
        return a < b ? a : b;
    }

    public static final int max (int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs (int a) {
        return a >= 0 ? a : -a;
    }

    public static int bitCount (int n) {
        int count = 0;
        // Tests the lowest bit, then shifts; for example 11 (binary 1011) counts 3.
        for (int v = n; v != 0; v >>= 1) {
            if ((v & 0x1) == 0x1)
                count++;
        }
        return count;
    }

    private static int mulFixed (int a, int b) {
        // Multiplies two 16.16 values by dropping 8 fraction bits from each, so the product stays
        // 16.16 at lower precision: 32768 (0.5) times 131072 (2.0) gives 128 × 512 = 65536 (1.0).
        return (a >> 8) * (b >> 8);
    }

    public static final int fixedToInt (int value) {
        // Shifts the magnitude, so it truncates toward zero: -98304 (-1.5) gives -1, where a plain
        // shift would give -2.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    public static final int intToFixed (int value) {
        // Integers beyond ±32767 overflow the 16.16 range.
        return value < 0 ? -(-value << 16) : value << 16;
    }

    public static final void init () {
        // Fonts and the buffer are created only on the first call, so the buffer keeps the display
        // size from that call. Each call clears the buffer to black, empties entries and replaces
        // the queue, stats and lines.
        if (fonts == null) {
            fonts = new BitmapFont[2];
            fonts[0] = GameScreen.dialogFont;
            fonts[1] = GameScreen.font;
        }
        // With false this leaves tileSize and tileRows unchanged.
        updateTileSize (false);
        int w = Resources.displayWidth ();
        int h = Resources.displayHeight ();
        if (buffer == null)
            buffer = Image.createImage (w, h);
        Graphics g = buffer.getGraphics ();
        g.setColor (0);
        g.fillRect (0, 0, w, h);
        if (entries == null)
            entries = new Vector ();
        else
            entries.removeAllElements ();
        queue = new Vector ();
        timer = 0;
        stats = new int[3][8];
        lines = new Vector ();
    }

    public static final void updateTileSize (boolean forced) {
        // Needs sprite 15 loaded; its frames are squares stacked vertically, so tileRows is height
        // divided by width.
        if (forced && images[15] != null) {
            tileSize = images[15].getWidth ();
            tileRows = images[15].getHeight () / tileSize;
        }
    }

    public static final void clearLevelImages () {
        // Only slots 8 to 18 are cleared, so loadImage fetches them again and slots 0 to 7 stay
        // loaded.
        for (int i = 8; i < 19; i++)
            images[i] = null;
    }

    public static final void loadImage (int imageIndex) {
        int id = frameIds[imageIndex];
        // Fetches only into an empty slot, so a loaded image is never replaced here.
        if (images[imageIndex] == null) {
            if (id == -1)
                return;
            images[imageIndex] = Resources.getImage (id);
        }
    }

    public static final void loadVariantImage (int variantIndex) {
        // No null check, so every call fetches again from the current variant's row.
        int id = tileIds[variant][variantIndex];
        if (id != -1)
            images2[variantIndex] = Resources.getImage (id);
    }

    public static final String[] loadNames () {
        // Cached after the first call, so changing the texts later has no effect on names.
        if (names == null) {
            names = new String[3];
            for (int i = 0; i < names.length; i++)
                names[i] = Resources.text (tileIds[i][5]);
        }
        return names;
    }

    public static final Image getBuffer () {
        return buffer;
    }

    private static final void drawItem (Graphics g, int x, int y, int h, int card, boolean inPlay) {
        // Rank is in the low 4 bits and suit in bits 4 and 5: 0x2B gives rank 11, suit 2.
        int rank = card & 0xf;
        int suit = (card & 0x30) >> 4;
        // 0 means full 64-pixel height; otherwise only the visible strip of an overlapped card is
        // drawn, up to 64.
        if (h == 0)
            h = 64;
        else
            h = min (h, 64);
        Image faceImg, capImg, bodyImg;
        if (inPlay) {
            faceImg = images[10];
            capImg = images[13];
            bodyImg = images2[3];
        } else {
            faceImg = images[9];
            capImg = images[12];
            bodyImg = images2[2];
        }
        // Ranks 11 and up take only an 18-pixel top from the face sheet; the rest comes from
        // bodyImg, where each rank from 11 has a 46-pixel row, so rank 12 shifts it up 46.
        if (rank >= 11) {
            int capHeight = 18;
            g.setClip (x, y, 40, min (h, capHeight));
            // The face sheet has one 64-pixel row per suit.
            g.drawImage (faceImg, x, y - (suit << 6), 0);
            if (h > capHeight) {
                g.setClip (x, y + capHeight, 40, h - capHeight);
                g.drawImage (bodyImg, x, y + capHeight - 46 * (rank - 11), 0);
            }
        } else {
            g.setClip (x, y, 40, h);
            g.drawImage (faceImg, x, y - (suit << 6), 0);
        }
        // The 12-pixel corner index is drawn only if more than 4 pixels show; its column is rank -
        // 1 and its row is the low bit of the suit.
        if (h > 4) {
            g.setClip (x + 4, y + 4, 12, min (h - 4, 12));
            int half = suit & 0x1;
            g.drawImage (capImg, x + 4 - (rank - 1) * 12, y + 4 - half * 12, 0);
        }
    }

    private static void drawStack (Graphics g, int x, int y, int h, int type, boolean inPlay) {
        g.setClip (x, y, 40, h == 0 ? 64 : h);
        // Type 6 is drawn from images2, slot 1 when inPlay; other types pick a 64-pixel row of
        // images[6] or images[7].
        if (type == 6) {
            if (inPlay)
                g.drawImage (images2[1], x, y, 0);
            else
                g.drawImage (images2[0], x, y, 0);
        } else {
            int srcY = type << 6;
            g.drawImage (inPlay ? images[6] : images[7], x, y - srcY, 0);
        }
    }

    public static final void drawTrack (Graphics g, int x, int y, int card, int progress, boolean reverse,
            boolean inPlay) {
        // progress is a 16.16 fraction clamped to 1.0; reverse mirrors it, so a clamped 65536
        // becomes -1 and shows the first phase.
        if (progress > 65536)
            progress = 65536;
        if (reverse)
            progress = 65535 - progress;
        // 3 × progress - 0.5 splits the flip into bands: 10000 gives t -2768 and phase -1 (sheet
        // images2[0]), 32768 gives t 65536 and phase 1, and 65536 gives t 163840 and phase 2 (card
        // face). Phases 0 and 1 draw 68-pixel frames raised 2 pixels over a narrowed shadow block.
        int t = progress * 3 - 32768;
        int phase = t < 0 ? -1 : fixedToInt (t);
        if (phase == -1) {
            drawBlock (g, x, y, 0, false);
            g.setClip (x, y, 40, 64);
            g.drawImage (images2[0], x, y, 0);
        } else if (phase == 2) {
            drawBlock (g, x, y, 0, false);
            g.setClip (x, y, 40, 64);
            drawItem (g, x, y, 0, card, false);
        } else {
            int offset = 2;
            drawBlock (g, x, y, 0, true);
            y -= offset;
            int stepH = 68;
            int srcY = phase * stepH;
            g.setClip (x, y, 40, stepH);
            // Past the halfway point the frames come from images[11], one row lower, so phase 1
            // uses its top frame.
            if (progress > 32768)
                srcY -= stepH;
            g.drawImage (progress > 32768 ? images[11] : images2[4], x, y - srcY, 0);
        }
    }

    static void drawBlock (Graphics g, int x, int y, int h, boolean shadow) {
        int shadowOffset = 6;
        // The shadow sits 6 pixels right of and below the card.
        x += shadowOffset;
        y += shadowOffset;
        // A full-height block uses sprite 18 when loaded, second 64-pixel frame for a shadow;
        // otherwise it is drawn as a black rectangle with cut corners, 64 + h tall, narrowed to 24
        // wide and moved in 8 for a shadow.
        if (h == 0 && images[18] != null) {
            g.setClip (x, y, 40, 64);
            if (shadow)
                g.drawImage (images[18], x, y - 64, 0);
            else
                g.drawImage (images[18], x, y, 0);
        } else {
            g.setColor (0);
            int w = 40;
            if (shadow) {
                x += 8;
                w = 24;
            }
            int totalH = 64 + h;
            g.setClip (x, y, 40, totalH);
            g.fillRect (x, y + 2, w, totalH - 4);
            g.fillRect (x + 2, y, w - 4, 2);
            g.fillRect (x + 2, y + totalH - 2, w - 4, 2);
        }
    }

    public static final void drawPath (Graphics g, int x, int y, CardPile path, int layout, int icon, boolean inPlay,
            boolean highlighted) {
        if (path.count > 0) {
            // Layouts 0 to 3 fan every card along DX and DY; 4 and 5 draw only the top card; other
            // layouts draw nothing.
            switch (layout) {
                case 0:
                case 1:
                case 2:
                case 3:
                    int faceup = path.moveLimit;
                    int count = path.count;
                    for (int i = 0; i < count; i++) {
                        int off = path.offsetAt (i);
                        int cx = x + DX[layout] * off;
                        int cy = y + DY[layout] * off;
                        int visible = 0;
                        // Only in layout 2 is each card below the top clipped to the gap to the
                        // next card plus 2, so the covered part is not drawn.
                        if (i < count - 1 && layout == 2)
                            visible = path.offsetAt (i + 1) - off + 2;
                        // Cards below moveLimit are drawn as backs.
                        if (i < faceup)
                            drawStack (g, cx, cy, visible, 6, inPlay);
                        else
                            drawItem (g, cx, cy, visible, path.cards[i], inPlay);
                    }
                    break;
                case 4:
                case 5:
                    // Layouts 4 and 5 lift the top card by positionAt(-1); layout 5, or a pile
                    // with every card below moveLimit, shows a back.
                    int derivedH = path.positionAt (-1);
                    if (layout != 5 && path.moveLimit != path.count)
                        drawItem (g, x, y - derivedH, 0, path.topCard (), inPlay);
                    else
                        drawStack (g, x, y - derivedH, 0, 6, inPlay);
                    // With a lift above 0, a strip of images[4], or images[5] for a locked pile,
                    // fills the depth below the card.
                    if (derivedH > 0) {
                        int areaY = path.y + 64;
                        g.setClip (path.x, areaY - derivedH - 4, 40, derivedH + 4);
                        g.drawImage (images[path.locked ? 5 : 4], path.x, areaY - 12, 0);
                    }
                    break;
            }
        } else if (icon >= 0)
            drawStack (g, x, y, 0, icon, inPlay || !highlighted);
    }

    public static final void drawMarker (Graphics g, int x, int y, int level) {
        // Marker frames are 30 by 38 pixels, side by side by level.
        g.setClip (x, y, 30, 38);
        g.drawImage (images[14], x - level * 30, y, 0);
    }

    public static final void drawTrackAt (Graphics g, CardPile path, boolean inPlay) {
        // The pile's locked flag goes in as drawPath's inPlay, and this method's inPlay as
        // highlighted.
        drawPath (g, path.x, path.y, path, path.layoutMode, path.faceIndex, path.locked, inPlay);
    }

    public static final void drawSelector (Graphics g, CardPile src, int count) {
        int size = 12;
        int margin = 2;
        int sx = src.x + 14;
        // The box sits at a fixed offset of (14, 26) from the pile; count picks the 12-pixel index
        // column count - 1.
        int sy = src.y + max (26, 18);
        g.setClip (sx - 5, sy - 5, 22, 22);
        g.setColor (16777215);
        g.fillRect (sx - 1, sy - 1, 14, 14);
        g.setColor (11184810);
        g.drawRect (sx - margin, sy - margin, 15, 15);
        g.setClip (sx, sy, size, size);
        g.drawImage (images[12], sx - (count - 1) * size, sy, 0);
    }

    public static final void drawHeader (Graphics g, int x, int y, boolean highlighted) {
        int seg = 14;
        // The header sheet has 14-pixel cells; highlighted picks the second.
        int src = 0;
        if (highlighted)
            src += seg;
        g.setClip (x, y, seg, 22);
        g.drawImage (images[0], x - src, y, 0);
    }

    public static final void drawFooter (Graphics g, int x, int y) {
        g.drawImage (images[8], x, y, 0);
    }

    public static final void drawCenteredImage (Graphics g, Image img, int fx, int fy) {
        if (img != null) {
            // fx and fy are 16.16 fractions of the display: fx 32768 on a 240-pixel width gives
            // 120, and the image is centred there.
            int dx = fixedToInt (fx * Resources.displayWidth ());
            int dy = fixedToInt (fy * Resources.displayHeight ());
            g.drawImage (img, dx - img.getWidth () / 2, dy - img.getHeight () / 2, 0);
        }
    }

    public static final void drawCentered (Graphics g, String text) {
        g.setClip (0, 0, Resources.displayWidth (), Resources.displayHeight ());
        int lineH = Resources.displayWidth ();
        int textW = fontWidth (text, 1);
        // Position depends only on display size: for width 240, 2 × 240 / 11 = 43, /2 = 21, -20 =
        // 1; y is a sixth of the height plus 8.
        int x = 2 * lineH / 11 / 2 - 20;
        int y = Resources.displayHeight () / 6 + 8;
        drawFontText (g, text, x, y, 1);
    }

    public static final int fontHeight (int index) {
        // Uses fonts[1] whatever index is given.
        return fonts[1].getHeight ();
    }

    public static final void drawFontText (Graphics g, String text, int x, int y, int anchor) {
        // Draws with fonts[1] and anchor 20, which is Graphics.TOP | Graphics.LEFT.
        fonts[1].drawString (g, text, x, y, 20);
    }

    public static final int fontWidth (String text, int index) {
        return fonts[index].stringWidth (text);
    }

    public static final void drawBackground (Graphics g) {
        int w = Resources.displayWidth ();
        int h = Resources.displayHeight ();
        int tileW = images[1].getWidth ();
        // Sheet images[1] has a 122-pixel top section, a 194-pixel centre and a 94-pixel bottom
        // section; the centre is placed mid-screen, the top repeated upward and the bottom
        // repeated downward. For height 320, midY is 63, one top tile covers -59 to 63 and one
        // bottom tile starts at 257.
        int centerH = 194;
        int midY = (h - centerH) / 2;
        for (int x = 0; x < w; x += tileW) {
            int capH = 122, bodyH = 94;
            g.setClip (x, midY, tileW, centerH);
            g.drawImage (images[1], x, midY - capH, 0);
            int y = midY;
            while (y > 0) {
                y -= capH;
                g.setClip (x, y, tileW, capH);
                g.drawImage (images[1], x, y, 0);
            }
            for (y = midY + centerH; y < h; y += bodyH) {
                g.setClip (x, y, tileW, bodyH);
                g.drawImage (images[1], x, y - capH - centerH, 0);
            }
        }
        g.setClip (0, 0, w, h);
    }

    public static final void fillRectColor (Graphics g, int x, int y, int w, int h, int color) {
        g.setColor (color);
        // Clip is reset first so an earlier clip cannot cut the fill or the frame drawn by
        // GameBase.drawFrame.
        g.setClip (0, 0, Resources.displayWidth (), Resources.displayHeight ());
        g.fillRect (x, y, w, h);
        GameBase.drawFrame (g, x, y, w, h, 0);
    }

    public static final void drawSparks (Graphics g, int area[], int time, int seed) {
        int dotSize = tileSize;
        int rangeW = area[2] - dotSize;
        int rangeH = area[3] - dotSize;
        // A spark is born every step time units, fewer for larger areas; area width and height
        // must exceed tileSize, since equal sizes make a modulo below divide by zero.
        int step = max (1, 120000 / ((rangeW + dotSize * 3) * (rangeH + dotSize * 3)));
        int r = 0;
        for (int t = 0; t < time; t += step) {
            // r starts at 0 each call, so sparks repeat the same positions on every frame.
            r = (r * 1366 + 150889) % 714025;
            int offset = 500;
            // A spark shows for 500 units after birth, and only births before 2500 count; born at
            // 1000 and drawn at 1200, its frame row is 200 × tileRows / 500.
            if (t + offset > time && t + offset < 3000) {
                int x = area[0] + (r >> 3) % rangeW;
                int y = area[1] + r % rangeH;
                int frame = (time - t) * tileRows / offset;
                g.setClip (x, y, dotSize, dotSize);
                g.drawImage (images[15], x, y - dotSize * frame, 0);
            }
        }
    }

    public static final void drawTexts (Graphics g, int time) {
        if (timer > 0) {
            int count = texts.length;
            for (int idx = 0; idx < count; idx++) {
                String text = texts[idx];
                int stat[] = stats[idx];
                int elapsed = time - timer;
                int length = text.length ();
                g.setClip (0, 0, Resources.displayWidth (), Resources.displayHeight ());
                System.arraycopy (stat, 0, scratch, 0, 8);
                int total = Resources.displayWidth ();
                int textW = fontWidth (text, 1);
                int gap = 0;
                // Letter spacing uses spare width split over the gaps, capped at 2 pixels.
                int spare = total - textW;
                if (spare > 0 && length > 1) {
                    int maxGap = 2;
                    int div = length - 1;
                    gap = spare / div;
                    if (gap > maxGap)
                        gap = maxGap;
                    textW += div * gap;
                }
                int cx = textW / 2;
                // Letters are placed right to left from half the padded width, so the line centres
                // on stat[0]; each earlier letter is simulated 50 units later, so the first letter
                // runs ahead of the last.
                for (int i = length - 1; i >= 0; i--) {
                    char ch = text.charAt (i);
                    cx -= fonts[1].charWidth (ch) + gap;
                    int dx = fixedToInt (scratch[0]);
                    int dy = fixedToInt (scratch[1]);
                    fonts[1].drawChar (g, ch, cx + dx, dy, 20);
                    elapsed += 50;
                    advanceTrack (scratch, elapsed);
                }
            }
        }
    }

    public static String[] wrapText (String text, int fontIdx, int width) {
        return DialogScreen.wrapText (text, fonts[fontIdx], width);
    }

    public static void setMessage (String text, String button) {
        lines.removeAllElements ();
        int m = 8;
        // Wraps to 90% of width minus 8: 240 gives 232 × 90 / 100 = 208 pixels.
        String dst[] = wrapText (text, 1, (Resources.displayWidth () - m) * 90 / 100);
        for (int j = 0; j < dst.length; j++)
            lines.addElement (dst[j]);
        // The button text becomes the last line.
        if (button != null)
            lines.addElement (button);
        lineArray = new String[lines.size ()];
        for (int j = 0; j < lineArray.length; j++)
            lineArray[j] = (String) lines.elementAt (j);
    }

    public static void playSound (int sound) {
        // Any exception, including an index outside pathIndices, is swallowed, so sound never
        // stops play.
        if (enabled)
            try {
                Resources.playSound (pathIndices[sound], 1);
            } catch (Exception e) {
            }
    }

    public static final void computePathPos (int pos[], int i, CardPile path, int index) {
        pos[i] = path.x;
        pos[i + 1] = path.y;
        // A negative index means the slot after the last card.
        if (index < 0)
            index = path.count;
        // Other layouts leave the pile's origin.
        if (path.layoutMode >= 0 && path.layoutMode <= 5) {
            int off = path.offsetAt (index);
            pos[i] += DX[path.layoutMode] * off;
            pos[i + 1] += DY[path.layoutMode] * off;
        }
    }

    public static final void computeEndPos (int pos[], int i, CardPile path, int index) {
        pos[i] = path.x;
        pos[i + 1] = path.y;
        if (path.layoutMode >= 0 && path.layoutMode <= 5) {
            // Uses positionAt and passes the index as given, negative values included.
            int p = path.positionAt (index);
            pos[i] += DX[path.layoutMode] * p;
            pos[i + 1] += DY[path.layoutMode] * p;
        }
    }

    public static final void clearQueues () {
        // The current texts are kept, but with timer 0 drawTexts and updateTexts skip them.
        entries.removeAllElements ();
        timer = 0;
        queue.removeAllElements ();
    }

    public static final boolean hasEntries () {
        return entries.size () > 0;
    }

    public static final int addEntry () {
        CardPile path = null;
        path = new CardPile ();
        path.layoutMode = 2;
        int stats[] = new int[10];
        // The returned index shifts down when removeEntry removes an earlier entry.
        Object slot[] = { path, stats };
        entries.addElement (slot);
        return entries.size () - 1;
    }

    public static final void removeEntry (int index) {
        entries.removeElementAt (index);
    }

    public static final CardPile getTrack (int index) {
        Object slot[] = (Object[]) entries.elementAt (index);
        CardPile path = (CardPile) slot[0];
        return path;
    }

    public static final int[] getEntryStats (int index) {
        Object slot[] = (Object[]) entries.elementAt (index);
        int stats[] = (int[]) slot[1];
        return stats;
    }

    public static final boolean hasPending () {
        return timer > 0 || queue.size () > 0;
    }

    public static void enqueueLines (String src[], int sound) {
        // The sound id goes after the lines as an Integer, which updateTexts detects; with no
        // sound the caller's array itself is queued.
        if (sound >= 0) {
            Object lines[] = new Object[src.length + 1];
            for (int i = 0; i < src.length; i++)
                lines[i] = src[i];
            lines[src.length] = new Integer (sound);
            queue.addElement (lines);
        } else
            queue.addElement (src);
    }

    public static boolean tickTimers (int time) {
        if (texts != null) {
            int count = texts.length;
            // Shortens each line's hold so it starts falling sooner: 300 units in, duration is
            // 800, and a 10-letter line's stat[6] drops from 3500 to 1300. Always returns false.
            int duration = max (time - timer, 800);
            for (int i = 0; i < count; i++) {
                int deadline = duration + 50 * texts[i].length ();
                if (stats[i][6] > deadline)
                    stats[i][6] = deadline;
            }
        }
        return false;
    }

    public static boolean updateTexts (int time) {
        boolean done = false;
        if (timer > 0) {
            done = true;
            int lines = texts.length;
            // done stays true only if every line has fallen below the display.
            for (int i = 0; i < lines; i++) {
                done &= advanceTrack (stats[i], time - timer);
            }
            if (done)
                timer = 0;
        }
        // The next message can start in the same call that ended one; timer takes time, so time
        // must be above 0 for it to count as running.
        if (timer == 0 && queue.size () > 0) {
            timer = time;
            Object lines[] = (Object[]) queue.elementAt (0);
            queue.removeElementAt (0);
            int length = lines.length;
            if (lines[length - 1] instanceof Integer) {
                int sound = ((Integer) lines[--length]).intValue ();
                playSound (sound);
            }
            texts = new String[length];
            for (int i = 0; i < length; i++)
                texts[i] = (String) lines[i];
            length = texts.length;
            // Lines are 1.5 font heights apart and centred: two lines, font height 12, display 320
            // give target y values of 142 and 160.
            int height = fontHeight (1) * 3 / 2;
            int midY = Resources.displayHeight () / 2;
            int y = midY - length * height / 2;
            for (int i = 0; i < length; i++) {
                String text = texts[i];
                int stat[] = stats[i];
                // Each line starts at half display width and one font height above the top, at
                // rest, waiting 50 units per letter and falling 3000 units after that wait.
                stat[0] = 65536 * Resources.displayWidth () / 2;
                stat[1] = intToFixed (-fontHeight (1));
                stat[2] = 0;
                stat[3] = 0;
                stat[5] = text.length () * 50;
                stat[6] = 3000 + stat[5];
                stat[7] = intToFixed (y);
                stat[4] = 0;
                y += height;
            }
        }
        // True while a message runs, and on the call that ended one.
        return done || timer != 0;
    }

    private static boolean advanceTrack (int stats[], int time) {
        // Steps in fixed 25-unit ticks until the simulated time passes time; nothing moves before
        // the delay in stats[5].
        while (stats[4] < time) {
            if (stats[4] >= stats[5]) {
                if (stats[4] < stats[6]) {
                    int dy = stats[7];
                    // Spring toward the target: velocity gains 2% of twice the remaining gap, then
                    // both velocities keep 80%; 154 pixels away adds about 3.08 pixels per tick.
                    int targetVy = (dy - stats[1] << 1) / 100;
                    int damping = 80;
                    stats[3] += targetVy;
                    stats[2] = stats[2] * damping / 100;
                    stats[3] = stats[3] * damping / 100;
                } else {
                    // After stats[6], gravity adds 0.4 pixel per tick each tick.
                    stats[3] += (int) (65536 * 0.4);
                }
                stats[0] += stats[2];
                stats[1] += stats[3];
            }
            stats[4] += 25;
        }
        return stats[4] > stats[6] && stats[1] > intToFixed (Resources.displayHeight ());
    }

    public static final void lerpPoint (int out[], int dst, int src[], int time, int duration) {
        // src[1] is the start time, src[2] and src[3] the start point, src[4] and src[5] the end;
        // from (0,0) to (100,50) over 200, dt 50 gives (25,12).
        int dt = time - src[1];
        if (dt < 0) {
            out[0] = src[2];
            out[1] = src[3];
        } else if (dt < duration) {
            out[0] = (src[2] * (duration - dt) + src[4] * dt) / duration;
            out[1] = (src[3] * (duration - dt) + src[5] * dt) / duration;
        } else {
            out[0] = src[4];
            out[1] = src[5];
        }
    }

    public static final void stepToward (int pos[], int src[], int dst, int dt) {
        // src holds an integer target and pos a 16.16 position.
        int x = intToFixed (src[0]);
        int y = intToFixed (src[1]);
        int dx = x - pos[0];
        int dy = y - pos[1];
        int ax = dx;
        ax = abs (ax);
        int ay = dy;
        ay = abs (ay);
        int dist = ax > ay ? ax : ay;
        // Fraction moved is 0.2 plus dt × 256 / dist in 16.16; at 10 pixels the second term is 0,
        // so it moves about 2 pixels; reaching 1.0 snaps to target. With zero distance dx and dy
        // are 0, so pos stays unchanged.
        dist = dist == 0 ? Integer.MAX_VALUE : (dt << 8) / dist;
        dist = 13107 + (dist << 8);
        if (dist >= 65536) {
            pos[0] = x;
            pos[1] = y;
        } else {
            pos[0] += mulFixed (dist, dx);
            pos[1] += mulFixed (dist, dy);
        }
    }

    public static final int clampMove (int value, int target, int deltaX, int deltaY) {
        int dx = target - value;
        // Step is 20% of the remaining distance plus deltaY toward the target; from 0 to 65536
        // with deltaY 0, it moves to 13056.
        int dy = mulFixed (dx, 13107);
        int step;
        if (dx < 0) {
            step = dy - deltaY;
            // An overshooting step returns the target exactly.
            if (step < dx)
                return target;
        } else {
            step = dy + deltaY;
            if (step > dx)
                return target;
        }
        return value + step;
    }
    
    static {
        // Runs at class load after the array initializers above, so modCount is 7.
        modCount = pathIndices.length;
    }
}
