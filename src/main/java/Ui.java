import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's graphics and plays its sounds.
 * Animations use 16.16 fixed-point numbers.
 */
public final class Ui {

    //for generating random numbers.
    private static int seed = new Random().nextInt() & 0x7fffffff;

    /**
     * Screen direction vectors for the pile modes 0-5.
     * dirX[mode], dirY[mode] is the step on the screen for one unit of length.
     */
    public static final int[] dirX = new int[]{0, 1, 0, -1, 0, 0};
    public static final int[] dirY = new int[]{-1, 0, 1, 0, -1, -1};
    /** Resource ids of the images, -1 where there is no image. */
    public static final int[] iconIds = new int[]{65566, 65567, -1, -1, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582};
    /**
     * The panel images of each panel set; the last element of each row is
     * the id of the set's title string.
     */
    public static final int[][] panelIcons = new int[][]{{65583, 65584, 65585, 65586, 65587, 68}, {65588, 65589, 65590, 65591, 65592, 69}, {65593, 65594, 65595, 65596, 65597, 70}};
    /** Sound ids played by playSound(), -1 where there is no sound. */
    public static final int[] barIcons = new int[]{-1, 65550, 65551, 65552, -1, 65553, 65554};
    public static final int barIconCount = barIcons.length;
    public static boolean soundEnabled = true;
    /** Font types. 0 is the plain font, 1 is the bold font. */
    public static Font fonts[];

    // width (and height) of one smiley frame
    public static int halfSmileySize;
    // number of frames of smiley face
    public static int smileyFrames;

    /** Titles of the panel sets. */
    public static String[] titles;
    /** Moving piles, each an Object[] of a Pile and its int[] animation state. */
    public static Vector units;
    /** Queue of messages that are waiting to be drawn. */
    public static Vector msgs;
    /** Message currently displayed. */
    private static String[] curMsg;
    /** Time when current message started to be displayed. */
    private static int curMsgStartTime;
    public static Image images[] = new Image[19];
    private static Image panelImages[] = new Image[5];
    /** The buffer the game draws on. */
    public static Image buffer;
    /** Index of the panel set in use. */
    public static int panelSet = 0;

    /**
     * Generates and returns a pseudo-random number between 0 and limit-1.
     *
     * @param limit the limit, plus 1, for the random number.
     * @return a pseudo-random number
     */
    public static int random(int limit) {
        // Linear congruential step. The first seed can be large enough that the product overflows
        // and goes negative, so the remainder can be negative and abs() below is needed. limit
        // must be positive, or the modulo throws ArithmeticException.
        seed = (1366 * seed + 150889) % 714025;
        return abs(seed) % limit;
    }

    /** Scratch copy of a line state, used while drawing a message. */
    private static int[] curMsgState = new int[8];

    /** Returns the lesser of two values. */
    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    /** Returns the greater of two values. */
    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Returns the absolute of the given value. */
    public static final int abs(int x) {
        return x >= 0 ? x : -x;
    }

    /**
     * Returns the number of 1s in the binary representation of the given number.
     */
    public static int bitCount(int bin) {
        int bit1 = 0;
        while (bin != 0) {
            if ((bin & 1) == 1) {
                bit1++;
            }
            bin >>= 1;
        }
        return bit1;
    }

    private static int magnitude(int x) {
        return abs(x);
    }

    /** Divides 2 numbers giving a fixed-point result, MAX_VALUE when dividing by zero. */
    private static int divideFixed(int a, int b) {
        if (b == 0) {
            return Integer.MAX_VALUE;
        }
        // Keeps only 8 fractional bits of precision. For example, 2.0 / 4.0 is (131072 << 8) /
        // 262144 = 128, and 128 << 8 = 32768, which is 0.5. a << 8 overflows once a reaches 128.0.
        return (a << 8) / b << 8;
    }

    /** Multiplies 2 fixed-point numbers. */
    private static int multiplyFixed(int a, int b) {
        // Drops the low 8 bits of each factor before multiplying so the product stays inside an
        // int. For example, 0.5 * 3.0 is 128 * 768 = 98304, which is 1.5.
        return (a >> 8) * (b >> 8);
    }

    /** Converts a fixed-point number to integer, rounding toward zero. */
    public static final int toInt(int x) {
        if (x < 0) {
            // Shifting the magnitude keeps rounding toward zero. -1.5 (-98304) becomes -1, where a
            // plain >> 16 would give -2.
            return -(-x >> 16);
        }
        return x >> 16;
    }

    /** Converts an integer to fixed-point number. */
    public static final int toFixed(int x) {
        if (x < 0) {
            // Mirrors toInt so that negative values convert symmetrically.
            return -(-x << 16);
        }
        return x << 16;
    }

    /** Initializes the fonts, the drawing buffer and the animation and message state. */
    public static final void init() {
        if (fonts == null) {
            fonts = new Font[2];
            fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }


        initSmiley(false);

        int w = ScreenUtil.width();
        int h = ScreenUtil.height();
        if (buffer == null) {
            // The buffer is created only once. Later calls reuse it and only clear it to black.
            buffer = Image.createImage(w, h);
        }
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);

        if (units == null) {
            units = new Vector();
        } else {
            units.removeAllElements();
        }
        msgs = new Vector();
        curMsgStartTime = 0;

        lineStates = new int[3][8];
        wrappedLines = new Vector();
    }

    /** Reads the smiley frame size from its image, if asked to and the image is loaded. */
    public static final void initSmiley(boolean measure) {
        // Frames are square and stacked vertically, so the width is the frame size. The height
        // divided by it is the frame count.
        if (measure && images[15] != null) {
            halfSmileySize = images[15].getWidth();
            smileyFrames = images[15].getHeight() / halfSmileySize;
        }
    }

    /** Unloads the images 8-18. */
    public static final void unloadTutorialImages() {
        // Images 0-7 stay loaded.
        for (int i = 8; i < 19; i++) {
            Ui.images[i] = null;
        }
    }

    /** Loads the image of given index to memory, if corresponding id is not -1. */
    public static final void loadIcon(int index) {
        int id = iconIds[index];
        // An image that is already loaded is not loaded again.
        if (images[index] == null) {
            if (id == -1) {
                return;
            }
            Ui.images[index] = ScreenUtil.loadImage(id);
        }
    }

    /** Loads a panel image of the current panel set. */
    public static final void loadPanelImage(int index) {
        int id;
        if ((id = panelIcons[panelSet][index]) != -1) {
            panelImages[index] = ScreenUtil.loadImage(id);
        }
    }

    /** @return the titles of the panel sets. */
    public static final String[] getTitles() {
        if (titles == null) {
            titles = new String[3];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = ScreenUtil.getString(panelIcons[i][5]);
            }
        }
        return titles;
    }

    /** @return the buffer the game draws on. */
    public static final Image getBuffer() {
        return buffer;
    }

    /**
     * Draws a game panel on screen.
     *
     * @param typeFlags the 4 lowest bits are the state, the 5th and 6th the style.
     */
    private static final void drawPanel(Graphics g,
            int x, int y, int len, int typeFlags, boolean invisible) {
        final int state = typeFlags & 0x0f;
        /** state: 11 and above draws the edge image below the body. */
        final int style = (typeFlags & 0x30) >> 4;
        // A length of 0 means a full 32-pixel panel. Longer lengths are capped at 32.
        final int sw = len == 0 ? 32 : min(len, 32);


        Image bodyImage, headImage, edgeImage;

        if (invisible) {
            bodyImage = Ui.images[10];
            headImage = Ui.images[13];
            edgeImage = Ui.panelImages[3];
        } else {
            bodyImage = Ui.images[9];
            headImage = Ui.images[12];
            edgeImage = Ui.panelImages[2];
        }




        // A state of 11 or above shows at most 9 pixels of body. Each state from 11 upward picks
        // the next 23-pixel frame of the edge image.
        if (state >= 11) {
            // draw at most 9px body, rest is edge image
            g.setClip(x, y, 20, min(sw, 9));

            ScreenUtil.drawImage(g, bodyImage, x, y - style * 32, 0);
            if (9 < sw) {
                g.setClip(x, y + 9, 20, sw - 9);
                ScreenUtil.drawImage(g, edgeImage, x, y + 9 - 23 * (state - 11), 0);
            }
        } else {
            // normal mode
            g.setClip(x, y, 20, sw);

            ScreenUtil.drawImage(g, bodyImage, x, y - style * 32, 0);
        }

        // draw the head icon
        if (2 < sw) {
            // Frames in the head image are 6 pixels apart. State 1 is the first column, and bit 0
            // of the style picks the second row.
            int skip = style & 1;
            g.setClip(x + 2, y + 2, 6, min(sw - 2, 6));
            ScreenUtil.drawImage(g, headImage, x + 2 - (state - 1) * 6, y + 2 - skip * 6, 0);
        }
    }

    /**
     * Draws a bar button on screen.
     * Type 6 is the anchor, other types pick a frame of the bar image.
     */
    private static void drawBarButton(Graphics g, int x, int y, int height, int typeOfPanel, boolean invisible) {
        g.setClip(x, y, 20, height == 0 ? 32 : height);
        if (typeOfPanel == 6) {
            if (invisible) {
                ScreenUtil.drawImage(g, panelImages[1], x, y, 0);
                return;
            }
            ScreenUtil.drawImage(g, panelImages[0], x, y, 0);
            return;
        }
        // Frames of the bar image are stacked vertically, 32 pixels apart, one per type.
        final int len = typeOfPanel * 32;
        if (invisible) {
            ScreenUtil.drawImage(g, images[6], x, y - len, 0);
            return;
        }
        ScreenUtil.drawImage(g, images[7], x, y - len, 0);
    }

    /**
     * Draws a panel in the middle of turning over.
     *
     * @param progress the fixed-point progress of the turn, 0 to 1.
     */
    public static final void drawTurningPanel(Graphics g, int x, int y, int typeFlags, int progress, boolean reverse, boolean shifted) {
        // Clamping keeps frame at 2 or below. 65536 gives phase 3 * 65536 - 32768 = 163840, which
        // is frame 2.
        if (progress > 65536) {
            progress = 65536;
        }
        if (reverse) {
            // Maps progress 0 to 65535, so a reversed turn plays the frames backwards.
            progress = 65535 - progress;
        }
        int phase;
        int frame;
        // phase is 3 * progress - 0.5. Below 1/6 (about 10923) the face-down anchor is drawn. From
        // 1/6 to 1/2 frame is 0, up to 5/6 it is 1, and from 5/6 on it is 2, the finished panel.
        if ((frame = (phase = progress * 3 - 32768) < 0 ? -1 : toInt(phase)) == -1) {
            drawShadow(g, x, y, 0, false);
            g.setClip(x, y, 20, 32);
            ScreenUtil.drawImage(g, panelImages[0], x, y, 0);
            return;
        }
        if (frame == 2) {
            drawShadow(g, x, y, 0, false);
            g.setClip(x, y, 20, 32);
            drawPanel(g, x, y, 0, typeFlags, false);
            return;
        }
        // Intermediate frames are turned sideways and get the narrow shadow.
        drawShadow(g, x, y, 0, true);
        if (shifted) {
            frame++;
        }
        // Turning frames are 34 pixels tall, one pixel more above and below a panel, so they start
        // a pixel higher.
        y--;
        g.setClip(x, y, 20, 34);
        // Past half way the frames come from the front-side strip. Before that they come from the
        // panel set's back-side strip.
        if (progress > 32768) {
            ScreenUtil.drawImage(g, images[11], x, y - (frame - 1) * 34, 0);
            return;
        }
        ScreenUtil.drawImage(g, panelImages[4], x, y - frame * 34, 0);
    }

    /** Draws the shadow of a panel, narrow when the panel is turned sideways. */
    public static void drawShadow(Graphics g, int x, int y, int extraHeight, boolean narrow) {
        x += 3;
        y += 3;
        if (extraHeight == 0 && images[18] != null) {
            g.setClip(x, y, 20, 32);
            if (narrow) {
                ScreenUtil.drawImage(g, images[18], x, y - 32, 0);
                return;
            }
            ScreenUtil.drawImage(g, images[18], x, y, 0);
            return;
        }
        g.setColor(0);
        int w;
        if (narrow) {
            w = 12;
            x += 4;
        } else {
            w = 20;
        }
        int h = 32 + extraHeight;
        g.setClip(x, y, 20, h);
        g.fillRect(x, y + 1, w, h - 2);
        w -= 2;
        // rounded corners
        g.fillRect(x + 1, y, w, 1);
        g.fillRect(x + 1, y + h - 1, w, 1);
    }

    /**
     * Draws a pile at the given position. An empty pile draws a bar button of
     * the given type, if the type is not negative.
     */
    public static final void drawPileAt(Graphics g, int x, int y, Pile p, int mode, int type, boolean invisible, boolean goLeft) {
        if (p.count > 0) {
            switch (mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    {
                        int anchors = p.anchorCount;
                        int count = p.count;
                        for (int k = 0; k < count; k++) {
                            int offset = p.segmentLength(k);
                            int px = x + dirX[mode] * offset;
                            int py = y + dirY[mode] * offset;
                            int height = 0;
                            if (k < count - 1 && mode == 2) {
                                height = p.segmentLength(k + 1) - offset + 1;
                            }
                            if (k < anchors) {
                                drawBarButton(g, px, py, height, 6, invisible);
                            } else {
                                drawPanel(g, px, py, height, p.panelType(k), invisible);
                            }
                        }
                        break;
                    }
                case 4:
                case 5:
                    {
                        int barHeight = p.barHeight(-1);
                        // Mode 5 always shows the anchor button on top, whatever the pile holds.
                        if (mode != 5 && p.anchorCount != p.count) {
                            drawPanel(g, x, y - barHeight, 0, p.topPanelType(), invisible);
                        } else {
                            drawBarButton(g, x, y - barHeight, 0, 6, invisible);
                        }
                        if (barHeight > 0) {
                            int bottom = p.posY + 32;
                            g.setClip(p.posX, bottom - barHeight - 2, 20, barHeight + 2);
                            ScreenUtil.drawImage(g, images[p.flipped ? 5 : 4], p.posX, bottom - 6, 0);
                            return;
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (type >= 0) {
            // A pile that does not go left is drawn with the invisible images.
            drawBarButton(g, x, y, 0, type, invisible || !goLeft);
        }
    }

    /** Draws the given frame of the number image. */
    public static final void drawNumber(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 15, 19);
        ScreenUtil.drawImage(g, images[14], x - 15 * frame, y, 0);
    }

    /** Draws a pile at its own position. */
    public static final void drawPile(Graphics g, Pile p, boolean goLeft) {
        drawPileAt(g, p.posX, p.posY, p, p.mode, p.value, p.flipped, goLeft);
    }

    /**
     * Calculates the screen point of a pile at the given length.
     * @param points The return array.
     * @param ind The index in the array to write to. Only 2 values are written, x & y coords.
     * @param p The pile to calculate.
     * @param iHei The index of the panel to determine edge point, negative for the pile's end.
     */
    public static final void getEndPoint(int[] points, int ind, Pile p, int iHei) {
        int mode;
        points[ind] = p.posX;
        points[ind + 1] = p.posY;
        if (iHei < 0) {
            // A negative index measures to the end of the whole pile.
            iHei = p.count;
        }
        if ((mode = p.mode) >= 0 && mode <= 5) {
            iHei = p.segmentLength(iHei);
            points[ind] += dirX[mode] * iHei;
            points[ind + 1] += dirY[mode] * iHei;
        }
    }

    public static final void getBarPoint(int[] points, int ind, Pile p, int iHei) {
        int mode;
        points[ind] = p.posX;
        points[ind + 1] = p.posY;
        if ((mode = p.mode) >= 0 && mode <= 5) {
            iHei = p.barHeight(iHei);
            points[ind] += dirX[mode] * iHei;
            points[ind + 1] += dirY[mode] * iHei;
        }
    }

    /**
     * Draws the string horizontally centered at the top of the screen.
     */
    public static final void drawTitle(Graphics g, String msg) {
        g.setClip(0, 0, ScreenUtil.width(), ScreenUtil.height());
        drawString(g, msg, (ScreenUtil.width() - stringWidth(msg, 1)) / 2, 2, 1/*1 is bold font type*/);
    }

    /**** Draw strings ****/
    /** Returns string height + 1 */
    public static final int fontHeight(int type) {
        return fonts[type].getHeight() + 1/*1 is shadow*/;
    }

    public static final void drawString(Graphics g, String s, int x, int y, int dy) {
        // A string at a negative coordinate is skipped entirely, not clipped.
        if (x < 0 || y < 0) {
            return;
        }
        g.setFont(fonts[dy]);
        g.setColor(0);
        // The black copy one pixel down and right is the shadow that fontHeight and stringWidth
        // count in.
        g.drawString(s, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawChar(Graphics g, char ch, int x, int y, int dy) {
        g.setFont(fonts[dy]);
        g.setColor(0);
        g.drawChar(ch, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static int charWidth(char ch, int t) {
        return fonts[t].charWidth(ch) + 1/*1 is shadow*/;
    }

    public static final int stringWidth(String s, int t) {
        return fonts[t].stringWidth(s) + 1/*1 is shadow*/;
    }

    /** Tiles the background image over the whole screen. */
    public static final void drawBackground(Graphics g) {
        int imgWid, w, h, y, y2;
        w = ScreenUtil.width();
        h = ScreenUtil.height();
        imgWid = images[1].getWidth();
        // The background image is a 61-pixel top band, a 97-pixel middle band and a 47-pixel
        // bottom band. The middle is centered vertically, with the top band repeated upward and
        // the bottom band repeated downward. 158 is 61 + 97.
        int h2 = (h - 97) / 2;
        for (int x = 0; x < w; x += imgWid) {
            g.setClip(x, h2, imgWid, 97);
            ScreenUtil.drawImage(g, images[1], x, h2 - 61, 0);
            y = h2;
            while (y > 0) {
                y -= 61;
                g.setClip(x, y, imgWid, 61);
                ScreenUtil.drawImage(g, images[1], x, y - 0, 0);
            }
            for (y2 = h2 + 97; y2 < h; y2 += 47) {
                g.setClip(x, y2, imgWid, 47);
                ScreenUtil.drawImage(g, images[1], x, y2 - 158, 0);
            }
        }
        g.setClip(0, 0, w, h);
    }

    public static final void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.setClip(0, 0, ScreenUtil.width(), ScreenUtil.height());
        g.fillRect(x, y, width, height);
        GameBase.drawBorder(g, x, y, width, height, 0);
    }

    /**
     * Draws animated smileys scattered over the given rectangle.
     * Their number depends on the size of the rectangle.
     */
    public static final void drawSmileys(Graphics g, int[] rect, int dt, int oldDt) {
        int w1 = rect[2] - halfSmileySize, w2 = rect[3] - halfSmileySize;
        // num is the time step between smileys, so a larger rectangle gives a smaller step and
        // more smileys. With halfSmileySize 10 and a 50x50 rect, 120000 / (70 * 70) = 24 ms.
        int num = max(1, 120000 / ((w1 + 3 * halfSmileySize) * (w2 + 3 * halfSmileySize)));
        for (int r = 0, t = 0; t < dt; t += num) {
            // r restarts from 0 on every call, so each smiley keeps the same position from frame
            // to frame.
            r = (1366 * r + 150889) % 714025;
            // A smiley is drawn only while it is younger than 500 ms now and was still 500 ms away
            // from appearing at oldDt.
            if (t + 500 > dt && t + 500 < oldDt) {
                int x = rect[0] + ((r >> 3) % w1);
                int y = rect[1] + (r % w2);
                // Steps through the vertically stacked frames over 500 ms. At 250 ms into its life
                // a smiley with 8 frames shows frame 4.
                int frameIndex = (dt - t) * smileyFrames / 500;
                g.setClip(x, y, halfSmileySize, halfSmileySize);
                ScreenUtil.drawImage(g, images[15], x, y - halfSmileySize * frameIndex, 0);
            }
        }
    }

    public static final void drawArrow(Graphics g, int x, int y, boolean left) {
        Image i0 = Ui.images[0];
        int shift = 0;
        if (left) {
            shift += 7;
        }
        g.setClip(x, y, 7, 11);
        ScreenUtil.drawImage(g, i0, x - shift, y, 0);
    }

    public static final void drawMarker(Graphics g, int x, int y) {
        ScreenUtil.drawImage(g, Ui.images[8], x, y, 0);
    }

    /** Display an image centered on (x, y), given as fixed-point fractions of the screen size. */
    public static final void drawCentered(Graphics g, Image image, int x, int y) {
        if (image != null) {
            // x and y are fixed-point fractions. For example, 32768 (0.5) times a width of 240
            // gives toInt(7864320) = 120, the screen center.
            ScreenUtil.drawImage(g, image, toInt(x * ScreenUtil.width()) - image.getWidth() / 2, toInt(y * ScreenUtil.height()) - image.getHeight() / 2, 0);
        }
    }

    public static final void drawPanelIcon(Graphics g, Pile p, int typeOfPanel) {
        int y = p.posY + max(13, 10), x = p.posX + 7;
        g.setClip(x - 5, y - 5, 16, 16);
        g.setColor(0xffffff);
        g.fillRect(x - 1, y - 1, 8, 8);
        g.setColor(0xaaaaaa);
        g.drawRect(x - 2, y - 2, 9, 9);
        g.setClip(x, y, 6, 6);
        ScreenUtil.drawImage(g, images[12], x - (typeOfPanel - 1) * 6, y, 0);
    }

    public static final void interpolate(int[] result, int ind, int[] lastState, int time, int totalTime) {
        int dTime;
        if ((dTime = time - lastState[1]) < 0) {
            result[ind] = lastState[2];
            result[ind + 1] = lastState[3];
        } else if (dTime < totalTime) {
            // Linear blend from the start point (2, 3) to the end point (4, 5), where lastState[1]
            // is the start time. Going from 0 to 100 over 200 ms, 50 ms in gives 25. Before the
            // start the start point is used, and after totalTime the end point.
            result[ind] = (lastState[2] * (totalTime - dTime) + lastState[4] * dTime) / totalTime;
            result[ind + 1] = (lastState[3] * (totalTime - dTime) + lastState[5] * dTime) / totalTime;
        } else {
            result[ind] = lastState[4];
            result[ind + 1] = lastState[5];
        }
    }

    public static final void moveTowards(int[] animState, int[] targetPoint, int sumTurn, int sumDist) {
        int x = toFixed(targetPoint[0]), y = toFixed(targetPoint[1]);
        int dx = x - animState[0], dy = y - animState[1];
        int ddx = magnitude(dx), ddy = magnitude(dy);
        // Distance divided by the longest axis gives the fraction of the remaining way to travel.
        // Dividing by zero gives MAX_VALUE, which snaps to the target.
        sumTurn += divideFixed(sumDist, ddx > ddy ? ddx : ddy);

        // 1 << 16 is 1.0, the whole remaining distance.
        if (sumTurn >= 1 << 16) {
            // arrived at target
            animState[0] = x;
            animState[1] = y;
        } else {
            animState[0] += multiplyFixed(sumTurn, dx);
            animState[1] += multiplyFixed(sumTurn, dy);
        }
    }

    /**********Units management *********/
    public static final void clearUnits() {
        units.removeAllElements();
        curMsgStartTime = 0;
        msgs.removeAllElements();
    }

    public static final boolean hasUnits() {
        return (units.size() > 0);
    }

    /**
     * Creates a unit representing a pile on the move and returns its index.
     */
    public static final int addUnit() {
        int[] animState;
        Pile tmpPile = null;
        (tmpPile = new Pile()).mode = 2;
        animState = new int[10];
        // A unit is a two-element array, the pile first and its state second. getUnitPile and
        // getUnitState rely on this order.
        Object[] unit = new Object[]{tmpPile, animState};
        units.addElement(unit);
        return units.size() - 1;
    }

    public static final void removeUnit(int indexOfUnit) {
        units.removeElementAt(indexOfUnit);
    }

    public static final Pile getUnitPile(int indexOfUnit) {
        Pile p;
        p = (Pile) ((Object[]) units.elementAt(indexOfUnit))[0];
        return p;
    }

    public static final int[] getUnitState(int indexOfUnit) {
        return (int[]) ((Object[]) units.elementAt(indexOfUnit))[1];
    }

    /********** Messages *** **/
    public static final boolean hasMessages() {
        if (curMsgStartTime > 0 || msgs.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Add a message to queue. A non-negative sound index is played when the message is shown.
     */
    public static void addMessage(String[] s, int time) {
        int len;
        if (time >= 0) {
            // When time is given, a trailing Integer is appended. updateMessages reads it back as
            // a sound index.
            Object[] str = new Object[(len = s.length) + 1];
            for (int i = 0; i < len; i++) {
                str[i] = s[i];
            }
            str[len] = new Integer(time);
            msgs.addElement(str);
        } else {
            msgs.addElement(s);
        }
    }

    /** Shortens the display time of the current message. */
    public static boolean skipMessage(int time) {
        int count;
        if (curMsg != null) {
            int timeJump = max(time - curMsgStartTime, 800);
            for (int i = 0, end; i < (count = curMsg.length); i++) {
                if (lineStates[i][6] > (end = timeJump + 50 * curMsg[i].length())) {
                    lineStates[i][6] = end;
                }
            }
        }
        return false;
    }

    /**
     * Advances the current message and starts the next queued one when it is done.
     * Returns true while a message is shown or one has just finished.
     */
    public static boolean updateMessages(int time) {
        int i;
        boolean finished = false;

        if (Ui.curMsgStartTime > 0) {
            finished = true;
            i = 0;
            for (int count = curMsg.length; i < count; i++) {
                // The message ends only when every one of its lines has finished.
                finished &= updateLine(lineStates[i], time - Ui.curMsgStartTime);
            }
            if (finished) {
                Ui.curMsgStartTime = 0;
            }
        }
        if (Ui.curMsgStartTime == 0 && msgs.size() > 0) {
            Ui.curMsgStartTime = time;
            Object obj[] = (Object[]) msgs.elementAt(0);
            msgs.removeElementAt(0);

            int len = obj.length;

            // A trailing Integer is taken off the line list and played as a sound.
            if (obj[len - 1] instanceof Integer) {
                playSound(((Integer) obj[--len]).intValue());
            }

            // The strings to display
            String s[] = new String[len];
            for (i = 0; i < len; i++) {
                s[i] = (String) obj[i];
            }

            curMsg = s;

            int count = curMsg.length;
            // Lines are spaced 1.5 times the bold font height. The block is centered vertically
            // around the middle of the screen.
            int lineHeight = Ui.fontHeight(1) * 3 / 2;
            int y = ScreenUtil.height() / 2 - count * lineHeight / 2;
            for (i = 0; i < count; i++) {
                initLine(curMsg[i], lineStates[i], y);
                y += lineHeight;
            }
        }

        return finished || Ui.curMsgStartTime != 0 ? true : false;
    }

    private static void initLine(String msg, int[] lineState, int y) {
        // Layout: 0 and 1 are x and y in fixed point, 2 and 3 the velocity, 4 the simulated time,
        // 5 the start delay, 6 the leave time and 7 the target y. The line starts just above the
        // screen.
        lineState[0] = 65536 * ScreenUtil.width() / 2;
        lineState[1] = toFixed(-fontHeight(1));
        lineState[2] = 0;
        lineState[3] = 0;
        // Each character adds 50 ms of delay. A 10-character line starts moving at 500 ms and
        // starts leaving at 3500 ms.
        lineState[5] = 50 * msg.length();
        lineState[6] = 3000 + lineState[5];
        lineState[7] = toFixed(y);
        lineState[4] = 0;
    }

    private static boolean updateLine(int[] lineState, int time) {
        if (lineState[4] < time) {
            // The simulation advances in fixed 25 ms steps, so the motion does not depend on the
            // frame rate.
            for (; lineState[4] < time; lineState[4] += 25) {
                if (lineState[4] >= lineState[5]) {
                    if (lineState[4] < lineState[6]) {
                        int y = lineState[7];
                        // Moves toward the target like a spring, adding 2% of twice the gap each
                        // step. Both speeds are then damped to 80%.
                        lineState[3] += ((y - lineState[1]) << 1) / 100;
                        lineState[2] = lineState[2] * 80 / 100;
                        lineState[3] = lineState[3] * 80 / 100;
                    } else {
                        // After the leave time, 0x6666 (about 0.4 pixels per step) is added as a
                        // downward pull until the line falls off.
                        lineState[3] += 0x00006666;
                    }
                    lineState[0] += lineState[2];
                    lineState[1] += lineState[3];
                }
            }
        }
        // time to leave
        if (lineState[4] > lineState[6]) {
            // Finished only once the line is both past its leave time and below the bottom edge.
            if (lineState[1] > toFixed(ScreenUtil.height())) {
                // the line has left the screen
                return true;
            }
        }
        return false;
    }

    public static void drawMessages(Graphics g, int currentTime) {
        if (curMsgStartTime > 0) {
            for (int i = 0, count = curMsg.length; i < count; i++) {
                drawLine(g, curMsg[i], lineStates[i], currentTime - curMsgStartTime);
            }
        }
    }

    private static void drawLine(Graphics g, String msg, int[] lineState, int currentTime) {
        int msgLen = msg.length();
        int w = ScreenUtil.width();
        // each letter is drawn a bit later in the animation than the one before it
        g.setClip(0, 0, w, ScreenUtil.height());

        // A copy is used so that simulating ahead for each letter leaves the stored line state
        // untouched.
        System.arraycopy(lineState, 0, curMsgState, 0, 8);

        int x0 = stringWidth(msg, 1), add = 0, left, c;
        if ((left = w - x0) > 0) {
            if (msgLen > 1 && (add = left / (msgLen - 1)) > 0) {
                add = 0;
            }

            x0 += (msgLen - 1) * add;
        }
        x0 >>= 1;
        // Letters are drawn from last to first. Each earlier letter is simulated 50 ms further
        // ahead, so the left end of the line leads the motion.
        for (int i = msgLen - 1; i >= 0; i--) {
            c = msg.charAt(i);
            x0 -= charWidth((char) c, 1) + add;
            int y;
            y = toInt(curMsgState[1]);
            drawChar(g, (char) c, x0 + toInt(curMsgState[0]), y, 1);
            currentTime += 50;
            updateLine(curMsgState, currentTime);
        }

    }

    private static String[] wrap(String msg, int font) {
        // Text is wrapped to 90% of the screen width less an 8-pixel margin.
        return wrapText(msg, font, (ScreenUtil.width() - 8) * 90 / 100);
    }

    public static String[] wrapText(String msg, int font, int w) {
        return Dialog.wrapText(msg, fonts[font], w);
    }
    /** Animation state of each line of the current message. */
    private static int lineStates[][];
    /** Lines of the last wrapped text. */
    public static Vector wrappedLines;
    public static String fLines[];

    /**
     * Wraps the text into lines and appends the optional extra line.
     */
    public static void setText(String msg, String buffer) {
        int i;

        wrappedLines.removeAllElements();
        String s[] = wrap(msg, 1);
        for (i = 0; i < s.length; i++) {
            wrappedLines.addElement(s[i]);
        }

        // The optional extra line is added after the wrapped lines.
        if (buffer != null) {
            wrappedLines.addElement(buffer);
        }

        fLines = new String[wrappedLines.size()];
        for (i = 0; i < fLines.length; i++) {
            fLines[i] = (String) wrappedLines.elementAt(i);
        }
    }

    /** Plays the sound of the given index, if sound is enabled. */
    public static void playSound(int soundIndex) {
        if (soundEnabled) {
            try {
                // Any exception from playback is ignored, so a sound failure does not stop the
                // game.
                ScreenUtil.play(Ui.barIcons[soundIndex], 1);
            } catch (Exception e) {
            }
        }
    }
}
