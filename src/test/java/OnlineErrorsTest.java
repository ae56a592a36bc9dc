/*
 * Runs the game's online client against a local HTTP server to check how a request fails and how
 * the game's wire codec round-trips. The shared handler decodes each request and then, by the
 * static mode, either answers at once with return code 17 and a message or first counts down asked
 * and blocks until released. The name order makes the error test run before the codec test, which
 * starts its own echo server because the first test stops the shared one. Results are compared
 * after plain turns tables, vectors and arrays into values equals can compare.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * What the online jobs rest on: Config's error paths (a server error code and message, a request
 * cancelled with the back key while the server does not answer, no server at all) and
 * HttpExchange's codec for each value type, through the game's own HttpExchange.run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineErrorsTest {

    /** What the server does with the next request: 0 answers an error code, 1 answers nothing until released. */
    static volatile int mode;
    /**
     * Counted down when a request arrives in mode 1, so the test knows the game is waiting before
     * it presses Cancel; it has a count of one, so only the first such request is signalled.
     */
    static final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Counted down in the test after the cancel and again after the class, so a handler still
     * blocked does not hold its thread for the full 60 seconds.
     */
    static final CountDownLatch released = new CountDownLatch(1);
    static HttpServer http;

    @BeforeClass
    public static void startOnline() throws Exception {
        http = OnlinePlay.serve("/services/adapter/", exchange -> {
            GameServer.read(new DataInputStream(exchange.getRequestBody()));
            if (mode == 1) {
                asked.countDown();
                try {
                    // The await result is ignored: after 60 seconds without a release the handler
                    // sends the error answer anyway.
                    released.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Hashtable reply = new Hashtable();
            // These two values are what the first test expects in request.returnCode and in the
            // shown dialog.
            reply.put("retc", 17);
            reply.put("msg", "Closed for cleaning.");
            answer(exchange, GameServer.write(reply));
        });
        // serve bound port 0, so the game is started with whatever free port the system chose.
        OnlinePlay.start(http.getAddress().getPort());
        Emu.toMenu();
    }

    @AfterClass
    public static void release() {
        released.countDown();
    }

    /**
     * Content-Length is the exact body length, and closing the response stream completes the
     * exchange.
     */
    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Test
    public void a_configShowsTheErrorsAndGoesOfflineWithoutServer() throws Exception {
        // Creates a player named ABC from the menu and ends on the café map, where goOnline
        // starts.
        OnlinePlay.newPlayer("ABC");
        // an error code: its message is shown, the game stays online
        OnlinePlay.goOnline(76);
        Emu.waitFor("the error", () -> Emu.screen() == 44);
        Config request = OnlinePlay.request();
        // Each of the three failures leaves its own request state: 8 here, 9 after the cancel, 7
        // without a server.
        assertEquals(8, request.getState());
        assertEquals(17, request.returnCode);
        assertEquals("Closed for cleaning.", OnlinePlay.shown(request));
        assertTrue(DCLonely.errorShown);
        assertEquals(0, DCLonely.loginMode);
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the loader", () -> Emu.screen() != 44);
        OnlinePlay.toMap();

        // no answer: the back key (Cancel) ends the wait
        mode = 1;
        OnlinePlay.goOnline(45);
        assertTrue("the server got the request", asked.await(10, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        OnlinePlay.keyUntil(Emu.SOFT_RIGHT, "the cancel", () -> Emu.screen() == 44);
        // The cancel must land within 3 seconds, so it is the back key, not the server's 60-second
        // block, that ends the wait.
        assertTrue(System.currentTimeMillis() - start < 3000);
        request = OnlinePlay.request();
        assertEquals(9, request.getState());
        assertEquals(OnlinePlay.flat(Resources.text(213)), OnlinePlay.shown(request));
        assertEquals(0, DCLonely.loginMode);
        // Frees the blocked handler before the shared server is stopped below.
        released.countDown();
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the loader", () -> Emu.screen() != 44);
        OnlinePlay.toMap();

        // no server: the connection error is shown, the game goes offline and says so
        http.stop(0);
        // With the server stopped the connection itself fails, which sets loginMode to 1.
        OnlinePlay.goOnline(45);
        Emu.waitFor("the error", () -> Emu.screen() == 44);
        request = OnlinePlay.request();
        assertEquals(7, request.getState());
        assertEquals(OnlinePlay.flat(Resources.text(410)), OnlinePlay.shown(request));
        assertEquals(1, DCLonely.loginMode);
        OnlinePlay.keyUntil(Emu.SOFT_LEFT, "the loader", () -> Emu.screen() != 44);
        Emu.waitFor("the offline notice", () -> Emu.screen() == 3 && Emu.menuScreen() == 100);
        assertEquals(OnlinePlay.flat(Resources.text(487)), OnlinePlay.text(OnlinePlay.dialog()));
    }

    @Test
    public void b_httpExchangeCodesEachValueTypeAndKeepsTheCookie() throws Exception {
        // an echo server: it decodes the request with the stand-in's own codec and answers it back,
        // with a session cookie
        List<Hashtable> got = new ArrayList<>();
        // Holds each request's Cookie header, null when the request had none.
        List<String> cookies = new ArrayList<>();
        HttpServer echo = OnlinePlay.serve("/echo", exchange -> {
            Hashtable request = GameServer.read(new DataInputStream(exchange.getRequestBody()));
            got.add(request);
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
            answer(exchange, GameServer.write(request));
        });
        try {
            // The table holds every value type the codec handles: boxed primitives and their
            // arrays, non-ASCII strings, an empty string, nested and empty tables, a vector of
            // tables and an empty vector.
            Hashtable inner = new Hashtable();
            inner.put("n", 1);
            inner.put("empty", new Hashtable());
            Hashtable element = new Hashtable();
            element.put("s", "é");
            Vector list = new Vector();
            list.addElement(element);
            list.addElement(new Hashtable());
            Hashtable sent = new Hashtable();
            sent.put("byte", (byte) -7);
            sent.put("int", -70000);
            sent.put("long", 1L << 40);
            sent.put("short", (short) -300);
            sent.put("bool", true);
            sent.put("string", "Café ü");
            sent.put("bytes", new Byte[] {1, -2});
            sent.put("ints", new Integer[] {3, Integer.MIN_VALUE});
            sent.put("longs", new Long[] {-1L, Long.MAX_VALUE});
            sent.put("shorts", new Short[] {Short.MIN_VALUE, 5});
            sent.put("bools", new Boolean[] {false, true});
            sent.put("strings", new String[] {"", "zoë"});
            sent.put("table", inner);
            sent.put("tables", list);
            sent.put("none", new Vector());

            // When no Config has yet set the static _host, one is built before the exchange is
            // made.
            if (HttpExchange._host == null) {
                new Config();
            }
            String url = "http://localhost:" + echo.getAddress().getPort() + "/echo";
            HttpExchange exchange = new HttpExchange((HttpConnection) Connector.open(url), null, null);
            exchange._dataReq = sent;
            // run executes on this thread, so _state is final when it returns.
            exchange.run();
            assertEquals(HttpExchange.STATE_DONE, exchange._state);
            assertEquals("the request as the server reads it", plain(sent), plain(got.get(0)));
            assertEquals("the answer as the game reads it", plain(sent), plain(exchange.getResponse()));
            // the next exchange sends the cookie back
            exchange = new HttpExchange((HttpConnection) Connector.open(url), null, null);
            exchange._dataReq = new Hashtable();
            exchange.run();
            // The first request carries no cookie; the second sends back "sid=42;" with the Path
            // attribute dropped.
            assertEquals(Arrays.asList(null, "sid=42;"), cookies);
        } finally {
            // The echo server stops even when an assertion fails.
            echo.stop(0);
        }
    }

    /** A value with its tables, vectors and arrays turned into things equals compares by content. */
    private static Object plain(Object value) {
        // A TreeMap sorts by key, so table order does not matter; this needs mutually comparable
        // keys, which are all strings here.
        if (value instanceof Hashtable) {
            Map<Object, Object> map = new TreeMap<>();
            for (Enumeration keys = ((Hashtable) value).keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                map.put(key, plain(((Hashtable) value).get(key)));
            }
            return map;
        }
        if (value instanceof Vector) {
            // A vector is compared as an array tagged "Object", so an empty vector and an empty
            // String[] (tagged "String") differ.
            return plain(((Vector) value).toArray());
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            // The element type leads the list, so an Integer[] that came back as Long[] or
            // Object[] fails the comparison.
            list.add(value.getClass().getComponentType().getSimpleName());
            for (Object element : (Object[]) value) {
                list.add(plain(element));
            }
            return list;
        }
        // Other values compare by equals, so the boxed type must survive: Byte -7 is not equal to
        // Integer -7.
        return value;
    }
}
