/*
 * Stand-in for the game server: the "adapter" service the game posts to at
 * <DCHOC-13>services/adapter/1017/<path> (Config, HttpExchange). It is not the real service: a
 * plain server on 127.0.0.1 that keeps accounts, avatars, cafes, stats and leaderboards in memory
 * for one run, answering each path of Config.paths from the requests it gets, in HttpExchange's
 * binary table format (version byte 1, count, entries of UTF key, type code, value). A chain
 * ("*chain*" = "/path"s) answers each path under its "/path" key. Errors come back as "retc" with
 * "msg", using the codes the game handles. The news and trophy services answer with nothing to
 * change (no "hotc", no "tro"). A phone validation "sends" the PIN by printing it here ("ingame"),
 * or, started with "outofband", waits until the owner confirms the phone: a line typed here with
 * the account's name marks it validated and prints its PIN.
 *
 * Start: java -cp <its classes> GameServer [port [ingame|outofband]]   (port 8017, ingame unless given)
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {

    /** Wire type codes 1..6 are these classes; 7..12 are arrays of them. */
    static final List<Class<?>> TYPES = Arrays.<Class<?>>asList(Byte.class, Integer.class, Long.class, Short.class, Boolean.class, String.class);

    /** The point span of each cafe stage 1..4 (GameScreen.stageThresholdsA); stage 5 is the last. */
    static final int[] STAGE_SPANS = {28500, 48000, 60000, 120000};

    /** A cafe holds at most as many avatars as the game's map has units. */
    static final int CAFE_SIZE = 20;

    static class Refusal extends Exception {
        final int code;
        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Account {
        String name, token, pin;
        boolean validated;
        Hashtable props;
        Vector inv;
        int score;
        Cafe cafe;
    }

    static class Cafe {
        int id;
        String name, passcode;
        int score;
        List<Account> members = new ArrayList<Account>();
    }

    final Map<String, Account> accounts = new HashMap<String, Account>(); // upper-cased name
    final Map<String, Account> tokens = new HashMap<String, Account>();
    final List<Cafe> cafes = new ArrayList<Cafe>();
    /** table name -> (account name -> column name -> total), in order of first report */
    final Map<String, Map<String, Map<String, Integer>>> boards = new LinkedHashMap<String, Map<String, Map<String, Integer>>>();
    final Random random = new Random();
    /** The phone validation method answered as "vm": "ingame" or "outofband". */
    String validation = "ingame";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8017;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServer game = new GameServer();
        if (args.length > 1) {
            game.validation = args[1];
        }
        server.createContext("/services/adapter/", game);
        server.start();
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/ (JAD: DCHOC-13: http://localhost:" + port + "/), validation " + game.validation);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            if (line.trim().length() > 0) {
                System.out.println(game.confirm(line.trim()));
            }
        }
    }

    /** The owner confirms the phone of the named account: it is validated, and its PIN is told. */
    synchronized String confirm(String name) {
        Account account = accounts.get(name.toUpperCase());
        if (account == null || account.pin == null) {
            return "No account " + name + " waits for a phone validation.";
        }
        account.validated = true;
        return "Account " + account.name + " validated, PIN " + account.pin;
    }

    public synchronized void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
        // /services/adapter/<app id>/<service>/<call>
        String path = exchange.getRequestURI().getPath().substring("/services/adapter/".length());
        path = path.substring(path.indexOf('/') + 1);
        Hashtable request = read(new DataInputStream(exchange.getRequestBody()));
        Hashtable reply = new Hashtable();
        String[] chain = (String[]) request.get("*chain*");
        String shown = path;
        try {
            if (chain == null) {
                reply = call(path, request);
            } else {
                shown = String.join(" + ", chain);
                for (String link : chain) {
                    reply.put(link, call(link.substring(1), request));
                }
            }
            reply.put("retc", 0);
        } catch (Refusal refusal) {
            reply.put("retc", refusal.code);
            reply.put("msg", refusal.getMessage());
        } catch (RuntimeException e) {
            // a request this stand-in cannot read (a key missing or of another type)
            e.printStackTrace();
            reply.put("retc", 1);
            reply.put("msg", "The stand-in server failed: " + e);
        }
        System.out.println(shown + " -> " + reply.get("retc") + (reply.containsKey("msg") ? " " + reply.get("msg") : ""));
        byte[] body = write(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    Hashtable call(String path, Hashtable in) throws Refusal {
        Hashtable out = new Hashtable();
        if (path.equals("reg/newAccount")) {
            String asked = in.get("accountName") == null ? "" : ((String) in.get("accountName")).trim();
            String name = asked.length() > 0 ? asked : "Player";
            // A taken name gets the first free number appended, and the game is told ("un").
            for (int n = 2; accounts.containsKey(name.toUpperCase()); n++) {
                name = (asked.length() > 0 ? asked : "Player") + n;
            }
            Account account = new Account();
            account.name = name;
            account.token = Long.toHexString(random.nextLong());
            accounts.put(name.toUpperCase(), account);
            tokens.put(account.token, account);
            out.put("tok", account.token);
            if (!name.equals(asked)) {
                out.put("un", name);
            }
        } else if (path.equals("account/login")) {
            Account account = accounts.get(("" + in.get("un")).trim().toUpperCase());
            if (account == null) {
                throw new Refusal(100, "Unknown user name.");
            }
            if (account.pin == null) {
                throw new Refusal(101, "This account has no PIN yet: validate a phone number first.");
            }
            if (!account.pin.equals(in.get("pin"))) {
                throw new Refusal(102, "Wrong PIN.");
            }
            account.validated = true;
            out.put("tok", account.token);
            out.put("un", account.name);
        } else if (path.equals("account/validateAccountWithPhoneNumber")) {
            Account account = account(in);
            account.pin = "" + (1000 + random.nextInt(9000));
            if (validation.equals("ingame")) {
                System.out.println("PIN for " + account.name + " sent to " + in.get("fph") + ": " + account.pin);
            } else {
                System.out.println("Phone " + in.get("fph") + " of " + account.name + " to confirm: type " + account.name + " here");
            }
            out.put("vm", validation);
        } else if (path.equals("account/isAccountValidated")) {
            Account account = account(in);
            out.put("val", account.validated);
            if (account.validated) {
                out.put("pin", account.pin);
            }
        } else if (path.equals("avatar/createAvatar")) {
            Account account = account(in);
            Hashtable profile = (Hashtable) in.get("prof");
            account.props = (Hashtable) profile.get("props");
            account.inv = (Vector) profile.get("inv");
        } else if (path.equals("avatar/updateAvatar")) {
            Account account = avatarOf(in);
            Hashtable change = (Hashtable) ((Hashtable) in.get("prof")).get("change");
            account.props.putAll((Hashtable) change.get("props"));
            account.inv = (Vector) change.get("inv");
        } else if (path.equals("avatar/getAvatar")) {
            Account account = avatarOf(in);
            Hashtable profile = new Hashtable();
            profile.put("props", props(account));
            profile.put("inv", account.inv);
            out.put("prof", profile);
        } else if (path.equals("stats/reportStats")) {
            Account account = account(in);
            // chips is the player's score with the points this upload brings; the cafe's score
            // grows by those points.
            int chips = ((Integer) in.get("chips")).intValue();
            if (account.cafe != null) {
                account.cafe.score += chips - account.score;
            }
            account.score = chips;
            // data: table name -> {"table": [{column: Integer[]}]}; each value is the player's
            // latest in that column.
            Hashtable data = (Hashtable) in.get("data");
            for (Object name : Collections.list(data.keys())) {
                Map<String, Map<String, Integer>> board = boards.get(name);
                if (board == null) {
                    boards.put((String) name, board = new HashMap<String, Map<String, Integer>>());
                }
                Map<String, Integer> totals = board.get(account.name);
                if (totals == null) {
                    board.put(account.name, totals = new TreeMap<String, Integer>());
                }
                for (Object column : (Vector) ((Hashtable) data.get(name)).get("table")) {
                    for (Object key : Collections.list(((Hashtable) column).keys())) {
                        for (Integer value : (Integer[]) ((Hashtable) column).get(key)) {
                            totals.put((String) key, value);
                        }
                    }
                }
            }
        } else if (path.equals("stats/getLeaderBoardList")) {
            Vector list = new Vector();
            // All tables are one group, so opening one fetches them all.
            for (String name : boards.keySet()) {
                Hashtable entry = new Hashtable();
                entry.put("nm", name);
                entry.put("tl", name);
                entry.put("gid", 1);
                list.addElement(entry);
            }
            out.put("lb", list);
        } else if (path.equals("stats/getLeaderBoard")) {
            Account me = tokens.get(in.get("tok"));
            int top = ((Integer) in.get("maxtop")).intValue();
            int around = ((Integer) in.get("maxadj")).intValue();
            Hashtable tables = new Hashtable();
            for (String name : ((String) in.get("table")).split(",")) {
                if (boards.containsKey(name)) {
                    tables.put(name, leaderboard(boards.get(name), me, top, around));
                }
            }
            out.put("tables", tables);
        } else if (path.equals("cafe/createCafe")) {
            Account account = account(in);
            String name = in.get("name") == null ? "" : ((String) in.get("name")).trim();
            if (name.length() == 0) {
                throw new Refusal(1200, "Please enter a name for the café.");
            }
            if (cafeNamed(name) != null) {
                throw new Refusal(1201, "A café of that name exists already.");
            }
            move(account, newCafe(name));
            cafeProfile(account.cafe, out);
        } else if (path.equals("cafe/joinCafe")) {
            Account account = account(in);
            String passcode = (String) in.get("passcode");
            if (passcode != null) {
                Cafe found = null;
                for (Cafe cafe : cafes) {
                    if (cafe.passcode.equalsIgnoreCase(passcode.trim())) {
                        found = cafe;
                    }
                }
                if (found == null) {
                    throw new Refusal(1204, "No café has the passcode " + passcode + ".");
                }
                if (found != account.cafe && found.members.size() >= CAFE_SIZE) {
                    throw new Refusal(1205, "That café is full.");
                }
                move(account, found);
            } else if (account.cafe == null) {
                // Without a passcode a player without a cafe gets one of his own.
                String name = account.name + "'s café";
                for (int n = 2; cafeNamed(name) != null; n++) {
                    name = account.name + "'s café " + n;
                }
                move(account, newCafe(name));
            }
            cafeProfile(account.cafe, out);
        } else if (path.equals("cafe/getCafe")) {
            Account account = account(in);
            if (account.cafe == null) {
                throw new Refusal(1208, "You are not in a café.");
            }
            cafeProfile(account.cafe, out);
        } else if (!path.equals("cafe/getTrophyNames") && !path.equals("misc/getHotChocolate")) {
            throw new Refusal(1, "Unknown service " + path + ".");
        }
        return out;
    }

    Account account(Hashtable in) throws Refusal {
        Account account = tokens.get(in.get("tok"));
        if (account == null) {
            throw new Refusal(3, "This server does not know your account.");
        }
        return account;
    }

    Account avatarOf(Hashtable in) throws Refusal {
        Account account = account(in);
        if (account.props == null) {
            throw new Refusal(1950, "This account has no avatar yet.");
        }
        return account;
    }

    /** The stored avatar properties plus the player's score "scr", which the game reads back. */
    Hashtable props(Account account) {
        Hashtable props = new Hashtable(account.props);
        props.put("scr", account.score);
        return props;
    }

    Cafe cafeNamed(String name) {
        for (Cafe cafe : cafes) {
            if (cafe.name.equalsIgnoreCase(name)) {
                return cafe;
            }
        }
        return null;
    }

    Cafe newCafe(String name) {
        Cafe cafe = new Cafe();
        cafe.id = cafes.size() + 1;
        cafe.name = name;
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        do {
            cafe.passcode = "";
            while (cafe.passcode.length() < 6) {
                cafe.passcode += letters.charAt(random.nextInt(letters.length()));
            }
        } while (cafeWithPasscode(cafe.passcode));
        cafes.add(cafe);
        return cafe;
    }

    boolean cafeWithPasscode(String passcode) {
        for (Cafe cafe : cafes) {
            if (cafe.passcode.equals(passcode)) {
                return true;
            }
        }
        return false;
    }

    void move(Account account, Cafe cafe) {
        if (account.cafe != null) {
            account.cafe.members.remove(account);
        }
        if (!cafe.members.contains(account)) {
            cafe.members.add(account);
        }
        account.cafe = cafe;
    }

    /**
     * cafeid, passcode, name, "pr" (sc score, le stage 1..5, nt the score that ends the stage, -1
     * on stage 5) and "ava", the avatars of its members.
     */
    void cafeProfile(Cafe cafe, Hashtable out) {
        out.put("cafeid", cafe.id);
        out.put("passcode", cafe.passcode);
        out.put("name", cafe.name);
        int stage = 1;
        int next = STAGE_SPANS[0];
        while (stage < 5 && cafe.score >= next) {
            stage++;
            next = stage < 5 ? next + STAGE_SPANS[stage - 1] : -1;
        }
        Hashtable progress = new Hashtable();
        progress.put("sc", cafe.score);
        progress.put("le", stage);
        progress.put("nt", next);
        out.put("pr", progress);
        Vector avatars = new Vector();
        for (Account member : cafe.members) {
            if (member.props != null) {
                Hashtable avatar = new Hashtable();
                avatar.put("name", member.name);
                avatar.put("props", props(member));
                avatar.put("inv", member.inv);
                avatars.addElement(avatar);
            }
        }
        out.put("ava", avatars);
    }

    /**
     * A table as the game reads it: cols, rows and "table", one {header: values} per column
     * ("rank", "name", then the reported columns), with the top rows and the rows around the
     * asking player, best first by the first column.
     */
    Hashtable leaderboard(final Map<String, Map<String, Integer>> board, Account me, int top, int around) {
        List<String> names = new ArrayList<String>(board.keySet());
        final String first = board.isEmpty() ? null : board.values().iterator().next().keySet().iterator().next();
        Collections.sort(names, (a, b) -> board.get(b).get(first) - board.get(a).get(first));
        int mine = me == null ? -1 : names.indexOf(me.name);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            if (i < top || (mine >= 0 && Math.abs(i - mine) <= around)) {
                shown.add(i);
            }
        }
        List<String> columns = new ArrayList<String>(Arrays.asList("rank", "name"));
        if (first != null) {
            columns.addAll(board.get(names.get(0)).keySet());
        }
        Vector table = new Vector();
        for (String column : columns) {
            Object[] values = column.equals("name") ? new String[shown.size()] : new Integer[shown.size()];
            for (int r = 0; r < shown.size(); r++) {
                int i = shown.get(r);
                values[r] = column.equals("rank") ? (Object) (i + 1) : column.equals("name") ? names.get(i) : board.get(names.get(i)).get(column);
            }
            Hashtable entry = new Hashtable();
            entry.put(column, values);
            table.addElement(entry);
        }
        Hashtable result = new Hashtable();
        result.put("cols", columns.size());
        result.put("rows", shown.size());
        result.put("table", table);
        return result;
    }

    /** Decodes one table: version byte, count, then key, type code and value per entry. */
    static Hashtable read(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        in.readByte();
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            int type = in.readByte();
            Object value;
            if (type == 14) {
                value = read(block(in));
            } else if (type == 15) {
                Vector list = new Vector();
                for (int i = in.readInt(); i > 0; i--) {
                    list.addElement(read(block(in)));
                }
                value = list;
            } else if (type >= 7 && type <= 12) {
                Object[] array = (Object[]) Array.newInstance(TYPES.get(type - 7), in.readInt());
                for (int i = 0; i < array.length; i++) {
                    array[i] = readValue(type - 6, in);
                }
                value = array;
            } else {
                value = readValue(type, in);
            }
            table.put(key, value);
        }
        return table;
    }

    static DataInputStream block(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    static Object readValue(int type, DataInputStream in) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readShort();
            case 5: return in.readBoolean();
            case 6: return in.readUTF();
            default: throw new IOException("type code " + type);
        }
    }

    /** Encodes a table the same way; nested tables and vectors of tables are length-prefixed. */
    static byte[] write(Hashtable table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(table.size());
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            Object value = table.get(key);
            out.writeUTF(key);
            if (value instanceof Hashtable) {
                out.writeByte(14);
                byte[] inner = write((Hashtable) value);
                out.writeInt(inner.length);
                out.write(inner);
            } else if (value instanceof Vector) {
                out.writeByte(15);
                out.writeInt(((Vector) value).size());
                for (Object element : (Vector) value) {
                    byte[] inner = write((Hashtable) element);
                    out.writeInt(inner.length);
                    out.write(inner);
                }
            } else if (value instanceof Object[]) {
                int type = 1 + TYPES.indexOf(value.getClass().getComponentType());
                out.writeByte(type + 6);
                out.writeInt(((Object[]) value).length);
                for (Object element : (Object[]) value) {
                    writeValue(type, element, out);
                }
            } else {
                int type = 1 + TYPES.indexOf(value.getClass());
                out.writeByte(type);
                writeValue(type, value, out);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    static void writeValue(int type, Object value, DataOutputStream out) throws IOException {
        switch (type) {
            case 1: out.writeByte((Byte) value); break;
            case 2: out.writeInt((Integer) value); break;
            case 3: out.writeLong((Long) value); break;
            case 4: out.writeShort((Short) value); break;
            case 5: out.writeBoolean((Boolean) value); break;
            case 6: out.writeUTF((String) value); break;
            default: throw new IOException("cannot encode " + value.getClass());
        }
    }
}
