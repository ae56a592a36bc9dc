/**
 * Runs a card game on twelve piles, with cards stored as ints that carry the rank in the low four
 * bits. Pile 0 is the deck. Pile 1 lets a single card be taken at any depth. Piles 2–5 are built
 * by suit from rank 1, and piles 6–11 are built with isRankNext. drawBoard reads the option flags
 * and fills the deck, and focusCell lays the piles out. The play loop runs through redraw,
 * onNoMove, onRetry and onAction: redraw marks which piles can take the held cards, and onNoMove
 * or onRetry then picks up or drops them. moveCards records and replays every drop, while
 * onAction's auto-play moves cards directly and then resets the move log.
 */
public final class BoardLevelOne extends CardGame {
    private static final int[] STACK_SPACINGS = { 1, 3, 7, 13 };

    private static final int[] STACK_OFFSETS = { 5, 10, 10, 15 };

    /**
     * Read from GameScreen flag (5, 32) on each drawBoard. When true, updateCursor calls
     * resetCursor for piles other than 1 instead of setPileCursor.
     */
    private boolean hintsEnabled;

    /**
     * Read from GameScreen flag (5, 2). When true, an empty pile in 6–11 accepts only a held card
     * of rank 13.
     */
    private boolean restrictedPlay;

    public BoardLevelOne() {
        super(5, Resources.getString(134), 135, 65541, 100,
                50, 4, STACK_SPACINGS, STACK_OFFSETS, 12, 2, 7, -1, 56173,
                57344);
    }

    public final void focusCell(int x, int y) {
        // grid[1][0] holds 4096 only while the piles are placed and laid out, and is set to 1
        // afterwards; grid[0][0] becomes 4096 at the end. x is not used.
        grid[1][0] = 4096;
        placeCard(1, 0, 0, 2, 0, '\u0010', 0);
        int i;
        // Places piles 2–5, the piles that redraw tests with isSameSuitNext.
        for (i = 0; i < 4; i++) {
            placeCard(i + 2, i + 3, 0, 4, 1, 0, 0);
        }
        // Places piles 6–11, the piles that redraw tests with isRankNext.
        for (i = 0; i < 6; i++) {
            placeCard(i + 6, i + 1, 1, 2, 0, 6, 0);
        }
        layoutPiles(new int[] { 0, 12 }, 2, y, true, true);
        grid[1][0] = 1;
        grid[0][0] = 4096;
    }

    public final void drawBoard() {
        // Both flags are re-read on every call, so they follow the current settings; the cursor
        // then starts on pile 6.
        hintsEnabled = GameScreen.hasFlag(5, 32);
        restrictedPlay = GameScreen.hasFlag(5, 2);
        setCurrentPile(6);
        fillDeck(piles[0], 1);
    }

    public final void pickPile(int pileIndex, int x) {
        int cursor = cursorPile;
        // This is taken from the pile before moveCursor runs, while updateCursor tests the pile
        // after the move. For pile 1, x picks the depth: -1 selects the last card, 1 the first,
        // and any other value the middle.
        int unconstrained = cursor == 1 ? 1 : 0;
        if (moveCursor(pileIndex, x, unconstrained != 0 ? 2 : 0)) {
        updateCursor(true, unconstrained != 0 ? x : 0);
        }
    }

    /**
     * On pile 1 the depth selects one card and maxDepth is zeroed. inPile true repositions the
     * cursor by forward, while false only pulls the depth back inside a pile that shrank.
     */
    private void updateCursor(boolean inPile, int forward) {
        if (cursorPile == 1) {
            maxDepth = 0;
            int pileSize = piles[1].count;
            if (inPile) {
                switch (forward) {
                case -1:
                    cursorDepth = pileSize - 1;
                    break;
                case 1:
                    cursorDepth = 0;
                    break;
                default:
                    // Example: seven cards give depth 3, and one card gives depth 0.
                    cursorDepth = pileSize / 2;
                }
            } else if (cursorDepth >= pileSize) {
            // On an empty pile this sets the depth to -1; onNoMove raises it back to 0 before
            // picking.
            cursorDepth = pileSize - 1;
            }
        } else if (hintsEnabled) {
        resetCursor();
        } else {
        setPileCursor(1, inPile, 6, 6);
        }
    }

    /**
     * With cards held, this drops them on the cursor pile. With nothing held, it picks up one card
     * from pile 1 or leaves other piles to flushHeld.
     */
    public final void onNoMove() {
        int j;
        int k;
        if (heldPile.count > 0) {
            Card cursorTarget = piles[cursorPile];
            // redraw sets disabled, so a pile that cannot take the held cards ignores the drop.
            if (cursorTarget.disabled)
                return;
            j = heldPile.count;
            // A drop on another pile first returns the cards to their source, then moveCards logs
            // and replays the move from there.
            if (lastFromPile != cursorPile) {
                if (lastFromPile == 1) {
                    // From pile 1 the single held card is written back at its original index, and
                    // the move names that index so only that card moves.
                    piles[lastFromPile].setCard(lastFromIndex,
                            heldPile.cardAt(0));
                    moveCards(lastFromPile, lastFromIndex, cursorPile, 1);
                } else {
                    // Other sources get all j held cards back, and the move uses depth -1 with a
                    // count of j.
                    heldPile.moveTo(piles[lastFromPile], j);
                    moveCards(lastFromPile, -1, cursorPile, j);
                }
            } else {
                commitHeldPile();
            }
            // Clears the drop marks that redraw set, now that the drop is finished.
            for (k = 0; k < 12; k++)
                piles[k].disabled = false;
        } else {
            Card p = piles[cursorPile];
            if (cursorPile == 1) {
                if (p.count > 0) {
                    if (cursorDepth < 0)
                        cursorDepth = 0;
                    // The pick only copies the card into heldPile; pile 1 itself is not changed
                    // until the drop writes the card back with setCard.
                    heldPile.push(p.cardAt(cursorDepth));
                    lastFromPile = cursorPile;
                    lastFromIndex = cursorDepth;
                    if (cursorDepth >= p.count)
                        cursorDepth = GameUtil.clamp(0, p.count - 1);
                    // redraw recomputes the drop targets for the newly held card before the sound
                    // plays.
                    redraw();
                    GameUtil.playEffect(5);
                    needsRedraw = true;
                }
            } else {
                flushHeld();
            }
        }
    }

    public final void onRetry() {
        if (heldPile.count > 0)
            for (int i = 0; i < 12; i++) {
                int j;
                // Maps i 0–3 to piles 2–5 and i 4–9 to piles 6–11; for example, i = 4 gives pile
                // 6. i = 10 ends the search.
                if (i < 4) {
                    j = i + 2;
                } else if (i < 10) {
                    j = i - 4 + 6;
                } else {
                    break;
                }
                // Skips piles that cannot take the cards and the source pile, so the held cards
                // always go somewhere new.
                if (piles[j].disabled || j == lastFromPile)
                    continue;
                int count = heldPile.count;
                // Uses the same return-then-move sequence as onNoMove, so the move log stays
                // consistent.
                if (lastFromPile == 1) {
                    piles[lastFromPile].setCard(lastFromIndex,
                            heldPile.cardAt(0));
                    moveCards(lastFromPile, lastFromIndex, j, 1);
                } else {
                    heldPile.moveTo(piles[lastFromPile], count);
                    moveCards(lastFromPile, -1, j, count);
                }
                for (j = 0; j < 12; j++)
                    piles[j].disabled = false;
                redraw();
                return;
            }
        // Reached when nothing is held or no enabled pile exists, so the action falls back to a
        // normal pick or drop.
        onNoMove();
    }

    public final void onAction(int key) {
        boolean autoPlay = GameScreen.persistDisabled && key == 48;
        int i = 0;
        if (key == 51) {
            int cursor = cursorPile;
            int hasFreecellSpace = cursor == 1 ? 1 : 0;
            // A move from pile 1 starts at the cursor depth; from other piles it passes -1.
            if (tryMoveTo(cursorPile, hasFreecellSpace != 0 ? cursorDepth
                    : -1, 2, 4, true))
                i = 1;
        } else if (autoPlay) {
            // Each pass moves at most one playable card onto each foundation.
            for (int fi = 0; fi < 4; fi++) {
                Card card_fi = piles[fi + 2];
                int top = card_fi.top();
                for (int pass = 0; pass < 3; pass++) {
                    sources: for (int si = 0; si < 7; si++) {
                        // si = 6 maps to pile 1, so piles 6–11 are searched before pile 1.
                        Card src = si < 6 ? piles[si + 6] : piles[1];
                        if (src.count <= 0)
                            continue;
                        for (int di = 0; di < src.count; di++) {
                            int card = src.cards[di];
                            int tc = card & 0xF;
                            // A card is taken when it is rank 1 and the pile is empty, or when
                            // isSameSuitNext accepts it against the current top.
                            if ((card_fi.count != 0 || tc != 1)
                                    && !isSameSuitNext(card, top))
                                continue;
                            // Removes the card at index di by shifting the later cards down and
                            // shrinking the count, so a card at any depth can be played.
                            for (int k = di; k < src.count - 1; k++)
                                src.moveCard(k, k + 1);
                            src.count--;
                            card_fi.push(card);
                            // Tracking the new top lets later passes chain; for example, rank 1, 2
                            // and 3 of a suit can land in three passes.
                            top = card;
                            if (src.pinnedCount > 0
                                    && src.pinnedCount == src.count)
                                src.removeAt(src.pinnedCount - 1);
                            break sources;
                        }
                    }
                }
            }
            // These moves change the piles directly instead of going through moveCards, so the
            // move log is reset.
            resetMoveLog();
            needsRedraw = true;
        }
        int limit = piles[cursorPile].count - i;
        // Keeps cursorDepth inside the pile after cards have left it.
        if (cursorDepth >= limit)
            cursorDepth = GameUtil.clamp(0, limit - 1);
        if (autoPlay)
            redraw();
    }

    public final void onPileSelected(int si, boolean longClick) {
        // Only piles 2–5 are announced.
        if (si >= 2 && si < 6)
            announcePile(si, true, true, longClick);
    }

    public final void redraw() {
        updateCursor(false, 0);
        for (int pi = 0; pi < 12; pi++) {
            boolean canDrop = false;
            Card target = piles[pi];
            if (heldPile.count == 0) {
                canDrop = target.count > 0;
            } else {
                Card heldCards = heldPile;
                int hi = 0;
                int held = heldCards.cards[hi];
                int heldRank = held & 0xF;
                // The source pile is always enabled, so the held cards can be put back.
                if (lastFromPile == pi) {
                    canDrop = true;
                } else if (pi >= 6) {
                    if (target.count == 0) {
                        // An empty pile in 6–11 takes any card unless restrictedPlay is set, in
                        // which case it takes only rank 13.
                        canDrop = !restrictedPlay || heldRank == 13;
                    } else {
                        canDrop = isRankNext(target.top(), held);
                    }
                } else if (pi >= 2) {
                    // Piles 2–5 take a rank 1 card when empty, or a single held card that
                    // continues the suit. Piles 0 and 1 stay disabled unless they are the source.
                    canDrop = (target.count == 0 && heldRank == 1)
                            || (heldPile.count == 1 && isSameSuitNext(held,
                                    target.top()));
                }
            }
            piles[pi].disabled = !canDrop;
        }
    }

    private static void moveCards(int srcIdx, int srcDepth, int destIdx,
            int cardCount) {
        resetCursorColor();
        incrementPending();
        if (srcDepth != -1) {
            appendFlagMove(srcIdx, destIdx, srcDepth, true);
        } else {
            logMove(srcIdx, destIdx, cardCount, true);
        }
        redoStep(true);
    }

    public final int playRound() {
        // Loops until canAutoFinish makes no move, refreshing the view after each one, and returns
        // 5 when hasEnoughCards(52, 2, 4) holds.
        while (canAutoFinish()) {
            refreshView();
        }
        return hasEnoughCards(52, 2, 4) ? 5 : 0;
    }

    public final boolean canAutoFinish() {
        // playRound loops on this, so it must eventually return false for that loop to end.
        return tryMoveRun(6, 6, 2, 4);
    }
}
