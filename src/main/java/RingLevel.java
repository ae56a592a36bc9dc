/*
 * Plays a layout where pile 0 is the deck, piles 1 to 4 are rings and piles 5 to 8 are columns.
 * Each ring shows a target rank from valueAt, the ring's top rank shifted by its index and wrapped
 * into 1 to 13, and a card goes to a ring only when its rank matches that target. onRedraw and
 * onMove lock piles so the cursor reaches only valid sources and targets. onPileSelect sends a top
 * card to the first matching ring, while playTurn and onAutoCheck judge the end of the game.
 */
import javax.microedition.lcdui.Graphics;

/*
 * ring level
 */

public final class RingLevel extends SolitaireGame
{
	private static final int[] ringStarts = {2, 4, 8, 13};
	private static final int[] ringCosts = {10, 15, 15, 20};
	
	public RingLevel()
	{
		super(9, Resources.text(127), 128, 65603, 2, 1, 6, 600000, 200, 50, 4, ringStarts, ringCosts, 9, 0, 2, 5, -1, 56173, 57344);
	}

	public final void onPointer(int x, int y)
	{
		setCardAt(0, 0, 1, 4, 0, 0, 0);
		// rings
		for (int i = 0; i < 4; i ++)
			setCardAt(i + 1, i + 1, 0, 4, 0, 1, 0);
		// columns
		for (int i = 0; i < 4; i ++)
			setCardAt(i + 5, i + 1, 1, 2, 0, 0, 0);
		
		layout(new int[]{0, 12}, x + 12, y, true, true);
	}
	
	protected final void onStart()
	{
		setCursorPile(0);

		// move one card of each suit to the top of the pile
		CardPile p = piles[0];
		fillPile(p, 1);
		for (int i = 0; i < 4; i ++)
		{
			// The four cards have suits 0 to 3 with ranks 4, 3, 2 and 1; removing each one before
			// pushing it keeps it from being duplicated and leaves it on top.
			int card = (i << 4) + 4 - i;
			p.removeCard(card);
			p.pushCard(card);
		}
	}

	protected final void onFinish()
	{
		if (stock.count > 0)
		{
			dropCards();
			return;
		}
		
		// Cards can be picked up only from the deck and the columns, never from a ring.
		if (cursorPile >= 5 || cursorPile == 0)  pickUp();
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
			if (cursorPile == 0 || cursorPile >= 5)
			{
				CardPile p = piles[cursorPile];
				if (p.count > 0)
				{
					int card = p.topCard();
					// The rings are scanned in order, and the first one whose target equals the
					// card's rank takes it.
					for (int i = 0; i < 4; i ++)
					{
						if (valueAt(i) == (card & 15))
						{
							moveRun(cursorPile, i + 1, 1, true, true);
							
							return;
						}
					}
				}
			}

			return;
		}
	}

	protected final void onMove(int key, int type)
	{
		if (stock.count == 0)
		{
			// With nothing held, the rings are locked only while the cursor moves, so it skips
			// them, and they are unlocked again afterwards.
			for (int i = 0; i < 4; i ++)
				piles[i + 1].locked = true;
		}

		if (moveCursor(key, type, 1))  resetCursor();

		if (stock.count == 0)
		{
			for (int i = 0; i < 4; i ++)
				piles[i + 1].locked = false;
		}
	}

	protected final void onPileChanged(int index, boolean add)
	{
		if (index < 1 || index >= 5)  return;

		selectPile(index, false, false, add);
	}

	protected final void onRedraw()
	{
		resetCursor();

		for (int i = 0; i < piles.length; i ++)
		{
			boolean enabled = false;
			CardPile p = piles[i];
			if (stock.count == 0)
			{
				enabled = p.count > 0;
			}
			else
			{
				// Rings compare against the bottom held card, stock.cards[0].
				int card = stock.cards[0], value = card & 15;
					
				if (dragFrom == i)
					enabled = true;
				else
				{
					// column address
					if (i >= 5 && i < 9)
					{
						if (p.count == 0)
							enabled = true;
						else
							enabled = dragFrom == 0;
					}
					// ring address
					else if (i >= 1 && i < 5)
						enabled = value == valueAt(i - 1);
				}
			}
			piles[i].locked = !enabled;
		}
	}

	protected final boolean onAutoCheck(boolean interactive)
	{
		if (!interactive)  return false;

		boolean win;
		// The game is won once the deck and the held cards are both empty and no column's top rank
		// matches any ring's target.
		if (piles[0].count == 0 && stock.count == 0)
		{
			// no column top card matches any ring value
			win = true;
			for (int i = 0; win && i < 4; i ++)
			{
				int value = valueAt(i);

				for (int j = 0; win && j < 4; j ++)
				{
					if ((piles[j + 5].topCard() & 15) == value)
						win = false;
				}
			}
		}
		else	win = false;

		if (!win)  return false;

		startEffect();
		pushHint(10);
		undoOne();
		
		return true;
	}

	protected final void paintExtra(Graphics g)
	{
		for (int i = 0; i < 4; i ++)
			Screen.drawSelector(g, piles[i + 1], valueAt(i));
	}
	
	// ring value at index
	private static int valueAt(int index)
	{
		CardPile p = piles[index + 1];
		// For example, ring index 2 with a top rank of 12 gives 1 + (14 % 13) = 2.
		int value = 1 + ((index + (p.topCard() & 15)) % 13);
		return value;
	}

	protected final int playTurn()
	{
		// temporary undo slot
		int undo = logPos;
		
		while (canAutoMove())
			settle();

		if (hasCount(52, 1, 4))
			return 5;
		
		logPos = undo;
		settle();

		if (piles[0].count == 0)
		{
			int max = 0;
			CardPile tmp;
			boolean empty = false;
			for (int i = 0; i < 4; i ++)
			{
				tmp = piles[i + 5];
				if ((tmp.count) > 0)
				{
					if (tmp.count > max)
						max = tmp.count;
					
					int card = tmp.topCard();
					for (int j = 0; j < 4; j ++)
					{
						if (valueAt(j) == (card & 15))
							return 0;
					}
				}
				else
					empty = true;				
			}
			
			// With the deck empty and no playable column top, the result is 10 when the tallest
			// column has fewer than two cards or no column is empty; counts 3, 0, 1, 2 give 0.
			if (max < 2 || !empty)
				return 10;
		}
		
		return 0;
	}
}
