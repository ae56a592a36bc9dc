/*
 * Implements a solitaire on nine piles: pile 0 is the stock, 1 to 4 are foundations and 5 to 8 are
 * holding piles. Foundation i takes ranks stepping by i+1 modulo 13, as rankFor works out from its
 * top card, so foundation 0 counts by ones and foundation 3 by fours. redraw enables only legal
 * targets for a held card, onAction and checkAutoFinish compare holding tops against rankFor, and
 * paintBoard shows each foundation's next rank. playRound reports a win once hasEnoughCards(52, 1,
 * 4) holds, and a dead end when the stock is empty and nothing fits.
 */
import javax.microedition.lcdui.Graphics;

public final class FoundationBoard extends CardGame
{
    private static final int[] foundationTypes =
    {
        2, 4, 8, 13
    };
    
    private static final int[] foundationCounts =
    {
        10, 15, 15, 20
    };
    
public FoundationBoard()
    {
        super(9, App.getString(159), 160, 65545, 200, 50, 4, foundationTypes, foundationCounts, 9, 2, 5, -1, 56173, 57344);
    }
    
public final void focusCell(int cellNumber, int modeChanged)
    {
        placeCard(0, 0, 1, 4, 0, 0, 0);
        int i;
        
        for (i = 0; i < 4; i++)
            placeCard(i + 1, 1 + i, 0, 4, 0, 1, 0);
            
        for (i = 0; i < 4; i++)
            placeCard(i + 5, 1 + i, 1, 2, 0, 0, 0);
            
        int[] u =
        {
            0, 12
        };
        layoutPiles(u, 7, modeChanged, true, true);
    }
    
public final void drawBoard()
    {
        setPilesActive(0);
        Card sp = super.piles[0];
        fillDeck(sp, 1);
        
        for (int i = 0; i < 4; i++)
        {
            // z takes 4, 19, 34 and 49 for i from 0 to 3, and each is passed to both setX and setY
            // of the stock.
            int z = (i << 4) + 4 - i;
            sp.setX(z);
            sp.setY(z);
        }
    }
    
public final void onNoMove()
    {
        // A held card is always dropped; with nothing held, the cursor on a foundation does
        // nothing and any other pile goes to flushHeld.
        if (super.heldPile.count > 0)
        {
            dropHeld();
            return;
        }
        else if ((super.cursorPile < 5) && (super.cursorPile != 0))
            return;
            
        flushHeld();
    }
    
public final void onRetry()
    {
        // autoDropFirst gets the first chance; the normal select path runs only when it returns
        // false.
        if (autoDropFirst())
            return;
            
        onNoMove();
    }
    
public final void onAction(int controlIndex)
    {
        switch (controlIndex)
        {
            case 51:

                Card p;

                // Only the stock and holding piles can send their top card, and it goes to the
                // first foundation, from 1 to 4, whose needed rank equals the card's value.
                if ((super.cursorPile != 0) && (super.cursorPile < 5))
                    return;

                if ((p = super.piles[super.cursorPile]).count > 0)
                {
                    int badge = p.getCode();

                    for (int f = 0; f < 4; f++)
                    {
                        if (rankFor(f) == (badge & 0xF))
                        {
                            playDrop(super.cursorPile, 1 + f, 1, true, true);
                            return;
                        }
                    }
                }

                return;
        }
    }
    
public final void pickPile(int dx, int dy)
    {
        // Foundations are disabled only while moveCursor runs with nothing held, so the cursor
        // skips them unless there is a card to place.
        if (super.heldPile.count == 0)
        {
            for (int i = 0; i < 4; i++)
                super.piles[1 + i].disabled = true;
        }
        
        if (moveCursor(dx, dy, 1))
            resetCursor();
            
        if (super.heldPile.count == 0)
        {
            for (int i = 0; i < 4; i++)
                super.piles[1 + i].disabled = false;
        }
    }
    
public final void onPileSelected(int idx, boolean compact)
    {
        if ((idx >= 1) && (idx < 5))
            announcePile(idx, false, false, compact);
    }
    
public final void redraw()
    {
        resetCursor();
        
        for (int i = 0; i < super.piles.length; i++)
        {
            int m = 0;
            Card p = super.piles[i];
            
            // Nothing held: piles with cards are enabled. Holding: the source pile is enabled; an
            // empty holding pile always is, a non-empty one only for a card taken from the stock;
            // a foundation is when its needed rank equals the held value; the stock otherwise
            // stays disabled.
            if (super.heldPile.count == 0)
                m = p.count > 0 ? 1 : 0;
            else
            {
                Card h = super.heldPile;
                int rank = h.codes[0] & 0xF;
                
                if (super.lastFromPile == i)
                    m = 1;
                else if ((i >= 5) && (i < 9))
                    m = p.count != 0 ? super.lastFromPile == 0 ? 1 : 0 : 1;
                else if ((i >= 1) && (i < 5))
                    m = rank == rankFor(i - 1) ? 1 : 0;
            }
            
            super.piles[i].disabled = m == 0;
        }
    }
    
public final boolean checkAutoFinish(boolean force)
    {
        // Runs only when forced, with the stock empty and nothing held; if no holding top matches
        // any foundation's needed rank, state marker 10 is recorded and applied through redoStep.
        if (!force)
            return false;
            
        if ((super.piles[0].count == 0) && (super.heldPile.count == 0))
        {
            Card p;
            boolean ok = true;
            
            for (int i = 0; i < 4; i++)
            {
                int b = rankFor(i);
                
                for (int j = 0; j < 4; j++)
                {
                    if (((p = super.piles[5 + j]).getCode() & 0xF) == b)
                    {
                        ok = false;
                        break;
                    }
                }
            }
            
            if (ok)
            {
                resetCursorColor();
                appendStateMarker(10);
                redoStep(true);
                return true;
            }
        }
        
        return false;
    }
    
public final void paintBoard(Graphics g)
    {
        for (int i = 0; i < 4; i++)
        {
            Card pile = super.piles[1 + i];
            int value = rankFor(i);
            int cx = pile.x + 4;
            // Each foundation gets a 7 by 7 filled box inside an 8 by 8 outline near its top-left
            // corner, then a 5 by 5 clip shows one glyph of the strip images[12], shifted left 5
            // pixels per rank; rank 4 shifts it by 15.
            int cy = pile.y + GameUtil.offset(9, 8);
            g.setClip(cx - 5, cy - 5, 15, 15);
            g.setColor(16777215);
            g.fillRect(cx - 1, cy - 1, 7, 7);
            g.setColor(11184810);
            g.drawRect(cx - 2, cy - 2, 8, 8);
            g.setClip(cx, cy, 5, 5);
            g.drawImage(GameUtil.images[12], cx - ((value - 1) * 5), cy, 0);
        }
    }
    
    // Rank that the given foundation pile needs next
private static int rankFor(int slot)
    {
        // Foundation 2 with a 3 on top needs (3 + 2) % 13 + 1 = 6; foundation 3 with a 12 needs
        // (12 + 3) % 13 + 1 = 3, wrapping past 13.
        return ((CardGame.piles[1 + slot].getCode() & 0xF) + slot) % 13 + 1;
    }
    
public final int playRound()
    {
        // Auto-finish steps are run ahead to test for a win; when not won, undoIndex is restored
        // and the view refreshed so the board returns to its earlier state.
        int saved = super.undoIndex;
        
        while (canAutoFinish())
            refreshView();
        
        if (hasEnoughCards(52, 1, 4))
            return 5;
            
        super.undoIndex = saved;
        refreshView();
        
        // With the stock empty, any holding top that fits a foundation keeps play going; otherwise
        // the game is blocked when the largest holding pile has fewer than 2 cards or no holding
        // pile is empty.
        if (super.piles[0].count == 0)
        {
            boolean gap = false;
            int maxCount = 0;
            
            for (int i = 0; i < 4; i++)
            {
                Card s;
                int sz = (s = super.piles[5 + i]).count;
                
                if (sz > 0)
                {
                    if (sz > maxCount)
                        maxCount = sz;
                        
                    int v = s.getCode();
                    
                    for (int j = 0; j < 4; j++)
                    {
                        if (rankFor(j) == (v & 0xF))
                            return 0;
                    }
                }
                else
                    gap = true;
            }
            
            if ((maxCount < 2) || !gap)
                return 10;
        }
        
        return 0;
    }
}
