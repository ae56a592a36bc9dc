/*
 * Cell-style game A: 4 free cells, 4 foundations, 8 tableau columns.
 */
public final class CellGameA extends CardGame {
    /**
     * Passed with delays2 to the CardGame constructor, four entries each.
     */
    private static final int[] steps = { 1, 3, 7, 13 };
    private static final int[] delays2 = { 10, 15, 15, 30 };
    /**
     * Read in drawBoard. When set, layoutCards lets a run up to 13 cards long be selected instead
     * of the limit computed from free space.
     */
    private boolean autoDropEnabled;

    public CellGameA() {
        super(1, Strings.getString(107), 108, 0x10001, 75, 25, 4, steps, delays2, 17, 2, 8, -1, 0, 0);
    }

    /**
     * Piles 13–16 go on the first row at positions 0–3 and piles 1–4 at 4–7. The eight columns
     * 5–12 go on the second row. Columns 5–8 get 7 as the sixth argument and columns 9–12 get 6.
     */
    @Override
    public final void focusCell(int cell, int mode) {
        int i;
        for (i = 0; i < 4; i++) {
            placeCard(i + 13, i, 0, 4, 0, 0, 0);
        }
        for (i = 0; i < 4; i++) {
            placeCard(i + 1, i + 4, 0, 4, 1, 0, 0);
        }
        for (i = 0; i < 8; i++) {
            placeCard(i + 5, i, 1, 2, 0, i <= 3 ? 7 : 6, 0);
        }
        layoutPiles(new int[] { -1, 12 }, 2, mode, true, true);
    }

    /**
     * Reads the flag once per deal, then puts the cursor on pile 9 and fills deck pile 0.
     */
    @Override
    public final void drawBoard() {
        autoDropEnabled = GameScreen.hasFlag(1, 4);
        CardGame.lastFromPile = -1;
        setCurrentPile(9);
        fillDeck(CardGame.piles[0], 1);
    }

    /**
     * layoutCards runs only when moveCursor reports a change.
     */
    @Override
    public final void pickPile(int pile, int action) {
        if (moveCursor(pile, action, 1)) {
            layoutCards();
        }
    }

    @Override
    public final void onNoMove() {
        if (CardGame.heldPile.size > 0) {
            dropHeld();
            return;
        }
        flushHeld();
    }

    /**
     * autoDropFirst gets the first chance; onNoMove runs only when it returns false.
     */
    @Override
    public final void onRetry() {
        if (autoDropFirst()) {
            return;
        }
        onNoMove();
    }

    /**
     * Key 51 applies to any pile from 5 up, so both columns and cells 13–16 can send a card to
     * foundations 1–4.
     */
    @Override
    public final void onAction(int key) {
        if (key == 51 && CardGame.cursorPile >= 5) {
            tryMoveTo(CardGame.cursorPile, -1, 1, 4, true);
            return;
        }
        if (!GameScreen.persistDisabled || key != 48) {
            return;
        }
        // For each foundation, three rounds each move at most one card, so a press moves at most
        // twelve. Sources are columns 5–12, then cells 13–16, and the card may sit at any depth.
        for (int f = 0; f < 4; f++) {
            Card fn = CardGame.piles[f + 1];
            int top = fn.top();
            for (int round = 0; round < 3; round++) {
                boolean moved = false;
                for (int col = 0; col < 12; col++) {
                    Card src;
                    int pos;
                    if (col < 8) {
                        src = CardGame.piles[col + 5];
                    } else {
                        src = CardGame.piles[(col - 8) + 13];
                    }
                    if (src.size <= 0) {
                        continue;
                    }
                    for (pos = 0; pos < src.size; pos++) {
                        int card = src.cards[pos];
                        int rank = card & 15;
                        // An ace passes only onto an empty foundation. Every other card must pass
                        // isSameSuitNext against top, which follows each move.
                        if (!(fn.size == 0 && rank == 1)) {
                            if (!isSameSuitNext(card, top)) {
                                continue;
                            }
                        }
                        // Bubbling the card to the end keeps the rest in order before size
                        // shrinks: removing A from [A, B, C] leaves [B, C].
                        for (int k = pos; k < src.size - 1; k++) {
                            src.swap(k, k + 1);
                        }
                        src.size--;
                        fn.push(card);
                        top = card;
                        moved = true;
                        break;
                    }
                    if (moved) {
                        break;
                    }
                }
            }
        }
        resetMoveLog();
        CardGame.needsRedraw = true;
        redraw();
    }

    /**
     * Finds maxDepth, the deepest index the cursor may reach. With nothing held and the cursor on
     * a column or cell, it climbs while isOppositeColorNext links each pair and the run stays
     * under limit; otherwise only the top card counts.
     */
    private void layoutCards() {
        int limit;
        CardGame.cursorDepth = CardGame.piles[CardGame.cursorPile].size;
        if (CardGame.cursorDepth > 0) {
            CardGame.cursorDepth--;
        }
        if (CardGame.heldPile.size == 0 && CardGame.cursorPile >= 5) {
            Card pile = CardGame.piles[CardGame.cursorPile];
            if (autoDropEnabled) {
                limit = 13;
            } else {
                int freeCells = 0, openCols = 0, idx;
                for (idx = 0; idx < 4; idx++) {
                    if (CardGame.piles[idx + 13].size == 0) {
                        freeCells++;
                    }
                }
                for (idx = 0; idx < 8; idx++) {
                    if (CardGame.piles[idx + 5].size == 0) {
                        openCols++;
                    }
                }
                if (openCols > 0) {
                    openCols--;
                }
                // Example: 2 empty cells and 3 empty columns give (2 + 1) × 2^2 = 12. With no
                // empty cells and no empty columns the limit is 1.
                limit = (freeCells + 1) * (1 << openCols);
            }
            int runLength = pile.size - CardGame.cursorDepth;
            while (CardGame.cursorDepth > 0 && runLength < limit) {
                if (!isOppositeColorNext(pile.cards[CardGame.cursorDepth - 1], pile.cards[CardGame.cursorDepth])) {
                    break;
                }
                CardGame.cursorDepth--;
                runLength++;
            }
        }
        CardGame.maxDepth = CardGame.cursorDepth;
        // While pendingShiftY is set the cursor stays at maxDepth. Otherwise it returns to the top
        // card, index size − 1, or 0 when the pile is empty.
        if (CardGame.pendingShiftY >= 0) {
            return;
        }
        CardGame.cursorDepth = CardGame.piles[CardGame.cursorPile].size;
        if (CardGame.cursorDepth > 0) {
            CardGame.cursorDepth--;
        }
    }

    @Override
    public final void onPileSelected(int pile, boolean changed) {
        if (pile >= 1 && pile < 5) {
            announcePile(pile, true, true, changed);
        }
    }

    /**
     * With nothing held, enabled just mirrors emptiness. While holding, enabled is cleared on
     * piles that take the held cards and set on the rest.
     */
    @Override
    public final void redraw() {
        layoutCards();
        if (CardGame.heldPile.size == 0) {
            for (int i = 0; i < CardGame.piles.length; i++) {
                CardGame.piles[i].enabled = CardGame.piles[i].size == 0;
            }
            return;
        }
        int held = CardGame.heldPile.top();
        int suit = (held & 48) >> 4;
        int rank = held & 15;
        // A cell takes only a single held card, and only when it is empty.
        for (int c = 13; c < 17; c++) {
            if (CardGame.heldPile.size != 1 || CardGame.piles[c].size != 0) {
                CardGame.piles[c].enabled = true;
            } else {
                CardGame.piles[c].enabled = false;
            }
        }
        // Example: a foundation topped by 0x25 (suit 2, rank 5) takes a lone held 0x26.
        for (int f2 = 1; f2 < 5; f2++) {
            int ptop = CardGame.piles[f2].top();
            int sx = (ptop & 48) >> 4;
            if (CardGame.heldPile.size != 1) {
                CardGame.piles[f2].enabled = true;
            } else if (rank == 1 && CardGame.piles[f2].size == 0) {
                CardGame.piles[f2].enabled = false;
            } else if (CardGame.piles[f2].size > 0 && suit == sx && rank == (ptop & 15) + 1) {
                CardGame.piles[f2].enabled = false;
            } else {
                CardGame.piles[f2].enabled = true;
            }
        }
        // Empty columns and the cursor's column are always cleared. Any other column is cleared
        // when isOppositeColorNext accepts its top and the bottom held card, cards[0].
        for (int col2 = 5; col2 < 13; col2++) {
            if (col2 != CardGame.cursorPile && CardGame.piles[col2].size != 0) {
                if (CardGame.piles[col2].size > 0
                        && isOppositeColorNext(CardGame.piles[col2].top(), CardGame.heldPile.cards[0])) {
                    CardGame.piles[col2].enabled = false;
                } else {
                    CardGame.piles[col2].enabled = true;
                }
            } else {
                CardGame.piles[col2].enabled = false;
            }
        }
    }

    /**
     * Each canAutoFinish call makes one move, so the view refreshes after every move. It returns 5
     * when hasEnoughCards(52, 1, 4) holds, otherwise 0.
     */
    @Override
    public final int playRound() {
        while (canAutoFinish()) {
            refreshView();
        }
        if (CardGame.hasEnoughCards(52, 1, 4)) {
            return 5;
        }
        return 0;
    }

    /**
     * Columns are tried before cells, and the first success ends the call.
     */
    @Override
    public final boolean canAutoFinish() {
        if (tryMoveRun(5, 8, 1, 4)) {
            return true;
        }
        if (tryMoveRun(13, 4, 1, 4)) {
            return true;
        }
        return false;
    }
}
