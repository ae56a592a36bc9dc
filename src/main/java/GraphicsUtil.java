/*
 * Provides the static drawing and timing helpers the stages share. Card tiles, stacked cells,
 * frames, backgrounds and text are painted through MIDP Graphics by clipping to one frame of a
 * sprite sheet, then offsetting the image so that frame lands on the target. Sprites load lazily
 * from resource ids, and 16.16 fixed-point helpers drive the animations. A message system moves
 * strings from pending into messageLines and scrollRows: updateScroll starts and advances each
 * message, stepScroll simulates each line, and isBusy reports whether one is running. fonts,
 * queue, pending, lines and scrollRows are never created in this class and must be assigned before
 * the methods that use them are called.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Random start value with the sign bit cleared, so it is never negative.
     */
    static int seed = new Random().nextInt() & Integer.MAX_VALUE;
    /**
     * Unit steps per Cell.dir: 0 up, 1 right, 2 down, 3 left, and both 4 and 5 up, with y growing
     * downwards.
     */
    public static final int[] DX = {0, 1, 0, -1, 0, 0};
    public static final int[] DY = {-1, 0, 1, 0, -1, -1};
    /**
     * Resource ids for sprites by index; -1 marks an index with no image, which loadSprite leaves
     * null.
     */
    private static int[] SPRITE_IDS = {65567, 65568, -1, -1, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, -1, 65580, 65581, -1};
    /**
     * One row per theme: entries 0 to 4 are resource ids for backSprites (-1 for none), and entry
     * 5 is the string resource for the theme's label.
     */
    private static int[][] SPRITE_IDS_2 = {new int[]{65582, 65583, -1, -1, 65584, 68}, new int[]{65585, 65586, -1, -1, 65587, 69}, new int[]{65588, 65589, -1, -1, 65590, 70}};
    private static int[] SOUND_IDS = {-1, 65551, 65552, 65553, -1, 65554, 65555};
    public static final int SOUND_COUNT = SOUND_IDS.length;
    public static boolean soundEnabled = true;
    static int[] scratch = new int[8];
    public static Font[] fonts;
    private static String[] labels;
    public static Vector queue;
    public static Vector pending;
    static String[] messageLines;
    static int scrollStart;
    /**
     * Per message line: [0] x and [1] y in 16.16, [2] and [3] their velocities, [4] simulated time
     * in ms, [5] the time motion starts, [6] the time the line starts falling, and [7] the target
     * y in 16.16.
     */
    static int[][] scrollRows;
    public static Vector lines;
    public static String[] messageArray;
    public static Image[] sprites = new Image[19];
    private static Image[] backSprites = new Image[5];
    public static Image cursorImage;
    public static int theme = 0;

    public static final int min(int i, int i2) {
        return i < i2 ? i : i2;
    }

    public static final int max(int i, int i2) {
        return i > i2 ? i : i2;
    }

    public static final int abs(int i) {
        return i >= 0 ? i : -i;
    }

    // product of two 16.16 fixed-point values
    static int fixedMul(int i, int i2) {
        // Shifting each factor right by 8 before multiplying keeps the product in 16.16 without
        // overflowing an int, at the cost of the low 8 bits. For example, 2.0 (131072) times 3.0
        // (196608) gives 512*768 = 393216, which is 6.0.
        return (i >> 8) * (i2 >> 8);
    }

    public static final int fixedToInt(int i) {
        // Negative values are negated, shifted and negated back, so the result truncates toward
        // zero: -1.5 (-98304) gives -1, where a plain shift would give -2.
        return i < 0 ? -((-i) >> 16) : i >> 16;
    }

    public static final int intToFixed(int i) {
        return i < 0 ? -((-i) << 16) : i << 16;
    }

    public static final void loadSprite(int index) {
        int n = SPRITE_IDS[index];
        // Loads once per index: a non-null entry is kept, and an id of -1 leaves the entry null.
        if (sprites[index] == null) {
            if (n == -1) {
                return;
            }
            sprites[index] = ResourceLoader.loadImage(n);
        }
    }

    public static final void loadBackSprite(int resource) {
        int n;
        // Unlike loadSprite, this reloads on every call and picks the image for the current theme.
        if ((n = SPRITE_IDS_2[theme][resource]) != -1) {
            backSprites[resource] = ResourceLoader.loadImage(n);
        }
    }

    public static final String[] getLabels() {
        if (labels == null) {
            labels = new String[3];
            for (int i = 0; i < labels.length; i++) {
                // Labels for all three themes are loaded together on the first call and then
                // cached.
                labels[i] = ResourceLoader.loadString(SPRITE_IDS_2[i][5]);
            }
        }
        return labels;
    }

    private static final void drawTile(Graphics graphics, int x, int y, int height, int value, boolean selected) {
        // The low 4 bits pick the column (1-based) and bits 4 and 5 the row of a small 5x5 mark in
        // the border sheet; bits 4 and 5 also pick the 24-pixel row of the tile face.
        int suit = value & 15;
        int dir = (value & 48) >> 4;
        int h;
        // Height 0 means a full 24-pixel tile; a smaller height shows only the top strip of a tile
        // partly covered by the next one.
        if (height == 0) {
            h = 24;
        } else {
            h = GraphicsUtil.min(height, 24);
        }
        Image src;
        Image border;
        if (selected) {
            src = sprites[10];
            border = sprites[13];
        } else {
            src = sprites[9];
            border = sprites[12];
        }
        graphics.setClip(x, y, 14, h);
        graphics.drawImage(src, x, y - dir * 24, 0);
        // The corner mark is skipped when at most one pixel of the tile shows. Its row is dir with
        // bit 1 flipped, so rows 0 and 2 swap, as do rows 1 and 3.
        if (1 < h) {
            int idx = dir ^ 2;
            graphics.setClip(x + 1, y + 1, 5, GraphicsUtil.min(h - 1, 5));
            graphics.drawImage(border, (x + 1) - (suit - 1) * 5, (y + 1) - idx * 5, 0);
        }
    }

    private static void drawEmptySlot(Graphics graphics, int x, int y, int height, int kind, boolean selected) {
        graphics.setClip(x, y, 14, height == 0 ? 24 : height);
        // Kind 6 is a face-down back from the theme sprites; any other kind picks a 24-pixel row
        // of the placeholder sheet.
        if (kind == 6) {
            if (selected) {
                graphics.drawImage(backSprites[1], x, y, 0);
            } else {
                graphics.drawImage(backSprites[0], x, y, 0);
            }
        } else {
            int srcY = (kind * 24);
            if (selected) {
                graphics.drawImage(sprites[6], x, y - srcY, 0);
            } else {
                graphics.drawImage(sprites[7], x, y - srcY, 0);
            }
        }
    }

    /**
     * Draws one frame of a flip animation at (value, angle). suit is the card value and dir is the
     * progress in 16.16, capped at 1.0 and run backwards when selected. frame = fixedToInt(3*dir -
     * 0.5): dir 0 gives -1 and draws the back, dir 1.0 gives 2 and draws the face, and dir 0.5
     * gives 1 and draws row 1 of backSprites[4]. Above 0.5, row frame-1 of sprites[11] is used
     * instead.
     */
    public static final void drawPointer(Graphics graphics, int value, int angle, int suit, int dir, boolean selected) {
        if (dir > 65536) {
            dir = 65536;
        }
        if (selected) {
            dir = 65535 - dir;
        }
        int scaled;
        int frame = ((scaled = (dir * 3) - 32768) < 0 ? -1 : GraphicsUtil.fixedToInt(scaled));
        if (frame == -1) {
            drawFrame(graphics, value, angle, 0, false);
            graphics.setClip(value, angle, 14, 24);
            graphics.drawImage(backSprites[0], value, angle, 0);
            return;
        }
        if (frame == 2) {
            drawFrame(graphics, value, angle, 0, false);
            graphics.setClip(value, angle, 14, 24);
            drawTile(graphics, value, angle, 0, suit, false);
            return;
        }
        drawFrame(graphics, value, angle, 0, true);
        // Flip frames are 26 pixels tall, one pixel more than a tile at the top and at the bottom,
        // so drawing starts one pixel higher.
        angle--;
        graphics.setClip(value, angle, 14, 26);
        if (dir > 32768) {
            graphics.drawImage(sprites[11], value, angle - (frame - 1) * 26, 0);
        } else {
            graphics.drawImage(backSprites[4], value, angle - frame * 26, 0);
        }
    }

    /**
     * Draws a shadow offset 2 pixels right and down; b selects the narrow form used while a card
     * is mid-flip.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int h, boolean b) {
        x += 2;
        y += 2;
        if (h == 0 && sprites[18] != null) {
            graphics.setClip(x, y, 14, 24);
            if (b) {
                graphics.drawImage(sprites[18], x, y - 24, 0);
            } else {
                graphics.drawImage(sprites[18], x, y, 0);
            }
            return;
        }
        // Without the shadow sprite, or for a taller stack, a black shape h+24 high is filled: a
        // body one pixel shorter at each end, plus 1-pixel top and bottom strips inset by one so
        // the corners stay open.
        graphics.setColor(0);
        int w;
        if (b) {
            w = 9;
            x += 2;
        } else {
            w = 14;
        }
        h += 24;
        graphics.setClip(x, y, 14, h);
        graphics.fillRect(x, y + 1, w, h - 2);
        graphics.fillRect(x + 1, y, w - 2, 1);
        graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
    }

    public static final void drawCellRow(Graphics graphics, int x, int y, Cell cell, int dir, int empty, boolean selected, boolean lastCell) {
        if (cell.count > 0) {
            // Directions 0 to 3 fan the cards out from (x, y) by offsetOf along DX and DY;
            // directions 4 and 5 show only the top card, lifted by the stack height.
            switch (dir) {
                case 0:
                case 1:
                case 2:
                case 3:
                    {
                        int fd = cell.faceDown;
                        int count = cell.count;
                        for (int i = 0; i < count; i++) {
                            int index = i;
                            int offset = cell.offsetOf(index);
                            int cx = x + DX[dir] * offset;
                            int cy = y + DY[dir] * offset;
                            int height = 0;
                            // In a downward fan, every card but the last is clipped to the gap to
                            // the next card plus one pixel, so hidden parts are not drawn.
                            if (i < count - 1 && dir == 2) {
                                height = cell.offsetOf(index + 1) - offset + 1;
                            }
                            // The first faceDown cards are drawn as backs.
                            if (i < fd) {
                                drawEmptySlot(graphics, cx, cy, height, 6, selected);
                            } else {
                                drawTile(graphics, cx, cy, height, cell.values[index], selected);
                            }
                        }
                        break;
                    }
                case 4:
                case 5:
                    {
                        int cellHeight = cell.heightOf(-1);
                        // Direction 5 always shows a back, as does a stack whose cards are all
                        // face down.
                        if (dir == 5 || cell.faceDown == cell.count) {
                            drawEmptySlot(graphics, x, y - cellHeight, 0, 6, selected);
                        } else {
                            drawTile(graphics, x, y - cellHeight, 0, cell.topValue(), selected);
                        }
                        // A nonzero stack height adds the stack-edge sprite below the top card, in
                        // its highlighted form when the cell is highlighted.
                        if (cellHeight > 0) {
                            int cellY = cell.y + 24;
                            graphics.setClip(cell.x, (cellY - cellHeight) - 2, 14, cellHeight + 2);
                            graphics.drawImage(sprites[cell.highlighted ? 5 : 4], cell.x, cellY - 5, 0);
                        }
                    }
            }
        } else if (empty >= 0) {
            drawEmptySlot(graphics, x, y, 0, empty, selected || !lastCell);
        }
    }

    public static final void drawCell(Graphics graphics, Cell cell, boolean b) {
        drawCellRow(graphics, cell.x, cell.y, cell, cell.dir, cell.emptyStyle, cell.highlighted, b);
    }

    /**
     * Writes into out[offset] and out[offset+1] the position where card index sits; a negative
     * index means the next free position, count. A cell with dir outside 0 to 5 reports its
     * origin.
     */
    public static final void computeCellPos(int[] out, int offset, Cell cell, int index) {
        out[offset] = cell.x;
        out[offset + 1] = cell.y;
        if (index < 0) {
            index = cell.count;
        }
        if (cell.dir >= 0 && cell.dir <= 5) {
            int dy = cell.offsetOf(index);
            out[offset] += DX[cell.dir] * dy;
            out[offset + 1] += DY[cell.dir] * dy;
        }
    }

    /**
     * Works like computeCellPos but moves by heightOf(index), the stack height, instead of a
     * card's offset.
     */
    public static final void computeCellEnd(int[] out, int offset, Cell cell, int index) {
        out[offset] = cell.x;
        out[offset + 1] = cell.y;
        if (cell.dir >= 0 && cell.dir <= 5) {
            int dy = cell.heightOf(index);
            out[offset] += DX[cell.dir] * dy;
            out[offset + 1] += DY[cell.dir] * dy;
        }
    }

    public static final int lineHeight() {
        return fonts[1].getHeight() + 1;
    }

    /**
     * Draws a black copy one pixel down and right, then the white text on top; anchor 20 is
     * TOP|LEFT. Negative coordinates draw nothing.
     */
    public static final void drawShadowText(Graphics graphics, String text, int col, int row, int font) {
        if (col >= 0 && row >= 0) {
            graphics.setFont(fonts[font]);
            graphics.setColor(0);
            graphics.drawString(text, col + 1, row + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(text, col, row, 20);
        }
    }

    public static final int textWidth(String text, int font) {
        return fonts[font].stringWidth(text) + 1;
    }

    /**
     * Tiles sprites[1] in columns of its width. A 43-pixel band taken from source y 49 is centred
     * vertically, 49-pixel strips from the top of the source repeat upward above it, and 36-pixel
     * strips from source y 92 repeat down to the bottom. The clip is reset to the full canvas at
     * the end.
     */
    public static final void drawBackground(Graphics g) {
        int width = ResourceLoader.canvas.getWidth();
        int height = ResourceLoader.canvas.getHeight();
        int w = sprites[1].getWidth();
        int y = (height - 43) / 2;
        for (int x = 0; x < width; x += w) {
            g.setClip(x, y, w, 43);
            g.drawImage(sprites[1], x, y - 49, 0);
            int i = y;
            // Each strip above starts 49 pixels higher than the last, and the loop stops once a
            // strip starts at or above y 0.
            while (i > 0) {
                i -= 49;
                g.setClip(x, i, w, 49);
                g.drawImage(sprites[1], x, i, 0);
            }
            for (int j = y + 43; j < height; j += 36) {
                g.setClip(x, j, w, 36);
                g.drawImage(sprites[1], x, j - 92, 0);
            }
        }
        g.setClip(0, 0, width, height);
    }

    public static final void fillPanel(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        // Earlier draws leave a narrow clip, so it is widened to the whole canvas before filling.
        g.setClip(0, 0, ResourceLoader.canvas.getWidth(), ResourceLoader.canvas.getHeight());
        g.fillRect(x, y, w, h);
        Painter.drawPanel(g, x, y, w, h, 0);
    }

    /**
     * The cursor sheet holds two 7x11 frames side by side; b picks the second one.
     */
    public static final void drawCursor(Graphics g, int x, int y, boolean b) {
        Image cursor = sprites[0];
        int srcX = 0;
        if (b) {
            srcX += 7;
        }
        g.setClip(x, y, 7, 11);
        g.drawImage(cursor, x - srcX, y, 0);
    }

    /**
     * Moves current about a fifth of the way to target plus maxStep, snapping to target when that
     * would overshoot. Since 13107 >> 8 is 51, the step is (diff >> 8) * 51, about diff/5. For
     * example, current 0, target 1000 and maxStep 10 give 3*51 + 10 = 163.
     */
    public static final int moveToward(int current, int target, int step, int maxStep) {
        int diff = target - current;
        int scaled = fixedMul(diff, 13107);
        int result;
        if (diff < 0) {
            result = scaled - maxStep;
            if (result < diff) {
                return target;
            }
        } else {
            result = scaled + maxStep;
            if (result > diff) {
                return target;
            }
        }
        return current + result;
    }

    public static final boolean hasQueue() {
        if (queue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each entry pairs a new Cell that fans downwards (dir 2) with ten ints; the returned index is
     * the key for getQueueCell and getQueueInts.
     */
    public static final int addQueue() {
        Cell material = null;
        material = new Cell();
        ((Cell) material).dir = 2;
        int[] data = new int[10];
        Object[] entry = new Object[]{material, data};
        queue.addElement(entry);
        return queue.size() - 1;
    }

    public static final Cell getQueueCell(int index) {
        return (Cell) ((Object[]) queue.elementAt(index))[0];
    }

    public static final int[] getQueueInts(int index) {
        return (int[]) ((Object[]) queue.elementAt(index))[1];
    }

    public static final boolean isBusy() {
        // Busy while a message is animating or more messages are waiting.
        if (scrollStart <= 0 && pending.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Speeds up the current message: each line's fall time is cut to at most max(elapsed, 800) ms
     * plus 50 ms per character, so lines begin to drop sooner. Always returns false.
     */
    public static boolean advanceScroll(int t) {
        if (messageLines != null) {
            int n = messageLines.length;
            t = max(t - scrollStart, 800);
            for (int i = 0; i < n; i++) {
                int m = t + (messageLines[i].length() * 50);
                if (scrollRows[i][6] > m) {
                    scrollRows[i][6] = m;
                }
            }
        }
        return false;
    }

    /**
     * Call with the current time in ms, which must be above 0 because scrollStart 0 means idle.
     * Returns true while a message runs and on the tick it finishes, so the caller knows to
     * redraw.
     */
    public static boolean updateScroll(int t) {
        int dirty = 0;
        int n;
        if (scrollStart > 0) {
            boolean finished = true;
            n = messageLines.length;
            for (int i = 0; i < n; i++) {
                // A message finishes only when every one of its lines has fallen off the bottom.
                finished &= stepScroll(scrollRows[i], t - scrollStart);
            }
            if (finished) {
                scrollStart = 0;
                dirty = 1;
            }
        }
        // A new message starts only when idle, and its lines are timed from t.
        if (scrollStart == 0 && pending.size() > 0) {
            scrollStart = t;
            Object[] entry = (Object[]) pending.elementAt(0);
            pending.removeElementAt(0);
            int len = entry.length;
            // a trailing Integer names the sound to play with the message
            if (entry[len - 1] instanceof Integer) {
                len--;
                int sfx = ((Integer) entry[len]).intValue();
                playSound(sfx);
            }
            messageLines = new String[len];
            for (int i = 0; i < len; i++) {
                messageLines[i] = (String) entry[i];
            }
            n = messageLines.length;
            // Lines sit 1.5 line heights apart and the block is centred. With 2 lines, lineHeight
            // 12 and a 320-pixel canvas, spacing is 18 and the rows sit at 142 and 160.
            int lineSpacing = (lineHeight() * 3) / 2;
            int startY = (ResourceLoader.canvas.getHeight() / 2) - (n * lineSpacing) / 2;
            for (int i = 0; i < n; i++) {
                int[] s = scrollRows[i];
                // Each line starts centred horizontally just above the screen, waits 50 ms per
                // character before moving, and starts falling 3 seconds after that.
                s[0] = 65536 * ResourceLoader.canvas.getWidth() / 2;
                s[1] = intToFixed(-lineHeight());
                s[2] = 0;
                s[3] = 0;
                s[5] = messageLines[i].length() * 50;
                s[6] = s[5] + 3000;
                s[7] = intToFixed(startY);
                s[4] = 0;
                startY += lineSpacing;
            }
        }
        if (dirty != 0 || scrollStart != 0) {
            return true;
        }
        return false;
    }

    /**
     * Before s[5] nothing moves. While easing, the y velocity gains 2% of the distance to s[7] per
     * step and both velocities keep 80%; while falling, 26214, which is 0.4 pixel in 16.16, is
     * added each step. Returns true once the line is past s[6] and below the canvas.
     */
    static boolean stepScroll(int[] s, int elapsed) {
        // simulate in 25 ms steps: ease towards the target row, then fall off screen
        while (s[4] < elapsed) {
            if (s[4] >= s[5]) {
                if (s[4] < s[6]) {
                    int target = s[7];
                    int diff = target - s[1];
                    int doubled = (diff << 1);
                    s[3] += doubled / 100;
                    s[2] = s[2] * 80 / 100;
                    s[3] = s[3] * 80 / 100;
                } else {
                    s[3] += 26214;
                }
                s[0] += s[2];
                s[1] += s[3];
            }
            s[4] += 25;
        }
        if (s[4] > s[6] && s[1] > intToFixed(ResourceLoader.canvas.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Wraps text to maxWidth, measuring with fonts[1].
     */
    public static String[] wrapText(String text, int font, int maxWidth) {
        return MenuPanel.wrap(text, fonts[1], maxWidth);
    }

    /**
     * Replaces lines with msg wrapped to 90% of the canvas width less 8, for example 208 pixels on
     * a 240-pixel canvas. remainingLives is then appended unwrapped as a last line, and everything
     * is copied into messageArray.
     */
    public static void setMessage(String msg, String remainingLives) {
        lines.removeAllElements();
        int ww = ResourceLoader.canvas.getWidth() - 8;
        String[] wrapped = wrapText(msg, 1, ww * 90 / 100);
        for (int i = 0; i < wrapped.length; i++) {
            lines.addElement(wrapped[i]);
        }
        if (remainingLives != null) {
            lines.addElement(remainingLives);
        }
        messageArray = new String[lines.size()];
        for (int i = 0; i < messageArray.length; i++) {
            messageArray[i] = (String) lines.elementAt(i);
        }
    }

    public static void playSound(int index) {
        // Does nothing while sound is off; any exception from playback is caught here, so it never
        // reaches the caller.
        if (soundEnabled) {
            try {
                ResourceLoader.playSound(SOUND_IDS[index]);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
}
