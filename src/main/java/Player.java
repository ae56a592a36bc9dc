/*
 * Keeps one player's state: a row chosen from a shared table for each of five slots, a cursor that
 * unlocks table rows in order as score is earned, an array of small flag values, per-key counters,
 * and score totals. addScore feeds points into the row at the cursor and advanceIndex moves it on,
 * while getNames and markSlots report the rows unlocked since clearPending. The same state goes
 * out and back through writeState/readState as a binary stream and through toMap/fromMap as a
 * Hashtable, and mergeFrom, mergeCounts and applyScoreFrom combine it with another player. draw
 * layers sprites picked from the slot rows and the fixed tile table.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player {
    /**
     * Sprite ids indexed as [group][type][scoreBase]; draw uses group 0 for part 0, group 1 for
     * part 3 and group 2 for part 5, and each id has a mirrored twin at id + 1.
     */
    private static final int[][][] tileCoords = {
            {{63, 65}, {155, 157}},
            {{59, 61}, {151, 153}},
            {{55, 57}, {147, 149}}
    };

    /**
     * String ids read by getLabel, so its index must be 0 to 4.
     */
    private static final int[] nameIds = {238, 239, 236, 237, 240};

    /**
     * One row per unlockable entry, ten columns: 0 the level it belongs to, 1 the score it costs,
     * then for type 0 the name string id, tile id, slot (0 to 4) and an extra value in columns 2
     * to 5, and the same four for every other type in columns 6 to 9. Rows 0 to 5 cost nothing,
     * and row 0 has tile 0 for both types, so it draws nothing.
     */
    private static final int[][] cellTable = {
            {1, 0, 281, 0, 0, 1, 281, 0, 0, 2},
            {1, 0, 261, 71, 1, 3, 302, 163, 1, 3},
            {1, 0, 241, 97, 2, 3, 282, 189, 2, 1},
            {1, 0, 251, 81, 3, 1, 292, 173, 3, 3},
            {1, 0, 266, 117, 4, 3, 307, 209, 4, 1},
            {1, 0, 271, 127, 0, 1, 271, 219, 0, 1},
            {1, 315, 243, 101, 2, 1, 284, 193, 2, 1},
            {1, 315, 250, 79, 3, 2, 291, 171, 3, 1},
            {1, 400, 264, 77, 1, 1, 305, 169, 1, 3},
            {1, 400, 265, 115, 4, 2, 306, 207, 4, 1},
            {1, 400, 274, 133, 0, 1, 274, 225, 0, 1},
            {1, 400, 246, 107, 2, 3, 287, 199, 2, 3},
            {1, 400, 254, 87, 3, 1, 295, 179, 3, 1},
            {2, 530, 262, 73, 1, 2, 303, 161, 1, 2},
            {2, 530, 268, 121, 4, 1, 309, 213, 4, 3},
            {2, 673, 256, 91, 3, 2, 297, 183, 3, 3},
            {2, 673, 276, 137, 0, 2, 276, 229, 0, 2},
            {2, 673, 245, 105, 2, 3, 286, 197, 2, 2},
            {2, 673, 280, 145, 0, 2, 280, 237, 0, 2},
            {2, 673, 252, 83, 3, 3, 293, 175, 3, 2},
            {3, 660, 272, 129, 0, 3, 272, 221, 0, 3},
            {3, 660, 263, 75, 1, 1, 304, 159, 1, 1},
            {3, 842, 249, 113, 2, 2, 290, 205, 2, 1},
            {3, 842, 257, 93, 3, 2, 298, 185, 3, 2},
            {3, 842, 278, 141, 0, 3, 278, 233, 0, 3},
            {3, 842, 244, 103, 2, 2, 285, 195, 2, 2},
            {3, 842, 267, 119, 4, 3, 308, 211, 4, 3},
            {4, 1320, 260, 69, 1, 2, 301, 165, 1, 2},
            {4, 1320, 273, 131, 0, 2, 273, 223, 0, 2},
            {4, 1685, 247, 109, 2, 2, 288, 201, 2, 3},
            {4, 1685, 269, 123, 4, 2, 310, 215, 4, 2},
            {4, 1685, 253, 85, 3, 1, 294, 177, 3, 1},
            {4, 1685, 259, 67, 1, 3, 300, 167, 1, 1},
            {4, 1685, 275, 135, 0, 2, 275, 227, 0, 2},
            {5, 2640, 242, 99, 2, 1, 283, 191, 2, 3},
            {5, 2640, 270, 125, 4, 1, 311, 217, 4, 2},
            {5, 3370, 255, 89, 3, 3, 296, 181, 3, 3},
            {5, 3370, 277, 139, 0, 1, 277, 231, 0, 1},
            {5, 3370, 258, 95, 3, 3, 299, 187, 3, 2},
            {5, 3370, 248, 111, 2, 1, 289, 203, 2, 2},
            {5, 3370, 279, 143, 0, 3, 279, 235, 0, 3}
    };

    /**
     * With 41 rows this gives 41 / 32 + 1 = 2 ints, i.e. 64 bits. The static field is reached
     * through a null reference, which Java resolves without dereferencing.
     */
    private static final int slotCount = ((Player) null).cellTable.length / 32 + 1;
    // One bit per cell-table entry
    private static int[] bits = new int[((Player) null).slotCount];

    /**
     * Indexed by tile id, so it must be long enough for the ids in tileCoords and cellTable plus
     * one for their mirrored twins.
     */
    public LoadingArt[] sprites;
    /**
     * For each of the five slots, the cellTable row currently chosen for it.
     */
    private int[] slots;
    private int[] savedSlots;
    /**
     * Row the next unlocked score goes towards; -1 once every row has been passed.
     */
    private int currentIndex;
    /**
     * Score still needed to unlock the row at currentIndex.
     */
    public int pendingScore;
    /**
     * Rows unlocked since the last clearPending; getNames and markSlots read this many rows back
     * from currentIndex.
     */
    private int pendingCount;
    private boolean active;

    public static final int[] spriteIds = {
            562, 563, 564, 565, 566, 522, 524, 526,
            528, 530, 532, 534, 536, 538, 540, 542,
            544, 546, 548, 550, 552, 554, 556, 558, 560
    };

    /**
     * Indices 0 to 4 are filled by randomizeFlags with 1 or 2, and indices from 5 on are the ones
     * stored and restored. A value of 0 means the flag is unset.
     */
    private int[] flags;
    public GameContext context;
    /**
     * Static, so the first player to call getCachedHeight fixes the value for every player.
     */
    private static int cachedHeight = 0;

    public String name;
    public int type;
    public String grade;
    public int skipped;
    public int lastScore;
    public int points;
    public int bonus;
    private boolean hidden;
    /**
     * ticks, period1 and period2 drive the idle movement in draw: period1 switches the part-5
     * offset on and off, and period2 decides when the animated frame is shown.
     */
    private long ticks;
    private int period1;
    private int period2;
    private int phase;
    private int offsetX;
    private int offsetY;
    /**
     * Third index into tileCoords, so it must be 0 or 1.
     */
    public int scoreBase;
    private short originX;
    private short originY;
    /**
     * Integer key to Integer count; incrementCount adds to it, and mergeCounts and fromMap fill it
     * from other sources.
     */
    private Hashtable counts;
    public int rank;
    /**
     * Marks flag indices already returned by pickFreeIndex; created by resetFrom.
     */
    private boolean[] used;
    public int total;
    public boolean dirty;

    /**
     * Each slot starts on the first table row that belongs to it. For both types that is row 0 for
     * slot 0 up to row 4 for slot 4, because those rows list slots 0 to 4 in order in both slot
     * columns.
     */
    public Player(String name, int type, boolean hidden) {
        this.active = true;
        this.name = name;
        this.type = type;
        this.slots = new int[5];
        this.hidden = hidden;

        // Random timing and offset values for draw; the ranges depend on what GameBase.nextInt
        // returns.
        this.period1 = (GameBase.nextInt() % 1500) + 1500;
        this.period2 = (GameBase.nextInt() % 2000) + 200;
        this.phase = GameBase.nextInt() % 4;
        this.offsetX = GameBase.nextInt() % 2;
        this.offsetY = GameBase.nextInt() % 2;
        this.scoreBase = 0;

        int column = (type == 0) ? 4 : 8;

        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }

        // Keeps only the first row that matches, because later rows fail the -1 test.
        for (int i = 0; i < cellTable.length; i++) {
            int cell = cellTable[i][column];
            if (slots[cell] == -1) {
                slots[cell] = i;
            }
        }

        // currentIndex is still 0 here, so the cursor starts past row 0. For example, rows 1 to 5
        // cost 0 and are skipped, and if row 6 has a non-empty name the cursor stops there with
        // pendingScore 315.
        advanceIndex();
        this.counts = new Hashtable();
        this.flags = new int[25];
        this.grade = ScreenUtil.getString(468);
    }

    public Player() {
        this(null, 0, true);
    }

    /**
     * readState must read these fields in exactly this order. Any IOException is swallowed, so a
     * failed write leaves the stream cut short with no signal to the caller.
     */
    public final void writeState(DataOutputStream stream) {
        try {
            stream.writeInt(type);
            stream.writeInt(lastScore);
            stream.writeInt(points);
            stream.writeInt(bonus);
            stream.writeUTF(grade);
            stream.writeBoolean(hidden);
            stream.writeInt(currentIndex);
            stream.writeInt(pendingScore);
            // The full length is written, but only flags from index 5 on follow, so indices 0 to 4
            // come back as 0 after readState.
            stream.writeInt(flags.length);

            for (int i = 5; i < flags.length; i++) {
                stream.writeInt(flags[i]);
            }

            stream.writeUTF(name);
            stream.writeInt(scoreBase);

            for (int i = 0; i < 5; i++) {
                stream.writeInt(slots[i]);
            }

            // Writes a count and then key/value pairs; a null map is written as an empty one.
            if (counts != null) {
                stream.writeInt(counts.size());
                Enumeration enumeration = counts.keys();
                while (enumeration.hasMoreElements()) {
                    Integer integer = (Integer) enumeration.nextElement();
                    Integer integer1 = (Integer) counts.get(integer);
                    stream.writeInt(integer.intValue());
                    stream.writeInt(integer1.intValue());
                }
            } else {
                stream.writeInt(0);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the layout written by writeState. A failure, including the negative lengths checked
     * below, stops reading silently and leaves every field read so far already changed.
     */
    public final void readState(DataInputStream stream) {
        try {
            type = stream.readInt();
            lastScore = stream.readInt();
            points = stream.readInt();
            bonus = stream.readInt();
            grade = stream.readUTF();
            hidden = stream.readBoolean();
            currentIndex = stream.readInt();
            pendingScore = stream.readInt();
            int length = stream.readInt();
            if (length < 0) {
                throw new IOException();
            }
            // The array starts at most 25 long and doubles, capped at length, as indices are
            // reached. For length 30: it starts at 25, then grows to min(30, 50) = 30 at i = 25,
            // and reads indices 5 to 29.
            int[] values = new int[Math.min(length, 25)];

            for (int i = 5; i < length; i++) {
                if (i >= values.length) {
                    int[] grown = new int[Math.min(length, values.length * 2)];
                    System.arraycopy(values, 0, grown, 0, values.length);
                    values = grown;
                }
                values[i] = stream.readInt();
            }
            flags = values;

            name = stream.readUTF();
            scoreBase = stream.readInt();

            for (int i = 0; i < 5; i++) {
                // Row indices are stored as read, with no check against the table.
                slots[i] = stream.readInt();
            }

            int size = stream.readInt();
            if (size < 0) {
                throw new IOException();
            }
            // Replaced, not merged, so counts held before the call are lost.
            counts = new Hashtable();

            for (int i = 0; i < size; i++) {
                int tag = stream.readInt();
                int count = stream.readInt();
                counts.put(new Integer(tag), new Integer(count));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Marks every sprite id draw can use, with its mirrored twin at id + 1. Table tiles of 0 or -1
     * are skipped because draw never shows them.
     */
    public static void addBounds(GameScreen screen) {
        for (int group = 0; group < tileCoords.length; group++) {
            for (int level = 0; level < tileCoords[group].length; level++) {
                screen.markSpriteUsed(tileCoords[group][level][1]);
                screen.markSpriteUsed(tileCoords[group][level][1] + 1);
                screen.markSpriteUsed(tileCoords[group][level][0]);
                screen.markSpriteUsed(tileCoords[group][level][0] + 1);
            }
        }

        for (int i = 0; i < cellTable.length; i++) {
            if (cellTable[i][3] != 0 && cellTable[i][3] != -1) {
                screen.markSpriteUsed(cellTable[i][3]);
                screen.markSpriteUsed(cellTable[i][3] + 1);
            }
            if (cellTable[i][7] != 0 && cellTable[i][7] != -1) {
                screen.markSpriteUsed(cellTable[i][7]);
                screen.markSpriteUsed(cellTable[i][7] + 1);
            }
        }
    }

    /**
     * Does nothing for an inactive player (see fromMap). The eight parts are drawn in the order 0
     * to 7, so later parts cover earlier ones: part 0 is a fixed tile, part 1 comes from slot 4,
     * part 2 from slot 3, part 3 is fixed, part 4 comes from slot 2, part 5 is fixed, part 6 comes
     * from slot 1 and part 7 from slot 0.
     */
    public final void draw(Graphics graphics, int x, int y, boolean mirrored, boolean alternate, boolean hideMarker) {
        if (!active) return;
        
        int drawX = x + originX;
        int drawY = y + originY;
        
        if (sprites != null) {
            // Tile column of cellTable for this type; getSlotTile uses column 5 or 9 instead.
            int column = (type == 0) ? 3 : 7;
            
            for (int part = 0; part < 8; part++) {
                int tile;
                switch (part) {
                    case 0:
                        tile = tileCoords[0][type][scoreBase];
                        break;
                    case 2:
                        tile = cellTable[slots[3]][column];
                        // A -1 table entry falls back to a fixed tile for the type; the fallbacks
                        // in parts 2, 4, 6, 7 and 1 follow the same rule.
                        if (tile == -1) {
                            tile = (type == 0) ? 79 : 171;
                        }
                        break;
                    case 3:
                        tile = tileCoords[1][type][scoreBase];
                        break;
                    case 4:
                        tile = cellTable[slots[2]][column];
                        if (tile == -1) {
                            tile = (type == 0) ? 101 : 193;
                        }
                        break;
                    case 5:
                        tile = tileCoords[2][type][scoreBase];
                        break;
                    case 6:
                        tile = cellTable[slots[1]][column];
                        if (tile == -1) {
                            tile = (type == 0) ? 69 : 161;
                        }
                        break;
                    case 7:
                        tile = cellTable[slots[0]][column];
                        if (tile == -1) {
                            tile = (type == 0) ? 127 : 221;
                        }
                        break;
                    default:
                        tile = cellTable[slots[4]][column];
                        if (tile == -1) {
                            tile = (type == 0) ? 121 : 213;
                        }
                }

                // Tile 0 means nothing is drawn for this part; for example slot 0 left on row 0
                // shows nothing.
                if (tile != 0 && tile != -1) {
                    // When slot 0 holds any row other than 0, some slot-1 tiles are swapped for
                    // tile 71. These four ids appear only in the type-0 tile column, so type 1 is
                    // never affected.
                    if (part == 6 && (tile == 77 || tile == 73 || tile == 69 || tile == 75) && slots[0] != 0) {
                        tile = 71;
                    }

                    // Mirrored art is the sprite right after the normal one, which addBounds also
                    // marks.
                    if (mirrored) {
                        tile++;
                    }

                    // The offset is added to drawX/drawY themselves, so in the periods where ticks
                    // / period1 is even it also moves parts 6 and 7 and the marker.
                    if (part == 5) {
                        if (ticks / (long) period1 % 2L == 0L) {
                            if (!mirrored) {
                                drawY += offsetY;
                                drawX += offsetX;
                            } else {
                                drawY += offsetY;
                                drawX -= offsetX;
                            }
                        }

                        if (sprites[tile] != null) {
                            // The random frame shows while ticks / period2 is a multiple of 3. Any
                            // other draw picks a new period2 and phase and resets to frame 0, so
                            // the timing keeps moving.
                            if (ticks / (long) period2 % 3L == 0L) {
                                sprites[tile].setFrame(phase);
                            } else {
                                period2 = (GameBase.nextInt() % 3000) + 1000;
                                phase = GameBase.nextInt() % 4;
                                sprites[tile].setFrame(0);
                            }
                        }
                    }

                    if (sprites[tile] != null) {
                        sprites[tile].draw(graphics, drawX, drawY);
                    }
                }
            }
            
            if (!hideMarker) {
                // The marker sits 2 pixels above sprite 55's height and is centred on that
                // sprite's anchor, on the side given by mirroring. Sprite 263 shows when alternate
                // is set; otherwise sprite 264 shows only for a visible player.
                int markerY = drawY - sprites[55].getHeight() - 2;
                int markerX;
                
                if (mirrored) {
                    markerX = drawX + sprites[55].getAnchorX() - sprites[55].getWidth() / 2;
                } else {
                    markerX = drawX - sprites[55].getAnchorX() + sprites[55].getWidth() / 2;
                }
                
                if (alternate) {
                    sprites[263].draw(graphics, markerX, markerY);
                } else if (isVisible()) {
                    sprites[264].draw(graphics, markerX, markerY);
                }
            }
        }
    }

    public final void advanceTicks(int amount) {
        ticks += amount;
    }

    /**
     * Moves the cursor to the next row that costs something and has a non-empty name for this
     * type. pendingScore becomes the sum of every cost passed on the way, including the landing
     * row. Walking off the end sets the finished state (-1, 0), and once finished the cursor stays
     * put.
     */
    private void advanceIndex() {
        if (currentIndex == -1) {
            return;
        }

        int sum = 0;

        do {
            currentIndex++;
            if (currentIndex < cellTable.length) {
                sum += cellTable[currentIndex][1];
            }
        } while (currentIndex < cellTable.length && (cellTable[currentIndex][1] == 0 || !isValidIndex(currentIndex)));

        if (currentIndex < cellTable.length) {
            pendingScore = sum;
        } else {
            currentIndex = -1;
            pendingScore = 0;
        }
    }

    /**
     * Also resets pendingCount, so the next batch of unlocks is counted from here.
     */
    public final void saveSnapshot() {
        clearPending();
        if (savedSlots == null) {
            savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            savedSlots[i] = slots[i];
        }
    }

    /**
     * Compares against the copy taken by saveSnapshot, which must have been called first.
     */
    public final boolean hasChanged() {
        for (int i = 0; i < 5; i++) {
            if (savedSlots[i] != slots[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isFlagSet(int index) {
        if (index < 0 || index >= flags.length || flags[index] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Indices 0 to 4 are left for randomizeFlags, and out-of-range indices are ignored.
     */
    public final void setFlag(int index, int value) {
        if (index >= 5 && index < flags.length) {
            flags[index] = value;
        }
    }

    public final int getFlag(int index) {
        if (index < 0 || index >= flags.length) {
            return 0;
        }
        return flags[index];
    }

    public final String getGrade() {
        if (grade == null) {
            return "";
        }
        return grade;
    }

    public final void setSlot(int index, int value) {
        if (index >= 0 && index < 5) {
            slots[index] = value;
        }
    }

    /**
     * Needs sprites loaded. A measured height of 0 is not cached and is measured again on the next
     * call.
     */
    public final int getCachedHeight() {
        if (cachedHeight == 0) {
            int i = tileCoords[2][type][scoreBase];
            cachedHeight = sprites[i].getHeight();
        }
        return cachedHeight;
    }

    public final int getSlot(int index) {
        return slots[index];
    }

    /**
     * Returns the extra value in column 5 or 9 of the row in the given slot.
     */
    public final int getSlotTile(int index) {
        int column = (type == 0) ? 5 : 9;
        return cellTable[slots[index]][column];
    }

    /**
     * Name string of the given row for this player's type; index must be a valid row.
     */
    public final String getNameAt(int index) {
        int column = (type == 0) ? 2 : 6;
        return ScreenUtil.getString(cellTable[index][column]);
    }

    public static String getLabel(int index) {
        return ScreenUtil.getString(nameIds[index]);
    }

    /**
     * Walks backward from the cursor, or from past the last row when finished, and collects the
     * names of the last pendingCount valid rows, newest first.
     */
    public final String[] getNames() {
        String[] names = new String[pendingCount];
        int remaining = pendingCount;
        int i = 0;
        int cursor = (currentIndex != -1) ? currentIndex : cellTable.length;

        while (remaining > 0) {
            if (isValidIndex(cursor - 1) || cursor <= 0) {
                names[i] = getNameAt(cursor - 1);
                i++;
                remaining--;
            }
            cursor--;
        }

        return names;
    }

    public final boolean hasPending() {
        if (pendingCount <= 0) {
            return false;
        }
        return true;
    }

    public final void clearPending() {
        pendingCount = 0;
    }

    /**
     * lastScore comes from fromMap or applyScoreFrom, while points and bonus build up locally.
     */
    public final int totalScore() {
        return points + bonus + lastScore;
    }

    /**
     * Spends amount on the row at the cursor until it runs out. Points go straight to points when
     * nothing is pending or the row's level is above context.currentLevel, so context must be set.
     * A row at the current level costs its full price. A row from a lower level takes each point
     * twice, but only half its price goes into points: with pendingScore 315 and amount 200, 400
     * >= 315 adds 157 to points, leaves 43, unlocks the row and carries on.
     */
    public final void addScore(int amount) {
        while (amount > 0) {
            if (currentIndex == -1 || pendingScore <= 0 || cellTable[currentIndex][0] > context.currentLevel) {
                points += amount;
                amount = 0;
            } else if (cellTable[currentIndex][0] == context.currentLevel) {
                if (amount >= pendingScore) {
                    points += pendingScore;
                    amount -= pendingScore;
                    pendingCount++;
                    advanceIndex();
                } else {
                    pendingScore -= amount;
                    points += amount;
                    amount = 0;
                }
            } else if (cellTable[currentIndex][0] < context.currentLevel) {
                if (amount * 2 >= pendingScore) {
                    points += pendingScore / 2;
                    amount -= pendingScore / 2;
                    pendingCount++;
                    advanceIndex();
                } else {
                    pendingScore -= amount * 2;
                    points += amount;
                    amount = 0;
                }
            } else {
                points += amount;
                amount = 0;
            }
        }
    }

    public final boolean isVisible() {
        if (!hidden) {
            return true;
        }
        return false;
    }

    /**
     * The parameter is the opposite of the hidden field: true makes the player visible.
     */
    public final void setHidden(boolean visible) {
        hidden = !visible;
    }

    /**
     * Adds the current row's cost, when it has a name, to the costs of the unnamed rows just
     * before it, stopping at the first named row going backward.
     */
    public final int distanceToPrevious() {
        if (currentIndex == -1) {
            return 0;
        }

        int distance = 0;
        int step = 1;

        if (isValidIndex(currentIndex)) {
            distance += cellTable[currentIndex][1];
        }

        while (!isValidIndex(currentIndex - step)) {
            distance += cellTable[currentIndex - step][1];
            step++;
        }

        return distance;
    }

    /**
     * Keys match the ones fromMap reads, except that the score comes back under "scr", which toMap
     * does not write. Flags are written through encodeFlags and the five slots under one key each.
     */
    public final void toMap(Hashtable map, boolean includeGrade) {
        map.put("gen", new Integer(type));
        map.put("cig", new Integer(currentIndex));
        map.put("sfg", new Integer(pendingScore));
        map.put("sc", new Integer(scoreBase));

        if (includeGrade) {
            map.put("gr", grade);
        }

        map.put("ta", encodeFlags());
        map.put("ss", new Integer(slots[4]));
        map.put("ps", new Integer(slots[3]));
        map.put("st", new Integer(slots[2]));
        map.put("hr", new Integer(slots[1]));
        map.put("ht", new Integer(slots[0]));
    }

    /**
     * Adds one Hashtable per positive count, holding "tag", "count" and "used", the entry shape
     * that fromMap reads back.
     */
    public final void addCountsTo(Vector vector) {
        Enumeration enumeration = counts.keys();
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            Integer integer1 = (Integer) counts.get(integer);
            if (integer1.intValue() > 0) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("tag", integer);
                hashtable.put("used", new Integer(1));
                hashtable.put("count", integer1);
                vector.addElement(hashtable);
            }
        }
    }

    // Flags from index 5 onward, one digit each
    private String encodeFlags() {
        String s = "";
        for (int i = 5; i < flags.length; i++) {
            s = s + flags[i];
        }
        return s;
    }

    /**
     * Rebuilds flags from the encodeFlags form, one digit per character from index 5 on. "102"
     * gives length 8 with flags[5..7] = 1, 0, 2; an empty string gives 25 zeros. Indices 0 to 4
     * always come back 0.
     */
    private void decodeFlags(String s) {
        if (s.length() > 0) {
            flags = new int[5 + s.length()];
            int i = 5;
            int j = 0;
            while (i < flags.length) {
                flags[i] = Integer.parseInt("" + s.charAt(j));
                i++;
                j++;
            }
        } else {
            flags = new int[25];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 0;
            }
        }
    }

    /**
     * A missing or unknown "gen" makes the player inactive, so draw shows nothing. The keys "cig",
     * "sfg", "sc" and "scr" must be present. Entries from the vector overwrite counts under the
     * same tag but do not clear the others.
     */
    public final void fromMap(Hashtable map, Vector entries, boolean restoreSlots) {
        type = (map.get("gen") != null ? ((Integer) map.get("gen")).intValue() : -1);

        if (type != 0 && type != 1) {
            active = false;
        }

        currentIndex = ((Integer) map.get("cig")).intValue();
        pendingScore = ((Integer) map.get("sfg")).intValue();
        scoreBase = ((Integer) map.get("sc")).intValue();

        int score = ((Integer) map.get("scr")).intValue();

        // Example: lastScore 100 and bonus 30. A score of 150 gives diff 50 >= 30 and clears the
        // bonus; a score of 120 gives diff 20, so 30 is added to points and the bonus stays at 30.
        if (DCLonely.bonusEnabled) {
            int diff = score - lastScore;
            if (diff >= bonus) {
                bonus = 0;
            } else {
                points += bonus;
            }
        }

        lastScore = score;

        if (restoreSlots) {
            int column = (type == 1) ? 8 : 4;
            int column2 = (type == 1) ? 7 : 3;

            int sSlot;
            // A slot is restored only if the row exists, belongs to that slot and has a tile
            // between 1 and 266, or tile 0 for the top slot. Any other non-negative value marks
            // the player inactive. A missing key leaves the slot as it is.
            if ((sSlot = map.get("ss") != null ? ((Integer) map.get("ss")).intValue() : -1) > -1) {
                if (sSlot < cellTable.length && cellTable[sSlot][column] == 4 && cellTable[sSlot][column2] > 0 && cellTable[sSlot][column2] < 267) {
                    setSlot(4, sSlot);
                } else {
                    active = false;
                }
            }

            int pSlot;
            if ((pSlot = map.get("ps") != null ? ((Integer) map.get("ps")).intValue() : -1) > -1) {
                if (pSlot < cellTable.length && cellTable[pSlot][column] == 3 && cellTable[pSlot][column2] > 0 && cellTable[pSlot][column2] < 267) {
                    setSlot(3, pSlot);
                } else {
                    active = false;
                }
            }

            int stSlot;
            if ((stSlot = map.get("st") != null ? ((Integer) map.get("st")).intValue() : -1) > -1) {
                if (stSlot < cellTable.length && cellTable[stSlot][column] == 2 && cellTable[stSlot][column2] > 0 && cellTable[stSlot][column2] < 267) {
                    setSlot(2, stSlot);
                } else {
                    active = false;
                }
            }

            int hrSlot;
            if ((hrSlot = map.get("hr") != null ? ((Integer) map.get("hr")).intValue() : -1) > -1) {
                if (hrSlot < cellTable.length && cellTable[hrSlot][column] == 1 && cellTable[hrSlot][column2] > 0 && cellTable[hrSlot][column2] < 267) {
                    setSlot(1, hrSlot);
                } else {
                    active = false;
                }
            }

            int htSlot;
            if ((htSlot = map.get("ht") != null ? ((Integer) map.get("ht")).intValue() : -1) > -1) {
                if (htSlot < cellTable.length && cellTable[htSlot][column] == 0 && cellTable[htSlot][column2] >= 0 && cellTable[htSlot][column2] < 267) {
                    setSlot(0, htSlot);
                } else {
                    active = false;
                }
            }
        }

        // May be null; getGrade turns that into "".
        grade = (String) map.get("gr");
        decodeFlags((String) map.get("ta"));

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                Hashtable entry;
                if ((entry = (Hashtable) entries.elementAt(i)) != null && !entry.isEmpty()) {
                    Integer tag = (Integer) entry.get("tag");
                    Integer count = (Integer) entry.get("count");
                    counts.put(tag, count);
                }
            }
        }
    }

    public final String getContextName() {
        if (context != null) {
            return context.contextName;
        }
        return null;
    }

    /**
     * Hides the cursor row when nothing is pending or its level is above context.currentLevel.
     */
    public final int getVisibleIndex() {
        if (currentIndex == -1) {
            return -1;
        }
        if (cellTable[currentIndex][0] > context.currentLevel) {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Despite the name, returns which of the five slots the row belongs to.
     */
    public final int getLevel(int index) {
        int column = (type == 0) ? 4 : 8;
        return cellTable[index][column];
    }

    /**
     * Picks the index-th row (from 0) that belongs to the slot. For type 0, slot 1 and index 1 the
     * matches are rows 1, 8, ..., so row 8 is chosen; if there is no such row the slot is left
     * unchanged.
     */
    public final void setSlotIndex(int slot, int index) {
        int seen = 0;
        int column = (type == 0) ? 4 : 8;

        for (int i = 0; i < cellTable.length; i++) {
            int value;
            if ((value = cellTable[i][column]) == slot && seen == index) {
                slots[slot] = i;
                return;
            }
            if (value == slot) {
                seen++;
            }
        }
    }

    /**
     * When finished this is the last row; otherwise it is the row just before the cursor.
     */
    public final int previousIndex() {
        if (currentIndex == -1) {
            return cellTable.length - 1;
        }
        return currentIndex - 1;
    }

    /**
     * A row counts only if it is in range and its name string for this type is non-empty.
     */
    private boolean isValidIndex(int index) {
        if (index < 0 || index >= cellTable.length) {
            return false;
        }
        int column = (type == 0) ? 2 : 6;
        if (ScreenUtil.getString(cellTable[index][column]).length() > 0) {
            return true;
        }
        return false;
    }

    public final void incrementCount(int level) {
        Integer current = (Integer) counts.get(new Integer(level));
        int count = 0;
        if (current != null) {
            count = current.intValue();
        }
        count++;
        counts.put(new Integer(level), new Integer(count));
    }

    /**
     * Must be called before pickFreeIndex or noneLeft, which use the new used array.
     */
    public final void resetFrom(Player other) {
        used = new boolean[25];
        randomizeFlags(other);
    }

    /**
     * The noneLeft check means at least one set, unused index exists, so the random retry loop
     * ends. The chosen index is marked used so it is not returned again before the next resetFrom.
     */
    public final int pickFreeIndex() {
        if (noneLeft()) {
            return -1;
        }

        int index;
        do {
            index = GameBase.nextInt() % 25;
        } while (!isFlagSet(index) || used[index]);

        used[index] = true;
        return index;
    }

    public final void addProgress(int amount) {
        addScore(amount * 25);
        total += amount;
        dirty = true;
    }

    public final boolean noneLeft() {
        boolean found = false;
        for (int i = 0; i < used.length; i++) {
            if (!used[i] && isFlagSet(i)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when no flag in the scanned range (from 0, or from 5) is 0. Otherwise it draws
     * random indices in 0 to 24, or 5 to 24, until one is unset.
     */
    public final int findMissing(boolean includeAll) {
        boolean found = false;
        int start;

        for (start = includeAll ? 0 : 5; start < flags.length; start++) {
            if (flags[start] == 0) {
                found = true;
            }
        }

        if (!found) {
            return -1;
        }

        int index;
        do {
            if (includeAll) {
                index = GameBase.nextInt() % 25;
            } else {
                index = GameBase.nextInt() % 20 + 5;
            }
        } while (isFlagSet(index));

        return index;
    }

    /**
     * 1 and 2 both count as set for isFlagSet, so all five become candidates for pickFreeIndex.
     * flags[0] is forced to 1 once counts has as many keys as DCLonely.levels; flags[2] and
     * flags[4] are 1 only when this player beats the other on totalScore or totalCount.
     */
    private void randomizeFlags(Player other) {
        flags[0] = (totalCount() > 0 && counts.size() < DCLonely.levels.size() && GameBase.nextInt() % 2 == 1) ? 1 : 2;
        if (DCLonely.levels.size() == counts.size()) {
            flags[0] = 1;
        }
        flags[1] = (GameBase.nextInt() % 2 == 1) ? 1 : 2;
        flags[2] = (totalScore() > other.totalScore()) ? 1 : 2;
        flags[3] = (GameBase.nextInt() % 2 == 1) ? 1 : 2;
        flags[4] = (totalCount() > other.totalCount()) ? 1 : 2;
    }

    public final int totalCount() {
        if (counts == null) {
            return 0;
        }

        Enumeration enumeration = counts.keys();
        int sum = 0;

        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            sum += ((Integer) counts.get(integer)).intValue();
        }

        return sum;
    }

    public final int getCount(int level) {
        if (counts == null) {
            return 0;
        }

        Integer count;
        if ((count = (Integer) counts.get(new Integer(level))) == null) {
            return 0;
        }
        return count.intValue();
    }

    /**
     * Despite the name, level is a slot number. Starting at a random position among that slot's
     * rows, returns the first row's name that is not the current choice and has a name, or "" if
     * none is left before the table ends.
     */
    public final String pickName(int level) {
        int rnd = GameBase.nextInt() % 5;
        int column = (type == 0) ? 4 : 8;
        int nameColumn = (type == 0) ? 2 : 6;
        int seen = 0;

        for (int i = 0; i < cellTable.length; i++) {
            if (cellTable[i][column] == level) {
                if (seen == rnd) {
                    if (i != getSlot(level) && isValidIndex(i)) {
                        return ScreenUtil.getString(cellTable[i][nameColumn]);
                    }
                    rnd++;
                }
                seen++;
            }
        }

        return "";
    }

    public final String getNameFor(int level) {
        return getNameAt(getSlot(level));
    }

    /**
     * With includeAll, picks a random key already in counts. Otherwise picks the i-th key of
     * DCLonely.levels that has no positive count, and returns the first element of that key's
     * Vector.
     */
    public final String pickRandomName(boolean includeAll) {
        if (includeAll) {
            int i = GameBase.nextInt() % counts.size();
            Enumeration keys = counts.keys();
            int i1 = 0;
            while (keys.hasMoreElements() && i1 <= i) {
                Integer key = (Integer) keys.nextElement();
                if (i1 == i) {
                    return (String) ((Vector) DCLonely.levels.get(key)).elementAt(0);
                }
                i1++;
            }
        } else {
            if (DCLonely.levels.size() == counts.size()) {
                return "";
            }

            int i = GameBase.nextInt() % (DCLonely.levels.size() - counts.size());
            Enumeration keys = DCLonely.levels.keys();
            int i1 = 0;

            while (keys.hasMoreElements() && i1 <= i) {
                Integer key = (Integer) keys.nextElement();
                // Counted keys raise both i and i1, so they are skipped without using up the
                // target. With keys A (counted), B, C and i = 1, C is returned.
                if (getCount(key.intValue()) > 0) {
                    i++;
                    i1++;
                } else {
                    if (i1 == i) {
                        return (String) ((Vector) DCLonely.levels.get(key)).elementAt(0);
                    }
                    i1++;
                }
            }
        }

        return "";
    }

    /**
     * Only flags that are 0 here take the other player's value; other.getFlag gives 0 past the
     * other array's end.
     */
    public final void mergeFrom(Player other) {
        if (other != null) {
            for (int i = 0; i < flags.length; i++) {
                if (flags[i] == 0) {
                    flags[i] = other.getFlag(i);
                }
            }

            if (DCLonely.keepGrade) {
                grade = other.grade;
            }
        }

        if (other != null) {
            mergeCounts(other);
        }
    }

    /**
     * diff compares the two stored scores, not totals. The bonus goes into points only when diff
     * is below it, and is cleared either way; lastScore then takes the other player's full total.
     */
    public final void applyScoreFrom(Player other) {
        int otherScore = other.totalScore();
        int diff = other.lastScore - lastScore;

        if (diff >= bonus) {
            bonus = 0;
        } else {
            points += bonus;
            bonus = 0;
        }

        lastScore = otherScore;
    }

    /**
     * The cursor moves to whichever player is further ahead, and a finished cursor (-1) on the
     * other side wins. Counts keep the larger value per key, but only keys in DCLonely.levels are
     * looked at.
     */
    public final void mergeCounts(Player other) {
        if (currentIndex != -1 && other.currentIndex != -1 && currentIndex < other.currentIndex) {
            currentIndex = other.currentIndex;
            pendingScore = other.pendingScore;
        } else if (currentIndex != -1 && other.currentIndex == -1) {
            currentIndex = -1;
            pendingScore = 0;
        }

        Enumeration keys = DCLonely.levels.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Integer value = new Integer(other.getCount(key.intValue()));

            if (counts.containsKey(key)) {
                if (getCount(key.intValue()) < other.getCount(key.intValue())) {
                    counts.remove(key);
                    counts.put(key, value);
                }
            } else if (other.getCount(key.intValue()) > 0 && value.intValue() > 0) {
                counts.put(key, value);
            }
        }
    }

    public static int cellCount() {
        return cellTable.length;
    }

    /**
     * Static, so all players share it. Bit index % 32 of word index / 32; for example index 35 is
     * bit 3 of word 1.
     */
    public static boolean isBitSet(int index) {
        if ((bits[index / 32] & 1 << index % 32) != 0) {
            return true;
        }
        return false;
    }

    public static void setBit(int index, boolean on) {
        if (on) {
            bits[index / 32] |= 1 << index % 32;
        } else {
            bits[index / 32] &= ~(1 << index % 32);
        }
    }

    public static void clearBits() {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    /**
     * Sets the shared bit for each valid row among the pendingCount rows just before the cursor.
     * With the cursor at 9 and pendingCount 2, rows 7 and 8 are checked.
     */
    public final void markSlots() {
        int remaining = pendingCount;
        int index = (currentIndex != -1) ? currentIndex : cellTable.length;

        while (remaining > 0) {
            if (isValidIndex(index - remaining)) {
                setBit(index - remaining, true);
            }
            remaining--;
        }
    }

    /**
     * Same as totalScore without lastScore.
     */
    public final int totalPoints() {
        return points + bonus;
    }
}
