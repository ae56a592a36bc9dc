/**
 * One card pile: its cards, a stored display offset per card, and its layout settings.
 *
 * <p>{@link #cards} and {@link #offsets} are separate parallel arrays that grow together.
 */
public final class CardPile {
    // --- geometry and stored cards ---
    public int x, y;
    public int width, height;
    /**
     * reset(true) in the constructor sets layout 4, replacing this initial value.
     */
    public int layoutMode = 6;
    public int faceIndex;

    /** Card values. Parallel to {@link #offsets}; {@code cards[i]} is valid for {@code i < count}. */
    int[] cards;
    /** Stored display offset of each card. */
    private int[] offsets;
    int count;

    // --- layout state ---
    public int spacing;         // fan width limit; defaults to Resources.defaultSpacing().
    int firstVisible;
    int moveLimit;              // piles other than layout 5 may hold at most this many cards.
    public boolean locked;      // not a valid target for the held cards.
    boolean fixed;              // positions always come from positionAt.
    private int phase;
    int visibleWindow;

    /** Empty pile with room for eight cards. */
    public CardPile() {
        this(8);
    }

    /** Empty pile with room for {@code capacity} cards. */
    public CardPile(int capacity) {
        cards = new int[capacity];
        offsets = new int[capacity];
        reset(true);
    }

    /** Empties the pile; optionally also resets position and layout. */
    public void reset(boolean clearFixedFields) {
        count = 0;
        moveLimit = 0;
        firstVisible = 0;
        phase = -1;
        locked = false;
        if (clearFixedFields) {
            x = 0;
            y = 0;
            layoutMode = 4;
            faceIndex = -1;
            visibleWindow = 0;
        }
    }

    /** Makes room at an arbitrary insertion position and sets one card. */
    public void setCard(int index, int card) {
        openGap(index, 1);
        cards[index] = card;
        // The count already includes the new card here. An inserted card takes the offset of the
        // card now above it, and a new top card goes one boardBottom past the card below.
        if (count == 1) {
            offsets[index] = 0;
        } else if (index < count - 1) {
            offsets[index] = offsets[index + 1];
        } else {
            offsets[index] = offsets[index - 1] + SolitaireGame.boardBottom;
        }
    }

    /** Removes and returns the card at {@code index}, keeping the order of the rest. */
    public int removeAt(int index) {
        // The count drops first so that firstVisible is clamped to the remaining cards.
        count--;
        if (firstVisible > count) firstVisible = count;
        takeAt(offsets, index);
        return takeAt(cards, index);
    }

    /** Removes the first matching card; suit is part of equality. */
    public boolean removeCard(int card) {
        // Whole encoded values are compared.
        for (int i = 0; i < count; i++) if (cards[i] == card) {
            removeAt(i);
            return true;
        }
        return false;
    }

    /** Adds one card to the top. */
    public void pushCard(int card) {
        growBy(1);
        cards[count - 1] = card;
        offsets[count - 1] = count == 1 ? 0 : offsets[count - 2] + SolitaireGame.boardBottom;
        // With a bounded visible window, keep the newly added card inside it.
        if (visibleWindow > 0 && count > firstVisible + visibleWindow) firstVisible = count - visibleWindow;
    }

    /** Empties the pile without reallocating. */
    public void clear() {
        count = 0;
        // Capacity, lock, move limit and layout are left as they are.
        firstVisible = 0;
    }

    /** Recomputes every stored offset from {@link #positionAt(int)}. */
    public void refreshOffsets() {
        // Stored offsets are fixed point, while positionAt returns plain ints.
        for (int i = 0; i < count; i++) offsets[i] = Screen.intToFixed(positionAt(i));
    }

    /** Replaces the cards with {@code values} and recomputes the offsets. */
    public void setCards(int[] values) {
        // The pile keeps the given array itself, so later changes by the caller show through. The
        // offsets are sized to exactly count.
        cards = values;
        count = values.length;
        if (visibleWindow > 0 && count > firstVisible + visibleWindow) firstVisible = count - visibleWindow;
        offsets = new int[count];
        refreshOffsets();
    }

    /** Returns a copy of the cards. */
    public int[] copyCards() {
        int[] values = new int[count];
        System.arraycopy(cards, 0, values, 0, count);
        return values;
    }

    /**
     * Display offset of the card at {@code index}. Layouts 4 and 5 and fixed piles use
     * {@link #positionAt(int)}; the others use the stored offsets, one step past the top for an
     * index outside the pile.
     */
    public int offsetAt(int index) {
        if (layoutMode == 5 || layoutMode == 4 || fixed) {
            return positionAt(index);
        }
        if (count == 0) return 0;
        return index >= 0 && index < count
                ? Screen.fixedToInt(offsets[index])
                : Screen.fixedToInt(offsets[count - 1]) + SolitaireGame.cellStep;
    }

    /**
     * Layout position of the card at {@code index}; a negative index means one past the top.
     * Layouts 0..3 fan the visible cards out within {@link #spacing}.
     */
    public int positionAt(int index) {
        if (index < 0) index = count;
        switch (layoutMode) {
        case 0:
        case 1:
        case 2:
        case 3:
            // Cards below firstVisible, or below the window, all share offset 0.
            if (index < firstVisible || visibleWindow > 0 && index < count - visibleWindow) return 0;
            int relative = index - firstVisible;
            int logical = relative * SolitaireGame.cellStep;
            int visibleCount = count - firstVisible;
            if (visibleWindow > 0 && visibleCount > visibleWindow) visibleCount = visibleWindow;
            int span = (visibleCount - 1) * SolitaireGame.cellStep;
            // Fans wider than spacing are scaled down. With a step of 20, five visible cards span
            // 80; with spacing 40, the third card moves from 40 to 20.
            if (span > spacing) logical = logical * spacing / span;
            // Cards past the phase index get an extra gap of minWidth minus cellStep.
            if (phase >= 0 && relative > phase) logical += SolitaireGame.minWidth - SolitaireGame.cellStep;
            return logical;
        case 4:
        case 5:
            // Layouts 4 and 5 give every card the same offset, which depends only on the count.
            return stepOffset(count);
        default:
            return 0;
        }
    }

    /** Step used by layouts 4 and 5; grows with the card count, up to 8. */
    static int stepOffset(int count) {
        if (count < 2) return 0;
        // Two cards give 1, ten give 3, and 25 or more give 8.
        int step = count * 7 / 25 + 1;
        return step > 8 ? 8 : step;
    }

    /**
     * Sets the phase and moves every stored offset of layouts 0..3 toward its new target, by at
     * least 13107 and at most 419430 fixed-point units. Returns whether a redraw is needed.
     */
    public boolean setPhase(int phase) {
        boolean changed = this.phase != phase;
        // The phase is stored even when the pile returns early.
        this.phase = phase;
        if (count == 0 || layoutMode > 3) return false;
        for (int i = 0; i < count; i++) {
            int target = Screen.intToFixed(positionAt(i));
            int clamped = Screen.clampMove(offsets[i], target, 13107, 419430);
            if (clamped != offsets[i]) {
                changed |= Screen.fixedToInt(offsets[i]) != Screen.fixedToInt(clamped);
                offsets[i] = clamped;
            }
        }
        return changed;
    }

    /** Sets the move limit; negative values become zero. */
    public void setMoveLimit(int moveLimit) {
        this.moveLimit = moveLimit < 0 ? 0 : moveLimit;
    }

    /** Whether {@code additionalCount} more cards fit within the move limit; layout 5 always accepts. */
    public boolean canTake(int additionalCount) {
        // The limit covers the total after adding: with limit 3 and two cards held, one more fits
        // but two do not.
        return layoutMode == 5 || moveLimit >= count + additionalCount;
    }

    /** Sets position, size and layout; the fifth argument is not used. */
    public void setGeometry(int x, int y, int layoutMode, int faceIndex, int visibleWindow, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setLayout(layoutMode, faceIndex, 0);
    }

    /** Sets layout, face and spacing; a zero spacing takes the default. */
    public void setLayout(int layoutMode, int faceIndex, int spacing) {
        this.layoutMode = layoutMode;
        this.faceIndex = faceIndex;
        this.spacing = spacing == 0 ? Resources.defaultSpacing() : spacing;
    }

    /**
     * Opens a gap of {@code count} entries at {@code toIndex}, or closes one for a negative
     * {@code count}, growing the arrays when necessary and keeping the visible window in range.
     */
    public void openGap(int toIndex, int count) {
        // On five cards, openGap(3, 2) gives count 7 and shifts entries 3..4 to 5..6. On six
        // cards, openGap(3, -2) gives count 4 and shifts entries 3..5 down to 1..3.
        int oldCount = this.count;
        growBy(count);
        int to = toIndex + count;
        int move = oldCount - toIndex;
        // When closing would shift entries below index 0, those entries are dropped and the copy
        // starts at 0.
        if (to < 0) {
            move += to;
            to = 0;
        }
        System.arraycopy(cards, toIndex, cards, to, move);
        System.arraycopy(offsets, toIndex, offsets, to, move);
        if (count > 0) {
            if (visibleWindow > 0 && this.count > firstVisible + visibleWindow) firstVisible = this.count - visibleWindow;
        } else if (firstVisible > this.count) firstVisible = this.count;
    }

    /** Adds to the count, doubling the array capacity when necessary. */
    private void growBy(int count) {
        // A negative count only lowers the count; the arrays never shrink.
        this.count += count;
        if (this.count <= cards.length) return;
        cards = growArray(cards, this.count);
        offsets = growArray(offsets, this.count);
    }

    /** Moves the top {@code count} cards onto the top of {@code other}. */
    public void moveTopTo(CardPile other, int count) {
        moveRange(this.count - count, other, other.count, count);
    }

    /**
     * Moves {@code count} cards starting at {@code fromIndex} into {@code to} at {@code toIndex},
     * shifting their offsets to follow the destination. A negative destination index appends and
     * a negative source index means the top card; the count is clamped to the cards available.
     */
    public void moveRange(int fromIndex, CardPile to, int toIndex, int count) {
        if (count == 0) return;
        if (toIndex < 0) toIndex = to.count;
        // A negative source index selects only the top card. On a five-card pile, fromIndex -1
        // with count 3 becomes index 4 and count 1.
        if (fromIndex < 0) fromIndex = this.count - 1;
        if (count > this.count) count = this.count;
        if (fromIndex + count > this.count) count = this.count - fromIndex;
        if (count <= 0) return;
        to.openGap(toIndex, count);
        // The moved run is rebased so its first card sits on the card below it, plus boardBottom
        // when that is above firstVisible. At destination index 0 it starts at 0. The spacing
        // among the moved cards is kept.
        int shift = -offsets[fromIndex];
        if (to.count > 0 && toIndex > 0) {
            shift += to.offsets[toIndex - 1];
            if (toIndex > to.firstVisible) shift += SolitaireGame.boardBottom;
        }
        for (int i = 0; i < count; i++) {
            to.cards[i + toIndex] = cards[i + fromIndex];
            to.offsets[i + toIndex] = offsets[i + fromIndex] + shift;
        }
        // Removal from the source comes after the copy, since closing the gap overwrites the
        // source entries.
        openGap(fromIndex + count, -count);
    }

    /** Shuffles the cards in place. */
    public void shuffle() {
        for (int i = 0; i < count - 1; i++) {
            int j = i + Screen.nextRandom(count - i);
            int value = cards[i];
            cards[i] = cards[j];
            cards[j] = value;
        }
    }

    /** Last card, or MIN_VALUE on an empty pile. */
    public int topCard() {
        // The empty-pile value masks to 0 under both 15 and 0x30, so it reads as rank 0 in suit 0.
        return count == 0 ? Integer.MIN_VALUE : cards[count - 1];
    }

    private static int takeAt(int[] values, int index) {
        int value = values[index];
        // The whole tail of the array shifts, including slots past count, and the last slot keeps
        // its old value.
        System.arraycopy(values, index + 1, values, index, values.length - 1 - index);
        return value;
    }

    private static int[] growArray(int[] values, int requiredCount) {
        int length = values.length;
        while (length < requiredCount) length <<= 1;
        int[] grown = new int[length];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }
}
