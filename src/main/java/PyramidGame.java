import java.io.DataInputStream;
import java.io.IOException;

// Clear all 52 cards from the pyramid by removing pairs that sum to 13.
// A King (13) can be removed by itself. An exposed card is paired with the
// card currently held.
public final class PyramidGame extends SolitaireGame {
	// Game configuration
	private static final int[] STEP_VALUES = {1, 3, 5, 7};
	private static final int[] STEP_SCORES = {20, 25, 25, 50};

	// State
	private boolean[] cellPlayable = new boolean[33];  // Per pile: can its top card be played?
	private int[] rowStart;  // Cached index of first card in each row
	private int[] valueBuffer = new int[10];  // Reusable buffer for endgame detection

	public PyramidGame() {
		super(2, Resources.text(82), 83, 65596, 0, 1, 4,
				600000, 100, 50, 1, STEP_VALUES, STEP_SCORES,
				33, 0, 2, 7, 16, 6553, 6553);
	}

	public final void onPointer(int x, int y) {
		layout(new int[]{6, -1}, x, y, false, false);

		// Pyramid rows: piles 1-28, draw slots 29-31, discard 32
		// Layout in screen coordinates starting from top
		int col = 1;
		// Eight entries: rowStart[7] holds 29, the first draw slot, which ends the row search in
		// onPileChanged. Rows start at piles 1, 2, 4, 7, 11, 16 and 22.
		rowStart = new int[8];  // rowStart[r] = first card index in row r
		int rowY = rowYs[0];

		for (int r = 0; r < 7; r++) {
			// Row r has r + 1 cards, so it is indented by half a spacing per missing card. Row 0
			// sits three spacings in and row 6 starts at boardX.
			int x0 = boardX + ((6 - r) * rowSpacing) / 2;
			rowStart[r] = col;
			for (int c = 0; c <= r; c++) {
				piles[col].setGeometry(x0, rowY, 4, -1, 0, 1, 0);
				// Only the bottom row is registered in the cell grid here. refreshPlayable
				// rebuilds row 0 of the grid as cards are exposed.
				if (r == 6) {
					setCell(col, c, 0);
				}
				x0 += rowSpacing;
				col++;
			}
			rowY += cellStep;
		}
		rowStart[7] = col;

		// Ensure the lower row sits below the pyramid
		int sy = rowY + 64 - 24;
		// Pushes the lower row down just far enough to clear the bottom pyramid row.
		if (sy >= rowYs[1]) {
			rowYs[1] += sy - rowYs[1];
		}

		// Three draw slots starting at column 2
		int sx = boardX + 2 * rowSpacing;
		int row = rowYs[1];
		for (int i = 0; i < 3; i++) {
			piles[29 + i].setGeometry(sx, row, 4, 0, 0, 0, 0);
			setCell(29 + i, 2 + i, 1);
			sx += rowSpacing;
		}

		// Discard pile at column 6
		piles[32].setGeometry(boardX + 6 * rowSpacing, row, 5, 0, 0, 0, 0);

		// Pile 0 at the left edge
		piles[0].setGeometry(boardX, row, 5, 2, 0, 0, 0);
		setCell(0, 0, 1);
	}

	protected final void onStart() {
		for (int i = 0; i < cellPlayable.length; i++) {
			cellPlayable[i] = (i >= 29 && i < 32);  // Draw slots are always playable
		}

		setCursorPile(30);
		refreshPlayable(true);
		fillPile(piles[0], 1);
	}

	protected final void onAction() {
		// Deal from pile 0 onto the draw slots, or gather the slots back into it
		CardPile source = piles[0];
		boolean started = false;
		// Pile 0 is dealt while it has cards. Only when it is empty are the slots gathered back
		// into it.
		if (source.count != 0) {
			started = true;
			pushEndMarker(250, 125);

			// Deal up to 3 cards
			for (int i = 0; i < Screen.min(3, source.count); i++) {
				pushRepeat(0, 29 + i, 1);
			}
		} else {
			// Take one card from each slot per pass, rightmost slot first
			int[] cycles = new int[3];
			for (int i = 0; i < 3; i++) cycles[i] = piles[29 + i].count;
			// Each pass moves at most one card per slot, so the slots are interleaved. The loop
			// stops on the first pass that moves nothing. With every slot and pile 0 empty,
			// nothing is queued and started stays false.
			for (;;) {
				int moved = 0;
				for (int i = 0; i < 3; i++) {
					int slot = 2 - i;
					if (cycles[slot] > 0) {
						cycles[slot]--;
						moved++;
						// The end marker is pushed once, before the first queued move.
						if (!started) {
							started = true;
							pushEndMarker(250, 41);
						}
						pushRepeatN(29 + slot, 0, 1, false);
					}
				}
				if (moved == 0) {
					break;
				}
			}
		}

		if (started) {
			undoOne();
			Screen.playSound(5);
		}
	}

	protected final void onMove(int action, int count) {
		int prev = cursorPile;
		if (moveCursor(action, count, 1)) {
			// Below mode 2 the cursor may not move within the pyramid this way
			if (mode < 2 && cursorPile >= 1 && cursorPile < 29) {
				cursorPile = prev;
			}
			resetCursor();
		}
	}

	protected final void onFinish() {
		if (stock.count > 0) {
			// Pile 0 never pairs. A failed pair falls through to putting the held card back.
			if (cursorPile != 0 && tryPairRemove(cursorPile)) {
				return;
			}
			// Put the held card back to refresh the locks, then pick it up again.
			stock.moveTopTo(piles[dragFrom], 1);
			// Nothing may be held while this runs, or refreshPlayable is skipped and the locks
			// keep the old playability.
			onRedraw();
			markDirty();
			piles[dragFrom].moveTopTo(stock, 1);
			beginMove();
			return;
		} else if (cursorPile == 0) {
			// Deal or gather
			onAction();
			return;
		} else if (tryPairRemove(cursorPile)) {
			Screen.playSound(5);
			return;
		}

		pickUp();
	}

	protected final void onBack() {
		// Try pairing the held card with any unlocked pile:
		// pyramid from the bottom up, then the draw slots
		if (stock.count > 0) {
			for (int i = 0; i < 33; i++) {
				int pile;
				// i 0-27 visits piles 28 down to 1, so the bottom row goes first. i 28-30 visits
				// draw slots 29-31. Pile 0 and the discard pile 32 are never tried.
				if (i < 28) {
					pile = 27 - i + 1;
				} else {
					if (i >= 31) {
						continue;
					}
					pile = i - 28 + 29;
				}
				if (!piles[pile].locked && pile != dragFrom && tryPairRemove(pile)) {
					Screen.playSound(5);
					return;
				}
			}
		}

		onFinish();
	}

	protected final void onPileChanged(int index, boolean auto) {
		// A card reached the discard pile: award newly cleared rows
		if (index == 32) {
			// Count how many rows are fully cleared
			int cleared = 0;
			int col = 1;
			for (int r = 0; r < 7; r++) {
				boolean rowEmpty = true;
				for (int c = 0; c <= r; c++) {
					rowEmpty &= piles[col++].count == 0;
				}
				if (rowEmpty) {
					cleared++;
				}
			}
			int thrIdx = claimGroup(cleared, 0);
			if (thrIdx >= 0) {
				int thr = groupThresholds[thrIdx];
				String msg = Resources.format(textMenu[2], new String[]{Integer.toString(thr)});
				// A card is playable only after both cards under it are gone, so rows clear from
				// the bottom up. With thr rows cleared, the highest cleared row is 7 - thr; thr 1
				// flashes the bottom row (piles 22-28).
				CardPile top = piles[rowStart[7 - thr]];
				setFlashBounds(new int[]{0, top.y, screenWidth, 64});
				showMessage(msg, groupBonus[thrIdx], 1);
			}
			return;
		}

		// Move the cursor from a pyramid pile to a card that still exists
		if (cursorPile >= 1 && cursorPile < 29) {
			int prev;
			do {
				prev = cursorPile;

				// Decode pile index into row and column
				int r = 0;
				while (cursorPile >= rowStart[r + 1]) {
					r++;
				}
				int c = cursorPile - rowStart[r];

				if (piles[cursorPile].count == 0) {
					// Pile is empty — try the cards one row up
					r--;
					// On row 0, r becomes -1 and both lookups fail, so the cursor falls back to
					// draw slot 30.
					if (!selectCardAt(r, c) && !selectCardAt(r, c - 1)) {
						cursorPile = 30;	// dead end → draw slot
						return;
					}
				} else {
					// An occupied pile moves to its children (r + 1, c) and (r + 1, c + 1), so the
					// loop settles on the lowest occupied card below.
					r++;	// one row deeper
					// Left child first, right child fallback
					if (r < 7 && !selectCardAt(r, c)) {
						selectCardAt(r, c + 1);
					}
				}
			} while (prev != cursorPile);	// loop until no progress
		}
	}

	/**
	 * Returns false for a negative row, a column outside the row, or an empty pile. The cursor
	 * moves only onto a pile holding cards.
	 */
	private final boolean selectCardAt(int row, int col) {
		if (row < 0 || col < 0 || col > row) {
			return false;
		}
		int index = rowStart[row] + col;
		CardPile card = piles[index];
		if (card.count > 0) {
			cursorPile = index;
			return true;
		}
		return false;
	}

	protected final void onRedraw() {
		resetCursor();

		// Recompute playable cards only when nothing is held
		boolean wasteOnly = (stock.count == 0);
		// While a card is held, its origin pile is one short. Recomputing then would expose the
		// cards above that pile.
		refreshPlayable(wasteOnly);

		// Value of the held card
		int wasteVal = (stock.count > 0) ? (stock.topCard() & 15) : (0);

		// While a card is held, only playable cards that sum to 13 with it stay unlocked
		for (int col = 0; col < 33; col++) {
			CardPile card = piles[col];
			// Empty piles count as value 0. Piles 0 and 32 are never marked playable, so they stay
			// locked while a card is held.
			int val = (card.count > 0) ? (card.topCard() & 15) : (0);
			if (stock.count == 0) {
				card.locked = false;
			}
			if (stock.count > 0) {
				card.locked = (!cellPlayable[col] || ((val + wasteVal) != 13));
			}
		}

		// The cursor pile is never locked
		piles[cursorPile].locked = false;
	}

	private int refreshPlayable(boolean recompute) {
		if (recompute) {
			// A pyramid card is playable when both cards below it are gone
			int col = 1;
			for (int r = 0; r < 7; r++) {
				int nextRow = r + 1;
				for (int c = 0; c <= r; c++) {
					CardPile card = piles[col];
					// The cards under pile col in row r are piles col + r + 1 and col + r + 2. For
					// pile 2 (row 1) they are piles 4 and 5.
					cellPlayable[col] = card.count > 0 &&
							(r == 6 || (piles[nextRow + col].count == 0
							&& piles[nextRow + 1 + col].count == 0));
					col++;
				}
			}
		}

		// Remember the cursor's column and clear the row-0 cells
		int keepIndex = 0;
		for (int r = 0; r < 7; r++) {
			if (getCell(r, 0) == cursorPile) {
				keepIndex = r;
			}
			setCell(-1, r, 0);
		}

		// Register the lowest playable card of each column
		for (int c = 0; c < 7; c++) {
			// Position c exists only in rows c to 6. Scanning upward keeps the lowest playable
			// card.
			for (int row = 6; row >= c; row--) {
				int index = rowStart[row] + c;
				if (cellPlayable[index]) {
					// The grid column follows the screen position: row 6, position 0 goes to
					// column 0, and row 4, position 0 goes to column 1.
					setCell(index, c + (6 - row) / 2, 0);
					break;
				}
			}
		}

		int index = cursorPile;
		if (cursorPile >= 1 && cursorPile < 29) {
			// Find the exposed card column closest to the cursor
			int best = -1;
			int dist = Integer.MAX_VALUE;
			// Scans all seven columns, starting at the cursor's column and wrapping. The distance
			// is not wrapped, and the strict comparison keeps the first match, so from column 3,
			// column 4 beats column 2.
			int i = keepIndex;
			for (int r = 0; r < 7; r++) {
				if ((index = getCell(i, 0)) != -1) {
					int d = Screen.abs(keepIndex - i);
					if (d < dist) {
						dist = d;
						best = index;
					}
				}
				if (++i >= 7) {
					i = 0;
				}
			}
			// With no exposed pyramid card, the cursor goes to draw slot 30. Outside the pyramid,
			// the cursor pile is returned unchanged.
			index = (best < 0) ? (30) : (best);
		}
		return index;
	}

	private boolean tryPairRemove(int srcIdx) {
		// Check if the card at `srcIdx` pairs with the held card to total 13
		int srcVal = piles[srcIdx].topCard();
		// With nothing held, discVal is 0, so a King clears alone only when no card is held.
		int discVal = (stock.count > 0) ? (stock.topCard()) : (0);
		int kingVal = srcVal & 15;
		boolean isKing = (kingVal == 13 && discVal == 0);
		// A card cannot pair with itself: the source must differ from the pile the held card came
		// from.
		if (!isKing && (((srcVal & 15) + (discVal & 15)) != 13 || srcIdx == dragFrom)) {
			return false;
		}

		// Sum matches — apply move
		startEffect();
		// The source card is lifted into stock so that refreshPlayable sees its pile, and the held
		// card's pile, as already emptied. That way it picks the cursor for the board after the
		// move. The card is put back before the moves are queued.
		piles[srcIdx].moveTopTo(stock, 1);

		// Re-expose cards and do thorough cursor adjust
		int newCursor = refreshPlayable(true);
		stock.moveTopTo(piles[srcIdx], 1);

		// For a pair, the held card goes back to its origin and is discarded too.
		if (!isKing) {
			stock.moveTopTo(piles[dragFrom], 1);
			pushMove(dragFrom, 32, 1, true);
		}

		pushMove(srcIdx, 32, 1, false);

		cursorPile = newCursor;
		undoOne();
		return true;
	}

	protected final boolean onAutoCheck(boolean potential) {
		int total = 0;

		for (int i = 0; i < 3; i++) {
			total += piles[29 + i].count;
		}

		// Draw slots empty: deal again
		if (total == 0 && piles[0].count > 0) {
			// Dealing here happens even when potential is false.
			onAction();
			return true;
		}

		if (!potential) {
			return false;
		}

		return canAutoMove();
	}

	protected final int playTurn() {
		// All cleared
		if (piles[32].count == 52) {
			return 5;
		}

		// The game can only be stuck with pile 0 empty; otherwise a deal is still possible.
		if (piles[0].count == 0) {
			// Build value list and check for pairs/king
			int[] values = valueBuffer;
			int count = 0;
			boolean endgame = true;

			// Values of the top cards of the non-empty draw slots
			for (int i = 0; i < 3; i++) {
				CardPile card = piles[29 + i];
				int depth;
				if ((depth = card.count) > 0) {
					values[count++] = card.topCard() & 15;
					// A slot with more than one card hides cards that a gather and deal can bring
					// up, so the game is not stuck.
					if (depth > 1) {
						// More cards remain under this slot, no endgame
						endgame = false;
						break;
					}
				}
			}

			if (endgame) {
				// Values of the exposed pyramid cards
				for (int i = 0; i < 7; i++) {
					int col = getCell(i, 0);
					if (col != -1) {
						values[count++] = piles[col].topCard() & 15;
					}
				}

				// Any King or any pair summing to 13 means a move is left
				for (int i = 0; i < count; i++) {
					int value = values[i];
					if (value == 13) {
						endgame = false;
						break;
					}

					for (int j = i + 1; j < count; j++) {
						if (value + values[j] == 13) {
							endgame = false;
							break;
						}
					}

					if (!endgame) {
						break;
					}
				}
			}

			if (endgame) {
				// 10 reports no move left; the 5 above reports every card discarded.
				return 10;
			}
		}

		return 0;
	}

	public final void loadState(DataInputStream dis) throws IOException {
		super.loadState(dis);
		// cellPlayable is derived from the piles, so it is rebuilt after they are loaded.
		refreshPlayable(true);
	}
}
