/*
 * Resources is the game's full-screen canvas and a static hub that every other part reaches
 * through class methods. It reads the packed jar resources, which begin with an int total size, an
 * int entry count and an int offset per entry, and it holds one pack in memory at a time. From
 * those packs it serves images, sounds and strings in the current language. It also places and
 * draws up to three soft-key items over the controller's frame, forwards key and pointer events to
 * the GameMidlet controller, runs music and effect Players, and keeps saves in record stores.
 * setMidlet must run before initialize, and initialize before the other methods, because they
 * depend on the canvas and the tables it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Application main controller.
 */
public final class Resources extends GameCanvas implements PlayerListener {


    /**
     * Reports a release to the controller with state 1, except for soft keys, whose action already
     * happened on press. Afterwards keyState and currentKey go back to -1. pendingKey stays set
     * after a -11 release, so isKeyPending keeps returning true until the end of the next
     * keyPressed clears it.
     */
    protected final void keyReleased(int keyCode) {

        // Key -11 is handled like the right soft key (-7).
        if (keyCode == -11) {
            Resources.pendingKey = keyCode;
            keyCode = -7;
        }

        // Tested first, so a key the device maps to fire is still reported even when its code
        // matches a soft-key code.
        if (mapGameAction(keyCode) == 53) {
            Resources.keyState = 1;
            Resources.controller.onKey(keyCode, 1);
        } else if (keyCode != -7 && keyCode != -7 && keyCode != -6
                && keyCode != -7) {
            Resources.keyState = 1;
            Resources.controller.onKey(keyCode, 1);
        }

        // keyState is only 1 while controller.onKey runs; outside that call getKeyState reads -1.
        Resources.keyState = -1;
        Resources.currentKey = -1;
    }

    /**
     * currentKey is set first so the controller can read it through getCurrentKey during onKey.
     * Fire and ordinary keys reach the controller with state 0. Soft keys send the id of the item
     * installed in a slot, with state 3, instead of the key code.
     */
    protected final void keyPressed(int keyCode) {
        Resources.currentKey = keyCode;

        // Key -11 is handled like the right soft key (-7).
        if (keyCode == -11) {
            Resources.pendingKey = keyCode;
            keyCode = -7;
        }

        int gameAction = mapGameAction(keyCode);

        if (gameAction == 53) {
            if (mapGameAction(keyCode) == 53) {
                Resources.keyState = 0;
            }

            // Fire and 5 reach the game as keys: its dialogs, text fields and card games act on
            // them. The command shown in the middle is the left soft key's.
            Resources.controller.onKey(keyCode, 0);

        } else if (keyCode == -7 || keyCode == -7) {

            // A soft key with no item installed does nothing.
            if (rightKeyId != -1) {
                Resources.controller.onKey(rightKeyId, 3);
            }

        } else if (keyCode == -6 || keyCode == -6) {
            // Key -6 triggers the third slot, which refreshDisplay draws at the left edge, if it
            // is filled; otherwise it triggers the centred left slot.
            if (thirdKeyId != -1) {
                Resources.controller.onKey(thirdKeyId, 3);
            } else if (leftKeyId != -1) {
                Resources.controller.onKey(leftKeyId, 3);
            }
        } else {
            Resources.controller.onKey(keyCode, 0);
        }

        // All three key fields are reset after dispatch, so the values set above only exist during
        // the onKey call.
        Resources.pendingKey = -1;
        Resources.keyState = -1;
        Resources.currentKey = -1;
    }

    // =====================================================================
    // Static utility methods — drawing, sound, storage, and input
    // =====================================================================

    private static void stopAndRewind(Player player) {
        // Players held in playerCache, which prefetchPlayer fills, are rewound so they can be
        // reused; any other player is closed. Exceptions from stop, setMediaTime or close are
        // dropped, so the caller never sees them.
        try {
            if (player != null) {
                player.stop();

                if (Resources.playerCache.contains(player)) {
                    player.setMediaTime(0);
                } else {
                    player.close();
                }
            }
        } catch (Exception _ex) {
        }
    }

    public static int displayHeight() {
        return Resources.canvas.getHeight();
    }

    /**
     * Returns null for -1 rather than an empty stream. Otherwise the stream wraps the bytes from
     * loadEntryBytes, including its language override lookup.
     */
    public static DataInputStream openStream(int resourceRef) {
        return resourceRef != -1 ? new DataInputStream(
                new ByteArrayInputStream(loadEntryBytes(resourceRef))) : null;
    }

    /**
     * Opens the store without creating it and reads record 1, which is the only record saveRecord
     * writes. A missing store or any failure returns null.
     */
    public static byte[] loadRecord(String store) {
        GameMidlet.skipTick = true;
        byte[] data = null;

        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return data;
    }

    public static int getKeyState() {
        return Resources.keyState;
    }

    /**
     * Passing 0 also stops any effect that is currently playing.
     */
    public static void setEffectsEnabled(int enabled) {
        Resources.effectsEnabled = enabled;

        if (enabled == 0) {
            stopSounds();
        }
    }

    /**
     * Returns null for -1 and for an override that maps to -1. The override key is the current
     * language name followed by the decimal id, so with id 70000 the lookup is that name plus
     * "70000". The replacement id then goes through the same pack lookup.
     */
    public static byte[] loadEntryBytes(int id) {
        byte[] data = null;

        if (id == -1) {
            return null;
        } else {
            if (Resources.overrideTable != null) {
                Integer override = (Integer) Resources.overrideTable
                        .get(Resources.langNames[Resources.langIndex] + id);

                if (override != null) {
                    id = override.intValue();

                    if (id == -1) {
                        return null;
                    }
                }
            }

            // High 16 bits select the pack, low 16 bits the entry in it.
            int resIndex = id >>> 16;
            // For example, id 70000 = 1 << 16 | 4464 loads pack "r1" and returns entry 4464.
            int entryIndex = id & 0xffff;
            String name;
            // Only one pack is cached. Asking for an entry in a different pack, or calling text,
            // replaces the cached data, so alternating between packs reloads each one every time.
            Resources.loadResource(name = "r" + resIndex);
            data = readEntry(entryIndex);
        }

        return data;
    }

    /**
     * Reuses the cached player unless there is none or it is CLOSED (state 0), and prefetches
     * unless it is already PREFETCHED (300). If createPlayer returns null, the getState call
     * throws, the catch drops the exception, and null is returned.
     */
    private static Player startPlayer(int mediaType, int loopCount) {
        Player player = null;

        try {
            if ((player = (Player) Resources.playerCache.get(new Integer(
                                    mediaType))) == null
                    || player.getState() == 0) {
                player = createPlayer(mediaType);
            }

            if (player.getState() != 300) {
                player.prefetch();
            }

            player.setLoopCount(loopCount);
            VolumeControl vc;

            if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
                vc.setLevel(100);
            }

            player.start();
        } catch (Exception _ex) {
        }

        return player;
    }

    /**
     * Takes the player out of the cache before closing it. If none was cached, close on null
     * throws and the exception is dropped.
     */
    public static void closePlayer(int p) {
        Player player = (Player) Resources.playerCache.remove(new Integer(p));

        try {
            player.close();
        } catch (Exception _ex) {
        }
    }

    public static int getLangIndex() {
        return Resources.langIndex;
    }

    public static int getCurrentKey() {
        return Resources.currentKey;
    }

    public static String[][] languages() {
        return Resources.langTable;
    }

    /**
     * Reads from whichever pack loadResource last loaded. The offset table starts at byte 8, and
     * an entry's size is the next offset minus its own; the last entry runs to the end of the
     * array. For example, with 3 entries at offsets 20, 25 and 25 in a 40-byte pack, entry 1 is
     * empty and entry 2 is 15 bytes.
     */
    private static byte[] readEntry(int index) {
        // The array length equals the pack's total size, because loadResource allocates exactly
        // that many bytes.
        int totalSize = resourceData.length;
        int entryCount = readIntAt(4);
        int offset = readIntAt(8 + (index << 2));
        int size;

        if (index == entryCount - 1) {
            size = totalSize - offset;
        } else {
            size = readIntAt(8 + (index << 2) + 4) - offset;
        }

        byte[] result = new byte[size];
        System.arraycopy(Resources.resourceData, offset, result, 0, size);
        return result;
    }

    /**
     * Players created here are cached, so startPlayer reuses them and stopAndRewind rewinds them
     * instead of closing them. Failures are dropped, and nothing is cached in that case.
     */
    public static void prefetchPlayer(int m) {
        try {
            if (m != -1) {
                Player p = createPlayer(m);
                p.prefetch();
                Resources.playerCache.put(new Integer(m), p);
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * With one argument, "%U" is replaced; with several, "%0U", "%1U" and so on are replaced. For
     * example, "%0U of %1U" with {"3", "52"} becomes "3 of 52". Only the first occurrence of each
     * token changes. A null args array throws, the catch drops it, and the template comes back
     * unchanged.
     */
    public static String format(String template, String[] args) {
        try {
            if (args.length == 1) {
                template = replaceToken(template, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    template = replaceToken(template, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception _ex) {
        }

        return template;
    }

    /**
     * The controller paints first. The clip is then reset so the soft-key labels are drawn over
     * the whole screen whatever clip render left behind, and flushGraphics shows the finished
     * buffer. The left item is centred, the right item sits flush with the right edge and the
     * third item sits at the left edge, all above a baseline 2 pixels from the bottom.
     */
    public static void refreshDisplay() {
        Graphics g = Resources.canvas.getGraphics();
        Resources.controller.render(g);
        g.setClip(0, 0, Resources.canvas.getWidth(),
            Resources.canvas.getHeight());

        int sy = displayHeight() - 2;
        g.setFont(Resources.font);

        if (leftKeyId != -1) {
            if (leftKeyImage != null) {
                g.drawImage(leftKeyImage,
                    (displayWidth() / 2) -
                    (Resources.font.stringWidth(leftKeyLabel) >> 1),
                    sy - leftKeyImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else {
                int sx = (displayWidth() / 2) -
                    (Resources.font.stringWidth(leftKeyLabel) >> 1);
                // Text labels get a one-pixel outline: four black copies offset up, down, left and
                // right, then the white text on top.
                int sy2 = sy - 1;
                g.setColor(0);
                g.drawString(leftKeyLabel, sx - 1, sy2,
                    Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftKeyLabel, sx, sy2 - 1,
                    Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftKeyLabel, sx + 1, sy2,
                    Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftKeyLabel, sx, sy2 + 1,
                    Graphics.LEFT | Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(leftKeyLabel, sx, sy2,
                    Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        if (rightKeyId != -1) {
            if (rightKeyImage != null) {
                g.drawImage(rightKeyImage,
                    (displayWidth() - 2) - rightKeyImage.getWidth(),
                    sy - rightKeyImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else {
                int sx = displayWidth() - 2;
                int sy2 = sy - 1;
                g.setColor(0);
                g.drawString(rightKeyLabel, sx - 1, sy2,
                    Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightKeyLabel, sx, sy2 - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightKeyLabel, sx + 1, sy2,
                    Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightKeyLabel, sx, sy2 + 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(rightKeyLabel, sx, sy2,
                    Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        if (thirdKeyId != -1) {
            if (thirdKeyImage != null) {
                g.drawImage(thirdKeyImage, 2, sy - thirdKeyImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else {
                int sy2 = sy - 1;
                g.setColor(0);
                g.drawString(thirdKeyLabel, 2, sy2, Graphics.LEFT |
                    Graphics.BOTTOM);
                g.drawString(thirdKeyLabel, 3, sy2 - 1, Graphics.LEFT |
                    Graphics.BOTTOM);
                g.drawString(thirdKeyLabel, 4, sy2, Graphics.LEFT |
                    Graphics.BOTTOM);
                g.drawString(thirdKeyLabel, 3, sy2 + 1, Graphics.LEFT |
                    Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(thirdKeyLabel, 3, sy2, Graphics.LEFT |
                    Graphics.BOTTOM);
            }
        }

        Resources.canvas.flushGraphics();
    }

    /**
     * setVisible(true) sets skipNextShow, so the show caused by its own setCurrent call does not
     * restart the app. Anything thrown by startApp is dropped.
     */
    protected final void showNotify() {
        if (Resources.skipNextShow) {
            Resources.skipNextShow = false;
        } else {
            try {
                Resources.controller.startApp();
            } catch (Throwable _ex) {
            }
        }
    }

    /**
     * While setVisible(false) is in effect, hiding the canvas does not pause the app.
     */
    protected final void hideNotify() {
        try {
            if (!Resources.pauseSuppressed) {
                Resources.controller.pauseApp();
            }
        } catch (Throwable _ex) {
        }
    }

    /**
     * The override is applied here, and then loadEntryBytes looks up the resulting id in the
     * override table again. Exceptions from Image.createImage are not caught here.
     */
    public static Image getImage(int id) {
        Image img = null;
        byte[] data;

        if (id != -1) {
            if (Resources.overrideTable != null) {
                Integer override = (Integer) Resources.overrideTable.get(
                        Resources.langNames[Resources.langIndex] + id);

                if (override != null) {
                    id = override.intValue();

                    if (id == -1) {
                        return null;
                    }
                }
            }

            img = Image.createImage(data = loadEntryBytes(id), 0,
                    data.length);
        }

        return img;
    }

    /**
     * Only the item ids, images and labels are cleared; the priorities and swapState keep their
     * values.
     */
    public static void clearSoftKeys() {
        leftKeyId = -1;
        leftKeyImage = null;
        leftKeyLabel = null;
        rightKeyId = -1;
        rightKeyImage = null;
        rightKeyLabel = null;
        thirdKeyId = -1;
        thirdKeyImage = null;
        thirdKeyLabel = null;
    }

    /**
     * Digit, star and pound codes are returned unchanged, so the 5 key and fire both yield 53.
     * Other keys are turned into a game action. A code the device rejects, or one with no action,
     * gives 0.
     */
    public static int mapGameAction(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ||
                keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }

        int action = 0;

        try {
            action = Resources.canvas.getGameAction(keyCode);
        } catch (Exception _ex) {
        }

        // Game actions are mapped onto the matching number keys.
        return action != 0
        ? (action == FIRE ? 53
                          : (action == UP ? 50
                                          : (action == DOWN
        ? 56
        : (action == LEFT ? 52
                          : (action == RIGHT ? 54 : 0)))))
        : 0;
    }

    /**
     * For example, a font 12 pixels high gives a bar 23 pixels high.
     */
    public static int getSoftKeyBarHeight() {
        return Resources.font.getHeight() + 2 + 2 + 7;
    }

    public static int getMusicEnabled() {
        return Resources.musicEnabled;
    }

    /**
     * For a -11 press this is true only while onKey runs. After a -11 release it stays true until
     * the next keyPressed finishes.
     */
    public static boolean isKeyPending() {
        return Resources.pendingKey != -1;
    }

    /**
     * One table holds several values per id: the id ORed with a different high tag keeps each kind
     * of value apart. The label is text(imageRef), so the same reference also serves as a string
     * id. getItemPriority and addSoftKey unbox the stored priority, so an id must go through
     * addItem before either is called.
     */
    public static void addItem(int id, int imageRef, int priority) {
        Resources.itemTable.put(new Integer(0 | id), new Integer(imageRef));
        Resources.itemTable.put(new Integer(16777216 | id),
            text(imageRef));

        Resources.itemTable.put(new Integer(50331648 | id),
            new Integer(priority));
    }

    /**
     * -1 yields null and -2 yields the empty string. Any other ref selects pack "l" + langIndex +
     * "_" + (ref >>> 16) and reads one UTF from entry ref & 0xffff; for example, ref 3 in language
     * 0 comes from pack "l0_0", entry 3. Any failure returns null.
     */
    public static String text(int ref) {
        if (ref == -1) {
            return null;
        } else if (ref == -2) {
            return "";
        }

        String s = null;

        try {
            int resIndex = ref >>> 16;
            int entryIndex = ref & 0xffff;
            String name;
            Resources.loadResource(name = "l" + Resources.langIndex + "_" + resIndex);

            byte[] data = readEntry(entryIndex);
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));
            s = dis.readUTF();
            dis.close();
        } catch (Exception _ex) {
        }

        return s;
    }

    public static int getItemPriority(int id) {
        return ((Integer) Resources.itemTable.get(new Integer(id | 50331648)))
        .intValue();
    }

    /**
     * Drops the cached pack, so the next lookup reads it from the jar again.
     */
    public static void clearResources() {
        Resources.loadedName = null;
        Resources.resourceData = null;
    }

    public static int displayWidth() {
        return Resources.canvas.getWidth();
    }

    /**
     * key is a key code, and '0' to '9' equal the numeric key codes. Modes 0 and 1 give letters
     * followed by the digit, for example '7' gives P Q R S 7. Modes 2 and 3 give only the digit.
     * Pound gives a space in mode 1 only, and other keys give null. The table is built on the
     * first call.
     */
    public static char[] getMultiTapChars(int key, int inputMode) {
        if (Resources.multiTapChars == null) {
            Resources.multiTapChars = new char[5][10][];
            Resources.multiTapChars[0] = new char[][] {
                    new char[] { '0' }, new char[] { '1' },
                    new char[] { 'A', 'B', 'C', '2' },
                    new char[] { 'D', 'E', 'F', '3' },
                    new char[] { 'G', 'H', 'I', '4' },
                    new char[] { 'J', 'K', 'L', '5' },
                    new char[] { 'M', 'N', 'O', '6' },
                    new char[] { 'P', 'Q', 'R', 'S', '7' },
                    new char[] { 'T', 'U', 'V', '8' },
                    new char[] { 'W', 'X', 'Y', 'Z', '9' }
                };
            Resources.multiTapChars[1] = new char[][] {
                    new char[] { '0' }, new char[] { '1' },
                    new char[] { 'A', 'B', 'C', '2' },
                    new char[] { 'D', 'E', 'F', '3' },
                    new char[] { 'G', 'H', 'I', '4' },
                    new char[] { 'J', 'K', 'L', '5' },
                    new char[] { 'M', 'N', 'O', '6' },
                    new char[] { 'P', 'Q', 'R', 'S', '7' },
                    new char[] { 'T', 'U', 'V', '8' },
                    new char[] { 'W', 'X', 'Y', 'Z', '9' }
                };
            Resources.multiTapChars[2] = new char[][] {
                    new char[] { '0' }, new char[] { '1' }, new char[] { '2' },
                    new char[] { '3' }, new char[] { '4' }, new char[] { '5' },
                    new char[] { '6' }, new char[] { '7' }, new char[] { '8' },
                    new char[] { '9' }
                };
            Resources.multiTapChars[3] = new char[][] {
                    new char[] { '0' }, new char[] { '1' }, new char[] { '2' },
                    new char[] { '3' }, new char[] { '4' }, new char[] { '5' },
                    new char[] { '6' }, new char[] { '7' }, new char[] { '8' },
                    new char[] { '9' }
                };
            // Key 1 is then changed: mode 0 offers '1' and '_', mode 1 offers punctuation.
            Resources.multiTapChars[0][1] = new char[] { '1', '_' };
            Resources.multiTapChars[1][1] = new char[] {
                    '1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';'
                };
        }

        return (key >= '0') && (key <= '9') ? Resources.multiTapChars[inputMode][key -
        '0']
        : ((inputMode == 1) && (key == KEY_POUND)
        ? new char[]{' '} : null);
    }

    public static void startSwap(int leftId, int cancelId, int rightId) {
        // Arms the one-time swap in addSoftKey, which moves the left item to the third slot the
        // next time both left and right are filled. Item 1000 must already be registered through
        // addItem.
        Resources.swapState = 0;
        addSoftKey(1000, 0);
    }

    /**
     * The id and loop count are kept so that setMusicEnabled can start the same music again later.
     * Nothing happens while music is off or for id -1.
     */
    public static void playMusic(int m, int LoopCount) {
        if ((Resources.musicEnabled != 0) && (m != -1)) {
            resetMusic();
            Resources.musicLoops = LoopCount;
            Resources.musicPlayer = startPlayer(m, LoopCount);
            Resources.musicId = m;
        }
    }

    /**
     * Returns true at once if the named pack is already cached. A missing resource returns false,
     * with loadedName null, and initialize relies on this to count languages.
     */
    private static boolean loadResource(String name) {
        boolean success = false;

        if (name.equals(Resources.loadedName)) {
            success = true;
        } else {
            GameMidlet.skipTick = true;
            Resources.loadedName = null;
            Resources.resourceData = null;

            try {
                Resources.resourceData = new byte[4];

                InputStream is;

                if ((is = Resources.canvas.getClass().getResourceAsStream(
                                name)) != null) {
                    // The first four bytes hold the total size of the pack.
                    is.read(Resources.resourceData, 0, 4);

                    int totalSize = readIntAt(0);
                    int bytesRead = 4;
                    Resources.resourceData = new byte[totalSize];

                    while (bytesRead < totalSize) {
                        bytesRead += is.read(Resources.resourceData,
                                bytesRead, totalSize - bytesRead);
                    }

                    is.close();
                    Resources.loadedName = name;
                    success = true;
                }
            } catch (Exception _ex) {
            }
        }

        return success;
    }

    /**
     * Deleting the store first means the new data always becomes record 1, the one loadRecord
     * reads. Passing null just deletes the save.
     */
    public static void saveRecord(String name, byte[] data) {
        GameMidlet.skipTick = true;

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception _ex) {
        }

        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Looks up the id's label, image and priority in itemTable. The branches below choose a slot
     * from the item's priority and keyType, and may move an existing item into another slot.
     */
    public static void addSoftKey(int id, int keyType) {
        String s = (String) Resources.itemTable.get(new Integer(id | 16777216));
        Image i = (Image) Resources.itemTable.get(new Integer(id |
                    33554432));
        int newPriority = ((Integer) (Resources.itemTable.get(new Integer(id |
                            50331648)))).intValue();

        if (leftKeyId != -1 && rightKeyId != -1) {
            // Both keys in use: push right key up into the third slot.
            if (rightKeyId != 5) {
                // When both slots are full, the new item goes right and the old right item moves
                // to the third slot, which keeps no priority. Item 5 is never pushed out of the
                // right slot.
                thirdKeyId  = rightKeyId;
                thirdKeyImage  = rightKeyImage;
                thirdKeyLabel  = rightKeyLabel;
                rightKeyId = id;
                rightKeyImage = i;
                rightKeyLabel = s;
                rightKeyPriority = newPriority;
                return;
            }

            if (rightKeyId == 5) {
                // Item 5 keeps the right key; the new item goes to the third slot.
                thirdKeyId  = id;
                thirdKeyImage  = i;
                thirdKeyLabel  = s;
                return;
            }

            if (rightKeyPriority == 2) {
                if (rightKeyId == 5) {
                    thirdKeyId = leftKeyId;
                    thirdKeyImage = leftKeyImage;
                    thirdKeyLabel = leftKeyLabel;
                    leftKeyId = id;
                    leftKeyImage = i;
                    leftKeyLabel = s;
                    leftKeyPriority = newPriority;
                    return;
                }

                if (leftKeyId == 5) {
                    thirdKeyId = rightKeyId;
                    thirdKeyImage = rightKeyImage;
                    thirdKeyLabel = rightKeyLabel;
                    rightKeyId = leftKeyId;
                    rightKeyImage = leftKeyImage;
                    rightKeyLabel = leftKeyLabel;
                    rightKeyPriority = leftKeyPriority;
                    leftKeyId = id;
                    leftKeyImage = i;
                    leftKeyLabel = s;
                    leftKeyPriority = newPriority;
                }
            }

            return;
        }

        // From here at most one of left and right is filled. With keyType 0, priority 0 or 1 asks
        // for the left slot and higher values ask for the right slot. keyType 1 goes left, and any
        // other keyType goes right.
        boolean placeAsLeft = true;
        int demoteId = -1; // id to be demoted/evicted

        if (keyType == 0) {
            if ((newPriority == 0) || (newPriority == 1)) {
                if (leftKeyId != -1) {
                    // A lower number wins the left slot. For example, with left holding priority 1
                    // and a new item of priority 0, the old item is reinstalled through keyType 3,
                    // which sends it right, and the new item goes left.
                    if (newPriority < leftKeyPriority) {
                        demoteId = leftKeyId;
                        placeAsLeft = true;
                    } else {
                        // Keep left — place new as right (handled later)
                        placeAsLeft = false;
                    }
                }
            } else if (rightKeyId == -1) {
                placeAsLeft = false;
            } else if (newPriority > rightKeyPriority) {
                demoteId = rightKeyId;
                placeAsLeft = false;
            } else {
                placeAsLeft = true;
            }

            // clearSoftKeys also empties the third slot. The recursive call reinstalls only the
            // demoted item; keyType 3 places it right and keyType 1 places it left.
            if (demoteId != -1) {
                // clear slots and reinstall accordingly
                clearSoftKeys();

                if (placeAsLeft) {
                    addSoftKey(demoteId, 3);
                } else {
                    addSoftKey(demoteId, 1);
                }
            }
        } else if (keyType != 1) {
            placeAsLeft = false;
        }

        // Finalize placement
        if (placeAsLeft) {
            leftKeyId = id;
            leftKeyImage = i;
            leftKeyLabel = s;
            leftKeyPriority = newPriority;
        } else {
            rightKeyId =  id;
            rightKeyImage = i;
            rightKeyLabel =  s;
            rightKeyPriority = newPriority;
        }

        // After startSwap, the first time both slots are filled the left item moves to the third
        // slot. swapState goes back to -1, so this happens only once.
        if ((leftKeyId != -1) && (rightKeyId != -1) &&
                (swapState == 0)) {
            thirdKeyId =  leftKeyId;
            thirdKeyImage = leftKeyImage;
            thirdKeyLabel = leftKeyLabel;
            leftKeyId = -1;
            leftKeyLabel = null;
            swapState = -1;
        }
    }

    /**
     * Keeps musicPlayer and musicId, so the player can be started again later.
     */
    public static void stopMusic() {
        if (Resources.musicPlayer != null) {
            try {
                Resources.musicPlayer.stop();
            } catch (Exception _ex) {
            }
        }
    }

    public static void setLanguage(int lang) {
        // No reload is needed here: text builds the pack name from langIndex on every call, and
        // overrides are looked up under the new language's name.
        Resources.langIndex = lang;
    }

    public static void setVisible(boolean running) {
        // Sets skipNextShow before setCurrent so showNotify does not call startApp for this
        // switch.
        if (running) {
            Resources.pauseSuppressed = false;
            Resources.skipNextShow = true;
            GameMidlet.setCurrent(Resources.canvas);
        } else {
            Resources.pauseSuppressed = true;
        }
    }

    public static void stopSounds() {
        stopAndRewind(effectPlayer);
        Resources.effectPlayer = null;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Repeats are reported with state 2. Fire and soft keys do not repeat.
     */
    protected final void keyRepeated(int keyCode) {
        if (((mapGameAction(keyCode) != 53) && (keyCode != -7) &&
                (keyCode != -7) && (keyCode != -6) &&
                (keyCode != -7))) {
            Resources.controller.onKey(keyCode, 2);
        }
    }

    public static void playSound(int m, int loopCount) {
        if (effectsEnabled != 0 && m != -1) {
            // An effect that is STARTED (state 400) is left playing, and the new request is
            // ignored.
            if (Resources.effectPlayer != null
                    && Resources.effectPlayer.getState() == 400) {
                return;
            }

            stopSounds();
            // The effect is started with a loop count of 1, so it plays once.
            effectPlayer = startPlayer(m, 1);
        }
    }

    public static void replaceRecord(String name, byte[] data) {
        GameMidlet.skipTick = true;

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception _ex) {
        }

        if (data != null) {
            try {
                RecordStore rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * 0 stops the music and forgets its id. Any other value stops and rewinds the current player:
     * a cached player is restarted from the beginning, while a closed one (state 0) is rebuilt by
     * startPlayer from the saved id and loop count. With no player, nothing starts.
     */
    public static void setMusicEnabled(int enabled) {
        Resources.musicEnabled = enabled;

        if (enabled == 0) {
            resetMusic();
        } else {
            stopAndRewind(musicPlayer);

            if ((Resources.musicEnabled != 0) && (Resources.musicPlayer != null)) {
                try {
                    if (Resources.musicPlayer.getState() == 0) {
                        Resources.musicPlayer = startPlayer(Resources.musicId,
                                Resources.musicLoops);
                    } else {
                        Resources.musicPlayer.start();
                    }
                } catch (Exception _ex) {
                }
            }
        }
    }

    public static String getLangName() {
        return Resources.langNames[Resources.langIndex];
    }

    /**
     * Replaces only the first occurrence of key.
     */
    private static String replaceToken(String s, String key, String value) {
        int pos;

        if ((pos = s.indexOf(key)) >= 0) {
            return s.substring(0, pos) + value + s.substring(pos + key.length());
        } else {
            return s;
        }
    }

    public Resources() {
        // false keeps key events flowing to keyPressed and the other handlers. Full-screen mode
        // leaves the soft-key area for refreshDisplay to draw.
        super(false);
        setFullScreenMode(true);
    }

    private static int readIntAt(int offset) {
        // Reads a big-endian int, the order DataOutputStream.writeInt uses. The & 255 masks stop
        // sign extension; without it a byte 0x80 would turn the whole value negative.
        return ((Resources.resourceData[offset] & 255) << 24) |
        ((Resources.resourceData[offset + 1] & 255) << 16) |
        ((Resources.resourceData[offset + 2] & 255) << 8) |
        (Resources.resourceData[offset + 3] & 255);
    }

    public static void setMidlet(GameMidlet c) {
        // The canvas is created once, and the controller is replaced on every call. Because the
        // constructor runs before controller is assigned, sizeChanged checks for null.
        if (Resources.canvas == null) {
            Resources.canvas = new Resources();
        }

        Resources.controller = c;
    }

    public static void resetMusic() {
        stopAndRewind(Resources.musicPlayer);
        Resources.musicId = -1;
        Resources.musicPlayer = null;
    }

    /**
     * The listener sends this player's events to playerUpdate. Any failure returns null.
     */
    private static Player createPlayer(int m) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(
                        loadEntryBytes(m)), Resources.mimeTypes[0]);
            p.addPlayerListener(Resources.canvas);

            return p;
        } catch (Exception _ex) {
            return null;
        }
    }

    public static void initialize() {
        // Property file "p" holds (byte key, UTF value) pairs read until EOF. Key n is stored at
        // index n - 1, so keys run from 1 to 17; a key outside that range throws, the outer catch
        // drops it, and reading stops.
        GameMidlet.skipTick = true;
        Resources.appProperties = new String[17];

        try {
            InputStream is;

            if ((is = Resources.canvas.getClass().getResourceAsStream("p")) != null) {
                DataInputStream dis = new DataInputStream(is);

                try {
                    while (true) {
                        byte key = dis.readByte();
                        Resources.appProperties[key - 1] = dis.readUTF();
                    }
                } catch (EOFException _ex) {
                    dis.close();
                }
            }
        } catch (Exception _ex) {
        }

        // JAD properties override the values read from the resource.
        for (int i = 1; i < 18; i++) {
            String sb;

            // For example, app property DCHOC-7 replaces key 7, the value compared below to choose
            // the default language.
            if ((sb = GameMidlet.instance.getAppProperty("DCHOC-" + i)) != null) {
                Resources.appProperties[i - 1] = sb;
            }
        }

        int id = 0;

        Vector stringTable = new Vector();

        // Collects strings 0, 1 and 154 for each language, continuing while pack "l" + next + "_0"
        // exists. With l0_0 and l1_0 but no l2_0, the loop runs twice and id ends at 2.
        do {
            Resources.langIndex = id++;
            stringTable.addElement(text(0));
            stringTable.addElement(text(1));
            stringTable.addElement(text(154));
        } while (loadResource("l" + id + "_0"));

        Resources.langTable = new String[id][2];
        Resources.langNames = new String[id];
        int stringIndex = 0;
        int defaultIndex = 0;

        for (int i = 0; i < id; i++) {
            Resources.langTable[i][0] = (String) stringTable
                .elementAt(stringIndex++);
            Resources.langNames[i] = (String) stringTable.elementAt(stringIndex++);

            // String 1 is the language name. The language whose name matches property 7 becomes
            // the default, otherwise language 0.
            if (Resources.langNames[i].equals(Resources.appProperties[6])) {
                defaultIndex = i;
            }

            Resources.langTable[i][1] = (String) stringTable
                .elementAt(stringIndex++);
        }

        Resources.langIndex = defaultIndex;
        // The table must be non-null and empty before the next read, because loadEntryBytes
        // indexes langNames for its lookup. The entry holds (UTF language, int id, int
        // replacement) triples until EOF. A language of "void" turns overrides off by nulling the
        // table.
        Resources.overrideTable = new Hashtable();

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                        loadEntryBytes(327753)));

            try {
                while (true) {
                    String lang = dis.readUTF();

                    if ("void".equals(lang)) {
                        Resources.overrideTable = null;
                        break;
                    }

                    int key = dis.readInt();
                    int value = dis.readInt();
                    Resources.overrideTable.put(lang + key, new Integer(value));
                }
            } catch (EOFException _ex) {
            }

            dis.close();
        } catch (Exception _ex) {
        }

        Resources.itemTable = new Hashtable();
        leftKeyId = -1;
        rightKeyId = -1;
        thirdKeyId = -1;
        Resources.font = Font.getFont(Font.FACE_MONOSPACE,
                javax.microedition.lcdui.Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        Resources.playerCache = new Hashtable();
    }

    /**
     * Also updates any slot currently showing the id, so the next refreshDisplay draws the new
     * label.
     */
    public static void setItemLabel(int id, String value) {
        Resources.itemTable.put(new Integer(id | 16777216), value);

        if (leftKeyId == id) {
            leftKeyLabel = value;
        }

        if (rightKeyId == id) {
            rightKeyLabel = value;
        }

        if (thirdKeyId == id) {
            thirdKeyLabel = value;
        }
    }

    /** Run state 0 paused, 1 resumed, 2 running: on a pause or resume the whole screen is repainted. */
    public static void setRunState(int state) {
        if (state != 2) {
            forceRepaint();
        }
    }

    /** Asks for the whole screen to be repainted from the canvas. */
    public static void forceRepaint() {
        Resources.canvas.repaint();
    }

    /** Keeps the key last pressed; its release clears it. */
    public static void registerInput(int key) {
        Resources.currentKey = key;
    }

    /**
     * Clears only when the released key is the one remembered, so releasing an older key leaves a
     * newer press in place.
     */
    public static void registerRelease(int key) {
        if (Resources.currentKey == key) {
            Resources.currentKey = -1;
        }
    }

    /** Fan width limit of a card pile before the board layout gives it its room: the screen height. */
    public static int defaultSpacing() {
        return displayHeight();
    }

    /**
     * Pointer events reach the controller with state 0 for press, 1 for release and 2 for drag.
     */
    protected final void pointerPressed(int x, int y) {
        Resources.controller.onPointer(x, y, 0);
    }

    protected final void pointerReleased(int x, int y) {
        Resources.controller.onPointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        Resources.controller.onPointer(x, y, 2);
    }

    /**
     * Sends the controller state 4 on a size change.
     */
    protected final void sizeChanged(int w, int h) {
        if (Resources.controller != null) {
            Resources.controller.onState(4);
        }
    }

    /**
     * Keys run from 1 to 17, matching the "p" resource and the DCHOC-n properties.
     */
    public static String getProperty(int key) {
        return Resources.appProperties[key - 1];
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static LicenseGate getLicenseGate() {
        if (Resources.helper == null) {
            Resources.helper = new LicenseGate();
        }

        return Resources.helper;
    }

    private static GameMidlet controller;
    private static boolean pauseSuppressed = false;
    private static boolean skipNextShow = false;
    /**
     * The left slot is drawn centred, the right slot at the right edge and the third slot at the
     * left edge. An id of -1 marks a slot as empty.
     */
    private static int leftKeyId;
    private static String leftKeyLabel;
    private static Image leftKeyImage;
    private static int leftKeyPriority;
    private static int rightKeyId;
    private static String rightKeyLabel;
    private static Image rightKeyImage;
    private static int rightKeyPriority;
    private static int thirdKeyId;
    private static String thirdKeyLabel;
    private static Image thirdKeyImage;
    /**
     * These start at 0 and read -1 between key events after the first one.
     */
    private static int pendingKey;
    private static int currentKey;
    private static int keyState;
    /**
     * -1 means idle; startSwap sets 0 to arm the one-time move of the left item into the third
     * slot.
     */
    private static int swapState = -1;
    /**
     * Keys are item ids ORed with a high tag, one tag each for image reference, label, image and
     * priority.
     */
    private static Hashtable itemTable = null;
    private static Font font;
    private static Resources canvas;
    private static final String[] mimeTypes = { "audio/midi", "audio/wav",
            "audio/amr", "audio/mpeg"
        };
    private static final String[] extensions = { ".mid", ".wav", ".amr", ".mp3" };

    /**
     * Players in this table are kept and rewound after use instead of being closed.
     */
    private static Hashtable playerCache = null;
    private static Player effectPlayer;
    private static Player musicPlayer;
    private static int musicId;
    private static int effectsEnabled;
    private static int musicEnabled;
    private static int musicLoops;
    /**
     * The name and bytes of the one pack in memory. readEntry always reads from resourceData.
     */
    private static String loadedName;
    private static byte[] resourceData;
    private static int langIndex;
    private static String[] langNames;
    private static String[][] langTable;
    private static String[] appProperties;
    /**
     * Maps a language name followed by an id to a replacement id; null turns overrides off.
     */
    private static Hashtable overrideTable;
    private static char[][][] multiTapChars;
    private static LicenseGate helper;
}
