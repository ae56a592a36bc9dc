/*
 * Reaches the list of games once, then drives each game's stage directly from the test thread.
 * empty() deals a slot's game and strips it to bare piles, and set(), run() and deck() lay out
 * exact cards. playTurn or onRedraw is then called to read the verdict or the drop locks. Tests
 * that rewrite piles, the static SolitaireGame fields or the tutorial steps hold the host's
 * monitor while they do so. Poker hand ranking and Calculation's foundation steps are reached by
 * reflection on static methods. Tutorial entries are written as bytes in the layout ScriptEntry
 * reads, and the last test swaps such entries into the live tutorial.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the card games rest on, checked on the running game's own stages: each game's end
 * check (playTurn: 5 won, 10 no move left, 11 Poker score too low) on piles set up through the
 * CardPile API, the run-length and foundation rules, Poker hands, and the tutorial script.
 */
public class CardRulesTest extends CardTable {

    @BeforeClass
    public static void toTheCardGames() throws Exception {
        Emu.start(null);
        Emu.toMenu();
        play();
    }

    /** Deals slot's game, plays the deal out at once, then empties every pile and the move log. */
    private static SolitaireGame empty(int slot) throws Exception {
        // stage(slot) gives the running game's stage for that slot; playGame and settle finish the
        // deal so that nothing is still moving cards when the piles are cleared.
        SolitaireGame game = stage(slot);
        game.playGame();
        game.settle();
        // resetAll clears the move log, so the cleared piles are not undone back to the deal.
        SolitaireGame.resetAll();
        for (CardPile p : SolitaireGame.piles) {
            p.clear();
            // A move limit of 0 is set on every pile, so no leftover limit from the deal carries
            // into the hand-made layouts.
            p.setMoveLimit(0);
        }
        return game;
    }

    private static void set(int pile, int... cards) {
        pile(pile).setCards(cards);
    }

    /** Ranks from..to (up, or down when from > to) of one suit. */
    private static int[] run(int suit, int from, int to) {
        // The length counts both ends: run(0, 13, 1) has 13 cards, K down to A.
        int[] cards = new int[Math.abs(to - from) + 1];
        for (int i = 0; i < cards.length; i++) {
            // From 13 to 1 this gives index 0 the king, index 6 the 7 and index 12 the ace.
            cards[i] = card(suit, from < to ? from + i : from - i);
        }
        return cards;
    }

    /** The first n cards of a deck in suit order. */
    private static int[] deck(int n) {
        int[] cards = new int[n];
        for (int i = 0; i < n; i++) {
            // For example, i = 13 gives card(1, 1), the ace of suit 1, so deck(52) holds suit 0
            // A..K, then suit 1, and so on.
            cards[i] = card(i / 13, 1 + i % 13);
        }
        return cards;
    }

    /** The four foundations from pile first hold A..Q, the kings lie on piles kings.. */
    private static int kingsLeft(int slot, int first, int kings) throws Exception {
        // The foundations are assumed to be piles first..first + 3; for Klondike (0, 2, 6) that is
        // piles 2..5, with kings on piles 6..9.
        SolitaireGame game = empty(slot);
        for (int s = 0; s < 4; s++) {
            set(first + s, run(s, 1, 12));
            set(kings + s, card(s, 13));
        }
        // Returns playTurn's verdict code: 5 won, 10 no move left, 11 Poker score too low, 0 plays
        // on.
        return game.playTurn();
    }

    /** Three suits done on pile 1, the fourth as a K..A run on pile 2 (with a 7 of another suit if broken). */
    private static int lastSuitInARun(int slot, boolean broken) throws Exception {
        SolitaireGame game = empty(slot);
        set(1, Arrays.copyOfRange(deck(52), 13, 52));
        int[] last = run(0, 13, 1);
        // Index 6 of a K..A run is the 7 (13 - 6), so a broken run swaps in the 7 of suit 1 at the
        // same rank.
        last[6] = broken ? card(1, 7) : last[6];
        set(2, last);
        return game.playTurn();
    }

    @Test
    public void wonGamesEnd() throws Exception {
        // All layouts are built and judged under the host's monitor, so they are not touched
        // between set and playTurn.
        synchronized (host()) {
            // the foundation games finish on their own once only the kings are left
            assertEquals("Klondike", 5, kingsLeft(0, 2, 6));
            assertEquals("FreeCell", 5, kingsLeft(1, 1, 5));
            // With 13 as the first king pile, the kings lie on piles 13..16 instead of the
            // columns.
            assertEquals("FreeCell, kings in the free cells", 5, kingsLeft(1, 1, 13));
            assertEquals("Flower Garden", 5, kingsLeft(5, 2, 6));
            assertEquals("Yukon", 5, kingsLeft(7, 1, 5));
            assertEquals("Beleaguered Castle", 5, kingsLeft(11, 1, 5));
            // a complete K..A suit goes to pile 1 on its own
            assertEquals("Spiderette", 5, lastSuitInARun(4, false));
            assertEquals("Scorpion", 5, lastSuitInARun(6, false));
            assertEquals("Spiderette, broken run", 0, lastSuitInARun(4, true));
            assertEquals("Scorpion, broken run", 0, lastSuitInARun(6, true));
            SolitaireGame game = empty(2);
            set(32, deck(52));
            assertEquals("Pyramid", 5, game.playTurn());
            game = empty(8);
            set(0, card(0, 1), card(0, 2), card(0, 3));
            set(1, card(0, 4));
            assertEquals("Golf: all columns cleared", 5, game.playTurn());
            game.settle();
            // Pile 1 held one card; the three stock cards on pile 0 go to it after the win, making
            // 4.
            assertEquals("Golf: the stock goes to the waste", 4, count(1));
            game = empty(9);
            for (int s = 0; s < 4; s++) {
                set(1 + s, run(s, 1, 13));
            }
            assertEquals("Calculation", 5, game.playTurn());
            game = empty(10);
            // p & 3 runs through suits 2, 3, 0, 1, 2, 3, 0, so each of the seven piles holds Q
            // down to A.
            for (int p = 2; p <= 8; p++) {
                set(p, run(p & 3, 12, 1));
            }
            assertEquals("84-card rows", 5, game.playTurn());
            game = empty(12);
            // Every row, column and diagonal sums to 15: rows 2+7+6, 9+5+1, 4+3+8; diagonals 2+5+8
            // and 6+5+4.
            int[] magic = {2, 7, 6, 9, 5, 1, 4, 3, 8};
            for (int i = 0; i < 9; i++) {
                set(1 + i, magic[i]);
            }
            assertEquals("magic square", 5, game.playTurn());
            set(5, 1);
            set(6, 5);
            // Rows still sum to 15 (9+1+5), but the middle column becomes 7+1+3 = 11, so the
            // square is no longer magic.
            assertEquals("not magic", 0, game.playTurn());
            // Klondike has no loss check: a king over its queen plays on
            game = empty(0);
            set(2, run(0, 1, 11));
            set(6, card(0, 12), card(0, 13));
            assertEquals("Klondike, stuck", 0, game.playTurn());
        }
    }

    @Test
    public void stuckGamesEnd() throws Exception {
        synchronized (host()) {
            // Pyramid: stock empty, single cards in the slots, no king and no pair making 13
            SolitaireGame game = empty(2);
            // Bottom ranks 1..4 with 5s on piles 29 and 30: the highest sum is 5 + 4 = 9, and 5 +
            // 5 = 10, so no pair reaches 13.
            int[] bottom = {1, 1, 2, 2, 3, 3, 4};
            for (int i = 0; i < 7; i++) {
                set(22 + i, card(i & 3, bottom[i]));
            }
            set(29, card(0, 5));
            set(30, card(1, 5));
            game.onRedraw();
            assertEquals("Pyramid stuck", 10, game.playTurn());
            set(29, card(0, 5), card(2, 6));
            // Two cards on pile 29 are enough for the verdict to change from stuck to 0.
            assertEquals("Pyramid: the slots gather and deal again", 0, game.playTurn());
            set(29, card(0, 13));
            assertEquals("Pyramid: a king goes alone", 0, game.playTurn());
            set(29, card(0, 9));
            // The 9 on pile 29 pairs with the 4 at the bottom's last slot (pile 28).
            assertEquals("Pyramid: 9 and 4 make 13", 0, game.playTurn());

            // Golf: stock empty, no column top one rank from the waste's (no wrap from king to ace)
            game = empty(8);
            set(1, card(0, 13));
            set(2, card(1, 1));
            set(3, card(1, 5));
            // The waste shows a king; only a queen is one rank away, since the ace on pile 2 does
            // not count as a wrap, and the 5 does not fit.
            assertEquals("Golf stuck", 10, game.playTurn());
            set(3, card(1, 12));
            assertEquals("Golf: a queen goes on a king", 0, game.playTurn());
            set(3, card(1, 5));
            set(0, card(2, 2));
            assertEquals("Golf: the stock still deals", 0, game.playTurn());

            // Calculation: the foundations A, 2, 3, 4 want 2, 4, 6, 8; the piles hold K, Q, J, 10
            game = empty(9);
            for (int s = 0; s < 4; s++) {
                set(1 + s, card(3 - s, 1 + s));
                set(5 + s, card(s, 13 - s));
            }
            assertEquals("Calculation stuck", 10, game.playTurn());
            set(6, card(1, 4));
            // Pile 6 now shows a 4, the card the 2 foundation on pile 2 wants (2 + 2).
            assertEquals("Calculation: a 4 goes on the 2", 0, game.playTurn());
            set(6, card(1, 12), card(2, 9));
            pile(8).clear();
            // Pile 6 shows a 9, which fits no foundation; the test expects the cleared pile 8 to
            // be enough to play on.
            assertEquals("Calculation: a card can move to an empty pile", 0, game.playTurn());

            // 84-card rows: stock empty, no lower card fits the row above, the waste's fits nowhere
            game = empty(10);
            for (int p = 2; p <= 8; p++) {
                set(p, card(p & 3, 12));
            }
            // Piles 9..36 form four rows of seven: (p - 9) / 7 gives rank 5 for piles 9..15, 8 for
            // 16..22, 11 for 23..29 and 2 for 30..36.
            int[] lower = {5, 8, 11, 2};
            for (int p = 9; p <= 36; p++) {
                set(p, card(p & 3, lower[(p - 9) / 7]));
            }
            set(1, card(0, 7));
            assertEquals("84-card rows stuck", 10, game.playTurn());
            set(16, card(0, 6));
            // Pile 16 starts the second row; its new 6 of suit 0 goes on a 5 in the row above, the
            // first row of 5s.
            assertEquals("84-card rows: a 6 goes on a 5 of the row above", 0, game.playTurn());

            // Beleaguered Castle: aces out, tops 4 and 7 that fit nowhere
            game = empty(11);
            // Aces lie on the foundations 1..4; the 4s (piles 5..8) and the 7s (piles 9..12) find
            // no 2, 5 or 8 to build on.
            for (int s = 0; s < 4; s++) {
                set(1 + s, card(s, 1));
                set(5 + s, card(s, 4));
                set(9 + s, card(s, 7));
            }
            assertEquals("Beleaguered Castle stuck", 10, game.playTurn());
            pile(12).clear();
            assertEquals("Beleaguered Castle: an empty row takes a card", 0, game.playTurn());

            // Poker Squares: a full board ends, won from 200 points
            game = empty(3);
            // Piles 1..20 take suits 0..3 a row, A..5 each: four ace-low straight flushes.
            for (int i = 0; i < 20; i++) {
                set(1 + i, card(i / 5, 1 + i % 5));
            }
            // The fifth row is 6..10 of suit 0, and each column holds four of one rank plus a card
            // of that row.
            for (int c = 0; c < 5; c++) {
                set(21 + c, card(0, 6 + c));
            }
            assertEquals("Poker: straight flushes and fours", 5, game.playTurn());
            // The rank (r * 3 + c * 5) % 13 + 1 and the suit (r + c) & 3 spread the cards, so the
            // test expects no line of five to score.
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 5; c++) {
                    set(1 + r * 5 + c, card((r + c) & 3, 1 + (r * 3 + c * 5) % 13));
                }
            }
            assertEquals("Poker: no pair, straight or flush", 11, game.playTurn());
            pile(25).clear();
            // An empty cell on a low-scoring board yields 0, not 11: the score check waits for a
            // full board.
            assertEquals("Poker: a free cell plays on", 0, game.playTurn());
        }
    }

    private static int hand(int... cards) throws Exception {
        // A null target calls the static PokerGame method by name, passing the five cards as one
        // int array; it returns the hand's index in the table below.
        return Emu.<Integer>call(PokerGame.class, null, "loadTexts", new Class<?>[] {int[].class}, (Object) cards);
    }

    @Test
    public void pokerHandsScoreByTheirTable() throws Exception {
        // index into {0, 5, 15, 25, 30, 50, 60, 80, 150, 150}: a straight (60) above a flush (25)
        assertEquals(0, hand(card(0, 2), card(1, 5), card(2, 7), card(3, 9), card(0, 12)));
        assertEquals(1, hand(card(0, 2), card(1, 2), card(2, 7), card(3, 9), card(0, 12)));
        assertEquals(2, hand(card(0, 2), card(1, 2), card(2, 7), card(3, 7), card(0, 12)));
        assertEquals(3, hand(card(0, 2), card(0, 5), card(0, 7), card(0, 9), card(0, 12)));
        assertEquals(4, hand(card(0, 2), card(1, 2), card(2, 2), card(3, 9), card(0, 12)));
        assertEquals(5, hand(card(0, 2), card(1, 2), card(2, 2), card(3, 9), card(0, 9)));
        assertEquals(6, hand(card(0, 5), card(1, 6), card(2, 7), card(3, 8), card(0, 9)));
        // A, 2, 3, 4, 5 counts as a straight with the ace low.
        assertEquals("ace low", 6, hand(card(0, 1), card(1, 2), card(2, 3), card(3, 4), card(0, 5)));
        assertEquals("ace high", 6, hand(card(0, 10), card(1, 11), card(2, 12), card(3, 13), card(0, 1)));
        // J, Q, K, A, 2 does not wrap round the ace, so it scores nothing.
        assertEquals("no wrap", 0, hand(card(0, 11), card(1, 12), card(2, 13), card(3, 1), card(0, 2)));
        assertEquals(7, hand(card(0, 9), card(1, 9), card(2, 9), card(3, 9), card(0, 2)));
        assertEquals(8, hand(card(2, 5), card(2, 6), card(2, 7), card(2, 8), card(2, 9)));
        // 10..A of one suit is index 9, the last entry; the same straight flush lower, at 5..9, is
        // index 8.
        assertEquals(9, hand(card(3, 10), card(3, 11), card(3, 12), card(3, 13), card(3, 1)));
    }

    @Test
    public void freeCellMovesRunsByFreeCellsAndEmptyColumns() throws Exception {
        synchronized (host()) {
            SolitaireGame game = empty(1);
            int[] run = new int[9];
            for (int i = 0; i < 9; i++) {
                // i & 1 alternates suits 0 and 1 down the ranks 10..2, so each card fits on the
                // one before.
                run[i] = card(i & 1, 10 - i);
            }
            set(5, run);
            // A king on each of the other columns keeps them from counting as empty.
            for (int p = 6; p <= 12; p++) {
                set(p, card(2, 13));
            }
            SolitaireGame.cursorPile = 5;
            SolitaireGame.shiftY = 0;
            game.onRedraw();
            // cursorMin is the lowest index in pile 5 that can be picked up: with 4 free cells, 4
            // + 1 = 5 cards, so index 9 - 5 = 4.
            assertEquals("4 free cells: 5 cards", 9 - 5, SolitaireGame.cursorMin);
            set(13, card(3, 1));
            set(14, card(3, 2));
            pile(11).clear();
            pile(12).clear();
            game.onRedraw();
            // Two of the free cells 13..16 are now filled and piles 11 and 12 are emptied: (2 + 1)
            // * 2 = 6 cards, from index 3.
            assertEquals("2 free cells, 2 empty columns: 3 * 2 cards", 9 - 6, SolitaireGame.cursorMin);
            pile(10).clear();
            game.onRedraw();
            // A third empty column doubles the count to 3 * 4 = 12, which covers all 9 cards.
            assertEquals("3 empty columns: 3 * 4 cards, the whole run", 0, SolitaireGame.cursorMin);
            // Index 4 was the 6 of suit 0; the 6 of suit 3 stands between the 7 and the 5 of suit
            // 1, and the run starts at index 5 (four cards, 5..2).
            run[4] = card(3, 6);
            game.onRedraw();
            assertEquals("a run stops at two cards of one colour", 5, SolitaireGame.cursorMin);
        }
    }

    @Test
    public void foundationsTakeOnlyTheNextCardOfTheirSuit() throws Exception {
        synchronized (host()) {
            // FreeCell, holding a black 3 taken from pile 5
            SolitaireGame game = empty(1);
            set(1, card(0, 1), card(0, 2));
            set(2, card(1, 1), card(1, 2));
            set(4, card(2, 1));
            set(6, card(1, 4));
            set(7, card(2, 4));
            SolitaireGame.cursorPile = 5;
            SolitaireGame.dragFrom = 5;
            // The stock serves as the held pile, as the held-card waits elsewhere show: one card
            // in it is the black 3 taken from pile 5.
            SolitaireGame.stock.pushCard(card(0, 3));
            game.onRedraw();
            assertFalse("3 on its suit's 2", pile(1).locked);
            assertTrue("3 on another suit's 2", pile(2).locked);
            assertTrue("3 on an empty foundation", pile(3).locked);
            assertTrue("3 on another suit's ace", pile(4).locked);
            assertFalse("black 3 on a red 4", pile(6).locked);
            assertTrue("black 3 on a black 4", pile(7).locked);
            // Free cells start at pile 13; an empty one takes a single held card.
            assertFalse("an empty free cell", pile(13).locked);
            SolitaireGame.stock.pushCard(card(1, 2));
            game.onRedraw();
            // Two held cards in the stock lock both the foundations and the free cells, since only
            // one card may go there.
            assertTrue("two cards: no foundation", pile(1).locked);
            assertTrue("two cards: no free cell", pile(13).locked);
            SolitaireGame.stock.clear();

            // Klondike builds its foundations the same way; its empty columns take only kings
            game = empty(0);
            set(2, card(0, 1), card(0, 2));
            // dragFrom and cursorPile are set to column 7, so the drop checks run as for a card
            // taken from that column.
            SolitaireGame.dragFrom = 7;
            SolitaireGame.cursorPile = 7;
            SolitaireGame.stock.pushCard(card(0, 3));
            game.onRedraw();
            assertFalse("3 on its suit's 2", pile(2).locked);
            assertTrue("3 on an empty foundation", pile(3).locked);
            assertTrue("a 3 on an empty column", pile(6).locked);
            SolitaireGame.stock.clear();
            SolitaireGame.stock.pushCard(card(0, 13));
            game.onRedraw();
            assertFalse("a king on an empty column", pile(6).locked);
            SolitaireGame.stock.clear();

            // Calculation: foundation i builds by i + 1, wrapping after the king
            empty(9);
            set(1, card(0, 13));
            set(4, card(3, 12));
            Class<?>[] index = {int.class};
            // valueAt(0) is the card wanted on foundation 0 (pile 1): the king plus 1 wraps to the
            // ace.
            assertEquals("ace on the king", 1, (int) Emu.<Integer>call(RingLevel.class, null, "valueAt", index, 0));
            // Pile 4 holds a queen and builds by 4: 12 + 4 = 16, less 13, gives 3.
            assertEquals("12 + 4 wraps to 3", 3, (int) Emu.<Integer>call(RingLevel.class, null, "valueAt", index, 3));
        }
    }

    /** One script entry as the tutorial data holds it: flags, text id, piles (key, limit, cards...), tail bytes. */
    private static void entry(DataOutputStream out, int flags, int text, int[][] piles, int... tail) throws Exception {
        // The low bits of the flags give the type and 0x80 marks a looping step, as the checks
        // below show.
        out.writeByte(flags);
        out.writeInt(text);
        out.writeByte(piles.length);
        for (int[] p : piles) {
            out.writeByte(p[0]);
            // The count of cards excludes the key and the limit, so {6, 1, 0x21, 0x13} writes key
            // 6, count 2, limit 1, then the two cards.
            out.writeByte(p.length - 2);
            for (int i = 1; i < p.length; i++) {
                out.writeByte(p[i]);
            }
        }
        for (int b : tail) {
            out.writeByte(b);
        }
    }

    @Test
    public void tutorialEntriesReadTheirData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Pile {7, 0} has a limit of 0 and no cards, so its count byte is 0.
        entry(out, 0x81, 65536, new int[][] {{6, 1, 0x21, 0x13}, {7, 0}});
        // Text id -1 gives no label; after type 2 the tail is a count, 2, then that many
        // big-endian ints: 0,0,1,7 is 263 (1 * 256 + 7), and 0,0,0,9 is 9.
        entry(out, 2, -1, new int[0][], 2, 0, 0, 1, 7, 0, 0, 0, 9);
        // After type 3 the tail is two signed bytes, read back as pivot x -2 and pivot y 40.
        entry(out, 3, 65537, new int[][] {{9, 0, 0x3d}}, -2, 40);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ScriptEntry step = new ScriptEntry(in);
        assertEquals(1, step.type);
        assertTrue(step.looping);
        assertEquals(Resources.text(65536), step.label);
        assertEquals(6, step.keys[0]);
        // The card bytes 0x21 and 0x13 read back as 33 and 19.
        assertEquals("[33, 19]", Arrays.toString(step.entries[0].copyCards()));
        assertEquals(1, step.entries[0].moveLimit);
        assertEquals(0, step.entries[1].count);
        step = new ScriptEntry(in);
        assertEquals(2, step.type);
        assertFalse(step.looping);
        assertEquals("<unknown>", step.label);
        // A pile count of 0 leaves entries null rather than an empty array.
        assertNull(step.entries);
        assertEquals("[263, 9]", Arrays.toString(step.extraValues));
        step = new ScriptEntry(in);
        assertEquals(3, step.type);
        assertEquals(0x3d, step.entries[0].topCard());
        assertEquals(-2, step.pivotX);
        assertEquals(40, step.pivotY);
        // Nothing is left in the stream, so each entry read exactly the bytes written for it.
        assertEquals("all read", 0, in.available());
    }

    private static void toStep(GameMenuScreen host, int key, int step) throws Exception {
        Emu.key(key);
        // The wait ends only once stepIndex shows the step, so the next key does not arrive
        // mid-step.
        Emu.waitFor("step " + step, () -> (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == step);
    }

    @Test
    public void tutorialStepsBackToALoopingStep() throws Exception {
        // Klondike's first play runs its tutorial; its steps are replaced by five, two of them looping
        start(0);
        GameMenuScreen host = host();
        Emu.waitFor("the first step", () -> (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Steps 0 and 2 loop (flags 0x81); the rest have type 1 without the loop bit.
        boolean[] looping = {true, false, true, false, false};
        for (int i = 0; i < 5; i++) {
            entry(out, looping[i] ? 0x81 : 1, 65536 + i, new int[0][]);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ScriptEntry[] steps = new ScriptEntry[5];
        for (int i = 0; i < 5; i++) {
            steps[i] = new ScriptEntry(in);
        }
        synchronized (host) {
            // The steps are swapped in under the host's monitor, as the game reads them from that
            // object.
            Emu.set(GameMenuScreen.class, host, "stageSteps", steps);
        }
        for (int i = 1; i <= 4; i++) {
            toStep(host, '6', i);
        }
        // At step 4 both looping steps have been passed, so the counter reads 2 of 2.
        assertEquals("looping steps counted", "2/2", Emu.get(GameMenuScreen.class, host, "stepCounterText"));
        // From step 4, key 4 skips the non-looping step 3 and lands on step 2, the nearest looping
        // step, then on step 0.
        toStep(host, '4', 2);
        toStep(host, '4', 0);
        assertEquals("1/2", Emu.get(GameMenuScreen.class, host, "stepCounterText"));
        // Flag 0x40 of slot 0 marks the tutorial as done; it is set only after the skip.
        assertFalse(GameMenuScreen.hasFlag(0, 0x40));
        skipTutorial();
        assertTrue("the tutorial is done", GameMenuScreen.hasFlag(0, 0x40));
        toList();
    }
}
