/**
 * Runs a magic-square puzzle. setup puts the values 1 to 9 into cell 0, and the player moves them
 * onto the 3x3 grid of cells 1 to 9. evaluateResult returns 5 once every row, column and diagonal
 * sums to 15, and 0 otherwise.
 */
public final class LineStage extends BaseStage {

    public LineStage() {
        super(12, ResourceLoader.loadString(181), 182, 65548, (BaseStage.options.flags & 0x1000) > 0 ? 0 : 1500, 0, 0, null, null, 10, 3, 3, 16, 6553, 6553);
    }

    public final void layout(int x, int y) {
        for (int i = 0; i < 9; i++) {
            // Cell i+1 sits at column i%3 and row i/3, so grid cells run row by row.
            placeCell(i + 1, i % 3, i / 3, 4, 0, 1, 0);
        }
        placeRow(new int[]{0, 0, 0}, 2, y, true, true);
    }

    public final void setup() {
        beginRound(5);
        Cell cell = cells[0];
        cell.clear();
        for (int i = 0; i < 9; i++) {
            cell.push(i + 1);
        }
        cell.arrange();
    }

    public final void onTouch(int x, int y) {
        touchAt(x, y, 0);
    }

    public final void update() {
        // A held card is put back into its source cell, and an event recording source and target
        // starts the move; picking the same cell drops the card instead.
        if (held.count > 0) {
            if (selected != cursor) {
                held.moveTo(cells[selected], 1);
                prepareMove();
                events.push(68 << 24 | selected << 16 | cursor << 8);
                checkEnd(true);
                refresh();
                GraphicsUtil.playSound(5);
            } else {
                dropHeld();
            }
        } else {
            tick();
        }
    }

    public final void onPause() {
    }

    // true when the three cells along the given line add up to 15
    private static boolean checkLine(int startCol, int startRow, int dx, int dy) {
        int total = 0;
        for (int step = 0; step < 3; step++) {
            // The cell index is 1 + column + 3*row, and only the low 4 bits of each top value
            // count.
            total += cells[1 + (startCol + dx * step) + (startRow + dy * step) * 3].topValue() & 15;
        }
        return total == 15;
    }

    public final int evaluateResult() {
        // The last two checks are the diagonals from the top-left and from the bottom-left.
        return checkLine(0, 0, 1, 0) && checkLine(0, 1, 1, 0) && checkLine(0, 2, 1, 0) && checkLine(0, 0, 0, 1) && checkLine(1, 0, 0, 1) && checkLine(2, 0, 0, 1) && checkLine(0, 0, 1, 1) && checkLine(0, 2, 1, -1) ? 5 : 0;
    }
}
