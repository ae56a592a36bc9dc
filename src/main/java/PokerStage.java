/**
 * Runs a poker-squares game on a 5x5 grid. Cells 1 to 25 form the grid row by row, and cell 0 is
 * the deck the player draws from. update places one card per move: it first makes the move
 * tentatively so scoreHand can measure the score change, then makes it for real and awards the
 * best and second-best newly completed hands. scoreHand classifies every full row and column with
 * classifyHand and sums HAND_SCORES, while markLine uses lineFlags so each line is counted as new
 * only once. evaluateResult ends the game once all 25 cells are filled.
 */
public final class PokerStage extends BaseStage {
    /**
     * Points indexed by the hand code from classifyHand, from 0 for no pair up to 9 for a straight
     * flush from ten to ace; codes 8 and 9 both score 150.
     */
    private static final int[] HAND_SCORES = {0, 5, 15, 25, 30, 50, 60, 80, 150, 150};
    /**
     * When set, update picks up a touched card into held and moves it on the next touch of an
     * empty cell; with nothing held, an empty cell is filled from the deck.
     */
    private boolean autoMove;
    /**
     * Hand codes of the best and second-best lines completed during the latest scoreHand call, or
     * -1 when there are none.
     */
    private int bestSlot;
    private int secondSlot;

    public PokerStage() {
        super(3, ResourceLoader.loadString(121), 122, 65539, 200, 0, 10, null, new int[]{0}, 26, 5, 6, -1, 0, 0);
        soundOn = false;
        showHints = true;
    }

    public final void onPause() {
    }

    public final void layout(int x, int y) {
        for (int i = 0; i < 25; i++) {
            // Grid cell i+1 goes to column i%5+1 and row i/5, which leaves column 0 free for the
            // deck placed at row 2 below.
            placeCell(i + 1, (i % 5) + 1, i / 5, 4, 0, 0, 0);
        }
        placeCell(0, 0, 2, 4, 0, 0, 0);
        placeRow(new int[]{0, 0, 0, 0, 0}, 2, y, true, true);
        // Raises points so that points plus bonus reach at least min(target, 0) + 3. With a
        // positive target the floor is 3, so points 1 and bonus 0 give a shortfall of 2 and points
        // becomes 3.
        int min = (GraphicsUtil.min(getTarget(), 0) + 1) + 2;
        int shortfall = (min - points) - bonus;
        if (shortfall > 0) {
            points += shortfall;
            refreshScore();
        }
        placeAt(-1, 0, 2);
    }

    public final void setup() {
        // Option 8 of group 3 decides whether auto-move is on for this round.
        this.autoMove = Settings.readOption(3, 8);
        selected = 0;
        beginRound(13);
        moveCells(cells[0], 1);
        cells[0].count = 25;
        cells[0].setCount(24);
    }

    /**
     * Scores every full row and column and returns {total points, number of filled grid cells}. It
     * resets bestSlot and secondSlot, and markLine refills them only for lines not flagged before,
     * so each call reports just the lines that became full since lineFlags was last set.
     */
    private int[] scoreHand() {
        int[] rowValues = new int[5];
        int[] colValues = new int[5];
        int total = 0;
        this.secondSlot = -1;
        this.bestSlot = -1;
        for (int line = 0; line < 5; line++) {
            int rowFull = 1;
            int colFull = 1;
            for (int k = 0; k < 5; k++) {
                // Once a row has a gap, its remaining cells are skipped; rowValues is read only
                // when the row is full, so stale entries never matter.
                if (rowFull != 0) {
                    // Row 'line' covers cells line*5+1 to line*5+5; column 'line' covers cells
                    // line+1, line+6 and so on up to line+21.
                    int rowFilled = cells[(k + (line * 5)) + 1].count > 0 ? 1 : 0;
                    rowFull &= rowFilled;
                    rowValues[k] = cells[(k + (line * 5)) + 1].topValue();
                }
                if (colFull != 0) {
                    int colFilled = cells[(line + (k * 5)) + 1].count > 0 ? 1 : 0;
                    colFull &= colFilled;
                    colValues[k] = cells[(line + (k * 5)) + 1].topValue();
                }
            }
            if (rowFull != 0) {
                int rowHand = classifyHand(rowValues);
                total += HAND_SCORES[rowHand];
                markLine(line, true, rowHand);
            }
            if (colFull != 0) {
                int colHand = classifyHand(colValues);
                total += HAND_SCORES[colHand];
                markLine(line, false, colHand);
            }
        }
        int filled = 0;
        for (int i = 0; i < 25; i++) {
            if (cells[i + 1].count > 0) {
                filled++;
            }
        }
        return new int[]{total, filled};
    }

    private void markLine(int line, boolean row, int hand) {
        // Each line owns two flags: 2*line for its row and 2*line+1 for its column, so column 3
        // uses flag 7.
        int flag = (line << 1) + (row ? 0 : 1);
        if (!lineFlags[flag]) {
            lineFlags[flag] = true;
            // A better hand pushes the old best into secondSlot; any other hand replaces
            // secondSlot directly.
            if (this.bestSlot == -1) {
                this.bestSlot = hand;
            } else if (hand > this.bestSlot) {
                this.secondSlot = this.bestSlot;
                this.bestSlot = hand;
            } else {
                this.secondSlot = hand;
            }
        }
    }

    /**
     * Returns a hand code 0 to 9 for five cards whose low 4 bits hold the rank (1 is the ace) and
     * bits 4 and 5 the suit. For example, ranks 10, 11, 12, 13 and 1 in one suit set a count of 1
     * at indexes 10 to 14; the straight search stops at start 10, and the result is 9.
     */
    private static int classifyHand(int[] hand) {
        // index 14 counts aces a second time so they can end a high straight
        int[] rankCounts = new int[15];
        int[] suitCounts = new int[4];
        int[] groupCounts = new int[6];
        int suits = 0;
        int straightStart = 0;
        for (int i = 0; i < hand.length; i++) {
            int rank = hand[i] & 15;
            int suit = (hand[i] & 48) >> 4;
            rankCounts[rank] = rankCounts[rank] + 1;
            if (rank == 1) {
                rankCounts[14] = rankCounts[14] + 1;
            }
            suitCounts[suit] = suitCounts[suit] + 1;
        }
        // Counting only indexes 0 to 13 keeps an ace from counting twice. groupCounts[n] is how
        // many ranks appear n times, so a full house gives groupCounts[3]=1 and groupCounts[2]=1.
        for (int i = 0; i < 14; i++) {
            int count = rankCounts[i];
            groupCounts[count] = groupCounts[count] + 1;
        }
        for (int count : suitCounts) {
            if (count > 0) {
                suits++;
            }
        }
        // Looks for five consecutive ranks that each appear exactly once, from start 1 (ace low)
        // up to start 10 (ace high through index 14).
        int start = 1;
        while (true) {
            if (start > 10) {
                break;
            }
            int run = 1;
            for (int k = 0; k <= 4; k++) {
                run &= rankCounts[start + k] == 1 ? 1 : 0;
            }
            if (run != 0) {
                straightStart = start;
                break;
            }
            start++;
        }
        int flush = suits == 1 ? 1 : 0;
        // The order of these checks decides which code wins when a hand fits several; flush is
        // tested before straight because only the two straight-flush checks above cover both.
        if (flush != 0 && straightStart == 10) {
            return 9;
        }
        if ((flush & (straightStart > 0 ? 1 : 0)) != 0) {
            return 8;
        }
        if (groupCounts[4] == 1) {
            return 7;
        }
        if (groupCounts[3] == 1 && groupCounts[2] == 1) {
            return 5;
        }
        if (flush != 0) {
            return 3;
        }
        if (straightStart > 0) {
            return 6;
        }
        if (groupCounts[3] == 1) {
            return 4;
        }
        if (groupCounts[2] == 2) {
            return 2;
        }
        return groupCounts[2] == 1 ? 1 : 0;
    }

    public final void onKeyPress(int keyCode) {
        Cell cell;
        // Key code 48 is the 0 key in MIDP. This debug path pushes a copy of the deck's value at
        // index 0, lowers its count by one and requests a redraw.
        if (Settings.debugKeys && keyCode == 48 && (cell = cells[0]).count > 0) {
            cell.push(cell.valueAt(0));
            cell.setCount(cell.count - 1);
            dirty = true;
        }
    }

    public final void onTouch(int x, int y) {
        touchAt(x, y, 0);
    }

    public final void update() {
        // An empty target cell receives a card; a filled one is picked up when auto-move is on and
        // nothing is held.
        if (cells[cursor].count == 0) {
            int heldCount = held.count;
            // Touching the cell the held card came from just drops the card back.
            if (selected != cursor || heldCount == 0) {
                boolean fromHeld = false;
                if (autoMove) {
                    // The held card goes back to its source first, so the move below starts from
                    // that cell.
                    if (heldCount > 0) {
                        held.moveTo(cells[selected], 1);
                        fromHeld = true;
                    } else {
                        selected = 0;
                    }
                }
                // place the card tentatively to measure the score change
                cells[selected].moveTo(cells[cursor], 1);
                // getScore(0) is the score before the move, so delta is the number of points this
                // placement adds.
                int delta = scoreHand()[0] - getScore(0);
                // Undoing the tentative move lets transfer perform the real move from the original
                // state.
                cells[cursor].moveTo(cells[selected], 1);
                prepareMove();
                transfer(selected, cursor, 1, fromHeld);
                if (delta != 0) {
                    // The event carries delta in its low 16 bits.
                    events.push(536870912 | (65535 & delta));
                } else {
                    GraphicsUtil.playSound(5);
                }
                if (selected == 0 && cells[0].count > 1) {
                    splitAt(0);
                }
                checkEnd(true);
                refresh();
                // Code 0 (no pair) earns no slot award; bestSlot and secondSlot were set by the
                // tentative scoreHand call above.
                if (this.bestSlot > 0) {
                    awardSlot(slots[this.bestSlot], HAND_SCORES[this.bestSlot], 1);
                }
                if (this.secondSlot > 0) {
                    awardSlot(slots[this.secondSlot], HAND_SCORES[this.secondSlot], 1);
                    return;
                }
                return;
            }
            dropHeld();
        } else if (autoMove && held.count == 0) {
            cells[cursor].moveTo(held, 1);
            selected = cursor;
        }
    }

    public final int evaluateResult() {
        int[] result = scoreHand();
        // Returns 0 while any grid cell is empty; a full grid gives 5 for 200 points or more and
        // 11 otherwise.
        if (result[1] == 25) {
            return result[0] >= 200 ? 5 : 11;
        }
        return 0;
    }
}
