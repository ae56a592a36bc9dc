/*
 * Keeps one player's progress: score, stored high score, stage, loss streak, name, tag and up to
 * nineteen per-level Card2 slots. save and load write and read these fields in one fixed order, so
 * the two methods must change together. The counted constructor fills slots 1 to levelCount with
 * randomly chosen Card2 entries. save writes levelCount - 1 slots starting at index 1, and load
 * rebuilds that many and clears the rest. getHighScore returns either the stored value or a sum of
 * Clock.stageTimes, depending on the connection state and whether a player is set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveState {
    /**
     * Index 0 is never filled. A levelCount above 19 would index past the twenty entries.
     */
    Card2 slots[];

    public int levelCount;

    public int score;

    /**
     * recordResult adds one for each non-win and resets to zero on a win; canFinish reads it.
     */
    private int streak;

    public int stage;

    public String playerName;

    public int highScore;

    public String saveTag;

    Animation sharedTiles[];

    public boolean finished;

    public SaveState(int levelCount) {
        stage = 1;
        slots = new Card2[20];
        // levelCount 1 means no slots, because save writes levelCount - 1 of them.
        this.levelCount = 1;
        if (levelCount > 0)
            initSlots(levelCount);
    }

    public SaveState(String s) {
        this(0);
        playerName = s;
    }

    private void initSlots(int levelCount) {
        this.levelCount = levelCount;
        Math.max(levelCount - 1, 0);
        for (int i = 1; i < this.levelCount + 1; i++) {
            // Each % 2 draw chooses one of two values for the type, the variant and the four
            // attributes.
            int typeIndex = CanvasScreen.nextRandom() % 2;
            slots[i] = new Card2("", typeIndex, true);
            slots[i].tiles = sharedTiles;
            int variationIndex = CanvasScreen.nextRandom() % 2;
            slots[i].variant = variationIndex;
            slots[i].setAttr(1, CanvasScreen.nextRandom() % 2);
            slots[i].setAttr(2, CanvasScreen.nextRandom() % 2);
            slots[i].setAttr(3, CanvasScreen.nextRandom() % 2);
            slots[i].setAttr(4, CanvasScreen.nextRandom() % 2);
        }
    }

    /**
     * On IOException the method returns quietly, leaving whatever fields were already written.
     */
    public final void save(DataOutputStream outputStream) {
        try {
            outputStream.writeInt(score);
            // Writes getHighScore(), which may be computed rather than taken from the field.
            outputStream.writeInt(getHighScore());
            outputStream.writeInt(stage);
            // A null tag is written as an empty string, because writeUTF needs a string.
            outputStream.writeUTF((saveTag == null) ? ""
                    : saveTag);
            outputStream.writeInt(streak);
            int i = levelCount - 1;
            outputStream.writeInt(i);
            for (int j = 0; j < i; j++)
                slots[j + 1].save(outputStream);
        } catch (IOException ie) {
        }
    }

    public final void load(DataInputStream inputStream) {
        try {
            int newScore = inputStream.readInt();
            int newHighScore = inputStream.readInt();
            int newStage = inputStream.readInt();
            String newTag = inputStream.readUTF();
            int newStreak = inputStream.readInt();
            int i = inputStream.readInt();
            Card2 loaded[] = new Card2[20];
            for (int j = 0; j < i; j++) {
                loaded[j + 1] = new Card2();
                loaded[j + 1].tiles = sharedTiles;
                loaded[j + 1].load(inputStream);
            }
            score = newScore;
            highScore = newHighScore;
            stage = newStage;
            saveTag = newTag;
            streak = newStreak;
            levelCount = i + 1;
            for (int j = 0; j < i; j++) {
                slots[j + 1] = loaded[j + 1];
            }
            // Clears slots left over from an earlier, longer state.
            for (int j = levelCount; j < 20; j++) {
                slots[j] = null;
            }
        } catch (IOException ie) {
        }
    }

    public final boolean canFinish(boolean isMidFinish) {
        if (isMidFinish) {
            // A mid finish needs at least one non-win in a row; otherwise at least two are needed,
            // and a player name is always required.
            return hasPlayer() && streak > 0;
        } else {
            return hasPlayer() && streak > 1;
        }
    }

    public final void recordResult(boolean win) {
        if (!win) {
            streak++;
        } else {
            streak = 0;
        }
    }

    public final boolean isComplete() {
        return stage == 5;
    }

    public final int getPointsLeft() {
        return getHighScore() - score;
    }

    public final boolean hasPlayer() {
        return playerName != null;
    }

    public final void addScore(int points) {
        score += points;
    }

    public final int getHighScore() {
        // The stored value is used when connectionState is not 1 and a player is set. Otherwise,
        // stage 2 sums stageTimes[0] to stageTimes[2], and stage 5 or higher gives -1.
        if (DCLonely.connectionState != 1
                && hasPlayer())
            return highScore;
        if (stage < 5) {
            int total = 0;
            for (int i = 0; i <= stage; i++)
                total += Clock.stageTimes[i];
            return total;
        }
        return -1;
    }
}
