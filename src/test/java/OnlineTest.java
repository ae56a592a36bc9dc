import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs through the game's menus against the game server stand-in (stubs/GameServer)
 * started in this JVM: on one phone (the game in this JVM) a new account, an upload of points and
 * motto, a café of its own, a phone validation and the rankings; then two more phones (games in
 * JVMs of their own, against the same server): a second account joining the café by its passcode,
 * and a log-in with the first account's name and PIN.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static GameServer server = new GameServer();
    static HttpServer http;
    /** An error code the next request gets instead of the server's answer; 0 lets the server answer. */
    static volatile int refusal;

    @BeforeClass
    public static void startOnline() throws Exception {
        http = OnlinePlay.serve("/services/adapter/", exchange -> {
            if (refusal == 0) {
                server.handle(exchange);
                return;
            }
            GameServer.read(new DataInputStream(exchange.getRequestBody()));
            Hashtable reply = new Hashtable();
            reply.put("retc", refusal);
            reply.put("msg", "Try again later.");
            refusal = 0;
            byte[] body = GameServer.write(reply);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        OnlinePlay.start(http.getAddress().getPort());
        Emu.toMenu();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    private static String token() throws Exception {
        return Emu.get(DCLonely.class, null, "token");
    }

    @Test
    public void a_createsAnAccount() throws Exception {
        OnlinePlay.newPlayer("ABC");
        // My café: no friend's passcode, go online: a new account and its own café
        OnlinePlay.goOnline(76);
        Emu.waitFor("the café", () -> Emu.screen() == 3 && Emu.menuScreen() == 47);
        GameServer.Account account = server.accounts.get("ABC");
        assertNotNull("the server has the account", account);
        assertNotNull("and its avatar", account.props);
        assertEquals("ABC's café", account.cafe.name);
        assertEquals(account.token, token());
        assertEquals(2, DCLonely.loginMode);
        // the account was asked for with the JAD's country
        assertEquals("DE", HttpExchange._countryCode);
        assertEquals(account.cafe.name, DCLonely.session.getName());
        assertEquals(account.cafe.passcode, DCLonely.session.title);
        assertEquals(account.cafe.id, (int) Emu.get(DCLonely.class, null, "cafeId"));
        assertEquals(OnlinePlay.flat(Resources.format(Resources.text(435), new String[] {"ABC's café"})), OnlinePlay.text(OnlinePlay.dialog()));
        OnlinePlay.toMap();
    }

    @Test
    public void b_uploadsThePointsAndProfile() throws Exception {
        // a new motto (My café, Change motto) and 1500 points won
        OnlinePlay.mapButton(3, "my café", () -> Emu.menuScreen() == 68);
        OnlinePlay.choose(10, "the motto", () -> Emu.menuScreen() == 10);
        OnlinePlay.type(" GO");
        Emu.waitFor("the motto saved", () -> Emu.menuScreen() == 9);
        String motto = DCLonely.player.getDescription();
        assertTrue(motto, motto.endsWith(" GO"));
        OnlinePlay.softUntil(Emu.SOFT_LEFT, 68);
        Emu.set(Journey.class, DCLonely.player, "progress", 1500);
        // Café info, Upload
        OnlinePlay.choose(69, "the café info", () -> Emu.menuScreen() == 69);
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the upload", () -> Emu.screen() == 20);
        OnlinePlay.toMap();
        GameServer.Account account = server.accounts.get("ABC");
        assertEquals(motto, account.props.get("gr"));
        assertEquals(1500, account.score);
        assertEquals(1500, account.cafe.score);
        assertEquals(1500, (int) server.boards.get("PT").get("ABC").get("PT-SC"));
        assertEquals(1500, (int) server.boards.get("LT").get("ABC").get("LT-SC"));
        // the uploaded points became the player's score; nothing is left to upload
        assertEquals(1500, DCLonely.player.getScore());
        assertEquals(0, DCLonely.player.getProgressWithBonusSum());
        assertEquals(1500, DCLonely.session.getProgress());
    }

    @Test
    public void c_createsACafe() throws Exception {
        OnlinePlay.mapButton(3, "my café", () -> Emu.menuScreen() == 68);
        OnlinePlay.choose(66, "the new café form", () -> Emu.menuScreen() == 66);
        OnlinePlay.type("CARDS");
        OnlinePlay.choose(503, "the request", () -> Emu.screen() == 34);
        Emu.waitFor("the café", () -> Emu.screen() == 3 && Emu.menuScreen() == 47);
        GameServer.Cafe cafe = server.cafeNamed("CARDS");
        assertNotNull("the server has the café", cafe);
        assertEquals(Arrays.asList(server.accounts.get("ABC")), cafe.members);
        assertEquals(cafe.id, (int) Emu.get(DCLonely.class, null, "cafeId"));
        assertEquals("CARDS", DCLonely.session.getName());
        assertEquals(cafe.passcode, DCLonely.session.title);
        assertTrue(OnlinePlay.text(OnlinePlay.dialog()).contains("CARDS"));
        OnlinePlay.toMap();
        // the café info shows the new passcode to give to friends
        OnlinePlay.mapButton(3, "my café", () -> Emu.menuScreen() == 68);
        OnlinePlay.choose(69, "the café info", () -> Emu.menuScreen() == 69);
        assertTrue(OnlinePlay.text(OnlinePlay.dialog()).contains(Resources.format(Resources.text(429), new String[] {cafe.passcode})));
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 68);
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 1001);
    }

    @Test
    public void c_theGuestBrowserLeavesByBackToTheMap() throws Exception {
        OnlinePlay.toMap();
        assertTrue("the café map covers the display", DCLonely.session.getMapWidth() * 48 >= Resources.displayWidth()
                && DCLonely.session.getMapHeight() * 24 >= Resources.displayHeight());
        // Guests: button 1, down from each of the others
        OnlinePlay.keyUntil(Emu.DOWN, "the guests", () -> (Integer) Emu.get(GameScreen.class, DCLonely.menuView, "selectedButton") == 1);
        OnlinePlay.keyUntil(Emu.FIRE, "the character browser", () -> Emu.menuScreen() == 1002);
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 1001);
    }

    @Test
    public void d_validatesAPhoneNumber() throws Exception {
        OnlinePlay.myAccount();
        assertEquals(0, DCLonely.getLoginType());
        OnlinePlay.validatePhone("5550100");
        // "ingame": the PIN comes by text message, to be entered in the game
        Emu.waitFor("the PIN notice", () -> Emu.screen() == 3 && Emu.menuScreen() == 95);
        assertEquals(OnlinePlay.flat(Resources.text(468)), OnlinePlay.text(OnlinePlay.dialog()));
        assertEquals(2, DCLonely.getLoginType());
        assertNotNull("the server sent a PIN", server.accounts.get("ABC").pin);
        OnlinePlay.softUntil(Emu.SOFT_LEFT, 1001);
    }

    @Test
    public void e_listsTheRankingsAndOpensOne() throws Exception {
        OnlinePlay.mapButton(4, "the prizes", () -> Emu.menuScreen() == 85);
        OnlinePlay.choose(511, "the request", () -> Emu.screen() == 36);
        Emu.waitFor("the rankings", () -> Emu.screen() == 3 && Emu.menuScreen() == 91);
        // one row a table the server lists, its title shown
        String shown = OnlinePlay.text(OnlinePlay.dialog());
        assertTrue(shown, shown.equals("PT LT") || shown.equals("LT PT"));
        String first = shown.substring(0, 2);
        OnlinePlay.choose(512, "the request", () -> Emu.screen() == 37);
        Emu.waitFor("the ranking", () -> Emu.screen() == 3 && Emu.menuScreen() == 92);
        assertEquals(first, Emu.<String[]>get(DialogScreen.class, OnlinePlay.dialog(), "titleLines")[0]);
        assertEquals("1. ABC: 1500", OnlinePlay.text(OnlinePlay.dialog()));
        // both tables came in one request (one group); the other one opens without a request
        Hashtable rows = Emu.get(DCLonely.class, null, "tableRows");
        String[][] other = (String[][]) ((Hashtable) rows.get(first.equals("PT") ? "LT" : "PT")).get("td");
        assertEquals(Arrays.asList("ABC", "1500"), Arrays.asList(other[1][1], other[1][2]));
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 91);
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 85);
    }

    @Test
    public void f_aSecondAccountJoinsTheCafeByItsPasscode() throws Exception {
        String passcode = server.cafeNamed("CARDS").passcode;
        phone("join", passcode);
        GameServer.Account account = server.accounts.get("ABC2");
        assertNotNull("the server has the second account", account);
        assertEquals(Arrays.asList(server.accounts.get("ABC"), account), server.cafeNamed("CARDS").members);
    }

    @Test
    public void g_logsInWithNameAndPinOnAnotherPhone() throws Exception {
        GameServer.Account account = server.accounts.get("ABC");
        phone("login", account.pin, account.token);
        assertTrue(account.validated);
    }

    @Test
    public void h_anUploadRefusedWithCode11ShowsItsMessage() throws Exception {
        OnlinePlay.softUntil(Emu.SOFT_RIGHT, 1001);
        refusal = 11;
        OnlinePlay.mapButton(3, "my café", () -> Emu.menuScreen() == 68);
        OnlinePlay.choose(69, "the café info", () -> Emu.menuScreen() == 69);
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the upload", () -> Emu.screen() == 20);
        Emu.waitFor("the error", () -> Emu.screen() == 44);
        assertEquals("Try again later.", OnlinePlay.shown(OnlinePlay.request()));
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the loader", () -> Emu.screen() != 44);
        OnlinePlay.toMap();
    }

    /** Runs a second phone: this class's main in a JVM of its own; fails with its output unless it passes. */
    private static void phone(String... args) throws Exception {
        File out = File.createTempFile("phone", ".log", new File("target"));
        out.deleteOnExit();
        String[] cmd = {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "OnlineTest", "" + http.getAddress().getPort()};
        Process p = new ProcessBuilder(concat(cmd, args)).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue("the other phone failed:\n" + log, ended && p.exitValue() == 0);
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Another phone: port, then "join" passcode, or "login" PIN token. */
    public static void main(String[] args) {
        try {
            OnlinePlay.start(Integer.parseInt(args[0]));
            Emu.toMenu();
            if (args[1].equals("join")) {
                // a new player of a name taken: My café, a friend's passcode, joins the café
                OnlinePlay.newPlayer("ABC");
                OnlinePlay.mapButton(3, "the friend's café question", () -> Emu.menuScreen() == 76);
                OnlinePlay.softUntil(Emu.SOFT_LEFT, 77);
                OnlinePlay.type(args[2]);
                OnlinePlay.choose(504, "the request", () -> Emu.screen() == 24);
                // the server gave the account another name: the game says so and takes it
                Emu.waitFor("the new name", () -> Emu.screen() == 44);
                assertEquals(OnlinePlay.flat(Resources.format(Resources.text(414), new String[] {"ABC2"})), OnlinePlay.shown(OnlinePlay.request()));
                assertEquals("ABC2", DCLonely.player.getName());
                OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the avatar request", () -> Emu.screen() == 26);
                Emu.waitFor("the café", () -> Emu.screen() == 3 && Emu.menuScreen() == 47);
                assertFalse(token().isEmpty());
                assertEquals("CARDS", DCLonely.session.getName());
                assertEquals(args[2], DCLonely.session.title);
                assertTrue(OnlinePlay.text(OnlinePlay.dialog()).contains("CARDS"));
                // the first account's avatar is in the café
                assertEquals(2, DCLonely.session.getUnitCount());
                assertEquals("ABC", DCLonely.session.getUnit(1).getName());
            } else {
                // I have an account: name and PIN
                OnlinePlay.choose(1001, "the intro", () -> Emu.menuScreen() == 1003 || Emu.menuScreen() == 42);
                OnlinePlay.keyUntil(Emu.FIRE, "the welcome", () -> Emu.menuScreen() == 42);
                OnlinePlay.softUntil(Emu.SOFT_LEFT, 80);
                OnlinePlay.choose(83, "the log-in form", () -> Emu.menuScreen() == 83);
                OnlinePlay.type("ABC");
                DialogScreen form = OnlinePlay.dialog();
                OnlinePlay.keyUntil(Emu.DOWN, "the PIN field", () -> form.getSelectedIndex() == 1);
                OnlinePlay.keyUntil(Emu.FIRE, "the PIN field edited", () -> form.isEditing());
                OnlinePlay.type(args[2]);
                OnlinePlay.choose(509, "the request", () -> Emu.screen() == 28);
                OnlinePlay.toMap();
                assertEquals(args[3], token());
                assertEquals(3, DCLonely.getLoginType());
                assertEquals(args[2], DCLonely.getPasscode());
                assertEquals("ABC", DCLonely.player.getName());
                assertTrue(DCLonely.player.isLocked());
                assertTrue(DCLonely.player.getDescription().endsWith(" GO"));
                assertEquals(1500, DCLonely.player.getScore());
                assertEquals("CARDS", DCLonely.session.getName());
            }
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
