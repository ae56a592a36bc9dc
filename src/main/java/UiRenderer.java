/*
 * Draws sprites, gauges, track segments, a tiled backdrop and animated message banners onto lcdui
 * Graphics, and holds the static state they share. init must run before any drawing or message
 * call, since it creates the fonts, the off-screen buffer, the track list and the message queue;
 * images in icons and buttonImages are filled on demand by loadIcon and loadButtonImage. Messages
 * go from enqueueMessage into a queue, showNextMessage takes one at a time and steps each line's
 * motion with stepMessage, and drawMessages renders the lines character by character. Fixed-point
 * 16.16 helpers and a small random generator support the motion math.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Masking the sign bit makes the starting seed non-negative.
     */
    private static int seed = new Random().nextInt() & 0x7fffffff;

    // Linear congruential generator
    public static int nextRandom(int bound) {
        // After the first call the seed lies within plus or minus 714024, so 1366 times it plus
        // 150889 stays below Integer.MAX_VALUE on every later step.
        seed = (1366 * seed + 150889) % 714025;
        // abs keeps the result in the range 0 to bound-1; bound must be positive or the modulo
        // throws.
        return abs(seed) % bound;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }
    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int a) {
        return a >= 0 ? a : -a;
    }

    /**
     * The unsigned shift moves zeros in from the left, so negative input also ends the loop:
     * 0b1011 gives 3 and -1 gives 32.
     */
    public static int countBits(int a) {
        int n = 0;
        while (a != 0) {
            if ((a & 1) == 1) {
                n++;
            }
            a >>>= 1;
        }
        return n;
    }

    private static int absCopy(int a) {
        int a2 = abs(a);
        return a2;
    }

    // Fixed-point (16.16) helpers
    private static int fixedDivide(int a, int b) {
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        return (a << 8) / b << 8;
    }

    /**
     * Each operand drops its low 8 bits so the product lands back in 16.16 without a 64-bit
     * multiply: 2.0 times 1.5 is 512 times 384, which is 196608, or 3.0. Fractions finer than
     * 1/256 are lost.
     */
    private static int fixedMultiply(int a, int b) {
        a >>= 8;
        b >>= 8;
        return a * b;
    }

    /**
     * Negative values are negated around the shift so the result truncates toward zero: -1.5 gives
     * -1, where a plain arithmetic shift would give -2.
     */
    public static final int fixedToInt(int n) {
        if (n < 0) {
            return -(-n >> 16);
        }
        return n >> 16;
    }
    public static final int intToFixed(int n) {
        return n < 0 ? -(-n << 16) : n << 16;
    }

    public static final void init() {
        // The fonts and the buffer are created only on the first call; fonts[0] uses the plain
        // style and fonts[1] the bold style, both at medium size.
        if (fonts == null) {
            fonts = new Font[2];
            fonts[0] = Font.getFont(0, 0, 0);
            fonts[1] = Font.getFont(0, 1, 0);
        }
        final int w = GameCanvas.getScreenWidth();
        final int h = GameCanvas.getScreenHeight();
        if (buffer == null) {
            buffer = Image.createImage(w, h);
        }
        // The buffer is cleared to black on every call, including the calls after the first.
        final Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (trackEntries == null) {
            trackEntries = new Vector();
        } else {
            trackEntries.removeAllElements();
        }
        // A new queue is created here, so any messages still pending are dropped, while the track
        // list is emptied and kept.
        messageQueue = new Vector();
        messageStartTime = 0;
        // There are three rows of eight ints, so a message can animate at most three lines; the
        // eight slots are laid out in the comment on initMessageState.
        lineStates = new int[3][8];
        textLines = new Vector();
    }

    /**
     * Only slots 8 and up are cleared, so icons 0 to 7 stay loaded; loadIcon reloads a cleared
     * slot on its next call.
     */
    public static final void releaseIcons() {
        for (int i = 8; i < icons.length; i++) {
            icons[i] = null;
        }
    }

    /**
     * An icon already loaded is kept, and an id of -1 leaves its slot null, so code that draws
     * from such a slot must not rely on it.
     */
    public static final void loadIcon(final int index) {
        final int rs = iconIds[index];
        if (icons[index] == null) {
            if (rs == -1) {
                return;
            }
            icons[index] = GameCanvas.loadImage(rs);
        }
    }

    /**
     * Unlike loadIcon, this loads again on every call for the row chosen by buttonVariant. Entries
     * of -1 leave the slot as it was.
     */
    public static final void loadButtonImage(final int index) {
        int rs;
        if ((rs = buttonImageIds[buttonVariant][index]) != -1) {
            buttonImages[index] = GameCanvas.loadImage(rs);
        }
    }

    /**
     * Loaded once: column 5 of each buttonImageIds row goes to GameCanvas.loadText, giving one
     * label for each of the three variants.
     */
    public static final String[] getButtonLabels() {
        if (buttonLabels == null) {
            buttonLabels = new String[3];
            for (int i = 0; i < buttonLabels.length; i++) {
                buttonLabels[i] = GameCanvas.loadText(buttonImageIds[i][5]);
            }
        }
        return buttonLabels;
    }

    public static final Image getBuffer() {
        return buffer;
    }

    /**
     * Bits 0 to 3 of tile pick the overlay column and bits 4 to 5 pick the row, so tile 0x23 gives
     * column 3 and row 2. The base image is a vertical strip of 24-pixel frames in a 14-pixel-wide
     * clip. A height of 0 means the full 24 rows.
     */
    private static final void drawTile(final Graphics g, final int x, final int y, final int height, final int tile, final boolean highlighted) {
        final int column = tile & 0xF;
        final int row = (tile & 0x30) >> 4;
        final int clipHeight = ((height == 0) ? 24 : min(height, 24));
        final Image image = highlighted ? icons[10] : icons[9];
        final Image image2 = highlighted ? icons[13] : icons[12];
        g.setClip(x, y, 14, clipHeight);
        g.drawImage(image, x, y - row * 24, 0);
        // The 5 by 5 overlay cell sits one pixel inside the tile; column 1 maps to the strip's
        // first cell, and the overlay row is the tile row with bit 1 flipped, so row 2 reads
        // overlay row 0.
        if (1 < clipHeight) {
            final int overlayRow = row ^ 0x2;
            g.setClip(x + 1, y + 1, 5, min(clipHeight - 1, 5));
            g.drawImage(image2, x + 1 - (column - 1) * 5, y + 1 - overlayRow * 5, 0);
        }
    }

    /**
     * Frame 6 uses the separate button images; any other frame is taken from the 24-pixel-high
     * strips in icons 6 and 7.
     */
    private static void drawSegment(final Graphics g, final int x, final int y, final int height, final int frame, final boolean highlighted) {
        g.setClip(x, y, 14, (height == 0) ? 24 : height);
        if (frame == 6) {
            if (highlighted) {
                g.drawImage(buttonImages[1], x, y, 0);
            } else {
                g.drawImage(buttonImages[0], x, y, 0);
            }
        } else {
            final int offset = frame * 24;
            if (highlighted) {
                g.drawImage(icons[6], x, y - offset, 0);
            } else {
                g.drawImage(icons[7], x, y - offset, 0);
            }
        }
    }

    /**
     * The value is a 16.16 fraction capped at 1.0 and is inverted before scaling. value*3-0.5 then
     * gives the level: below 10923 the level is -1 (empty), up to 32767 it is 0, up to 54613 it is
     * 1, and from 54614 it is 2 (full). For example 32768 gives 65536, which is level 1.
     */
    public static final void drawGauge(final Graphics g, final int x, final int y, final int tile, int value, final boolean inverted, final boolean shifted) {
        if (value > 65536) {
            value = 65536;
        }
        if (inverted) {
            value = 65535 - value;
        }
        final int scaled = value * 3 - 32768;
        final int level = (scaled < 0) ? -1 : fixedToInt(scaled);
        if (level == -1) {
            drawSlot(g, x, y, 0, false);
            g.setClip(x, y, 14, 24);
            g.drawImage(buttonImages[0], x, y, 0);
            return;
        }
        if (level == 2) {
            drawSlot(g, x, y, 0, false);
            g.setClip(x, y, 14, 24);
            drawTile(g, x, y, 0, tile, false);
            return;
        }
        drawSlot(g, x, y, 0, true);
        // The partial frames are 26 pixels high and start one row above y. Values above one half
        // read from icons 11 one frame lower, and the rest read from button image 4.
        final int frame = shifted ? (level + 1) : level;
        g.setClip(x, y - 1, 14, 26);
        if (value > 32768) {
            g.drawImage(icons[11], x, y - 1 - (frame - 1) * 26, 0);
        } else {
            g.drawImage(buttonImages[4], x, y - 1 - frame * 26, 0);
        }
    }

    /**
     * The slot is drawn 2 pixels right of and below the given point. With no extra height and
     * icons 18 loaded, the 24-row sprite is used, and its second frame is the narrow form.
     */
    public static void drawSlot(final Graphics g, int x, final int y, final int extraHeight, final boolean narrow) {
        x += 2;
        final int top = y + 2;
        if (extraHeight == 0 && icons[18] != null) {
            g.setClip(x, top, 14, 24);
            if (narrow) {
                g.drawImage(icons[18], x, top - 24, 0);
            } else {
                g.drawImage(icons[18], x, top, 0);
            }
            return;
        }
        // The fallback fills a black box, then adds the top and bottom rows inset by one pixel,
        // which leaves the four corners notched. The narrow form is 9 wide and shifted 2 more
        // pixels right.
        g.setColor(0);
        int fillWidth;
        final int clipWidth = fillWidth = 14;
        if (narrow) {
            fillWidth -= 5;
            x += 2;
        }
        final int height = 24 + extraHeight;
        g.setClip(x, top, clipWidth, height);
        g.fillRect(x, top + 1, fillWidth, height - 2);
        final int edgeWidth = fillWidth - 2;
        g.fillRect(x + 1, top, edgeWidth, 1);
        g.fillRect(x + 1, top + height - 1, edgeWidth, 1);
    }

    /**
     * Directions 0 to 3 lay the segments out along stepX and stepY at the offsets the track
     * reports. The first filledCount segments are drawn as frame 6 and the rest as their tiles.
     * Directions 4 and 5 draw one piece raised by offsetAt(-1). With no segments, only the frame
     * is drawn, when it is non-negative.
     */
    public static final void drawTrack(final Graphics g, final int x, final int y, final Track track, final int direction, final int frame, final boolean highlighted, final boolean active) {
        if (track.segmentCount > 0) {
            switch (direction) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    int height = 0;
                    final int filled = track.filledCount;
                    final int count = track.segmentCount;
                    for (int i = 0; i < count; ++i) {
                        final int segment = i;
                        final int offset = track.segmentOffset(segment);
                        final int segmentX = x + UiRenderer.stepX[direction] * offset;
                        final int segmentY = y + UiRenderer.stepY[direction] * offset;
                        if (i < filled) {
                            // When the track runs downward, each segment except the last is
                            // clipped to the gap to the next segment plus one row, so it does not
                            // cover the one below. The reset keeps every other segment at its full
                            // height.
                            if (i < count - 1 && direction == 2) {
                                height = track.segmentOffset(segment + 1) - offset + 1;
                            }
                            drawSegment(g, segmentX, segmentY, height, 6, highlighted);
                            height = 0;
                        } else {
                            if (i < count - 1 && direction == 2) {
                                height = track.segmentOffset(segment + 1) - offset + 1;
                            }
                            drawTile(g, segmentX, segmentY, height, track.segmentTile(segment), highlighted);
                            height = 0;
                        }
                    }
                    break;
                }
                case 4:
                case 5: {
                    final int lift = track.offsetAt(-1);
                    // Direction 5 always shows the filled piece, and direction 4 shows it once
                    // every segment is filled.
                    if (direction == 5 || track.filledCount == track.segmentCount) {
                        drawSegment(g, x, y - lift, 0, 6, highlighted);
                    } else {
                        drawTile(g, x, y - lift, 0, track.currentTile(), highlighted);
                    }
                    // When the piece is raised, a strip from icons 4 or 5 is drawn in a clip of
                    // lift plus 2 rows just above the track's bottom edge, at the track's own
                    // position rather than x and y.
                    if (lift > 0) {
                        final int bottom = track.y + 24;
                        g.setClip(track.x, bottom - lift - 2, 14, lift + 2);
                        g.drawImage(icons[track.highlighted ? 5 : 4], track.x, bottom - 5, 0);
                        break;
                    }
                    break;
                }
            }
            return;
        }
        if (frame >= 0) {
            // An inactive track always uses the highlighted images.
            drawSegment(g, x, y, 0, frame, highlighted || !active);
        }
    }

    public static final void drawArrow(final Graphics g, final int x, final int y, final int frame) {
        // icons 14 holds 15 by 19 frames placed side by side, and frame picks the column.
        g.setClip(x, y, 15, 19);
        g.drawImage(icons[14], x - 15 * frame, y, 0);
    }

    public static final void drawWalker(final Graphics g, final Track track, final boolean active) {
        drawTrack(g, track.x, track.y, track, track.direction, track.frame, track.highlighted, active);
    }

    /**
     * Writes the pixel position of the given segment into out[index] and out[index+1], starting
     * from the track origin. A negative segment means segmentCount, the point just past the last
     * segment. Directions outside 0 to 5 leave the origin unchanged.
     */
    public static final void fillPosition(final int[] out, final int index, final Track track, int segment) {
        out[index] = track.x;
        out[index + 1] = track.y;
        if (segment < 0) {
            segment = track.segmentCount;
        }
        if (track.direction >= 0 && track.direction <= 5) {
            segment = track.segmentOffset(segment);
            out[index] += UiRenderer.stepX[track.direction] * segment;
            out[index + 1] += UiRenderer.stepY[track.direction] * segment;
        }
    }

    /**
     * Same as fillPosition, but the offset comes from offsetAt(position) and not from a segment
     * index.
     */
    public static final void fillPositionAt(final int[] out, final int index, final Track track, int position) {
        out[index] = track.x;
        out[index + 1] = track.y;
        if (track.direction >= 0 && track.direction <= 5) {
            position = track.offsetAt(position);
            out[index] += UiRenderer.stepX[track.direction] * position;
            out[index + 1] += UiRenderer.stepY[track.direction] * position;
        }
    }

    public static final void drawTitle(final Graphics g, final String s) {
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        drawShadowText(g, s, 1, 1, 0);
    }

    public static final int getFontHeight(final int font) {
        // One pixel is added to the font height as line spacing.
        return fonts[font].getHeight() + 1;
    }

    /**
     * Anchor 20 is TOP|LEFT. A black copy one pixel down and right sits under the white text. Text
     * at a negative x or y is skipped entirely.
     */
    public static final void drawShadowText(final Graphics g, final String s, final int x, final int y, final int font) {
        if (x >= 0 && y >= 0) {
            g.setFont(fonts[font]);
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, 20);
            g.setColor(16777215);
            g.drawString(s, x, y, 20);
        }
    }

    private static void drawShadowChar(final Graphics g, final char c, final int x, final int y, final int font) {
        g.setFont(fonts[font]);
        g.setColor(0);
        g.drawChar(c, x + 1, y + 1, 20);
        g.setColor(16777215);
        g.drawChar(c, x, y, 20);
    }

    private static int charWidth2(final char c, final int font) {
        return fonts[font].charWidth(c) + 1;
    }

    public static final int stringWidth2(final String s, final int font) {
        return fonts[font].stringWidth(s) + 1;
    }

    /**
     * icons 1 is a vertical strip: rows 0 to 48 repeat upward above a 43-row band, rows 49 to 91
     * form that band, which is centred vertically, and rows 92 to 127 repeat downward below it.
     * Each column is one tile wide. The clip is reset to the full screen at the end.
     */
    public static final void drawTiledBackground(final Graphics g) {
        final int width = GameCanvas.getScreenWidth();
        final int height = GameCanvas.getScreenHeight();
        final int tileWidth = icons[1].getWidth();
        final int bandTop = (height - 43) / 2;
        for (int i = 0; i < width; i += tileWidth) {
            g.setClip(i, bandTop, tileWidth, 43);
            g.drawImage(icons[1], i, bandTop - 49, 0);
            for (int j = bandTop; j > 0; j -= 49) {
                g.setClip(i, j - 49, tileWidth, 49);
                g.drawImage(icons[1], i, j - 49, 0);
            }
            int rowY = bandTop + 43;
            while (rowY < height) {
                g.setClip(i, rowY, tileWidth, 36);
                g.drawImage(icons[1], i, rowY - 92, 0);
                rowY += 36;
            }
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * The clip is opened to the whole screen first, so an earlier narrow clip cannot cut off the
     * fill or its frame.
     */
    public static final void fillColorRect(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.fillRect(x, y, width, height);
        ShadeRenderer.drawFrame(g, x, y, width, height, 0);
    }

    /**
     * icons 0 holds two 7 by 11 frames side by side, and on selects the right-hand one.
     */
    public static final void drawIndicator(final Graphics g, final int x, final int y, final boolean on) {
        final Image image = icons[0];
        int offset = 0;
        if (on) {
            offset += 7;
        }
        g.setClip(x, y, 7, 11);
        g.drawImage(image, x - offset, y, 0);
    }

    public static final void drawIcon8(final Graphics g, final int x, final int y) {
        g.drawImage(icons[8], x, y, 0);
    }

    // x and y are fractions of the screen size in 16.16 fixed point
    public static final void drawCentered(final Graphics g, final Image image, final int x, final int y) {
        if (image != null) {
            // The fraction times the screen size is converted back to whole pixels: 0.5 (32768) on
            // a 240-wide screen gives 120, and half the image width is then subtracted.
            g.drawImage(image, fixedToInt(x * GameCanvas.getScreenWidth()) - image.getWidth() / 2, fixedToInt(y * GameCanvas.getScreenHeight()) - image.getHeight() / 2, 0);
        }
    }

    public static final void drawSelector(final Graphics graphics, final Track track, final int tile) {
        final int x = track.x + 4;
        // max(9, 8) is always 9, so the 5 by 5 cell sits 4 pixels right of and 9 pixels below the
        // track origin, inside a white square with a grey outline.
        final int y = track.y + max(9, 8);
        graphics.setClip(x - 5, y - 5, 15, 15);
        graphics.setColor(16777215);
        graphics.fillRect(x - 1, y - 1, 7, 7);
        graphics.setColor(11184810);
        graphics.drawRect(x - 2, y - 2, 8, 8);
        graphics.setClip(x, y, 5, 5);
        graphics.drawImage(icons[12], x - (tile - 1) * 5, y, 0);
    }

    /**
     * keyframe[1] is the start time, [2] and [3] the start point and [4] and [5] the end point.
     * The result is clamped to the start before keyframe[1] and to the end once duration has
     * passed. For example, 0 to 100 over 200 with elapsed 50 gives (0*150+100*50)/200 = 25. A
     * duration of 0 or less jumps straight to the end.
     */
    public static final void interpolate(final int[] out, final int index, final int[] keyframe, final int time, final int duration) {
        final int elapsed = time - keyframe[1];
        if (elapsed < 0) {
            out[index] = keyframe[2];
            out[index + 1] = keyframe[3];
            return;
        }
        if (elapsed < duration) {
            out[index] = (keyframe[2] * (duration - elapsed) + keyframe[4] * elapsed) / duration;
            out[index + 1] = (keyframe[3] * (duration - elapsed) + keyframe[5] * elapsed) / duration;
            return;
        }
        out[index] = keyframe[4];
        out[index + 1] = keyframe[5];
    }

    /**
     * position is 16.16 and target is in whole pixels. The step fraction is progress plus speed
     * divided by the larger axis gap, so the speed is measured along the dominant axis. At 1.0 or
     * more it snaps to the target; otherwise it moves that fraction of the remaining gap.
     */
    public static final void advancePosition(final int[] position, final int[] target, final int progress, final int speed) {
        final int targetX = intToFixed(target[0]);
        final int targetY = intToFixed(target[1]);
        final int dx = targetX - position[0];
        final int dy = targetY - position[1];
        final int absX = absCopy(dx);
        final int absY = absCopy(dy);
        final int step = progress + fixedDivide(speed, (absX > absY) ? absX : absY);
        if (step >= 65536) {
            position[0] = targetX;
            position[1] = targetY;
            return;
        }
        position[0] += fixedMultiply(step, dx);
        position[1] += fixedMultiply(step, dy);
    }

    /**
     * All values are 16.16. The move is factor times the distance plus a constant step, snapping
     * to the target instead of overshooting: from 0 to 10.0 with factor 0.25 and step 1.0 it moves
     * 2.5+1.0, returning 3.5. A zero distance returns to at once.
     */
    public static final int stepToward(final int from, final int to, final int factor, final int step) {
        final int distance = to - from;
        final int scaled = fixedMultiply(distance, factor);
        int moved;
        if (distance < 0) {
            moved = scaled - step;
            if (moved < distance) {
                return to;
            }
        } else {
            moved = scaled + step;
            if (moved > distance) {
                return to;
            }
        }
        return from + moved;
    }

    public static final void clearMessages() {
        trackEntries.removeAllElements();
        messageStartTime = 0;
        messageQueue.removeAllElements();
    }

    public static final boolean hasTracks() {
        return trackEntries.size() > 0;
    }

    /**
     * Each entry pairs a new Track, set to direction 2, with a ten-int coordinate array. The
     * returned index shifts down for later entries whenever removeTrack deletes an earlier one.
     */
    public static final int addTrack() {
        final Track track = new Track();
        track.direction = 2;
        trackEntries.addElement(new Object[] { track, new int[10] });
        return trackEntries.size() - 1;
    }

    public static final void removeTrack(final int index) {
        trackEntries.removeElementAt(index);
    }

    public static final Track getTrackPath(final int index) { return (Track) ((Object[]) trackEntries.elementAt(index))[0]; }

    public static final int[] getTrackCoords(final int index) { return (int[]) ((Object[]) trackEntries.elementAt(index))[1]; }
    
    /**
     * A message counts as present while one is animating, with a non-zero start time, or while any
     * remain queued.
     */
    public static final boolean hasMessages() {
        return messageStartTime > 0 || messageQueue.size() > 0;
    }

    // A non-negative sound index is stored as a trailing Integer after the lines
    public static void enqueueMessage(final String[] lines, final int sound) {
        // The caller's array itself is queued when there is no sound, so changing it before it is
        // shown changes the message.
        if (sound >= 0) {
            final int length = lines.length;
            final Object[] entry = new Object[length + 1];
            for (int i = 0; i < length; ++i) {
                entry[i] = lines[i];
            }
            entry[length] = new Integer(sound);
            messageQueue.addElement(entry);
        } else {
            messageQueue.addElement(lines);
        }
    }

    /**
     * For each showing line, caps the time at which it starts to fall to the larger of the elapsed
     * time and 800, plus 50 per character. For example, elapsed 1200 and 10 characters give 1700,
     * which cuts an end of 3500 down to 1700. The result is always false.
     */
    public static boolean advanceMessages(final int time) {
        if (currentLines != null) {
            for (int length = currentLines.length, i = 0; i < length; ++i) {
                final int limit = max(time - messageStartTime, 800) + 50 * currentLines[i].length();
                if (lineStates[i][6] > limit) {
                    lineStates[i][6] = limit;
                }
            }
        }
        return false;
    }

    public static boolean showNextMessage(final int time) {
        boolean finished = false;
        // A start time of 0 means idle, so the time passed in when a message starts must be
        // positive or the message will be treated as not showing.
        if (messageStartTime > 0) {
            boolean allDone = true;
            for (int length = currentLines.length, i = 0; i < length; ++i) {
                // The &= runs stepMessage for every line, with none skipped, and the message ends
                // only when every line reports done.
                allDone &= stepMessage(lineStates[i], time - messageStartTime);
            }
            if (allDone) {
                finished = true;
                messageStartTime = 0;
            }
        }
        if (messageStartTime == 0 && messageQueue.size() > 0) {
            messageStartTime = time;
            final Object[] entry = (Object[]) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            int lineCount = entry.length;
            final Object last = entry[lineCount - 1];
            // A trailing Integer is the sound from enqueueMessage; it is played and left out of
            // the lines.
            if (last instanceof Integer) {
                --lineCount;
                playSound((Integer) last);
            }
            currentLines = new String[lineCount];
            for (int j = 0; j < lineCount; ++j) {
                currentLines[j] = (String) entry[j];
            }
            final int length = currentLines.length;
            // Lines are spaced at one and a half bold-font heights and centred on mid-screen: a
            // height of 15 gives 22, so two lines on a 320-high screen land at 138 and 160.
            final int lineHeight = getFontHeight(1) * 3 / 2;
            int lineY = GameCanvas.getScreenHeight() / 2 - length * lineHeight / 2;
            for (int k = 0; k < length; ++k) {
                initMessageState(currentLines[k], lineStates[k], lineY);
                lineY += lineHeight;
            }
        }
        return finished || messageStartTime != 0;
    }

    // State: 0,1 position; 2,3 velocity; 4 time; 5 start; 6 end; 7 target y (fixed point)
    private static void initMessageState(final String s, final int[] state, final int targetY) {
        state[0] = 65536 * GameCanvas.getScreenWidth() / 2;
        state[1] = intToFixed(-getFontHeight(1));
        state[5] = 50 * s.length();
        state[3] = 0;
        state[2] = 0;
        state[6] = 3000 + state[5];
        state[7] = intToFixed(targetY);
        state[4] = 0;
    }

    /**
     * Simulates in 25 ms ticks until the state's time reaches time. Before the start it stays
     * still. Until the end a spring pulls it toward the target y at 2% of the gap per tick, with
     * both velocities damped to 80%. After the end, 26214 (0.4 pixel) per tick is added to the
     * downward speed.
     */
    private static boolean stepMessage(final int[] state, final int time) {
        while (state[4] < time) {
            if (state[4] >= state[5]) {
                if (state[4] < state[6]) {
                    state[3] += (state[7] - state[1]) * 2 / 100;
                    state[2] = state[2] * 80 / 100;
                    state[3] = state[3] * 80 / 100;
                } else {
                    state[3] += 26214;
                }
                state[0] += state[2];
                state[1] += state[3];
            }
            state[4] += 25;
        }
        // The line is done only once it is past its end time and below the bottom of the screen.
        return state[4] > state[6] && state[1] > intToFixed(GameCanvas.getScreenHeight());
    }

    public static void drawMessages(final Graphics g, final int time) {
        if (messageStartTime > 0) {
            for (int length = currentLines.length, i = 0; i < length; ++i) {
                drawMessageLine(g, currentLines[i], lineStates[i], time - messageStartTime);
            }
        }
    }

    private static void drawMessageLine(final Graphics g, final String s, final int[] state, int time) {
        final int length = s.length();
        final int width = GameCanvas.getScreenWidth();
        g.setClip(0, 0, width, GameCanvas.getScreenHeight());
        // The per-character motion is run on a copy in scratch so the line's real state is not
        // moved by drawing.
        System.arraycopy(state, 0, scratch, 0, 8);
        int textWidth = stringWidth2(s, 1);
        int spacing = 0;
        final int freeSpace = width - textWidth;
        // Up to 2 extra pixels go between characters when the line is narrower than the screen,
        // and the total width grows to match so the line stays centred.
        if (freeSpace > 0 && length > 1) {
            spacing = freeSpace / (length - 1);
            if (spacing > 2) {
                spacing = 2;
            }
            textWidth += (length - 1) * spacing;
        }
        int charX = textWidth / 2;
        // Characters are drawn right to left, each one left of the last, and each is drawn from
        // the copy stepped another 50 ms. The left end of the line therefore leads the motion and
        // the rest follows it.
        for (int i = length - 1; i >= 0; --i) {
            final char c = s.charAt(i);
            charX -= charWidth2(c, 1) + spacing;
            final int charY = fixedToInt(scratch[1]);
            drawShadowChar(g, c, charX + fixedToInt(scratch[0]), charY, 1);
            time += 50;
            stepMessage(scratch, time);
        }
    }

    private static String[] wrapTextForScreen(final String s, final int font) {
        // The usable width is the screen less 8 pixels, then 90% of that: 240 gives 232*90/100 =
        // 208.
        return wrapTextWithFont(s, font, (GameCanvas.getScreenWidth() - 8) * 90 / 100);
    }

    public static String[] wrapTextWithFont(final String s, final int font, final int maxWidth) {
        return TextWrapper.wrap(s, fonts[font], maxWidth);
    }

    /**
     * The first string is wrapped in the bold font; the second, if not null, is added as one
     * unwrapped line. The lines are then copied into the wrappedLines array.
     */
    public static void setText(final String s, final String s2) {
        textLines.removeAllElements();
        final String[] wrapTextForScreen = wrapTextForScreen(s, 1);
        for (int i = 0; i < wrapTextForScreen.length; i++) {
            textLines.addElement(wrapTextForScreen[i]);
        }
        if (s2 != null) {
            textLines.addElement(s2);
        }
        wrappedLines = new String[textLines.size()];
        for (int j = 0; j < wrappedLines.length; ++j) {
            wrappedLines[j] = (String)textLines.elementAt(j);
        }
    }

    public static void playSound(final int index) {
        // Any exception from playback is caught and ignored, so a sound that fails does not stop
        // the caller.
        if (soundEnabled) {
            try {
                GameCanvas.playSound(soundIds[index], 1);
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * Unit pixel steps for each direction. Screen y grows downward, so 0 is up, 1 right, 2 down
     * and 3 left, and 4 and 5 both step up.
     */
    public static final int stepX[] = { 0, 1, 0, -1, 0, 0 };
    public static final int stepY[] = { -1, 0, 1, 0, -1, -1 };
    /**
     * Nineteen ids, one for each icons slot, are passed to GameCanvas.loadImage; -1 entries are
     * never loaded.
     */
    public static final int iconIds[] = {
        65567, 65568, -1, -1,
        65569, 65570, 65571, 65572,
        65573, 65574, 65575, 65576,
        65577, 65578, 65579, -1,
        65580, 65581, -1 };

    /**
     * One row per buttonVariant: the first five columns feed loadButtonImage and column 5 feeds
     * getButtonLabels.
     */
    public static final int buttonImageIds[][] = { { 65582, 65583, -1, -1, 65584, 68 }, { 65585, 65586, -1, -1, 65587, 69 }, { 65588, 65589, -1, -1, 65590, 70 } };

    public static final int soundIds[] = { -1, 65551, 65552, 65553, -1, 65554, 65555 };

    public static final int soundCount; public static boolean soundEnabled;

    static {
        soundCount = soundIds.length;
        soundEnabled = true;
    }

    /**
     * Working copy of one line's eight-slot state, used only by drawMessageLine.
     */
    private static int[] scratch = new int[8];
    public static Font[] fonts;
    public static String[] buttonLabels;
    /**
     * Holds Object pairs of a Track and its int[10], indexed as addTrack returns them.
     */
    public static Vector trackEntries;
    public static Vector messageQueue;
    private static String[] currentLines;
    /**
     * The time the current message began, or 0 when none is showing.
     */
    private static int messageStartTime;
    private static int[][] lineStates;
    public static Vector textLines;
    public static String[] wrappedLines;
    /**
     * Nineteen slots matching iconIds; null until loadIcon fills them, and slots 8 and up are
     * cleared by releaseIcons.
     */
    public static Image icons[] = new Image[19];
    private static Image buttonImages[] = new Image[5];

    public static Image buffer;
    /**
     * Picks the row of buttonImageIds used by loadButtonImage.
     */
    public static int buttonVariant = 0;
}
