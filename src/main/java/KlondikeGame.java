/** Solitaire game dealt from a 52-card stock in pile 0; piles 2..8 form the lower row. */
public final class KlondikeGame extends SolitaireGame {
    /**
     * Handed to the base constructor next to AWARD_DELAYS; both arrays hold eight entries, paired
     * by position.
     */
    private static final int[] PENALTY_THRESHOLDS = {3, 5, 9, 13, 16, 18, 22, 26};
    private static final int[] AWARD_DELAYS = {10, 15, 15, 30, 10, 15, 15, 30};

    public KlondikeGame() {
        super(
                4,
                Resources.text(95),
                96,
                65598,
                1,
                1,
                6,
                600 * 1000,
                125,
                50,
                2,
                PENALTY_THRESHOLDS, AWARD_DELAYS, 9, 0,
                2, 7, -1,
                18724,
                6553);
    }

    @Override
    public void onPointer(int pileIndex, int relIndex) {
        setCardAt(0, 0, 0, 5, 0, 0, 0);
        setCardAt(1, 6, 0, 4, 0, 0, 0);
        // Each lower-row pile sits in its own column, so pile 2 goes in column 0 and pile 8 in
        // column 6.
        for (int column = 0; column < 7; column++)
            setCardAt(column + 2, column, 1, 2, 0, column + 1, column);
        layout(new int[] {-1, 12}, pileIndex, relIndex, true, true);
    }

    @Override
    protected void onStart() {
        setCursorPile(2);
        // With the option set, only two suits are dealt.
        int suitSlots = GameMenuScreen.hasFlag(4, 128) ? 2 : 4;
        // This local is pile 0, the deck, and hides the inherited stock field that holds the cards
        // being dragged.
        CardPile stock = piles[0];
        stock.clear();
        for (int rank = 1; rank <= 13; rank++)
            for (int suit = 0; suit < 4; suit++) stock.pushCard(((suit % suitSlots) << 4) + rank);
        stock.shuffle();
    }

    @Override
    protected void onAction() {
        // Hints and the sound happen only while the deck still has cards.
        if (piles[0].count > 0) {
            hintMoves(false, 0, 2, 7);
            Screen.playSound(5);
        }
    }

    @Override
    protected void onMove(int delta, int pileIndex) {
        if (moveCursor(delta, pileIndex, 1)) adjustCursor(3, true, 2, 7);
    }

    @Override
    protected void onFinish() {
        // Here stock means the held cards, so dropping them takes priority over dealing or picking
        // up.
        if (stock.count > 0) {
            dropCards();
        } else if (cursorPile == 0) {
            onAction();
        } else if (cursorPile >= 2) {
            pickUp();
        }
    }

    @Override
    protected void onBack() {
        // Prefer a pile whose top card matches the held card's suit bits, then any non-empty pile,
        // then any free pile.
        if (stock.count > 0) {
            int target = 0;
            // The 0x30 mask keeps only the suit bits of the encoding built in onStart.
            for (int pile = 1; pile < columnCount; pile++) if (!piles[pile].locked && pile != dragFrom && piles[pile].count > 0 && (piles[pile].topCard() & 0x30) == (stock.topCard() & 0x30)) {
                target = pile;
                break;
            }
            // A target of 0 means nothing was found, since pile 0 is never tried.
            if (target == 0) for (int pile = 1; pile < columnCount; pile++) if (!piles[pile].locked && pile != dragFrom && piles[pile].count > 0) {
                target = pile;
                break;
            }
            if (target == 0) for (int pile = 1; pile < columnCount; pile++) if (!piles[pile].locked && pile != dragFrom) {
                target = pile;
                break;
            }
            if (target > 0) {
                int count = stock.count;
                // The held cards go back to their source pile first, so moveRun moves them from
                // there to the target.
                stock.moveTopTo(piles[dragFrom], count);
                moveRun(dragFrom, target, count, false, true);
                // Clears the locks that onRedraw set for the drag.
                for (int pile = 0; pile < columnCount; pile++) piles[pile].locked = false;
                Screen.playSound(5);
                return;
            }
        }
        onFinish();
    }

    @Override
    protected void onPileSelect(int pileIndex) {
    }

    @Override
    protected void onPileChanged(int pile, boolean movedToHome) {
        // Only the lower-row piles 2..8 are scanned.
        if (pile >= 2 && pile < 9) scanRuns(pile, 1);
    }

    @Override
    protected void onRedraw() {
        adjustCursor(3, false, 2, 7);
        updateAvailability(1, false, 2, 7, 0, 0);
        // Pile 1 accepts only a held run of at least 13 cards; with 12 held it stays locked.
        piles[1].locked = stock.count < 13;
    }

    @Override
    protected boolean onAutoCheck(boolean manual) {
        return canAutoMove();
    }

    @Override
    protected boolean canAutoMove() {
        return tryCompleteSuit(2, 7, 1);
    }

    @Override
    protected int playTurn() {
        while (canAutoMove()) settle();
        // Outcome 5 is reported only when hasCount finds 52 cards on pile 1; otherwise the turn
        // returns 0.
        return hasCount(52, 1, 1) ? 5 : 0;
    }
}
