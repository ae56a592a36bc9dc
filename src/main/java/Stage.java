/**
 * Sets up a CardGame layout with pile 0 filled by fillDeck, pile 1 as the reference pile, and
 * piles 2 to 8 as seven further piles. The top card of one of those seven piles can be played with
 * playDrop when its low four bits differ by exactly one from pile 1's top. Pile 1's card count is
 * checked against the break and reward tables after each selection of pile 1.
 */
public final class Stage extends CardGame
{
    /**
     * _gameBreaks[i] pairs with _gameRewards[i]; for example, 30 pairs with 15. Both tables are
     * passed to the CardGame constructor.
     */
    private static final int[] _gameBreaks;
    private static final int[] _gameRewards;
    
    static {
        _gameBreaks = new int[] { 10, 20, 30, 40, 50 };
        _gameRewards = new int[] { 10, 15, 15, 20, 30 };
    }
    
    public Stage() {
        super(8, Strings.getString(153), 154, 65544, 700, 200, 1, Stage._gameBreaks, Stage._gameRewards, 9, 2, 7, -1, 9362, 58982);
    }
    
    @Override
    public final void focusCell(final int n, final int n2) {
        this.placeCard(0, 0, 0, 5, 0, 0, 0);
        this.placeCard(1, 1, 0, 4, 1, 1, 0);
        // Places the seven piles 2 to 8, one per loop step.
        for (int i = 0; i < 7; ++i) {
            this.placeCard(i + 2, i, 1, 2, 0, 5, 0);
        }
        this.layoutPiles(new int[] { -1, 6 }, 2, n2, true, true);
    }
    
    @Override
    public final void drawBoard() {
        this.setCurrentPile(5);
        fillDeck(CardGame.piles[0], 1);
    }
    
    @Override
    public final void pickPile(final int n, final int n2) {
        if (this.moveCursor(n, n2, 1)) {
            this.resetCursor();
        }
    }
    
    @Override
    public final void onNoMove() {
        // Priority order: cards being held are dropped first; otherwise the cursor on pile 0 acts
        // as onSelect; otherwise a pile from 2 up is played only when its top is adjacent to pile
        // 1.
        if (CardGame.heldPile.cardCount > 0) {
            this.dropHeld();
        }
        else if (CardGame.cursorPile == 0) {
            this.onSelect();
        }
        else if (CardGame.cursorPile >= 2 && isAdjacent(CardGame.cursorPile)) {
            playDrop(CardGame.cursorPile, 1, 1, true, true);
            GameUtil.playSound(5);
        }
    }
    
    @Override
    public final void onAction(final int n) {
        // Action 51 on one of the seven piles repeats the no-move behaviour. When
        // GameScreen.persistDisabled is set, action 48 plays any non-empty pile from 2 up without
        // the adjacency check.
        if (n == 51 && CardGame.cursorPile >= 2) {
            this.onNoMove();
        }
        if (GameScreen.persistDisabled && n == 48) {
            if (CardGame.cursorPile >= 2 && CardGame.piles[CardGame.cursorPile].cardCount > 0) {
                playDrop(CardGame.cursorPile, 1, 1, true, true);
            }
            return;
        }
    }
    
    @Override
    public final void onSelect() {
        if (CardGame.piles[0].cardCount > 0) {
            playDrop(0, 1, 1, true, true);
            GameUtil.playSound(5);
        }
    }
    
    @Override
    public final void onPileSelected(final int n, final boolean b) {
        if (n == 1) {
            final int claimSlot;
            // claimSlot returns a negative value when no reward applies; otherwise its index
            // selects the matching threshold for the message text and the reward amount.
            if ((claimSlot = this.claimSlot(CardGame.piles[1].cardCount, 0)) >= 0) {
                final int n2 = this.thresholds[claimSlot];
                this.addMessage(Strings.format(CardGame.messages[1], new String[] { Integer.toString(n2) }), this.rewards[claimSlot], 1);
            }
        }
    }
    
    @Override
    public final void redraw() {
        this.resetCursor();
    }
    
    /**
     * Compares the low four bits of the two top cards. For example, values 5 and 6, or 5 and 4,
     * are adjacent, but 5 and 5 are not; there is no wrap-around, so 1 and 13 are not adjacent. An
     * empty pile is never adjacent.
     */
    private static boolean isAdjacent(final int n) {
        if (CardGame.piles[n].cardCount == 0) {
            return false;
        }
        final int n2 = 0xF & CardGame.piles[n].topCard();
        final int n3 = 0xF & CardGame.piles[1].topCard();
        return n2 == n3 - 1 || n2 == n3 + 1;
    }
    
    /**
     * Returns 0 while a move remains. Returns 10 when cards are left in piles 2 to 8 but pile 0 is
     * empty and no top is adjacent. Returns 5 when all seven piles are empty, after first moving
     * any cards left in pile 0 with playDrop.
     */
    @Override
    public final int playRound() {
        for (int i = 0; i < 7; ++i) {
            if (CardGame.piles[2 + i].cardCount > 0) {
                if (CardGame.piles[0].cardCount != 0) {
                    return 0;
                }
                for (int j = 0; j < 7; ++j) {
                    if (isAdjacent(2 + j)) {
                        return 0;
                    }
                }
                return 10;
            }
        }
        if (CardGame.piles[0].cardCount > 0) {
            playDrop(0, 1, CardGame.piles[0].cardCount, true, false);
        }
        return 5;
    }
}
