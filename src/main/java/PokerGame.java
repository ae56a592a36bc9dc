/**
 * Runs a five-by-five poker-grid game: cards from pile 0 are placed one at a time on piles 1 to
 * 25, and every completed row and column is scored as a poker hand through SCORE_TABLE. onFinish
 * handles a placement by putting the card on the target pile, scoring the board with scoreBoard,
 * and moving the card back before queueing the move, a score step and any rank messages.
 * scoreBoard shares bestRank, secondRank and bounds with markLine, which flags each line the first
 * time it is scored. playTurn ends the game once all 25 cells are filled.
 */
public final class PokerGame extends SolitaireGame {

	/**
	 * Points for each hand index from loadTexts: index 1 (one pair) scores 5, and index 6
	 * (straight) scores 60.
	 */
	private static final int[] SCORE_TABLE = { 0, 5, 15, 25, 30, 50, 60, 80, 150, 150 };

	/**
	 * x, y, width and height of the best new line, passed to setFlashBounds.
	 */
	private int[] bounds = new int[4];
	/**
	 * Read from game flag 3/8; when set, a placed card can be lifted back into the stock.
	 */
	private boolean hasLockedLine;
	private int bestRank;
	private int secondRank;

	public PokerGame() {
		super(3, Resources.text(89), 90, 65597, 0, 1, 4, 300000, 200, 0, 10,
			null, new int[] { 0 }, 26, 0, 5, 6, -1, 0, 0);
		enabled = false;
		extraPad = true;
	}

	public final void onPointer(int px, int py) {
		for (int i = 0; i < 25; i++) {
			// Cell i goes to column i % 5 + 1 and row i / 5, so pile 7 (i = 6) sits at column 2,
			// row 1; pile 0 sits left of the grid in row 2.
			setCardAt(i + 1, i % 5 + 1, i / 5, 4, 0, 0, 0);
		}
		setCardAt(0, 0, 2, 4, 0, 0, 0);
		layout(new int[] { 0, 0, 0, 0, 0 }, px, py, true, true);
		int extra;
		// If the score text plus 5 pixels is wider than boardX + rowSpacing, the board shifts
		// right by the difference and the cards are placed again.
		if ((extra = Screen.fontWidth(getScoreText(), 0) + 4 + 1 - boardX - rowSpacing) > 0) {
			boardX += extra;
			placeCards();
		}
		setCell(-1, 0, 2);
	}

	protected final void onStart() {
		hasLockedLine = GameMenuScreen.hasFlag(3, 8);
		dragFrom = 0;
		setCursorPile(13);
		// The source pile is filled and its count set to 25, one card per grid cell.
		fillPile(piles[0], 1);
		CardPile first = piles[0];
		int count = 25;
		CardPile same = first;
		same.count = count;
		piles[0].setMoveLimit(24);
	}

	// Scores every complete row and column; returns { total score, filled cells }
	private int[] scoreBoard() {
		int[] scores = new int[5];
		int[] columnCards = new int[5];
		int total = 0;
		bestRank = -1;
		secondRank = -1;
		// Each pass reads row line (piles line*5+1 to line*5+5) and column line (piles line+1,
		// line+6, up to line+21); reading stops at the first empty pile, so only full lines are
		// classified.
		for (int line = 0; line < 5; line++) {
			int rowFull = 1;
			int colFull = 1;
			for (int k = 0; k < 5; k++) {
				if (rowFull != 0) {
					CardPile card;
					rowFull &= (card = piles[k + line * 5 + 1]).count > 0 ? 1 : 0;
					scores[k] = piles[k + line * 5 + 1].topCard();
				}
				if (colFull != 0) {
					CardPile card;
					colFull &= (card = piles[line + k * 5 + 1]).count > 0 ? 1 : 0;
					columnCards[k] = piles[line + k * 5 + 1].topCard();
				}
			}
			if (rowFull != 0) {
				// total is rebuilt from scratch on each call; onFinish subtracts counter 0 from it
				// to get the gain.
				int rank = loadTexts(scores);
				total += SCORE_TABLE[rank];
				markLine(line, true, rank);
			}
			if (colFull != 0) {
				int rank = loadTexts(columnCards);
				total += SCORE_TABLE[rank];
				markLine(line, false, rank);
			}
		}
		int filled = 0;
		for (int i = 0; i < 25; i++) {
			CardPile card;
			if ((card = piles[i + 1]).count > 0) {
				filled++;
			}
		}
		return new int[] { total, filled };
	}

	private void markLine(int line, boolean row, int rank) {
		// Rows use even flags and columns odd ones, so each of the 10 lines updates the ranks only
		// once; later calls for it still add to total.
		int idx = line * 2 + (row ? 0 : 1);
		if (!flags[idx]) {
			flags[idx] = true;
			if (rank > bestRank) {
				// Row 2 spans piles 11 to 15 and column 2 spans piles 3 to 23; adding 40 and 64
				// extends the rectangle past the last pile's origin.
				int first = 1 + (row ? line * 5 : line);
				int last = 1 + (row ? line * 5 + 5 - 1 : line + 20);
				bounds[0] = piles[first].x;
				bounds[1] = piles[first].y;
				bounds[2] = piles[last].x - bounds[0] + 40;
				bounds[3] = piles[last].y - bounds[1] + 64;
			}
			if (bestRank == -1) {
				bestRank = rank;
				return;
			}
			// A higher rank pushes the old best down; any other rank replaces secondRank, even one
			// lower than the current second.
			if (rank > bestRank) {
				secondRank = bestRank;
				bestRank = rank;
				return;
			}
			secondRank = rank;
		}
	}

	// Classifies a five-card line into an index of SCORE_TABLE
	private static int loadTexts(int[] cards) {
		int[] rankCounts = new int[15];
		int[] suitCounts = new int[4];
		int[] countHist = new int[6];
		int distinctSuits = 0;
		int straightTop = 0;
		for (int k = 0; k < cards.length; k++) {
			// The low four bits give the rank and bits 4 and 5 the suit; an ace also counts at
			// index 14 so 10-J-Q-K-A can form a run, while the histogram stops at 13 and counts
			// the ace once.
			int rank = cards[k] & 0xf;
			int suit = (cards[k] & 0x30) >> 4;
			rankCounts[rank]++;
			if (rank == 1) {
				rankCounts[14]++;
			}
			suitCounts[suit]++;
		}
		for (int k = 0; k < 14; k++) {
			countHist[rankCounts[k]]++;
		}
		for (int k = 0; k < suitCounts.length; k++) {
			if (suitCounts[k] > 0) {
				distinctSuits++;
			}
		}
		// A run needs five consecutive ranks with exactly one card each; start 10 reaches index
		// 14, the high ace.
		for (int start = 1; start <= 10; start++) {
			int run = 1;
			for (int off = 0; off <= 4; off++) {
				run &= rankCounts[start + off] == 1 ? 1 : 0;
			}
			if (run != 0) {
				straightTop = start;
				break;
			}
		}
		int flush;
		// Order matters: full house is tested before flush, and flush before straight, so a hand
		// takes the first index it matches; 10-J-Q-K-A of one suit returns 9, and two pairs return
		// 2 (15 points).
		if ((flush = distinctSuits == 1 ? 1 : 0) != 0 && straightTop == 10) {
			return 9;
		}
		if ((flush & (straightTop > 0 ? 1 : 0)) != 0) {
			return 8;
		}
		if (countHist[4] == 1) {
			return 7;
		}
		if (countHist[3] == 1 && countHist[2] == 1) {
			return 5;
		}
		if (flush != 0) {
			return 3;
		}
		if (straightTop > 0) {
			return 6;
		}
		if (countHist[3] == 1) {
			return 4;
		}
		if (countHist[2] == 2) {
			return 2;
		}
		if (countHist[2] == 1) {
			return 1;
		}
		return 0;
	}

	protected final void onPileSelect(int pile) {
	}

	protected final void onMove(int x, int y) {
		if (moveCursor(x, y, 0)) {
			PokerGame game = this;
		}
	}

	protected final void onFinish() {
		CardPile card;
		// An empty cursor pile means the held card is placed; with an occupied pile, hasLockedLine
		// and an empty stock, its card is lifted into the stock and its pile is remembered in
		// dragFrom.
		if ((card = piles[cursorPile]).count == 0) {
			CardPile source = stock;
			int count = source.count;
			// Picking the pile the lifted card came from calls beginMove instead of placing.
			if (dragFrom == cursorPile && count != 0) {
				beginMove();
				return;
			}
			boolean moved = false;
			// The held card goes back to its origin first so the move below takes it from there;
			// with no held card, the source pile 0 is used.
			if (hasLockedLine) {
				if (count > 0) {
					stock.moveTopTo(piles[dragFrom], 1);
					moved = true;
				} else {
					dragFrom = 0;
				}
			}
			// The card stays only long enough to score the board, then is moved back; the real
			// move is queued through pushMove.
			piles[dragFrom].moveTopTo(piles[cursorPile], 1);
			int[] scores;
			int delta = (scores = scoreBoard())[0] - getCounter(0);
			piles[cursorPile].moveTopTo(piles[dragFrom], 1);
			startEffect();
			pushMove(dragFrom, cursorPile, 1, moved);
			if (delta != 0) {
				pushSkip(delta);
			} else {
				Screen.playSound(5);
			}
			CardPile first;
			// When drawing from pile 0 with more cards left, pushBreak(0, 1) is queued as well.
			if (dragFrom == 0 && (first = piles[0]).count > 1) {
				pushBreak(0, 1);
			}
			undoOne();
			tickIdle();
			// The ranks stay at -1 or 0 when no new line forms a hand, so no message is shown.
			if (bestRank > 0) {
				showMessage(textFooter[bestRank], SCORE_TABLE[bestRank], 1);
				setFlashBounds(bounds);
			}
			if (secondRank > 0) {
				showMessage(textFooter[secondRank], SCORE_TABLE[secondRank], 1);
				return;
			}
		} else {
			CardPile source;
			if (hasLockedLine && (source = stock).count == 0) {
				piles[cursorPile].moveTopTo(stock, 1);
				dragFrom = cursorPile;
			}
		}
	}

	protected final void onRedraw() {
	}

	protected final int playTurn() {
		int[] scores;
		// Returns 5 when a full board totals at least 200 and 11 below that; 0 keeps play going.
		if ((scores = scoreBoard())[1] == 25) {
			if (scores[0] >= 200) {
				return 5;
			}
			return 11;
		}
		return 0;
	}
}
