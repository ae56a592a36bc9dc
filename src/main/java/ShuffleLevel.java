/**
 * Runs a card level with a stock in pile 0, pile 1, and seven piles 2 to 8; tapping the stock
 * calls dealRow over piles 2 to 8. reset refills the stock with 52 cards, thirteen values in four
 * suits or, under a game flag, two suits used twice each. onUpdate routes each tap to autoPlay,
 * the stock or handleDrop, and onAutoMove puts a held stack on another pile by suit preference.
 * Moves are judged by checkGroup over piles 2 to 8, and getLevelResult plays out automatic steps
 * before calling hasCards(52, 1, 1).
 */
public final class ShuffleLevel extends GameBoard {
    private static final int[] GROUP_SIZES;
    private static final int[] GROUP_COSTS;

    static {
        // Paired by index with GROUP_COSTS, both eight entries, and passed together to the
        // GameBoard constructor.
        GROUP_SIZES = new int[]{3, 5, 9, 13, 16, 18, 22, 26};
        GROUP_COSTS = new int[]{10, 15, 15, 30, 10, 15, 15, 30};
    }

    public ShuffleLevel() {
        super(4, ScreenUtil.getString(127), 128, 65540, 1, 1, 6, 600000, 125, 50, 2, ShuffleLevel.GROUP_SIZES, ShuffleLevel.GROUP_COSTS, 9, 0, 2, 7, -1, 18724, 6553);
    }

    public final void initBoard(int w, int h) {
        this.addSlot(0, 0, 0, 5, 0, 0, 0);
        this.addSlot(1, 6, 0, 4, 0, 0, 0);
        // Piles 2 to 8 get i and 1 as their next two arguments, against row 0 for piles 0 and 1.
        for (int i = 0; i < 7; ++i) {
            this.addSlot(i + 2, i, 1, 2, 0, i + 1, i);
        }
        this.deal(new int[]{-1, 12}, w, h, true, true);
    }

    public final void reset() {
        this.setStage(2);
        final boolean reds = GameCore.hasFlag(4, 128);
        final int deckSuits = reds ? 2 : 4;
        final Pile stock = this.piles[0];
        stock.clear();
        for (int i = 1; i <= 13; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Card code is (suit << 4) + value, matching the 0x30 suit mask in onAutoMove;
                // with reds set, j % 2 repeats suits 0 and 1, so j = 3 gives suit 1 and the deck
                // keeps 52 cards.
                stock.push((j % deckSuits << 4) + i);
            }
        }
        stock.finish();
    }

    @Override
    public final void onIdle() {
        if (this.piles[0].count > 0) {
            this.dealRow(false, 0, 2, 7);
            Ui.playSound(5);
        }
    }

    @Override
    public final void onPointerPressed(final int x, final int y) {
        if (this.tryMove(x, y, 1)) {
            this.placeGroup(3, true, 2, 7);
        }
    }

    @Override
    public final void onUpdate() {
        if (this.hand.count > 0) {
            this.autoPlay();
        } else if (this.cursor == 0) {
            this.onIdle();
        } else if (this.cursor >= 2) {
            this.handleDrop();
        }
    }

    @Override
    public final void onAutoMove() {
        if (this.hand.count > 0) {
            // Prefer a non-empty pile of the same suit, then any non-empty pile, then any free pile.
            int target = 0;
            for (int i = 1; i < this.pileCount; ++i) {
                if (!this.piles[i].locked && i != this.selected && this.piles[i].count > 0 && (this.piles[i].peekCard() & 0x30) == (this.hand.peekCard() & 0x30)) {
                    target = i;
                    break;
                }
            }
            if (target == 0) {
                for (int i = 1; i < this.pileCount; ++i) {
                    if (!this.piles[i].locked && i != this.selected && this.piles[i].count > 0) {
                        target = i;
                        break;
                    }
                }
            }
            if (target == 0) {
                for (int i = 1; i < this.pileCount; ++i) {
                    if (!this.piles[i].locked && i != this.selected) {
                        target = i;
                        break;
                    }
                }
            }
            // The held stack goes back to its source pile so moveCards can move all got cards from
            // there; every pile is then unlocked.
            if (target > 0) {
                final int got = this.hand.count;
                this.hand.moveTo(this.piles[this.selected], got);
                this.moveCards(this.selected, target, got, false, true);
                for (int i = 0; i < this.pileCount; ++i) {
                    this.piles[i].locked = false;
                }
                Ui.playSound(5);
                return;
            }
        }
        // With an empty hand, or when no target pile is found, falls back to normal tap handling.
        this.onUpdate();
    }

    @Override
    public final void onKey(final int key) {
        if (GameCore.disabled && key == 48) {
            // Tries tryMoveGroup with the range 0 to 1 first, and with 2 to 7 only if that returns
            // false.
            if (this.cursor >= 2 && !this.tryMoveGroup(true, this.cursor, 3, 0, 1)) {
                this.tryMoveGroup(true, this.cursor, 3, 2, 7);
            }
        }
    }

    @Override
    public final void onNumberKey(final int num, final boolean repeat) {
        if (num >= 2 && num < 9) {
            this.selectGroup(num, 1);
        }
    }

    @Override
    public final void onMoveDone() {
        this.placeGroup(3, false, 2, 7);
        this.placeGroupAt(1, false, 2, 7, 0, 0);
        // Pile 1 stays locked until the hand holds at least 13 cards.
        this.piles[1].locked = (this.hand.count < 13);
    }

    @Override
    public final boolean canMove(final boolean active) {
        return this.hasMoves();
    }

    @Override
    public final boolean hasMoves() {
        return this.checkGroup(2, 7, 1);
    }

    @Override
    public final int getLevelResult() {
        // Repeats stepAuto while hasMoves reports a move, so the check below runs once checkGroup
        // finds none.
        while (this.hasMoves()) {
            this.stepAuto();
        }
        return this.hasCards(52, 1, 1) ? 5 : 0;
    }
}
