/*
 * Draws a game screen for a MIDP device and animates its on-screen messages, all through static
 * state. Images are loaded into the sprites and overlayImages slots on demand from platform
 * resource ids. Each draw clips to a small rectangle, so one strip image supplies many frames.
 * Units are drawn segment by segment along the dirX/dirY tables, and fillPosition and fillBase
 * derive their positions the same way. A message queue feeds per-line spring animations, which
 * advance in 25-unit ticks and are drawn letter by letter. init must run before the entry, message
 * and text methods, because it creates their vectors and line state.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    private static int seed;

    static {
        Random rng = new Random();
        // The mask clears the sign bit, so randomInt starts from a non-negative state.
        seed = rng.nextInt() & 2147483647;
    }

    /**
     * Eight-int working copy of a line state that drawLine advances once per letter, so the real
     * state in lineStates is left untouched.
     */
    private static final int[] scratch;

    public static Font[] fonts;

    /**
     * tileSize is the frame width of sprites[15] and tileRows the number of square frames stacked
     * in it; only updateTileSize(true) sets them.
     */
    public static int tileSize;
    public static int tileRows;

    /**
     * Selects the row of frameIds that loadOverlay reads.
     */
    public static int variant;

    /**
     * Fonts are created only once. The units vector is emptied when it already exists, while the
     * message queue, the line state (room for three lines) and textLines are replaced.
     */
    public static final void init() {
        if (fonts == null) {
            fonts = new Font[2];
            fonts[0] = FontData.defaultFont;
            fonts[1] = FontData.titleFont;
        }
        updateTileSize(false);
        if (units == null) {
            units = new Vector();
        } else {
            units.removeAllElements();
        }
        messageQueue = new Vector();
        messageStart = 0;
        lineStates = new int[3][8];
        textLines = new Vector();
    }

    /**
     * For a 12-wide, 96-high strip this gives tileSize 12 and tileRows 8; with loaded false or the
     * slot empty, nothing changes.
     */
    public static final void updateTileSize(boolean loaded) {
        if (loaded && sprites[15] != null) {
            tileSize = sprites[15].getWidth();
            tileRows = sprites[15].getHeight() / tileSize;
        }
    }

    public static final void clearImages() {
        // Only slots 8 to 18 are dropped, so later loadImage calls reload them while slots 0 to 7
        // stay.
        for (int i = 8; i < 19; ++i) {
            sprites[i] = null;
        }
    }

    /**
     * Loads a slot only while it is empty; a tileIds entry of -1 leaves that slot null.
     */
    public static final void loadImage(int idx) {
        int id = tileIds[idx];
        if (sprites[idx] == null) {
            if (id == -1) {
                return;
            }

            sprites[idx] = Platform.loadImage(id);
        }
    }

    /**
     * Unlike loadImage, this reloads even a filled slot; an id of -1 keeps the old image.
     */
    public static final void loadOverlay(int idx) {
        int id = frameIds[variant][idx];
        if (id != -1) {
            overlayImages[idx] = Platform.loadImage(id);
        }
    }

    public static String[] labels = null;

    /**
     * Loaded lazily from the sixth entry of each frameIds row, then cached.
     */
    public static final String[] getLabels() {
        if (labels == null) {
            labels = new String[3];
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = Platform.loadString(frameIds[i][5]);
            }
        }
        return labels;
    }

    /**
     * Draws one 27-wide cell. The low four bits of growth pick the shape, and bits 4 and 5 pick
     * the tilt, a 44-pixel row of the cap image. For growth 44, shape is 12 and tilt is 2. The cap
     * is drawn 88 up and clipped to 13 rows, then the rest comes from topImg shifted
     * 31*(12-11)=31. A 10x11 side detail follows from column shape-1, in row tilt&1.
     */
    private static final void drawColumn(Graphics g, int x, int y, int h, int growth, boolean skip) {
        int shape = growth & 15;
        int tilt = (growth & 48) >> 4;
        // A height of 0 means the full 44 rows; other heights are capped at 44.
        h = (h != 0 ? min(h, 44) : 44);
        Image capImg;
        Image sideImg;
        Image topImg;
        if (skip) {
            capImg = sprites[10];
            sideImg = sprites[13];
            topImg = overlayImages[3];
        } else {
            capImg = sprites[9];
            sideImg = sprites[12];
            topImg = overlayImages[2];
        }
        if (shape >= 11) {
            g.setClip(x, y, 27, min(h, 13));
            g.drawImage(capImg, x, y - 44 * tilt, 0);
            if (13 < h) {
                g.setClip(x, y + 13, 27, h - 13);
                g.drawImage(topImg, x, y + 13 - 31 * (shape - 11), 0);
            }
        } else {
            g.setClip(x, y, 27, h);
            g.drawImage(capImg, x, y - 44 * tilt, 0);
        }
        // The side detail starts one row down, so it needs at least two rows.
        if (1 < h) {
            int row = tilt & 1;
            g.setClip(x + 1, y + 1, 10, min(h - 1, 11));
            g.drawImage(sideImg, x + 1 - 10 * (shape - 1), y + 1 - 11 * row, 0);
        }
    }

    /**
     * botId 6 draws a whole overlay image. Other ids pick a 44-pixel row of sprites[6] or
     * sprites[7], so botId 2 shifts the strip up 88.
     */
    private static void drawBlock(Graphics g, int x, int y, int h, int botId, boolean skip) {
        g.setClip(x, y, 27, h == 0 ? 44 : h);
        if (botId == 6) {
            if (skip) {
                g.drawImage(overlayImages[1], x, y, 0);
            } else {
                g.drawImage(overlayImages[0], x, y, 0);
            }
            return;
        }
        int row = botId * 44;
        if (skip) {
            g.drawImage(sprites[6], x, y - row, 0);
        } else {
            g.drawImage(sprites[7], x, y - row, 0);
        }
    }

    /**
     * fluid is a 16.16 fraction clamped to 1.0, and skip inverts it. fluid*3 minus 0.5 yields a
     * level from -1 to 2. Below about 10923 the level is -1 (empty block). From 54614 up it is 2
     * (full column). For 40000: 120000-32768=87232 gives level 1, and since fluid is above half it
     * draws row 0 of sprites[11], or row 1 with warn.
     */
    public static final void drawGauge(Graphics g, int x, int y, int fill, int fluid, boolean skip, boolean warn) {
        if (fluid > 65536) {
            fluid = 65536;
        }
        if (skip) {
            fluid = 65535 - fluid;
        }
        int fuel = fluid * 3 - 32768;
        int idx = fuel < 0 ? -1 : fixedToInt(fuel);
        if (idx == -1) {
            drawFrame(g, x, y, 0, false);
            g.setClip(x, y, 27, 44);
            g.drawImage(overlayImages[0], x, y, 0);
            return;
        }
        if (idx == 2) {
            drawFrame(g, x, y, 0, false);
            g.setClip(x, y, 27, 44);
            drawColumn(g, x, y, 0, fill, false);
            return;
        }
        drawFrame(g, x, y, 0, true);
        if (warn) {
            ++idx;
        }
        // These strips use 48-pixel frames, so the clip is raised 2 and made 48 high.
        y -= 2;
        g.setClip(x, y, 27, 48);
        if (fluid > 32768) {
            g.drawImage(sprites[11], x, y - (idx - 1) * 48, 0);
        } else {
            g.drawImage(overlayImages[4], x, y - idx * 48, 0);
        }
    }

    /**
     * With no surplus and sprites[18] loaded, this draws one of its two stacked 44-pixel frames
     * (the second for fuel). Otherwise it fills a black box 44+surplus high, 16 wide and 5 pixels
     * right for fuel. The first and last rows are inset by one pixel to cut the corners.
     */
    public static void drawFrame(Graphics g, int x, int y, int surplus, boolean fuel) {
        x += 4;
        y += 4;
        if (surplus == 0 && sprites[18] != null) {
            g.setClip(x, y, 27, 44);
            if (fuel) {
                g.drawImage(sprites[18], x, y - 44, 0);
            } else {
                g.drawImage(sprites[18], x, y, 0);
            }
            return;
        }
        g.setColor(0);
        int w;
        if (fuel) {
            w = 16;
            x += 5;
        } else {
            w = 27;
        }
        int h = 44 + surplus;
        g.setClip(x, y, 27, h);
        g.fillRect(x, y + 1, w, h - 2);
        w -= 2;
        g.fillRect(x + 1, y, w, 1);
        g.fillRect(x + 1, y + h - 1, w, 1);
    }

    /**
     * With no segments, only a block is drawn, and only for a non-negative botId; it uses the
     * alternate set when split or not fuel. Directions 0-3 walk the segments along the direction
     * tables. Directions 4 and 5 draw one top piece raised by baseOffset(-1), with a stem below
     * it.
     */
    public static final void drawPiece(Graphics g, int x, int y, Unit u, int bot, int botId, boolean split, boolean fuel) {
        int capH;
        if (u.segmentCount <= 0) {
            if (botId >= 0) {
                drawBlock(g, x, y, 0, botId, split || !fuel);
            }
            return;
        }
        switch (bot) {
            case 0: // Direction.UP
            case 1: // Direction.RIGHT
            case 2: // Direction.DOWN
            case 3: // Direction.LEFT
                int insulation = u.insulatedCount;
                int depth = u.segmentCount;
                for (int d = 0; d < depth; ++d) {
                    capH = 0;
                    int offset = u.offsetAt(d);
                    int tx = x + dirX[bot] * offset;
                    int ty = y + dirY[bot] * offset;
                    // Only when stacking downward is each non-last segment clipped to the gap to
                    // the next plus one: offsets 0 and 20 give a 21-row cell.
                    if (d < depth - 1 && bot == 2) {
                        capH = u.offsetAt(d + 1) - offset + 1;
                    }
                    // The first insulatedCount segments draw as blocks; the rest draw as columns
                    // with their own growth.
                    if (d < insulation) {
                        drawBlock(g, tx, ty, capH, 6, split);
                    } else {
                        drawColumn(g, tx, ty, capH, u.growthAt(d), split);
                    }
                }
                break;
            case 4: // Direction.TOP
            case 5: // Direction.BOTTOM
                capH = u.baseOffset(-1);
                // Direction 5, or a unit whose segments are all insulated, shows a block instead
                // of a column.
                if (bot != 5 && u.insulatedCount != u.segmentCount) { // Direction.BOTTOM
                    drawColumn(g, x, y - capH, 0, u.topGrowth(), split);
                } else {
                    drawBlock(g, x, y - capH, 0, 6, split);
                }
                if (capH > 0) {
                    // The stem is placed from the unit's own x and y rather than the x and y
                    // arguments, clipped to the capH+2 rows above u.y+44.
                    int ty = u.y + 44;
                    g.setClip(u.x, ty - capH - 2, 27, capH + 2);
                    g.drawImage(sprites[u.alternate ? 5 : 4], u.x, ty - 6, 0);
                }
                break;
        }
    }

    public static final void drawCursor(Graphics g, int x, int y, int botId) {
        g.setClip(x, y, 20, 25);
        g.drawImage(sprites[14], x - 20 * botId, y, 0);
    }

    /**
     * selected is passed as the fuel flag, so an unselected unit with no segments draws its block
     * from the alternate set.
     */
    public static final void drawUnit(Graphics g, Unit u, boolean selected) {
        drawPiece(g, u.x, u.y, u, u.direction, u.blockId, u.alternate, selected);
    }

    /**
     * Writes the tip position into dest[off] and dest[off+1]. A negative depth means segmentCount,
     * that is, past the last segment. For direction 1 and an offset of 30, x grows by 30.
     * Directions outside 0..5 keep the base x and y.
     */
    public static final void fillPosition(int[] dest, int off, Unit unit, int depth) {
        dest[off] = unit.x;
        dest[off + 1] = unit.y;
        if (depth < 0) {
            depth = unit.segmentCount;
        }
        if (unit.direction >= 0 && unit.direction <= 5) {
            int gap = unit.offsetAt(depth);
            dest[off] += dirX[unit.direction] * gap;
            dest[off + 1] += dirY[unit.direction] * gap;
        }
    }

    /**
     * Same as fillPosition, but it uses baseOffset and passes depth through unchanged, negatives
     * included.
     */
    public static final void fillBase(int[] dest, int off, Unit unit, int depth) {
        dest[off] = unit.x;
        dest[off + 1] = unit.y;
        if (unit.direction >= 0 && unit.direction <= 5) {
            int gap = unit.baseOffset(depth);
            dest[off] += dirX[unit.direction] * gap;
            dest[off + 1] += dirY[unit.direction] * gap;
        }
    }

    public static final void drawCentered(Graphics g, String s) {
        // Widens the clip to the full screen first, because earlier draws leave it small.
        g.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        drawText(g, s, (Platform.screenWidth() - stringWidth(s, 1)) / 2, 3, 1);
    }

    public static final int fontHeight(int i) {
        return fonts[i].getHeight();
    }

    /**
     * The last parameter indexes fonts; it is not an anchor.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor) {
        fonts[anchor].drawString(g, s, x, y, 20);
    }

    private static void drawChar(Graphics g, char c, int x, int y, int anchor) {
        fonts[anchor].drawChar(g, c, x, y, 20);
    }

    private static int charWidth(char c, int i) {
        return fonts[i].charWidth(c);
    }

    public static final int stringWidth(String s, int i) {
        return fonts[i].stringWidth(s);
    }

    /**
     * Tiles sprites[1] in columns of its own width. A 153-high middle band, centred, shows image
     * rows 65-217. Above it, 65-high bands from the image top repeat upward; below it, 38-high
     * bands from row 218 repeat downward. For a height of 320, hedgeTop is 83, the upper bands sit
     * at 18 and -47, and the lower bands at 236, 274 and 312.
     */
    public static final void drawBackground(Graphics g) {
        int w = Platform.screenWidth();
        int h = Platform.screenHeight();
        int wallpaperWidth = sprites[1].getWidth();
        int hedgeTop = (h - 153) / 2;
        for (int x = 0; x < w; x += wallpaperWidth) {
            g.setClip(x, hedgeTop, wallpaperWidth, 153);
            g.drawImage(sprites[1], x, hedgeTop - 65, 0);
            for (int y = hedgeTop; y > 0; ) {
                y -= 65;
                g.setClip(x, y, wallpaperWidth, 65);
                g.drawImage(sprites[1], x, y - 0, 0);
            }
            for (int y = hedgeTop + 153; y < h; y += 38) {
                g.setClip(x, y, wallpaperWidth, 38);
                g.drawImage(sprites[1], x, y - 218, 0);
            }
        }
        g.setClip(0, 0, w, h);
    }

    public static final void fillArea(Graphics g, int x, int y, int w, int h, int col) {
        g.setColor(col);
        g.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        g.fillRect(x, y, w, h);
        Shading.drawEdges(g, x, y, w, h, 0);
    }

    /**
     * coords holds x, y, width and height. A sparkle is born every delay time units: for a 40x40
     * area with tileSize 8, delay is 120000/(56*56) = 38. The same generator as randomInt runs
     * here from a fresh index of 0, so each sparkle lands in the same place on every frame.
     */
    public static final void drawSparkles(Graphics g, int[] coords, int timer, int timerMax) {
        int s1 = coords[2] - tileSize;
        int s2 = coords[3] - tileSize;
        int delay = 120000 / ((s1 + 3 * tileSize) * (s2 + 3 * tileSize));
        int index = 0;
        for (int i = 0; i < timer; i += delay) {
            index = (1366 * index + 150889) % 714025;
            // Only sparkles born within the last 500 units are drawn, and none whose life would
            // reach timerMax.
            if (i + 500 <= timer || !(i + 500 < timerMax)) {
                continue;
            }
            // x uses index>>3 and y uses index itself, so the two axes don't move in step.
            int sx = coords[0] + (index >> 3) % s1;
            int sy = coords[1] + index % s2;
            // Older sparkles show later frames: an age of 250 with 8 rows gives row 4.
            int row = (timer - i) * tileRows / 500;
            g.setClip(sx, sy, tileSize, tileSize);
            g.drawImage(sprites[15], sx, sy - tileSize * row, 0);
        }
    }

    public static final void drawArrow(Graphics g, int x, int y, boolean filled) {
        Image img = sprites[0];
        int oy = 0;
        // A filled arrow is the second 7-pixel frame.
        if (filled) {
            oy += 7;
        }
        g.setClip(x, y, 7, 11);
        g.drawImage(img, x - oy, y, 0);
    }

    public static final void drawIcon(Graphics g, int x, int y) {
        g.drawImage(sprites[8], x, y, 0);
    }

    /**
     * x and y are 16.16 fractions of the screen, so x=32768 on a 240-wide screen centres the image
     * at 120.
     */
    public static final void drawImageCentered(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, fixedToInt(x * Platform.screenWidth()) - img.getWidth() / 2, fixedToInt(y * Platform.screenHeight()) - img.getHeight() / 2, 0);
        }
    }

    public static final void drawSelection(Graphics g, Unit u, int popped) {
        int x = u.x + 8;
        int y = u.y + max(16, 14);
        g.setClip(x - 5, y - 5, 20, 21);
        g.setColor(16777215);
        g.fillRect(x - 1, y - 1, 12, 13);
        g.setColor(11184810);
        g.drawRect(x - 2, y - 2, 13, 14);
        g.setClip(x, y, 10, 11);
        // Shows frame popped-1 of the 10x11 strip in sprites[12], over the filled and outlined
        // box.
        g.drawImage(sprites[12], x - 10 * (popped - 1), y, 0);
    }

    /**
     * bundle[1] holds the start time, bundle[2..3] the start point and bundle[4..5] the end point.
     * From (0,0) to (100,0) over 400 with du=100, x is 25. A zero duration never divides, since du
     * then fails du<duration.
     */
    public static final void lerpPosition(int[] dest, int off, int[] bundle, int time, int duration) {
        int x0 = bundle[2];
        int y0 = bundle[3];
        int x1 = bundle[4];
        int y1 = bundle[5];
        int du = time - bundle[1];
        if (du < 0) {
            dest[off] = x0;
            dest[off + 1] = y0;
            return;
        }
        if (du < duration) {
            dest[off] = (x0 * (duration - du) + x1 * du) / duration;
            dest[off + 1] = (y0 * (duration - du) + y1 * du) / duration;
            return;
        }
        dest[off] = x1;
        dest[off + 1] = y1;
    }

    /**
     * dest is a 16.16 point, while target is in whole pixels. The moved fraction is speed plus
     * step divided by the larger axis distance; once it reaches 1.0, dest snaps onto the target.
     */
    public static final void moveToward(int[] dest, int[] target, int speed, int step) {
        int fx1 = intToFixed(target[0]);
        int fy1 = intToFixed(target[1]);
        int dx = fx1 - dest[0];
        int dy = fy1 - dest[1];
        int abs_dx = absValue(dx);
        int abs_dy = absValue(dy);
        int next = speed + divideFixed(step, abs_dx > abs_dy ? abs_dx : abs_dy);
        if (next >= 65536) {
            dest[0] = fx1;
            dest[1] = fy1;
            return;
        }
        dest[0] += mulFixed(next, dx);
        dest[1] += mulFixed(next, dy);
    }

    /**
     * Moves by delta times mul (16.16) plus add, snapping to the target when the step would
     * overshoot. For a target of 10<<16 with mul 32768 and add 0, value reaches 5<<16.
     */
    public static final int approach(int value, int target, int mul, int add) {
        int delta = target - value;
        int velocity = mulFixed(delta, mul);
        if (delta < 0) {
            velocity -= add;
            if (velocity < delta) {
                return target;
            }
        } else {
            velocity += add;
            if (velocity > delta) {
                return target;
            }
        }
        return value + velocity;
    }

    /**
     * Each entry is an Object[2] holding a Unit and its ten-int stats array.
     */
    public static Vector units;
    /**
     * Entries are a String[], or an Object[] of lines ending in an Integer sound index.
     */
    public static Vector messageQueue;
    private static String[] messageLines;
    /**
     * Time the shown message began; 0 means none is shown.
     */
    private static int messageStart;
    /**
     * Per line: fixed x and y in [0] and [1], velocity in [2] and [3], simulated time in [4],
     * movement delay in [5], hold end in [5]'s successor [6], and target y in [7].
     */
    private static int[][] lineStates;
    public static Vector textLines;
    public static String[] textArray;

    public static final void clearAll() {
        units.removeAllElements();
        messageStart = 0;
        messageQueue.removeAllElements();
    }

    public static final boolean hasEntries() {
        return units.size() > 0;
    }

    /**
     * A new unit faces direction 2. The returned index shifts whenever an earlier entry is
     * removed.
     */
    public static final int addEntry() {
        Unit u = null;
        u = new Unit();
        u.direction = 2;
        int[] positions = new int[10];
        Object[] entry = new Object[2];
        entry[0] = u;
        entry[1] = positions;
        units.addElement(entry);
        return units.size() - 1;
    }

    public static final void removeEntry(int idx) {
        units.removeElementAt(idx);
    }

    public static final Unit getUnit(int idx) {
        return (Unit)((Object[])units.elementAt(idx))[0];
    }

    public static final int[] getStats(int idx) {
        return (int[])((Object[])units.elementAt(idx))[1];
    }

    public static final boolean hasMessages() {
        return messageStart > 0 || messageQueue.size() > 0;
    }

    /**
     * A negative sound stores the String[] itself; it still passes the Object[] cast in
     * advanceMessages, and the Integer check then finds no sound.
     */
    public static void queueMessage(String[] lines, int sound) {
        if (sound >= 0) {
            int count = lines.length;
            Object[] entry = new Object[count + 1];
            for (int i = 0; i < count; ++i) {
                entry[i] = lines[i];
            }
            entry[count] = new Integer(sound);
            messageQueue.addElement(entry);
        } else {
            messageQueue.addElement(lines);
        }
    }

    /**
     * Can only lower each line's hold end [6], to max(mod-messageStart, 800) plus 50 per
     * character, so lines leave sooner.
     */
    public static boolean updateMessages(int mod) {
        boolean pendingMessages = false;
        if (messageLines != null) {
            int lines = messageLines.length;
            int animLen = max(mod - messageStart, 800);
            for (int i = 0; i < lines; ++i) {
                int traveled = animLen + 50 * messageLines[i].length();
                if (lineStates[i][6] > traveled) {
                    lineStates[i][6] = traveled;
                }
            }
        }
        return pendingMessages;
    }

    /**
     * Steps every line to the elapsed time. Once all lines are past their hold and below the
     * screen, the message ends. While idle, the next entry is dequeued, its sound is played, and
     * its lines are stacked around the centre. Returns true if a message ended here or one is
     * showing.
     */
    public static boolean advanceMessages(int time) {
        boolean finished = false;
        if (messageStart > 0) {
            boolean allDone = true;
            int lines = messageLines.length;
            for (int i = 0; i < lines; ++i) {
                allDone &= stepLine(lineStates[i], time - messageStart);
            }
            if (allDone) {
                messageStart = 0;
                finished = true;
            }
        }
        if (messageStart == 0 && messageQueue.size() > 0) {
            messageStart = time;
            Object[] entry = (Object[])messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            int count = entry.length;
            if (entry[count - 1] instanceof Integer) {
                // The predecrement drops the sound from the line count.
                int sound = ((Integer)entry[--count]).intValue();
                playSound(sound);
            }
            messageLines = new String[count];
            for (int i = 0; i < count; ++i) {
                messageLines[i] = (String)entry[i];
            }
            // distribute lines evenly around the vertical centre
            int lines = messageLines.length;
            // With two lines of font height 10, skip is 15 and the first line targets
            // screenHeight/2-15.
            int skip = fontHeight(1) * 3 / 2;
            int h = Platform.screenHeight() / 2 - lines * skip / 2;
            for (int i = 0; i < lines; ++i) {
                initLine(messageLines[i], lineStates[i], h);
                h += skip;
            }
        }
        return finished || messageStart != 0;
    }

    /**
     * A line starts centred, just above the top, at rest. A 10-character line starts moving at 500
     * and falls away at 3500.
     */
    private static void initLine(String s, int[] state, int h) {
        state[0] = Platform.screenWidth() * 65536 / 2;
        state[1] = intToFixed(-fontHeight(1));
        state[2] = 0;
        state[3] = 0;
        state[5] = s.length() * 50;
        state[6] = state[5] + 3000;
        state[7] = intToFixed(h);
        state[4] = 0;
    }

    /**
     * Steps 25 units per tick until c[4] reaches time. During the hold, the y velocity gains 2% of
     * the distance to the target and both velocities keep 80%. Afterwards, 26214 (0.4 pixel) per
     * tick pulls the line down. x velocity starts at zero, so x stays put.
     */
    private static boolean stepLine(int[] c, int time) {
        while (c[4] < time) {
            if (c[4] >= c[5]) {
                if (c[4] < c[6]) {
                    int target = c[7];
                    c[3] = c[3] + 2 * (target - c[1]) / 100;
                    c[2] = c[2] * 80 / 100;
                    c[3] = c[3] * 80 / 100;
                } else {
                    c[3] = c[3] + 26214;
                }
                c[0] += c[2];
                c[1] += c[3];
            }
            c[4] += 25;
        }
        return c[4] > c[6] && c[1] > intToFixed(Platform.screenHeight());
    }

    public static void drawMessages(Graphics g, int time) {
        if (messageStart > 0) {
            int lines = messageLines.length;
            for (int i = 0; i < lines; ++i) {
                drawLine(g, messageLines[i], lineStates[i], time - messageStart);
            }
        }
    }

    private static void drawLine(Graphics g, String line, int[] state, int time) {
        int length = line.length();
        int width = Platform.screenWidth();
        g.setClip(0, 0, width, Platform.screenHeight());
        // Each letter is stepped 50 units past the one to its right, so earlier letters lead the
        // wave.
        System.arraycopy(state, 0, scratch, 0, 8);
        int letterWidth = stringWidth(line, 1);
        int gap = width - letterWidth;
        int pad = 0;
        // Spare screen width spreads up to 2 pixels between letters.
        if (gap > 0 && length > 1) {
            pad = gap / (length - 1);
            if (pad > 2) {
                pad = 2;
            }
            letterWidth += pad * (length - 1);
        }
        // Walking left from half the padded width, around the centre x in state[0], centres the
        // line.
        int x = letterWidth / 2;
        for (int i = length - 1; i >= 0; --i) {
            char c = line.charAt(i);
            x -= pad + charWidth(c, 1);
            int y = fixedToInt(scratch[1]);
            drawChar(g, c, x + fixedToInt(scratch[0]), y, 1);
            time += 50;
            stepLine(scratch, time);
        }
    }

    private static String[] wrapLines(String text, int font) {
        int width = Platform.screenWidth() - 8;
        // For a 240-wide screen the wrap width is 90% of 232, which is 208.
        width = 90 * width / 100;
        String[] lines = wrapTextAt(text, font, width);
        return lines;
    }

    public static String[] wrapTextAt(String text, int font, int width) {
        return TextWrap.wrap(text, fonts[font], width);
    }

    /**
     * The link, when given, is appended unwrapped as the last line, and textArray is rebuilt from
     * textLines.
     */
    public static void setText(String text, String link) {
        int i;
        textLines.removeAllElements();
        String[] lines = wrapLines(text, 1);
        for (i = 0; i < lines.length; ++i) {
            textLines.addElement(lines[i]);
        }
        if (link != null) {
            textLines.addElement(link);
        }
        textArray = new String[textLines.size()];
        for (i = 0; i < textArray.length; ++i) {
            textArray[i] = (String)textLines.elementAt(i);
        }
    }

    public static void playSound(int i) {
        if (soundEnabled) {
            // Any exception, including an out-of-range index into soundIds, is swallowed silently.
            try {
                Platform.playSound(soundIds[i], 1);
            } catch (Exception e) {
                return;
            }
        }
    }

    private static int absValue(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    /**
     * 16.16 division that shifts by 8 before and after dividing, keeping 8 fractional bits.
     * 1.0/2.0 gives 32768. A zero divisor returns Integer.MAX_VALUE.
     */
    private static int divideFixed(int a, int b) {
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        a <<= 8;
        a /= b;
        a <<= 8;
        return a;
    }

    // important! Result may be wrapped
    private static int mulFixed(int a, int b) {
        // 2.0*3.0 gives 512*768 = 393216, which is 6.0.
        a >>= 8;
        b >>= 8;
        return a * b;
    }

    public static final int fixedToInt(int a) {
        // Truncates toward zero where a plain shift would floor, so -1.5 gives -1, not -2.
        if (a < 0) {
            return -(-a >> 16);
        }
        return a >> 16;
    }

    public static final int intToFixed(int a) {
        if (a < 0) {
            return -(-a << 16);
        }
        return a << 16;
    }

    public static int randomInt(int bound) {
        // Same generator as the sparkle index, but with its own state; bound must be non-zero.
        seed = (1366 * seed + 150889) % 714025;
        return abs(seed) % bound;
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final int abs(int x) {
        return x >= 0 ? x : -x;
    }

    /**
     * Counts set bits by testing the low bit and shifting: 11 gives 3.
     */
    public static int bitCount(int x) {
        int total = 0;
        while (x != 0) {
            if ((x & 1) == 1) {
                ++total;
            }
            x >>= 1;
        }
        return total;
    }

    /**
     * Directions 0-3 step up, right, down and left on screen; 4 and 5 both step up.
     */
    public static final int[] dirX = {0, 1, 0, -1, 0, 0};
    public static final int[] dirY = {-1, 0, 1, 0, -1, -1};

    /**
     * One resource id per sprites slot; -1 marks a slot with no resource.
     */
    public static final int[] tileIds = {65570, 65571, -1, -1, 65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586};
    
    /**
     * One row per variant: five overlay ids, then the label string id.
     */
    public static final int[][] frameIds = {{65587, 65588, 65589, 65590, 65591, 68}, {65592, 65593, 65594, 65595, 65596, 69}, {65597, 65598, 65599, 65600, 65601, 70}};
    
    public static final int[] soundIds = {-1, 65552, 65553, 65554, -1, 65555, 65556};
    
    public static final int soundCount = soundIds.length;
    public static boolean soundEnabled = true;
    public static Image[] sprites = new Image[19];
    private static Image[] overlayImages;

    static {
        variant = 0;

        // This static block runs after the field initialisers above it, so scratch and
        // overlayImages exist before any draw.
        scratch = new int[8];
        overlayImages = new Image[5];
    }
}
