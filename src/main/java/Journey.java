/*
 * Holds one character's state: a generation (0 or 1) that picks which column set of the static
 * node table to read, five slot node indices, a cursor that walks the node table paying each
 * node's cost, progress/bonus/score counters, a stat array and a tag count table. addProgress
 * spends points against the cursor and counts completed nodes in pendingCount, which markReady and
 * getPendingNames read back and saveSnapshot or clearPending reset. State round-trips either
 * through save/load on a binary stream or through exportTo/importFrom on a Hashtable of short
 * keys. draw layers up to eight sprites chosen from frameOffsets and the slot nodes, animated by
 * tick. The flag bitset, node text cache and cached height are static and shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every instance reads the same static nodeTable and frameOffsets, so a change to either affects
 * all instances and the addRegions preload.
 */
public final class Journey {

    /**
     * Writes fields in the exact order load reads them. Stats go out as the array length followed
     * by entries from index 5, so entries 0-4 are not persisted. Tags go out as a count and then
     * key/value pairs. An IOException ends the write silently, which can leave a partial record in
     * the stream.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeInt(generation);
            out.writeInt(score);
            out.writeInt(progress);
            out.writeInt(bonus);
            out.writeUTF(getDescription());
            out.writeBoolean(open);
            out.writeInt(currentIndex);
            out.writeInt(currentCost);
            out.writeInt(cachedCost);
            // The full length is written, even though only entries from index 5 follow, so that
            // load can rebuild an array of the same size.
            out.writeInt(stats.length);
            for (int i = 5; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            out.writeUTF(name);
            out.writeInt(subIndex);
            for (int j = 0; j < 5; j++) {
                out.writeInt(slotNodes[j]);
            }
            // A null table writes a count of 0, so load rebuilds an empty table rather than null.
            if (tagCounts != null) {
                out.writeInt(tagCounts.size());
                Integer integer1;
                // The loop's update clause writes the value after the body has written the key, so
                // each pair is stored key first, then value.
                for (Enumeration enumeration = tagCounts.keys(); enumeration.hasMoreElements(); out.writeInt(integer1.intValue())) {
                    Integer integer = (Integer) enumeration.nextElement();
                    integer1 = (Integer) tagCounts.get(integer);
                    out.writeInt(integer.intValue());
                }
            } else {
                out.writeInt(0);
            }
            return;
        }
        catch (IOException _ex) {
            return;
        }
    }

    /**
     * Reads every field into locals and assigns them only after the whole record has been read. A
     * truncated stream raises IOException before any assignment, which leaves the object
     * unchanged. After a load, stats entries 0-4 are zero.
     */
    public final void load(DataInputStream in) {
        try {
            int newGeneration = in.readInt();
            int newScore = in.readInt();
            int newProgress = in.readInt();
            int newBonus = in.readInt();
            String newDescription = in.readUTF();
            boolean newOpen = in.readBoolean();
            int newCurrentIndex = in.readInt();
            int newCurrentCost = in.readInt();
            int newCachedCost = in.readInt();
            int[] newStats = new int[in.readInt()];
            for (int i = 5; i < newStats.length; i++) {
                newStats[i] = in.readInt();
            }
            String newName = in.readUTF();
            int newSubIndex = in.readInt();
            int[] newSlots = new int[5];
            for (int j = 0; j < 5; j++) {
                newSlots[j] = in.readInt();
            }
            int k = in.readInt();
            Hashtable newTags = new Hashtable(k);
            for (int l = 0; l < k; l++) {
                int i1 = in.readInt();
                int j1 = in.readInt();
                newTags.put(new Integer(i1), new Integer(j1));
            }
            generation = newGeneration;
            score = newScore;
            progress = newProgress;
            bonus = newBonus;
            description = newDescription;
            open = newOpen;
            currentIndex = newCurrentIndex;
            currentCost = newCurrentCost;
            cachedCost = newCachedCost;
            stats = newStats;
            name = newName;
            subIndex = newSubIndex;
            // Copies into the existing slotNodes array instead of replacing it, so the array stays
            // exactly five long.
            for (int j = 0; j < 5; j++) {
                slotNodes[j] = newSlots[j];
            }
            tagCounts = newTags;
            return;
        }
        catch (IOException _ex) {
            return;
        }
    }

    /**
     * Marks every frame draw can use, each together with its following index, because draw adds
     * one to the frame when flip is set. Node frames of 0 or -1 are skipped: draw either draws
     * nothing for them or substitutes a fallback frame.
     */
    public static void addRegions(GameScreen menu) {
        for (int i = 0; i < frameOffsets.length; i++) {
            for (int i1 = 0; i1 < frameOffsets[i].length; i1++) {
                menu.markResource(frameOffsets[i][i1][1]);
                menu.markResource(frameOffsets[i][i1][1] + 1);
                menu.markResource(frameOffsets[i][i1][0]);
                menu.markResource(frameOffsets[i][i1][0] + 1);
            }
        }
        for (int j = 0; j < nodeTable.length; j++) {
            if (nodeTable[j][3] != 0 && nodeTable[j][3] != -1) {
                menu.markResource(nodeTable[j][3]);
                menu.markResource(nodeTable[j][3] + 1);
            }
            if (nodeTable[j][7] != 0 && nodeTable[j][7] != -1) {
                menu.markResource(nodeTable[j][7]);
                menu.markResource(nodeTable[j][7] + 1);
            }
        }
    }

    /**
     * Draws only when valid and sprites are set. The eight passes layer, in order:
     * frameOffsets[0], slot 4, slot 3, frameOffsets[1], slot 2, frameOffsets[2], slot 1 and slot
     * 0. x and y are not reset between passes, so a sway shift applied on pass 5 also moves passes
     * 6, 7 and the marker.
     */
    public final void draw(Graphics g, int xbase, int ybase, boolean flip, boolean hilite, boolean nomark) {
        if (valid && sprites != null) {
            int frame = 0;
            int baseFrame = 0;
            int screenW = Resources.displayWidth();
            int screenH = Resources.displayHeight();
            int x = xbase;
            int y = ybase;
            // Generation 0 reads node frames from column 3, and generation 1 reads them from
            // column 7.
            int column = generation == 0 ? 3 : 7;
            for (int j = 0; j < 8; j++) {
                switch (j) {
                    case 0:
                        baseFrame = frameOffsets[0][generation][subIndex];
                        frame = baseFrame;
                        break;
                    case 7:
                        frame = nodeTable[slotNodes[0]][column];
                        // A node frame of -1 is replaced with a fixed fallback frame for that slot
                        // and generation.
                        if (frame == -1) {
                            frame = generation == 0 ? 127 : 221;
                        }
                        break;
                    case 6:
                        frame = nodeTable[slotNodes[1]][column];
                        if (frame == -1) {
                            frame = generation == 0 ? 69 : 161;
                        }
                        break;
                    case 3:
                        baseFrame = frameOffsets[1][generation][subIndex];
                        frame = baseFrame;
                        break;
                    case 4:
                        frame = nodeTable[slotNodes[2]][column];
                        if (frame == -1) {
                            frame = generation == 0 ? 101 : 193;
                        }
                        break;
                    case 5:
                        baseFrame = frameOffsets[2][generation][subIndex];
                        frame = baseFrame;
                        break;
                    case 2:
                        frame = nodeTable[slotNodes[3]][column];
                        if (frame == -1) {
                            frame = generation == 0 ? 79 : 171;
                        }
                        break;
                    default:
                        frame = nodeTable[slotNodes[4]][column];
                        if (frame == -1) {
                            baseFrame = generation == 0 ? 121 : 213;
                            frame = baseFrame;
                        }
                        break;
                }
                // Frame 0, or -1 from the offset tables, means the layer has nothing to draw.
                if (frame == 0 || frame == -1) {
                    continue;
                }
                // When slot 0 holds a node other than 0, these slot-1 frames are swapped for frame
                // 71. Example: node 27 in slot 1 gives frame 69, which becomes 71. The swap
                // happens before the flip increment, so a flipped draw uses 72.
                if (j == 6 && (frame == 77 || frame == 73 || frame == 69 || frame == 75) && slotNodes[0] != 0) {
                    frame = 71;
                }
                // A flipped draw uses the next frame index, which is the companion frame that
                // addRegions marks.
                if (flip) {
                    frame++;
                }
                Sprite sprite;
                if ((sprite = sprites[frame]) == null) {
                    continue;
                }
                // Only the frameOffsets[2] layer animates. While tick / swayPeriod is even, it
                // shifts down by swayStepY and sideways by swayStep, toward the facing side.
                if (j == 5) {
                    if ((tick / swayPeriod & 1L) == 0L) {
                        y += swayStepY;
                        if (!flip) {
                            x += swayStep;
                        } else {
                            x -= swayStep;
                        }
                    }
                    // While tick / flickerPeriod is a multiple of 3, the sprite shows frame
                    // flickerOffset. Otherwise it shows frame 0 and re-rolls both the period and
                    // the offset, so the timing changes after every flicker window.
                    if (tick / flickerPeriod % 3L == 0L) {
                        sprite.setFrame(flickerOffset);
                    } else {
                        flickerPeriod = GameBase.randomInt() % 3000 + 1000;
                        flickerOffset = GameBase.randomInt() & 3;
                        sprite.setFrame(0);
                    }
                }
                // Skips a sprite when its box (position minus anchor, plus size) lies completely
                // off screen.
                if (x - sprite.getAnchorX() >= screenW || y - sprite.getAnchorY() >= screenH || x - sprite.getAnchorX() <= -sprite.getWidth() || y - sprite.getAnchorY() <= -sprite.getHeight()) {
                    continue;
                }
                sprite.draw(g, x, y);
            }

            // The hilite marker (sprite 253) takes precedence over the lock marker (sprite 254).
            // With nomark set, neither is drawn.
            if (nomark); else {
                Sprite sprite1 = null;
                if (hilite) {
                    sprite1 = sprites[253];
                } else if (isLocked()) {
                    sprite1 = sprites[254];
                }
                if (sprite1 != null) {
                    // The marker sits 2 pixels above frame 55's anchor, using the y value as it
                    // stands after any sway shift.
                    y -= sprites[55].getAnchorY();
                    y -= 2;
                    int markX;
                    if (flip) {
                        // The marker is centred horizontally on frame 55's width, with the anchor
                        // offset mirrored when flipped.
                        markX = x + sprites[55].getAnchorX() - (sprites[55].getWidth() >> 1);
                    } else {
                        markX = x - sprites[55].getAnchorX() + (sprites[55].getWidth() >> 1);
                    }

                    if (markX - sprite1.getAnchorX() < screenW && y - sprite1.getAnchorY() < screenH && markX - sprite1.getAnchorX() > -sprite1.getWidth() && y - sprite1.getAnchorY() > -sprite1.getHeight()) {
                        sprite1.draw(g, markX, y);
                    }
                }
            }
        }
    }

    /**
     * tick only drives the sway and flicker timing in draw.
     */
    public final void advanceTime(int i) {
        tick += i;
    }

    /**
     * Returns 0 unless the remaining cost exceeds the current node's base cost (column 1). In that
     * case it sums base costs walking backward from the cursor until the sum reaches currentCost,
     * never adding node 0. Example: cursor 8 (cost 400) with currentCost 715 adds 400, then node
     * 7's 315, reaching 715 and stopping.
     */
    private int computeSkip() {
        int i = 0;
        if (currentIndex != -1) {
            int j = currentIndex;
            if (currentCost > nodeTable[currentIndex][1]) {
                for (; currentCost > i && j > 0; j--) {
                    i += nodeTable[j][1];
                }

            }
        }
        return i;
    }

    /**
     * Steps the cursor to the next node that has a nonzero cost and text, summing the base cost of
     * every node it passes, target included, into currentCost. Running past the table ends the
     * cursor as -1 with cost 0. cachedCost is cleared in every case.
     */
    private void advanceCursor() {
        cachedCost = 0;
        if (currentIndex != -1) {
            int i = 0;
            do {
                currentIndex++;
                if (currentIndex < nodeTable.length) {
                    i += nodeTable[currentIndex][1];
                }
            } while (currentIndex < nodeTable.length && (nodeTable[currentIndex][1] == 0 || !isNodeReady(currentIndex)));
            if (currentIndex < nodeTable.length) {
                currentCost = i;
            } else {
                currentIndex = -1;
                currentCost = 0;
            }
        }
    }

    /**
     * Must run before hasChanges, which reads savedSlots without a null check. It also resets
     * pendingCount, so a snapshot starts a new pending window.
     */
    public final void saveSnapshot() {
        pendingCount = 0;
        if (savedSlots == null) {
            savedSlots = new int[5];
        }
        for (int i = 0; i < 5; i++) {
            savedSlots[i] = slotNodes[i];
        }
    }

    /**
     * True when any slot differs from the last saveSnapshot.
     */
    public final boolean hasChanges() {
        boolean Q = false;
        for (int i = 0; i < 5; i++) {
            if (savedSlots[i] != slotNodes[i]) {
                Q = true;
                break;
            }
        }
        return Q;
    }

    /**
     * Out-of-range indices read as unset rather than throwing.
     */
    public final boolean hasStat(int i) {
        if (i < 0 || i >= stats.length) {
            return false;
        }
        return stats[i] != 0;
    }

    /**
     * Only indices 5 and up can be written here. Indices 0-4 belong to rollStats.
     */
    public final void setStat(int i, int val) {
        if (i >= 5 && i < stats.length) {
            stats[i] = val;
        }
    }

    public final int getStat(int i) {
        if (i < 0 || i >= stats.length) {
            return 0;
        }
        return stats[i];
    }

    public final void setDescription(String s) {
        description = s;
    }

    /**
     * Never returns null, so save's writeUTF always receives a string.
     */
    public final String getDescription() {
        if (description == null) {
            return "";
        }
        return description;
    }

    public final void setSubIndex(int i) {
        subIndex = i;
    }

    public final void setSlot(int i, int j) {
        if (i < 0 || i >= 5) {
            return;
        }
        slotNodes[i] = j;
    }

    /**
     * cachedHeight is static and 0 means not yet computed, so the first instance to call this
     * fixes the value for every instance. It needs sprites to be set.
     */
    public final int getHeight() {
        if (cachedHeight == 0) {
            int i = frameOffsets[2][generation][subIndex];
            cachedHeight = sprites[i].getAnchorY();
        }
        return cachedHeight;
    }

    public final int getSlot(int i) {
        return slotNodes[i];
    }

    /**
     * Reads column 5 for generation 0 and column 9 for generation 1 of the slot's node.
     */
    public final int getSlotCost(int i) {
        int j = generation == 0 ? 5 : 9;
        return nodeTable[slotNodes[i]][j];
    }

    public final void setGeneration(int i) {
        generation = i;
    }

    public final int getGeneration() {
        return generation;
    }

    /**
     * Column 2 or 6 holds the text id, depending on generation.
     */
    public final String getNodeText(int i) {
        int j = generation == 0 ? 2 : 6;
        return Resources.text(nodeTable[i][j]);
    }

    /**
     * i must be 0-4, the length of textIds.
     */
    public static String getTextById(int i) {
        return Resources.text(textIds[i]);
    }

    public final void setLevel(int i) {
        level = i;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Walks backward from the cursor, or from the table end once the cursor is finished, and
     * collects the text of the last pendingCount nodes that have text, newest first.
     */
    public final String[] getPendingNames() {
        String as[] = new String[pendingCount];
        int i = pendingCount;
        int i1 = 0;
        int k = currentIndex != -1 ? currentIndex : nodeTable.length;
        for (; i > 0; k--) {
            if (isNodeReady(k - 1) || k <= 0) {
                as[i1++] = getNodeText(k - 1);
                i--;
            }
        }

        return as;
    }

    public final boolean hasPending() {
        return pendingCount > 0;
    }

    public final void clearPending() {
        pendingCount = 0;
    }

    /**
     * Adds score on top of progress and bonus. getProgressWithBonusSum leaves score out.
     */
    public final int getProgressWithBonus() {
        return progress + bonus + score;
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int i) {
        score = i;
    }

    public final void resetProgress(int i) {
        progress = 0;
    }

    public final void setBonus(int i) {
        bonus = i;
    }

    /**
     * Spends points against the cursor until none remain. When there is no cursor, no remaining
     * cost, or the node's stage is later than the clock's, all remaining points go straight to
     * progress. A node of the current stage costs full price. Example: currentCost 315 with 400
     * added pays 315, counts one pending node and advances. The leftover 85 then reduces the next
     * node's cost. The half-price rule rounds the payment down: a remaining cost of 100 is
     * finished by 50 points.
     */
    public final void addProgress(int i) {
        for (int j = i; j > 0;) {
            // Needs clock to be set whenever the cursor is active with cost left.
            if (currentIndex == -1 || currentCost <= 0 || nodeTable[currentIndex][0] > clock.getStage()) {
                progress += j;
                j = 0;
            } else if (nodeTable[currentIndex][0] == clock.getStage()) {
                if (j >= currentCost) {
                    progress += currentCost;
                    j -= currentCost;
                    pendingCount++;
                    advanceCursor();
                } else {
                    currentCost -= j;
                    progress += j;
                    j = 0;
                }
            } else if (nodeTable[currentIndex][0] < clock.getStage()) {
                // nodes of an earlier stage cost half
                if (j << 1 >= currentCost) {
                    progress += currentCost >> 1;
                    j -= currentCost >> 1;
                    pendingCount++;
                    advanceCursor();
                } else {
                    currentCost -= j << 1;
                    progress += j;
                    j = 0;
                }
            } else {
                progress += j;
                j = 0;
            }
        }

    }

    /**
     * Locked is simply the inverse of the open flag set by the constructor or load.
     */
    public final boolean isLocked() {
        return !open;
    }

    public final void lock(boolean flag) {
        open = false;
    }

    public final String getName() {
        return name;
    }

    public final int getCurrentCost() {
        return currentCost;
    }

    /**
     * Returns cachedCost when it is positive. Otherwise it sums the current node's base cost (only
     * if that node has text) with the costs of the nodes just before it, stopping at the nearest
     * earlier node that has text. Returns 0 when the cursor is finished.
     */
    public final int getCumulativeCost() {
        if (currentIndex != -1) {
            if (cachedCost > 0) {
                return cachedCost;
            }
            int i = 0;
            int j = 1;
            if (isNodeReady(currentIndex)) {
                i += nodeTable[currentIndex][1];
            }
            while (!isNodeReady(currentIndex - j)) {
                i += nodeTable[currentIndex - j][1];
                j++;
            }
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Slot keys map ss→4, ps→3, st→2, hr→1 and ht→0, matching what importFrom reads. importFrom
     * also expects an "scr" entry, which this method does not write, so the caller has to add it.
     */
    public final void exportTo(Hashtable props, boolean withDescription) {
        props.put("gen", new Integer(generation));
        props.put("cig", new Integer(currentIndex));
        props.put("sfg", new Integer(currentCost));
        props.put("sc", new Integer(subIndex));
        if (withDescription) {
            props.put("gr", description);
        }
        props.put("ta", joinStats());
        props.put("ss", new Integer(slotNodes[4]));
        props.put("ps", new Integer(slotNodes[3]));
        props.put("st", new Integer(slotNodes[2]));
        props.put("hr", new Integer(slotNodes[1]));
        props.put("ht", new Integer(slotNodes[0]));
    }

    /**
     * Concatenates stats from index 5 onward with no separator. Example: 1, 0, 3 gives "103".
     * importFrom parses one character per stat, so the round trip holds only for single-digit
     * values.
     */
    private String joinStats() {
        String as = "";
        for (int i = 5; i < stats.length; i++) {
            as = as + stats[i];
        }

        return as;
    }

    /**
     * Appends one map per tag with a positive count, holding the keys tag, used (always 1) and
     * count. Order follows the Hashtable enumeration.
     */
    public final void collectTags(Vector entries) {
        Enumeration tags = tagCounts.keys();
        for (; tags.hasMoreElements(); ) {
            Integer tag = (Integer) tags.nextElement();
            Integer count;
            if ((count = (Integer) tagCounts.get(tag)).intValue() > 0) {
                Hashtable entry;
                (entry = new Hashtable()).put("tag", tag);
                entry.put("used", new Integer(1));
                entry.put("count", count);
                entries.addElement(entry);
            }
        }

    }

    public final void setName(String s) {
        name = s;
    }

    /**
     * The cig, sfg, sc and scr entries must be present as Integer, because they are unboxed
     * directly. A missing or unexpected gen marks the journey invalid, and draw then skips it.
     */
    public final void importFrom(Hashtable props, Vector inventory, boolean withSlots) {
        generation = props.get("gen") != null ? ((Integer) props.get("gen")).intValue() : -1;
        if (generation != 0 && generation != 1) {
            valid = false;
        }
        currentIndex = (Integer) props.get("cig");
        currentCost = (Integer) props.get("sfg");
        subIndex = (Integer) props.get("sc");
        int newScore = (Integer) props.get("scr");
        // Under this flag, a score gain smaller than the bonus folds the bonus into progress and
        // clears it; a larger gain drops the bonus.
        if (DCLonely.errorShown) {
            int gained = newScore - score;
            if (gained >= bonus) {
                bonus = 0;
            } else {
                progress += bonus;
                bonus = 0;
            }
        }
        score = newScore;
        if (withSlots) {
            // Generation 1 reads the kind from column 8 and the frame from column 7. Generation 0
            // reads them from columns 4 and 3.
            int slotColumn = generation == 1 ? 8 : 4;
            int frameColumn = generation == 1 ? 7 : 3;
            int ssNode = props.get("ss") != null ? ((Integer) props.get("ss")).intValue() : -1;
            if (ssNode > -1) {
                // A node is accepted only if its kind column matches the slot and its frame lies
                // between 1 and 270, or is 0, no tile, for slot 0; otherwise the slot keeps its
                // value.
                if (nodeTable[ssNode][slotColumn] == 4 && nodeTable[ssNode][frameColumn] > 0 && nodeTable[ssNode][frameColumn] < 271) {
                    setSlot(4, ssNode);
                } else {
                    valid = false;
                }
            }
            int psNode = props.get("ps") != null ? ((Integer) props.get("ps")).intValue() : -1;
            if (psNode > -1) {
                if (nodeTable[psNode][slotColumn] == 3 && nodeTable[psNode][frameColumn] > 0 && nodeTable[psNode][frameColumn] < 271) {
                    setSlot(3, psNode);
                } else {
                    valid = false;
                }
            }
            int stNode = props.get("st") != null ? ((Integer) props.get("st")).intValue() : -1;
            if (stNode > -1) {
                if (nodeTable[stNode][slotColumn] == 2 && nodeTable[stNode][frameColumn] > 0 && nodeTable[stNode][frameColumn] < 271) {
                    setSlot(2, stNode);
                } else {
                    valid = false;
                }
            }
            int hrNode = props.get("hr") != null ? ((Integer) props.get("hr")).intValue() : -1;
            if (hrNode > -1) {
                if (nodeTable[hrNode][slotColumn] == 1 && nodeTable[hrNode][frameColumn] > 0 && nodeTable[hrNode][frameColumn] < 271) {
                    setSlot(1, hrNode);
                } else {
                    valid = false;
                }
            }
            int htNode = props.get("ht") != null ? ((Integer) props.get("ht")).intValue() : -1;
            if (htNode > -1) {
                if (nodeTable[htNode][slotColumn] == 0 && nodeTable[htNode][frameColumn] >= 0 && nodeTable[htNode][frameColumn] < 271) {
                    setSlot(0, htNode);
                } else {
                    valid = false;
                }
            }
        }
        // Set to null when "gr" is absent, which getDescription turns into an empty string.
        description = (String) props.get("gr");
        String s = (String) props.get("ta");
        // "ta" must be present. Example: "103" gives an array of length 8 with stats[5]=1,
        // stats[6]=0 and stats[7]=3. Entries 0-4 are reset to 0 either way.
        if (s.length() > 0) {
            // one digit per stat, starting at index 5
            stats = new int[5 + s.length()];
            int i1 = 5;
            int k3 = 0;
            for (; i1 < stats.length; i1++) {
                stats[i1] = Integer.parseInt("" + s.charAt(k3));
                k3++;
            }

        } else {
            stats = new int[25];
            for (int j1 = 0; j1 < stats.length; j1++) {
                stats[j1] = 0;
            }

        }
        // Merges inventory tags into the existing table, overwriting counts for the same tag
        // without clearing other tags. Each non-empty entry must carry both tag and count, because
        // Hashtable rejects null.
        if (inventory != null) {
            for (int l3 = 0; l3 < inventory.size(); l3++) {
                Hashtable hashtable1;
                if ((hashtable1 = (Hashtable) inventory.elementAt(l3)) == null || hashtable1.isEmpty()) {
                    continue;
                }
                Integer integer = (Integer) hashtable1.get("tag");
                Integer integer1 = (Integer) hashtable1.get("count");
                tagCounts.put(integer, integer1);
            }

        }
        // Moves an imported cursor that points at a node without text forward to the next ready
        // node. cachedCost is set afterward, because advanceCursor clears it.
        if (currentIndex != -1) {
            if (!isNodeReady(currentIndex)) {
                advanceCursor();
            }
            cachedCost = computeSkip();
        }
    }

    /**
     * draw indexes this array up to 254, and getHeight reads from it too.
     */
    public final void setSprites(Sprite items[]) {
        sprites = items;
    }

    public final String getClockText() {
        return clock != null ? clock.getName() : null;
    }

    /**
     * Supplies the stage that addProgress and getActiveIndex compare against node column 0.
     */
    public final void setClock(GameLevel session) {
        clock = session;
    }

    /**
     * Reports -1 both when the cursor is finished and when its node's stage is still later than
     * the clock's.
     */
    public final int getActiveIndex() {
        if (currentIndex == -1) {
            return -1;
        }
        if (nodeTable[currentIndex][0] > clock.getStage()) {
            return -1;
        } else {
            return currentIndex;
        }
    }

    /**
     * Column 4 or 8 holds the node's slot kind, a value from 0 to 4.
     */
    public final int getNodeKey(int i) {
        int j = generation == 0 ? 4 : 8;
        return nodeTable[i][j];
    }

    /**
     * Puts into slot i the j-th node (0-based) whose kind equals i. Example: generation 0, i=1,
     * j=1: the kind-1 nodes are 1, 8, 13, 21, 27 and 32, so the slot gets node 8. When there are
     * fewer matches, the slot keeps its value.
     */
    public final void assignSlot(int i, int j) {
        int k = 0;
        int l = generation == 0 ? 4 : 8;
        for (int k2 = 0; k2 < nodeTable.length; k2++) {
            int k3;
            if ((k3 = nodeTable[k2][l]) == i && k == j) {
                slotNodes[i] = k2;
                break;
            }
            if (k3 == i) {
                k++;
            }
        }

    }

    public final int getPreviousIndex() {
        if (currentIndex == -1) {
            return nodeTable.length - 1;
        } else {
            return currentIndex - 1;
        }
    }

    /**
     * Out-of-range indices are never ready. The cache is static and sized lazily per node row, and
     * indexing it by the text column keeps the two generations' answers separate. Each answer is
     * computed once, so later changes to a node's text are not seen.
     */
    private boolean isNodeReady(int i) {
        if (i < 0 || i >= nodeTable.length) {
            return false;
        }
        if (nodeFlags == null) {
            nodeFlags = new byte[nodeTable.length][];
        }
        if (nodeFlags[i] == null) {
            nodeFlags[i] = new byte[nodeTable[i].length];
        }
        int j = generation == 0 ? 2 : 6;
        // 0 = not checked yet, 1 = no text, 2 = has text
        if (nodeFlags[i][j] == 0) {
            nodeFlags[i][j] = 1;
            if (getNodeText(i).length() > 0) {
                nodeFlags[i][j] = 2;
            }
        }
        if (nodeFlags[i][j] == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing tag starts at 0, so its first increment stores 1.
     */
    public final void incrementTag(int i) {
        Integer integer = (Integer) tagCounts.get(new Integer(i));
        int j = 0;
        if (integer != null) {
            j = integer.intValue();
        }
        j++;
        tagCounts.put(new Integer(i), new Integer(j));
    }

    public final int getMark() {
        return mark;
    }

    public final void setMark(int i) {
        mark = i;
    }

    /**
     * Sets stats 0-4 to 1 or 2 and gives pickStatIndex a fresh used set. stats[0] is 1 only when
     * some tag is counted, not every menu entry is tagged, and a coin flip lands on 1. It is
     * forced to 1 once every entry is tagged. Ties in the comparisons give 2.
     */
    public final void rollStats(Journey other) {
        usedStats = new boolean[25];
        stats[0] = getTagTotal() > 0 && tagCounts.size() < DCLonely.menuEntries.size() && (GameBase.randomInt() & 1) == 1 ? 1 : 2;
        if (DCLonely.menuEntries.size() == tagCounts.size()) {
            stats[0] = 1;
        }
        stats[1] = (GameBase.randomInt() & 1) == 1 ? 1 : 2;
        stats[2] = getProgressWithBonus() > other.getProgressWithBonus() ? 1 : 2;
        stats[3] = (GameBase.randomInt() & 1) == 1 ? 1 : 2;
        stats[4] = getTagTotal() > other.getTagTotal() ? 1 : 2;
    }

    /**
     * Needs rollStats first to create usedStats. The allStatsUsed check guarantees at least one
     * unused nonzero index among 0-24 exists before the loop draws random candidates.
     */
    public final int pickStatIndex() {
        if (allStatsUsed()) {
            return -1;
        }
        int i;
        do {
            i = GameBase.randomInt() % 25;
        } while (!hasStat(i) || usedStats[i]);
        usedStats[i] = true;
        return i;
    }

    /**
     * Each unit is worth 25 points of progress, so 3 adds 75 through addProgress. It also marks
     * the journey dirty.
     */
    public final void gainExperience(int i) {
        addProgress(i * 25);
        bonusTotal += i;
        dirty = true;
    }

    public final void setBonusTotal(int i) {
        bonusTotal = i;
    }

    public final int getBonusTotal() {
        return bonusTotal;
    }

    /**
     * Considers only indices 0-24, the size rollStats gives usedStats.
     */
    public final boolean allStatsUsed() {
        boolean flag = true;
        for (int i = 0; i < usedStats.length; i++) {
            if (!usedStats[i] && hasStat(i)) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean flag) {
        dirty = flag;
    }

    /**
     * Returns -1 when no stat from index 5 onward is zero. Otherwise it draws random indices in
     * 5-24 until it hits one whose stat is zero or lies outside the array.
     */
    public final int findFreeStat(boolean flag) {
        boolean flag1 = false;
        for (int i = 5; i < stats.length; i++) {
            if (stats[i] == 0) {
                flag1 = true;
            }
        }

        if (!flag1) {
            return -1;
        }
        int i1;
        do {
            i1 = GameBase.randomInt() % 20 + 5;
        } while (hasStat(i1));
        return i1;
    }

    /**
     * A null table counts as empty. Otherwise it returns the sum of all counts.
     */
    public final int getTagTotal() {
        if (tagCounts == null) {
            return 0;
        }
        Enumeration enumeration = tagCounts.keys();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            Integer integer = (Integer) enumeration.nextElement();
            i += ((Integer) tagCounts.get(integer)).intValue();
        }
        return i;
    }

    public final int getTagCount(int i) {
        if (tagCounts == null) {
            return 0;
        }
        Integer integer;
        if ((integer = (Integer) tagCounts.get(new Integer(i))) == null) {
            return 0;
        } else {
            return integer;
        }
    }

    /**
     * Aims at a random ordinal from 0 to 4 among the nodes of kind i. When that ordinal hits the
     * slot's current node or a node without text, it moves on to the next one. If the ordinal runs
     * past the last node of that kind, it falls back to the first eligible node found, or to node
     * 0 when none was found.
     */
    public final String pickNeighborText(int i) {
        int j = GameBase.randomInt() % 5;
        int k = generation == 0 ? 4 : 8;
        int l = 0;
        int i1 = 0;
        for (int j1 = 0; j1 < nodeTable.length; j1++) {
            if (nodeTable[j1][k] == i) {
                if (l == 0 && j1 != slotNodes[i] && isNodeReady(j1)) {
                    l = j1;
                }
                if (i1 == j) {
                    if (j1 == slotNodes[i] || !isNodeReady(j1)) {
                        j++;
                    } else {
                        return getNodeText(j1);
                    }
                }
                i1++;
            }
        }

        return getNodeText(l);
    }

    public final String getSlotText(int i) {
        return getNodeText(slotNodes[i]);
    }

    /**
     * With flag set, it returns the first name of a random tag already in the table. Otherwise it
     * returns a random menu entry whose count is not positive: each owned entry passed bumps k, so
     * k ends up pointing at the k-th unowned entry. Example: entries A (owned), B and C with k=1
     * return C.
     */
    public final String pickTag(boolean flag) {
        if (flag) {
            int i = GameBase.randomInt() % tagCounts.size();
            Enumeration enumeration = tagCounts.keys();
            for (int j = 0; enumeration.hasMoreElements() && j <= i; j++) {
                Integer integer = (Integer) enumeration.nextElement();
                if (j == i) {
                    return (String) ((Vector) DCLonely.menuEntries.get(integer)).elementAt(0);
                }
            }

        } else {
            if (DCLonely.menuEntries.size() == tagCounts.size()) {
                return "";
            }
            int k = GameBase.randomInt() % (DCLonely.menuEntries.size() - tagCounts.size());
            Enumeration enumeration1 = DCLonely.menuEntries.keys();
            for (int l = 0; enumeration1.hasMoreElements() && l <= k; ) {
                Integer integer1 = (Integer) enumeration1.nextElement();
                if (getTagCount(integer1.intValue()) > 0) {
                    k++;
                    l++;
                } else {
                    if (l == k) {
                        return (String) ((Vector) DCLonely.menuEntries.get(integer1)).elementAt(0);
                    }
                    l++;
                }
            }

        }
        return "";
    }

    /**
     * Fills only zero stats from other, where getStat yields 0 beyond other's length. The
     * description is copied only when the inventory refresh flag is set.
     */
    public final void mergeFrom(Journey other) {
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] == 0) {
                stats[i] = other.getStat(i);
            }
        }

        if (DCLonely.needsInventoryRefresh) {
            description = other.description;
        }
        mergeTags(other);
    }

    /**
     * Applies the same bonus rule as importFrom, using the difference between the two scores, and
     * then sets score to other's combined total.
     */
    public final void absorbScore(Journey other) {
        int i = other.getProgressWithBonus();
        if (other.score - score >= bonus) {
            bonus = 0;
        } else {
            progress += bonus;
            bonus = 0;
        }
        score = i;
    }

    /**
     * Keeps whichever cursor is further along. If other has finished, this one finishes as well,
     * while a finished cursor here is never reopened. For each menu entry key it keeps the larger
     * of the two counts and adds missing tags only when other's count is positive. Tags that are
     * not menu entries are left alone.
     */
    public final void mergeTags(Journey other) {
        if (currentIndex != -1 && other.currentIndex != -1 && currentIndex < other.currentIndex) {
            currentIndex = other.currentIndex;
            currentCost = other.currentCost;
            cachedCost = computeSkip();
        } else if (currentIndex != -1 && other.currentIndex == -1) {
            currentIndex = -1;
            currentCost = 0;
            cachedCost = 0;
        }
        Enumeration tags = DCLonely.menuEntries.keys();
        while (tags.hasMoreElements()) {
            Integer tag = (Integer) tags.nextElement();
            Integer otherCount = new Integer(other.getTagCount(tag.intValue()));
            if (tagCounts.containsKey(tag)) {
                if (getTagCount(tag.intValue()) < other.getTagCount(tag.intValue())) {
                    tagCounts.remove(tag);
                    tagCounts.put(tag, otherCount);
                }
            } else if (other.getTagCount(tag.intValue()) > 0 && otherCount.intValue() > 0) {
                tagCounts.put(tag, otherCount);
            }
        }
    }

    public static int getNodeCount() {
        return nodeTable.length;
    }

    /**
     * Bit i & 31 of word i >> 5, so i = 37 reads bit 5 of word 1.
     */
    public static boolean isFlagSet(int i) {
        if ((flagBits[i >> 5] & 1 << (i & 0x1f)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void setFlag(int i, boolean flag) {
        if (flag) {
            flagBits[i >> 5] |= 1 << (i & 0x1f);
        } else {
            flagBits[i >> 5] &= ~(1 << (i & 0x1f));
        }
    }

    public static void clearFlags() {
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }
    }

    /**
     * Leaves pendingCount unchanged, and stops at the start of the table even if fewer nodes than
     * pendingCount have text.
     */
    public final void markReady() {
        // Flags the last pendingCount nodes with text before the cursor, or before the end.
        int i = pendingCount;
        int j = currentIndex != -1 ? currentIndex : nodeTable.length;
        for (; i > 0 && j > 0; j--) {
            if (isNodeReady(j - 1)) {
                setFlag(j - 1, true);
                i--;
            }
        }
    }

    public final int getProgressWithBonusSum() {
        return progress + bonus;
    }

    public final int getProgress() {
        return progress;
    }

    public Journey() {
        this(null, 0, true);
    }

    /**
     * Randomises the animation parameters for each instance, so journeys do not sway or flicker in
     * step. Each slot is then filled, and advanceCursor moves the cursor from node 0 to the first
     * later node with a cost and text. In generation 0, nodes 1-5 cost nothing, so reaching node 6
     * gives currentCost 315.
     */
    public Journey(String name, int season, boolean visible) {
        this.name = name;
        this.generation = season;
        slotNodes = new int[5];
        open = visible;
        swayPeriod = GameBase.randomInt() % 1500 + 1500;
        flickerPeriod = GameBase.randomInt() % 2000 + 200;
        flickerOffset = GameBase.randomInt() & 2;
        swayStep = GameBase.randomInt() & 1;
        swayStepY = GameBase.randomInt() & 1;
        subIndex = 0;
        int j = season == 0 ? 4 : 8;
        for (int k = 0; k < slotNodes.length; k++) {
            slotNodes[k] = -1;
        }

        // each slot starts with the first node of its kind
        for (int i1 = 0; i1 < nodeTable.length; i1++) {
            int j1 = nodeTable[i1][j];
            // Uses the kind column as the slot index, which relies on every kind being in the
            // range 0-4.
            if (slotNodes[j1] == -1) {
                slotNodes[j1] = i1;
            }
        }

        advanceCursor();
        tagCounts = new Hashtable();
        stats = new int[25];
        description = Resources.text(440);
    }

/**
 * Index of the node currently being paid for, or -1 once every node is done.
 */
private int currentIndex;
    /**
     * Points still owed on the current node.
     */
    private int currentCost;
    /**
     * Value getCumulativeCost returns while it is positive. 0 means recompute.
     */
    private int cachedCost;
private String name;
    /**
     * 0 selects columns 2-5 of nodeTable, and 1 selects columns 6-9.
     */
    private int generation;
    private boolean open;
    private int level;
    private int score;
    private int progress;
    private int bonus;
    /**
     * One node index per slot kind, 0-4.
     */
    private int[] slotNodes;
    private int subIndex;
    private String description;
    /**
     * Entries 0-4 come from rollStats, and entries from 5 onward are the ones persisted.
     */
    private int[] stats;
    /**
     * Maps an Integer tag to an Integer count.
     */
    private Hashtable tagCounts;
    private int mark;
    private int bonusTotal;
    private boolean dirty;
    /**
     * Number of nodes completed since the last snapshot or clear.
     */
    private int pendingCount;
/**
 * When false, draw renders nothing.
 */
private boolean valid = true;
    private long tick;
    private int swayPeriod;
    private int flickerPeriod;
    private int flickerOffset;
    private int swayStep;
    private int swayStepY;
    /**
     * Copy of slotNodes taken by saveSnapshot for hasChanges.
     */
    private int[] savedSlots;
    private Sprite[] sprites;
    private GameLevel clock;
    /**
     * Indices already returned by pickStatIndex since the last rollStats.
     */
    private boolean[] usedStats;
    private static int cachedHeight;
private static byte[][] nodeFlags;
/**
 * The ids getTextById resolves through Resources.text.
 */
private static final int textIds[] = {
        217, 218, 215, 216, 219
    };

    public static final int spriteIds[] = {
        537, 538, 539, 540, 541, 497, 499, 501, 503, 505,
        507, 509, 511, 513, 515, 517, 519, 521, 523, 525,
        527, 529, 531, 533, 535
    };
/**
 * Indexed as [layer][generation][subIndex], so generation and subIndex must each be 0 or 1.
 */
private static final int frameOffsets[][][] = {
        {
            {
                63, 65
            }, {
                155, 157
            }
        }, {
            {
                59, 61
            }, {
                151, 153
            }
        }, {
            {
                55, 57
            }, {
                147, 149
            }
        }
    }

;
/**
 * Each row holds the stage in column 0 and the base cost in column 1. Generation 0 uses the text,
 * frame, kind and extra value in columns 2-5, and generation 1 uses columns 6-9. Stages never
 * decrease down the rows, which the cursor's stage checks rely on.
 */
private static final int nodeTable[][] = {
        {
            1, 0, 260, 0, 0, 1, 260, 0, 0, 2
        }, {
            1, 0, 240, 71, 1, 3, 281, 163, 1, 3
        }, {
            1, 0, 220, 97, 2, 3, 261, 189, 2, 1
        }, {
            1, 0, 230, 81, 3, 1, 271, 173, 3, 3
        }, {
            1, 0, 245, 117, 4, 3, 286, 209, 4, 1
        }, {
            1, 0, 250, 127, 0, 1, 250, 219, 0, 1
        }, {
            1, 315, 222, 101, 2, 1, 263, 193, 2, 1
        }, {
            1, 315, 229, 79, 3, 2, 270, 171, 3, 1
        }, {
            1, 400, 243, 77, 1, 1, 284, 169, 1, 3
        }, {
            1, 400, 244, 115, 4, 2, 285, 207, 4, 1
        }, {
            1, 400, 253, 133, 0, 1, 253, 225, 0, 1
        }, {
            1, 400, 225, 107, 2, 3, 266, 199, 2, 3
        }, {
            1, 400, 233, 87, 3, 1, 274, 179, 3, 1
        }, {
            2, 530, 241, 73, 1, 2, 282, 161, 1, 2
        }, {
            2, 530, 247, 121, 4, 1, 288, 213, 4, 3
        }, {
            2, 673, 235, 91, 3, 2, 276, 183, 3, 3
        }, {
            2, 673, 255, 137, 0, 2, 255, 229, 0, 2
        }, {
            2, 673, 224, 105, 2, 3, 265, 197, 2, 2
        }, {
            2, 673, 259, 145, 0, 2, 259, 237, 0, 2
        }, {
            2, 673, 231, 83, 3, 3, 272, 175, 3, 2
        }, {
            3, 660, 251, 129, 0, 3, 251, 221, 0, 3
        }, {
            3, 660, 242, 75, 1, 1, 283, 159, 1, 1
        }, {
            3, 842, 228, 113, 2, 2, 269, 205, 2, 1
        }, {
            3, 842, 236, 93, 3, 2, 277, 185, 3, 2
        }, {
            3, 842, 257, 141, 0, 3, 257, 233, 0, 3
        }, {
            3, 842, 223, 103, 2, 2, 264, 195, 2, 2
        }, {
            3, 842, 246, 119, 4, 3, 287, 211, 4, 3
        }, {
            4, 1320, 239, 69, 1, 2, 280, 165, 1, 2
        }, {
            4, 1320, 252, 131, 0, 2, 252, 223, 0, 2
        }, {
            4, 1685, 226, 109, 2, 2, 267, 201, 2, 3
        }, {
            4, 1685, 248, 123, 4, 2, 289, 215, 4, 2
        }, {
            4, 1685, 232, 85, 3, 1, 273, 177, 3, 1
        }, {
            4, 1685, 238, 67, 1, 3, 279, 167, 1, 1
        }, {
            4, 1685, 254, 135, 0, 2, 254, 227, 0, 2
        }, {
            5, 2640, 221, 99, 2, 1, 262, 191, 2, 3
        }, {
            5, 2640, 249, 125, 4, 1, 290, 217, 4, 2
        }, {
            5, 3370, 234, 89, 3, 3, 275, 181, 3, 3
        }, {
            5, 3370, 256, 139, 0, 1, 256, 231, 0, 1
        }, {
            5, 3370, 237, 95, 3, 3, 278, 187, 3, 2
        }, {
            5, 3370, 227, 111, 2, 1, 268, 203, 2, 2
        }, {
            5, 3370, 258, 143, 0, 3, 258, 235, 0, 3
        }
    }

;
/**
 * 41 nodes give (41 >> 5) + 1 = 2 words, or 64 bits.
 */
private static final int flagWordCount = (nodeTable.length >> 5) + 1;
// one bit per node
private static int flagBits[] = new int[flagWordCount];
}
