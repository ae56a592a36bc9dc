/**
 * Sets up a game by passing fixed settings and the two step tables to SolitaireGame, then fills in
 * its hooks. onPointer places pile 0, pile 1 and piles 2 to 8 before laying them out, and onStart
 * fills pile 0. onFinish calls dropCards while the stock pile has cards, otherwise onAction on
 * pile 0 or pickUp on piles 2 and up. playTurn settles while tryCompleteSuit succeeds on piles 2
 * to 8, then returns 5 if hasCount(52, 1, 1) holds, else 0.
 */
public final class Level extends SolitaireGame {
	/**
	 * Paired by index and passed together to the superclass, so both tables must keep the same
	 * length.
	 */
	private static final int STEP_COUNTS[] = { 3, 5, 9, 13 };
	private static final int STEP_LIMITS[] = { 10, 15, 15, 30 };

	public Level() {
		super(6, Resources.text(108), 109, 65600, 1, 1, 6, 600000, 800,
				400, 4, STEP_COUNTS, STEP_LIMITS, 9, 0, 2, 7, -1, 56173, 57344);
	}

	public final void onPointer(int x, int y) {
		setCardAt(0, 0, 0, 5, 0, 0, 0);

		setCardAt(1, 6, 0, 4, 0, 0, 0);

		for (int i = 0; i < 7; i++) {
			setCardAt(i + 2, i, 1, 2, 0, 7, i <= 3 ? 3 : 0);
		}

		int cfg[] = { -1, 12 };
		layout(cfg, x, y, true, true);
	}

	private boolean finished;

	protected final void onStart() {
		finished = GameMenuScreen.hasFlag(6, 2);
		setCursorPile(2);
		fillPile(piles[0], 1);
	}

	protected final void onAction() {
		CardPile pile = piles[0];
		if (pile.count > 0) {
			hintMoves(true, 0, 2, 7);
			Screen.playSound(5);
		}
	}

	protected final void onPileSelect(int pile) {
	}

	protected final void onMove(int press, int repeat) {
		if (moveCursor(press, repeat, 1))
			adjustCursor(0, repeat != 0, 2, 7);
	}

	protected final void onFinish() {
		CardPile pile = stock;
		if (pile.count > 0)
			dropCards();
		else if (cursorPile == 0)
			onAction();
		else if (cursorPile >= 2)
			pickUp();
	}

	protected final void onBack() {
		if (autoMoveToFree())
			return;
		onFinish();
	}

	protected final void onPileChanged(int pile, boolean resized) {
		if (pile >= 2 && pile < 9)
			scanRuns(pile, 1);
	}

	protected final void onRedraw() {
		adjustCursor(0, false, 2, 7);
		updateAvailability(3, finished, 2, 7, 0, 0);
	}

	protected final boolean onAutoCheck(boolean canAdvance) {
		return canAutoMove();
	}

	protected final boolean canAutoMove() {
		return tryCompleteSuit(2, 7, 1);
	}

	protected final int playTurn() {
		while (canAutoMove())
			settle();
		if (hasCount(52, 1, 1))
			return 5;
		return 0;
	}
}
