/** Spider-style game.
 * <p/>Pile 0 is the stock and pile 1 the cards dealt from it; piles 2..8 form the top row and
 * piles 9..36 four rows of seven columns below it. */
public final class SpiderGame extends SolitaireGame {
    private static final int[] SUIT_COMPLETIONS = {2, 4, 8, 12};
    private static final int[] SUIT_COMPLETION_AWARD_DELAYS = {10, 15, 15, 20};
    /** Empty pile waiting to be filled from the row below it, or {@code -1}. */
    private int pendingSource;
    /** Option that lets pile 1 be turned back into the stock once the stock is empty. */
    private boolean drawThree;

    public SpiderGame() {
        super(
                10,
                Resources.text(135),
                136,
                65604,
                1, 2, 6, 900000,
                125,
                50, 7,
                SUIT_COMPLETIONS, SUIT_COMPLETION_AWARD_DELAYS, 37, 0, 5, 8,
                -1,
                0, 0);
    }

    @Override
    /** Lays out the stock, the dealt pile, the top row and the four lower rows. */
    public void onPointer(int pileIndex, int relIndex) {
        drawThree = GameMenuScreen.hasFlag(10, 16);
        setCardAt(0, 0, 2, 5, drawThree ? 2 : 0, 0, 0);
        fillRow(0, 2, 0, 2);
        setCardAt(1, 0, 4, 4, 0, 0, 0);
        fillRow(0, 4, 0, 1);
        for (int i = 0; i < 7; i++) setCardAt(i + 2, i + 1, 0, 4, 0, 1, 0);
        for (int i = 0; i < 7 * 4; i++) setCardAt(i + 9, 1 + i % 7, 1 + i / 7, 4, 0, 1, 0);
        layout(new int[] {0, 0, 0, 0, 0}, pileIndex, relIndex, true, true);
    }

    @Override
    /** Builds the 84-card stock: seven shuffled runs of ranks 1..11 with seven rank-12 cards on top. */
    protected void onStart() {
        pendingSource = -1;
        // Pile 19 is the middle pile of the second lower row.
        setCursorPile(19);
        CardPile deck = piles[0];
        deck.clear();
        for (int i = 0; i < 7; i++) {
            // The suit is i & 3, so suits 0..2 get two runs and suit 3 one, giving 77 cards; 7
            // more make 84.
            for (int rank = 1; rank <= 11; rank++) deck.pushCard((i & 3) << 4 | rank);
        }
        deck.shuffle();
        // Pushed after the shuffle, the rank-12 cards sit on top of the stock in fixed suit order
        // 0, 1, 2, 3, 0, 1, 2.
        for (int i = 0; i < 7; i++) deck.pushCard((i & 3) << 4 | 12);
    }

    @Override
    protected void onMove(int delta, int pileIndex) {
        if (moveCursor(delta, pileIndex, 1)) resetCursor();
    }

    @Override
    /** Drops the held cards, deals, picks up, or fills the pending empty pile from the focused one. */
    protected void onFinish() {
        if (stock.count > 0) {
            dropCards();
            // A drop also cancels a pending fill.
            pendingSource = -1;
            return;
        }
        if (cursorPile == 0) {
            onAction();
        } else if (cursorPile == 1) {
            pickUp();
        } else if (cursorPile >= 9) {
            if (pendingSource < 0) {
                pickUp();
            } else {
                CardPile pile = piles[cursorPile];
                if (pile.count > 0) {
                    // The focused pile's top card fills the waiting pile.
                    moveRun(cursorPile, pendingSource, 1, true, true);
                    Screen.playSound(5);
                }
            }
        }
    }

    @Override
    protected void onBack() {
        if (!autoMoveToFree()) onFinish();
    }

    @Override
    /** On event 51, moves from pile 1 or piles 9..15 to the top row. */
    protected void onPileSelect(int pileIndex) {
        if (pileIndex != 51) return;
        if (cursorPile == 1) {
            tryMoveTo(cursorPile, -1, 2, 7, false);
        } else if (cursorPile >= 9 && cursorPile < 16) {
            tryMoveTo(cursorPile, -1, 2, 7, false);
        }
    }

    @Override
    /** Deals one card to pile 1; with the option set, an empty stock is refilled from pile 1. */
    protected void onAction() {
        // No card is dealt while a pile waits to be filled.
        if (pendingSource < 0) {
            CardPile stock = piles[0];
            if (stock.count > 0) {
                moveRun(0, 1, 1, true, true);
                Screen.playSound(5);
            } else if (drawThree) {
                CardPile saved = piles[1];
                if (saved.count > 0) {
                    pushEndMarker(250, 41);
                    pushRepeat(1, 0, saved.count);
                    undoOne();
                    Screen.playSound(5);
                }
            }
        }
    }

    @Override
    protected void onPileChanged(int pile, boolean automatic) {
        if (pile >= 2 && pile < 9) selectPile(pile, true, false, automatic);
    }

    @Override
    /** Marks the piles that may take the held cards; with nothing held, handles the first empty lower pile. */
    protected void onRedraw() {
        resetCursor();
        if (stock.count > 0) {
            int card = stock.cards[0];
            boolean singleDrag = dragFrom == 1;
            // Java division truncates toward zero, so dragFrom 3..15 gives 0 here and piles 0..2
            // give -1. Lower rows give 0..3 for piles 9..36.
            int grabbedColumn = (dragFrom - 9) / 7;
            for (int i = 0; i < piles.length; i++) {
                boolean allowed = false;
                CardPile root = piles[i];
                int bottom = root.topCard();
                int column = (i - 9) / 7;
                if (dragFrom == i) allowed = true;
                else if (i >= 9) {
                    // A lower pile takes cards from the row directly below it, or a single card
                    // from pile 1 onto row 3. The pile must be non-empty.
                    if (grabbedColumn == column + 1 || singleDrag && column == 3) allowed = root.count > 0 && isRankOneAbove(card, bottom);
                } else if (i >= 2) {
                    // The top row takes cards from pile 1 or from any pile whose row index is 0,
                    // checked by isSameSuit against its top card.
                    allowed = (singleDrag || grabbedColumn == 0) && isSameSuit(bottom, card);
                }
                piles[i].locked = !allowed;
            }
        } else {
            if (!isBusy()) {
                pendingSource = -1;
                // Find the first empty lower pile, row by row.
                scan:
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 7; j++) {
                        int pile = i * 7 + j + 9;
                        if (piles[pile].count == 0) {
                            if (i == 3) {
                                // The last row is filled from pile 1, else from the stock.
                                if (piles[1].count > 0)
                                    moveAndReveal(1, pile, 1, true);
                                else if (piles[0].count > 0)
                                    moveAndReveal(0, pile, 1, true);
                            } else {
                                // Other rows wait to be filled from a non-empty pile of the next row.
                                for (int k = 0; k < 7; k++) {
                                    // pendingSource is set only when the next row holds a card;
                                    // otherwise the empty pile is left as it is.
                                    if (piles[(i + 1) * 7 + k + 9].count > 0) {
                                        pendingSource = pile;
                                        // Focus goes to the middle pile of that row.
                                        setCursorPile((i + 1) * 7 + 9 + 3);
                                        break;
                                    }
                                }
                            }
                            // Only the first empty lower pile is handled per redraw.
                            break scan;
                        }
                    }
                }
            }
            // While a pile waits to be filled, only the row below it stays selectable.
            for (int i = 0; i < piles.length; i++) {
                // A pending pile 12 in row 0 leaves only piles 16..22 unlocked. With none pending,
                // every pile is open.
                piles[i].locked = pendingSource >= 0 && (i - 9) / 7 != (pendingSource - 9) / 7 + 1;
            }
        }
    }

    @Override
    /** Deals a card when pile 1 is empty and the stock is not. */
    protected boolean onAutoCheck(boolean automatic) {
        if (piles[1].count == 0 && piles[0].count > 0) {
            onAction();
            return true;
        }
        return false;
    }

    @Override
    /** Applies automatic moves; returns 5 for a win, 10 when the stock is empty and no move is found, else 0. */
    protected int playTurn() {
        int start = logPos;
        while (canAutoMove()) settle();
        // 84 cards on piles 2..8 count as a win.
        if (hasCount(84, 2, 7)) return 5;

        // logPos is set back to its value before the automatic moves.
        logPos = start;
        settle();
        // A loss is judged only with an empty stock.
        if (piles[0].count == 0) {
            boolean lost = true;
            for (int i = 0; i < 28 && lost; i++) {
                CardPile pile = piles[i + 9];
                // Pile i + 9 lies in lower row i / 7, which is column i / 7 + 1, so the check
                // looks at the row above it: pile 20 checks piles 9..15.
                if (pile.count > 0 && hasRunBelow(pile.topCard(), i / 7)) lost = false;
            }
            if (lost) {
                CardPile dealt = piles[1];
                if (dealt.count > 0) {
                    int card = dealt.topCard();
                    for (int i = 0; i < 7; i++) {
                        // Pile 1's top card is checked against the top row and the last lower row.
                        if (hasRunBelow(card, 0) || hasRunBelow(card, 4)) {
                            lost = false;
                            break;
                        }
                    }
                }
            }
            return lost ? 10 : 0;
        }
        return 0;
    }

    private static boolean hasRunBelow(int card, int column) {
        int rank = card & 15;
        int suit = card >> 4;
        // The top row needs the same suit one rank higher, and lower rows need one rank lower in
        // any suit. An empty pile always counts.
        boolean acceptsSameSuit = column == 0;
        int destination = acceptsSameSuit ? rank + 1 : rank - 1;
        // Column c covers piles 7c + 2 to 7c + 8. Column 0 is the top row and 1..4 are the lower
        // rows, e.g. 4 gives piles 30..36.
        int first = column * 7;
        boolean acceptsAny = false;
        for (int i = 0; i < 7; i++) {
            int pile = first + i + 2, bottom = piles[pile].topCard();
            int bottomRank = bottom & 15;
            int bottomSuit = bottom >> 4;
            acceptsAny |= piles[pile].count == 0 || destination == bottomRank && (!acceptsSameSuit || suit == bottomSuit);
        }
        return acceptsAny;
    }
}
