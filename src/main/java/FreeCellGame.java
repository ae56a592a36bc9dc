/** FreeCell-style game.
 * <p/>Pile 1 holds the free cells, piles 2..5 are the foundations and piles 6..11 the tableau
 * columns. */
public final class FreeCellGame extends SolitaireGame {
    private static final int FOUNDATION_COUNT = 4;
    private static final int[] EMPTY_COLUMN_AWARDS = {1, 3, 7, 13};
    private static final int[] EMPTY_COLUMN_AWARD_DELAYS = {5, 10, 10, 15};
    /** Option read at start; when set, the cursor is reset instead of adjusted after a move. */
    private boolean autoMoveEnabled;
    /** Option read at start; when set, empty tableau columns accept only rank 13. */
    private boolean emptyNeedsKing;

    public FreeCellGame() {
        super(
                5,
                Resources.text(102),
                103,
                65599,
                1,
                1,
                6,
                600000,
                100,
                50,
                4,
                EMPTY_COLUMN_AWARDS, EMPTY_COLUMN_AWARD_DELAYS,
                12, 1, 2, 7, -1,
                56173, 57344);
    }

    @Override
    public void onPointer(int pileIndex, int relIndex) {
        // Pile 1 is laid out under a temporary flag value, which is replaced afterwards.
        grid[1][0] = 4096;
        setCardAt(1, 0, 0, 2, 0, 16, 0);
        for (int i = 0; i < 4; i++) setCardAt(i + 2, i + 3, 0, 4, 1, 0, 0);
        for (int i = 0; i < 6; i++) setCardAt(i + 6, i + 1, 1, 2, 0, 6, 0);
        layout(new int[] {0, 12}, pileIndex, relIndex, true, true);
        grid[1][0] = 1;
        // Pile 0 keeps 4096 after the layout.
        grid[0][0] = 4096;
    }

    @Override
    /** Reads the options, focuses pile 6 and deals from pile 0. */
    protected void onStart() {
        autoMoveEnabled = GameMenuScreen.hasFlag(5, 32);
        emptyNeedsKing = GameMenuScreen.hasFlag(5, 2);
        setCursorPile(6);
        CardPile deck = piles[0];
        fillPile(deck, 1);
    }

    @Override
    /** Moves the cursor; within the free cells, a move first jumps by the given direction. */
    protected void onMove(int delta, int pileIndex) {
        boolean cellMode = cursorPile == 1;
        if (moveCursor(delta, pileIndex, cellMode ? 2 : 0)) moveFromCell(true, cellMode ? pileIndex : 0);
    }

    private void moveFromCell(boolean changed, int delta) {
        if (cursorPile == 1) {
            cursorMin = 0;
            int count = piles[1].count;
            if (changed) {
                // -1 jumps to the last cell, 1 to the first, and any other value to the middle, so
                // three cells give index 1.
                switch (delta) {
                case -1:
                    cursorIndex = count - 1;
                    return;
                case 1:
                    cursorIndex = 0;
                    return;
                default:
                    cursorIndex = count / 2;
                    return;
                }
            }
            // With no cells filled this gives -1, which onFinish raises to 0 before taking a card.
            if (cursorIndex >= count) cursorIndex = count - 1;
            return;
        }
        if (autoMoveEnabled) {
            resetCursor();
        } else {
            adjustCursor(1, changed, 6, 6);
        }
    }

    @Override
    /** Drops the held cards on the focused pile, or picks cards up from it. */
    protected void onFinish() {
        if (stock.count > 0) {
            CardPile pile = piles[cursorPile];
            if (!pile.locked) {
                int count = stock.count;
                if (dragFrom != cursorPile) {
                    if (dragFrom == 1) {
                        // A card from a free cell is reinserted at its old slot dragIndex, so the
                        // move starts from that slot.
                        piles[dragFrom].setCard(dragIndex, stock.removeAt(0));
                        moveCards(dragFrom, dragIndex, cursorPile, 1);
                    } else {
                        // Other held cards go back on top of their source and move from there.
                        stock.moveTopTo(piles[dragFrom], count);
                        moveCards(dragFrom, -1, cursorPile, count);
                    }
                } else {
                    beginMove();
                }
                // After a drop all 12 piles unlock. A locked target leaves the cards held.
                for (int i = 0; i < 12; i++) piles[i].locked = false;
            }
            return;
        }
        CardPile pile = piles[cursorPile];
        if (cursorPile == 1) {
            if (pile.count > 0) {
                if (cursorIndex < 0) cursorIndex = 0;
                // Only one card is taken from the free cells, and dragFrom and dragIndex record
                // where it goes back.
                stock.pushCard(pile.removeAt(cursorIndex));
                dragFrom = cursorPile;
                dragIndex = cursorIndex;
                // Keeps the cursor on a remaining cell, or on 0 when the cells are empty.
                if (cursorIndex >= pile.count) cursorIndex = Screen.max(0, pile.count - 1);
                onRedraw();
                Screen.playSound(5);
                markDirty();
            }
            return;
        }
        pickUp();
    }

    @Override
    /** Hands the held cards to the first unlocked foundation or tableau pile, or finishes ordinarily. */
    protected void onBack() {
        if (stock.count > 0) {
            // i 0..3 maps to foundations 2..5 and i 4..9 to tableau piles 6..11, so foundations
            // are tried first; i 10 and 11 are skipped.
            for (int i = 0; i < 12; i++) {
                int pile;
                if (i < 4) pile = i + 2;
                else if (i >= 10) continue; // Only piles up to 11 exist.
                else pile = i - 4 + 6;
                if (piles[pile].locked || pile == dragFrom) continue;
                int count = stock.count;
                if (dragFrom == 1) {
                    piles[dragFrom].setCard(dragIndex, stock.removeAt(0));
                    moveCards(dragFrom, dragIndex, pile, 1);
                } else {
                    stock.moveTopTo(piles[dragFrom], count);
                    moveCards(dragFrom, -1, pile, count);
                }
                for (int j = 0; j < 12; j++) piles[j].locked = false;
                onRedraw();
                return;
            }
        }
        onFinish();
    }

    @Override
    protected void onPileSelect(int pileIndex) {
        // On event 51 try a move to the foundations, then keep the cursor inside the pile.
        int moved = 0;
        if (pileIndex == 51) {
            boolean cellMode = cursorPile == 1;
            if (tryMoveTo(cursorPile, cellMode ? cursorIndex : -1, 2, FOUNDATION_COUNT, true)) moved = 1;
        }
        // With three cards and the cursor at 2, two remain after a move and the cursor goes to 1.
        int count = piles[cursorPile].count - moved;
        if (cursorIndex >= count) cursorIndex = Screen.max(0, count - 1);
    }

    @Override
    /** Reacts to a change of one of the foundations. */
    protected void onPileChanged(int pile, boolean automatic) {
        if (pile >= 2 && pile < 6) selectPile(pile, true, true, automatic);
    }

    @Override
    /** Computes the legal free-cell, foundation and tableau drop targets for the held cards. */
    protected void onRedraw() {
        moveFromCell(/* changed= */ false, /* delta= */ 0);
        for (int pile = 0; pile < 12; pile++) {
            boolean allowed = false;
            CardPile target = piles[pile];
            if (stock.count == 0) {
                // With nothing held, only non-empty piles are selectable.
                allowed = target.count > 0;
            } else {
                // cards[0] is the lowest held card, the one that would land on the target.
                int card = stock.cards[0];
                int rank = card & 15;
                // The source pile always stays open, and piles 0 and 1 accept nothing else.
                if (dragFrom == pile)
                    allowed = true;
                else if (pile >= 6) {
                    // An empty column takes any rank unless the king option is set. A non-empty
                    // one is checked by isRankOneAbove against its top card.
                    if (target.count == 0)
                        allowed = !emptyNeedsKing || rank == 13;
                    else
                        allowed = isRankOneAbove(target.topCard(), card);
                } else if (pile >= 2)
                    allowed = target.count == 0 && rank == 1 || stock.count == 1 && isSameSuit(card, target.topCard());
            }
            piles[pile].locked = !allowed;
        }
    }

    private static void moveCards(int source, int index, int destination, int count) {
        startEffect();
        tickIdle();
        // A source index of -1 moves count cards from the top. Any other index moves the group at
        // that index, and count is not passed on.
        if (index != -1)
            pushGroup(source, destination, index, true);
        else
            pushMove(source, destination, count, true);
        undoOne();
    }

    @Override
    /** Applies automatic moves; returns 5 when all 52 cards are on the foundations, else 0. */
    protected int playTurn() {
        while (canAutoMove()) settle();
        return hasCount(52, 2, FOUNDATION_COUNT) ? 5 : 0;
    }

    @Override
    protected boolean canAutoMove() {
        return tryMoveAny(6, 6, 2, FOUNDATION_COUNT);
    }
}
