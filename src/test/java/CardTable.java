import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

/**
 * Test helper for the card games (GameMenuScreen and its SolitaireGame stages): reaches them from
 * the main menu's "Play" row, opens a game from their list, moves the cursor with the keypad and
 * reads or sets up the shared piles. The card-game test classes extend it.
 */
abstract class CardTable {

    static GameMenuScreen host() throws Exception {
        return Emu.get(GameBase.class, null, "instance");
    }

    /** GameBase state: 2 the list of games, 4 playing. */
    static int state() throws Exception {
        GameBase host = host();
        return host == null ? -1 : host.getState();
    }

    static int menuState() throws Exception {
        return (Integer) Emu.get(GameMenuScreen.class, host(), "menuState");
    }

    static SolitaireGame stage(int slot) throws Exception {
        return ((SolitaireGame[]) Emu.get(GameMenuScreen.class, host(), "stages"))[slot];
    }

    static SolitaireGame stage() throws Exception {
        return stage((Integer) Emu.get(GameMenuScreen.class, host(), "currentStage"));
    }

    static CardPile pile(int i) {
        return SolitaireGame.piles[i];
    }

    static int card(int suit, int rank) {
        return suit << 4 | rank;
    }

    static int top(int pile) {
        return pile(pile).topCard();
    }

    static int count(int pile) {
        return pile(pile).count;
    }

    /** Every pile's cards and move limit, and the held cards. */
    static String snap() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < SolitaireGame.piles.length; i++) {
            s.append(i).append(Arrays.toString(pile(i).copyCards())).append('/').append(pile(i).moveLimit).append(' ');
        }
        return s.append("held ").append(SolitaireGame.stock.count).toString();
    }

    private static boolean loading() throws Exception {
        return (Integer) Emu.get(DCLonely.class, null, "nextScreen") != -1;
    }

    private static int value(DialogScreen d) throws Exception {
        return ((int[]) Emu.get(DialogScreen.class, d, "itemValues"))[d.getSelectedIndex()];
    }

    /** Presses up or down on a list and waits (up to 1 s) for its focus to move. */
    private static void press(DialogScreen d, int key) throws Exception {
        int focused = d.getSelectedIndex();
        Emu.key(key);
        for (int i = 0; i < 50 && d.getSelectedIndex() == focused; i++) {
            Thread.sleep(20);
        }
    }

    /** Moves a list's focus onto the row at index row. */
    private static void focus(DialogScreen d, int row) throws Exception {
        for (int i = 0; i < 40 && d.getSelectedIndex() != row; i++) {
            press(d, d.getSelectedIndex() < row ? Emu.DOWN : Emu.UP);
        }
        assertEquals("list row", row, d.getSelectedIndex());
    }

    /** From the main menu: its "Play" row opens the list of card games. */
    static void play() throws Exception {
        Emu.waitFor("the main menu", () -> Emu.screen() == 3 && Emu.menuScreen() == 74 && !loading());
        GameScreen view = Emu.get(DCLonely.class, null, "menuView");
        DialogScreen menu = ((DialogScreen[]) Emu.get(GameScreen.class, view, "widgets"))[74];
        for (int i = 0; i < 40 && value(menu) != 508; i++) {
            press(menu, Emu.DOWN);
        }
        assertEquals("the Play row", 508, value(menu));
        Emu.key(Emu.FIRE);
        Emu.waitFor("the list of card games", () -> state() == 2 && Emu.screen() == 9 && !loading());
    }

    static DialogScreen list() throws Exception {
        return ((DialogScreen[]) Emu.get(GameMenuScreen.class, host(), "menus"))[0];
    }

    /** Index of the list row that holds value (a slot, or -1 for the saved game). */
    static int row(int value) throws Exception {
        int[] values = Emu.get(DialogScreen.class, list(), "itemValues");
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** From the list, starts the row holding value (FIRE) and waits for play. */
    static void start(int value) throws Exception {
        int row = row(value);
        assertTrue("row " + value + " listed", row >= 0);
        focus(list(), row);
        Emu.keyUntil(Emu.FIRE, "the game to start", () -> state() != 2);
        Emu.waitFor("the game", () -> state() == 4 && Emu.screen() == 9 && !loading());
    }

    /**
     * Opens the game in slot (from the list, ending a game in play first). A first play shows the
     * stage's tutorial script from its data: it is stepped with the right key (and once back with
     * the left key), then its steps skipped with the left soft key (command 1001). Waits for the
     * deal.
     */
    static void open(int slot) throws Exception {
        if (state() == 4) {
            toList();
        }
        boolean first = !GameMenuScreen.hasFlag(slot, 0x40);
        start(slot);
        GameMenuScreen host = host();
        if (first) {
            assertEquals("tutorial on first play", 1, menuState());
            Emu.waitFor("the first step", () -> (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == 0);
            ScriptEntry[] steps = Emu.get(GameMenuScreen.class, host, "stageSteps");
            java.io.DataInputStream data = Resources.openStream(stage(slot).startCol);
            assertEquals("steps in the data", data.readByte(), steps.length);
            assertEquals("the first step's text", Resources.text(new ScriptEntry(data).resourceId).replace(" ", ""),
                text(Emu.get(GameMenuScreen.class, host, "stepPanel")));
            Emu.key('6');
            Emu.waitFor("step 2", () -> (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == 1);
            assertEquals("2/" + steps.length, Emu.get(GameMenuScreen.class, host, "stepCounterText"));
            Emu.key('4');
            Emu.waitFor("back to step 1", () -> (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == 0);
            skipTutorial();
            assertTrue("tutorial done", GameMenuScreen.hasFlag(slot, 0x40));
        }
        assertEquals("playing, no tutorial", 0, menuState());
        assertEquals(slot, stage().slotIndex);
        settled();
        // every pile of the table (grid cells below 4096), fanned cards too, lies on the display
        for (int[] row : stage().grid) {
            for (int p : row) {
                CardPile on = p < 4096 ? pile(p) : null;
                assertTrue("pile " + p + " on screen", on == null || on.x >= 0 && on.y >= 0 && on.x + 40 <= Resources.displayWidth()
                        && on.y + Math.max(on.offsetAt(on.count - 1), 0) + 64 <= Resources.displayHeight());
            }
        }
    }

    /** Skips the tutorial's steps one at a time with the left soft key (command 1001). */
    static void skipTutorial() throws Exception {
        GameMenuScreen host = host();
        for (int i = 0; i < 20 && menuState() == 1; i++) {
            int step = Emu.get(GameMenuScreen.class, host, "stepIndex");
            Emu.key(Emu.SOFT_LEFT);
            for (int j = 0; j < 50 && menuState() == 1 && (Integer) Emu.get(GameMenuScreen.class, host, "stepIndex") == step; j++) {
                Thread.sleep(20);
            }
        }
    }

    /** The text of a dialog's first item as laid out in lines, without spaces. */
    static String text(DialogScreen d) throws Exception {
        return String.join("", ((String[][]) Emu.get(DialogScreen.class, d, "itemLines"))[0]).replace(" ", "");
    }

    /** Ends the game in play (pause menu: "End game", or a finished game's result screens) and returns to the list. */
    static void toList() throws Exception {
        if (menuState() == 1) {
            skipTutorial();
            settled();
        }
        if (SolitaireGame.isPlaying()) {
            Emu.keyUntil(Emu.SOFT_RIGHT, "the pause menu", () -> Emu.get(GameBase.class, host(), "dialogOpen"));
            DialogScreen pause = Emu.get(GameMenuScreen.class, host(), "menu2");
            for (int i = 0; i < 20 && value(pause) != 53; i++) {
                press(pause, Emu.DOWN);
            }
            assertEquals("End game", 53, value(pause));
            Emu.key(Emu.FIRE);
        }
        Emu.keyUntil('5', "the end of the round", () -> Emu.screen() == 18);
        Emu.keyUntil(Emu.SOFT_RIGHT, "the list", () -> Emu.screen() == 9 && state() == 2 && !loading());
    }

    static boolean idle() {
        return SolitaireGame.getMode() == 2 && !SolitaireGame.isBusy() && SolitaireGame.stock.count == 0;
    }

    /** Waits until play is idle (mode 2, no cards moving or held) over a few frames. */
    static void settled() throws Exception {
        for (int i = 0; i < 3; i++) {
            Emu.waitFor("an idle board", CardTable::idle);
            Thread.sleep(80);
        }
    }

    /** Swaps card into pile p at index i (-1: top) with the card's place in the deal. */
    static void put(int p, int i, int card) {
        CardPile to = pile(p);
        int at = i < 0 ? to.count - 1 : i;
        for (CardPile from : SolitaireGame.piles) {
            for (int j = 0; j < from.count; j++) {
                if (from.cards[j] == card) {
                    from.cards[j] = to.cards[at];
                    to.cards[at] = card;
                    return;
                }
            }
        }
        throw new AssertionError("card " + card + " not dealt");
    }

    private static int[] cell(int pile) throws Exception {
        int[][] grid = stage().grid;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                if (grid[r][c] == pile) {
                    return new int[] {c, r};
                }
            }
        }
        throw new AssertionError("pile " + pile + " not on the grid");
    }

    /** Presses a cursor key and waits (up to 1 s) for the cursor to move. */
    static void step(int key) throws Exception {
        int pile = SolitaireGame.cursorPile;
        int index = SolitaireGame.cursorIndex;
        Emu.key(key);
        for (int i = 0; i < 50 && SolitaireGame.cursorPile == pile && SolitaireGame.cursorIndex == index; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Moves the cursor to pile p with the keypad: 2/8 to its row, then 4/6 to its column; where the
     * cursor comes back to a pile it passed (it skips piles that are locked), columns first.
     */
    static void go(int p) throws Exception {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        boolean rowsFirst = true;
        for (int i = 0, last = -1; i < 60 && SolitaireGame.cursorPile != p; i++) {
            int at = SolitaireGame.cursorPile;
            if (at != last && !seen.add(at)) {
                rowsFirst = !rowsFirst;
                seen.clear();
                seen.add(at);
            }
            last = at;
            int[] to = cell(p);
            int[] from = cell(at);
            boolean vertical = to[1] != from[1] && (rowsFirst || to[0] == from[0]);
            step(vertical ? (to[1] < from[1] ? '2' : '8') : (to[0] < from[0] ? '4' : '6'));
        }
        assertEquals("cursor (held " + SolitaireGame.stock.topCard() + ", " + snap() + ")", p, SolitaireGame.cursorPile);
    }

    /** Moves the cursor onto the top card of its pile (8 walks down the pile). */
    static void toTop() throws Exception {
        for (int i = 0; i < 30 && SolitaireGame.cursorIndex < count(SolitaireGame.cursorPile) - 1; i++) {
            step('8');
        }
    }

    /** Picks up the top card of pile from (5) and drops it on pile to (5). */
    static void move(int from, int to) throws Exception {
        go(from);
        toTop();
        Emu.key('5');
        Emu.waitFor("a held card", () -> SolitaireGame.stock.count == 1);
        go(to);
        Emu.key('5');
        settled();
    }
}
