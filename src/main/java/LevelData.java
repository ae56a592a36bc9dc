/*
 * Builds one record from a stream. It reads a flag byte giving the type and a hidden bit, then a
 * string id, then up to 127 slots each decoded into a Card, then a type-dependent tail. The
 * constructor fills every field once, and the stream ends up just past the record.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    public int type;
    public int id;
    public String name;
    public int[] slotIds;
    public Card[] slots;
    public boolean hidden;
    public int[] values;
    public int level;
    public int bonus;

    LevelData(DataInputStream dis) throws IOException {
        // Example: flag 0x83, read as -125, still gives type 3 and hidden true, since the masks
        // work on the sign-extended int.
        int flags = dis.readByte();
        type = flags & 0xF;
        hidden = (flags & 0x80) > 0;
        id = dis.readInt();
        name = id == -1 ? "<unknown>" : Strings.getString(id);
        // Masking keeps the count in 0–127 even for a negative byte.
        int count = dis.readByte() & 127;
        if (count > 0) {
            slotIds = new int[count];
            slots = new Card[count];
            for (int i = 0; i < count; i++) {
                int slotId = dis.readByte();
                int size = dis.readByte();
                Card tmp = new Card(size);
                tmp.mark(dis.readByte());
                for (int j = 0; j < size; j++)
                    tmp.push(dis.readByte());
                slotIds[i] = slotId;
                slots[i] = tmp;
            }
        }
        // Only type 2 reads an int list and type 3 two bytes; other types end here.
        switch (type) {
            case 0x01:
                return;
            case 0x02:
                readValues(dis);
                return;
            case 0x03:
                level = dis.readByte();
                bonus = dis.readByte();
                return;
            default:
                return;
        }
    }

    private void readValues(DataInputStream dis) throws IOException {
        int count = dis.readUnsignedByte();
        values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = dis.readInt();
    }
}
