/*
 * Holds one playable level: an ordered table of up to 110 placed objects (seven ints per row), a
 * tile map, up to 20 units with the player at index 0, and counters for progress, stage and hints.
 * loadLevel reads the current stage's record from a resource stream. It fills the tile map from
 * the layout bytes and turns each typed object record into pixel coordinates. placeObject keeps
 * the table sorted by y. After reading, loadLevel randomizes flags and maps slot numbers to rows,
 * then calls distributeTypes to drop or retype objects by progress and rank, and assignUnits to
 * bind each unit to a slot row. Units must exist through createUnits, addUnit or restoreState
 * before loadLevel runs, because loadLevel calls into units 0 to unitCount - 1. saveState and
 * restoreState write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameLevel {

    /**
     * Indexed by object type. Column 0 is the code getTypeCode returns, and column 1 is the type
     * placeObject swaps in for a marked object: 1 becomes 45, 7 becomes 8, 9 becomes 10, 24
     * becomes 36. Only row 0 has four columns, and a column 1 of 0 means the type has no marked
     * form.
     */
    private static int[][] typeTable = {
            {0, 0, 0, 0},
            {1, 45},
            {2, 46},
            {3, 47},
            {4, 0},
            {5, 0},
            {6, 0},
            {7, 8},
            {8, 0},
            {33, 10},
            {34, 0},
            {35, 12},
            {36, 0},
            {37, 14},
            {38, 0},
            {39, 0},
            {40, 0},
            {41, 0},
            {9, 0},
            {10, 0},
            {11, 0},
            {12, 0},
            {13, 0},
            {14, 0},
            {15, 36},
            {16, 37},
            {17, 38},
            {21, 39},
            {25, 40},
            {26, 41},
            {22, 42},
            {23, 43},
            {24, 44},
            {52, 0},
            {53, 0},
            {54, 0},
            {18, 0},
            {19, 0},
            {20, 0},
            {27, 0},
            {31, 0},
            {32, 0},
            {28, 0},
            {29, 0},
            {30, 0},
            {246, 0},
            {247, 0},
            {248, 0},
            {42, 0},
            {43, 0},
            {44, 0},
            {45, 0},
            {46, 0},
            {47, 0},
            {48, 0},
            {49, 0},
            {50, 0},
            {51, 0},
            {269, 0},
            {270, 0}
    };

    // Each row: type, x, y, rank, marked flag, category mask, minimum progress percent.
    private int[][] objects;
    /**
     * For slot number i, holds the objects row of the slot object read from a type 4 record;
     * loadLevel fills it and assignUnits reads it in slot order.
     */
    private int[] slotIndex;
    /**
     * Fixed capacity of 20, so unit indices and createUnits/addUnit/restoreState counts must stay
     * below that; index 0 is reserved for the player.
     */
    private Journey[] units;
    /**
     * Number of leading units entries in use, player included; every unit loop runs from 0 to
     * unitCount - 1, so those entries must be non-null.
     */
    private int unitCount;
    /**
     * Compared with getTotalProgress for completion, the remaining amount and the percent that
     * filters objects in distributeTypes.
     */
    private int progress;
    private String name;
    /**
     * One-based: loadLevel uses stage - 1 to pick the level record, and stage 5 counts as the
     * final stage.
     */
    private int stage = 1;
    /**
     * Used as the total instead of the summed thresholds when the level is named and loginMode is
     * not 1; restoreState reads it from the second int saveState writes.
     */
    private int progressLimit;
    public String title;
    /**
     * Four tallies indexed by the values units return from getSlotCost; only entries 1 to 3 take
     * part in splitting ranks among categories.
     */
    private int[] categoryCounts;
    private int mapWidth;
    private int mapHeight;
    private TileMap tileMap;
    private Image image;
    private int offsetX;
    private int offsetY;
    /**
     * Counts recordAction(false) calls since the last recordAction(true); canUseHint compares it
     * against 0 or 1.
     */
    private int hintCount;
    /**
     * Fourteen top-left pixel positions, filled by type 17 records and read through
     * getPositionX/getPositionY.
     */
    private int[][] positions;
    private Sprite[] items;
    private boolean finished;
    private boolean locked;
    private boolean hidden;
    /**
     * Two bytes per objects row, at 2*row and 2*row + 1, so 220 bytes cover all 110 rows.
     */
    private byte[] flags;
    private int slotCount;
    /**
     * Number of CPU units createUnits made (n - 1, floored at 0); saveState subtracts it from the
     * saved count for named levels and then zeroes it.
     */
    public int baseUnitCount;
    /**
     * Cursor into slotIndex; assignUnits resets it to 0 and advances it once per unit bound.
     */
    private int nextSlot;

    /**
     * Starts with just the player slot counted; with n > 0, createUnits makes n - 1 CPU units, so
     * n = 1 adds none.
     */
    public GameLevel(int n) {
        this.units = new Journey[20];
        this.unitCount = 1;
        this.objects = new int[110][7];
        this.tileMap = new TileMap();
        this.positions = new int[14][2];
        if (n > 0) {
            createUnits(n);
        }
    }

    /**
     * Passes 0 so no CPU units are made; setting a name makes isNamed true, which switches
     * getTotalProgress to progressLimit and allows hints.
     */
    public GameLevel(String str, int n) {
        this(0);
        this.name = str;
    }

    public final int getStage() {
        return this.stage;
    }

    /**
     * Drops back to only the player: later entries stay in the array but fall outside the
     * unitCount loops until a create, add or restore raises the count again.
     */
    public final void reset() {
        this.unitCount = 1;

        items = new Sprite[271];

        title = "";
    }

    /**
     * Binds the shared sprite array to every unit before reading, since units made earlier may
     * hold the previous array; units[0] is always refreshed from DCLonely.player.
     */
    public final void loadLevel(Sprite[] itemArray, Image img) {
        items = itemArray;
        units[0] = DCLonely.player;

        for (int i = 0; i < unitCount; i++) {
            units[i].setSprites(items);
        }

        if (categoryCounts == null) {
            categoryCounts = new int[4];
        }
        categoryCounts[0] = 0;
        categoryCounts[1] = 0;
        categoryCounts[2] = 0;
        categoryCounts[3] = 0;

        // Each unit adds four tallies, one per getSlotCost result for arguments 3, 4, 2 and 0,
        // each result used directly as an index 0 to 3.
        for (int i = 0; i < unitCount; i++) {
            categoryCounts[units[i].getSlotCost(3)]++;
            categoryCounts[units[i].getSlotCost(4)]++;
            categoryCounts[units[i].getSlotCost(2)]++;
            categoryCounts[units[i].getSlotCost(0)]++;
        }

        image = img;

        DataInputStream in = null;
        try {
            in = Resources.openStream(65593);
            // The stream starts with one skipped byte and then a table of 4-byte offsets, one per
            // stage. For stage 3 it skips 8 bytes and reads the third int. The following skip
            // moves past that many further bytes to reach the level record.
            int stageIndex = this.stage - 1;
            in.read();
            in.skip(stageIndex << 2);
            int offset = in.readInt();
            in.skip(offset);
            this.mapWidth = in.read();
            this.mapHeight = in.read();
            // One byte per objects row pair; rebuilt each load so flags from an earlier level do
            // not carry over.
            this.flags = new byte[220];
            // Starts from an empty table because placeObject treats a row whose type is 0 as free.
            if (this.objects != null) {
                this.objects = null;
                this.objects = new int[110][7];
            }
            byte[] tiles = new byte[this.mapWidth * this.mapHeight];
            for (int i = 0; i < this.mapWidth * this.mapHeight; i++) {
                tiles[i] = in.readByte();
            }
            // The display size becomes the tile map's view size through setSize below.
            this.offsetX = Resources.displayWidth();
            this.offsetY = Resources.displayHeight();
            // Set up the tile map with this level's layout
            this.tileMap.columns = this.mapWidth;
            this.tileMap.rows = this.mapHeight;
            this.tileMap.dirty = true;
            this.tileMap.tileset = this.image;
            // Tiles are 48 by 24 pixels, matching the col*48 and row*24 conversions in the object
            // records.
            this.tileMap.tileWidth = 48;
            this.tileMap.tileHeight = 24;
            this.tileMap.setSize(this.offsetX, this.offsetY);
            this.tileMap.cells = new byte[this.tileMap.columns * this.tileMap.rows];
            // Both arrays have columns*rows entries, so the layout bytes are copied cell for cell.
            if (tiles.length == this.tileMap.cells.length) {
                for (int i = 0; i < this.tileMap.cells.length; i++) {
                    this.tileMap.cells[i] = tiles[i];
                }
            }
            // One state byte per tile in the tileset image; a 480 by 240 image gives
            // (480/48)*(240/24) = 100 entries.
            this.tileMap.tileStates = new byte[this.tileMap.tileset.getWidth() / this.tileMap.tileWidth
                    * (this.tileMap.tileset.getHeight() / this.tileMap.tileHeight)];
            for (int i = 0; i < this.tileMap.tileStates.length; i++) {
                this.tileMap.tileStates[i] = 0;
            }
            // Slot numbers in type 4 records index slotX/slotY, so they must be below this count.
            this.slotCount = in.read();
            this.nextSlot = 0;
            this.slotIndex = new int[this.slotCount];
            int[] slotX = new int[this.slotCount];
            int[] slotY = new int[this.slotCount];
            // Each record begins with a byte that is skipped, then a type byte that selects how
            // many further fields follow and which object type placeObject receives.
            short objectCount = in.readShort();
            for (int obj = 0; obj < objectCount; obj++) {
                in.read();
                int objectType = in.read();
                switch (objectType) {
                    case 0: {
                        in.readInt();
                        in.readInt();
                        break;
                    }
                    // Offsets only move the point half a tile in their sign's direction, whatever
                    // their size. Column 3 with dx 5 gives 24 + 144 + 24 = 192, the tile centre
                    // shifted 24 pixels right.
                    case 1: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int marked = in.read();
                        int variant = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        if (variant == 0) {
                            placeObject(9, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, marked == 1);
                            break;
                        } else {
                            placeObject(11, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, marked == 1);
                            break;
                        }
                    }
                    // Java evaluates arguments left to right, so the column, row and marked bytes
                    // are read in stream order.
                    case 2: {
                        placeObject(13, 24 + in.read() * 48, 12 + in.read() * 24, 0, 7, 0, in.read() == 1);
                        break;
                    }
                    case 3: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        int mask = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(4, 24 + col * 48 + dx, 12 + row * 24 + dy, rank, mask, minProgress, false);
                        break;
                    }
                    case 4: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int marked = in.read();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        int slot = in.readInt();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        // Remembered per slot so the loop after reading can find which table row
                        // ended up at this position once later insertions have shifted rows.
                        slotX[slot] = 24 + col * 48 + dx;
                        slotY[slot] = 12 + row * 24 + dy;
                        placeObject(1, slotX[slot], slotY[slot], rank, 7, minProgress, marked == 1);
                        break;
                    }
                    case 5: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(18, 24 + col * 48 + dx, 12 + row * 24 + dy, rank, 7, minProgress, false);
                        break;
                    }
                    case 6: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int marked = in.read();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        int kind = in.read();
                        int mask = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        // Base types 27 to 29 come from the kind byte; marked ones become 39 to 41
                        // through typeTable.
                        placeObject(27 + kind, 24 + col * 48 + dx, 12 + row * 24 + dy, rank, mask, minProgress, marked == 1);
                        break;
                    }
                    case 7: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        int kind = in.read();
                        int mask = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(21 + kind, 24 + col * 48 + dx, 12 + row * 24 + dy, rank, mask, minProgress, false);
                        break;
                    }
                    case 8: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int marked = in.read();
                        int rank = in.readInt();
                        int minProgress = in.readInt();
                        int kind = in.read();
                        int mask = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(24 + kind, 24 + col * 48 + dx, 12 + row * 24 + dy, rank, mask, minProgress, marked == 1);
                        break;
                    }
                    case 9: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        int kind = in.read();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(15 + kind, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, false);
                        break;
                    }
                    // Unlike the other offset records, the marked byte comes before the two offset
                    // ints here.
                    case 10: {
                        int col = in.read();
                        int row = in.read();
                        int marked = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(7, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, marked == 1);
                        break;
                    }
                    case 11: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(58, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, false);
                        break;
                    }
                    case 12: {
                        int col = in.read();
                        int row = in.read();
                        int dx = in.readInt();
                        int dy = in.readInt();
                        if (dx != 0) {
                            dx = dx > 0 ? 24 : -24;
                        }
                        if (dy != 0) {
                            dy = dy > 0 ? 12 : -12;
                        }
                        placeObject(59, 24 + col * 48 + dx, 12 + row * 24 + dy, 0, 7, 0, false);
                        break;
                    }
                    // The kind byte picks type 48 onward; there are no offsets, so the object sits
                    // at the tile centre.
                    case 13: {
                        int col = in.read();
                        int row = in.read();
                        placeObject(48 + in.read(), 24 + col * 48, 12 + row * 24, 0, 7, 0, false);
                        break;
                    }
                    case 14:
                        placeObject(33, 24 + in.read() * 48, 12 + in.read() * 24, 0, 7, 0, false);
                        break;
                    case 15:
                        placeObject(34, 24 + in.read() * 48, 12 + in.read() * 24, 0, 7, 0, false);
                        break;
                    case 16:
                        placeObject(35, 24 + in.read() * 48, 12 + in.read() * 24, 0, 7, 0, false);
                        break;
                    // Stores the tile's top-left corner without the half-tile centring, at the
                    // index given by the third byte.
                    case 17: {
                        int col = in.read();
                        int row = in.read();
                        int index = in.read();
                        this.positions[index][0] = col * 48;
                        this.positions[index][1] = row * 24;
                        break;
                    }
                    // Any exception inside the try ends reading at once and skips the flag and
                    // slot mapping below, but distributeTypes and assignUnits still run after the
                    // finally block.
                    default:
                        throw new IllegalArgumentException("objectType == " + objectType + " not supported");
                }
            }
            // Type 18 is checked before distributeTypes adds rank categories to types, so only
            // rows still holding the plain base type get their two random bytes, each from
            // randomInt() % 2.
            for (int i = 0; i < this.objects.length; i++) {
                if (this.objects[i][0] == 18) {
                    int flagIndex = i << 1;
                    for (int j = 0; j < 2; j++) {
                        this.flags[flagIndex] = (byte) (GameBase.randomInt() % 2);
                        flagIndex++;
                    }
                }
            }
            // Scans the whole table and keeps the last row whose position equals the slot's
            // recorded x and y. distributeTypes only clears rows and never moves them, so these
            // indices stay valid afterwards.
            for (int i = 0; i < this.slotIndex.length; i++) {
                for (int j = 0; j < this.objects.length; j++) {
                    if (this.objects[j][1] == slotX[i] && this.objects[j][2] == slotY[i]) {
                        this.slotIndex[i] = j;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        distributeTypes(110);

        assignUnits();
    }

    /**
     * Runs in two passes. The first clears every row whose minimum progress percent is above the
     * current one. The second splits ranks 0 to maxRank into three categories and clears or
     * retypes each remaining row by its category mask.
     */
    private void distributeTypes(int n) {
        int percent;
        // getTotalProgress returns -1 only from stage 5 onward on the threshold path, so that case
        // admits every object. Otherwise, progress 30 of a total 120 gives 25, and rows needing
        // more than 25 are cleared.
        if (getTotalProgress() < 0) {
            percent = 100;
        } else {
            percent = (this.progress * 100) / getTotalProgress();
        }
        // Measured before the clearing pass, so ranks of rows removed for progress still set the
        // array size.
        int maxRank = 0;
        for (int i = 0; i < 110; i++) {
            if (this.objects[i][3] > maxRank) {
                maxRank = this.objects[i][3];
            }
        }
        for (int i = 0; i < 110; i++) {
            if (this.objects[i][6] > percent) {
                for (int j = 0; j < 7; j++) {
                    this.objects[i][j] = 0;
                }
            }
        }
        if (maxRank > 0) {
            int total = this.categoryCounts[1] + this.categoryCounts[2] + this.categoryCounts[3];
            // Ranks are shared out in proportion to categoryCounts[1..3], rounded down. With
            // counts 4, 2, 2 and maxRank 3, the total is 8 and the shares are 2, 1 and 1. Ranks 0
            // and 1 get category 0, rank 2 gets 1 and rank 3 gets 2. Ranks left over by rounding
            // stay 0 from array initialization.
            int count1 = (this.categoryCounts[1] * (maxRank + 1)) / total;
            int count2 = (this.categoryCounts[2] * (maxRank + 1)) / total;
            int count3 = (this.categoryCounts[3] * (maxRank + 1)) / total;
            int[] rankCategory = new int[maxRank + 1];
            for (int i = 0; i < count1; i++) {
                rankCategory[i] = 0;
            }
            for (int i = count1; i < count1 + count2; i++) {
                rankCategory[i] = 1;
            }
            for (int i = count1 + count2; i < count1 + count2 + count3; i++) {
                rankCategory[i] = 2;
            }
            for (int i = 0; i < 110; i++) {
                if (this.objects[i][0] != 0) {
                    // Mask bit c keeps rows of category c, so mask 7 keeps all three; a row whose
                    // bit is clear is wiped.
                    if ((this.objects[i][5] & (1 << rankCategory[this.objects[i][3]])) == (1 << rankCategory[this.objects[i][3]])) {
                        // Only these base types are retyped, by adding the category 0 to 2; type 1
                        // becomes 1, 2 or 3, and 45 becomes 45, 46 or 47, which are the slot types
                        // assignUnits looks for.
                        if (this.objects[i][0] == 1 || this.objects[i][0] == 45 || this.objects[i][0] == 4 || this.objects[i][0] == 21 || this.objects[i][0] == 24 || this.objects[i][0] == 36 || this.objects[i][0] == 27 || this.objects[i][0] == 39 || this.objects[i][0] == 30 || this.objects[i][0] == 42 || this.objects[i][0] == 18) {
                            this.objects[i][0] = this.objects[i][0] + rankCategory[this.objects[i][3]];
                        }
                    } else {
                        for (int j = 0; j < 7; j++) {
                            this.objects[i][j] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds units in index order to slot rows. Each slot-type row found in the table, unmarked (1
     * to 3) or marked (45 to 47), takes the next slotIndex entry for the next unit. The row found
     * only counts the match and is not itself the row assigned. Stops at the table's end or once
     * unitCount units are bound.
     */
    public final void assignUnits() {
        this.nextSlot = 0;
        int assigned = 0;
        int index = 0;
        while (index < this.objects.length && assigned < this.unitCount) {
            if (this.objects[index][0] == 1 || this.objects[index][0] == 45 || this.objects[index][0] == 2 || this.objects[index][0] == 46 || this.objects[index][0] == 3 || this.objects[index][0] == 47) {
                this.units[assigned].setLevel(this.slotIndex[this.nextSlot++]);
                assigned++;
            }
            index++;
        }
    }

    /**
     * Entries from n up are not touched; n must stay within the 20-entry units array.
     */
    public final void createUnits(int n) {
        this.unitCount = n;
        this.baseUnitCount = Math.max(n - 1, 0);
        // Fills indices 1 through n - 1; index 0 is left for the player.
        for (int i = 1; i < this.unitCount; i++) {
            // Kind, sub index and all four slots are each drawn as randomInt() % 2.
            int kind = GameBase.randomInt() % 2;
            this.units[i] = new Journey("CPU", kind, true);
            this.units[i].setSprites(this.items);
            int subIndex = GameBase.randomInt() % 2;
            this.units[i].setSubIndex(subIndex);
            this.units[i].assignSlot(1, GameBase.randomInt() % 2);
            this.units[i].assignSlot(2, GameBase.randomInt() % 2);
            this.units[i].assignSlot(3, GameBase.randomInt() % 2);
            this.units[i].assignSlot(4, GameBase.randomInt() % 2);
        }
    }

    /**
     * With n = 0 only the player entry is replaced and unitCount is kept; any other n makes unit n
     * the last counted one. loadLevel later resets entry 0 to DCLonely.player.
     */
    public final void addUnit(int n, String str, Hashtable hashtable, Vector vector) {
        if (n != 0) {
            this.unitCount = n + 1;
        }
        this.units[n] = new Journey(str, 0, true);
        this.units[n].setSprites(this.items);
        this.units[n].importFrom(hashtable, vector, true);
    }

    /**
     * Keeps rows ordered by y, and among equal y by greater octile distance from the point
     * (mapWidth*48, mapHeight*48) first. It notes the first occupied row that should come after
     * the new object, writes the object into the first free row, then shifts rows down to open the
     * noted row. Returns the row used.
     */
    private int placeObject(int type, int x, int y, int rank, int mask, int minProgress, boolean marked) {
        int slot = 0;
        int insertAt = -1;
        int distance = octileDistance(x, y, this.mapWidth * 48, this.mapHeight * 48);
        while (true) {
            // Scanning stops before row 109, so the last row is only filled by the shifting below.
            if (slot >= 109) {
                break;
            } else if (this.objects[slot][0] == 0) {
                if (marked) {
                    this.objects[slot][4] = 1;
                    type = typeTable[type][1];
                } else {
                    this.objects[slot][4] = 0;
                }
                this.objects[slot][0] = type;
                this.objects[slot][1] = x;
                this.objects[slot][2] = y;
                this.objects[slot][3] = rank;
                this.objects[slot][5] = mask;
                this.objects[slot][6] = minProgress;
                break;
            } else {
                if (y < this.objects[slot][2]) {
                    if (insertAt == -1) {
                        insertAt = slot;
                    }
                } else {
                    // Ties in y go before the first existing row that is nearer the reference
                    // point; for example distance 300 goes ahead of 250.
                    if (y == this.objects[slot][2]) {
                        int otherDistance = octileDistance(this.objects[slot][1], this.objects[slot][2], this.mapWidth * 48, this.mapHeight * 48);
                        if (distance > otherDistance && insertAt == -1) {
                            insertAt = slot;
                        }
                    }
                }
                slot++;
            }
        }
        // The object was already written into the free row, so that row is non-zero and moves down
        // with the rest. With rows at y 36 and 60 and new y 48, the insert point is row 1, the
        // free row is 2, row 2 takes row 1's copy and row 1 takes the new object.
        if (insertAt > -1) {
            for (int i = 109; i > insertAt; i--) {
                if (this.objects[i][0] != 0) {
                    for (int j = 0; j < 7; j++) {
                        this.objects[i][j] = this.objects[i - 1][j];
                    }
                }
            }
            this.objects[insertAt][0] = type;
            this.objects[insertAt][1] = x;
            this.objects[insertAt][2] = y;
            this.objects[insertAt][3] = rank;
            this.objects[insertAt][5] = mask;
            this.objects[insertAt][6] = minProgress;
            if (marked) {
                this.objects[insertAt][4] = 1;
            } else {
                this.objects[insertAt][4] = 0;
            }
            slot = insertAt;
        }
        return slot;
    }

    /**
     * Approximates distance as the larger axis gap plus half the smaller; gaps of 10 and 4 give 10
     * + 2 = 12.
     */
    private static int octileDistance(int x1, int y1, int x2, int y2) {
        int abs = Math.abs(x1 - x2);
        int abs2 = Math.abs(y1 - y2);
        return Math.max(abs, abs2) + (Math.min(abs, abs2) >> 1);
    }

    public final void updateUnits(int n) {
        for (int i = 0; i < this.unitCount; i++) {
            this.units[i].advanceTime(n);
        }
    }

    /**
     * Writes progress, total, stage, title (an empty string for null), hintCount, the unit count
     * and then units from index 1, so the player is never saved. restoreState reads in this same
     * order.
     */
    public final void saveState(DataOutputStream out) {
        try {
            out.writeInt(this.progress);
            out.writeInt(getTotalProgress());
            out.writeInt(this.stage);
            out.writeUTF(this.title == null ? "" : this.title);
            out.writeInt(this.hintCount);
            // For named levels the CPU units are dropped from the count and from unitCount itself.
            // With unitCount 5 and baseUnitCount 2, units 1 and 2 are written and unitCount
            // becomes 3.
            int count = this.unitCount - 1;
            if (isNamed()) {
                count -= this.baseUnitCount;
                this.unitCount -= this.baseUnitCount;
                this.baseUnitCount = 0;
            }
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                this.units[i + 1].save(out);
            }
            // Lets the menu clamp its selection to the possibly reduced unit count.
            if (DCLonely.menuView != null) {
                DCLonely.menuView.clampSelection(this.unitCount);
            }
        } catch (IOException e) {
        }
    }

    /**
     * The saved total goes into progressLimit. Units 1 to count are rebuilt and loaded fresh, and
     * every later entry up to 19 is nulled, so count must stay at most 19. The player entry is
     * left as is.
     */
    public final void restoreState(DataInputStream in) {
        try {
            this.progress = in.readInt();
            this.progressLimit = in.readInt();
            this.stage = in.readInt();
            this.title = in.readUTF();
            this.hintCount = in.readInt();
            int count = in.readInt();
            this.unitCount = count + 1;
            for (int i = 0; i < count; i++) {
                this.units[i + 1] = new Journey();
                this.units[i + 1].setSprites(this.items);
                this.units[i + 1].load(in);
            }
            for (int i = this.unitCount; i < 20; i++) {
                this.units[i] = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * getLevel holds the objects row given by setLevel in assignUnits, so this is only meaningful
     * after loadLevel.
     */
    public final int getUnitX(int n) {
        return this.objects[this.units[n].getLevel()][1];
    }

    public final int getUnitY(int n) {
        return this.objects[this.units[n].getLevel()][2];
    }

    /**
     * Column 4 is 1 only for objects placed with marked set.
     */
    public final boolean isMarked(int n) {
        if (this.objects[this.units[n].getLevel()][4] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live table, so writes through it change this level's objects.
     */
    public final int[][] getObjects() {
        return this.objects;
    }

    public final int getUnitCount() {
        return this.unitCount;
    }

    /**
     * For example getTypeCode(9) is 33 and getTypeCode(18) is 9; i must be below typeTable's 60
     * rows.
     */
    public static int getTypeCode(int i) {
        return typeTable[i][0];
    }

    public final int getPositionX(int n) {
        return this.positions[n][0];
    }

    public final int getPositionY(int n) {
        return this.positions[n][1];
    }

    /**
     * Named levels only. Passing true needs at least one recorded action and false needs at least
     * two, so with hintCount 1 the results are true and false.
     */
    public final boolean canUseHint(boolean b) {
        if (b) {
            if (!isNamed() || this.hintCount <= 0) {
                return false;
            }
            return true;
        } else if (!isNamed() || this.hintCount <= 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A true argument clears the count, so canUseHint fails again until further false calls.
     */
    public final void recordAction(boolean b) {
        if (!b) {
            this.hintCount++;
        } else {
            this.hintCount = 0;
        }
    }

    public final TileMap getTileMap() {
        return this.tileMap;
    }

    public final int getMapWidth() {
        return this.mapWidth;
    }

    public final int getMapHeight() {
        return this.mapHeight;
    }


    public final Journey getUnit(int n) {
        return this.units[n];
    }

    public final int getProgress() {
        return this.progress;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isFinalStage() {
        if (this.stage == 5) {
            return true;
        }
        return false;
    }

    /**
     * On the threshold path from stage 5 on, the total is -1, so any non-negative progress counts
     * as complete.
     */
    public final boolean isComplete() {
        if (this.progress >= getTotalProgress()) {
            return true;
        }
        return false;
    }

    public final int getRemaining() {
        return getTotalProgress() - this.progress;
    }


    public final String getUnitName(int n) {
        return this.units[n].getName();
    }

    public final byte[] getFlags() {
        return this.flags;
    }

    public final boolean isNamed() {
        if (this.name != null) {
            return true;
        }
        return false;
    }


    public final void addProgress(int n) {
        this.progress += n;
    }

    public final void setProgress(int n) {
        this.progress = n;
    }

    public final void setStage(int n) {
        this.stage = n;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Once set, no method here sets it back to false.
     */
    public final void finish(boolean b) {
        this.finished = true;
    }

    public final void setLocked(boolean b) {
        this.locked = b;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Once set, no method here sets it back to false.
     */
    public final void hide(boolean b) {
        this.hidden = true;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    /**
     * Returns -1 outside stages 1 to 5. For named levels outside loginMode 1, the result is
     * progressLimit less that stage's A threshold. Otherwise it is the summed B total less the
     * current stage's B threshold, which leaves the sum of B thresholds for earlier stages.
     */
    public final int getBudgetLeft() {
        if (this.stage > 5 || this.stage <= 0) {
            return -1;
        }
        if (DCLonely.loginMode != 1 && isNamed()) {
            return this.progressLimit - GameScreen.stageThresholdsA[this.stage];
        }
        return getTotalProgress() - GameScreen.stageThresholdsB[this.stage];
    }

    /**
     * Outside named levels, or in loginMode 1, the total is the sum of stageThresholdsB from index
     * 0 through stage inclusive, so stage 2 gives B[0] + B[1] + B[2]. Stage 5 and above yield -1,
     * which callers here treat as having no limit.
     */
    public final int getTotalProgress() {
        if (DCLonely.loginMode == 1 || !isNamed()) {
            if (this.stage >= 5) {
                return -1;
            }
            int sum = 0;
            for (int i = 0; i <= this.stage; i++) {
                sum += GameScreen.stageThresholdsB[i];
            }
            return sum;
        }
        return this.progressLimit;
    }

    public final void setProgressLimit(int n) {
        this.progressLimit = n;
    }
}
