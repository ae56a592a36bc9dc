/*
 * Plays pyramid solitaire over 33 slots: stock 0, a seven-row pyramid in slots 1–28, three waste
 * slots 29–31 and a removed pile 32. rowStarts holds each row's first index, and rowStarts[7] = 29
 * ends the pyramid. A single 13 or any two cards summing to 13 go to slot 32, and only slots
 * marked in playable may take part. recomputePlayable rebuilds those flags and the column markers;
 * it runs on deal, after each removal, on highlight updates with an empty hand and after loading,
 * and it also proposes the next selection.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PyramidSolitaire extends Scene
{
	private static final int[] pileStarts = {1, 3, 5, 7};
	private static final int[] pileLimits = {20, 25, 25, 50};

	// Which slots are currently playable.
	private boolean[] playable = new boolean[33];
	private int[] rowStarts;
	private int[] removedRanks = new int[10];

	public PyramidSolitaire()
	{
		super(2, Navigator.getText(82), 83, 65538, 0, 1, 4, 600000, 100, 50, 1, pileStarts, pileLimits, 33, 0, 2, 7, 16, 6553, 6553);
	}

	public final void layoutPiles(int param, int param2)
	{
		addPileGroup(new int[] {6, -1}, param, param2, false, false);
		rowStarts = new int[8];

		int cardY = rowYs[0];
		int index = 1;
		rowStarts[0] = 1;

		for (int row = 0; row < 7; row++)
		{
			// Each row is centred: row r starts (6 - r) half-gaps in, so row 0 sits three gaps
			// right and row 6 at startX.
			int cx = startX + (6 - row) * cardGapX / 2;

			for (int col = 0; col <= row; col++)
			{
				sprites[index].addCard(cx, cardY, 4, -1, 0, 1, 0);

				// Only the bottom row gets initial column markers; recomputePlayable moves them up
				// as cards clear.
				if (row == 6)
					placeCard(index, col, 0);

				cx += cardGapX;
				index++;
			}

			cardY += rowGapY;
			rowStarts[row + 1] = index;
		}

		// If the pyramid's bottom plus 38 pixels reaches the lower row, that row is pushed down
		// just far enough.
		if (cardY + 44 - 6 >= rowYs[1])
		{
			rowYs[1] += cardY + 44 - 6 - rowYs[1];
		}

		int cx = startX + 2 * cardGapX;
		int cy = rowYs[1];

		for (int i = 0; i < 3; i++)
		{
			sprites[i + 29].addCard(cx, cy, 4, 0, 0, 0, 0);
			placeCard(i + 29, i + 2, 1);
			cx += cardGapX;
		}

		sprites[32].addCard(startX + 6 * cardGapX, cy, 5, 0, 0, 0, 0);
		sprites[0].addCard(startX, cy, 5, 2, 0, 0, 0);
		placeCard(0, 0, 1);
	}

	protected final void dealCards()
	{
		// Only the three waste slots start playable.
		for (int i = 0; i < playable.length; i++)
		{
			// Pyramid slots start unplayable here and are set from card counts by
			// recomputePlayable(true) below.
			playable[i] = i >= 29 && i < 32;
		}

		setTop(30);
		recomputePlayable(true);
		moveCards(sprites[0], 1);
	}

	protected final void drawFromStock()
	{
		boolean moved = false;
		Slot stock = sprites[0];
		if (stock.count != 0)
		{
			moved = true;
			playTone(250, 125);

			// Move up to 3 cards to waste pile
			for (int i = 0, n = GameUtil.min(3, stock.count); i < n; ++i)
				shiftCards(0, i + 29, 1);
		}
		else
		{
			// Load the on-pile card totals.
			int[] stack = new int[3];
			// Waste counts are snapshotted so the loop ends once each has been emptied. Each pass
			// takes one card from 31, then 30, then 29; e.g. counts {2,0,1} need two passes, and a
			// third finds nothing and stops.
			for (int i = 0; i < 3; ++i)
				stack[i] = sprites[i + 29].count;

			while (true)
			{
				// Disassemble the pile and restore to stock.
				int count = 0;

				for (int i = 0; i < 3; ++i)
				{
					int pile = 2 - i;
					if (stack[pile] > 0)
					{
						stack[pile] -= 1;
						count++;

						if (!moved)
						{
							moved = true;
							playTone(250, 41);
						}

						transferCards(pile + 29, 0, 1, false);
					}
				}

				if (count <= 0)
					break;
			}
		}

		// With stock and waste both empty, nothing moves and no win check runs.
		if (moved)
		{
			checkWin();
			GameUtil.playSound(5);
		}
	}

	protected final void onPointerPressed(int px, int py)
	{
		// Keep the previous pyramid selection while cursor is below 2.
		int oldSelected = selected;
		if (handlePress(px, py, 1))
		{
			// A press on cursor row 0 or 1 must not replace a pyramid selection, so the earlier
			// one is put back.
			if (cursor < 2 && selected >= 1 && selected < 29)
				selected = oldSelected;

			refresh();
		}
	}

	protected final void autoMove()
	{
		Slot held = this.held;
		if (held.count > 0)
		{
			if (selected != 0 && tryRemovePair(selected))
				return;

			// When no pair forms, the held card is set back on its source, highlights are
			// recomputed, and the card is picked up again from the focus slot.
			this.held.moveTo(sprites[focus], 1);
			updateHighlights();
			clearSelection();
			sprites[focus].moveTo(this.held, 1);
			afterMove();
			return;
		}

		// With nothing held, slot 0 draws, and any other slot may be cleared alone only if its top
		// is a 13.
		if (selected == 0)
		{
			drawFromStock();
			return;
		}

		if (tryRemovePair(selected))
		{
			GameUtil.playSound(5);
		}
		else
		{
			endTurn();
		}
	}

	protected final void onTick()
	{
		Slot held = this.held;
		if (held.count > 0)
		{
			// Partners are tried from slot 28 back to 1, so lower rows come first, then waste
			// 29–31; indices 31 and 32 of the loop are skipped. Only unhighlighted slots, which
			// updateHighlights marks as valid partners, are tried.
			for (int i = 0; i < 33; ++i)
			{
				int idx;
				if (i < 28)
					idx = 27 - i + 1;
				else
				{
					if (i >= 31)
						continue;
					idx = i - 28 + 29;
				}
				if (sprites[idx].highlighted == false)
				{
					if (idx != focus && tryRemovePair(idx))
					{
						GameUtil.playSound(5);
						return;
					}
				}
			}
		}
		autoMove();
	}

	/**
	 * Slot 32 shows a hint based on the number of cleared rows; a pyramid
	 * selection is moved onto a card that is there.
	 */
	protected final void selectPile(int index, boolean activate)
	{
		if (index == 32)
		{
			// Count the cleared rows.
			int idx = 0;
			// A row counts as cleared when every slot in it is empty; ind walks the pyramid row by
			// row.
			int ind = 1;
			for (int row = 0; row < 7; row++)
			{
				boolean uncovered = true;
				for (int col = 0; col <= row; col++)
				{
					Slot slot = sprites[ind++];
					uncovered &= slot.count == 0;
				}
				if (uncovered)
					idx++;
			}

			idx = matchRow(idx, 0);
			if (idx >= 0)
			{
				int rank = ranks[idx];
				String msg = Navigator.format(messages[2], new String[]{Integer.toString(rank)});
				// The hint points at the first slot of row 7 - rank.
				Slot find = sprites[rowStarts[7 - rank]];
				addHint(new int[]{0, find.cx, y, 44});
				showNotice(msg, images[idx], 1);
			}
		}
		else if (selected >= 1 && selected < 29)
		{
			// Move the selection until it rests on a card.
			int previous;
			// Repeats until the selection stops moving. An empty slot steps up to column col or
			// col-1, and if neither has a card, selection falls back to slot 30. An occupied slot
			// steps down to column col, else col+1.
			do
			{
				previous = selected;

				int row = 0;
				while(selected >= rowStarts[row + 1]) 
					row++;

				int col = selected - rowStarts[row];
				Slot slot = sprites[selected];
				if (slot.count == 0)
				{
					row--;
					if (!tryPlace(row, col) && !tryPlace(row, col - 1))
					{
						selected = 30;
						return;
					}
				}
				else if (++row < 7 && !tryPlace(row, col))
				{
					tryPlace(row, col + 1);
				}
			} while (previous != selected);
		}
	}

	// Select the card at row i, column j if there is one.
	private final boolean tryPlace(int i, int j)
	{
		// Rejects row -1 and columns outside 0..i, so stepping off the pyramid's edge just fails.
		if (i >= 0 && j >= 0 && j <= i)
		{
			int idx = j + rowStarts[i];
			Slot slot = sprites[idx];
			if (slot.count > 0)
			{
				selected = idx;
				return true;
			}
		}

		return false;
	}

	protected final void updateHighlights()
	{
		refresh();
		// Recompute playable cards when nothing is held.
		recomputePlayable(held.count == 0);
		int heldIndex = 0;
		if (held.count > 0)
		{
			// Only the low four bits are compared. With a held 6, a playable slot topped by 7
			// stays unhighlighted because 6 + 7 = 13.
			heldIndex = held.top() & ('\n' + 5);
		}

		int card;
		Slot slot;

		// Now set highlights.
		for (int i = 0; i < 33; i++)
		{
			slot = sprites[i];
			card = 0;

			if (slot.count > 0)
				card = slot.top() & ('\n' + 5);

			if (held.count == 0)
			{
				slot.highlighted = false;
			}

			if (held.count > 0)
			{
				// Empty slots read as 0, but empty pyramid slots are never playable, so they stay
				// highlighted.
				slot.highlighted = !playable[i] || card + heldIndex != 13;
			}
		}
		// The selected slot is always left unhighlighted.
		slot = sprites[selected];
		slot.highlighted = false;
	}

	/**
	 * Recompute which pyramid cards are exposed (when mustRefresh is set),
	 * place the row markers and return the slot to select next.
	 */
	private int recomputePlayable(boolean mustRefresh)
	{
		if (mustRefresh)
		{
			int idx = 1;
			for (int row = 0; row < 7; row++)
			{
				int nextRow = row + 1;
				for (int col = 0; col <= row; col++)
				{
					// A card is exposed when it is in the bottom row or both cards below it are
					// gone; the children of idx sit at idx + row + 1 and idx + row + 2, e.g. slot
					// 2 (row 1) rests on 4 and 5.
					playable[idx] = (sprites[idx]).count > 0
							&& (row == 6 || sprites[nextRow + idx].count == 0 && sprites[nextRow + 1 + idx].count == 0);
					idx++;
				}
			}
		}

		int idx = 0;
		// Clear all rows.
		for (int i = 0; i < 7; i++)
		{
			// Remembers which column marker matched the current selection before all markers are
			// cleared.
			if (findRowCard(i, 0) == selected)
				idx = i;
			placeCard(-1, i, 0);
		}

		// Set the bottom most cards only.
		for (int i = 0; i < 7; i++)
		{
			// In each column i, the lowest playable card from row 6 up to row i receives the
			// marker, at position i + (6 - row) / 2.
			for (int row = 6; row >= i; row--)
			{
				int idx2 = rowStarts[row] + i;
				if (playable[idx2])
				{
					placeCard(idx2, i + (6 - row) / 2, 0);
					break;
				}
			}
		}

		int idx2 = selected;
		if (selected >= 1 && selected < 29)
		{
			// Find closest playable card.
			int best = -1;
			int score = Integer.MAX_VALUE;
			int start = idx;

			// Columns are visited from the remembered one onward, wrapping modulo 7. The first
			// marker with the smallest GameUtil.dist wins ties; the result is only replaced for a
			// pyramid selection.
			for (int i = 0; i < 7; ++i)
			{
				int match = findRowCard(start, 0);
				if (match != -1)
				{
					int dist = GameUtil.dist(idx - start);
					if (dist < score)
					{
						score = dist;
						best = match;
					}
				}
				start = (start + 1) % 7;
			}

			// Fall back to slot 30.
			idx2 = best < 0 ? 30 : best;
		}

		return idx2;
	}

	// Check for removing a pair.
	private boolean tryRemovePair(int index)
	{
		int other = 0;
		int rank = 0;

		Slot dest = sprites[index];
		rank = dest.top();
		if (held.count > 0)
		{
			other = held.top();
		}
		rank = rank & ('\n' + 5);

		// With nothing held, other is 0, so only a 13 clears alone; a held 4 and a 9 below also
		// qualify, unless the slot is the held card's own source.
		boolean king = rank == 13 && other == 0;
		if (king || rank + (other & ('\n' + 5)) == 13 && index != focus)
		{
			saveUndo();
			// The card is lifted off while playable is rebuilt so the next selection ignores it.
			// It is then put back and sent to slot 32 after the held partner.
			dest.moveTo(held, 1);
			int select = recomputePlayable(true);
			held.moveTo(sprites[index], 1);
			if (!king)
			{
				held.moveTo(sprites[focus], 1);
				moveToRow(focus, 32, 1, true);
			}
			moveToRow(index, 32, 1, false);
			selected = select;
			checkWin();
			return true;
		}

		return false;
	}

	protected final boolean tryFinish(boolean auto)
	{
		int sum = 0;
		for (int i = 0; i < 3; i++)
		{
			Slot stack = sprites[i + 29];
			sum += stack.count;
		}

		Slot hand = sprites[0];

		// When all three waste slots are empty and the stock has cards, a draw happens
		// automatically.
		if (sum == 0 && hand.count > 0)
		{
			drawFromStock();
			return true;
		}

		if (auto == false)
			return false;

		return hasMove();
	}

	protected final int scoreMove()
	{
		Slot end = sprites[32];
		if (end.count == 52)
			return 5;

		Slot stock = sprites[0];
		if (stock.count == 0)
		{
			// Any waste slot with more than one card means further plays exist.
			boolean fail = true;
			int idx = 0;
			int i = 0;
			for (i = 0; i < 3; i++)
			{
				Slot slot = sprites[i + 29];
				int count = slot.count;

				if (count > 0)
				{
					// removedRanks holds up to 3 waste tops plus 7 column markers, which fits its
					// 10 entries.
					removedRanks[idx++] = slot.top() & ('\n' + 5);
					if (count > 1)
					{
						fail = false;
						break;
					}
				}
			}

			if (fail)
			{
				// Load the live columns.
				for (int row = 0; row < 7; row++)
				{
					int card = findRowCard(row, 0);
					if (card == -1)
						continue;
					
					removedRanks[idx++] = (sprites[card]).top() & ('\n' + 5);
				}

				// Stuck (10) unless some collected rank is 13 or two sum to 13, e.g. 4 and 9
				// return 0.
				for (i = 0; i < idx; i++)
				{
					int num = removedRanks[i];
					if (num == 13)
					{
						fail = false;
						break;
					}

					int j = i + 1;
					while (j < idx)
					{
						if (num + removedRanks[j] == 13)
						{
							fail = false;
							break;
						}
						j++;
					}
				}

				return fail ? 10 : 0;
			}
		}

		return 0;
	}

	public final void loadState(DataInputStream stream) throws IOException
	{
		// playable and the markers depend on slot contents, so they are rebuilt from the loaded
		// state.
		super.loadState(stream);
		// compute playable buffer
		recomputePlayable(true);
	}
}
