/*
 * Decodes one entry from a binary stream: a flag byte, a text resource id, a list of keyed card
 * piles, and then extra data whose layout depends on the entry type. The constructor reads every
 * field in a fixed order, so the stream must be positioned at the start of an entry, and it is
 * left just past that entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptEntry {
    public int type;
    public int resourceId;
    public String label;
    public int[] keys;
    public CardPile[] entries;
    public boolean looping;
    public int[] extraValues;
    public int pivotX;
    public int pivotY;

    public ScriptEntry(DataInputStream stream) throws IOException {
        byte flags = stream.readByte();
        // The low four bits give the type (0..15), and bit 7 sets looping.
        this.type = flags & 0xF;
        this.looping = (flags & 128) > 0;
        this.resourceId = stream.readInt();
        // Resource id -1 means no text and yields a placeholder label.
        this.label = this.resourceId == -1 ? "<unknown>" : Resources.text(this.resourceId);
        int count;
        // Only the low seven bits count, so the pile count is 0..127.
        if ((count = stream.readByte() & 127) > 0) {
            this.keys = new int[count];
            this.entries = new CardPile[count];
            int i = 0;

            while(true) {
                if (i >= count) {
                    // After the piles, type 2 reads an int list and type 3 reads two signed pivot
                    // bytes; other types read nothing more.
                    switch(this.type) {
                        case 1:
                        default:
                            return;
                        case 2:
                            this.readExtra(stream);
                            return;
                        case 3:
                            this.pivotX = stream.readByte();
                            this.pivotY = stream.readByte();
                            return;
                    }
                }

                // Each pile is stored as a key byte, a card count, a move limit and then that many
                // card bytes.
                byte key = stream.readByte();
                int size = stream.readByte();
                CardPile entry = new CardPile(size);
                entry.setMoveLimit(stream.readByte());

                for(int j = 0; j < size; ++j) {
                    entry.pushCard(stream.readByte());
                }

                this.keys[i] = key;
                this.entries[i] = entry;
                ++i;
            }
        } else {
            switch(this.type) {
                case 1:
                default:
                    break;
                case 2:
                    this.readExtra(stream);
                    break;
                case 3:
                    this.pivotX = stream.readByte();
                    this.pivotY = stream.readByte();
            }
        }

    }

    private void readExtra(DataInputStream stream) throws IOException {
        // The length is a signed byte, followed by that many big-endian ints.
        byte count = stream.readByte();
        this.extraValues = new int[count];

        for(int i = 0; i < count; ++i) {
            this.extraValues[i] = stream.readInt();
        }

    }
}
