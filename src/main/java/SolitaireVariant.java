// Solitaire variant with four top piles and seven tableau piles.
public final class SolitaireVariant extends SolitaireGame {
	// State
	private boolean enabled2;

	// Game configuration
	private static final int[] STEP_VALUES = {1, 3, 7, 13};
	private static final int[] STEP_SCORES = {10, 15, 15, 20};
	public SolitaireVariant() {
		super(7, Resources.text(115), 116, 65601, 1, 1, 6,
				600000, 125, 50, 4, STEP_VALUES, STEP_SCORES, 12, 1, 2, 7, 16, 6553, 3276);
	}

	public final void onPointer(int x, int y) {
		// Four piles in the top row, starting at column 3
		for (int col = 0; col < 4; col++) {
			// Piles 1-4 go in row 0, at columns 3-6.
			setCardAt(col + 1, col + 3, 0, 4, 1, 0, 0);
		}

		// Seven tableau piles in the second row
		for (int row = 0; row < 7; row++) {
			// Piles 5-11 go in row 1, at columns 0-6.
			setCardAt(row + 5, row, 1, 2, 0, (row == 0) ? 1 : row + 5, row);
		}

		layout(new int[]{-1, 18}, x, y, true, true);
	}

	protected final void onStart() {
		enabled2 = GameMenuScreen.hasFlag(7, 2);

		// Set up cursor and deal
		setCursorPile(5);
		fillPile(piles[0], 1);
	}

	protected final void onFinish() {
		// Drop card
		if (stock.count > 0) {
			dropCards();
			return;
		}
		// Pile 0 is never picked up.
		if (cursorPile >= 1) {
			pickUp();
		}
	}

	protected final void onBack() {
		// Back tries an automatic move first and otherwise acts like confirm.
		if (autoMoveToFree()) {
			return;
		}
		onFinish();
	}

	protected final void onPileSelect(int index) {
		if (index == 51 && cursorPile >= 5) {
			tryMoveTo(cursorPile, -1, 1, 4, true);
			return;
		}
	}

	protected final void onMove(int action, int count) {
		if (moveCursor(action, count, 1)) {
			adjustCursor(0, count != 0, 5, 7);
		}
	}

	protected final void onPileChanged(int index, boolean auto) {
		if (index >= 1 && index < 5) {
			selectPile(index, true, true, auto);
		}
	}

	protected final void onRedraw() {
		adjustCursor(0, false, 5, 7);
		updateAvailability(2, enabled2, 5, 7, 1, 4);
	}

	protected final boolean canAutoMove() {
		return tryMoveAny(5, 7, 1, 4);
	}

	protected final int playTurn() {
		// Apply every automatic move
		while (canAutoMove()) {
			// Every available automatic move is settled before the win check.
			settle();
		}
		// 5 reports a win.
		if (hasCount(52, 1, 4)) {
			return 5;
		}
		return 0;
	}
}
