/**
 * Configures a second solitaire game with stock pile 0, four centre piles 1 to 4 stacked in column
 * 2, and eight fixed side piles 5 to 12 in rows 0 and 2, two on each side of the centre. Cards
 * move from a side pile's top card onto piles 1 to 4, by key or by automatic play. Only the top
 * card of a pile can be selected. playTurn returns 5 when all cards reach the centre, 0 while a
 * move still exists, and 10 otherwise.
 */
public final class StageTwo extends SolitaireGame {
    private static final int[] foundationThresholds = new int[]{2, 4, 8, 13};
    private static final int[] foundationValues = new int[]{10, 15, 15, 20};

    protected StageTwo() {
        super(11, Resources.text(143), 144, 65605, 1, 1, 6, 600000, 125, 50, 4, foundationThresholds, foundationValues, 13, 1, 4, 5, -1, 0, 0);
    }

    public final void onPointer(int width, int height) {
        for(int i = 0; i < 4; ++i) {
            int column = i % 2;
            int row = i >= 2 ? 2 : 0;
            // For i = 0..3, pile 5+2i sits in column i % 2 and pile 6+2i three columns to its
            // right, on row 0 for i < 2 and row 2 otherwise; pile i+1 fills row i of column 2.
            this.setCardAt(5 + (i << 1), column, row, 2, 0, 6, 0);
            this.fillRow(column, row, 2, 1);
            this.setCardAt(5 + (i << 1) + 1, column + 3, row, 2, 0, 6, 0);
            this.fillRow(column + 3, row, 2, 1);
            this.setCardAt(i + 1, 2, i, 4, 0, 1, 0);
        }

        this.layout(new int[]{2, 2, 2, 2}, width, height, false, true);
    }

    protected final void onStart() {
        this.setCursorPile(1);
        CardPile deck = this.piles[0];
        this.fillPile(deck, 1);

        int i;
        for(i = 0; i < 4; ++i) {
            int card;
            // Card codes (i << 4) + 1, that is 1, 17, 33 and 49, are taken out and pushed back on
            // top of the deck.
            deck.removeCard(card = (i << 4) + 1);
            deck.pushCard(card);
        }

        for(i = 5; i < 13; ++i) {
            CardPile pile;
            (pile = this.piles[i]).fixed = true;
        }

    }

    protected final void onFinish() {
        if (this.stock.count > 0) {
            this.dropCards();
        } else {
            // With the stock empty, only side piles can be picked up.
            if (this.cursorPile >= 5) {
                this.pickUp();
                return;
            }
        }

    }

    protected final void onBack() {
        if (!this.autoMoveToFree()) {
            this.onFinish();
        }
    }

    protected final void onMove(int dx, int dy) {
        if (this.moveCursor(dx, dy, 0)) {
            clampSelection();
        }

    }

    protected final void onPileSelect(int key) {
        if (key == 51 && this.cursorPile >= 5) {
            this.tryMoveTo(this.cursorPile, -1, 1, 4, true);
        }

    }

    private static void clampSelection() {
        CardPile pile = piles[cursorPile];
        // Restricts the selection to the top card: a four-card pile sets both the minimum and the
        // cursor to 3, and an empty pile gives 0.
        int last = pile.count;
        if (last > 0) {
            --last;
        }

        cursorMin = last;
        if (cursorIndex < cursorMin) {
            cursorIndex = cursorMin;
        } else if (cursorIndex > last) {
            cursorIndex = last;
        }

    }

    protected final void onPileChanged(int pile, boolean animate) {
        if (pile >= 1 && pile < 5) {
            this.selectPile(pile, true, true, animate);
        }

    }

    protected final void onRedraw() {
        clampSelection();
        this.updateAvailability(1, false, 5, 8, 1, 4);
    }

    protected final boolean canAutoMove() {
        return this.tryMoveAny(5, 8, 1, 4);
    }

    protected final int playTurn() {
        // The move log position is saved so that it can be restored after the trial run of
        // automatic moves if that run does not win.
        int savedLogPos = this.logPos;

        while(this.canAutoMove()) {
            this.settle();
        }

        // All 52 cards on piles 1..4 count as a win, returned as 5.
        if (this.hasCount(52, 1, 4)) {
            return 5;
        } else {
            this.logPos = savedLogPos;
            this.settle();

            // Returns 0 as soon as a side pile's top card shares a suit with a centre top card, or
            // another side pile is empty or isRankOneAbove(its top, this top) holds. If no such
            // case is found, 10 is returned.
            for(int i = 0; i < 8; ++i) {
                CardPile pile;
                if ((pile = this.piles[i + 5]).count > 0) {
                    int top = pile.topCard();

                    for(int j = 0; j < 4; ++j) {
                        if (isSameSuit(top, this.piles[j + 1].topCard())) {
                            return 0;
                        }
                    }

                    for(int j = 0; j < 8; ++j) {
                        if (i != j) {
                            CardPile other;
                            if ((other = this.piles[j + 5]).count == 0 || isRankOneAbove(other.topCard(), top)) {
                                return 0;
                            }
                        }
                    }
                }
            }

            return 10;
        }
    }
}
