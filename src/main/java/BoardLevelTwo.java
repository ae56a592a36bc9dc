/**
 * Runs a card game on nine piles: pile 0 is the stock, pile 1 takes complete runs, and piles 2–8
 * are the seven play piles. drawBoard builds and shuffles a 52-card deck of ranks 1–13 in four
 * suits, or in two when the GameScreen flag (4, 128) is set. Each card is stored as its suit
 * shifted left four bits plus its rank. Selecting the stock deals a row onto the play piles. Drops
 * go through autoPlay, and onRetry sends held cards to the best other pile. canAutoFinish calls
 * removeFullRun, and playRound repeats it and returns 5 once hasEnoughCards(52, 1, 1) holds.
 */
public final class BoardLevelTwo extends CardGame {
    private static final int[] STACK_SPACINGS = { 3, 5, 9, 13, 16, 18, 22, 26 };

    private static final int[] STACK_OFFSETS = { 10, 15, 15, 30, 10, 15, 15, 30 };

    public BoardLevelTwo() {
        super(4, Resources.getString(127), 128, 65540, 125,
                50, 2, STACK_SPACINGS, STACK_OFFSETS, 9, 2, 7, -1, 18724,
                6553);
    }

    public final void focusCell(int x, int y) {
        placeCard(0, 0, 0, 5, 0, 0, 0);
        placeCard(1, 6, 0, 4, 0, 0, 0);
        for (int i = 0; i < 7; i++) {
            placeCard(i + 2, i, 1, 2, 0, i + 1, i);
        }
        layoutPiles(new int[] { -1, 12 }, 2, y, true, true);
    }

    public final void drawBoard() {
        // The cursor starts on pile 2, the first play pile.
        setCurrentPile(2);
        boolean twoSuits = GameScreen.hasFlag(4, 128);
        int suitCount = twoSuits ? 2 : 4;
        Card deck = piles[0];
        deck.clear();
        for (int r = 1; r <= 13; r++) {
            for (int j = 0; j < 4; j++) {
                // % binds before <<, so the suit is j % suitCount. With two suits, j = 0–3 gives
                // suits 0, 1, 0, 1, so each suit has every rank twice. In four-suit mode, rank 5
                // with j = 3 gives 48 + 5 = 53.
                deck.push((j % suitCount << 4) + r);
            }
        }
        deck.shuffle();
    }

    public final void onSelect() {
        // An empty stock deals nothing and plays no sound.
        if (piles[0].count > 0) {
            CardGame.dealRow(false, 0, 2, 7);
            GameUtil.playEffect(5);
        }
    }

    public final void pickPile(int pileIndex, int x) {
        if (moveCursor(pileIndex, x, 1))
            setPileCursor(3, true, 2, 7);
    }

    public final void onNoMove() {
        if (heldPile.count > 0) {
            autoPlay();
            return;
        }
        if (cursorPile == 0) {
            // Pile 0 deals a row, piles 2 and up go to flushHeld, and pile 1 does nothing.
            onSelect();
        } else if (cursorPile >= 2) {
            flushHeld();
        }
    }

    public final void onRetry() {
        if (heldPile.count > 0) {
            int target = 0;
            int count, i;
            // Prefer a non-empty pile of the same suit, then any non-empty pile, then any pile.
            for (i = 1; i < pileCount; i++) {
                // Bits 0x30 hold the suit, so this compares the suits of the two top cards.
                if (!piles[i].disabled && i != lastFromPile
                        && piles[i].count > 0
                        && (piles[i].top() & 0x30) == (heldPile
                                .top() & 0x30)) {
                    target = i;
                    break;
                }
            }
            if (target == 0) {
                for (i = 1; i < pileCount; i++) {
                    if (!piles[i].disabled && i != lastFromPile
                            && piles[i].count > 0) {
                        target = i;
                        break;
                    }
                }
            }
            if (target == 0) {
                for (i = 1; i < pileCount; i++) {
                    if (!piles[i].disabled && i != lastFromPile) {
                        target = i;
                        break;
                    }
                }
            }
            // The search starts at 1, so target 0 means no pile was found, and the action falls
            // back to onNoMove.
            if (target > 0) {
                count = heldPile.count;
                // The held cards return to their source first, so appendMove can record the move
                // from there to the target.
                heldPile.moveTo(piles[lastFromPile], count);
                CardGame.appendMove(lastFromPile, target, count,
                        false, true);
                for (i = 0; i < pileCount; i++)
                    piles[i].disabled = false;
                GameUtil.playEffect(5);
                return;
            }
        }
        onNoMove();
    }

    public final void onAction(int key) {
        if (GameScreen.persistDisabled && key == 48) {
            if (cursorPile >= 2) {
                // Tries the first placement, which is given (0, 1), and only if it fails tries the
                // one given (2, 7).
                if (!tryPlaceCard(true, cursorPile, 3, 0, 1)) {
                    tryPlaceCard(true, cursorPile, 3, 2, 7);
                }
            }
            return;
        }
    }

    public final void onPileSelected(int si, boolean longClick) {
        if (si >= 2 && si < 9)
            announceSequence(si, 1);
    }

    public final void redraw() {
        setPileCursor(3, false, 2, 7);
        updateDropTargets(1, false, 2, 7, 0, 0);
        // Pile 1 accepts a drop only when at least 13 cards, one full rank run, are held.
        piles[1].disabled = !(heldPile.count >= 13);
    }

    public final boolean checkAutoFinish(boolean isMidFinish) {
        // isMidFinish is ignored, so both finishing modes use the same check.
        return canAutoFinish();
    }

    public final boolean canAutoFinish() {
        return removeFullRun(2, 7, 1);
    }

    public final int playRound() {
        while (canAutoFinish()) {
            refreshView();
        }
        return hasEnoughCards(52, 1, 1) ? 5 : 0;
    }
}
