/**
 * Configures one solitaire game on SolitaireGame: pile 0 is the stock, pile 1 the waste, piles 2
 * to 5 the foundations and piles 6 to 12 seven columns. The base class drives it through hooks for
 * layout, start, input, redraw and automatic play. A deal moves one or three cards to the waste
 * depending on a menu flag, and another flag allows turning the waste back over. The game is won
 * when all 52 cards are on piles 2 to 5.
 */
public final class StageOne extends SolitaireGame {
    private static final int[] foundationThresholds = new int[]{1, 3, 7, 13};
    private static final int[] foundationValues = new int[]{10, 15, 15, 30};
    private int deckMode;
    private boolean cheeseMode;
    private boolean cheeseActive;

    public StageOne() {
        super(0, Resources.text(68), 69, 65594, 1, 1, 4, 600000, 200, 100, 4, foundationThresholds, foundationValues, 13, 0, 2, 7, -1, 9362, 52428);
    }

    public final void onPointer(int width, int height) {
        // Flag 16 both changes pile 0's setup and allows onAction to recycle the waste.
        this.cheeseMode = GameMenuScreen.hasFlag(0, 16);
        this.setCardAt(0, 0, 0, 5, this.cheeseMode ? 2 : 0, 0, 0);
        this.setCardAt(1, 1, 0, 1, 0, 0, 0);

        int i;
        for(i = 0; i < 4; ++i) {
            // Piles 2..5 take positions 3..6 of row 0, and columns 6..12 take positions 0..6 of
            // row 1.
            this.setCardAt(i + 2, i + 3, 0, 4, 1, 0, 0);
        }

        for(i = 0; i < 7; ++i) {
            this.setCardAt(i + 6, i, 1, 2, 0, i + 1, i);
        }

        CardPile waste = this.piles[1];
        // The waste's visible window is three cards.
        waste.visibleWindow = 3;
        this.layout(new int[]{-1, 12}, width, height, true, true);
    }

    protected final void onStart() {
        // deckMode is the number of cards one deal moves: 1 with flag 1 set, otherwise 3.
        this.deckMode = GameMenuScreen.hasFlag(0, 1) ? 1 : 3;
        this.cheeseActive = GameMenuScreen.hasFlag(0, 2);
        this.setCursorPile(6);
        this.fillPile(this.piles[0], 1);
    }

    // Deals from the stock, or turns the waste back over when that is allowed
    protected final void onAction() {
        CardPile deck = this.piles[0];
        CardPile waste = this.piles[1];
        int deckCount = deck.count;
        int wasteCount = waste.count;
        if (deckCount > 0) {
            this.pushEndMarker(250, 125);
            // Deals min(deckMode, stock size) cards, so mode 3 with a two-card stock deals two.
            this.pushRepeat(0, 1, Screen.min(this.deckMode, deckCount));
        } else {
            // With an empty stock, the waste goes back only when recycling is on and it holds
            // cards; otherwise the action does nothing.
            if (!this.cheeseMode || wasteCount <= 0) return;
            this.pushEndMarker(250, 41);
            this.pushRepeatN(1, 0, wasteCount, true);
        }

        waste.firstVisible = waste.count;
        this.undoOne();
        Screen.playSound(5);
    }

    protected final void onMove(int dx, int dy) {
        if (this.moveCursor(dx, dy, 1)) {
            this.adjustCursor(2, true, 6, 7);
        }
    }

    protected final void onFinish() {
        if (this.stock.count > 0) {
            this.dropCards();
        } else if (this.cursorPile == 0) {
            this.onAction();
        } else if (this.cursorPile >= 1) {
            this.pickUp();
        }
    }

    protected final void onBack() {
        if (!this.autoMoveToFree()) {
            this.onFinish();
        }
    }

    protected final void onPileSelect(int key) {
        if (key == 51) {
            // Key 51 tries to send the card under the cursor from the waste or a column to piles
            // 2..5.
            if (this.cursorPile != 0 && (this.cursorPile == 1 || this.cursorPile >= 6)) {
                this.tryMoveTo(this.cursorPile, -1, 2, 4, true);
            }

        }
    }

    protected final void onRedraw() {
        this.adjustCursor(2, false, 6, 7);
        this.updateAvailability(2, this.cheeseActive, 6, 7, 2, 4);
    }

    protected final void onPileChanged(int pile, boolean animate) {
        if (pile >= 2 && pile < 6) {
            this.selectPile(pile, true, true, animate);
        }

    }

    protected final boolean onAutoCheck(boolean checkMoves) {
        CardPile waste = this.piles[1];
        CardPile deck = this.piles[0];
        // An empty waste is refilled automatically while the stock still has cards.
        if (waste.count == 0 && deck.count > 0) {
            this.onAction();
            return true;
        } else {
            return !checkMoves ? false : this.canAutoMove();
        }
    }

    protected final int playTurn() {
        // Plays automatic moves until none is left, then returns 5 if all 52 cards are on piles
        // 2..5 and 0 otherwise.
        while(this.canAutoMove()) {
            this.settle();
        }

        return this.hasCount(52, 2, 4) ? 5 : 0;
    }

    protected final boolean canAutoMove() {
        // Columns are tried before the waste.
        return this.tryMoveAny(6, 7, 2, 4) || this.tryMoveAny(1, 1, 2, 4);
    }
}
