/*
 * chain level
 */
 
public final class ChainLevel extends SolitaireGame
{
	private static final int[] rewards = {10, 20, 30, 40, 50};
	private static final int[] costs   = {10, 15, 15, 20,  30};	

	public ChainLevel()
	{
		super(8, Resources.text(121), 122, 65602, 0, 0, 4, 600000, 700, 200, 1, rewards, costs, 9, 0, 2, 7, -1, 9362, 58982);
	}

	/**
	 * Places piles 0 and 1, then the seven columns in piles 2 to 8, before the layout call.
	 */
	public final void onPointer(int x, int y)
	{
		setCardAt(0, 0, 0, 5, 0, 0, 0);
		setCardAt(1, 1, 0, 4, 1, 1, 0);

		for (int i = 0; i < 7; i ++)
			setCardAt(i + 2, i, 1, 2, 0, 5, 0);
		layout(new int[]{-1, 6}, x, y, true, true);
	}

	protected final void onStart()
	{
		setCursorPile(5);

		fillPile(piles[0], 1);
	}

	protected final void onMove(int key, int type)
	{
		if (moveCursor(key, type, 1))
			resetCursor();
	}

	/**
	 * Order matters: held cards are dropped first, the cursor on pile 0 draws through onAction,
	 * and only then can a column's top card move to pile 1.
	 */
	protected final void onFinish()
	{
		if (stock.count > 0)
		{
			dropCards();
			return;
		}

		if (cursorPile == 0)
		{
			onAction();
			return;
		}

		// move a column's top card onto pile 1 when one rank away
		if (cursorPile >= 2 && isAdjacent(cursorPile))
		{
			moveRun(cursorPile, 1, 1, true, true);
			Screen.playSound(5);
		}
	}
	
	protected final void onPileSelect(int index)
	{
		// Only selection code 51 acts, and only with the cursor on a column, reusing the
		// adjacent-rank move in onFinish.
		if (index == 51)
			if (cursorPile >= 2)
				onFinish();
	}

	protected final void onAction()
	{
		CardPile p = piles[0];
		if (p.count > 0)
		{
			moveRun(0, 1, 1, true, true);
			Screen.playSound(5);
		}
	}

	protected final void onPileChanged(int index, boolean add)
	{
		if (index != 1)  return;

		CardPile p = piles[1];
		int bonusID;
		// claimGroup gets pile 1's size and returns a negative value when no bonus applies;
		// otherwise the value indexes groupThresholds and groupBonus for the message.
		if ((bonusID = claimGroup(p.count, 0)) < 0) return;

		int bonusValue = groupThresholds[bonusID];
		String string = Resources.format(textMenu[1], new String[]{Integer.toString(bonusValue)});
		showMessage(string, groupBonus[bonusID], 1);

		flashPile(index);
	}
	
	protected final void onRedraw()
	{
		resetCursor();
	}

	// is the pile's top card one rank above or below the top card of pile 1
	private static boolean isAdjacent(int pileIndex)
	{
		CardPile pS = piles[pileIndex];
		
		if (pS.count == 0)  return false;

		// The & 15 mask keeps only the rank, so suit is ignored; a 5 fits on a 4 or a 6, and since
		// the difference must be exactly one, ranks do not wrap around.
		int source = piles[pileIndex].topCard() & 15;
		int dest   = piles[1].topCard() & 15;

		if (source == dest - 1 || source == dest + 1)
			return true;

		return false;
	}

	/**
	 * The outer loop returns at the first non-empty column, so with the deck empty the result is
	 * 10 when no column top is adjacent and 0 otherwise; 5 comes only when every column is empty.
	 */
	protected final int playTurn()
	{
		for (int i = 0; i < 7; i ++)
		{
			if (piles[i + 2].count <= 0) continue;

			// start pile used up
			if (piles[0].count == 0)
			{
				// no more possible moves
				for (int j = 0; j < 7; j ++)
				{
					if (isAdjacent(j + 2))
						return 0;
				}
				
				return 10;
			}
			else
				return 0;
		}

		// all columns empty: move the rest of pile 0 onto pile 1
		if (piles[0].count > 0)
			moveRun(0, 1, piles[0].count, true, false);
		return 5;
	}
}
