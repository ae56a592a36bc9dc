/**
 * Runs a poker puzzle in which cards from the stock (pile 0) are placed on a 5x5 grid held in
 * piles 1 to 25, and each completed row or column is ranked as a five-card hand and scored from
 * SCORE_TABLE. onUpdate drives a placement: it moves the card onto the cursor cell just long
 * enough for scoreBoard to total the board, moves it back, then adds the difference and animates
 * the move. scoreBoard ranks each full line with rankHand and calls markLine, which stores the
 * best and second-best newly finished ranks and the best line's screen rectangle in fields that
 * onUpdate reads right after. getLevelResult rescoring the grid decides the level's outcome.
 */
public final class PokerPuzzleLevel extends GameBoard {
    /**
     * Points per rank as returned by rankHand, indexed 0 to 9; rank 0 (no pair) scores nothing and
     * ranks 8 and 9 both score 150.
     */
    private static final int[] SCORE_TABLE;
    /**
     * Screen rectangle {x, y, width, height} around the best-ranked new line from the latest
     * scoreBoard call, handed to markRect in onUpdate.
     */
    private int[] highlightRect;
    /**
     * Read from a game flag on each reset; when set, a placed grid card can be lifted into the
     * hand and moved to an empty cell instead of always taking the next stock card.
     */
    private boolean holdEnabled;
    /**
     * Reset to -1 at the start of every scoreBoard call, so it only reflects lines that markLine
     * accepts as newly completed during that call.
     */
    private int bestRank;
    private int secondRank;

    static {
        SCORE_TABLE = new int[]{0, 5, 15, 25, 30, 50, 60, 80, 150, 150};
    }

    public PokerPuzzleLevel() {
        super(3, ScreenUtil.getString(121), 122, 65539, 0, 1, 4, 300000, 200, 0, 10, null, new int[]{0}, 26, 0, 5, 6, -1, 0, 0);
        this.highlightRect = new int[4];
        this.locked = false;
        this.autoSelect = true;
    }

    /**
     * Grid cell i (0 to 24) becomes slot i + 1 with i % 5 + 1 and i / 5 as its next two arguments,
     * so slot 13 (i = 12) gets 3 and 2, matching the row-major slot numbers scoreBoard uses; the
     * stock slot gets 0 and 2.
     */
    public final void initBoard(int w, int h) {
        for (int i = 0; i < 25; ++i) {
            this.addSlot(i + 1, i % 5 + 1, i / 5, 4, 0, 0, 0);
        }
        this.addSlot(0, 0, 2, 4, 0, 0, 0);
        this.deal(new int[]{0, 0, 0, 0, 0}, w, h, true, true);
        this.markAt(-1, 0, 2);
    }

    public final void reset() {
        this.holdEnabled = GameCore.hasFlag(3, 8);
        this.selected = 0;
        this.setStage(13);
        this.giveCard(this.piles[0], 1);
        this.piles[0].count = 25;
        this.piles[0].setCount(24);
    }

    // Scores every complete row and column of the 5x5 grid; returns {total score, filled cells}.
    private int[] scoreBoard() {
        int[] rowCards = new int[5];
        int[] colCards = new int[5];
        int total = 0;
        this.bestRank = -1;
        this.secondRank = -1;
        // One pass of i covers both row i (slots i*5+1 to i*5+5) and column i (slots i+1, i+6, up
        // to i+21); for i = 2 that is slots 11-15 and 3, 8, 13, 18, 23.
        for (int i = 0; i < 5; ++i) {
            boolean rowFull = true;
            boolean colFull = true;
            for (int j = 0; j < 5; ++j) {
                // Reading stops at a line's first empty cell, and the card arrays are reused
                // across lines, so only full lines have valid arrays and only those get ranked.
                if (rowFull) {
                    rowFull &= this.piles[j + i * 5 + 1].count > 0;
                    rowCards[j] = this.piles[j + i * 5 + 1].peekCard();
                }
                if (colFull) {
                    colFull &= this.piles[i + j * 5 + 1].count > 0;
                    colCards[j] = this.piles[i + j * 5 + 1].peekCard();
                }
            }
            if (rowFull) {
                int rank = rankHand(rowCards);
                total += SCORE_TABLE[rank];
                this.markLine(i, true, rank);
            }
            if (colFull) {
                int rank = rankHand(colCards);
                total += SCORE_TABLE[rank];
                this.markLine(i, false, rank);
            }
        }
        // Counted separately because the line loop stops early on partial lines; getLevelResult
        // compares this count with 25.
        int filled = 0;
        for (int i = 0; i < 25; ++i) {
            if (this.piles[i + 1].count > 0) {
                ++filled;
            }
        }
        return new int[]{total, filled};
    }

    private void markLine(int index, boolean horizontal, int rank) {
        // Rows get even ids and columns odd ones (column 3 is id 7); once lineUsed[id] is set,
        // later calls return here, so an old line still adds its points in scoreBoard but no rank
        // or highlight.
        int id = 2 * index + (horizontal ? 0 : 1);
        if (this.lineUsed[id]) {
            return;
        }
        this.lineUsed[id] = true;
        // Taken before bestRank changes, so the rectangle follows the highest new rank and on a
        // tie stays on the first such line; for row 1 it spans slots 6 to 10, for column 1 slots 2
        // to 22.
        if (rank > this.bestRank) {
            int start = 1 + (horizontal ? (index * 5) : index);
            int end = 1 + (horizontal ? (index * 5 + 5 - 1) : (index + 20));
            this.highlightRect[0] = this.piles[start].x;
            this.highlightRect[1] = this.piles[start].y;
            this.highlightRect[2] = this.piles[end].x - this.highlightRect[0] + 20;
            this.highlightRect[3] = this.piles[end].y - this.highlightRect[1] + 32;
        }
        if (this.bestRank == -1) {
            this.bestRank = rank;
        } else if (rank > this.bestRank) {
            this.secondRank = this.bestRank;
            this.bestRank = rank;
        } else {
            this.secondRank = rank;
        }
    }

    // Card encoding: low 4 bits are the value, bits 4-5 the suit; aces also count as value 14.
    private static int rankHand(int[] cards) {
        // Fifteen value slots let an ace count as both 1 and 14 for straights; groups[k] counts
        // values seen exactly k times, so groups[2] is the number of pairs.
        int[] values = new int[15];
        int[] suits = new int[4];
        int[] groups = new int[6];
        int uniqueSuits = 0;
        int straightStart = 0;
        for (int i = 0; i < cards.length; ++i) {
            int v = cards[i] & 0xF;
            int s = (cards[i] & 0x30) >> 4;
            int n = v;
            ++values[n];
            if (v == 1) {
                ++values[14];
            }
            int n2 = s;
            ++suits[n2];
        }
        // Stopping before 14 keeps the ace's extra slot out of groups, so an ace is counted once
        // there.
        for (int i = 0; i < 14; ++i) {
            int n3 = values[i];
            ++groups[n3];
        }
        for (int i = 0; i < suits.length; ++i) {
            if (suits[i] > 0) {
                ++uniqueSuits;
            }
        }
        // A straight needs five consecutive values each seen once: start 1 is ace through 5, start
        // 10 is 10 through 13 plus the ace as 14, and only that start with a flush returns 9.
        for (int i = 1; i <= 10; ++i) {
            boolean ok = true;
            for (int j = 0; j <= 4; ++j) {
                ok &= values[i + j] == 1;
            }
            if (ok) {
                straightStart = i;
                break;
            }
        }
        boolean flush = (uniqueSuits == 1);
        boolean straight = (straightStart > 0);
        // Tests run in this fixed order and the first match wins: 3-3-3-7-7 gives groups[3] = 1
        // and groups[2] = 1 and returns 5 (50 points), and a flush that is not a straight returns
        // 3 before the straight test.
        if (flush && straightStart == 10) {
            return 9;
        }
        if (flush & straight) {
            return 8;
        }
        if (groups[4] == 1) {
            return 7;
        }
        if (groups[3] == 1 && groups[2] == 1) {
            return 5;
        }
        if (flush) {
            return 3;
        }
        if (straight) {
            return 6;
        }
        if (groups[3] == 1) {
            return 4;
        }
        if (groups[2] == 2) {
            return 2;
        }
        if (groups[2] == 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public final void onKey(int key) {
        // Rotates the stock by one place: for cards c0 c1 c2 the array is c1 c2 c0, pushed back in
        // that order after the pile is emptied.
        if (GameCore.disabled && key == 48) {
            final Pile stock = this.piles[0];
            if (stock.count > 0) {
                final int[] cards = new int[stock.count];
                for (int i = 0; i < cards.length; ++i) {
                    cards[i] = stock.cardAt((i + 1) % cards.length);
                }
                stock.setCount(0);
                for (int i = 0; i < cards.length; ++i) {
                    stock.push(cards[i]);
                }
                this.refresh();
            }
        }
    }

    @Override
    public final void onPointerPressed(final int x, final int y) {
        if (this.tryMove(x, y, 0)) {
            this.onMoveDone();
        }
    }

    @Override
    public final void onUpdate() {
        // An empty cursor cell means a placement; a filled cell, with hold enabled and an empty
        // hand, is picked up instead.
        if (this.piles[this.cursor].count == 0) {
            final int held = this.hand.count;
            // Dropping a held card back on the cell it came from only calls finishMove, with no
            // scoring.
            if (this.selected == this.cursor && held != 0) {
                this.finishMove();
                return;
            }
            boolean returned = false;
            // A held card returns to its source cell first so the shared move below starts from
            // there; with an empty hand the source falls back to the stock.
            if (this.holdEnabled) {
                if (held > 0) {
                    this.hand.moveTo(this.piles[this.selected], 1);
                    returned = true;
                } else {
                    this.selected = 0;
                }
            }
            // Place the card temporarily to measure the score gain, then take it back.
            this.piles[this.selected].moveTo(this.piles[this.cursor], 1);
            final int[] res = this.scoreBoard();
            // When the new total minus lineScore(0) is 0, a sound plays instead of addScore.
            final int gain = res[0] - this.lineScore(0);
            this.piles[this.cursor].moveTo(this.piles[this.selected], 1);
            this.endTurn();
            this.animateMove(this.selected, this.cursor, 1, returned);
            if (gain != 0) {
                this.addScore(gain);
            } else {
                Ui.playSound(5);
            }
            // Runs only when the stock was the source and still holds more than one card.
            if (this.selected == 0 && this.piles[0].count > 1) {
                this.turnCard(0, 1);
            }
            this.refreshRects();
            this.checkEnd();
            // bestRank and secondRank still hold the results of the scoreBoard call above; rank 0
            // is never flashed.
            if (this.bestRank > 0) {
                this.flash(this.lineSlots[this.bestRank], PokerPuzzleLevel.SCORE_TABLE[this.bestRank], 1);
                this.markRect(this.highlightRect);
            }
            if (this.secondRank > 0) {
                this.flash(this.lineSlots[this.secondRank], PokerPuzzleLevel.SCORE_TABLE[this.secondRank], 1);
            }
        } else if (this.holdEnabled && this.hand.count == 0) {
            this.piles[this.cursor].moveTo(this.hand, 1);
            this.selected = this.cursor;
        }
    }

    @Override
    public final void onMoveDone() {
    }

    @Override
    public final int getLevelResult() {
        final int[] res = this.scoreBoard();
        // Only a completely filled grid gives a non-zero result: 5 when its lines total at least
        // 200, otherwise 11.
        if (res[1] == 25) {
            return (res[0] >= 200) ? 5 : 11;
        }
        return 0;
    }
}
