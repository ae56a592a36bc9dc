/*
 * Cell-style game B: 4 foundations, 8 tableau columns.
 */
public final class CellGameB extends CardGame {
    private static final int[] steps = { 2, 4, 8, 13 };
    private static final int[] delays3 = { 10, 15, 15, 20 };

    public CellGameB() {
        super(11, Strings.getString(175), 176, 0x1000B, 125, 50, 4, steps, delays3, 13, 4, 5, -1, 0, 0);
    }

    /**
     * Columns 5–12 form two stacked groups with foundations 1–4 on row 2 between them. Example: i
     * = 3 gives row 1 and col 2, so pile 11 goes to (1, 2), pile 12 to (4, 2) and foundation 4 to
     * (2, 3).
     */
    @Override
    public final void focusCell(int cell, int mode) {
        int i;
        for (i = 0; i < 4; i++) {
            int row = i % 2;
            int col = i & 2;
            placeCard(5 + (i << 1), row, col, 2, 0, 6, 0);
            markPath(row, col, 2, 1);
            placeCard(5 + (i << 1) + 1, row + 3, col, 2, 0, 6, 0);
            markPath(row + 3, col, 2, 1);
            placeCard(1 + i, 2, i, 4, 0, 1, 0);
        }
        layoutPiles(new int[] { 2, 2, 2, 2 }, 2, mode, false, true);
    }

    /**
     * Each added value is (suit << 4) + 1; suit 2 gives 33. It is both registered with addCard and
     * pushed onto the deck.
     */
    @Override
    public final void drawBoard() {
        setCurrentPile(1);
        Card deck = CardGame.piles[0];
        fillDeck(deck, 1);
        /* rank 1 of each suit */
        for (int ace = 0; ace < 4; ace++) {
            int card0 = (ace << 4) + 1;
            deck.addCard(card0);
            deck.push(card0);
        }
        /* the tableau columns start locked */
        for (int col = 5; col < 13; col++) {
            CardGame.piles[col].locked = true;
        }
    }

    /**
     * flushHeld runs only with the cursor on a column.
     */
    @Override
    public final void onNoMove() {
        if (CardGame.heldPile.size > 0) {
            dropHeld();
            return;
        }
        if (CardGame.cursorPile >= 5) {
            flushHeld();
        }
    }

    @Override
    public final void onRetry() {
        if (autoDropFirst()) {
            return;
        }
        onNoMove();
    }

    @Override
    public final void pickPile(int pile, int worth) {
        if (moveCursor(pile, worth, 0)) {
            layoutCards();
        }
    }

    @Override
    public final void onAction(int key) {
        if (key == 51 && CardGame.cursorPile >= 5) {
            tryMoveTo(CardGame.cursorPile, -1, 1, 4, true);
            return;
        }
        if (GameScreen.persistDisabled && key == 48) {
        }
    }

    /**
     * maxDepth and the clamp both use the top index, so cursorDepth always ends on the top card.
     * With 5 cards both become 4; an empty pile gives 0.
     */
    private static void layoutCards() {
        int top = CardGame.piles[CardGame.cursorPile].size;
        if (top > 0) {
            top--;
        }
        CardGame.maxDepth = top;
        if (CardGame.cursorDepth < CardGame.maxDepth) {
            CardGame.cursorDepth = CardGame.maxDepth;
        } else if (CardGame.cursorDepth > top) {
            CardGame.cursorDepth = top;
        }
    }

    @Override
    public final void onPileSelected(int pile, boolean unused) {
        if (pile >= 1 && pile < 5) {
            announcePile(pile, true, true, unused);
        }
    }

    @Override
    public final void redraw() {
        layoutCards();
        updateDropTargets(1, false, 5, 8, 1, 4);
    }

    /**
     * undoIndex is saved so the automatic moves can be undone when they don't finish the game.
     */
    @Override
    public final int playRound() {
        int keptRng = CardGame.undoIndex;
        while (canAutoFinish()) {
            refreshView();
        }
        if (CardGame.hasEnoughCards(52, 1, 4)) {
            return 5;
        }
        /* rewind and check whether any column top can still be played */
        CardGame.undoIndex = keptRng;
        refreshView();
        // Returns 0 as soon as a column top could go to a foundation, into an empty column, or
        // onto a column whose top passes isRankNext. It returns 10 only when no top has such a
        // move.
        for (int y = 0; y < 8; y++) {
            Card pile = CardGame.piles[y + 5];
            if (pile.size > 0) {
                int topCard = pile.top();
                for (int base = 0; base < 4; base++) {
                    if (isSameSuitNext(topCard, CardGame.piles[base + 1].top())) {
                        return 0;
                    }
                }
                for (int m = 0; m < 8; m++) {
                    if (y == m) {
                        continue;
                    }
                    Card col = CardGame.piles[m + 5];
                    if (col.size == 0 || isRankNext(col.top(), topCard)) {
                        return 0;
                    }
                }
            }
        }
        return 10;
    }

    @Override
    public final boolean canAutoFinish() {
        // Only columns 5–12 feed foundations 1–4.
        return tryMoveRun(5, 8, 1, 4);
    }
}
