/**
 * Runs a patience game with foundations in piles 1 to 4, eight columns in piles 5 to 12 and four
 * free cells in piles 13 to 16, after filling pile 0 at start. On each redraw, refreshCounts
 * limits how far down a column the cursor may pick up, and onRedraw locks every pile that cannot
 * take the held cards. onPileChanged reacts only to foundation changes. playTurn repeats the
 * column and free-cell auto moves with settle after each, then returns 5 when hasCount succeeds
 * and 0 otherwise.
 */
public final class ProgressLevel extends SolitaireGame
{
	private static final int[] slotStarts = {1, 3, 7, 13};
	private static final int[] slotSizes = {10, 15, 15, 30};
	private boolean hasBonus;
	
	public ProgressLevel()
	{
		super(1, Resources.text(75), 76, 65595, 1, 1, 7, 600000, 75, 25, 4, slotStarts, slotSizes, 17, 1, 2, 8, -1, 0, 0);
	}
	
	public final void onPointer(int x, int y)
	{
		// free cells
		for (int i = 0; i < 4; i ++)
			setCardAt(i + 13, i, 0, 4, 0, 0, 0);

		// foundations
		for (int i = 0; i < 4; i ++)
			setCardAt(i + 1, i + 4, 0, 4, 1, 0, 0);
		
		// columns
		for (int i = 0; i < 8; i ++)
			setCardAt(i + 5, i, 1, 2, 0, i <= 3 ? 7 : 6, 0);

		layout(new int[]{-1, 12}, x, y, true, true);
	}

	protected final void onStart()
	{
		// With this flag, refreshCounts allows runs of up to 13 cards no matter how many cells are
		// free.
		hasBonus = GameMenuScreen.hasFlag(1, 4);
		dragFrom = -1;
		setCursorPile(9);

		fillPile(piles[0], 1);
	}

	protected final void onMove(int type, int move)
	{
		if (moveCursor(type, move, 1))
			refreshCounts();
	}

	protected final void onFinish()
	{
		if (stock.count > 0)
		{
			dropCards();
			return;
		}
		pickUp();
	}

	protected final void onBack()
	{
		if (autoMoveToFree())  return;
		onFinish();
	}

	protected final void onPileSelect(int index)
	{
		if (index == 51)
		{
			// Selection code 51 tries to send a column's top card to the foundation range given by
			// 1 and 4.
			if (cursorPile >= 5)
				tryMoveTo(cursorPile, -1, 1, 4, true);
			return;
		}
	}

	// recalculate cursor limitation values
	private void refreshCounts()
	{
		CardPile p;

		// Starts at the top card, or at index 0 for an empty pile.
		cursorIndex = piles[cursorPile].count;
		if (cursorIndex > 0)
			cursorIndex --;

		if (stock.count == 0 && cursorPile >= 5)
		{
			p = piles[cursorPile];
			int max;
			if (hasBonus)  max = 13;
			else
			{
				int free = 0, extra = 0;
				for (int i = 0; i < 4; i ++)
					if (piles[i + 13].count == 0)  free ++;
				for (int i = 0; i < 8; i ++)
					if (piles[i + 5].count == 0)  extra ++;
				if (extra > 0)  extra --;
				// The run limit doubles for each empty column beyond the first: two free cells and
				// three empty columns give (2 + 1) * 4 = 12, and no empty column gives free + 1.
				max = (free + 1) * (1 << extra);
			}
			
			// The run grows downward while it is under the limit and each card is of the opposite
			// color to the one above it; rank order is not checked.
			while (cursorIndex > 0 && p.count - cursorIndex < max)
			{
				if (isOppositeColor(p.cards[cursorIndex - 1], p.cards[cursorIndex]))
					cursorIndex --;
				else  break;
			}
		}

		// cursorMin is the lowest card that can be picked up; when shiftY is negative the cursor
		// then goes back to the top card.
		cursorMin = cursorIndex;

		if (shiftY < 0 && (cursorIndex = piles[cursorPile].count) > 0)
			cursorIndex --;		
	}

	protected final void onPileChanged(int index, boolean add)
	{
		if (index < 1 || index >= 5)  return;

		selectPile(index, true, true, add);
	}

	protected final void onRedraw()
	{
		refreshCounts();

		CardPile stm;
		// With nothing held, only the empty piles are locked.
		if ((stm = stock).count == 0)
		{
			CardPile p;
			for (int i = 0; i < piles.length; i ++)
			{
				p = piles[i];
				p.locked = (p.count == 0);
			}
			return;
		}

		// Bits 4 and 5 hold the suit and the low four bits hold the rank of the held top card.
		int sv = stock.topCard(),
			ss = (sv & 0x30) >> 4,
			sn = sv & 15;

		// free cells only take a single card and only when empty
		CardPile p2;
		for (int i = 13; i < 17; i ++)
		{
			p2 = piles[i];
			p2.locked = (stm.count != 1 || p2.count != 0);
		}

		// enable building on foundations
		int tmpV, s;
		CardPile p1;
		for (int i = 1; i < 5; i ++)
		{
			p1 = piles[i];
			tmpV = p1.topCard();
			s = (tmpV & 0x30) >> 4;
			p2 = piles[i];
			// A foundation opens only for exactly one held card that is either rank 1 on an empty
			// foundation or the same suit and one rank above the top card.
			p2.locked = 
				(stm.count != 1 ||
				((!(sn == 1 && p2.count == 0)) &&
				(!(p1.count > 0 && ss == s && sn == (tmpV & 15) + 1))));
		}

		// lock columns whose top card can't take the held cards
		CardPile p3;
		for (int i = 5; i < 13; i ++)
		{
			p3 = piles[i];
			// A column stays open if it is the starting pile, if it is empty, or if its top card
			// is the opposite color of the bottom held card.
			p3.locked = !(
				i == cursorPile || p3.count == 0 ||
				(p3.count > 0 && isOppositeColor(piles[i].topCard(), stm.cards[0]))
			);
		}
	}

	protected final int playTurn()
	{
		while (canAutoMove())
			settle();
		
		if (hasCount(52, 1, 4))
			return 5;
		return 0;
	}

	protected final boolean canAutoMove()
	{
		// first check column moves
		if (tryMoveAny(5, 8, 1, 4))
			return true;
		
		// then free cell moves
		if (tryMoveAny(13, 4, 1, 4))
			return true;
		return false;
	}
}
