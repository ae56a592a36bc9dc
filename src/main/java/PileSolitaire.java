/*
 * Runs a solitaire variant laid out as slot 0, four piles in slots 1–4 and four slots 5–8. The
 * rank each pile will take next is worked out from its top card by cardRank. Cards go from slot 0
 * or slots 5–8 onto the first pile whose expected rank matches, either by key 51, by pointer or by
 * the highlight rules in updateHighlights. tryFinish adds a bonus once slot 0 and the hand are
 * empty and no playable top remains, and scoreMove reports 5 for a full foundation and 10 for a
 * stalled game.
 */
import javax.microedition.lcdui.Graphics;

public final class PileSolitaire extends Scene
{
	private static final int[] pileStarts = {2, 4, 8, 13};
	private static final int[] pileLimits = {10, 15, 15, 20};

	public PileSolitaire()
	{
		super(9, Navigator.getText(127), 128, 65545, 2, 1, 6, 600000, 200, 50, 4, pileStarts, pileLimits, 9, 0, 2, 5, 0xffffffff, 56173, 57344);
	}

	/** Define the four card piles. */
	public final void layoutPiles(int param, int param2)
	{
		// Slot 0 comes first, then slots 1–4 and slots 5–8, both sharing columns 1–4; the pile
		// group is offset 11 to the right of param.
		int slot = 0;
		layoutSlot(0, 0, 1, 4, 0, 0, 0);

		for (slot=0; slot < 4; slot++)
			layoutSlot(slot + 1, slot + 1, 0, 4, 0, 1, 0);

		for (slot=0; slot < 4; slot++)
			layoutSlot(slot + 5, slot + 1, 1, 2, 0, 0, 0);

		addPileGroup(new int[]{0, 12}, param + 11, param2, true, true);
	}

	protected final void dealCards()
	{
		setTop(0);
		Slot[] slots = sprites;
		Slot tile = slots[0];
		moveCards(tile, 1);
		int min = 0;
		int pile = 0;
		for (min=0; min < 4; min++)
		{
			pile = (min << 4) + 4 - min;
			tile.setCount(pile);
			tile.setHidden(pile);
		}
	}

	protected final void autoMove()
	{
		// A card in hand is always dropped first; only slot 0 or slots 5–8 end the turn when
		// nothing is held.
		Slot held = this.held;
		if (held.count > 0)
		{
			dropHeld();
			return;
		}
		if (selected >= 5 || selected == 0)
			endTurn();
	}

	protected final void onTick()
	{
		if (isPaused()) return;
		autoMove();
	}

	protected final void onKeyPressed(int key)
	{
		switch (key)
		{
			case 51:
				// The top card can leave only slot 0 or slots 5–8; it goes to the lowest-numbered
				// pile whose expected rank equals its low four bits, and does nothing if none
				// match.
				if (selected == 0 || selected >= 5)
				{
					Slot slot = sprites[selected];
					Slot slot2 = slot;
					int radix = slot.count;
					if (radix > 0)
					{
						int card = 0;
						card = slot2.top();
						int i = 0;
						do
						{
							if (i >= 4)
								return;
							if (cardRank(i) == (card & 15))
							{
								moveToPile(selected, (i + 1), 1, true, true);
								return;
							}
							i++;
						} while (true);
					}
				}
				return;
		}
	}

	protected final void onPointerPressed(int param, int param2)
	{
		// With nothing held, piles 1–4 are flagged highlighted just for the duration of
		// handlePress; they are cleared afterwards only if the hand is still empty.
		Slot held = this.held;
		if (held.count == 0)
		{
			for (int i = 0; i < 4; i++)
				sprites[(i + 1)].highlighted = true;
		}
		if (handlePress(param, param2, 1))
			refresh();
		held = this.held;
		if (held.count == 0)
		{
			for (int i = 0; i < 4; i++)
				sprites[(i + 1)].highlighted = false;
		}
	}

	protected final void selectPile(int param, boolean param2)
	{
		// Only piles 1–4 can be selected this way.
		if (param < 1 || param >= 5)
			return;
		selectSlot(param, false, false, param2);
	}

	protected final void updateHighlights()
	{
		refresh();
		int i = 0;
		while (i < sprites.length)
		{
			// val marks a slot as a valid target; the stored flag is its inverse. With an empty
			// hand, any slot with cards is valid; with a card held, the rank is read from the held
			// stack's first card.
			boolean val = false;
			Slot slot = sprites[i];
			Slot slot2 = slot;
			Slot held = this.held;
			if (held.count == 0)
			{
				held = slot2;
				val = held.count > 0;
			}
			else
			{
				held = this.held;
				Slot slot3 = held;
				int card = 0;
				card = slot3.cards[0];
				int card2 = card & 15;
				boolean val2 = false;
				if (focus != i)
				{
					// Slots 5–8 accept the held card when empty, but when occupied only if it was
					// picked up from slot 0; slot 0 itself is never a target unless it is the
					// focus.
					if (i >= 5 && i < 9)
					{
						held = slot2;
						if (held.count != 0)
						{
							val2 = focus == 0;
							val = val2;
						}
						else
						{
							val2 = true;
							val = val2;
						}
					}
					else if (i >= 1 && i < 5)
					{
						val2 = card2 == cardRank((i - 1));
						val = val2;
					}
				}
				else
				{
					val2 = true;
					val = val2;
				}
			}
			sprites[i].highlighted = !val;
			i++;
		}
	}

	protected final boolean tryFinish(boolean param)
	{
		if (param == false)
			return false;
		Slot[] slots = sprites;
		Slot slot = slots[0];
		Slot slot2 = slot;
		Slot held = this.held;
		// The bonus needs both slot 0 and the hand to be empty.
		if (slot2.count != 0 || held.count != 0)
			return false;
		boolean val = true;
		// val turns false as soon as any top of slots 5–8 matches any pile's expected rank; a
		// single match is enough to refuse the bonus.
		for (int i = 0; i < 4; i++)
		{
			int rank = cardRank(i);
			for (int j = 0; j < 4; j++)
			{
				boolean match = (sprites[j + 5].top() & 15) == rank;
				if (match)
				{
					val = false;
					break;
				}
			}
		}
		if (!val)
			return false;
		saveUndo();
		addScore(10);
		checkWin();
		return true;
	}

	protected final void paintPiles(Graphics g)
	{
		for (int i = 0; i < 4; i++)
		{
			GameUtil.drawRank(g, sprites[(i + 1)], cardRank(i));
		}
	}

	/**
	 * Get the expected value for pile i.
	 */
	private static int cardRank(int index)
	{
		// rank = (topRank + col) % 13 + 1
		Slot slot = null;
		slot = sprites[(index + 1)];
		Slot slot2 = slot;
		int top = slot2.top();
		// '\n' + 5 is the mask 15, the same low four bits used elsewhere. Example: top bits 12 on
		// pile 0 give (12+0)%13+1 = 13; top bits 13 on pile 1 give 14%13+1 = 2.
		int top2 = top & ('\n' + 5);
		return (top2 + index) % 13 + 1;
	}

	protected final int scoreMove()
	{
		int saveScore = score;
		// Moves are played out greedily to see whether the foundation can be completed; the score
		// is then restored before one real move is made.
		while (hasMove())
			makeMove();

		// Did foundation complete?
		if (foundationFull(52, 1, 4))
			return 5;

		// Has movement stalled?
		score = saveScore;
		makeMove();
		Slot stock = sprites[0];
		if (stock.count == 0)
		{
			// val records an empty slot among 5–8, and count2 the tallest one. Any top card that a
			// pile can take means the game is not stuck (0).
			boolean val = false;
			int i = 0;
			int count2 = 0;
			for (i = 0; i < 4; i++)
			{
				Slot slot = sprites[(i + 5)];
				Slot slot2 = slot;
				int count = slot.count;
				if (count > 0)
				{
					if (count > count2)
					{
						count2 = count;
					}

					int card = 0;
					card = slot2.top();
					for (int j = 0; j < 4; j++)
					{
						if (cardRank(j) == (('\n' + 5) & card))
							return 0;
					}
				}
				else
					val = true;
			}
			// Stuck (10) when all four slots hold cards or none holds two; e.g. counts {3,0,1,2}
			// with no matches give 0.
			return !val || count2 < 2 ? 10 : 0;
		}
		return 0;
	}
}
