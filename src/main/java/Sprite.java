import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite, drawn from frame data kept in the resource packs (pack 4, ids 262144 and up).
 * Frame data is a short[]: [0] width, [1] height, [2] anchor x, [3] anchor y, [4] frame count,
 * then one record a frame: its time in ms, its part count, then five shorts a part (x and y from
 * the anchor, width, height, palette index). Parts are filled rectangles in the colours of the
 * palette that initialize reads. A sprite holds up to three animations (normal, focused,
 * disabled), each its own frame data.
 */
public final class Sprite {

    private static int[] palette;

    private final short[][] animations;
    private final boolean animated;
    private boolean looping = true;
    private int animation;
    private short[] data;
    private int[] frameOffsets;
    private int frame;
    private int time;

    /** Reads the palette (ints, 0xRRGGBB) from entry 262144. */
    public static void initialize() throws IOException {
        DataInputStream in = Resources.openStream(262144);
        palette = new int[in.available() >> 2];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = in.readInt();
        }
        in.close();
    }

    /** Frame data of resource {@code id}. */
    public static short[] loadImage(int id) {
        try {
            DataInputStream in = Resources.openStream(id);
            short[] frames = new short[in.available() >> 1];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = in.readShort();
            }
            in.close();
            return frames;
        } catch (IOException e) {
            return null;
        }
    }

    /** Draws frames first to first + count - 1 of resource {@code id} side by side into one image. */
    public static Image loadImage(int id, int first, int count) {
        Sprite sprite = new Sprite(loadImage(id), false);
        Image image = Image.createImage(sprite.getWidth() * count, sprite.getHeight());
        Graphics g = image.getGraphics();
        for (int i = 0; i < count; i++) {
            sprite.setFrame(first + i);
            sprite.draw(g, sprite.getWidth() * i + sprite.getAnchorX(), sprite.getAnchorY());
        }
        return image;
    }

    public Sprite(short[] frames, boolean animated) {
        this(new short[][] {frames}, animated);
    }

    /** Animations that are null are left out from the first null on. */
    public Sprite(short[][] animations, boolean animated) {
        int count = 0;
        while (count < animations.length && animations[count] != null) {
            count++;
        }
        this.animations = new short[count][];
        System.arraycopy(animations, 0, this.animations, 0, count);
        this.animated = animated;
        setAnimation(0, true, true);
    }

    public int getAnimationCount() {
        return animations.length;
    }

    public int getAnimation() {
        return animation;
    }

    /** Switches to animation {@code index}; rewind starts it at its first frame, loop makes update wrap. */
    public void setAnimation(int index, boolean rewind, boolean loop) {
        animation = index;
        data = animations[index];
        looping = loop;
        frameOffsets = new int[data[4]];
        int offset = 5;
        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = offset;
            offset += 2 + 5 * data[offset + 1];
        }
        if (rewind || frame >= frameOffsets.length) {
            frame = 0;
            time = 0;
        }
    }

    public int getWidth() {
        return data[0];
    }

    public int getHeight() {
        return data[1];
    }

    public int getAnchorX() {
        return data[2];
    }

    public int getAnchorY() {
        return data[3];
    }

    public int getFrame() {
        return frame;
    }

    /** Frames past the last count on from the first. */
    public void setFrame(int frame) {
        this.frame = frame % frameOffsets.length;
        time = 0;
    }

    /** The current animation's frame data. */
    public short[] frameData() {
        return data;
    }

    /** Where the current frame's record starts in frameData. */
    public int frameOffset() {
        return frameOffsets[frame];
    }

    /** Advances an animated sprite by {@code dt} ms. */
    public void update(int dt) {
        if (!animated || frameOffsets.length < 2) {
            return;
        }
        time += dt;
        int duration;
        while (time >= (duration = Math.max(1, data[frameOffsets[frame]]))) {
            time -= duration;
            if (frame + 1 < frameOffsets.length) {
                frame++;
            } else if (looping) {
                frame = 0;
            } else {
                time = 0;
                return;
            }
        }
    }

    /** Draws the current frame with its anchor at x, y. */
    public void draw(Graphics g, int x, int y) {
        int offset = frameOffsets[frame];
        int parts = data[offset + 1];
        for (int p = offset + 2; parts-- > 0; p += 5) {
            g.setColor(palette[data[p + 4]]);
            g.fillRect(x + data[p], y + data[p + 1], data[p + 2], data[p + 3]);
        }
    }
}
