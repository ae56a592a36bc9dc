/*
 * Runs one binary HTTP POST exchange: a table of typed values is encoded into a compact byte
 * format, posted, and the reply is decoded back into a table. The one-time init fills
 * process-wide settings, and every constructor call attaches any cookies already kept for the
 * static _host. run then sends the request, reads and decodes the reply, copies Set-Cookie headers
 * into the shared per-host jar, and closes the streams and connection. getResponse hands back the
 * decoded table only once _state is STATE_DONE. The encoder and decoder share one tag-per-value
 * layout and recurse for nested tables and for vectors of tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public final class HttpExchange implements Runnable
{
    /**
     * Values held in _state; getResponse compares against STATE_DONE only.
     */
    static final int STATE_NONE = 0;
    static final int STATE_ERROR = 3;
    static final int STATE_DONE = 2;
    static final int STATE_RUNNING = 1;
    private HttpConnection _conn = null;
    private DataOutputStream _out = null;
    private DataInputStream _in = null;
    /**
     * Replaced by run with the decoded reply, or with null when _ignoreResp is set.
     */
    private Hashtable _dataResp = null;
    /**
     * Table of outgoing values that run encodes; callers fill it after construction, and run sends
     * nothing when it is null.
     */
    Hashtable _dataReq = null;
    public int _state = STATE_NONE;
    /**
     * These statics are filled once, by init, and are shared by every exchange after that.
     */
    public static int _configHigh;
    public static int _configLow;
    public static int _serverId;
    public static String _language;
    public static String _countryCode;
    /**
     * Guards the one-time setup in init; it is set only after every parse has succeeded.
     */
    private static boolean _bInit = false;
    /**
     * When true, run still opens the reply stream but skips decoding, so _dataResp ends up null.
     */
    boolean _ignoreResp;
    /**
     * typeCodeOf compares these Class objects with equals on the exact runtime class, so a
     * subclass of Hashtable or Vector does not match and falls through to code 16.
     */
    private static final Class _classByte = new Byte((byte)0).getClass();
    private static final Class _classInt = new Integer(0).getClass();
    private static final Class _classLong = new Long(0L).getClass();
    private static final Class _classShort = new Short((short)0).getClass();
    private static final Class _classBool = new Boolean(false).getClass();
    private static final Class _classString = new String("").getClass();
    private static final Class _classArray = new Byte[0].getClass();
    private static final Class _classArrayInt = new Integer[0].getClass();
    private static final Class _classArrayLong = new Long[0].getClass();
    private static final Class _classArrayShort = new Short[0].getClass();
    private static final Class _classArrayBool = new Boolean[0].getClass();
    private static final Class _classArrayString = new String[0].getClass();
    private static final Class _classHashtable = new Hashtable().getClass();
    private static final Class _classVector = new Vector().getClass();
    /**
     * Maps an upper-cased host name to that host's cookie table (name to value); it is shared by
     * all exchanges and is written only by storeCookies.
     */
    private static Hashtable _cookieJar = new Hashtable();
    /**
     * Holds the jar's own table for _host when one exists, so new cookies are written straight
     * into it; otherwise it holds a fresh table that is filed in the jar later.
     */
    private Hashtable _cookies;
    /**
     * Must be set before any constructor call; because it is upper-cased for the jar, host names
     * that differ only by case share cookies.
     */
    public static String _host;
    
    /**
     * Fills the process-wide settings once: the ids from app properties 2 and 1, the server id,
     * the language and the country code. Called at online start-up and by every constructor.
     */
    static void init() {
        // If a config string is not a number, parseInt throws NumberFormatException, which aborts
        // init before _bInit is set, so the next call retries the setup.
        if (!HttpExchange._bInit) {
            HttpExchange._configHigh = Integer.parseInt(Resources.getProperty(2));
            HttpExchange._configLow = Integer.parseInt(Resources.getProperty(1));
            HttpExchange._serverId = Integer.parseInt("1017");
            // A current language of "xx" is sent as "en"; any other code is used as it stands.
            if (Resources.getLangName().equals("xx")) {
                HttpExchange._language = "en";
            }
            else {
                HttpExchange._language = Resources.getLangName();
            }
            String appProperty;
            // The country code falls back in order: the "MIDlet-CountryCode" application
            // property, then the microedition-locale system property, then "US".
            if ((appProperty = ((MIDlet)GameMidlet.instance).getAppProperty("MIDlet-CountryCode")) == null && (appProperty = System.getProperty("microedition-locale")) == null) {
                appProperty = "US";
            }
            HttpExchange._countryCode = appProperty;
            HttpExchange._bInit = true;
        }
    }
    
    /**
     * Takes an already opened connection; run replaces the given streams with streams it opens
     * from that connection.
     */
    public HttpExchange(final HttpConnection conn, final DataOutputStream out, final DataInputStream in) {
        this._conn = null;
        this._out = null;
        this._in = null;
        this._dataResp = null;
        this._dataReq = null;
        this._state = STATE_NONE;
        this._conn = conn;
        this._out = out;
        this._in = in;
        init();
        this._cookies = null;
        // Fetches cookies kept for this host by an earlier exchange.
        this._cookies = (Hashtable)HttpExchange._cookieJar.get(HttpExchange._host.toUpperCase());
        if (this._cookies != null) {
            // Builds a Cookie header of name=value pairs, each followed by ';'. For example, a
            // table holding sid→42 yields "sid=42;". Pair order follows the Hashtable enumeration.
            String s = "";
            final Enumeration keys = this._cookies.keys();
            while (keys.hasMoreElements()) {
                final Object nextElement = keys.nextElement();
                s = s + (String)nextElement + "=" + (String)this._cookies.get(nextElement) + ";";
            }
            if (s.length() > 0) {
                // setRequestProperty throws IOException once the connection has left its setup
                // state; in that case the cookie header is simply not sent.
                try {
                    this._conn.setRequestProperty("Cookie", s);
                }
                catch (IOException ex) {}
            }
        }
        else {
            this._cookies = new Hashtable();
        }
        // Fresh empty tables; callers add request values to _dataReq before calling run.
        this._dataResp = new Hashtable();
        this._dataReq = new Hashtable();
    }
    
    /**
     * Encodes a table as: version byte 1, the entry count as an int, then for each entry the key
     * as modified UTF-8, a type code from typeCodeOf, and the value. Keys must be Strings. Any
     * exception, including a failed cast, makes the method return null instead of a partial
     * buffer.
     */
    private byte[] serialize(final Hashtable hashtable) {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(buffer);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(hashtable.size());
            final Enumeration keys = hashtable.keys();
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                dataOutputStream.writeUTF(key);
                final Object value = hashtable.get(key);
                // The type code is written before the value so that deserialize knows how many
                // bytes to read next.
                final byte type = typeCodeOf(value);
                dataOutputStream.writeByte(type);
                switch (type) {
                    case 1: {
                        dataOutputStream.writeByte((byte)value);
                        continue;
                    }
                    // A nested table is written as an int byte length followed by its own full
                    // encoding, version byte included. For example, an empty inner table encodes
                    // to 5 bytes (1 plus a count of 0), so the length 5 and then those 5 bytes are
                    // written. If the inner encoding fails, the outer one fails too.
                    case 14: {
                        final byte[] nested = this.serialize((Hashtable)value);
                        dataOutputStream.writeInt(nested.length);
                        for (int i = 0; i < nested.length; ++i) {
                            dataOutputStream.writeByte(nested[i]);
                        }
                        continue;
                    }
                    case 2: {
                        dataOutputStream.writeInt((int)value);
                        continue;
                    }
                    case 3: {
                        dataOutputStream.writeLong((long)value);
                        continue;
                    }
                    case 4: {
                        dataOutputStream.writeShort((short)value);
                        continue;
                    }
                    case 5: {
                        dataOutputStream.writeBoolean((boolean)value);
                        continue;
                    }
                    // writeUTF accepts at most 65535 encoded bytes; a longer string throws, and
                    // the whole encoding returns null.
                    case 6: {
                        if (value == null) {
                            dataOutputStream.writeUTF("");
                            continue;
                        }
                        dataOutputStream.writeUTF((String)value);
                        continue;
                    }
                    // Arrays of boxed values are written as an int element count followed by each
                    // element in primitive form; unboxing a null element throws, and serialize
                    // then returns null.
                    case 7: {
                        final Byte[] array = (Byte[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeByte(array[i]);
                        }
                        continue;
                    }
                    case 8: {
                        final Integer[] array = (Integer[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeInt(array[i]);
                        }
                        continue;
                    }
                    case 9: {
                        final Long[] array = (Long[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeLong(array[i]);
                        }
                        continue;
                    }
                    case 10: {
                        final Short[] array = (Short[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeShort(array[i]);
                        }
                        continue;
                    }
                    case 11: {
                        final Boolean[] array = (Boolean[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeBoolean(array[i]);
                        }
                        continue;
                    }
                    case 12: {
                        final String[] array = (String[])value;
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i) {
                            dataOutputStream.writeUTF(array[i]);
                        }
                        continue;
                    }
                    // A vector is written as its size, then each element as a length-prefixed
                    // nested table, exactly as in case 14. An element that is not a Hashtable
                    // fails the cast and makes the encoding return null.
                    case 15: {
                        final Vector vector = (Vector)value;
                        final int size = vector.size();
                        dataOutputStream.writeInt(size);
                        for (int i = 0; i < size; ++i) {
                            final byte[] nested = this.serialize((Hashtable)vector.elementAt(i));
                            dataOutputStream.writeInt(nested.length);
                            for (int j = 0; j < nested.length; ++j) {
                                dataOutputStream.writeByte(nested[j]);
                            }
                        }
                        continue;
                    }
                }
            }
            // Closing flushes the data stream into the buffer before toByteArray reads it.
            dataOutputStream.close();
        }
        catch (Exception ex) {
            return null;
        }
        return buffer.toByteArray();
    }
    
    /**
     * Maps a value's exact runtime class to its wire code: 1–6 for the boxed scalars and String,
     * 7–12 for arrays of those, 14 for Hashtable, 15 for Vector, and 16 for anything else; 13 is
     * never produced. Calling getClass on a null argument throws NullPointerException.
     */
    public static byte typeCodeOf(final Object o) {
        final Class<?> class1;
        if ((class1 = o.getClass()).equals(HttpExchange._classByte)) {
            return 1;
        }
        if (class1.equals(HttpExchange._classInt)) {
            return 2;
        }
        if (class1.equals(HttpExchange._classLong)) {
            return 3;
        }
        if (class1.equals(HttpExchange._classShort)) {
            return 4;
        }
        if (class1.equals(HttpExchange._classBool)) {
            return 5;
        }
        if (class1.equals(HttpExchange._classString)) {
            return 6;
        }
        if (class1.equals(HttpExchange._classArray)) {
            return 7;
        }
        if (class1.equals(HttpExchange._classArrayInt)) {
            return 8;
        }
        if (class1.equals(HttpExchange._classArrayLong)) {
            return 9;
        }
        if (class1.equals(HttpExchange._classArrayShort)) {
            return 10;
        }
        if (class1.equals(HttpExchange._classArrayBool)) {
            return 11;
        }
        if (class1.equals(HttpExchange._classArrayString)) {
            return 12;
        }
        if (class1.equals(HttpExchange._classHashtable)) {
            return 14;
        }
        if (class1.equals(HttpExchange._classVector)) {
            return 15;
        }
        return 16;
    }
    
    /**
     * Rejects a negative length with IOException, so no loop or buffer is ever sized from a
     * negative count.
     */
    private static int readCount(final DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0) {
            throw new IOException();
        }
        return count;
    }
    
    /**
     * Reads the block one byte at a time, so the buffer grows only as bytes actually arrive;
     * readByte throws EOFException if the stream ends before the stated length.
     */
    private static byte[] readBlock(final DataInputStream in) throws IOException {
        final int length = readCount(in);
        final ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int i = 0; i < length; ++i) {
            block.write(in.readByte());
        }
        return block.toByteArray();
    }
    
    /**
     * Reverses serialize: skips the version byte without checking it, reads the entry count, then
     * a key, a type code and a value for each entry. Any exception ends decoding quietly and
     * returns the entries read so far, so a truncated reply looks like a smaller table. An unknown
     * type code leaves the value null, Hashtable.put rejects null, and decoding stops at that
     * entry.
     */
    private Hashtable deserialize(final DataInputStream dataInputStream) {
        final Hashtable hashtable = new Hashtable();
        try {
            dataInputStream.readByte();
            // The count is not sign-checked here; a negative count just yields an empty table
            // because the loop never runs.
            for (int entries = dataInputStream.readInt(), i = 0; i < entries; ++i) {
                final String key = dataInputStream.readUTF();
                final byte type = dataInputStream.readByte();
                Object value = null;
                switch (type) {
                    case 1: {
                        value = new Byte(dataInputStream.readByte());
                        break;
                    }
                    // The nested table is read as a whole block first and then decoded from its
                    // own stream. A bad inner encoding therefore yields a partial inner table but
                    // leaves the outer stream positioned after the block.
                    case 14: {
                        final byte[] array = readBlock(dataInputStream);
                        value = this.deserialize(new DataInputStream(new ByteArrayInputStream(array)));
                        break;
                    }
                    case 2: {
                        value = new Integer(dataInputStream.readInt());
                        break;
                    }
                    case 3: {
                        value = new Long(dataInputStream.readLong());
                        break;
                    }
                    case 4: {
                        value = new Short(dataInputStream.readShort());
                        break;
                    }
                    case 5: {
                        value = new Boolean(dataInputStream.readBoolean());
                        break;
                    }
                    case 6: {
                        value = dataInputStream.readUTF();
                        break;
                    }
                    // Elements are gathered in a Vector and copied into a typed array, so the
                    // result's class matches typeCodeOf on re-encoding. For example, count 3
                    // followed by bytes 1, 2, 3 gives Byte[]{1, 2, 3}.
                    case 7: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(new Byte(dataInputStream.readByte()));
                        }
                        final Byte[] array = new Byte[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 8: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(new Integer(dataInputStream.readInt()));
                        }
                        final Integer[] array = new Integer[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 9: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(new Long(dataInputStream.readLong()));
                        }
                        final Long[] array = new Long[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 10: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(new Short(dataInputStream.readShort()));
                        }
                        final Short[] array = new Short[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 11: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(new Boolean(dataInputStream.readBoolean()));
                        }
                        final Boolean[] array = new Boolean[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 12: {
                        final int count = readCount(dataInputStream);
                        final Vector items = new Vector();
                        for (int j = 0; j < count; ++j) {
                            items.addElement(dataInputStream.readUTF());
                        }
                        final String[] array = new String[items.size()];
                        items.copyInto(array);
                        value = array;
                        break;
                    }
                    case 15: {
                        // This count bypasses readCount; a negative value gives an empty Vector
                        // because the loop does not run.
                        final int size = dataInputStream.readInt();
                        value = new Vector();
                        for (int j = 0; j < size; ++j) {
                            final byte[] array = readBlock(dataInputStream);
                            ((Vector)value).addElement(this.deserialize(new DataInputStream(new ByteArrayInputStream(array))));
                        }
                        break;
                    }
                }
                hashtable.put(key, value);
            }
        }
        catch (Exception ex) {}
        return hashtable;
    }
    
    /**
     * Blocks on network I/O while sending and reading; another thread can poll _state or
     * getResponse to learn when it has finished.
     */
    public final void run() {
        Hashtable hashtable = null;
        // When _dataReq is null nothing is sent, _state goes straight to STATE_DONE, and _dataResp
        // is left unchanged.
        if (this._dataReq != null) {
            try {
                // The method and headers are set before any stream is opened, while the connection
                // is still in its setup state.
                this._conn.setRequestMethod("POST");
                if (Resources.getLangName().equals("xx")) {
                    this._conn.setRequestProperty("Accept-Language", "en");
                }
                else {
                    this._conn.setRequestProperty("Accept-Language", Resources.getLangName());
                }
                this._conn.setRequestProperty("Content-Type", "application/octet-stream");
                final byte[] serialize = this.serialize(this._dataReq);
                // Content-Length is the exact encoded size; if serialize returned null, reading
                // its length throws and the catch below records the error.
                this._conn.setRequestProperty("Content-Length", "" + serialize.length);
                (this._out = ((OutputConnection)this._conn).openDataOutputStream()).write(serialize);
            }
            catch (Exception ex) {
                // The receive step below is still attempted after a send failure.
                this._state = STATE_ERROR;
            }
            try {
                this._state = STATE_RUNNING;
                // Opening the input stream completes the request and waits for the server's reply.
                this._in = ((InputConnection)this._conn).openDataInputStream();
                if (!this._ignoreResp) {
                    hashtable = this.deserialize(this._in);
                }
                else {
                    hashtable = null;
                }
                this._dataResp = hashtable;
                // Cookies are read from the reply headers before the connection is closed, because
                // header access needs an open connection.
                this.storeCookies();
                this.closeAll();
            }
            catch (InterruptedIOException ex) {
                // Timeouts and all other failures are counted once through Config.setError.
                Config.setError();
                this._state = STATE_ERROR;
                this.closeAll();
            }
            catch (Exception ex) {
                Config.setError();
                this._state = STATE_ERROR;
                this.closeAll();
            }
        }
        // Reached on every path, so STATE_DONE means finished, not succeeded; after a failure,
        // _dataResp may still be the empty table set by the constructor.
        this._state = STATE_DONE;
    }
    
    /**
     * Closes any open streams and the connection. Errors while closing are ignored so that the
     * remaining cleanup still runs.
     */
    private void closeAll() {
        try {
            if (this._out != null) {
                this._out.close();
            }
        }
        catch (Exception ex) {}
        this._out = null;
        try {
            if (this._in != null) {
                this._in.close();
            }
        }
        catch (Exception ex) {}
        this._in = null;
        try {
            if (this._conn != null) {
                ((Connection)this._conn).close();
            }
        }
        catch (Exception ex) {}
        this._conn = null;
    }
    
    /**
     * Copies the first name=value pair of each Set-Cookie header into this exchange's cookie
     * table, then files that table in the shared jar if it holds anything.
     */
    private void storeCookies() {
        String pair = null;
        int n = 0;
        try {
            // Some implementations give header index 0 a null key, so the scan then starts at 1;
            // it ends at the first null key.
            if (this._conn.getHeaderFieldKey(0) == null) {
                ++n;
            }
            while (this._conn.getHeaderFieldKey(n) != null) {
                final String headerFieldKey = this._conn.getHeaderFieldKey(n);
                final String headerField = this._conn.getHeaderField(n);
                // Header names are matched case-insensitively.
                if (headerFieldKey.toLowerCase().equals("set-cookie")) {
                    int end;
                    // Attributes after the first ';' are dropped. For example, "sid=42; Path=/" is
                    // cut to "sid=42" and stored as sid→42; a header with no ';' is taken whole.
                    if ((end = headerField.indexOf(";")) == -1) {
                        end = headerField.length();
                    }
                    pair = headerField.substring(0, end);
                    final int equals = pair.indexOf("=");
                    // A later cookie with the same name replaces the earlier value.
                    if (equals != -1) {
                        this._cookies.put(pair.substring(0, equals), pair.substring(equals + 1));
                    }
                }
                ++n;
            }
            if (this._cookies.size() > 0) {
                // stored under the same key the constructor looks up
                HttpExchange._cookieJar.put(HttpExchange._host.toUpperCase(), this._cookies);
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Returns the decoded reply only after run has finished; before that it returns null, and it
     * also returns null when _ignoreResp was set.
     */
    public final Hashtable getResponse() {
        if (this._state != STATE_DONE) {
            return null;
        }
        return this._dataResp;
    }
}
