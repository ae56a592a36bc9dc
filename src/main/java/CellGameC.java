/*
 * Cell-style game C: a stock, a waste pile, 4 foundations and
 * 7 tableau columns.
 */
public final class CellGameC extends CardGame {
    private static final int[] steps = { 1, 3, 7, 13 };
    private static final int[] delays4 = { 10, 15, 15, 30 };
    /**
     * Set to 1 or 3 in drawBoard and passed with the stock size to GameUtil.pickCount.
     */
    private int mode;
    private boolean reverseOrder;
    /**
     * Set in focusCell from flag (0, 16). It changes the stock's placement and lets onSelect send
     * the waste back to the stock.
     */
    private boolean bonusEnabled2;

    public CellGameC() {
        super(0, Strings.getString(100), 101, 0x10000, 200, 100, 4, steps, delays4, 13, 2, 7, -1, 9362, 52428);
    }

    /**
     * Indices across the class are 0 stock, 1 waste, 2–5 foundations and 6–12 columns. Column f
     * gets f + 1 and f as its last two arguments.
     */
    @Override
    public final void focusCell(int cell, int mode2) {
        int f;
        bonusEnabled2 = GameScreen.hasFlag(0, 16);
        /* stock */
        placeCard(0, 0, 0, 5, bonusEnabled2 ? 2 : 0, 0, 0);
        /* waste */
        placeCard(1, 1, 0, 1, 0, 0, 0);
        /* foundations */
        for (f = 0; f < 4; f++) {
            placeCard(f + 2, 3 + f, 0, 4, 1, 0, 0);
        }
        /* tableau columns */
        for (f = 0; f < 7; f++) {
            placeCard(f + 6, f, 1, 2, 0, f + 1, f);
        }
        CardGame.piles[1].spacing = 3;
        layoutPiles(new int[] { -1, 12 }, 2, mode2, true, true);
    }

    @Override
    public final void drawBoard() {
        mode = GameScreen.hasFlag(0, 1) ? 1 : 3;
        reverseOrder = GameScreen.hasFlag(0, 2);
        setCurrentPile(6);
        fillDeck(CardGame.piles[0], 1);
    }

    /**
     * With stock cards left, it queues pickCount(mode, stockSize) moves from stock to waste. With
     * an empty stock it queues the whole waste back, but only under bonusEnabled2; otherwise
     * nothing changes. baseCount takes the waste size before redoStep is called.
     */
    public final void onSelect() {
        boolean changed = true;
        Card stock = CardGame.piles[0];
        Card waste = CardGame.piles[1];
        int stockSize = stock.size;
        int wasteSize = waste.size;
        if (stockSize > 0) {
            setCursorColor(250, 125);
            appendRepeatMoves(0, 1, GameUtil.pickCount(mode, stockSize), true);
        } else if (!bonusEnabled2 || wasteSize <= 0) {
            changed = false;
        } else {
            setCursorColor(250, 41);
            appendRepeatMoves(1, 0, wasteSize, true);
        }
        if (changed) {
            Card c = waste;
            waste.baseCount = waste.size;
            redoStep(true);
            GameUtil.playEffect(5);
        }
    }

    @Override
    public final void pickPile(int pile, int action) {
        // setPileCursor is called only when moveCursor reports a change.
        if (moveCursor(pile, action, 1)) {
            setPileCursor(2, true, 6, 7);
        }
    }

    @Override
    public final void onNoMove() {
        if (CardGame.heldPile.size > 0) {
            dropHeld();
            return;
        }
        // On the stock, this action draws cards instead of flushing.
        if (CardGame.cursorPile == 0) {
            onSelect();
        } else if (CardGame.cursorPile >= 1) {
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
    public final void onAction(int key) {
        // Key 51 works only from the waste or a column; on the stock or a foundation it does
        // nothing.
        if (key == 51 && CardGame.cursorPile != 0) {
            if (CardGame.cursorPile == 1 || CardGame.cursorPile >= 6) {
                tryMoveTo(CardGame.cursorPile, -1, 2, 4, true);
                return;
            }
            return;
        }
        if (!GameScreen.persistDisabled || key != 48) {
            return;
        }
        // Same three-round sweep as game A, but the sources are columns 6–12, then stock 0 and
        // waste 1.
        for (int f = 0; f < 4; f++) {
            Card fn = CardGame.piles[f + 2];
            int top = fn.top();
            for (int round = 0; round < 3; round++) {
                boolean moved = false;
                for (int col = 0; col < 9; col++) {
                    Card src;
                    int pos;
                    if (col < 7) {
                        src = CardGame.piles[col + 6];
                    } else {
                        src = CardGame.piles[col - 7];
                    }
                    if (src.size <= 0) {
                        continue;
                    }
                    for (pos = 0; pos < src.size; pos++) {
                        int card = src.cards[pos];
                        int rank = card & 15;
                        if (!(fn.size == 0 && rank == 1)) {
                            if (!isSameSuitNext(card, top)) {
                                continue;
                            }
                        }
                        for (int k = pos; k < src.size - 1; k++) {
                            src.swap(k, k + 1);
                        }
                        src.size--;
                        fn.push(card);
                        top = card;
                        moved = true;
                        // When pivot is positive and equals the new size, mark gets pivot − 1.
                        // Example: pivot 3 with size 4 drops to size 3, so mark(2) runs.
                        int row = src.pivot;
                        if (row > 0) {
                            if (row == src.size) {
                                src.mark(row - 1);
                            }
                        }
                        break;
                    }
                    if (moved) break;
                }
            }
        }
        resetMoveLog();
        CardGame.needsRedraw = true;
        redraw();
    }

    @Override
    public final void redraw() {
        // The cursor range and the drop targets cover columns 6–12 and foundations 2–5.
        setPileCursor(2, false, 6, 7);
        updateDropTargets(2, reverseOrder, 6, 7, 2, 4);
    }

    @Override
    public final void onPileSelected(int pile, boolean changed) {
        if (pile >= 2 && pile < 6) {
            announcePile(pile, true, true, changed);
        }
    }

    /* Draws from the stock when the waste pile is empty. */
    @Override
    public final boolean checkAutoFinish(boolean finish) {
        // A draw returns true at once; canAutoFinish is tried only when finish is true.
        if (CardGame.piles[1].size == 0 && CardGame.piles[0].size > 0) {
            onSelect();
            return true;
        }
        if (!finish) {
            return false;
        }
        return canAutoFinish();
    }

    @Override
    public final int playRound() {
        while (canAutoFinish()) {
            refreshView();
        }
        // Same win test as the other games, over foundations 2–5.
        if (CardGame.hasEnoughCards(52, 2, 4)) {
            return 5;
        }
        return 0;
    }

    @Override
    public final boolean canAutoFinish() {
        // Columns are tried before the waste; the stock is never a source here.
        if (tryMoveRun(6, 7, 2, 4)) {
            return true;
        }
        if (tryMoveRun(1, 1, 2, 4)) {
            return true;
        }
        return false;
    }
}
