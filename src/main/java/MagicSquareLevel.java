/*
 * special level - magic square
 */

public final class MagicSquareLevel extends SolitaireGame
{
	protected MagicSquareLevel()
	{
		super(12, Resources.text(149), 150, 65606, 0, 0, 7, 600000, SolitaireGame.isFlagSet(12)? 0 : 1500, 0, 0, null, null, 10, 1, 3, 3, 16, 6553, 6553);
	}

	public final void onPointer(int x, int y)
	{
		// Piles 1 to 9 form a 3 by 3 grid where pile = 1 + row * 3 + column, which is the indexing
		// isMagicLine uses.
		for (int i = 0; i < 9; i ++)
			setCardAt(i + 1, i % 3, i / 3, 4, 0, 1, 0);
		layout(new int[]{0, 0, 0}, x, y, true, true);
	}

	protected final void onStart()
	{
		setCursorPile(5);

		CardPile p_tmp = piles[0];
		p_tmp.clear();

		// The nine cards carry no suit bits, so their ranks are 1 to 9.
		for (int i = 0; i < 9; i ++)
			p_tmp.pushCard(i + 1);
		p_tmp.shuffle();
	}

	protected final void onMove(int key, int type)
	{
		moveCursor(key, type, 0);
	}
	
	protected final void onFinish()
	{
		if (stock.count > 0)
		{
			// Dropping on another pile moves one held card there; dropping back on the starting
			// pile calls beginMove instead.
			if (dragFrom != cursorPile)
			{
				stock.moveTopTo(piles[dragFrom], 1);
				startEffect();
				pushSeparator(dragFrom, cursorPile, true);
				undoOne();
				
				tickIdle();
				
				Screen.playSound(5);
			}
			else
				beginMove();
			
			return;
		}

		pickUp();
	}

	protected final void onRedraw()
	{}
	
	private static boolean isMagicLine(int sx, int sy, int dx, int dy)
	{
		int sum = 0;
		for (int i = 0; i < 3; i ++)
			sum += piles[1 + (sy + dy * i) * 3 + (sx + dx * i)].topCard() & 15;
		if (sum == 15)
			return true;
		return false;
	}

	protected final int playTurn()
	{
		// All three rows, all three columns and both diagonals must sum to 15 before 5 is
		// returned.
		if ( isMagicLine(0, 0, 1, 0) &&
			 isMagicLine(0, 1, 1, 0) &&
			 isMagicLine(0, 2, 1, 0) &&
			 isMagicLine(0, 0, 0, 1) &&
			 isMagicLine(1, 0, 0, 1) &&
			 isMagicLine(2, 0, 0, 1) &&
			 isMagicLine(0, 0, 1, 1) &&
			 isMagicLine(0, 2, 1, -1) )
			return 5;
		return 0;
	}
}
