/*
 * Implements a pyramid solitaire on 33 piles: pile 0 is the stock, 1 to 28 are the seven pyramid
 * rows stored row by row, 29 to 31 are three waste piles and 32 collects removed cards. A card is
 * removed alone when its value is 13, or in a pair whose values sum to 13, and only free cards
 * qualify: the locked array marks uncovered pyramid cards plus the waste piles. refresh rebuilds
 * locked and the cursor grid after changes, redraw enables only legal partners for a held card,
 * and tryAutoFoundation logs the removals. playRound reports a win when pile 32 holds 52 cards and
 * a dead end when nothing can pair.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PyramidBoard extends CardGame
{
    /**
     * True for piles whose card may be taken, namely uncovered pyramid cards and the three waste
     * piles; indexed by pile number.
     */
    private boolean[] locked;
    
    /**
     * rowStart[r] is the first pile of pyramid row r, so row r spans rowStart[r] to
     * rowStart[r+1]-1, and rowStart[7] is 29.
     */
    private int[] rowStart;
    
    /**
     * Holds up to 3 waste values plus 7 column values for the dead-end test in playRound.
     */
    private int[] scratch;
    
    private static final int[] cardTypes =
    {
        1, 3, 5, 7
    };
    
    private static final int[] cardCounts =
    {
        20, 25, 25, 50
    };
    
public PyramidBoard()
    {
        super(2, App.getString(114), 115, 65538, 100, 50, 1, cardTypes, cardCounts, 33, 2, 7, 16, 6553, 6553);
        // One flag per pile, matching the 33 piles given to the superclass.
        locked = new boolean[33];
        scratch = new int[10];
    }
    
public final void focusCell(int cellNumber, int modeChanged)
    {
        int[] deckSlot =
        {
            6, -1
        };
        super.layoutPiles(deckSlot, 2, modeChanged, false, false);
        rowStart = new int[8];
        
        // Rows are laid out downward from columnX[0], and each row is shifted right by half a gap
        // per card it lacks so the rows centre; row 0 starts three gaps in and row 6 at marginX.
        int baseY = super.columnX[0];
        int pileIndex = 1;
        rowStart[0] = 1;
        
        for (int row = 0; row < 7; row++)
        {
            int x = super.marginX + ((6 - row) * super.rowGap) / 2;
            
            for (int i = 0; i <= row; i++)
            {
                super.piles[pileIndex].place(x, baseY, 4, -1, 1, 0);
                
                // Only the bottom row is put in the grid here; refresh later replaces these
                // entries with the lowest free card of each column.
                if (row == 6)
                    super.setGridCell(pileIndex, i, 0);
                    
                x += super.rowGap;
                pileIndex++;
            }
            
            baseY += super.faceOffset;
            rowStart[row + 1] = pileIndex;
        }
        
        // When the pyramid's bottom plus 24 reaches columnX[1], that position is pushed down just
        // far enough to clear it.
        if (baseY + 24 >= super.columnX[1])
            super.columnX[1] += baseY + 24 - super.columnX[1];
            
        int wasteX = super.marginX + (2 * super.rowGap);
        int foundationX = super.columnX[1];
        
        // Waste piles take grid columns 2 to 4 of the lower row, starting two gaps right of the
        // margin; the discard pile sits six gaps in and the stock at the margin in column 0.
        for (int i = 0; i < 3; i++)
        {
            super.piles[i + 29].place(wasteX, foundationX, 4, 0, 0, 0);
            super.setGridCell(i + 29, i + 2, 1);
            wasteX += super.rowGap;
        }
        
        super.piles[32].place(super.marginX + (6 * super.rowGap), foundationX, 5, 0, 0, 0);
        super.piles[0].place(super.marginX, foundationX, 5, 2, 0, 0);
        super.setGridCell(0, 0, 1);
    }
    
public final void drawBoard()
    {
        // Only the waste piles start free; refresh(true) then marks the bottom pyramid row and any
        // other uncovered cards.
        for (int i = 0; i < locked.length; i++)
            locked[i] = (i >= 29) && (i < 32);
            
        setPilesActive(30);
        refresh(true);
        fillDeck(super.piles[0], 1);
    }
    
    // Deals up to three cards onto the waste piles, or moves the waste back to the deck when empty
public final void onSelect()
    {
        Card deck = super.piles[0];
        boolean sound = false;
        
        if (deck.count == 0)
        {
            // Recycling takes one card per pass from piles 31, 30 and 29 in that order until every
            // count is used up, so the waste returns interleaved; e.g. counts 2, 1, 1 for piles 29
            // to 31 queue 31, 30, 29 and then 29 again.
            int[] wasteRemain = new int[3];
            
            for (int i = 0; i < 3; i++)
                wasteRemain[i] = super.piles[i + 29].count;
                
            int recycled;
            
            do
            {
                recycled = 0;
                
                for (int i = 0; i < 3; i++)
                {
                    int src = 2 - i;
                    
                    if (wasteRemain[src] > 0)
                    {
                        wasteRemain[src]--;
                        recycled++;
                        
                        // The cursor colour is set once, on the first queued move; the sound and
                        // redoStep run only when a move was queued, so an empty stock with empty
                        // waste does nothing.
                        if (!sound)
                        {
                            sound = true;
                            setCursorColor(250, 41);
                        }
                        
                        appendRepeatMoves(29 + src, 0, 1, false);
                    }
                }
            }
            while (recycled > 0);
        }
        else
        {
            sound = true;
            int drawCount = 3;
            setCursorColor(250, 125);
            
            // Deals onto piles 29, 30 and 31 in turn, as many cards as GameUtil.pick(3,
            // deck.count) allows, each move flagged true, unlike the recycle moves.
            for (int i = 0; i < GameUtil.pick(drawCount, deck.count); i++)
                appendRepeatMoves(0, 29 + i, 1, true);
        }
        
        if (sound)
        {
            redoStep(true);
            GameUtil.playSound(5);
        }
    }
    
public final void pickPile(int dx, int dy)
    {
        int prev = super.cursorPile;
        
        if (moveCursor(dx, dy, 1))
        {
            // In modes below 2 the cursor may not land on a pyramid card by movement, so it is put
            // back on the previous pile before resetCursor.
            if ((super.currentMode < 2) && (super.cursorPile >= 1) && (super.cursorPile < 29))
                super.cursorPile = prev;
                
            resetCursor();
        }
    }
    
public final void onNoMove()
    {
        if (super.heldPile.count > 0)
        {
            // A held card is first offered as a pair to the pile under the cursor; failing that,
            // one card is shifted between the held pile and its source around a redraw, and
            // commitHeldPile finishes.
            if ((super.cursorPile != 0) && tryAutoFoundation(super.cursorPile))
                return;
                
            super.heldPile.stackOn(super.piles[super.lastFromPile], 1);
            redraw();
            super.needsRedraw = true;
            super.piles[super.lastFromPile].stackOn(super.heldPile, 1);
            commitHeldPile();
        }
        else if (super.cursorPile == 0)
            onSelect();
        else if (tryAutoFoundation(super.cursorPile))
        {
            GameUtil.playSound(5);
        }
        else
        {
            // With nothing held, tryAutoFoundation accepts only a king, so any other card ends
            // here.
            flushHeld();
        }
    }
    
public final void onRetry()
    {
        if (super.heldPile.count > 0)
        {
            // Tries pyramid piles 28 down to 1 (i below 28 maps to 28 - i), then waste piles 29 to
            // 31 (i from 28 to 30); i of 31 and 32 are skipped, and the first enabled pile other
            // than the source that pairs with the held card is removed.
            for (int i = 0; i < 33; i++)
            {
                int pile = 0;
                
                if (i < 28)
                    pile = 27 - i + 1;
                else if (i < 31)
                    pile = i - 28 + 29;
                else
                    continue;
                    
                if (!super.piles[pile].disabled && (pile != super.lastFromPile) && tryAutoFoundation(pile))
                {
                    GameUtil.playSound(5);
                    return;
                }
            }
        }
        
        onNoMove();
    }
    
public final void onPileSelected(int slot, boolean force)
    {
        if (slot == 32)
        {
            // Counts pyramid rows whose piles are all empty; k walks the piles in order, and row i
            // covers i+1 piles.
            int removedRows = 0;
            
            for (int i = 0, k = 1; i < 7; i++)
            {
                boolean rowClear = true;
                
                for (int j = 0; j <= i; j++)
                {
                    rowClear &= super.piles[k].count == 0;
                    k++;
                }
                
                if (rowClear)
                    removedRows++;
            }
            
            // claimSlot decides from the cleared-row count whether a reward applies; a
            // non-negative slot selects the passcode shown through messages[2] and the reward
            // added with it.
            if ((slot = claimSlot(removedRows, 0)) >= 0)
            {
                int confirm = super.savedPasscodes[slot];
                String n = App.format(super.messages[2], new String[]
                {
                    Integer.toString(confirm)
                });
                addMessage(n, super.rewards[slot], 1);
            }
        }
        else if ((super.cursorPile >= 1) && (super.cursorPile < 29))
        {
            int before;
            
            do
            {
                // Steps the cursor until a pass leaves it unchanged: on an empty pile it moves to
                // a non-empty pile in the row above (same column, then one left), or to waste pile
                // 30 if there is none; on a non-empty pile it moves down to a non-empty pile in
                // the next row, same column first.
                before = super.cursorPile;
                int row = 0;
                
                while (super.cursorPile >= rowStart[row + 1])
                    row++;
                    
                // The row comes from scanning rowStart, and the column is the offset within that
                // row.
                int col = super.cursorPile - rowStart[row];
                
                if (super.piles[super.cursorPile].count == 0)
                {
                    if (tryMoveTo(row - 1, col) || tryMoveTo(row - 1, col - 1))
                        continue;
                    else
                    {
                        super.cursorPile = 30;
                        return;
                    }
                }
                
                if (++row < 7)
                {
                    if (tryMoveTo(row, col))
                        continue;
                    else
                        tryMoveTo(row, col + 1);
                }
            }
            while (before != super.cursorPile);
        }
    }
    
private boolean tryMoveTo(int row, int col)
    {
        // Negative coordinates are rejected, and the cursor moves only onto a pile that holds
        // cards.
        if ((row >= 0) && (col >= 0) && (col <= row))
        {
            int idx = col + rowStart[row];
            
            if (super.piles[idx].count > 0)
            {
                super.cursorPile = idx;
                return true;
            }
        }
        
        return false;
    }
    
public final void redraw()
    {
        resetCursor();
        refresh(super.heldPile.count == 0);
        int heldVal = 0;
        
        // A card's value is the low four bits of its top code.
        if (super.heldPile.count > 0)
            heldVal = super.heldPile.getCode() & 0xF;
            
        boolean emptyHeld = super.heldPile.count == 0;
        
        for (int i = 0; i < 33; i++)
        {
            Card pile = super.piles[i];
            int val = 0;
            
            if (pile.count > 0)
                val = pile.getCode() & 0xF;
                
            // With nothing held every pile is enabled; while holding, a pile stays enabled only if
            // it is free and its value plus the held value is 13, e.g. holding a 6 enables only
            // free 7s.
            if (emptyHeld)
                pile.disabled = false;
                
            if (super.heldPile.count > 0)
                pile.disabled = !locked[i] || (val + heldVal != 13);
        }
        
        // The cursor pile is always re-enabled, so the cursor never rests on a disabled pile.
        super.piles[super.cursorPile].disabled = false;
    }
    
    // Recomputes the free cards and the cursor grid; returns the pile the cursor should move to
private int refresh(boolean needsInit)
    {
        int mirror;
        int ref = 0;
        
        if (needsInit)
        {
            ref = 1;
            
            for (int row = 0; row < 7; row++)
            {
                int nextRow = row + 1;
                
                for (int col = 0; col <= row; col++)
                {
                    // Pile ref in row r is covered by piles ref+r+1 and ref+r+2, e.g. pile 1 by 2
                    // and 3 and pile 2 by 4 and 5; a card is free when its pile has cards and it
                    // is either in the bottom row or both covering piles are empty.
                    locked[ref] = (super.piles[ref].count > 0) && ((row == 6) || ((super.piles[nextRow + ref].count == 0) && (super.piles[1 + nextRow + ref].count == 0)));
                    ref++;
                }
            }
        }
        
        ref = 0;
        
        for (int row = 0; row < 7; row++)
        {
            // Finds the grid column that holds the cursor before the grid row is cleared.
            if (pickPileIndex(row) == super.cursorPile)
                ref = row;
                
            setGridCell(-1, row, 0);
        }
        
        for (int row = 0; row < 7; row++)
        {
            // For column c, scans the diagonal piles rowStart[level]+c from the bottom row upward
            // and registers the first free one at column c plus half the rows climbed; e.g. column
            // 2 found at level 4 is pile 13, placed in column 2 + (6-4)/2 = 3.
            for (int level = 6; level >= row; level--)
            {
                int idx = rowStart[level] + row;
                
                if (locked[idx])
                {
                    setGridCell(idx, row + ((6 - level) / 2), 0);
                    break;
                }
            }
        }
        
        mirror = super.cursorPile;
        
        // With the cursor in the pyramid, the nearest column that still has a free card supplies
        // the target, nearness being GameUtil.distance of the column difference while scanning
        // from the old column and wrapping past 6; with none left the target is waste pile 30, and
        // outside the pyramid the cursor pile is returned.
        if ((super.cursorPile >= 1) && (super.cursorPile < 29))
        {
            int bestTarget = -1;
            int bestDist = Integer.MAX_VALUE;
            int col = ref;
            
            for (int i = 0; i < 7; i++)
            {
                int slot = pickPileIndex(col);
                
                if (slot != -1)
                {
                    int dist = GameUtil.distance(ref - col);
                    
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        bestTarget = slot;
                    }
                }
                
                col = (col + 1) % 7;
            }
            
            mirror = bestTarget < 0 ? 30 : bestTarget;
        }
        
        return mirror;
    }
    
    // Removes a king alone, or a pair of cards whose values add up to 13
private boolean tryAutoFoundation(int slot)
    {
        int destCode = 0;
        int pileCode = super.piles[slot].getCode();
        
        if (super.heldPile.count > 0)
            destCode = super.heldPile.getCode();
            
        int pileVal = pileCode & 0xF;
        // With nothing held only a king qualifies; with a card held the two values must sum to 13,
        // e.g. a held 5 and a pile 8, and the pile must not be the held card's own source.
        boolean singleKing = (pileVal == 13) && (destCode == 0);
        
        if (!singleKing && ((pileVal + (destCode & 0xF) != 13) || (slot == super.lastFromPile)))
            return false;
            
        resetCursorColor();
        // refresh(true) runs between two stackOn calls that shift one card and then shift it back,
        // so the cursor target it returns comes from that intermediate state.
        super.piles[slot].stackOn(super.heldPile, 1);
        int view = refresh(true);
        super.heldPile.stackOn(super.piles[slot], 1);
        
        if (!singleKing)
        {
            // For a pair the source pile is logged first, flagged true, then the target pile; a
            // single king logs only its own pile.
            super.heldPile.stackOn(super.piles[super.lastFromPile], 1);
            logMove(super.lastFromPile, 32, 1, true);
        }
        
        logMove(slot, 32, 1, false);
        super.cursorPile = view;
        redoStep(true);
        return true;
    }
    
public final boolean checkAutoFinish(boolean manual)
    {
        int remaining = 0;
        
        for (int i = 0; i < 3; i++)
            remaining += super.piles[29 + i].count;
            
        // Empty waste with cards left in the stock triggers an automatic deal; otherwise only a
        // manual request goes on to canAutoFinish.
        if ((remaining == 0) && (super.piles[0].count > 0))
        {
            onSelect();
            return true;
        }
        else if (!manual)
        {
            return false;
        }
        
        return canAutoFinish();
    }
    
public final int playRound()
    {
        // Returns 5 when all 52 cards are removed, 10 when no move remains and 0 while play goes
        // on.
        if (super.piles[32].count == 52)
            return 5;
        else if (super.piles[0].count == 0)
        {
            int seen;
            boolean blocked;
            seen = 0;
            blocked = true;
            
            for (int i = 0; i < 3; i++)
            {
                Card waste = super.piles[29 + i];
                
                // Any waste pile with more than one card still has cards beneath, so the game is
                // not blocked; otherwise each top value is collected.
                if (waste.count > 0)
                {
                    scratch[seen++] = waste.getCode() & 0xF;
                    
                    if (waste.count > 1)
                    {
                        blocked = false;
                        break;
                    }
                }
            }
            
            if (!blocked)
                return 0;
            else
            {
                // Adds the free card of each grid column, up to 7, so scratch holds at most 10
                // values.
                for (int i = 0; i < 7; i++)
                {
                    int slot = pickPileIndex(i);
                    
                    if (slot != -1)
                        scratch[seen++] = super.piles[slot].getCode() & 0xF;
                }
                
                blocked = true;
                
                // Blocked unless a collected value is a king or two values sum to 13; the inner
                // break leaves only the pair loop, but blocked stays false.
                for (int i = 0; i < seen; i++)
                {
                    int top = scratch[i];
                    
                    if (top == 13)
                    {
                        blocked = false;
                        break;
                    }
                    
                    for (int j = i + 1; j < seen; j++)
                    {
                        if (top + scratch[j] == 13)
                        {
                            blocked = false;
                            break;
                        }
                    }
                }
                
                return blocked ? 10 : 0;
            }
        }
        else
            return 0;
    }
    
public final void loadState(DataInputStream stream) throws IOException
    {
        super.loadState(stream);
        // locked is not read from the stream, so it is rebuilt from the loaded piles.
        refresh(true);
    }
}
