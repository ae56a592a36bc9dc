import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font renderer using sprite-sheet character lookup.
// Per-character width. Falls back to a system font when no image is given.
// Uses a fixed-size hash table with linear probing for char->glyph mapping.
public final class BitmapFont {
    /**
     * When null, every method measures and draws with the system font instead.
     */
    public Image image;

    private Font font;

    // Extra spacing added after each glyph.
    // The maximum height of the baseline over any char.
    // The maximum height of any char below the baseline.
    private int charSpacing;
    private byte ascent;
    private byte descent;
    // The X offset of each glyph in the image.
    private byte[] xOffsets;
    // The Y offset of the top of each glyph in the image.
    private short[] yOffsets;
    // The character advance of each glyph in pixels.
    private byte[] advances;
    // The height of each glyph in pixels.
    private byte[] glyphHeights;
    // The height from the baseline of the glyph.
    private byte[] topOffsets;
    // Fixed-size hash table (open addressing, linear probing).
    // Each entry encodes: (highWord=char code << 16) | (low 16 bits = glyph index).
    // An entry of 0 means empty. Capacity is power of 2 for fast masking.
    private int[] hashTable;

    public final int stringWidth(String text) {
        if (image == null)
            return font.stringWidth(text);
        int w = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // See if there's an index
            int index = findGlyph(ch);
            // The width includes charSpacing after the last glyph too: "ab" is advance(a) +
            // advance(b) + 2 * charSpacing.
            w += advances[index] + charSpacing;
        }
        return w;
    }

    // Find the integer index for a character in the tables.
    // Returns the space character's glyph if the given character isn't in the table.
    private int findGlyph(char ch) {
        // The font must contain a space glyph. If the space is missing too, the result is -1 and
        // indexing the tables with it throws.
        int index = probeGlyph(ch);
        if (index == -1) {
            index = probeGlyph(' ');
        }
        return index;
    }

    public final int charWidth(char ch) {
        if (image == null)
            return font.charWidth(ch);
        int index = findGlyph(ch);
        return advances[index] + charSpacing;
    }

    public final int getHeight() {
        if (image == null)
            return font.getHeight();
        return ascent + descent;
    }

    // Draw an entire String.
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            g.drawString(text, x, y, anchor);
            return;
        }
        // Parse the X anchor first.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring uses stringWidth, so the trailing spacing shifts centred text left by half
            // of charSpacing.
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        // Parse the Y anchor.
        if ((anchor & Graphics.TOP) != 0) {
            // TOP moves y down to the baseline and BOTTOM moves it up to it. With neither flag, y
            // is taken as the baseline.
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= descent;
        }
        // Vertically centred text is not drawn.
        if ((anchor & Graphics.VCENTER) != 0)
            return;
        // Otherwise, draw the string.
        // Get the current clipping region.
        int clipXStart = g.getClipX();
        // The caller's clip is saved because every glyph narrows it; it is restored after the
        // loop.
        int clipYStart = g.getClipY();
        int clipXEnd = clipXStart + g.getClipWidth();
        int clipYEnd = clipYStart + g.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            // Get this char, and the corresponding index.
            char ch = text.charAt(i);
            int index = findGlyph(ch);
            // Some useful intermediate values.
            int width = advances[index];
            // For spaces, we don't need to clip or anything.
            if (!(ch == ' ')) {
                // Only a real space skips drawing. A character missing from the font draws the
                // space glyph. x advances in both cases.
                int height = glyphHeights[index];
                int topOffset = topOffsets[index];
                // We now have to clip the image ourselves.
                int left = Math.max(clipXStart, x);
                int top = Math.max(clipYStart, y - topOffset);
                int right = Math.min(clipXEnd, x + width);
                int bottom = Math.min(clipYEnd, y - topOffset + height);
                // Our new clipping region is in place.
                g.setClip(left, top, Math.max(left, right) - left, Math.max(top, bottom) - top);
                // Draw the char.
                // It is adjusted by the xOffset, yOffset, and the topOffset so the proper part of it shows.
                int drawX = x - (xOffsets[index] & 0xff);
                // Puts the glyph's top row topOffset pixels above the baseline.
                int drawY = y - yOffsets[index] - topOffset;
                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            // Advance the x for the next char.
            x += width + charSpacing;
        }
        // Restore the original clip.
        g.setClip(clipXStart, clipYStart, clipXEnd - clipXStart, clipYEnd - clipYStart);
    }

    // Draw just one character. Not much more to it.
    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            g.drawChar(ch, x, y, anchor);
            return;
        }
        // Parse the X anchor first.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charWidth(ch) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charWidth(ch);
        }
        // Parse the Y anchor.
        if ((anchor & Graphics.TOP) != 0) {
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= descent;
        }
        // Vertically centred text is not drawn.
        if ((anchor & Graphics.VCENTER) != 0)
            return;
        // Otherwise, draw the char.
        int clipXStart = g.getClipX();
        int clipYStart = g.getClipY();
        int clipXEnd = clipXStart + g.getClipWidth();
        int clipYEnd = clipYStart + g.getClipHeight();
        int index = findGlyph(ch);
        // Some useful intermediate values.
        int width = advances[index];
        // For spaces, we don't need to clip or anything.
        if (!(ch == ' ')) {
            int height = glyphHeights[index];
            int topOffset = topOffsets[index];
            // We now have to clip the image ourselves.
            int left = Math.max(clipXStart, x);
            int top = Math.max(clipYStart, y - topOffset);
            int right = Math.min(clipXEnd, x + width);
            int bottom = Math.min(clipYEnd, y - topOffset + height);
            // Our new clipping region is in place.
            g.setClip(left, top, Math.max(left, right) - left, Math.max(top, bottom) - top);
            // Draw the char.
            // It is adjusted by the xOffset, yOffset, and the topOffset so the proper part of it shows.
            int drawX = x - (xOffsets[index] & 0xff);
            int drawY = y - yOffsets[index] - topOffset;
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        // Restore the original clip.
        g.setClip(clipXStart, clipYStart, clipXEnd - clipXStart, clipYEnd - clipYStart);
    }

    // Insert a glyph index into the hash table for the given character.
    // Uses linear probing from the hash position.
    private void insertGlyph(char ch, short index) {
        int h = hashChar(ch);
        // Capacity is never below the glyph count, so every insert finds a slot.
        for (int attempt = 0; attempt < hashTable.length; attempt++) {
            // The mask needs a power-of-two length. An overflowed or negative h still gives a
            // valid slot, since only its low bits are used.
            int slot = h & (hashTable.length - 1);
            int entry = hashTable[slot];
            if (entry == 0) {
                // A duplicate character gets a second slot, but probing always returns the one
                // inserted first.
                hashTable[slot] = (ch << 16) | (index & 0xffff);
                return;
            }
            h++;
        }
    }

    // Probe the hash table for a character. Returns the glyph index, or -1 if not found.
    private int probeGlyph(char ch) {
        int h = hashChar(ch);
        // In a full table, a missing character never meets an empty slot, so the scan is bounded
        // by the table length.
        for (int attempt = 0; attempt < hashTable.length; attempt++) {
            int slot = h & (hashTable.length - 1);
            int entry = hashTable[slot];
            if (entry == 0) {
                return -1;
            }
            // Unsigned shift, because codes at 0x8000 and above make the entry negative.
            if ((entry >>> 16) == ch) {
                return entry & 0xffff;
            }
            h++;
        }
        return -1;
    }

    // Compute a hash for a character code.
    private static int hashChar(char ch) {
        // Product of two offset copies of the character code.
        return ((ch + 0x1234) * (ch + 0x4321));
    }

    public BitmapFont(Image img, DataInputStream dis, Font alt) throws IOException {
        if (img == null) {
            font = alt;
            return;
        }
        image = img;
        // Number of glyphs.
        int count = dis.readShort();
        // Spacing between glyphs.
        charSpacing = dis.readByte();
        // The stored value is one more than the spacing, so a stored 1 means glyphs touch.
        --charSpacing;
        // Read the baseline ascent and descent.
        ascent = dis.readByte();
        descent = dis.readByte();
        // Hash table: smallest power of 2 not below 4/3 of the glyph count.
        int hashCapacity = 1;
        // Keeps the table at most about three-quarters full: 95 glyphs give 126, so the capacity
        // is 128. A count of 0 leaves a one-slot empty table.
        while (hashCapacity < count * 4 / 3) {
            hashCapacity <<= 1;
        }
        hashTable = new int[hashCapacity];
        xOffsets = new byte[count];
        yOffsets = new short[count];
        advances = new byte[count];
        glyphHeights = new byte[count];
        topOffsets = new byte[count];
        // Fill the arrays, from the end.
        while (count > 0) {
            // Number of glyphs in this char range.
            int rangeSize = dis.read();
            // First character in the range.
            char chRange = dis.readChar();
            // Glyph indices are assigned downward from count - 1, so the range sizes must add up
            // to the glyph count exactly.
            while (rangeSize-- > 0) {
                --count;
                xOffsets[count] = (byte) dis.read();
                yOffsets[count] = dis.readShort();
                advances[count] = (byte) dis.readByte();
                glyphHeights[count] = (byte) dis.readByte();
                topOffsets[count] = (byte) dis.readByte();
                // Insert char -> glyph index mapping into hash table.
                insertGlyph(chRange, (short) count);
                // Consecutive characters in a range map to consecutive glyph records.
                ++chRange;
            }
        }
    }
}
