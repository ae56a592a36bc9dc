import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The 13 card games as the player reaches them (main menu, "Play", the list of games): each is
 * dealt, shows its tutorial on first play (see CardTable.open), and is played by keys to an
 * illegal move (the piles stay) and a legal one (they change). Also: a saved game continues, and
 * undo and redo. The deal is random, so each test first swaps the few cards it plays into known
 * places of the dealt piles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesTest extends CardTable {

    @BeforeClass
    public static void toTheCardGames() throws Exception {
        Emu.start(null);
        Emu.toMenu();
        // Slot 12 is listed from unlock level 2, which daily visits grant: after 3 days, then 7.
        assertEquals(66, GameBase.lookupValue(3));
        assertEquals(67, GameBase.lookupValue(7));
        play();
        assertTrue("slot 12 listed", row(12) >= 0);
    }

    /** Swaps a 6 to the top of pile from and a 7 of the other colour to the top of pile to. */
    private static void sixAndSeven(int from, int to) throws Exception {
        synchronized (host()) {
            put(from, -1, card(0, 6));
            put(to, -1, card(1, 7));
        }
    }

    /** Key 3 refuses to send the 6 to a foundation; 5 on the 6 and 5 on the 7 move it there. */
    private static void sixOnSeven(int slot, int from, int to) throws Exception {
        open(slot);
        sixAndSeven(from, to);
        int left = count(from) - 1;
        int right = count(to) + 1;
        String before = snap();
        go(from);
        Emu.key('3');
        settled();
        assertEquals("a card that does not fit stays", before, snap());
        move(from, to);
        assertEquals(left, count(from));
        assertEquals(right, count(to));
        assertEquals(card(0, 6), top(to));
    }

    @Test
    public void slot00Klondike() throws Exception {
        sixOnSeven(0, 6, 7);
    }

    @Test
    public void slot01FreeCell() throws Exception {
        sixOnSeven(1, 5, 6);
    }

    @Test
    public void slot02Pyramid() throws Exception {
        open(2);
        synchronized (host()) {
            put(22, -1, card(0, 6));
            put(23, -1, card(2, 5));
            put(24, -1, card(1, 7));
        }
        String before = snap();
        go(22);
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        // 6 + 5 is not 13: the cursor passes over pile 23 to the 7 on pile 24
        step('6');
        assertEquals(24, SolitaireGame.cursorPile);
        step('4');
        assertEquals(22, SolitaireGame.cursorPile);
        Thread.sleep(400);
        Emu.key('5');
        settled();
        assertEquals("the card goes back to where it came from", before, snap());
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        step('6');
        Emu.key('5');
        settled();
        assertEquals(2, count(32));
        assertEquals(0, count(22));
        assertEquals(0, count(24));
        assertEquals(1, count(23));
    }

    @Test
    public void slot03PokerSquares() throws Exception {
        open(3);
        int next = top(0);
        go(13);
        Emu.key('5');
        settled();
        assertEquals(24, count(0));
        assertEquals(next, top(13));
        String placed = snap();
        Thread.sleep(400);
        Emu.key('5');
        settled();
        assertEquals("an occupied cell takes no card", placed, snap());
        Emu.key('7');
        settled();
        assertEquals("no undo in Poker Squares", placed, snap());
    }

    @Test
    public void slot04Spiderette() throws Exception {
        open(4);
        synchronized (host()) {
            pile(2).moveTopTo(pile(0), 1);
        }
        sixAndSeven(3, 4);
        String before = snap();
        Emu.key('1');
        settled();
        assertEquals("no deal while a column is empty", before, snap());
        move(3, 4);
        assertEquals(1, count(3));
        assertEquals(0, pile(3).moveLimit);
        assertEquals(card(0, 6), top(4));
        move(4, 2);
        assertEquals(card(0, 6), top(2));
    }

    @Test
    public void slot05FlowerGarden() throws Exception {
        sixOnSeven(5, 6, 7);
    }

    @Test
    public void slot06Scorpion() throws Exception {
        open(6);
        synchronized (host()) {
            put(6, -1, card(0, 6));
            put(7, -1, card(1, 7));
            put(8, -1, card(0, 7));
        }
        go(6);
        toTop();
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        // only the same suit one rank up takes it: the cursor passes over pile 7
        step('6');
        assertEquals(8, SolitaireGame.cursorPile);
        assertEquals(7, count(7));
        assertEquals(card(1, 7), top(7));
        Emu.key('5');
        settled();
        assertEquals(6, count(6));
        assertEquals(8, count(8));
        assertEquals(card(0, 6), top(8));
    }

    @Test
    public void slot07Yukon() throws Exception {
        sixOnSeven(7, 5, 6);
    }

    @Test
    public void slot08Golf() throws Exception {
        open(8);
        synchronized (host()) {
            put(1, -1, card(0, 6));
            put(2, -1, card(1, 7));
            put(3, -1, card(2, 9));
        }
        String before = snap();
        go(3);
        Emu.key('5');
        settled();
        assertEquals("a 9 does not go on a 6", before, snap());
        go(2);
        Emu.key('5');
        settled();
        assertEquals(card(1, 7), top(1));
        assertEquals(2, count(1));
        assertEquals(4, count(2));
    }

    @Test
    public void slot09Calculation() throws Exception {
        open(9);
        synchronized (host()) {
            put(0, -1, card(0, 9));
        }
        // the foundations (A, 2, 3, 4) want 2, 4, 6 and 8
        String before = snap();
        go(0);
        Emu.key('3');
        settled();
        assertEquals("a 9 stays", before, snap());
        int stock = count(0);
        move(0, 5);
        assertEquals(stock - 1, count(0));
        assertEquals(card(0, 9), top(5));
    }

    @Test
    public void slot10Rows() throws Exception {
        open(10);
        int queen = -1;
        synchronized (host()) {
            put(9, -1, card(0, 11));
            put(10, -1, card(1, 5));
            for (int p = 8; p >= 2; p--) {
                queen = top(p) == card(0, 12) ? p : queen;
            }
        }
        String before = snap();
        go(10);
        Emu.key('3');
        settled();
        assertEquals("a 5 does not go on a queen", before, snap());
        move(9, queen);
        assertEquals(2, count(queen));
        assertEquals(card(0, 11), top(queen));
    }

    @Test
    public void slot11BeleagueredCastle() throws Exception {
        sixOnSeven(11, 5, 6);
    }

    @Test
    public void slot12MagicSquare() throws Exception {
        open(12);
        SolitaireGame square = stage(12);
        // one swap (piles 5 and 6) away from a magic square
        int[] magic = {2, 7, 6, 9, 1, 5, 4, 3, 8};
        synchronized (host()) {
            for (int i = 0; i < 9; i++) {
                put(i + 1, 0, magic[i]);
            }
        }
        String before = snap();
        go(5);
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        Thread.sleep(400);
        Emu.key('5');
        settled();
        assertEquals("dropped where it came from: no swap", before, snap());
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        go(6);
        Emu.key('5');
        Emu.waitFor("the win", () -> SolitaireGame.getMode() >= 5);
        assertEquals(5, top(5));
        assertEquals(1, top(6));
        assertTrue("win recorded", (host().clearCounter & 1 << 12) != 0);
        toList();
        assertNotSame("a won magic square is dealt anew", square, stage(12));
    }

    @Test
    public void savedGameContinues() throws Exception {
        open(7);
        sixAndSeven(5, 6);
        move(5, 6);
        String played = snap();
        // the pause menu saves the game in play; its back key leaves to the main menu
        Emu.keyUntil(Emu.SOFT_RIGHT, "the pause menu", () -> Emu.get(GameBase.class, host(), "dialogOpen"));
        Emu.keyUntil(Emu.SOFT_RIGHT, "the main menu", () -> Emu.screen() == 3);
        play();
        assertEquals("the saved game's row comes first", 0, row(-1));
        start(-1);
        assertEquals(7, stage().slotIndex);
        settled();
        assertEquals(played, snap());
        Emu.key('7');
        settled();
        assertEquals("no undo past the resumed position", played, snap());
    }

    @Test
    public void undoAndRedo() throws Exception {
        open(1);
        sixAndSeven(5, 6);
        String before = snap();
        move(5, 6);
        String after = snap();
        Emu.key('7');
        settled();
        assertEquals("undo", before, snap());
        Emu.key('9');
        settled();
        assertEquals("redo", after, snap());
        Emu.key('7');
        Emu.key('7');
        settled();
        assertEquals("no undo past the deal", before, snap());
    }
}
