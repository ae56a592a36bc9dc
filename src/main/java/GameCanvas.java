/*
 * Plays a short timed intro and then builds and draws the game's menu screens. The constructor
 * that takes the MIDlet decrypts and verifies the embedded blob into twenty key strings and an
 * intro image. run() then repaints at a fixed delay, paint decodes one key string per frame, and
 * when the frame budget is spent the display passes to ResourceLoader.instance and the game
 * starts. A second instance, made with the no-argument constructor, is driven through loadStage
 * one step at a time to load sprites and background art and to fill the panels array, which is
 * indexed by screen id. Menu handlers then set nextScreen or pendingMenu, renderFrame picks a
 * drawing path from the range screenId falls in, and several paths first compare a hash of a
 * keyTable entry, offset by elapsedFrames, with a stored constant and skip their work when the two
 * differ.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Intro canvas that also builds and renders the menu panels.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Screen that renderFrame draws; its range picks the path: 1000 and above is background plus
     * sliding menu, 0 to 8 a framed menu panel at the top, 11 to 16 the bottom-aligned character
     * screens, anything else a centred panel. It indexes panels, so values below 1000 must name a
     * built panel.
     */
    public int screenId;
    /**
     * Screen requested for the next switch, with -1 meaning nothing is pending; renderFrame draws
     * nothing at all while this is not -1. Handlers store panel indexes here, or 1000/1001 for the
     * menu states.
     */
    public int nextScreen;
    public int ticks;
    boolean needsRedraw;
    /**
     * Twenty-six background layers drawn in index order; only the slots loaded in stages 1 and 2
     * are non-null, and slot 25 is drawn a second time after the players so it covers them.
     */
    Sprite[] backgroundSprites;
    /**
     * Sprite table of 214 slots shared with DCLonely.progress and every team player, so a slot
     * loaded here is the same object everywhere; slot 0 never gets an offset and stays empty.
     */
    static Sprite[] sprites;
    /**
     * Load state per sprite slot: 0 unused, 1 needed, 4 needed (slot 208 only), then 2 and 5 once
     * loaded from 1 and 4 respectively.
     */
    byte[] spriteFlags;
    // Progress-bar totals, indexed by the team size.
    public static int[] highLevelCosts;
    /**
     * Same indexing as highLevelCosts, used for the progress bar when the team is not multiplayer
     * or the mode is 1.
     */
    public static int[] lowLevelCosts;
    /**
     * Labels indexed by menu command code, not by menu position, so the array is sparse; for
     * example command 7 reads slot 7 even when it is the sixth entry shown.
     */
    String[] menuLabels;
    /**
     * Command codes of the visible main-menu entries in display order; a position in this array is
     * what menuIndex holds, and handleMenuChoice switches on the code at that position.
     */
    static byte[] menuCommands;
    int menuIndex;
    /**
     * Scroll offset at which the sliding menu is fully pushed below the screen, set to twice the
     * first menu panel's height in initMenus.
     */
    private static int scrollLimit;
    /**
     * Target picked by handleMenuChoice or requestScreen for the caller to act on; requestScreen
     * leaves it unchanged when its key check fails or the game is locked.
     */
    int pendingMenu;
    int selectedIndex;
    /**
     * Panels indexed by screen id, 107 slots, allocated in the final load stage; many stay null
     * depending on DCLonely.online, mode and registration, so only ids that were built may be used
     * as screenId.
     */
    MenuPanel[] panels;
    /**
     * Pixels by which the current panel is shrunk when drawn; while it is non-zero only the frame
     * is drawn, never the panel contents.
     */
    int shakeAmount;
    boolean vibrate;
    /**
     * -1 or 1 while two panels slide side by side, 0 when only the current panel is drawn.
     */
    int slideDirection;
    /**
     * Pixels the current panel has moved from its resting x during a slide.
     */
    int slideDistance;
    /**
     * Panel drawn next to the current one during a slide, entering from the opposite side.
     */
    int backPanelIndex;
    /**
     * Shared panel size computed by the no-argument constructor from the screen size; every
     * createPanel and most panels built here use it.
     */
    public static int panelWidth;
    public static int panelHeight;
    public String[] optionNames;
    public String[] hintLines;
    public String[] labels;
    /**
     * Row index of the current pick in each of the five level groups, written by buildLevelPanels;
     * rows there start at 1.
     */
    int[] selectedItems;
    /**
     * Resource offset of each sprite's data read in stage 0; 0 or -1 means the slot has no data
     * and the sprite stage skips it.
     */
    private int[] spriteOffsets;
    /**
     * Byte block read in stage 1: background sprites take their layout from it by index, and
     * drawBackground reads player positions from its offset table.
     */
    private static byte[] mapData;
    /**
     * One single-title panel per entry in menuCommands, with one extra slot left null.
     */
    MenuPanel[] menuPanels;
    MenuPanel overlayPanel;
    boolean overlayVisible;
    /**
     * Starts at 10000 when the multiplayer overlay is built in the last load stage.
     */
    int overlayTimer;
    /**
     * Loaded once and kept across rebuilds, so later calls to the final load stage reuse it.
     */
    static Image logoImage;
    public static String statusText;
    int savedScreen;
    boolean paused;
    boolean gameOver;
    String lastMessage;
    int pauseCounter;
    int frameCounter;
    static boolean debugMode;
    /**
     * Height of the footer strip on the character screens, half the progress row count plus 5; for
     * 10 rows it is 10 pixels.
     */
    private int footerHeight;
    public boolean needsScrollInit;
    /**
     * Vertical offset of the sliding menu: 0 shows it fully, scrollLimit hides it; drawSlidingMenu
     * moves it 10 pixels per call.
     */
    private int scrollOffset;
    /**
     * When set, the next choice of command 3 opens panel 76 and clears this flag, so the purchase
     * screen shows once.
     */
    public static boolean pendingPurchase;
    public static boolean musicOn;
    public static Badge primaryBadge;
    public static Badge lastBadge;
    // Whether the character screens may draw the background under a shaking panel.
    private static boolean backgroundDrawn;
    /**
     * Twenty strings filled by loadResources with the decimal form of ints from the decrypted
     * blob, then each rewritten once by decodeString during the intro paint; the later hash checks
     * read entries 1, 3, 9 and 11.
     */
    static String[] keyTable;

    // Encrypted resource blob: [version:1][nonce:7][RC4(size:4, marker:4, payload, SHA-1:20)].
    // The payload holds 20 big-endian int keys followed by the intro image bytes.
    private static byte[] encryptedBlob;
    /**
     * Next keyTable entry paint will decode; it stops at 20 so each entry is decoded exactly once.
     */
    private int introCharIndex = 0;
    /**
     * Milliseconds per intro frame and also the amount added to elapsedFrames each frame, so
     * elapsedFrames counts nominal milliseconds; with 64 and a limit of 2048 the intro runs 32
     * counted frames.
     */
    private int frameDelay;
    private long frameLimit;
    /**
     * Static, so after the intro it stays at 2048 (32 frames of 64) and every hash check adds that
     * same offset: a check passes only when hashString of its entry equals the stored constant
     * plus elapsedFrames.
     */
    static long elapsedFrames;
    private static MIDlet midlet;
    private Image introImage;
    /**
     * The first blob byte must equal this for loadBlob to continue.
     */
    private byte blobVersion = 2;
    /**
     * RC4 permutation filled by initCipher and advanced by rc4Crypt.
     */
    private final byte[] rc4State = new byte[256];
    /**
     * Stream positions kept between rc4Crypt calls so successive calls continue one keystream.
     */
    private int keyIndexI;
    private int keyIndexJ;
    /**
     * Five SHA-1 chaining words set by resetDigest and updated per 64-byte block.
     */
    private int digestWord0;
    private int digestWord1;
    private int digestWord2;
    private int digestWord3;
    private int digestWord4;
    /**
     * Bits consumed in full blocks only; finishDigest adds the buffered tail.
     */
    private long digestBitCount;
    private int digestBufferLen;
    /**
     * Partial block awaiting 64 bytes; finishDigest sets it and digestWords to null, so
     * resetDigest must run before each new hash.
     */
    private byte[] digestBuffer;
    private int[] digestWords;

    // Incremented when the intro loop in run() ends; gates the clock and the intro painting.
    private static int launchCount;

    // Expected hashes of keyTable entries, offset by elapsedFrames.
    private static long expectedHashA = 1699289242;
    private static long expectedHashB = 1324138052;
    private static long expectedHashC = 1952935516;
    private static long expectedHashD = -36140827;
    static long expectedHashE = -36140827;

    static
    {
        keyTable = new String[20];
        encryptedBlob = new byte[2194];
        launchCount = 0;
        highLevelCosts = new int[] {0, 28500, 48000, 60000, 120000};
        lowLevelCosts = new int[] {0, 2700, 4500, 5600, 11100};
        musicOn = true;
        backgroundDrawn = true;
        // Version byte compared with blobVersion before any decryption.
        encryptedBlob[0]   = 2;
        encryptedBlob[1]   = -35; encryptedBlob[2]   = 81;   encryptedBlob[3]   = 105;
        encryptedBlob[4]   = 19;  encryptedBlob[5]   = -119; encryptedBlob[6]   = -113;
        // From this index on every byte is RC4 ciphertext, keyed by the SHA-1 of bytes 1 to 7 and
        // the 16-byte key; with 2194 bytes the plaintext is 2186 bytes, its last 20 are the
        // digest, and 2158 payload bytes follow the 8-byte size and marker, so 80 key bytes leave
        // 2078 image bytes.
        encryptedBlob[7]   = -61; encryptedBlob[8]   = -104; encryptedBlob[9]   = 115;
        encryptedBlob[10]  = 23;  encryptedBlob[11]  = -97;  encryptedBlob[12]  = -44;
        encryptedBlob[13]  = -114;encryptedBlob[14]  = 32;   encryptedBlob[15]  = -68;
        encryptedBlob[16]  = -2;  encryptedBlob[17]  = 52;   encryptedBlob[18]  = -54;
        encryptedBlob[19]  = 64;  encryptedBlob[20]  = -33;  encryptedBlob[21]  = -69;
        encryptedBlob[22]  = -13; encryptedBlob[23]  = -76;  encryptedBlob[24]  = -70;
        encryptedBlob[25]  = -34; encryptedBlob[26]  = 88;   encryptedBlob[27]  = 29;
        encryptedBlob[28]  = -57; encryptedBlob[29]  = -68;  encryptedBlob[30]  = -84;
        encryptedBlob[31]  = 23;  encryptedBlob[32]  = 127;  encryptedBlob[33]  = 0;
        encryptedBlob[34]  = 33;  encryptedBlob[35]  = -82;  encryptedBlob[36]  = 40;
        encryptedBlob[37]  = 74;  encryptedBlob[38]  = -93;  encryptedBlob[39]  = -122;
        encryptedBlob[40]  = 60;  encryptedBlob[41]  = 11;   encryptedBlob[42]  = -89;
        encryptedBlob[43]  = -62; encryptedBlob[44]  = 21;   encryptedBlob[45]  = -55;
        encryptedBlob[46]  = -103;encryptedBlob[47]  = -46;  encryptedBlob[48]  = 76;
        encryptedBlob[49]  = -73; encryptedBlob[50]  = -24;  encryptedBlob[51]  = 53;
        encryptedBlob[52]  = -68; encryptedBlob[53]  = 118;  encryptedBlob[54]  = -112;
        encryptedBlob[55]  = 94;  encryptedBlob[56]  = 115;  encryptedBlob[57]  = 102;
        encryptedBlob[58]  = -61; encryptedBlob[59]  = 1;    encryptedBlob[60]  = -52;
        encryptedBlob[61]  = 45;  encryptedBlob[62]  = 49;   encryptedBlob[63]  = -55;
        encryptedBlob[64]  = 125; encryptedBlob[65]  = 86;   encryptedBlob[66]  = 126;
        encryptedBlob[67]  = -105;encryptedBlob[68]  = 20;   encryptedBlob[69]  = -23;
        encryptedBlob[70]  = -82; encryptedBlob[71]  = -3;   encryptedBlob[72]  = 59;
        encryptedBlob[73]  = 16;  encryptedBlob[74]  = 58;   encryptedBlob[75]  = 76;
        encryptedBlob[76]  = 99;  encryptedBlob[77]  = 0;    encryptedBlob[78]  = 94;
        encryptedBlob[79]  = -89; encryptedBlob[80]  = 87;   encryptedBlob[81]  = 48;
        encryptedBlob[82]  = 76;  encryptedBlob[83]  = -11;  encryptedBlob[84]  = 44;
        encryptedBlob[85]  = 2;   encryptedBlob[86]  = -12;  encryptedBlob[87]  = -23;
        encryptedBlob[88]  = 76;  encryptedBlob[89]  = 15;   encryptedBlob[90]  = 103;
        encryptedBlob[91]  = 52;  encryptedBlob[92]  = 119;  encryptedBlob[93]  = -14;
        encryptedBlob[94]  = -22; encryptedBlob[95]  = -17;  encryptedBlob[96]  = 67;
        encryptedBlob[97]  = -48; encryptedBlob[98]  = -121; encryptedBlob[99]  = -88;
        encryptedBlob[100] = 25;  encryptedBlob[101] = -23;  encryptedBlob[102] = 80;
        encryptedBlob[103] = -112;encryptedBlob[104] = 53;   encryptedBlob[105] = 89;
        encryptedBlob[106] = -21; encryptedBlob[107] = -94;  encryptedBlob[108] = -71;
        encryptedBlob[109] = 5;   encryptedBlob[110] = -106; encryptedBlob[111] = -92;
        encryptedBlob[112] = 29;  encryptedBlob[113] = -102; encryptedBlob[114] = -7;
        encryptedBlob[115] = -76; encryptedBlob[116] = -86;  encryptedBlob[117] = -45;
        encryptedBlob[118] = 119; encryptedBlob[119] = 121;  encryptedBlob[120] = -124;
        encryptedBlob[121] = 13;  encryptedBlob[122] = 25;   encryptedBlob[123] = -95;
        encryptedBlob[124] = -59; encryptedBlob[125] = -5;   encryptedBlob[126] = 7;
        encryptedBlob[127] = 118; encryptedBlob[128] = 89;   encryptedBlob[129] = -59;
        encryptedBlob[130] = 58;  encryptedBlob[131] = 107;  encryptedBlob[132] = 7;
        encryptedBlob[133] = 72;  encryptedBlob[134] = -112; encryptedBlob[135] = -21;
        encryptedBlob[136] = 117; encryptedBlob[137] = 37;   encryptedBlob[138] = -121;
        encryptedBlob[139] = 117; encryptedBlob[140] = -9;   encryptedBlob[141] = -72;
        encryptedBlob[142] = -47; encryptedBlob[143] = -87;  encryptedBlob[144] = -12;
        encryptedBlob[145] = 90;  encryptedBlob[146] = 28;   encryptedBlob[147] = 49;
        encryptedBlob[148] = -92; encryptedBlob[149] = 98;   encryptedBlob[150] = -9;
        encryptedBlob[151] = -35; encryptedBlob[152] = -80;  encryptedBlob[153] = -65;
        encryptedBlob[154] = 83;  encryptedBlob[155] = -31;  encryptedBlob[156] = 121;
        encryptedBlob[157] = 3;   encryptedBlob[158] = -27;  encryptedBlob[159] = 110;
        encryptedBlob[160] = -96; encryptedBlob[161] = 72;   encryptedBlob[162] = -107;
        encryptedBlob[163] = -43; encryptedBlob[164] = 15;   encryptedBlob[165] = -55;
        encryptedBlob[166] = -42; encryptedBlob[167] = -85;  encryptedBlob[168] = 29;
        encryptedBlob[169] = -92; encryptedBlob[170] = -54;  encryptedBlob[171] = 41;
        encryptedBlob[172] = 48;  encryptedBlob[173] = -64;  encryptedBlob[174] = -8;
        encryptedBlob[175] = -59; encryptedBlob[176] = 15;   encryptedBlob[177] = 41;
        encryptedBlob[178] = -69; encryptedBlob[179] = -113; encryptedBlob[180] = 74;
        encryptedBlob[181] = -16; encryptedBlob[182] = 115;  encryptedBlob[183] = 100;
        encryptedBlob[184] = -79; encryptedBlob[185] = -91;  encryptedBlob[186] = -4;
        encryptedBlob[187] = 68;  encryptedBlob[188] = 100;  encryptedBlob[189] = 21;
        encryptedBlob[190] = 5;   encryptedBlob[191] = 28;   encryptedBlob[192] = 101;
        encryptedBlob[193] = -122;encryptedBlob[194] = -83;  encryptedBlob[195] = 103;
        encryptedBlob[196] = -31; encryptedBlob[197] = -38;  encryptedBlob[198] = -112;
        encryptedBlob[199] = 96;  encryptedBlob[200] = -79;  encryptedBlob[201] = 107;
        encryptedBlob[202] = -1;  encryptedBlob[203] = -32;  encryptedBlob[204] = 125;
        encryptedBlob[205] = -38; encryptedBlob[206] = -71;  encryptedBlob[207] = 107;
        encryptedBlob[208] = 96;  encryptedBlob[209] = -65;  encryptedBlob[210] = 95;
        encryptedBlob[211] = 38;  encryptedBlob[212] = -127; encryptedBlob[213] = 106;
        encryptedBlob[214] = 103; encryptedBlob[215] = 17;   encryptedBlob[216] = -52;
        encryptedBlob[217] = 84;  encryptedBlob[218] = -117; encryptedBlob[219] = 72;
        encryptedBlob[220] = 114; encryptedBlob[221] = 102;  encryptedBlob[222] = 109;
        encryptedBlob[223] = 30;  encryptedBlob[224] = 77;   encryptedBlob[225] = -15;
        encryptedBlob[226] = 65;  encryptedBlob[227] = 29;   encryptedBlob[228] = -6;
        encryptedBlob[229] = -99; encryptedBlob[230] = 19;   encryptedBlob[231] = 68;
        encryptedBlob[232] = 78;  encryptedBlob[233] = 101;  encryptedBlob[234] = 41;
        encryptedBlob[235] = -48; encryptedBlob[236] = -64;  encryptedBlob[237] = 88;
        encryptedBlob[238] = -60; encryptedBlob[239] = 89;   encryptedBlob[240] = -110;
        encryptedBlob[241] = -49; encryptedBlob[242] = -127; encryptedBlob[243] = 121;
        encryptedBlob[244] = -57; encryptedBlob[245] = -81;  encryptedBlob[246] = 60;
        encryptedBlob[247] = 35;  encryptedBlob[248] = -64;  encryptedBlob[249] = -62;
        encryptedBlob[250] = -91; encryptedBlob[251] = 39;   encryptedBlob[252] = -83;
        encryptedBlob[253] = -26; encryptedBlob[254] = 83;   encryptedBlob[255] = -45;
        encryptedBlob[256] = 117; encryptedBlob[257] = 54;   encryptedBlob[258] = 40;
        encryptedBlob[259] = -83; encryptedBlob[260] = 21;   encryptedBlob[261] = -112;
        encryptedBlob[262] = 6;   encryptedBlob[263] = 14;   encryptedBlob[264] = 82;
        encryptedBlob[265] = -108;encryptedBlob[266] = -88;  encryptedBlob[267] = -15;
        encryptedBlob[268] = -110;encryptedBlob[269] = -38;  encryptedBlob[270] = -6;
        encryptedBlob[271] = -84; encryptedBlob[272] = 0;    encryptedBlob[273] = 124;
        encryptedBlob[274] = -2;  encryptedBlob[275] = 78;   encryptedBlob[276] = -118;
        encryptedBlob[277] = 103; encryptedBlob[278] = -109; encryptedBlob[279] = 0;
        encryptedBlob[280] = -63; encryptedBlob[281] = -33;  encryptedBlob[282] = -53;
        encryptedBlob[283] = -55; encryptedBlob[284] = 59;   encryptedBlob[285] = -49;
        encryptedBlob[286] = 55;  encryptedBlob[287] = -70;  encryptedBlob[288] = -93;
        encryptedBlob[289] = -65; encryptedBlob[290] = 92;   encryptedBlob[291] = 22;
        encryptedBlob[292] = -102;encryptedBlob[293] = 31;   encryptedBlob[294] = -50;
        encryptedBlob[295] = 58;  encryptedBlob[296] = 31;   encryptedBlob[297] = 100;
        encryptedBlob[298] = -37; encryptedBlob[299] = -69;  encryptedBlob[300] = 60;
        encryptedBlob[301] = 70;  encryptedBlob[302] = 32;   encryptedBlob[303] = 3;
        encryptedBlob[304] = -125;encryptedBlob[305] = 112;  encryptedBlob[306] = 50;
        encryptedBlob[307] = 90;  encryptedBlob[308] = 15;   encryptedBlob[309] = -73;
        encryptedBlob[310] = -15; encryptedBlob[311] = -42;  encryptedBlob[312] = -125;
        encryptedBlob[313] = 120; encryptedBlob[314] = -107; encryptedBlob[315] = 125;
        encryptedBlob[316] = 116; encryptedBlob[317] = 15;   encryptedBlob[318] = 48;
        encryptedBlob[319] = 10;  encryptedBlob[320] = -6;   encryptedBlob[321] = 3;
        encryptedBlob[322] = 8;   encryptedBlob[323] = -23;  encryptedBlob[324] = 17;
        encryptedBlob[325] = 38;  encryptedBlob[326] = -49;  encryptedBlob[327] = 121;
        encryptedBlob[328] = 91;  encryptedBlob[329] = -79;  encryptedBlob[330] = 74;
        encryptedBlob[331] = -47; encryptedBlob[332] = -61;  encryptedBlob[333] = -37;
        encryptedBlob[334] = 18;  encryptedBlob[335] = -35;  encryptedBlob[336] = 79;
        encryptedBlob[337] = 106; encryptedBlob[338] = 117;  encryptedBlob[339] = 36;
        encryptedBlob[340] = 79;  encryptedBlob[341] = -4;   encryptedBlob[342] = -51;
        encryptedBlob[343] = -12; encryptedBlob[344] = 98;   encryptedBlob[345] = 4;
        encryptedBlob[346] = 41;  encryptedBlob[347] = 58;   encryptedBlob[348] = 38;
        encryptedBlob[349] = -128;encryptedBlob[350] = 67;   encryptedBlob[351] = -99;
        encryptedBlob[352] = 119; encryptedBlob[353] = 19;   encryptedBlob[354] = -7;
        encryptedBlob[355] = -93; encryptedBlob[356] = -65;  encryptedBlob[357] = -1;
        encryptedBlob[358] = 48;  encryptedBlob[359] = 87;   encryptedBlob[360] = 70;
        encryptedBlob[361] = 79;  encryptedBlob[362] = -51;  encryptedBlob[363] = 101;
        encryptedBlob[364] = 4;   encryptedBlob[365] = 55;   encryptedBlob[366] = -90;
        encryptedBlob[367] = -66; encryptedBlob[368] = 59;   encryptedBlob[369] = -31;
        encryptedBlob[370] = -27; encryptedBlob[371] = 35;   encryptedBlob[372] = -23;
        encryptedBlob[373] = -56; encryptedBlob[374] = 37;   encryptedBlob[375] = 83;
        encryptedBlob[376] = -109;encryptedBlob[377] = 72;   encryptedBlob[378] = 86;
        encryptedBlob[379] = 83;  encryptedBlob[380] = -94;  encryptedBlob[381] = 109;
        encryptedBlob[382] = -92; encryptedBlob[383] = 62;   encryptedBlob[384] = 26;
        encryptedBlob[385] = 39;  encryptedBlob[386] = -66;  encryptedBlob[387] = -66;
        encryptedBlob[388] = 57;  encryptedBlob[389] = 127;  encryptedBlob[390] = 113;
        encryptedBlob[391] = -71; encryptedBlob[392] = 48;   encryptedBlob[393] = 69;
        encryptedBlob[394] = 96;  encryptedBlob[395] = 108;  encryptedBlob[396] = 52;
        encryptedBlob[397] = -53; encryptedBlob[398] = -26;  encryptedBlob[399] = -10;
        encryptedBlob[400] = 120; encryptedBlob[401] = 84;   encryptedBlob[402] = 63;
        encryptedBlob[403] = 127; encryptedBlob[404] = 74;   encryptedBlob[405] = -48;
        encryptedBlob[406] = -100;encryptedBlob[407] = 31;   encryptedBlob[408] = 46;
        encryptedBlob[409] = -58; encryptedBlob[410] = -78;  encryptedBlob[411] = 22;
        encryptedBlob[412] = -90; encryptedBlob[413] = 93;   encryptedBlob[414] = 109;
        encryptedBlob[415] = -72; encryptedBlob[416] = -120; encryptedBlob[417] = 54;
        encryptedBlob[418] = -112;encryptedBlob[419] = 63;   encryptedBlob[420] = -122;
        encryptedBlob[421] = -17; encryptedBlob[422] = -104; encryptedBlob[423] = 87;
        encryptedBlob[424] = -38; encryptedBlob[425] = 13;   encryptedBlob[426] = -16;
        encryptedBlob[427] = 35;  encryptedBlob[428] = -65;  encryptedBlob[429] = -92;
        encryptedBlob[430] = 70;  encryptedBlob[431] = 100;  encryptedBlob[432] = -97;
        encryptedBlob[433] = -113;encryptedBlob[434] = 75;   encryptedBlob[435] = 29;
        encryptedBlob[436] = 3;   encryptedBlob[437] = 78;   encryptedBlob[438] = -53;
        encryptedBlob[439] = 101; encryptedBlob[440] = -93;  encryptedBlob[441] = 1;
        encryptedBlob[442] = -75; encryptedBlob[443] = -73;  encryptedBlob[444] = 118;
        encryptedBlob[445] = 73;  encryptedBlob[446] = 49;   encryptedBlob[447] = -119;
        encryptedBlob[448] = 1;   encryptedBlob[449] = 38;   encryptedBlob[450] = 27;
        encryptedBlob[451] = 103; encryptedBlob[452] = -5;   encryptedBlob[453] = 72;
        encryptedBlob[454] = 29;  encryptedBlob[455] = 27;   encryptedBlob[456] = -45;
        encryptedBlob[457] = -21; encryptedBlob[458] = -35;  encryptedBlob[459] = 4;
        encryptedBlob[460] = 54;  encryptedBlob[461] = 97;   encryptedBlob[462] = 112;
        encryptedBlob[463] = 75;  encryptedBlob[464] = 122;  encryptedBlob[465] = -42;
        encryptedBlob[466] = -23; encryptedBlob[467] = -55;  encryptedBlob[468] = 22;
        encryptedBlob[469] = 88;  encryptedBlob[470] = -56;  encryptedBlob[471] = 65;
        encryptedBlob[472] = 125; encryptedBlob[473] = 56;   encryptedBlob[474] = 37;
        encryptedBlob[475] = -63; encryptedBlob[476] = 100;  encryptedBlob[477] = 66;
        encryptedBlob[478] = 73;  encryptedBlob[479] = -76;  encryptedBlob[480] = 31;
        encryptedBlob[481] = 74;  encryptedBlob[482] = 72;   encryptedBlob[483] = 121;
        encryptedBlob[484] = -12; encryptedBlob[485] = 15;   encryptedBlob[486] = 40;
        encryptedBlob[487] = -37; encryptedBlob[488] = 108;  encryptedBlob[489] = -80;
        encryptedBlob[490] = -10; encryptedBlob[491] = -112; encryptedBlob[492] = -55;
        encryptedBlob[493] = -123;encryptedBlob[494] = 46;   encryptedBlob[495] = -108;
        encryptedBlob[496] = -96; encryptedBlob[497] = -57;  encryptedBlob[498] = -109;
        encryptedBlob[499] = -119;encryptedBlob[500] = -98;  encryptedBlob[501] = 7;
        encryptedBlob[502] = -104;encryptedBlob[503] = -9;   encryptedBlob[504] = 23;
        encryptedBlob[505] = 101; encryptedBlob[506] = 60;   encryptedBlob[507] = 64;
        encryptedBlob[508] = -51; encryptedBlob[509] = -14;  encryptedBlob[510] = 98;
        encryptedBlob[511] = -17; encryptedBlob[512] = -47;  encryptedBlob[513] = -5;
        encryptedBlob[514] = 98;  encryptedBlob[515] = -44;  encryptedBlob[516] = 126;
        encryptedBlob[517] = -97; encryptedBlob[518] = 67;   encryptedBlob[519] = -87;
        encryptedBlob[520] = -18; encryptedBlob[521] = 6;    encryptedBlob[522] = -4;
        encryptedBlob[523] = -14; encryptedBlob[524] = 123;  encryptedBlob[525] = -68;
        encryptedBlob[526] = 83;  encryptedBlob[527] = 56;   encryptedBlob[528] = 59;
        encryptedBlob[529] = 46;  encryptedBlob[530] = 58;   encryptedBlob[531] = 113;
        encryptedBlob[532] = 7;   encryptedBlob[533] = -82;  encryptedBlob[534] = 0;
        encryptedBlob[535] = -93; encryptedBlob[536] = -55;  encryptedBlob[537] = 0;
        encryptedBlob[538] = -75; encryptedBlob[539] = 117;  encryptedBlob[540] = 38;
        encryptedBlob[541] = 60;  encryptedBlob[542] = -75;  encryptedBlob[543] = -127;
        encryptedBlob[544] = -55; encryptedBlob[545] = 73;   encryptedBlob[546] = 87;
        encryptedBlob[547] = 33;  encryptedBlob[548] = -102; encryptedBlob[549] = 61;
        encryptedBlob[550] = 48;  encryptedBlob[551] = 51;   encryptedBlob[552] = -118;
        encryptedBlob[553] = -32; encryptedBlob[554] = 111;  encryptedBlob[555] = -126;
        encryptedBlob[556] = 88;  encryptedBlob[557] = 10;   encryptedBlob[558] = -78;
        encryptedBlob[559] = -83; encryptedBlob[560] = 43;   encryptedBlob[561] = 93;
        encryptedBlob[562] = -60; encryptedBlob[563] = -64;  encryptedBlob[564] = -67;
        encryptedBlob[565] = -17; encryptedBlob[566] = 124;  encryptedBlob[567] = 65;
        encryptedBlob[568] = 8;   encryptedBlob[569] = -124; encryptedBlob[570] = 86;
        encryptedBlob[571] = 79;  encryptedBlob[572] = 117;  encryptedBlob[573] = 33;
        encryptedBlob[574] = 14;  encryptedBlob[575] = 120;  encryptedBlob[576] = 105;
        encryptedBlob[577] = 20;  encryptedBlob[578] = -54;  encryptedBlob[579] = -107;
        encryptedBlob[580] = -47; encryptedBlob[581] = 121;  encryptedBlob[582] = 14;
        encryptedBlob[583] = 3;   encryptedBlob[584] = -40;  encryptedBlob[585] = -9;
        encryptedBlob[586] = -47; encryptedBlob[587] = 36;   encryptedBlob[588] = 99;
        encryptedBlob[589] = -82; encryptedBlob[590] = -59;  encryptedBlob[591] = 19;
        encryptedBlob[592] = -109;encryptedBlob[593] = 3;    encryptedBlob[594] = -73;
        encryptedBlob[595] = 108; encryptedBlob[596] = 98;   encryptedBlob[597] = -44;
        encryptedBlob[598] = -91; encryptedBlob[599] = -77;  encryptedBlob[600] = -49;
        encryptedBlob[601] = 68;  encryptedBlob[602] = 115;  encryptedBlob[603] = 108;
        encryptedBlob[604] = 123; encryptedBlob[605] = 1;    encryptedBlob[606] = 5;
        encryptedBlob[607] = -127;encryptedBlob[608] = -70;  encryptedBlob[609] = 48;
        encryptedBlob[610] = 44;  encryptedBlob[611] = -53;  encryptedBlob[612] = -64;
        encryptedBlob[613] = 71;  encryptedBlob[614] = -24;  encryptedBlob[615] = 100;
        encryptedBlob[616] = -119;encryptedBlob[617] = 32;   encryptedBlob[618] = -68;
        encryptedBlob[619] = -111;encryptedBlob[620] = -73;  encryptedBlob[621] = -16;
        encryptedBlob[622] = 70;  encryptedBlob[623] = 112;  encryptedBlob[624] = 0;
        encryptedBlob[625] = -100;encryptedBlob[626] = 85;   encryptedBlob[627] = -113;
        encryptedBlob[628] = -72; encryptedBlob[629] = -121; encryptedBlob[630] = 125;
        encryptedBlob[631] = 62;  encryptedBlob[632] = 122;  encryptedBlob[633] = 77;
        encryptedBlob[634] = -119;encryptedBlob[635] = -14;  encryptedBlob[636] = -122;
        encryptedBlob[637] = -34; encryptedBlob[638] = -41;  encryptedBlob[639] = -33;
        encryptedBlob[640] = 5;   encryptedBlob[641] = 52;   encryptedBlob[642] = 120;
        encryptedBlob[643] = 46;  encryptedBlob[644] = -51;  encryptedBlob[645] = 9;
        encryptedBlob[646] = 77;  encryptedBlob[647] = -37;  encryptedBlob[648] = -56;
        encryptedBlob[649] = -14; encryptedBlob[650] = -17;  encryptedBlob[651] = -25;
        encryptedBlob[652] = 102; encryptedBlob[653] = 34;   encryptedBlob[654] = 35;
        encryptedBlob[655] = -40; encryptedBlob[656] = -86;  encryptedBlob[657] = 1;
        encryptedBlob[658] = -36; encryptedBlob[659] = -22;  encryptedBlob[660] = 91;
        encryptedBlob[661] = 103; encryptedBlob[662] = 17;   encryptedBlob[663] = -4;
        encryptedBlob[664] = 75;  encryptedBlob[665] = 95;   encryptedBlob[666] = -115;
        encryptedBlob[667] = 13;  encryptedBlob[668] = 36;   encryptedBlob[669] = -94;
        encryptedBlob[670] = 19;  encryptedBlob[671] = -89;  encryptedBlob[672] = 25;
        encryptedBlob[673] = -101;encryptedBlob[674] = 105;  encryptedBlob[675] = -77;
        encryptedBlob[676] = 118; encryptedBlob[677] = 67;   encryptedBlob[678] = -64;
        encryptedBlob[679] = -67; encryptedBlob[680] = -2;   encryptedBlob[681] = 108;
        encryptedBlob[682] = 81;  encryptedBlob[683] = 95;   encryptedBlob[684] = -81;
        encryptedBlob[685] = -120;encryptedBlob[686] = 20;   encryptedBlob[687] = 41;
        encryptedBlob[688] = 111; encryptedBlob[689] = -48;  encryptedBlob[690] = 111;
        encryptedBlob[691] = 59;  encryptedBlob[692] = -99;  encryptedBlob[693] = 81;
        encryptedBlob[694] = -33; encryptedBlob[695] = 51;   encryptedBlob[696] = 111;
        encryptedBlob[697] = -10; encryptedBlob[698] = 87;   encryptedBlob[699] = -10;
        encryptedBlob[700] = -117;encryptedBlob[701] = -127; encryptedBlob[702] = 51;
        encryptedBlob[703] = 91;  encryptedBlob[704] = 71;   encryptedBlob[705] = 8;
        encryptedBlob[706] = 46;  encryptedBlob[707] = 70;   encryptedBlob[708] = 80;
        encryptedBlob[709] = 47;  encryptedBlob[710] = 120;  encryptedBlob[711] = -25;
        encryptedBlob[712] = 29;  encryptedBlob[713] = 73;   encryptedBlob[714] = 17;
        encryptedBlob[715] = -1;  encryptedBlob[716] = 117;  encryptedBlob[717] = 103;
        encryptedBlob[718] = -63; encryptedBlob[719] = -88;  encryptedBlob[720] = -101;
        encryptedBlob[721] = 40;  encryptedBlob[722] = 114;  encryptedBlob[723] = 40;
        encryptedBlob[724] = 15;  encryptedBlob[725] = 110;  encryptedBlob[726] = 81;
        encryptedBlob[727] = 60;  encryptedBlob[728] = 76;   encryptedBlob[729] = -114;
        encryptedBlob[730] = 98;  encryptedBlob[731] = -28;  encryptedBlob[732] = -20;
        encryptedBlob[733] = 100; encryptedBlob[734] = -8;   encryptedBlob[735] = 101;
        encryptedBlob[736] = 18;  encryptedBlob[737] = -30;  encryptedBlob[738] = -114;
        encryptedBlob[739] = 24;  encryptedBlob[740] = -40;  encryptedBlob[741] = 25;
        encryptedBlob[742] = 97;  encryptedBlob[743] = 87;   encryptedBlob[744] = 106;
        encryptedBlob[745] = 85;  encryptedBlob[746] = 37;   encryptedBlob[747] = 85;
        encryptedBlob[748] = 115; encryptedBlob[749] = -57;  encryptedBlob[750] = 60;
        encryptedBlob[751] = -16; encryptedBlob[752] = -112; encryptedBlob[753] = -95;
        encryptedBlob[754] = 70;  encryptedBlob[755] = 23;   encryptedBlob[756] = 21;
        encryptedBlob[757] = 65;  encryptedBlob[758] = -17;  encryptedBlob[759] = -13;
        encryptedBlob[760] = 122; encryptedBlob[761] = 85;   encryptedBlob[762] = -94;
        encryptedBlob[763] = -39; encryptedBlob[764] = 127;  encryptedBlob[765] = 82;
        encryptedBlob[766] = 52;  encryptedBlob[767] = 112;  encryptedBlob[768] = -114;
        encryptedBlob[769] = -72; encryptedBlob[770] = -2;   encryptedBlob[771] = -100;
        encryptedBlob[772] = 71;  encryptedBlob[773] = 123;  encryptedBlob[774] = 101;
        encryptedBlob[775] = -111;encryptedBlob[776] = 71;   encryptedBlob[777] = 112;
        encryptedBlob[778] = 12;  encryptedBlob[779] = 22;   encryptedBlob[780] = 84;
        encryptedBlob[781] = 111; encryptedBlob[782] = 112;  encryptedBlob[783] = -28;
        encryptedBlob[784] = 12;  encryptedBlob[785] = -127; encryptedBlob[786] = -94;
        encryptedBlob[787] = 39;  encryptedBlob[788] = 20;   encryptedBlob[789] = 43;
        encryptedBlob[790] = 46;  encryptedBlob[791] = -84;  encryptedBlob[792] = -42;
        encryptedBlob[793] = -32; encryptedBlob[794] = 75;   encryptedBlob[795] = -82;
        encryptedBlob[796] = -11; encryptedBlob[797] = -29;  encryptedBlob[798] = 57;
        encryptedBlob[799] = 111; encryptedBlob[800] = 96;   encryptedBlob[801] = -18;
        encryptedBlob[802] = 89;  encryptedBlob[803] = -9;   encryptedBlob[804] = 78;
        encryptedBlob[805] = 3;   encryptedBlob[806] = -40;  encryptedBlob[807] = 89;
        encryptedBlob[808] = -6;  encryptedBlob[809] = 19;   encryptedBlob[810] = -39;
        encryptedBlob[811] = -26; encryptedBlob[812] = -93;  encryptedBlob[813] = -104;
        encryptedBlob[814] = -60; encryptedBlob[815] = -107; encryptedBlob[816] = 108;
        encryptedBlob[817] = 34;  encryptedBlob[818] = 52;   encryptedBlob[819] = -86;
        encryptedBlob[820] = -6;  encryptedBlob[821] = 7;    encryptedBlob[822] = -17;
        encryptedBlob[823] = -9;  encryptedBlob[824] = -43;  encryptedBlob[825] = -15;
        encryptedBlob[826] = -126;encryptedBlob[827] = 70;   encryptedBlob[828] = 116;
        encryptedBlob[829] = 101; encryptedBlob[830] = -119; encryptedBlob[831] = -65;
        encryptedBlob[832] = 92;  encryptedBlob[833] = -123; encryptedBlob[834] = -52;
        encryptedBlob[835] = -114;encryptedBlob[836] = -22;  encryptedBlob[837] = -10;
        encryptedBlob[838] = -88; encryptedBlob[839] = 29;   encryptedBlob[840] = 33;
        encryptedBlob[841] = -60; encryptedBlob[842] = -114; encryptedBlob[843] = 62;
        encryptedBlob[844] = -94; encryptedBlob[845] = -86;  encryptedBlob[846] = 11;
        encryptedBlob[847] = -40; encryptedBlob[848] = 23;   encryptedBlob[849] = 50;
        encryptedBlob[850] = -92; encryptedBlob[851] = -39;  encryptedBlob[852] = -56;
        encryptedBlob[853] = -53; encryptedBlob[854] = -56;  encryptedBlob[855] = 105;
        encryptedBlob[856] = -81; encryptedBlob[857] = 38;   encryptedBlob[858] = 41;
        encryptedBlob[859] = -51; encryptedBlob[860] = -114; encryptedBlob[861] = -111;
        encryptedBlob[862] = -26; encryptedBlob[863] = 54;   encryptedBlob[864] = 83;
        encryptedBlob[865] = 113; encryptedBlob[866] = -81;  encryptedBlob[867] = 14;
        encryptedBlob[868] = 68;  encryptedBlob[869] = -52;  encryptedBlob[870] = 44;
        encryptedBlob[871] = 0;   encryptedBlob[872] = -36;  encryptedBlob[873] = -85;
        encryptedBlob[874] = 72;  encryptedBlob[875] = -88;  encryptedBlob[876] = 23;
        encryptedBlob[877] = -101;encryptedBlob[878] = -30;  encryptedBlob[879] = -31;
        encryptedBlob[880] = 46;  encryptedBlob[881] = -20;  encryptedBlob[882] = -20;
        encryptedBlob[883] = 120; encryptedBlob[884] = 124;  encryptedBlob[885] = -126;
        encryptedBlob[886] = 22;  encryptedBlob[887] = 52;   encryptedBlob[888] = -3;
        encryptedBlob[889] = -84; encryptedBlob[890] = 109;  encryptedBlob[891] = -58;
        encryptedBlob[892] = 50;  encryptedBlob[893] = 35;   encryptedBlob[894] = 20;
        encryptedBlob[895] = -99; encryptedBlob[896] = -19;  encryptedBlob[897] = -19;
        encryptedBlob[898] = -45; encryptedBlob[899] = -5;   encryptedBlob[900] = 12;
        encryptedBlob[901] = 120; encryptedBlob[902] = -127; encryptedBlob[903] = 44;
        encryptedBlob[904] = 8;   encryptedBlob[905] = 108;  encryptedBlob[906] = 46;
        encryptedBlob[907] = 109; encryptedBlob[908] = 49;   encryptedBlob[909] = -81;
        encryptedBlob[910] = 100; encryptedBlob[911] = 62;   encryptedBlob[912] = -95;
        encryptedBlob[913] = -70; encryptedBlob[914] = -81;  encryptedBlob[915] = -83;
        encryptedBlob[916] = -22; encryptedBlob[917] = 103;  encryptedBlob[918] = -117;
        encryptedBlob[919] = 67;  encryptedBlob[920] = 32;   encryptedBlob[921] = -80;
        encryptedBlob[922] = 19;  encryptedBlob[923] = -113; encryptedBlob[924] = 120;
        encryptedBlob[925] = -81; encryptedBlob[926] = 2;    encryptedBlob[927] = -93;
        encryptedBlob[928] = 57;  encryptedBlob[929] = -46;  encryptedBlob[930] = -15;
        encryptedBlob[931] = 28;  encryptedBlob[932] = 111;  encryptedBlob[933] = 91;
        encryptedBlob[934] = -95; encryptedBlob[935] = -8;   encryptedBlob[936] = -27;
        encryptedBlob[937] = 1;   encryptedBlob[938] = -36;  encryptedBlob[939] = 24;
        encryptedBlob[940] = 101; encryptedBlob[941] = 87;   encryptedBlob[942] = 120;
        encryptedBlob[943] = 1;   encryptedBlob[944] = -29;  encryptedBlob[945] = 45;
        encryptedBlob[946] = 86;  encryptedBlob[947] = -53;  encryptedBlob[948] = -15;
        encryptedBlob[949] = -26; encryptedBlob[950] = -32;  encryptedBlob[951] = -24;
        encryptedBlob[952] = 125; encryptedBlob[953] = -89;  encryptedBlob[954] = -120;
        encryptedBlob[955] = 30;  encryptedBlob[956] = 71;   encryptedBlob[957] = -107;
        encryptedBlob[958] = 60;  encryptedBlob[959] = -6;   encryptedBlob[960] = -99;
        encryptedBlob[961] = -126;encryptedBlob[962] = -11;  encryptedBlob[963] = -81;
        encryptedBlob[964] = 56;  encryptedBlob[965] = 4;    encryptedBlob[966] = -53;
        encryptedBlob[967] = 54;  encryptedBlob[968] = 103;  encryptedBlob[969] = 52;
        encryptedBlob[970] = 27;  encryptedBlob[971] = 115;  encryptedBlob[972] = 78;
        encryptedBlob[973] = 33;  encryptedBlob[974] = -107; encryptedBlob[975] = 33;
        encryptedBlob[976] = 62;  encryptedBlob[977] = 44;   encryptedBlob[978] = 98;
        encryptedBlob[979] = 62;  encryptedBlob[980] = 87;   encryptedBlob[981] = -77;
        encryptedBlob[982] = -55; encryptedBlob[983] = -44;  encryptedBlob[984] = -69;
        encryptedBlob[985] = -104;encryptedBlob[986] = 86;   encryptedBlob[987] = 74;
        encryptedBlob[988] = 76;  encryptedBlob[989] = -12;  encryptedBlob[990] = -25;
        encryptedBlob[991] = 94;  encryptedBlob[992] = -96;  encryptedBlob[993] = 109;
        encryptedBlob[994] = 31;  encryptedBlob[995] = 113;  encryptedBlob[996] = 106;
        encryptedBlob[997] = 122; encryptedBlob[998] = 95;   encryptedBlob[999] = 74;
        encryptedBlob[1000]= 48;  encryptedBlob[1001]= -44;  encryptedBlob[1002]= -84;
        encryptedBlob[1003]= 19;  encryptedBlob[1004]= 34;   encryptedBlob[1005]= -47;
        encryptedBlob[1006]= -108;encryptedBlob[1007]= -74;  encryptedBlob[1008]= -123;
        encryptedBlob[1009]= 120; encryptedBlob[1010]= -34;  encryptedBlob[1011]= 116;
        encryptedBlob[1012]= 25;  encryptedBlob[1013]= -79;  encryptedBlob[1014]= 40;
        encryptedBlob[1015]= 117; encryptedBlob[1016]= 117;  encryptedBlob[1017]= 39;
        encryptedBlob[1018]= 74;  encryptedBlob[1019]= -40;  encryptedBlob[1020]= 114;
        encryptedBlob[1021]= -85; encryptedBlob[1022]= -117; encryptedBlob[1023]= -50;
        encryptedBlob[1024]= -27; encryptedBlob[1025]= -55;  encryptedBlob[1026]= 40;
        encryptedBlob[1027]= -63; encryptedBlob[1028]= 93;   encryptedBlob[1029]= 13;
        encryptedBlob[1030]= -4;  encryptedBlob[1031]= -117; encryptedBlob[1032]= 114;
        encryptedBlob[1033]= -40; encryptedBlob[1034]= -64;  encryptedBlob[1035]= -126;
        encryptedBlob[1036]= -58; encryptedBlob[1037]= 123;  encryptedBlob[1038]= -67;
        encryptedBlob[1039]= -105;encryptedBlob[1040]= 82;   encryptedBlob[1041]= 53;
        encryptedBlob[1042]= -3;  encryptedBlob[1043]= 75;   encryptedBlob[1044]= 60;
        encryptedBlob[1045]= -28; encryptedBlob[1046]= -59;  encryptedBlob[1047]= -28;
        encryptedBlob[1048]= 2;   encryptedBlob[1049]= -89;  encryptedBlob[1050]= 127;
        encryptedBlob[1051]= 71;  encryptedBlob[1052]= -26;  encryptedBlob[1053]= -28;
        encryptedBlob[1054]= 13;  encryptedBlob[1055]= -16;  encryptedBlob[1056]= -78;
        encryptedBlob[1057]= 47;  encryptedBlob[1058]= -46;  encryptedBlob[1059]= 70;
        encryptedBlob[1060]= 39;  encryptedBlob[1061]= 9;    encryptedBlob[1062]= -11;
        encryptedBlob[1063]= 39;  encryptedBlob[1064]= -64;  encryptedBlob[1065]= -92;
        encryptedBlob[1066]= 50;  encryptedBlob[1067]= 72;   encryptedBlob[1068]= -19;
        encryptedBlob[1069]= 114; encryptedBlob[1070]= -18;  encryptedBlob[1071]= 49;
        encryptedBlob[1072]= -102;encryptedBlob[1073]= -24;  encryptedBlob[1074]= -97;
        encryptedBlob[1075]= 2;   encryptedBlob[1076]= 87;   encryptedBlob[1077]= 18;
        encryptedBlob[1078]= -100;encryptedBlob[1079]= 27;   encryptedBlob[1080]= -1;
        encryptedBlob[1081]= 36;  encryptedBlob[1082]= -7;   encryptedBlob[1083]= -92;
        encryptedBlob[1084]= 100; encryptedBlob[1085]= 31;   encryptedBlob[1086]= 11;
        encryptedBlob[1087]= 12;  encryptedBlob[1088]= -91;  encryptedBlob[1089]= -8;
        encryptedBlob[1090]= 122; encryptedBlob[1091]= -12;  encryptedBlob[1092]= 44;
        encryptedBlob[1093]= 122; encryptedBlob[1094]= 108;  encryptedBlob[1095]= 51;
        encryptedBlob[1096]= -36; encryptedBlob[1097]= 92;   encryptedBlob[1098]= 55;
        encryptedBlob[1099]= 31;  encryptedBlob[1100]= 32;   encryptedBlob[1101]= -59;
        encryptedBlob[1102]= 126; encryptedBlob[1103]= 101;  encryptedBlob[1104]= 120;
        encryptedBlob[1105]= 88;  encryptedBlob[1106]= 24;   encryptedBlob[1107]= 96;
        encryptedBlob[1108]= -23; encryptedBlob[1109]= -126; encryptedBlob[1110]= 118;
        encryptedBlob[1111]= 87;  encryptedBlob[1112]= -18;  encryptedBlob[1113]= 62;
        encryptedBlob[1114]= 50;  encryptedBlob[1115]= 73;   encryptedBlob[1116]= 33;
        encryptedBlob[1117]= -68; encryptedBlob[1118]= 109;  encryptedBlob[1119]= -54;
        encryptedBlob[1120]= -103;encryptedBlob[1121]= 61;   encryptedBlob[1122]= -128;
        encryptedBlob[1123]= 52;  encryptedBlob[1124]= -36;  encryptedBlob[1125]= -101;
        encryptedBlob[1126]= 32;  encryptedBlob[1127]= -14;  encryptedBlob[1128]= 115;
        encryptedBlob[1129]= 58;  encryptedBlob[1130]= -90;  encryptedBlob[1131]= -27;
        encryptedBlob[1132]= 113; encryptedBlob[1133]= -14;  encryptedBlob[1134]= 86;
        encryptedBlob[1135]= 100; encryptedBlob[1136]= 66;   encryptedBlob[1137]= -69;
        encryptedBlob[1138]= -54; encryptedBlob[1139]= 10;   encryptedBlob[1140]= -117;
        encryptedBlob[1141]= 114; encryptedBlob[1142]= 39;   encryptedBlob[1143]= 23;
        encryptedBlob[1144]= 25;  encryptedBlob[1145]= 70;   encryptedBlob[1146]= 80;
        encryptedBlob[1147]= -109;encryptedBlob[1148]= -96;  encryptedBlob[1149]= -47;
        encryptedBlob[1150]= 121; encryptedBlob[1151]= -95;  encryptedBlob[1152]= 110;
        encryptedBlob[1153]= -117;encryptedBlob[1154]= 47;   encryptedBlob[1155]= 75;
        encryptedBlob[1156]= 39;  encryptedBlob[1157]= 122;  encryptedBlob[1158]= 110;
        encryptedBlob[1159]= -86; encryptedBlob[1160]= 71;   encryptedBlob[1161]= 34;
        encryptedBlob[1162]= -109;encryptedBlob[1163]= -105; encryptedBlob[1164]= -37;
        encryptedBlob[1165]= 10;  encryptedBlob[1166]= -112; encryptedBlob[1167]= -3;
        encryptedBlob[1168]= -38; encryptedBlob[1169]= -75;  encryptedBlob[1170]= -39;
        encryptedBlob[1171]= 19;  encryptedBlob[1172]= 65;   encryptedBlob[1173]= -27;
        encryptedBlob[1174]= -30; encryptedBlob[1175]= -20;  encryptedBlob[1176]= -47;
        encryptedBlob[1177]= -50; encryptedBlob[1178]= -78;  encryptedBlob[1179]= 82;
        encryptedBlob[1180]= -66; encryptedBlob[1181]= -123; encryptedBlob[1182]= -110;
        encryptedBlob[1183]= 91;  encryptedBlob[1184]= -121; encryptedBlob[1185]= -9;
        encryptedBlob[1186]= 63;  encryptedBlob[1187]= 49;   encryptedBlob[1188]= 101;
        encryptedBlob[1189]= 55;  encryptedBlob[1190]= -46;  encryptedBlob[1191]= -69;
        encryptedBlob[1192]= 107; encryptedBlob[1193]= -96;  encryptedBlob[1194]= -113;
        encryptedBlob[1195]= -117;encryptedBlob[1196]= -9;   encryptedBlob[1197]= 54;
        encryptedBlob[1198]= -120;encryptedBlob[1199]= 106;  encryptedBlob[1200]= 103;
        encryptedBlob[1201]= 105; encryptedBlob[1202]= -111; encryptedBlob[1203]= -114;
        encryptedBlob[1204]= -40; encryptedBlob[1205]= -127; encryptedBlob[1206]= -40;
        encryptedBlob[1207]= 5;   encryptedBlob[1208]= -49;  encryptedBlob[1209]= 72;
        encryptedBlob[1210]= -85; encryptedBlob[1211]= 67;   encryptedBlob[1212]= 85;
        encryptedBlob[1213]= -96; encryptedBlob[1214]= 27;   encryptedBlob[1215]= -112;
        encryptedBlob[1216]= -57; encryptedBlob[1217]= 8;    encryptedBlob[1218]= -104;
        encryptedBlob[1219]= 28;  encryptedBlob[1220]= 83;   encryptedBlob[1221]= 15;
        encryptedBlob[1222]= 78;  encryptedBlob[1223]= 33;   encryptedBlob[1224]= 125;
        encryptedBlob[1225]= 106; encryptedBlob[1226]= 122;  encryptedBlob[1227]= 10;
        encryptedBlob[1228]= 102; encryptedBlob[1229]= -112; encryptedBlob[1230]= -14;
        encryptedBlob[1231]= -3;  encryptedBlob[1232]= 33;   encryptedBlob[1233]= 102;
        encryptedBlob[1234]= -63; encryptedBlob[1235]= 32;   encryptedBlob[1236]= 21;
        encryptedBlob[1237]= 49;  encryptedBlob[1238]= -63;  encryptedBlob[1239]= 1;
        encryptedBlob[1240]= -47; encryptedBlob[1241]= -23;  encryptedBlob[1242]= -128;
        encryptedBlob[1243]= -118;encryptedBlob[1244]= -20;  encryptedBlob[1245]= -87;
        encryptedBlob[1246]= -76; encryptedBlob[1247]= -65;  encryptedBlob[1248]= -128;
        encryptedBlob[1249]= -69; encryptedBlob[1250]= 111;  encryptedBlob[1251]= -1;
        encryptedBlob[1252]= -88; encryptedBlob[1253]= 84;   encryptedBlob[1254]= -22;
        encryptedBlob[1255]= 101; encryptedBlob[1256]= -62;  encryptedBlob[1257]= 1;
        encryptedBlob[1258]= -80; encryptedBlob[1259]= -26;  encryptedBlob[1260]= -117;
        encryptedBlob[1261]= -82; encryptedBlob[1262]= 40;   encryptedBlob[1263]= -21;
        encryptedBlob[1264]= 34;  encryptedBlob[1265]= -125; encryptedBlob[1266]= -2;
        encryptedBlob[1267]= 32;  encryptedBlob[1268]= -56;  encryptedBlob[1269]= -17;
        encryptedBlob[1270]= -107;encryptedBlob[1271]= 127;  encryptedBlob[1272]= 40;
        encryptedBlob[1273]= -27; encryptedBlob[1274]= 29;   encryptedBlob[1275]= -61;
        encryptedBlob[1276]= -27; encryptedBlob[1277]= -51;  encryptedBlob[1278]= -58;
        encryptedBlob[1279]= 83;  encryptedBlob[1280]= -106; encryptedBlob[1281]= 33;
        encryptedBlob[1282]= 26;  encryptedBlob[1283]= -5;   encryptedBlob[1284]= -31;
        encryptedBlob[1285]= 26;  encryptedBlob[1286]= 126;  encryptedBlob[1287]= -58;
        encryptedBlob[1288]= 18;  encryptedBlob[1289]= 81;   encryptedBlob[1290]= -124;
        encryptedBlob[1291]= 77;  encryptedBlob[1292]= 88;   encryptedBlob[1293]= -68;
        encryptedBlob[1294]= 122; encryptedBlob[1295]= -112; encryptedBlob[1296]= 48;
        encryptedBlob[1297]= 81;  encryptedBlob[1298]= -10;  encryptedBlob[1299]= -122;
        encryptedBlob[1300]= 80;  encryptedBlob[1301]= -100; encryptedBlob[1302]= -23;
        encryptedBlob[1303]= 114; encryptedBlob[1304]= -24;  encryptedBlob[1305]= -99;
        encryptedBlob[1306]= -128;encryptedBlob[1307]= 47;   encryptedBlob[1308]= -24;
        encryptedBlob[1309]= 114; encryptedBlob[1310]= -39;  encryptedBlob[1311]= -37;
        encryptedBlob[1312]= -63; encryptedBlob[1313]= -6;   encryptedBlob[1314]= -5;
        encryptedBlob[1315]= -127;encryptedBlob[1316]= 106;  encryptedBlob[1317]= 45;
        encryptedBlob[1318]= -113;encryptedBlob[1319]= 3;    encryptedBlob[1320]= -48;
        encryptedBlob[1321]= -102;encryptedBlob[1322]= 4;    encryptedBlob[1323]= -46;
        encryptedBlob[1324]= 13;  encryptedBlob[1325]= -114; encryptedBlob[1326]= -72;
        encryptedBlob[1327]= 109; encryptedBlob[1328]= 77;   encryptedBlob[1329]= -46;
        encryptedBlob[1330]= 13;  encryptedBlob[1331]= 73;   encryptedBlob[1332]= -33;
        encryptedBlob[1333]= -48; encryptedBlob[1334]= 16;   encryptedBlob[1335]= -11;
        encryptedBlob[1336]= -92; encryptedBlob[1337]= -77;  encryptedBlob[1338]= -101;
        encryptedBlob[1339]= -69; encryptedBlob[1340]= -30;  encryptedBlob[1341]= -104;
        encryptedBlob[1342]= 22;  encryptedBlob[1343]= -121; encryptedBlob[1344]= 15;
        encryptedBlob[1345]= 97;  encryptedBlob[1346]= 108;  encryptedBlob[1347]= -60;
        encryptedBlob[1348]= 22;  encryptedBlob[1349]= 42;   encryptedBlob[1350]= 32;
        encryptedBlob[1351]= 123; encryptedBlob[1352]= -15;  encryptedBlob[1353]= -6;
        encryptedBlob[1354]= 97;  encryptedBlob[1355]= 33;   encryptedBlob[1356]= 6;
        encryptedBlob[1357]= 62;  encryptedBlob[1358]= 40;   encryptedBlob[1359]= -91;
        encryptedBlob[1360]= 19;  encryptedBlob[1361]= -22;  encryptedBlob[1362]= 101;
        encryptedBlob[1363]= -60; encryptedBlob[1364]= 49;   encryptedBlob[1365]= -25;
        encryptedBlob[1366]= -48; encryptedBlob[1367]= -46;  encryptedBlob[1368]= -39;
        encryptedBlob[1369]= 36;  encryptedBlob[1370]= 7;    encryptedBlob[1371]= 96;
        encryptedBlob[1372]= -93; encryptedBlob[1373]= -53;  encryptedBlob[1374]= -29;
        encryptedBlob[1375]= 56;  encryptedBlob[1376]= 23;   encryptedBlob[1377]= -107;
        encryptedBlob[1378]= 127; encryptedBlob[1379]= -80;  encryptedBlob[1380]= 50;
        encryptedBlob[1381]= -31; encryptedBlob[1382]= 26;   encryptedBlob[1383]= 32;
        encryptedBlob[1384]= -11; encryptedBlob[1385]= -13;  encryptedBlob[1386]= -9;
        encryptedBlob[1387]= 66;  encryptedBlob[1388]= 62;   encryptedBlob[1389]= 85;
        encryptedBlob[1390]= -111;encryptedBlob[1391]= 41;   encryptedBlob[1392]= 7;
        encryptedBlob[1393]= -112;encryptedBlob[1394]= 119;  encryptedBlob[1395]= -11;
        encryptedBlob[1396]= 24;  encryptedBlob[1397]= 62;   encryptedBlob[1398]= 72;
        encryptedBlob[1399]= 29;  encryptedBlob[1400]= -63;  encryptedBlob[1401]= -12;
        encryptedBlob[1402]= -104;encryptedBlob[1403]= 44;   encryptedBlob[1404]= 72;
        encryptedBlob[1405]= -118;encryptedBlob[1406]= 69;   encryptedBlob[1407]= -60;
        encryptedBlob[1408]= 93;  encryptedBlob[1409]= 32;   encryptedBlob[1410]= -86;
        encryptedBlob[1411]= 102; encryptedBlob[1412]= -116; encryptedBlob[1413]= 29;
        encryptedBlob[1414]= -63; encryptedBlob[1415]= 69;   encryptedBlob[1416]= -18;
        encryptedBlob[1417]= -120;encryptedBlob[1418]= -2;   encryptedBlob[1419]= 122;
        encryptedBlob[1420]= -26; encryptedBlob[1421]= -38;  encryptedBlob[1422]= -79;
        encryptedBlob[1423]= -22; encryptedBlob[1424]= -126; encryptedBlob[1425]= -12;
        encryptedBlob[1426]= -64; encryptedBlob[1427]= 35;   encryptedBlob[1428]= 2;
        encryptedBlob[1429]= -89; encryptedBlob[1430]= -71;  encryptedBlob[1431]= 37;
        encryptedBlob[1432]= -101;encryptedBlob[1433]= -13;  encryptedBlob[1434]= 102;
        encryptedBlob[1435]= -61; encryptedBlob[1436]= 66;   encryptedBlob[1437]= -21;
        encryptedBlob[1438]= -13; encryptedBlob[1439]= 45;   encryptedBlob[1440]= -75;
        encryptedBlob[1441]= 81;  encryptedBlob[1442]= -63;  encryptedBlob[1443]= 75;
        encryptedBlob[1444]= -23; encryptedBlob[1445]= -37;  encryptedBlob[1446]= -54;
        encryptedBlob[1447]= -58; encryptedBlob[1448]= -70;  encryptedBlob[1449]= 41;
        encryptedBlob[1450]= -98; encryptedBlob[1451]= 102;  encryptedBlob[1452]= 23;
        encryptedBlob[1453]= 67;  encryptedBlob[1454]= 62;   encryptedBlob[1455]= 47;
        encryptedBlob[1456]= 121; encryptedBlob[1457]= 101;  encryptedBlob[1458]= -69;
        encryptedBlob[1459]= 38;  encryptedBlob[1460]= 22;   encryptedBlob[1461]= 72;
        encryptedBlob[1462]= -102;encryptedBlob[1463]= -51;  encryptedBlob[1464]= -54;
        encryptedBlob[1465]= 127; encryptedBlob[1466]= 113;  encryptedBlob[1467]= -128;
        encryptedBlob[1468]= -113;encryptedBlob[1469]= -38;  encryptedBlob[1470]= 83;
        encryptedBlob[1471]= -125;encryptedBlob[1472]= -17;  encryptedBlob[1473]= 19;
        encryptedBlob[1474]= -110;encryptedBlob[1475]= -87;  encryptedBlob[1476]= 66;
        encryptedBlob[1477]= 17;  encryptedBlob[1478]= -20;  encryptedBlob[1479]= 25;
        encryptedBlob[1480]= -66; encryptedBlob[1481]= -33;  encryptedBlob[1482]= 5;
        encryptedBlob[1483]= 58;  encryptedBlob[1484]= -27;  encryptedBlob[1485]= 126;
        encryptedBlob[1486]= 73;  encryptedBlob[1487]= -11;  encryptedBlob[1488]= -110;
        encryptedBlob[1489]= -124;encryptedBlob[1490]= 83;   encryptedBlob[1491]= 92;
        encryptedBlob[1492]= 39;  encryptedBlob[1493]= 76;   encryptedBlob[1494]= 88;
        encryptedBlob[1495]= -41; encryptedBlob[1496]= -47;  encryptedBlob[1497]= 47;
        encryptedBlob[1498]= 13;  encryptedBlob[1499]= -44;  encryptedBlob[1500]= -78;
        encryptedBlob[1501]= 40;  encryptedBlob[1502]= 122;  encryptedBlob[1503]= 110;
        encryptedBlob[1504]= -43; encryptedBlob[1505]= -54;  encryptedBlob[1506]= -67;
        encryptedBlob[1507]= -48; encryptedBlob[1508]= -89;  encryptedBlob[1509]= 126;
        encryptedBlob[1510]= -55; encryptedBlob[1511]= 64;   encryptedBlob[1512]= 2;
        encryptedBlob[1513]= 57;  encryptedBlob[1514]= 0;    encryptedBlob[1515]= -33;
        encryptedBlob[1516]= -47; encryptedBlob[1517]= -3;   encryptedBlob[1518]= 71;
        encryptedBlob[1519]= 127; encryptedBlob[1520]= -61;  encryptedBlob[1521]= -35;
        encryptedBlob[1522]= 121; encryptedBlob[1523]= 75;   encryptedBlob[1524]= -33;
        encryptedBlob[1525]= -109;encryptedBlob[1526]= -83;  encryptedBlob[1527]= 84;
        encryptedBlob[1528]= 86;  encryptedBlob[1529]= 89;   encryptedBlob[1530]= 35;
        encryptedBlob[1531]= 44;  encryptedBlob[1532]= 91;   encryptedBlob[1533]= -61;
        encryptedBlob[1534]= -122;encryptedBlob[1535]= -11;  encryptedBlob[1536]= 14;
        encryptedBlob[1537]= 116; encryptedBlob[1538]= -111; encryptedBlob[1539]= -4;
        encryptedBlob[1540]= 68;  encryptedBlob[1541]= -60;  encryptedBlob[1542]= -83;
        encryptedBlob[1543]= -89; encryptedBlob[1544]= -120; encryptedBlob[1545]= 6;
        encryptedBlob[1546]= -71; encryptedBlob[1547]= 9;    encryptedBlob[1548]= -24;
        encryptedBlob[1549]= -43; encryptedBlob[1550]= 102;  encryptedBlob[1551]= -87;
        encryptedBlob[1552]= -121;encryptedBlob[1553]= 0;    encryptedBlob[1554]= 91;
        encryptedBlob[1555]= 20;  encryptedBlob[1556]= -14;  encryptedBlob[1557]= -107;
        encryptedBlob[1558]= -81; encryptedBlob[1559]= -15;  encryptedBlob[1560]= -90;
        encryptedBlob[1561]= 106; encryptedBlob[1562]= -52;  encryptedBlob[1563]= -119;
        encryptedBlob[1564]= 43;  encryptedBlob[1565]= 54;   encryptedBlob[1566]= 33;
        encryptedBlob[1567]= 113; encryptedBlob[1568]= 70;   encryptedBlob[1569]= 42;
        encryptedBlob[1570]= -4;  encryptedBlob[1571]= 31;   encryptedBlob[1572]= -79;
        encryptedBlob[1573]= 71;  encryptedBlob[1574]= 88;   encryptedBlob[1575]= -18;
        encryptedBlob[1576]= -105;encryptedBlob[1577]= 51;   encryptedBlob[1578]= 68;
        encryptedBlob[1579]= -47; encryptedBlob[1580]= -118; encryptedBlob[1581]= 13;
        encryptedBlob[1582]= 39;  encryptedBlob[1583]= -95;  encryptedBlob[1584]= 126;
        encryptedBlob[1585]= -78; encryptedBlob[1586]= -51;  encryptedBlob[1587]= -88;
        encryptedBlob[1588]= 124; encryptedBlob[1589]= 66;   encryptedBlob[1590]= -105;
        encryptedBlob[1591]= 113; encryptedBlob[1592]= 96;   encryptedBlob[1593]= 71;
        encryptedBlob[1594]= 100; encryptedBlob[1595]= 41;   encryptedBlob[1596]= 99;
        encryptedBlob[1597]= -84; encryptedBlob[1598]= 27;   encryptedBlob[1599]= -51;
        encryptedBlob[1600]= -49; encryptedBlob[1601]= 63;   encryptedBlob[1602]= 122;
        encryptedBlob[1603]= 25;  encryptedBlob[1604]= -115; encryptedBlob[1605]= -45;
        encryptedBlob[1606]= 38;  encryptedBlob[1607]= -78;  encryptedBlob[1608]= -86;
        encryptedBlob[1609]= -18; encryptedBlob[1610]= 52;   encryptedBlob[1611]= 51;
        encryptedBlob[1612]= -50; encryptedBlob[1613]= 105;  encryptedBlob[1614]= -44;
        encryptedBlob[1615]= -126;encryptedBlob[1616]= -3;   encryptedBlob[1617]= -59;
        encryptedBlob[1618]= -108;encryptedBlob[1619]= -53;  encryptedBlob[1620]= -20;
        encryptedBlob[1621]= -69; encryptedBlob[1622]= 47;   encryptedBlob[1623]= -69;
        encryptedBlob[1624]= 28;  encryptedBlob[1625]= 47;   encryptedBlob[1626]= 98;
        encryptedBlob[1627]= 37;  encryptedBlob[1628]= -32;  encryptedBlob[1629]= -82;
        encryptedBlob[1630]= -3;  encryptedBlob[1631]= 75;   encryptedBlob[1632]= -123;
        encryptedBlob[1633]= 15;  encryptedBlob[1634]= 41;   encryptedBlob[1635]= 57;
        encryptedBlob[1636]= 17;  encryptedBlob[1637]= 88;   encryptedBlob[1638]= 39;
        encryptedBlob[1639]= -103;encryptedBlob[1640]= -113; encryptedBlob[1641]= 112;
        encryptedBlob[1642]= 106; encryptedBlob[1643]= -30;  encryptedBlob[1644]= -107;
        encryptedBlob[1645]= -116;encryptedBlob[1646]= -86;  encryptedBlob[1647]= -56;
        encryptedBlob[1648]= -68; encryptedBlob[1649]= 17;   encryptedBlob[1650]= 28;
        encryptedBlob[1651]= 16;  encryptedBlob[1652]= -116; encryptedBlob[1653]= -22;
        encryptedBlob[1654]= -86; encryptedBlob[1655]= 51;   encryptedBlob[1656]= -76;
        encryptedBlob[1657]= -83; encryptedBlob[1658]= -52;  encryptedBlob[1659]= -125;
        encryptedBlob[1660]= -118;encryptedBlob[1661]= 73;   encryptedBlob[1662]= -68;
        encryptedBlob[1663]= 123; encryptedBlob[1664]= 31;   encryptedBlob[1665]= -60;
        encryptedBlob[1666]= 16;  encryptedBlob[1667]= 63;   encryptedBlob[1668]= 28;
        encryptedBlob[1669]= -65; encryptedBlob[1670]= -53;  encryptedBlob[1671]= -108;
        encryptedBlob[1672]= -41; encryptedBlob[1673]= -49;  encryptedBlob[1674]= 15;
        encryptedBlob[1675]= -3;  encryptedBlob[1676]= 70;   encryptedBlob[1677]= 0;
        encryptedBlob[1678]= -60; encryptedBlob[1679]= -17;  encryptedBlob[1680]= 63;
        encryptedBlob[1681]= -6;  encryptedBlob[1682]= 61;   encryptedBlob[1683]= 100;
        encryptedBlob[1684]= 86;  encryptedBlob[1685]= 42;   encryptedBlob[1686]= -108;
        encryptedBlob[1687]= -128;encryptedBlob[1688]= 78;   encryptedBlob[1689]= -20;
        encryptedBlob[1690]= -45; encryptedBlob[1691]= 61;   encryptedBlob[1692]= 71;
        encryptedBlob[1693]= -5;  encryptedBlob[1694]= -126; encryptedBlob[1695]= -39;
        encryptedBlob[1696]= 23;  encryptedBlob[1697]= -13;  encryptedBlob[1698]= -11;
        encryptedBlob[1699]= 10;  encryptedBlob[1700]= 89;   encryptedBlob[1701]= 24;
        encryptedBlob[1702]= 100; encryptedBlob[1703]= -80;  encryptedBlob[1704]= 78;
        encryptedBlob[1705]= -123;encryptedBlob[1706]= 80;   encryptedBlob[1707]= 109;
        encryptedBlob[1708]= 20;  encryptedBlob[1709]= -3;   encryptedBlob[1710]= 56;
        encryptedBlob[1711]= -53; encryptedBlob[1712]= -9;   encryptedBlob[1713]= 44;
        encryptedBlob[1714]= -17; encryptedBlob[1715]= 89;   encryptedBlob[1716]= -75;
        encryptedBlob[1717]= 92;  encryptedBlob[1718]= -16;  encryptedBlob[1719]= 87;
        encryptedBlob[1720]= 115; encryptedBlob[1721]= 36;   encryptedBlob[1722]= 80;
        encryptedBlob[1723]= -108;encryptedBlob[1724]= 91;   encryptedBlob[1725]= -79;
        encryptedBlob[1726]= -48; encryptedBlob[1727]= 58;   encryptedBlob[1728]= 54;
        encryptedBlob[1729]= -121;encryptedBlob[1730]= -22;  encryptedBlob[1731]= -44;
        encryptedBlob[1732]= -26; encryptedBlob[1733]= 95;   encryptedBlob[1734]= 34;
        encryptedBlob[1735]= -5;  encryptedBlob[1736]= 28;   encryptedBlob[1737]= -80;
        encryptedBlob[1738]= -124;encryptedBlob[1739]= -109; encryptedBlob[1740]= 27;
        encryptedBlob[1741]= 63;  encryptedBlob[1742]= -66;  encryptedBlob[1743]= 17;
        encryptedBlob[1744]= 114; encryptedBlob[1745]= 11;   encryptedBlob[1746]= 27;
        encryptedBlob[1747]= -43; encryptedBlob[1748]= 87;   encryptedBlob[1749]= 122;
        encryptedBlob[1750]= -127;encryptedBlob[1751]= 12;   encryptedBlob[1752]= 93;
        encryptedBlob[1753]= -93; encryptedBlob[1754]= -14;  encryptedBlob[1755]= -54;
        encryptedBlob[1756]= 81;  encryptedBlob[1757]= 50;   encryptedBlob[1758]= -86;
        encryptedBlob[1759]= 73;  encryptedBlob[1760]= 81;   encryptedBlob[1761]= -110;
        encryptedBlob[1762]= -94; encryptedBlob[1763]= 63;   encryptedBlob[1764]= -19;
        encryptedBlob[1765]= -3;  encryptedBlob[1766]= -13;  encryptedBlob[1767]= 57;
        encryptedBlob[1768]= 67;  encryptedBlob[1769]= -34;  encryptedBlob[1770]= 35;
        encryptedBlob[1771]= 89;  encryptedBlob[1772]= -85;  encryptedBlob[1773]= 8;
        encryptedBlob[1774]= -38; encryptedBlob[1775]= -39;  encryptedBlob[1776]= -106;
        encryptedBlob[1777]= -105;encryptedBlob[1778]= 28;   encryptedBlob[1779]= -44;
        encryptedBlob[1780]= 92;  encryptedBlob[1781]= 52;   encryptedBlob[1782]= -6;
        encryptedBlob[1783]= 1;   encryptedBlob[1784]= 61;   encryptedBlob[1785]= 123;
        encryptedBlob[1786]= 35;  encryptedBlob[1787]= -32;  encryptedBlob[1788]= -20;
        encryptedBlob[1789]= 80;  encryptedBlob[1790]= 12;   encryptedBlob[1791]= -75;
        encryptedBlob[1792]= 117; encryptedBlob[1793]= 16;   encryptedBlob[1794]= 14;
        encryptedBlob[1795]= -21; encryptedBlob[1796]= -6;   encryptedBlob[1797]= 51;
        encryptedBlob[1798]= 12;  encryptedBlob[1799]= 47;   encryptedBlob[1800]= 70;
        encryptedBlob[1801]= -68; encryptedBlob[1802]= -91;  encryptedBlob[1803]= 21;
        encryptedBlob[1804]= 35;  encryptedBlob[1805]= -124; encryptedBlob[1806]= -126;
        encryptedBlob[1807]= -26; encryptedBlob[1808]= 103;  encryptedBlob[1809]= 114;
        encryptedBlob[1810]= -12; encryptedBlob[1811]= -94;  encryptedBlob[1812]= 83;
        encryptedBlob[1813]= -19; encryptedBlob[1814]= 12;   encryptedBlob[1815]= 13;
        encryptedBlob[1816]= -28; encryptedBlob[1817]= -73;  encryptedBlob[1818]= 84;
        encryptedBlob[1819]= 43;  encryptedBlob[1820]= 84;   encryptedBlob[1821]= -91;
        encryptedBlob[1822]= 63;  encryptedBlob[1823]= -109; encryptedBlob[1824]= -6;
        encryptedBlob[1825]= 83;  encryptedBlob[1826]= 79;   encryptedBlob[1827]= -80;
        encryptedBlob[1828]= -64; encryptedBlob[1829]= 124;  encryptedBlob[1830]= 124;
        encryptedBlob[1831]= -19; encryptedBlob[1832]= -44;  encryptedBlob[1833]= -66;
        encryptedBlob[1834]= -74; encryptedBlob[1835]= 127;  encryptedBlob[1836]= -69;
        encryptedBlob[1837]= -94; encryptedBlob[1838]= -46;  encryptedBlob[1839]= -84;
        encryptedBlob[1840]= -57; encryptedBlob[1841]= 123;  encryptedBlob[1842]= 95;
        encryptedBlob[1843]= -26; encryptedBlob[1844]= -86;  encryptedBlob[1845]= -29;
        encryptedBlob[1846]= -65; encryptedBlob[1847]= -113; encryptedBlob[1848]= -14;
        encryptedBlob[1849]= 120; encryptedBlob[1850]= -8;   encryptedBlob[1851]= -49;
        encryptedBlob[1852]= 121; encryptedBlob[1853]= 59;   encryptedBlob[1854]= -75;
        encryptedBlob[1855]= 69;  encryptedBlob[1856]= -45;  encryptedBlob[1857]= 122;
        encryptedBlob[1858]= -107;encryptedBlob[1859]= 119;  encryptedBlob[1860]= -97;
        encryptedBlob[1861]= 69;  encryptedBlob[1862]= -23;  encryptedBlob[1863]= -42;
        encryptedBlob[1864]= 63;  encryptedBlob[1865]= -77;  encryptedBlob[1866]= -3;
        encryptedBlob[1867]= 14;  encryptedBlob[1868]= 73;   encryptedBlob[1869]= 109;
        encryptedBlob[1870]= 55;  encryptedBlob[1871]= 124;  encryptedBlob[1872]= 44;
        encryptedBlob[1873]= 118; encryptedBlob[1874]= 93;   encryptedBlob[1875]= 19;
        encryptedBlob[1876]= -66; encryptedBlob[1877]= 58;   encryptedBlob[1878]= 98;
        encryptedBlob[1879]= 22;  encryptedBlob[1880]= -22;  encryptedBlob[1881]= 64;
        encryptedBlob[1882]= 91;  encryptedBlob[1883]= -3;   encryptedBlob[1884]= -65;
        encryptedBlob[1885]= -115;encryptedBlob[1886]= 94;   encryptedBlob[1887]= 90;
        encryptedBlob[1888]= -79; encryptedBlob[1889]= 82;   encryptedBlob[1890]= 9;
        encryptedBlob[1891]= -107;encryptedBlob[1892]= 0;    encryptedBlob[1893]= -11;
        encryptedBlob[1894]= 11;  encryptedBlob[1895]= -34;  encryptedBlob[1896]= 123;
        encryptedBlob[1897]= -2;  encryptedBlob[1898]= -123; encryptedBlob[1899]= 10;
        encryptedBlob[1900]= -40; encryptedBlob[1901]= 89;   encryptedBlob[1902]= -35;
        encryptedBlob[1903]= 65;  encryptedBlob[1904]= -85;  encryptedBlob[1905]= 77;
        encryptedBlob[1906]= -89; encryptedBlob[1907]= -122; encryptedBlob[1908]= 99;
        encryptedBlob[1909]= 41;  encryptedBlob[1910]= -96;  encryptedBlob[1911]= -3;
        encryptedBlob[1912]= -101;encryptedBlob[1913]= 62;   encryptedBlob[1914]= -49;
        encryptedBlob[1915]= 27;  encryptedBlob[1916]= -95;  encryptedBlob[1917]= 94;
        encryptedBlob[1918]= 47;  encryptedBlob[1919]= 72;   encryptedBlob[1920]= -58;
        encryptedBlob[1921]= 21;  encryptedBlob[1922]= -69;  encryptedBlob[1923]= 21;
        encryptedBlob[1924]= 45;  encryptedBlob[1925]= 110;  encryptedBlob[1926]= -90;
        encryptedBlob[1927]= 22;  encryptedBlob[1928]= -4;   encryptedBlob[1929]= 81;
        encryptedBlob[1930]= 16;  encryptedBlob[1931]= 111;  encryptedBlob[1932]= -77;
        encryptedBlob[1933]= 123; encryptedBlob[1934]= 89;   encryptedBlob[1935]= 41;
        encryptedBlob[1936]= 80;  encryptedBlob[1937]= -75;  encryptedBlob[1938]= 106;
        encryptedBlob[1939]= -123;encryptedBlob[1940]= 28;   encryptedBlob[1941]= -42;
        encryptedBlob[1942]= 45;  encryptedBlob[1943]= -72;  encryptedBlob[1944]= -126;
        encryptedBlob[1945]= 42;  encryptedBlob[1946]= -48;  encryptedBlob[1947]= 6;
        encryptedBlob[1948]= 103; encryptedBlob[1949]= 118;  encryptedBlob[1950]= 0;
        encryptedBlob[1951]= 1;   encryptedBlob[1952]= -46;  encryptedBlob[1953]= 100;
        encryptedBlob[1954]= 53;  encryptedBlob[1955]= -96;  encryptedBlob[1956]= 69;
        encryptedBlob[1957]= -28; encryptedBlob[1958]= 57;   encryptedBlob[1959]= -111;
        encryptedBlob[1960]= -57; encryptedBlob[1961]= 112;  encryptedBlob[1962]= -104;
        encryptedBlob[1963]= 96;  encryptedBlob[1964]= 85;   encryptedBlob[1965]= -117;
        encryptedBlob[1966]= 120; encryptedBlob[1967]= -27;  encryptedBlob[1968]= 111;
        encryptedBlob[1969]= 121; encryptedBlob[1970]= 115;  encryptedBlob[1971]= -3;
        encryptedBlob[1972]= -93; encryptedBlob[1973]= 21;   encryptedBlob[1974]= -8;
        encryptedBlob[1975]= -21; encryptedBlob[1976]= 88;   encryptedBlob[1977]= 106;
        encryptedBlob[1978]= -10; encryptedBlob[1979]= 111;  encryptedBlob[1980]= 70;
        encryptedBlob[1981]= -79; encryptedBlob[1982]= 114;  encryptedBlob[1983]= 49;
        encryptedBlob[1984]= 120; encryptedBlob[1985]= -14;  encryptedBlob[1986]= -127;
        encryptedBlob[1987]= -54; encryptedBlob[1988]= 28;   encryptedBlob[1989]= -71;
        encryptedBlob[1990]= -32; encryptedBlob[1991]= -67;  encryptedBlob[1992]= 29;
        encryptedBlob[1993]= -114;encryptedBlob[1994]= -98;  encryptedBlob[1995]= -102;
        encryptedBlob[1996]= 77;  encryptedBlob[1997]= -82;  encryptedBlob[1998]= 106;
        encryptedBlob[1999]= 69;  encryptedBlob[2000]= -79;  encryptedBlob[2001]= 75;
        encryptedBlob[2002]= 91;  encryptedBlob[2003]= 32;   encryptedBlob[2004]= -83;
        encryptedBlob[2005]= -51; encryptedBlob[2006]= 116;  encryptedBlob[2007]= 48;
        encryptedBlob[2008]= 62;  encryptedBlob[2009]= 19;   encryptedBlob[2010]= 20;
        encryptedBlob[2011]= 114; encryptedBlob[2012]= 7;    encryptedBlob[2013]= 41;
        encryptedBlob[2014]= -52; encryptedBlob[2015]= -116; encryptedBlob[2016]= -11;
        encryptedBlob[2017]= 53;  encryptedBlob[2018]= -52;  encryptedBlob[2019]= -68;
        encryptedBlob[2020]= 91;  encryptedBlob[2021]= 31;   encryptedBlob[2022]= -98;
        encryptedBlob[2023]= -118;encryptedBlob[2024]= 106;  encryptedBlob[2025]= 96;
        encryptedBlob[2026]= -52; encryptedBlob[2027]= 85;   encryptedBlob[2028]= 96;
        encryptedBlob[2029]= -104;encryptedBlob[2030]= 87;   encryptedBlob[2031]= -95;
        encryptedBlob[2032]= -44; encryptedBlob[2033]= 91;   encryptedBlob[2034]= 71;
        encryptedBlob[2035]= -107;encryptedBlob[2036]= -59;  encryptedBlob[2037]= -36;
        encryptedBlob[2038]= 50;  encryptedBlob[2039]= -44;  encryptedBlob[2040]= 67;
        encryptedBlob[2041]= -87; encryptedBlob[2042]= 53;   encryptedBlob[2043]= 96;
        encryptedBlob[2044]= -105;encryptedBlob[2045]= 29;   encryptedBlob[2046]= 123;
        encryptedBlob[2047]= -121;encryptedBlob[2048]= -4;   encryptedBlob[2049]= -57;
        encryptedBlob[2050]= -115;encryptedBlob[2051]= -83;  encryptedBlob[2052]= 95;
        encryptedBlob[2053]= 38;  encryptedBlob[2054]= -71;  encryptedBlob[2055]= -51;
        encryptedBlob[2056]= -68; encryptedBlob[2057]= 32;   encryptedBlob[2058]= 82;
        encryptedBlob[2059]= -120;encryptedBlob[2060]= -107; encryptedBlob[2061]= -110;
        encryptedBlob[2062]= -112;encryptedBlob[2063]= -56;  encryptedBlob[2064]= 117;
        encryptedBlob[2065]= 111; encryptedBlob[2066]= -116; encryptedBlob[2067]= -113;
        encryptedBlob[2068]= 113; encryptedBlob[2069]= 108;  encryptedBlob[2070]= -79;
        encryptedBlob[2071]= 101; encryptedBlob[2072]= -72;  encryptedBlob[2073]= 22;
        encryptedBlob[2074]= 63;  encryptedBlob[2075]= -52;  encryptedBlob[2076]= -106;
        encryptedBlob[2077]= -48; encryptedBlob[2078]= 40;   encryptedBlob[2079]= -75;
        encryptedBlob[2080]= 122; encryptedBlob[2081]= 7;    encryptedBlob[2082]= -93;
        encryptedBlob[2083]= -13; encryptedBlob[2084]= 104;  encryptedBlob[2085]= 80;
        encryptedBlob[2086]= -116;encryptedBlob[2087]= -25;  encryptedBlob[2088]= -86;
        encryptedBlob[2089]= -33; encryptedBlob[2090]= -103; encryptedBlob[2091]= -100;
        encryptedBlob[2092]= -33; encryptedBlob[2093]= 82;   encryptedBlob[2094]= 60;
        encryptedBlob[2095]= -5;  encryptedBlob[2096]= 121;  encryptedBlob[2097]= 23;
        encryptedBlob[2098]= 104; encryptedBlob[2099]= 16;   encryptedBlob[2100]= -63;
        encryptedBlob[2101]= 92;  encryptedBlob[2102]= 25;   encryptedBlob[2103]= -123;
        encryptedBlob[2104]= 89;  encryptedBlob[2105]= 96;   encryptedBlob[2106]= -22;
        encryptedBlob[2107]= 86;  encryptedBlob[2108]= -32;  encryptedBlob[2109]= 10;
        encryptedBlob[2110]= 46;  encryptedBlob[2111]= -76;  encryptedBlob[2112]= 37;
        encryptedBlob[2113]= -124;encryptedBlob[2114]= -26;  encryptedBlob[2115]= 63;
        encryptedBlob[2116]= -31; encryptedBlob[2117]= 113;  encryptedBlob[2118]= 22;
        encryptedBlob[2119]= -103;encryptedBlob[2120]= -97;  encryptedBlob[2121]= 44;
        encryptedBlob[2122]= 56;  encryptedBlob[2123]= 64;   encryptedBlob[2124]= 123;
        encryptedBlob[2125]= -97; encryptedBlob[2126]= -85;  encryptedBlob[2127]= -116;
        encryptedBlob[2128]= -51; encryptedBlob[2129]= 2;    encryptedBlob[2130]= -53;
        encryptedBlob[2131]= -64; encryptedBlob[2132]= -26;  encryptedBlob[2133]= 125;
        encryptedBlob[2134]= 83;  encryptedBlob[2135]= -98;  encryptedBlob[2136]= 1;
        encryptedBlob[2137]= -90; encryptedBlob[2138]= 35;   encryptedBlob[2139]= 120;
        encryptedBlob[2140]= 125; encryptedBlob[2141]= -33;  encryptedBlob[2142]= 99;
        encryptedBlob[2143]= 96;  encryptedBlob[2144]= 67;   encryptedBlob[2145]= 3;
        encryptedBlob[2146]= -6;  encryptedBlob[2147]= 113;  encryptedBlob[2148]= -61;
        encryptedBlob[2149]= 91;  encryptedBlob[2150]= 22;   encryptedBlob[2151]= 45;
        encryptedBlob[2152]= -88; encryptedBlob[2153]= -127; encryptedBlob[2154]= 4;
        encryptedBlob[2155]= 13;  encryptedBlob[2156]= -89;  encryptedBlob[2157]= 73;
        encryptedBlob[2158]= -116;encryptedBlob[2159]= 25;   encryptedBlob[2160]= -61;
        encryptedBlob[2161]= -98; encryptedBlob[2162]= -9;   encryptedBlob[2163]= 0;
        encryptedBlob[2164]= -58; encryptedBlob[2165]= 60;   encryptedBlob[2166]= -84;
        encryptedBlob[2167]= 108; encryptedBlob[2168]= -58;  encryptedBlob[2169]= -77;
        encryptedBlob[2170]= 49;  encryptedBlob[2171]= -76;  encryptedBlob[2172]= 19;
        encryptedBlob[2173]= -27; encryptedBlob[2174]= -114; encryptedBlob[2175]= -29;
        encryptedBlob[2176]= 68;  encryptedBlob[2177]= -11;  encryptedBlob[2178]= -33;
        encryptedBlob[2179]= 70;  encryptedBlob[2180]= 78;   encryptedBlob[2181]= -70;
        encryptedBlob[2182]= -56; encryptedBlob[2183]= -98;  encryptedBlob[2184]= -47;
        encryptedBlob[2185]= -116;encryptedBlob[2186]= -71;  encryptedBlob[2187]= 59;
        encryptedBlob[2188]= -19; encryptedBlob[2189]= 0;    encryptedBlob[2190]= -59;
        encryptedBlob[2191]= 8;   encryptedBlob[2192]= 64;   encryptedBlob[2193]= -73;
    }

    /**
     * Builds the menu instance; it reads the screen size from ResourceLoader.instance, so that
     * instance must exist first, as run() ensures before starting the game.
     */
    public GameCanvas()
    {
        screenId = -1;
        nextScreen = -1;
        pendingMenu = 0;
        selectedIndex = 0;
        labels = new String[3];
        needsScrollInit = true;
        // Screen width minus 6 and twice the margin; a 240 pixel screen with margin 4 gives 240 -
        // 6 - 8 = 226.
        panelWidth = ((Displayable) ResourceLoader.instance).getWidth() - 6 - (Painter.getMargin() << 1);
        // Height left after soft keys, 12 pixels and twice the margin; 320 with 20 for soft keys
        // and margin 4 gives 280.
        panelHeight = ((Displayable) ResourceLoader.instance).getHeight() - ResourceLoader.getSoftKeyHeight() - 12 - (Painter.getMargin() << 1);
    }

    /**
     * Adds row slot to panel 75 that leads to panel 25 + slot, then builds that panel with the
     * title and a single description row; slot 0 fills panel 25 and slot 1 fills panel 26.
     * panels[75] must already exist.
     */
    private void addMainMenuItem(int slot, int titleId, int descId) {
        String desc = ResourceLoader.getString(descId);
        // The row's target id equals the index the new panel is stored at, which is how selecting
        // the row reaches it.
        panels[75].setSpriteItem(slot, 0, ResourceLoader.getString(titleId), sprites[207], 25 + slot);
        panels[25 + slot] = createPanel(titleId, -1, null, 0, 5);
        panels[25 + slot].setItem(0, 1, desc, (Image[]) null, 0);
        panels[25 + slot].setSize(panelWidth, panelHeight);
    }

    /**
     * Adds the sound choice as row 4 of the given panel, but only when the keyTable[3] check
     * passes; the current sound value is written either way.
     */
    public static void fillPanelInfo(MenuPanel panel)
    {
        String subtitle = ResourceLoader.getString(231);
        Sprite checkboxSprite = sprites[208];
        String[] options = {ResourceLoader.getString(232), ResourceLoader.getString(233)};

        if (!isKeyMismatchA()) {
            // Two options, so the list gets 2 entries.
            int optCount = Math.max(options.length, 0);
            panel.setSpriteItem(4, 5, subtitle, checkboxSprite, 102);
            panel.setList(4, options, null, optCount);
            // Clears the row's label so only the sprite item text and the list show.
            panel.itemLabels[4] = null;
        }

        // Any non-zero sound setting maps to option 1, zero to option 0.
        int soundVal = ResourceLoader.soundSetting != 0 ? 1 : 0;
        panel.values[4] = soundVal;
    }

    /**
     * Makes a one-column, one-row panel with the given title; labelSlot -1 leaves it without text,
     * and spacing or align of 0 keeps the panel's default layout values. For example
     * createPanel(382, 383, null, 0, 5) sets only layout[1] to 5.
     */
    public static MenuPanel createPanel(int titleSlot, int labelSlot, String[] labels, int spacing, int align) {
        MenuPanel panel = newPanel(1, 1, titleSlot);

        if (labelSlot != -1) {
            panel.setItem(0, 1, ResourceLoader.getString(labelSlot), (Image[]) null, 0);
        }

        panel.setSize(panelWidth, panelHeight);

        if (align != 0) {
            panel.layout[1] = align;
        }
        if (spacing != 0) {
            panel.layout[0] = spacing;
        }

        return panel;
    }

    /**
     * Builds the score list for one team member in two passes over DCLonely.scores: the first
     * counts two rows per score the player has above zero, starting from 2, and the panel is sized
     * one larger; the second fills an icon row and a text row for each such score. Three scored
     * entries give 8, so 9 rows.
     */
    private static MenuPanel createTeamPanel(int teamIndex) {
        MenuPanel panel = new MenuPanel();

        int totalEntries = 2;
        if (DCLonely.scores != null) {
            Enumeration enumeration = DCLonely.scores.keys();
            while (enumeration.hasMoreElements()) {
                // Keys are read as Integer and values as Vector holding a label and an icon index;
                // other types would throw here.
                Integer scoreKey = (Integer) enumeration.nextElement();
                Vector scoreEntry = (Vector) DCLonely.scores.get(scoreKey);

                if (scoreEntry != null) {
                    int points = DCLonely.team.players[teamIndex].scoreFor(scoreKey);
                    if (points > 0) {
                        totalEntries += 2;
                    }
                }
            }
        }

        panel.init(2, totalEntries + 1, 0);
        // Member 0 gets a fixed title and, when nothing was scored (count still 2), a single
        // empty-list message row.
        if (teamIndex == 0) {
            panel.setTitle(ResourceLoader.getString(453));
            if (totalEntries == 2) {
                panel.setItem(0, 1, ResourceLoader.getString(517), (Image[]) null, 0);
            }
        } else {
            panel.setTitle(DCLonely.team.players[teamIndex].name);
        }

        // Both passes enumerate the same unchanged table, so the rows filled match the rows
        // counted.
        if (DCLonely.scores != null && totalEntries > 2) {
            Enumeration scoreEnum = DCLonely.scores.keys();
            int slotIndex = 0;

            while (scoreEnum.hasMoreElements()) {
                Integer scoreKey = (Integer) scoreEnum.nextElement();
                Vector scoreEntry = (Vector) DCLonely.scores.get(scoreKey);

                if (scoreEntry != null) {
                    String label = (String) scoreEntry.elementAt(0);
                    int iconIndex = ((Integer) scoreEntry.elementAt(1)).intValue();
                    int points = DCLonely.team.players[teamIndex].scoreFor(scoreKey);
                    if (points > 0) {
                        // The icon row is added only when that icon exists, so fewer rows than
                        // counted may be used.
                        if (DCLonely.icons[iconIndex] != null) {
                            panel.setItem(slotIndex++, 1, "", DCLonely.icons[iconIndex], 0);
                        }
                        // Template 393 is filled with the score label and the point count.
                        String formatted = ResourceLoader.format(ResourceLoader.getString(393), new String[]{label, "" + points});
                        panel.setItem(slotIndex++, 1, formatted, (Image[]) null, 0);
                    }
                }
            }
        }

        panel.setSize(panelWidth, panelHeight);
        panel.layout[1] = 5;
        return panel;
    }

    /**
     * Builds panel 69 listing optionNames followed by two fixed rows, and panel 89 with an input
     * field and a confirm row. Three names give 5 rows, with the fixed rows at 3 and 4 leading to
     * 89 and 505.
     */
    final void buildOptionsPanels() {
        int optionCount = 2;
        if (this.optionNames != null) {
            optionCount = 2 + this.optionNames.length;
        }

        this.panels[69] = newPanel(0, optionCount, 346);

        if (this.optionNames != null) {
            for (int i = 0; i < this.optionNames.length; ++i) {
                // A name equal to the team's own name is skipped but its row index is still used,
                // so that row stays empty.
                if (!this.optionNames[i].equals(DCLonely.team.teamName)) {
                    this.panels[69].setItem(i, 0, this.optionNames[i], (Image[]) null, i);
                }
            }
        }

        this.panels[69].setItem(optionCount - 2, 0, ResourceLoader.getString(351), (Image[]) null, 89);
        this.panels[69].setItem(optionCount - 1, 0, ResourceLoader.getString(457), (Image[]) null, 505);
        this.panels[69].layout[0] = 0;
        this.panels[69].layout[1] = 5;
        this.panels[69].setSize(panelWidth, panelHeight);
        this.panels[89] = newPanel(0, 2, -1);
        this.panels[89].setTitle(ResourceLoader.getString(454));
        this.panels[89].setField(0, 0, "", ResourceLoader.getString(455), 24);
        this.panels[89].setItem(1, 0, ResourceLoader.getString(454), (Image[]) null, 504);
        this.panels[89].layout[0] = 0;
        this.panels[89].layout[1] = 5;
        this.panels[89].setSize(panelWidth, panelHeight);
    }

    /**
     * Rebuilds panels 11 to 15, one per level group, listing every labelled menu item in its
     * group. Items past the highest reached level get sprite 192 and a mark, locked ones sprite
     * 193, and the rest no sprite except the current pick, which gets 191 and has its row stored
     * in selectedItems.
     */
    final void buildLevelPanels() {
        if (this.selectedItems == null) {
            this.selectedItems = new int[5];
        }

        int[] rowCounts = new int[5];

        for (int i = 11; i < 16; ++i) {
            // Each group panel holds 15 rows; row 0 is never filled because rows are counted
            // before use.
            this.panels[i] = newPanel(0, 15, 0);
            this.panels[i].setTitle(ResourceLoader.getString(GameProgress.menuKeys[i - 11]));
        }

        for (int i = 0; i < GameProgress.menuItems.length; ++i) {
            String label = DCLonely.progress.labelFor(i);
            // Items with an empty label belong to no group and are left out.
            if (label.length() > 0) {
                int panelIdx = DCLonely.progress.groupOf(i);
                // Counting first makes the group's first item land on row 1.
                rowCounts[panelIdx]++;

                if (i > DCLonely.progress.maxLevel()) {
                    this.panels[11 + panelIdx].setSpriteItem(rowCounts[panelIdx], 0, label, sprites[192], i);
                    this.panels[11 + panelIdx].marks[rowCounts[panelIdx]] = 1;
                } else if (GameProgress.isLocked(i)) {
                    this.panels[11 + panelIdx].setSpriteItem(rowCounts[panelIdx], 0, label, sprites[193], i);
                } else {
                    boolean isSelected = (DCLonely.progress.picks[panelIdx] == i);
                    if (isSelected) {
                        this.selectedItems[panelIdx] = rowCounts[panelIdx];
                    }
                    this.panels[11 + panelIdx].setSpriteItem(rowCounts[panelIdx], 0, label, isSelected ? sprites[191] : null, i);
                }
            }
        }

        for (int i = 11; i < 16; ++i) {
            // Half the height above the soft keys; 320 with 20 for soft keys gives 150.
            int h = ((Displayable) ResourceLoader.instance).getHeight() - ResourceLoader.getSoftKeyHeight() >> 1;
            this.panels[i].setSize(panelWidth, h);
            this.panels[i].layout[0] = 0;
            this.panels[i].layout[1] = 10;
        }
    }

    /**
     * Creates a panel with the given columns and rows; titleId -1 leaves it untitled.
     */
    static MenuPanel newPanel(int columns, int rows, int titleId) {
        MenuPanel panel = new MenuPanel();
        panel.init(columns, rows, 0);
        if (titleId != -1) {
            panel.setTitle(ResourceLoader.getString(titleId));
        }
        return panel;
    }

    /**
     * Runs one loading step and returns the next step to run.
     */
    public final int loadStage(int stage) {
        // Stage numbers run 0, 1, 2, then 3 to 216 for sprites, then any higher value builds every
        // panel; the caller passes back the returned value each time. Stage 0 reads sprite offsets
        // and marks which slots are needed.
        if (stage == 0) {
            // An existing table is kept, so sprites already loaded by an earlier run stay in
            // place.
            if (sprites == null) {
                sprites = new Sprite[214];
            }
            DCLonely.progress.sprites = sprites;
            DataInputStream data = ResourceLoader.openStream(131072);
            try {
                this.spriteOffsets = new int[214];
                this.spriteFlags = new byte[214];
                // Slot 0 is not read, so its offset stays 0 and it never loads.
                for (int slot = 1; slot < 214; slot++) {
                    this.spriteOffsets[slot] = data.readInt();
                }
                data.close();
            } catch (IOException e) {
            }
            for (int slot = 0; slot < sprites.length; slot++) {
                if (this.spriteFlags[slot] == 3) {
                    sprites[slot] = null;
                    this.spriteFlags[slot] = 0;
                }
            }
            // Each level references two sprites by its columns 0 and 1, and the slot after each is
            // marked too.
            for (int slot = 0; slot < GameProgress.levels.length; slot++) {
                for (int i = 0; i < GameProgress.levels[slot].length; i++) {
                    markSpriteUsed(GameProgress.levels[slot][i][1]);
                    markSpriteUsed(GameProgress.levels[slot][i][1] + 1);
                    markSpriteUsed(GameProgress.levels[slot][i][0]);
                    markSpriteUsed(GameProgress.levels[slot][i][0] + 1);
                }
            }
            for (int slot = 0; slot < GameProgress.menuItems.length; slot++) {
                // 0 and -1 both mean the menu item has no sprite in that column.
                if ((GameProgress.menuItems[slot][3] != 0) && (GameProgress.menuItems[slot][3] != -1)) {
                    markSpriteUsed(GameProgress.menuItems[slot][3]);
                    markSpriteUsed(GameProgress.menuItems[slot][3] + 1);
                }
                if ((GameProgress.menuItems[slot][7] != 0) && (GameProgress.menuItems[slot][7] != -1)) {
                    markSpriteUsed(GameProgress.menuItems[slot][7]);
                    markSpriteUsed(GameProgress.menuItems[slot][7] + 1);
                }
            }
            // Fixed interface sprites used by the menu and character screens.
            markSpriteUsed(1);
            markSpriteUsed(194);
            markSpriteUsed(190);
            markSpriteUsed(191);
            markSpriteUsed(192);
            markSpriteUsed(193);
            markSpriteUsed(197);
            markSpriteUsed(198);
            markSpriteUsed(195);
            markSpriteUsed(196);
            markSpriteUsed(203);
            markSpriteUsed(202);
            markSpriteUsed(211);
            markSpriteUsed(201);
            markSpriteUsed(210);
            markSpriteUsed(207);
            markSpriteUsed(206);
            // Slot 208 gets state 4 instead of 1; markSpriteUsed only changes state 0, so later
            // calls do not overwrite it, and once loaded it becomes 5.
            if (this.spriteFlags[208] == 0) {
                this.spriteFlags[208] = 4;
            }
            markSpriteUsed(204);
            markSpriteUsed(200);
            markSpriteUsed(199);
            markSpriteUsed(205);
            markSpriteUsed(209);
            markSpriteUsed(212);
            markSpriteUsed(213);
        } else if (stage == 1) {
            // Stage 1 loads the map bytes and the first background layers; each layer takes shape
            // data by resource id and an index into mapData.
            mapData = ResourceLoader.loadBytes(66032);
            this.backgroundSprites = new Sprite[26];
            this.backgroundSprites[0] = new Sprite(Sprite.loadData(65682), false);
            this.backgroundSprites[0].load(mapData, 0);
            this.backgroundSprites[1] = new Sprite(Sprite.loadData(65688), false);
            this.backgroundSprites[1].load(mapData, 2);
            this.backgroundSprites[2] = new Sprite(Sprite.loadData(65689), false);
            this.backgroundSprites[2].load(mapData, 11);
            this.backgroundSprites[7] = new Sprite(Sprite.loadData(65690), false);
            this.backgroundSprites[7].load(mapData, 4);
            // Layers 7 and 8, and 9 and 10, share shape data but use different map entries.
            this.backgroundSprites[8] = new Sprite(Sprite.loadData(65690), false);
            this.backgroundSprites[8].load(mapData, 8);
            this.backgroundSprites[9] = new Sprite(Sprite.loadData(65982), false);
            this.backgroundSprites[9].load(mapData, 7);
            this.backgroundSprites[10] = new Sprite(Sprite.loadData(65982), false);
            this.backgroundSprites[10].load(mapData, 9);
        } else if (stage == 2) {
            // Stage 2 shares the sprite table with the team and puts DCLonely.progress in player
            // slot 0 before loading the remaining layers.
            DCLonely.team.sprites = sprites;
            DCLonely.team.players[0] = DCLonely.progress;
            for (int i = 0; i < DCLonely.team.playerCount; i++) {
                DCLonely.team.players[i].sprites = sprites;
            }
            this.backgroundSprites[4] = new Sprite(Sprite.loadData(65692), false);
            this.backgroundSprites[4].load(mapData, 3);
            this.backgroundSprites[25] = new Sprite(Sprite.loadData(65694), false);
            this.backgroundSprites[25].load(mapData, 5);
            this.backgroundSprites[3] = new Sprite(Sprite.loadData(65696), false);
            this.backgroundSprites[3].load(mapData, 6);
            this.backgroundSprites[5] = new Sprite(Sprite.loadData(65698), false);
            this.backgroundSprites[5].load(mapData, 1);
            this.backgroundSprites[6] = new Sprite(Sprite.loadData(65698), false);
            this.backgroundSprites[6].load(mapData, 10);
        } else if (stage < 217) {
            // Loads the next sprite that has data; empty slots are skipped.
            int slot = stage - 3;
            do {
                // Only a slot with real data is loaded; an empty slot falls to the skip path
                // below.
                if ((this.spriteOffsets[slot] != -1) && (this.spriteOffsets[slot] != 0)) {
                    if (this.spriteOffsets[slot] == -1) {
                        sprites[slot] = null;
                    } else if ((slot == 191) || (slot == 203) || (slot == 202) || (slot == 211) || (slot == 201) || (slot == 210) || (slot == 207) || (slot == 206) || (slot == 208) || (slot == 204) || (slot == 200) || (slot == 199) || (slot == 205) || (slot == 212) || (slot == 213) || (slot == 209) || (slot == 191) || (slot == 192) || (slot == 193)) {
                        // Only slots marked as needed are loaded; an existing sprite object is
                        // reused and just has its state advanced.
                        if ((this.spriteFlags[slot] == 1) || (this.spriteFlags[slot] == 4))
                        {
                            if (sprites[slot] == null)
                            {
                                short[] sprData = Sprite.loadData(this.spriteOffsets[slot]);
                                sprites[slot] = new Sprite(new short[][] { sprData, sprData, sprData }, slot == 205);
                            }
                            // State 1 becomes 2 and state 4 becomes 5, so a second pass does not
                            // load the slot again.
                            if (this.spriteFlags[slot] == 1)
                            {
                                this.spriteFlags[slot] = 2;
                            }
                            else
                            {
                                this.spriteFlags[slot] = 5;
                            }
                        }
                    } else if ((this.spriteFlags[slot] == 1) || (this.spriteFlags[slot] == 4)) {
                        // Slots 195 to 198 pass true as the second constructor argument.
                        boolean isNumeral = (slot == 197) || (slot == 198) || (slot == 196) || (slot == 195);
                        if (sprites[slot] == null) {
                            sprites[slot] = new Sprite(Sprite.loadData(this.spriteOffsets[slot]), isNumeral);
                        }
                        if (this.spriteFlags[slot] == 1)
                        {
                            this.spriteFlags[slot] = 2;
                        }
                        else
                        {
                            this.spriteFlags[slot] = 5;
                        }
                    }
                    // At most one sprite is loaded per call, which spreads the loading over many
                    // calls.
                    return stage + 1;
                }
                // An empty slot is cleared and skipped without returning, so the scan goes on to
                // the next slot until one has data or stage 217 is reached.
                stage++;
                sprites[slot] = null;
                slot = stage - 3;
            } while (stage != 217);
            // Returns 217 after the last slot, so the next call runs the panel-building stage.
            return stage;
        } else {
            // The final stage builds all panels, the menus and, for a multiplayer team, the
            // overlay.
            DCLonely.progress.rowCount();
            // For 10 rows this gives 10 / 2 + 5 = 10.
            this.footerHeight = (DCLonely.progress.rowCount() >> 1) + 5;
            this.panels = new MenuPanel[107];
            buildLevelPanels();
            this.panels[85] = newPanel(0, 5, 410);
            // Panel 47 always shows player 0; online, panel 85 reaches it through the team list in
            // panel 86.
            this.panels[47] = createTeamPanel(0);
            if (DCLonely.online) {
                this.panels[85].setItem(0, 0, ResourceLoader.getString(412), (Image[]) null, 86);
                this.panels[86] = newPanel(0, 2 + DCLonely.team.playerCount, 0);
                this.panels[86].setTitle(ResourceLoader.getString(449));
                this.panels[86].setItem(0, 0, ResourceLoader.getString(453), (Image[]) null, 47);
                if (DCLonely.team.isMultiplayer()) {
                    for (int i = 1; i < DCLonely.team.playerCount; i++) {
                        GameProgress player = DCLonely.team.players[i];
                        int score;
                        // A player's total is the sum of all score values; only players with a
                        // positive total get a row in panel 86 and their own panel at 47 + i.
                        if (player.scores == null) {
                            score = 0;
                        } else {
                            Enumeration keys = player.scores.keys();
                            int sum = 0;
                            while (keys.hasMoreElements()) {
                                Integer key = (Integer) keys.nextElement();
                                sum += ((Integer) player.scores.get(key)).intValue();
                            }
                            score = sum;
                        }
                        if (score > 0) {
                            this.panels[86].setItem(i, 0, DCLonely.team.players[i].name, (Image[]) null, 47 + i);
                            this.panels[(47 + i)] = createTeamPanel(i);
                        }
                    }
                }
                this.panels[86].layout[0] = 0;
                this.panels[86].layout[1] = 5;
                this.panels[86].setSize(panelWidth, panelHeight);
            } else {
                this.panels[85].setItem(0, 0, ResourceLoader.getString(453), (Image[]) null, 47);
            }
            // Row 1 of panel 85 exists only online with a mode other than 1.
            if ((DCLonely.online) && (DCLonely.mode != 1)) {
                this.panels[85].setItem(1, 0, ResourceLoader.getString(448), (Image[]) null, 511);
            }
            this.panels[85].layout[0] = 0;
            this.panels[85].layout[1] = 5;
            this.panels[85].setSize(panelWidth, panelHeight);
            // Panel 70 has 8 rows; which rows are filled depends on online state, mode and
            // extra-menu support, with row 3 always present.
            this.panels[70] = newPanel(0, 8, 390);
            if (DCLonely.online) {
                if (DCLonely.mode == 1) {
                    // True when the name is null or non-empty; only an empty name leaves row 1
                    // out.
                    if (((Config.playerName != null) && (Config.playerName.length() > 0)) || (Config.playerName == null)) {
                        this.panels[70].setItem(1, 0, ResourceLoader.getString(471), (Image[]) null, 40);
                    }
                } else {
                    // In other online modes panel 70 gains rows 2, 4 and 5 and their chain of
                    // panels 93 to 98, 68, 37, 69 and 89.
                    this.panels[70].setItem(2, 0, ResourceLoader.getString(484), (Image[]) null, 513);
                    this.panels[98] = createPanel(485, 500, null, 2, 7);
                    this.panels[94] = createPanel(485, 494, null, 1, 0);
                    this.panels[95] = createPanel(485, 495, null, 1, 0);
                    this.panels[97] = new MenuPanel();
                    this.panels[97].init(0, 2, 0);
                    this.panels[97].setTitle(ResourceLoader.getString(485));
                    this.panels[97].setItem(0, 0, ResourceLoader.getString(496), (Image[]) null, 93);
                    this.panels[97].setItem(1, 0, ResourceLoader.getString(497), (Image[]) null, 96);
                    this.panels[97].layout[0] = 0;
                    this.panels[97].layout[1] = 5;
                    this.panels[97].setSize(panelWidth, panelHeight);
                    this.panels[93] = new MenuPanel();
                    this.panels[93].init(0, 3, 0);
                    this.panels[93].setTitle(ResourceLoader.getString(485));
                    this.panels[93].setField(0, 2, ResourceLoader.messages[7], ResourceLoader.getString(445), 12);
                    this.panels[93].setItem(1, 0, ResourceLoader.getString(444), (Image[]) null, 510);
                    this.panels[93].layout[0] = 0;
                    this.panels[93].layout[1] = 5;
                    this.panels[93].setSize(panelWidth, panelHeight);
                    this.panels[96] = new MenuPanel();
                    this.panels[96].init(0, 3, 0);
                    this.panels[96].setTitle(ResourceLoader.getString(485));
                    this.panels[96].setField(0, 3, "", ResourceLoader.getString(447), 4);
                    this.panels[96].setItem(1, 0, ResourceLoader.getString(444), (Image[]) null, 514);
                    this.panels[96].layout[0] = 0;
                    this.panels[96].layout[1] = 5;
                    this.panels[96].setSize(panelWidth, panelHeight);
                    this.panels[70].setItem(4, 0, ResourceLoader.getString(336), (Image[]) null, 504);
                    this.panels[70].setItem(5, 0, ResourceLoader.getString(335), (Image[]) null, 68);
                    this.panels[68] = newPanel(0, 2, 335);
                    this.panels[68].setField(0, 1, "", ResourceLoader.getString(340), 24);
                    this.panels[68].layout[0] = 1;
                    this.panels[68].layout[1] = 5;
                    this.panels[68].setItem(1, 0, ResourceLoader.getString(335), (Image[]) null, 503);
                    this.panels[68].setSize(panelWidth, panelHeight);
                    this.panels[37] = createPanel(342, 343, null, 2, 7);
                    buildOptionsPanels();
                }
            }
            this.panels[70].setItem(3, 0, ResourceLoader.getString(337), (Image[]) null, 71);
            this.panels[71] = new MenuPanel();
            // Panel 71 is the team summary: badge strip in row 2, optional progress text and bar
            // in rows 3 and 4, and team tag rows 5 and 6 outside mode 1.
            this.panels[71].init(1, 7, 1);
            if (DCLonely.mode != 1) {
                this.panels[71].setTitle(DCLonely.team.teamName);
            } else {
                this.panels[71].setTitle(ResourceLoader.getString(462));
            }
            // Five badge cells, each badge width plus 2 pixels; a 16 pixel badge gives a 90 pixel
            // strip.
            Image logoImg = Image.createImage((DCLonely.cellBadge.width() + 2) * 5, DCLonely.cellBadge.height() + 3);
            int currentPlayers = DCLonely.team.size;
            Graphics g = logoImg.getGraphics();
            g.setColor(11712334);
            g.fillRect(0, 0, logoImg.getWidth(), logoImg.getHeight());
            int startX = DCLonely.cellBadge.pivotX();
            for (int i = 0; i < 5; i++) {
                // Filled badges for current members, empty ones for the remaining cells.
                if (i < currentPlayers) {
                    DCLonely.cellBadge.draw(g, startX, 0);
                } else {
                    DCLonely.emptyBadge.draw(g, startX, 0);
                }
                startX += DCLonely.cellBadge.width() + 2;
            }
            this.panels[71].setItem(2, 1, null, new Image[] { logoImg }, 0);
            // The progress bar is shown only while the team has fewer than five members.
            if (currentPlayers < 5) {
                this.panels[71].setItem(3, 1, ResourceLoader.getString(459), (Image[]) null, 0);
                Image barImg = Image.createImage(DCLonely.barSprite.width() + 2, DCLonely.barSprite.height() + 3);
                // Progress counted from the team's offset, not from zero.
                int xp = DCLonely.team.getTotal() - DCLonely.team.offset;
                int barWidth;
                if ((DCLonely.mode != 1) && (DCLonely.team.isMultiplayer())) {
                    // Width is the part of the cost still missing; with barWidth 100, size 2 and
                    // cost 48000, xp 12000 gives 100 × 36000 / 48000 = 75 pixels.
                    barWidth = DCLonely.barWidth * (highLevelCosts[currentPlayers] - xp) / highLevelCosts[currentPlayers];
                } else {
                    barWidth = DCLonely.barWidth * (lowLevelCosts[currentPlayers] - xp) / lowLevelCosts[currentPlayers];
                }
                Graphics gp = barImg.getGraphics();
                gp.setColor(11712334);
                gp.fillRect(0, 0, barImg.getWidth(), barImg.getHeight());
                DCLonely.barSprite.draw(gp, DCLonely.barSprite.pivotX(), 0);
                // The clip limits the fill sprite to barWidth pixels over the empty bar.
                gp.setClip(0, 0, barWidth, DCLonely.barSprite.height());
                DCLonely.barFill.draw(gp, DCLonely.barSprite.pivotX(), 0);
                this.panels[71].setItem(4, 1, null, new Image[] { barImg }, 0);
            }
            if (DCLonely.mode != 1) {
                this.panels[71].setItem(5, 1, ResourceLoader.format(ResourceLoader.getString(458), new String[] { DCLonely.team.teamTag }), (Image[]) null, 0);
                this.panels[71].setItem(6, 1, ResourceLoader.getString(573), (Image[]) null, 0);
                this.panels[71].layout[0] = 29;
            }
            this.panels[71].layout[1] = 5;
            this.panels[71].setSize(panelWidth, panelHeight);
            if (DCLonely.hasExtraMenu) {
                this.panels[70].setItem(6, 0, ResourceLoader.getString(210), (Image[]) null, 507);
            }
            this.panels[70].layout[0] = 0;
            this.panels[70].layout[1] = 5;
            this.panels[70].setSize(panelWidth, panelHeight);
            // Main help panel 75: rows 0 and 1 come from addMainMenuItem, row 5 always, row 8 only
            // online, each leading to its own text panel.
            this.panels[75] = newPanel(0, 10, 381);
            addMainMenuItem(0, 10, 9);
            addMainMenuItem(1, 12, 11);
            this.panels[75].setSpriteItem(5, 0, ResourceLoader.getString(382), sprites[207], 22);
            this.panels[22] = createPanel(382, 383, null, 0, 5);
            if (DCLonely.online) {
                this.panels[75].setSpriteItem(8, 0, ResourceLoader.getString(386), sprites[207], 24);
                this.panels[24] = createPanel(386, 387, null, 0, 5);
            }
            this.panels[75].setSize(panelWidth, panelHeight);
            this.panels[75].layout[0] = 0;
            this.panels[75].layout[1] = 5;
            // Panel 78 gets the sound choice from fillPanelInfo at row 4 and a link row at 8
            // leading to panel 36.
            MenuPanel about = newPanel(0, 20, 225);
            fillPanelInfo(about);
            about.setSpriteItem(8, 0, ResourceLoader.getString(361), sprites[212], 36);
            if (DCLonely.online) {
                this.panels[36] = createPanel(398, 399, null, 2, 7);
            } else {
                this.panels[36] = createPanel(398, 400, null, 2, 7);
            }
            Painter.getInstance().attach(about);
            about.setSize(panelWidth, panelHeight);
            about.layout[0] = 0;
            about.layout[1] = 5;
            this.panels[78] = about;
            MenuPanel aboutScreen = new MenuPanel();
            aboutScreen.init(1, 3, 1);
            aboutScreen.setTitle(ResourceLoader.getString(328));
            String displayString;
            // With showLink the about text gets the literal backslash-n sequence and string 572 as
            // its argument, otherwise an empty argument.
            if (DCLonely.showLink) {
                displayString = ResourceLoader.format(ResourceLoader.getString(329), new String[] { "\\n" + ResourceLoader.getString(572) });
            } else {
                displayString = ResourceLoader.format(ResourceLoader.getString(329), new String[] { "" });
            }
            aboutScreen.setItem(0, 1, displayString, (Image[]) null, 0);
            if (logoImage == null) {
                logoImage = ResourceLoader.loadImage(65564);
            }
            aboutScreen.setItem(1, 1, null, new Image[] { logoImage }, 0);
            aboutScreen.setItem(2, 1, ResourceLoader.getString(330), (Image[]) null, 0);
            aboutScreen.layout[1] = 5;
            aboutScreen.setSize(panelWidth, panelHeight);
            this.panels[17] = aboutScreen;
            // Registration panels 35 and 16 are built only for an unregistered player and only
            // once.
            if ((!DCLonely.progress.isRegistered()) && (this.panels[35] == null)) {
                this.panels[35] = createPanel(362, 363, null, 1, 5);
                this.panels[16] = newPanel(0, 3, 315);
                this.panels[16].setChoice(0, ResourceLoader.getString(319), null, new String[] { ResourceLoader.getString(320), ResourceLoader.getString(321) }, 501);
                String[] item2Values = { ResourceLoader.getString(317), ResourceLoader.getString(318) };
                int availHeight = ((Displayable) ResourceLoader.instance).getHeight() - ResourceLoader.getSoftKeyHeight() >> 1;
                this.panels[16].setChoice(1, ResourceLoader.getString(316), null, item2Values, 500);
                this.panels[16].setSize(panelWidth, availHeight);
                this.panels[16].layout[0] = 0;
                this.panels[16].layout[1] = 10;
                if (DCLonely.online) {
                    this.panels[90] = newPanel(0, 1, 428);
                    this.panels[90].setField(0, 0, null, ResourceLoader.getString(408), 12);
                    this.panels[90].setSize(panelWidth, panelHeight);
                    this.panels[90].layout[0] = 3;
                    this.panels[90].layout[1] = 5;
                    this.panels[80] = newPanel(0, 2, 414);
                    this.panels[80].setItem(0, 0, ResourceLoader.getString(421), (Image[]) null, 16);
                    this.panels[80].setItem(1, 0, ResourceLoader.getString(422), (Image[]) null, 83);
                    this.panels[80].setSize(panelWidth, panelHeight);
                    this.panels[80].layout[0] = 0;
                    this.panels[80].layout[1] = 5;
                    this.panels[83] = new MenuPanel();
                    this.panels[83].init(0, 3, 0);
                    this.panels[83].setTitle(ResourceLoader.getString(446));
                    this.panels[83].setField(0, 0, "", ResourceLoader.getString(408), 12);
                    this.panels[83].setField(1, 3, "", ResourceLoader.getString(447), 4);
                    this.panels[83].setItem(2, 0, ResourceLoader.getString(446), (Image[]) null, 509);
                    this.panels[83].layout[0] = 0;
                    this.panels[83].layout[1] = 5;
                    // Panel 83 gets the screen height less twice the soft-key height plus 2; 320
                    // and 20 give 276.
                    this.panels[83].setSize(panelWidth, ((Displayable) ResourceLoader.instance).getHeight() - (ResourceLoader.getSoftKeyHeight() + 2 << 1));
                    MenuPanel mp = this.panels[83];
                    // When not all rows fit, the height is reduced by the number of hidden rows.
                    if (mp.visible < mp.total) {
                        mp.setSize(mp.width, mp.height - (mp.total - mp.visible));
                    }
                }
            }
            this.panels[45] = createPanel(227, 228, null, 2, 7);
            // Panels 39 and 40 exist only online for a single-player team or mode 1;
            // handleStartAction and handleMenuChoice lead to them under matching conditions.
            if ((DCLonely.online) && ((!DCLonely.team.isMultiplayer()) || (DCLonely.mode == 1))) {
                this.panels[39] = createPanel(364, 365, null, 2, 7);
                this.panels[40] = createPanel(364, 366, null, 2, 7);
            }
            this.panels[67] = createPanel(466, -1, null, 1, 0);
            // Purchase panels 76 and 77 exist only while pendingPurchase is set.
            if ((DCLonely.online) && (pendingPurchase)) {
                this.panels[76] = createPanel(406, 407, null, 2, 7);
                this.panels[77] = newPanel(0, 2, 409);
                this.panels[77].setField(0, 0, "", ResourceLoader.getString(455), 20);
                this.panels[77].setItem(1, 0, ResourceLoader.getString(454), (Image[]) null, 504);
                this.panels[77].layout[0] = 1;
                this.panels[77].layout[1] = 5;
                this.panels[77].setSize(panelWidth, panelHeight);
            }
            if (DCLonely.online) {
                this.panels[19] = createPanel(405, 353, null, 2, 7);
                this.panels[100] = createPanel(513, 514, null, 1, 0);
                this.panels[101] = createPanel(405, 516, null, 1, 5);
                this.panels[102] = createPanel(485, 518, null, 2, 7);
                this.panels[103] = createPanel(485, 238, null, 1, 0);
            }
            this.panels[99] = new MenuPanel();
            this.panels[99].init(1, 1, 3);
            this.panels[99].setItem(0, 1, ResourceLoader.getString(235), (Image[]) null, 0);
            this.panels[99].setSize(panelWidth, panelHeight);
            this.panels[99].layout[0] = 15;
            this.panels[99].layout[1] = -1;
            if (DCLonely.showLink) {
                String sourceLink = ResourceLoader.messages[9];
                // A link value of "nolink" selects the text panel without the link and no spacing.
                if ((sourceLink != null) && (!sourceLink.equals("nolink"))) {
                    this.panels[72] = createPanel(211, 212, null, 20, 5);
                } else {
                    this.panels[72] = createPanel(211, 224, null, 0, 5);
                }
            }
            // Must follow panel building and precede the next lines, which read menuPanels.
            initMenus();
            // With no screen pending, the menu view at 1000 is opened and scrolling is reset.
            if (this.nextScreen == -1) {
                this.needsScrollInit = true;
                this.nextScreen = 1000;
            }
            this.menuIndex = 0;
            this.menuPanels[this.menuIndex].activate();
            // A multiplayer team also gets a full-screen overlay with the team name and size,
            // shown until isInMenu turns true.
            if (DCLonely.team.isMultiplayer()) {
                this.overlayPanel = new MenuPanel();
                this.overlayPanel.init(1, 1, 1);
                this.overlayPanel.setTitle(ResourceLoader.format(ResourceLoader.getString(468), new String[] { DCLonely.team.teamName, "" + DCLonely.team.size }));
                this.overlayPanel.setSize(((Displayable) ResourceLoader.instance).getWidth(), ((Displayable) ResourceLoader.instance).getHeight());
                this.overlayVisible = true;
                this.overlayTimer = 10000;
            }
        }
        return stage + 1;
    }

    /**
     * Builds the ordered command list and one title panel per command. Without link or extra menu
     * the order is 0, 3, 2, 5, 4, 6, 7; showLink puts 9 first and hasExtraMenu inserts 8 after 2.
     */
    private void initMenus()
    {
        byte[] tmp = new byte[14];
        int size = 0;
        if (DCLonely.showLink) {
            tmp[(size++)] = 9;
        }
        tmp[(size++)] = 0;
        tmp[(size++)] = 3;
        tmp[(size++)] = 2;
        if (DCLonely.hasExtraMenu) {
            tmp[(size++)] = 8;
        }
        tmp[(size++)] = 5;
        tmp[(size++)] = 4;
        tmp[(size++)] = 6;
        tmp[(size++)] = 7;
        // Copied into an exact-size array so its length is the number of visible entries.
        menuCommands = new byte[size];
        for (int i = 0; i < size; i++) {
            menuCommands[i] = tmp[i];
        }
        menuLabels = new String[14];
        menuLabels[0] = ResourceLoader.getString(323);
        menuLabels[2] = ResourceLoader.getString(325);
        menuLabels[3] = ResourceLoader.getString(326);
        menuLabels[4] = ResourceLoader.getString(327);
        menuLabels[7] = ResourceLoader.getString(328);
        menuLabels[6] = ResourceLoader.getString(381);
        menuLabels[5] = ResourceLoader.getString(225);
        if (DCLonely.hasExtraMenu) {
            menuLabels[8] = ResourceLoader.getString(210);
        }
        if (DCLonely.showLink) {
            menuLabels[9] = ResourceLoader.getString(211);
        }
        // Two thirds of the screen width; 240 gives 160.
        int maxWidth = ((Displayable) ResourceLoader.instance).getWidth() / 3 << 1;
        int dividerWidth;
        if (sprites[197] != null) {
            // Capped so two widths of sprite 197 still fit; without that sprite the panels use
            // fifteen sixteenths of the width, 225 for 240.
            dividerWidth = Math.min(maxWidth, ((Displayable) ResourceLoader.instance).getWidth() - (sprites[197].width() << 1));
        } else {
            dividerWidth = ((Displayable) ResourceLoader.instance).getWidth() - (((Displayable) ResourceLoader.instance).getWidth() >> 4);
        }
        this.menuPanels = new MenuPanel[menuCommands.length + 1];
        for (int i = 0; i < menuCommands.length; i++) {
            this.menuPanels[i] = new MenuPanel();
            this.menuPanels[i].init(2, 1, 1);
            this.menuPanels[i].setTitle(this.menuLabels[menuCommands[i]]);
            this.menuPanels[i].setSize(dividerWidth, 100);
        }
        // Starting at scrollLimit means the menu begins hidden and slides up on screens at or
        // above 1000.
        scrollLimit = 2 * this.menuPanels[0].totalHeight;
        this.scrollOffset = scrollLimit;
    }

    /**
     * Moves a slot from state 0 to 1 only; out-of-range slots and repeated calls change nothing.
     */
    private void markSpriteUsed(int slot) {
        if ((slot > 0) && (slot < 214) &&
                (this.spriteFlags[slot] == 0)) {
            this.spriteFlags[slot] = 1;
        }
    }

    /**
     * Selects a main-menu entry, by command code when getIndex is false or by position when true,
     * and opens the menu state 1001. An unknown code leaves menuIndex unchanged.
     */
    final void selectMenuItem(int part, boolean getIndex)
    {
        nextScreen = 1001;

        // The first call stores today's day number so no notice shows.
        if (DCLonely.progress.lastDay == 0) {
            DCLonely.progress.lastDay = currentDay();
        }

        // Shows a notice when the day has changed since the last visit.
        if (DCLonely.progress.lastDay != currentDay()) {
            // Days passed since the stored day; the timer lookup returns a string id for that
            // count, or -1 for no notice.
            int needed = currentDay() - DCLonely.progress.lastDay;
            int idx = Painter.timer.findIndex(needed);
            if (idx != -1) {
                String txt = ResourceLoader.getString(467);
                String buf = ResourceLoader.format(txt, new String[]{ResourceLoader.getString(idx)});
                panels[67].setItem(0, 1, buf, (Image[]) null, 0);
                panels[67].setSize(panelWidth, panelHeight);
                nextScreen = 67;
                // Storing today makes the notice appear once per change of day.
                DCLonely.progress.lastDay = currentDay();
            }
        }

        if (!getIndex) {
            for (int i = 0; i < menuCommands.length; i++) {
                if (part == menuCommands[i]) {
                    this.menuIndex = i;
                    break;
                }
            }
        } else {
            this.menuIndex = part;
        }
        menuPanels[this.menuIndex].activate();
    }

    /**
     * Screens 11 to 15 are the five level-group panels.
     */
    public static boolean isCharacterSlot(int screen)
    {
        return ((screen >= 11) && (screen <= 15));
    }

    /**
     * Maps the command at menuIndex to the next screen; commands 1 to 4 send an unregistered
     * player to panel 35 first.
     */
    final void handleMenuChoice()
    {
        this.needsRedraw = false;
        int option = this.menuIndex;
        switch (menuCommands[option])
        {
        case 0:
            nextScreen = 1001;
            this.pendingMenu = 1;
            break;
        case 1:
        case 2:
            if (!DCLonely.progress.isRegistered())
            {
                nextScreen = 35;
                break;
            }

            DCLonely.progress.reset();
            nextScreen = 11;
            break;
        case 3:
            if (!DCLonely.progress.isRegistered())
            {
                nextScreen = 35;
                break;
            }

            // Checks run in this order, so registration and the extra-menu and online test win
            // over mode, purchase and team state.
            if ((!DCLonely.hasExtraMenu) && (!DCLonely.online))
            {
                nextScreen = 71;
                break;
            }

            if (DCLonely.mode == 1)
            {
                nextScreen = 70;
                break;
            }

            // The purchase screen replaces the normal target once and clears the flag.
            if (pendingPurchase)
            {
                nextScreen = 76;
                pendingPurchase = false;
                break;
            }

            if (!DCLonely.team.isMultiplayer())
            {
                nextScreen = 40;
                break;
            }

            nextScreen = 70;
            break;
        case 4:
            if (!DCLonely.progress.isRegistered())
            {
                nextScreen = 35;
                break;
            }
            if ((DCLonely.online) && (DCLonely.mode != 1))
            {
                nextScreen = 85;
                break;
            }
            nextScreen = 47;
            break;
        case 5:
            nextScreen = 78;
            break;
        case 6:
            nextScreen = 75;
            break;
        case 7:
            nextScreen = 17;
            break;
        // Command 8 reselects its own menu entry, which also sets nextScreen to 1001, then sets
        // pendingMenu to 3.
        case 8:
            selectMenuItem(8, false);
            this.pendingMenu = 3;
            break;
        case 9:
            nextScreen = 72;
            break;
        default:
            break;
        }
    }

    /**
     * Unregistered players go to panel 35, single-player teams to panel 39, others ask for screen
     * 12 through requestScreen and its checks.
     */
    final void handleStartAction()
    {
        if (!DCLonely.progress.isRegistered())
        {
            nextScreen = 35;
            return;
        }

        if (!DCLonely.team.isMultiplayer())
        {
            nextScreen = 39;
            return;
        }

        requestScreen(12);
    }

    /**
     * Draws one frame for screenId; it returns at once while a screen switch is pending.
     */
    public final void renderFrame(Graphics g)
    {
        if (nextScreen != -1) {
            return;
        }
        if (screenId >= 1000) {
            drawBackground(g);
            // Screens 1003 to 1005 show only the background.
            if ((screenId != 1003) && (screenId != 1004) && (screenId != 1005)) {
                drawSlidingMenu(g);
            }
        } else if (isMenuScreen(screenId)) {
            drawBackground(g);
            int width = panels[screenId].width;
            int height = panels[screenId].height;
            int panelX = ((Displayable) ResourceLoader.instance).getWidth() - width >> 1;
            // Menu screens sit 10 pixels from the top, centred.
            drawPanelFrame(g, panelX, 10, width, height, 4);
            panels[screenId].draw(g, panelX, 10);
        } else if ((isCharacterSlot(screenId)) || (screenId == 16)) {
            int width = panels[screenId].width;
            int height = panels[screenId].height;
            int panelX = ((Displayable) ResourceLoader.instance).getWidth() - width >> 1;
            // The character panel's bottom edge sits 5 pixels above the soft keys.
            int panelY = ((Displayable) ResourceLoader.instance).getHeight() - ResourceLoader.getSoftKeyHeight() -
                    height - 5;
            if (shakeAmount != 0) {
                // The panel shrinks by shakeAmount (never below 5) with its bottom edge fixed:
                // height 100 and shake 30 give height 70 and move panelY down 30.
                panelY += height - (height = Math.max(height - shakeAmount, 5));
                width = Math.max(width - shakeAmount, 5);
            }
            boolean drawStats = (screenId >= 11) && (screenId <= 15);
            int footerX = ((Displayable) ResourceLoader.instance).getWidth() / 5 - shakeAmount;
            // The sum is shifted as a whole; 320 - 20 + 2 × 10 rows = 320, so footerY is 80.
            int footerY = ((Displayable) ResourceLoader.instance).getHeight() - ResourceLoader.getSoftKeyHeight() +
                    (DCLonely.progress.rowCount() << 1) >> 2;
            int fillY = footerY - footerHeight - 5;
            // The background and box are repainted only on the first shaking frame;
            // backgroundDrawn stays false until the shake ends.
            if ((shakeAmount > 0) && (backgroundDrawn)) {
                drawBackground(g);
                int boxX = ((Displayable) ResourceLoader.instance).getWidth() - panelWidth >> 1;
                int boxY = ((Displayable) ResourceLoader.instance).getHeight() - panelHeight >> 1;
                MenuPanel.drawBox(g, boxX, boxY, panelWidth, panelHeight, 10397814, 12632627, 4);
                Painter.paintFrame(g, boxX, boxY, panelWidth, panelHeight, 0);
                backgroundDrawn = false;
            }
            if ((shakeAmount <= 0) && (!backgroundDrawn)) {
                backgroundDrawn = true;
            }
            // The full-screen box loses twice the shake amount in height.
            MenuPanel.drawBox(g, 0, 0, ((Displayable) ResourceLoader.instance).getWidth(), ((Displayable) ResourceLoader.instance).getHeight() - (shakeAmount << 1),
                    12285730, 10699793, 4);
            g.setColor(196, 119, 35);
            g.fillRect(0, footerY - footerHeight, ((Displayable) ResourceLoader.instance).getWidth(), 3);
            g.fillRect(0, fillY, ((Displayable) ResourceLoader.instance).getWidth(), footerHeight - 5);
            if ((drawStats) || (screenId == 16)) {
                sprites[1].draw(g, footerX, footerY);
                DCLonely.progress.draw(g, footerX, footerY, false);
            }
            // Group screens show group letter frame screenId - 11 at the panel's top right, with
            // sprites 197 and 198 beside it.
            if ((screenId >= 11) && (screenId <= 15)) {
                int letterSet = screenId - 11;
                int rightX = panelX + width;
                sprites[190].setFrame(letterSet);
                sprites[190].draw(g, rightX, panelY - 3);
                int nextX = rightX - sprites[190].pivotX();
                int letterY = panelY - 3 - sprites[190].pivotY() + (sprites[190].height() >> 1);
                sprites[197].draw(g, nextX, letterY);
                nextX += sprites[190].width();
                sprites[198].draw(g, nextX, letterY);
            }
            if (slideDirection == -1) {
                // Sliding with -1, the back panel comes from the left and the current panel moves
                // right by slideDistance; 1 mirrors this.
                drawPanelFrame(g, panelX - (((Displayable) ResourceLoader.instance).getWidth() - panelX - slideDistance), panelY, width, height, 0);
                panels[backPanelIndex].draw(g, panelX - (((Displayable) ResourceLoader.instance).getWidth() - panelX - slideDistance), panelY);
                drawPanelFrame(g, panelX + slideDistance, panelY, width, height, 0);
                panels[screenId].draw(g, panelX + slideDistance, panelY);
            } else if (slideDirection == 1) {
                drawPanelFrame(g, panelX + (((Displayable) ResourceLoader.instance).getWidth() - panelX - slideDistance), panelY, width, height, 0);
                panels[backPanelIndex].draw(g, panelX + (((Displayable) ResourceLoader.instance).getWidth() - panelX - slideDistance), panelY);
                drawPanelFrame(g, panelX - slideDistance, panelY, width, height, 0);
                panels[screenId].draw(g, panelX - slideDistance, panelY);
            } else {
                drawPanelFrame(g, panelX, panelY, width, height, 0);
                // Contents are drawn only when the panel is not shrunk.
                if (shakeAmount == 0) {
                    panels[screenId].draw(g, panelX, panelY);
                }
            }
        } else {
            // The background is redrawn only when marked dirty, which drawSlidingMenu does while
            // it runs.
            if (DCLonely.dirty) {
                DCLonely.dirty = false;
                drawBackground(g);
            }
            // The sliding menu keeps drawing until it is fully hidden.
            if (scrollOffset < scrollLimit) {
                drawSlidingMenu(g);
            }
            int width = panels[screenId].width;
            int height = panels[screenId].height;
            int panelX = (((Displayable) ResourceLoader.instance).getWidth() - width) >> 1;
            int panelY = (((Displayable) ResourceLoader.instance).getHeight() - height) >> 1;
            // Shrinks around the centre: a 200 by 100 panel with shake 40 on 240 by 320 gives
            // panelY 110 + 50 - 30 = 130, height 60, width 160 and panelX 120 - 80 = 40.
            if (shakeAmount != 0) {
                panelX = ((Displayable) ResourceLoader.instance).getWidth() >> 1;
                panelY += height >> 1;
                panelY -= (height = Math.max(height - shakeAmount, 5)) >> 1;
                panelX -= (width = Math.max(width - shakeAmount, 5)) >> 1;
            }
            drawPanelFrame(g, panelX, panelY, width, height, 0);
            if (shakeAmount == 0) {
                panels[screenId].draw(g, panelX, panelY);
            }
        }
        // The overlay is drawn last and ends the frame, so the attention badge is not drawn under
        // it.
        if (isOverlayActive()) {
            Painter.paintFrame(g, 0, 0, ((Displayable) ResourceLoader.instance).getWidth(), overlayPanel.totalHeight, 0);
            overlayPanel.draw(g, 0, 0);
            return;
        }

        if (DCLonely.team.needsAttention(false)) {
            sprites[205].draw(g, sprites[205].pivotX(), sprites[205].pivotY());
        }
    }

    public final boolean isOverlayActive()
    {
        // Shown only on screens at or above 1000.
        return (overlayVisible) && (!isInMenu());
    }

    static boolean isMenuScreen(int screen)
    {
        return ((screen >= 0) && (screen <= 8));
    }

    /**
     * Render the background, including sprites for players.
     */
    public final void drawBackground(Graphics g)
    {
        // Centres layer 0 on the screen and applies its offset; all layers and players use this
        // origin.
        int initialX = (((Displayable) ResourceLoader.instance).getWidth() - backgroundSprites[0].width() >> 1) - backgroundSprites[0].offsetX;
        int initialY = (((Displayable) ResourceLoader.instance).getHeight() - backgroundSprites[0].height() >> 1) - backgroundSprites[0].offsetY;

        // The screen is filled first when layer 0 does not cover it.
        if ((backgroundSprites[0].width() < ((Displayable) ResourceLoader.instance).getWidth()) || (backgroundSprites[0].height() < ((Displayable) ResourceLoader.instance).getHeight()) || (initialY + backgroundSprites[0].height() + backgroundSprites[0].offsetY < ((Displayable) ResourceLoader.instance).getHeight())) {
            MenuPanel.drawBox(g, 0, 0, ((Displayable) ResourceLoader.instance).getWidth(), ((Displayable) ResourceLoader.instance).getHeight(), 12285730,
                    10699793, 4);
        }
        for (int i = 0; i < backgroundSprites.length; i++) {
            if (backgroundSprites[i] != null) {
                backgroundSprites[i].draw(g, initialX, initialY);
            }
        }
        // Map station for each of up to four players; players 2 and 3 are drawn mirrored.
        int[] playerSpriteStationIds = { 8, 4, 7, 9 };
        for (int i = 0; (i < DCLonely.team.playerCount) && (i < 4); i++) {
            GameProgress p = DCLonely.team.players[i];
            if (p != null) {
                boolean mirrored = i >= 2;
                int station = playerSpriteStationIds[i];
                // Reads the player's position for this station from the map data.
                if (station != -1) {
                    // mapData starts with a table of two-byte big-endian offsets indexed by
                    // station; station 8 reads bytes 16 and 17.
                    int pos = station << 1;
                    int entry = mapData[pos++] << 8 | mapData[pos] & 0xff;
                    // A record whose first byte is 0 holds x and y as signed 16-bit big-endian
                    // values; any other record leaves the position at 0.
                    if (mapData[entry++] == 0) {
                        p.positionX = (short) (mapData[entry++] << 8 | mapData[entry++] & 0xff);
                        p.positionY = (short) (mapData[entry++] << 8 | mapData[entry] & 0xff);
                    }
                }
                p.draw(g, initialX, initialY, mirrored);
                // The position is set only for this draw and cleared afterwards.
                p.positionX = 0;
                p.positionY = 0;
            }
        }
        backgroundSprites[25].draw(g, initialX, initialY);
    }

    /**
     * Frame fill depends on screenId: a box for menu screens 0 to 8, a flat fill below 72, another
     * box above; the border style is then painted over it.
     */
    private void drawPanelFrame(Graphics g, int x, int y, int width, int height, int style)
    {
        if (isMenuScreen(screenId)) {
            MenuPanel.drawBox(g, x, y, width, height, 16043373, 16051417, 4);
        } else if (screenId < 72) {
            g.setColor(11712334);
            g.fillRect(x, y, width, height);
        } else {
            MenuPanel.drawBox(g, x, y, width, height, 10397814, 12632627, 4);
        }
        Painter.paintFrame(g, x, y, width, height, style);
    }

    /**
     * Returns without drawing when the keyTable[9] check fails. Otherwise it marks the background
     * dirty, moves scrollOffset 10 pixels toward 0 on screens at or above 1000 or toward
     * scrollLimit below, and draws the current menu panel above the bottom with arrow sprites 196
     * and 195 above and below it.
     */
    private void drawSlidingMenu(Graphics g)
    {
        if (expectedHashC != hashString(keyTable[9]) - elapsedFrames) {
            return;
        }
        DCLonely.dirty = true;
        if (screenId >= 1000) {
            if (scrollOffset > 0) {
                scrollOffset -= 10;
            }
        } else if (scrollOffset < scrollLimit) {
            scrollOffset += 10;
        }
        int width = menuPanels[menuIndex].width;
        int height = menuPanels[menuIndex].totalHeight;
        int x = (((Displayable) ResourceLoader.instance).getWidth() - width >> 1);
        // The panel's bottom sits 20 pixels above the screen bottom when scrollOffset is 0 and
        // moves down as it grows.
        int y = ((Displayable) ResourceLoader.instance).getHeight() - 20 - height + scrollOffset;
        Painter.paintFrame(g, x, y, width, menuPanels[menuIndex].totalHeight, 0);
        menuPanels[menuIndex].draw(g, x, y);
        sprites[196].draw(g, x + (width >> 1), y - 2);
        sprites[195].draw(g, x + (width >> 1), y + height + 2);
    }

    public final boolean isInMenu()
    {
        // True for every screen below 1000, panel screens included.
        return screenId < 1000;
    }

    public static void showTipMessage()
    {
        // Picks one of three notices; a negative value from nextRandom gives a negative remainder,
        // which matches no case, so no notice shows.
        switch (Painter.nextRandom() % 3) {
        case 0:
            ResourceLoader.showNotice(65592, -1);
            break;
        case 1:
            ResourceLoader.showNotice(65593, -1);
            break;
        case 2:
            ResourceLoader.showNotice(65594, -1);
            break;
        default:
            break;
        }
    }

    private static int currentDay()
    {
        // Whole days from getClock; before the intro ends getClock returns 0, so this is day 0.
        return (int) (getClock() / 86400000L);
    }

    /**
     * Builds panel 91 from ids, which maps "0" to count-1 to keys of table; each entry is a
     * Hashtable whose "tl" value becomes a row leading to 512.
     */
    public final void buildScorePanel(Hashtable table, Hashtable ids)
    {
        int count = ids.size();
        this.panels[91] = new MenuPanel();
        this.panels[91].init(0, count, 0);
        this.panels[91].setTitle(ResourceLoader.getString(448));
        for (int i = 0; i < count; i++) {
            Hashtable t2 = (Hashtable) table.get(ids.get("" + i));
            this.panels[91].setItem(i, 0, (String) t2.get("tl"), (Image[]) null, 512);
        }
        this.panels[91].layout[0] = 0;
        this.panels[91].layout[1] = 5;
        this.panels[91].setSize(panelWidth, panelHeight);
    }

    /**
     * Builds panel 92 from the entry at key: "td" is a string matrix with column names in row 0,
     * and "tl" is the title. The rank column gets ". ", the second-to-last ": ", the last nothing,
     * so ["3","Ann","120"] becomes "3. Ann: 120".
     */
    public final void buildTablePanel(Hashtable table, String key)
    {
        Hashtable data = (Hashtable) table.get(key);
        String[][] rows = (String[][]) data.get("td");
        this.panels[92] = new MenuPanel();
        // One spare row beyond the data rows leaves room for the single "..." row.
        this.panels[92].init(1, rows.length + 1, 0);
        this.panels[92].setTitle((String) data.get("tl"));
        int rankIndex = -1;
        for (int i = 0; i < rows[0].length; i++) {
            if (rows[0][i].equals("rank")) {
                rankIndex = i;
                break;
            }
        }
        int idx = 0;
        int prevRank = 1;
        boolean skipped = false;
        for (int r = 1; r < rows.length; r++) {
            String row = "";
            for (int i = 0; i < rows[r].length; i++) {
                if (i == rankIndex) {
                    row = row + rows[r][i] + ". ";
                } else if (i == rows[r].length - 2) {
                    row = row + rows[r][i] + ": ";
                } else if (i == rows[r].length - 1) {
                    row = row + rows[r][i];
                } else {
                    row = row + rows[r][i] + " ";
                }
            }
            // Inserts "..." once where the ranks stop being consecutive.
            if (rankIndex > -1) {
                // Only the first gap in ranks inserts "..."; ranks 1, 2, 3, 10 put it before 10.
                // Starting from 1, a first rank above 2 also counts as a gap. Rank values must
                // parse as integers.
                if (!skipped) {
                    int currentRank = Integer.parseInt(rows[r][rankIndex]);
                    if (currentRank > prevRank + 1) {
                        this.panels[92].setItem(idx++, 1, "...", (Image[]) null, 0);
                        skipped = true;
                    }
                    prevRank = currentRank;
                }
            }
            this.panels[92].setItem(idx++, 1, row, (Image[]) null, 0);
        }
        this.panels[92].layout[1] = 5;
        this.panels[92].setSize(panelWidth, panelHeight);
    }

    /**
     * Builds the player statistics panel.
     */
    public final void buildStatsPanel()
    {
        panels[82] = new MenuPanel();
        panels[82].init(1, 5, 0);
        panels[82].setTitle(ResourceLoader.getString(484));
        String playerTag = ResourceLoader.format(ResourceLoader.getString(486), new String[] { DCLonely.progress.name });
        this.panels[82].setItem(0, 1, playerTag, (Image[]) null, 0);
        String playerName;
        // Names shorter than four characters are replaced by string 501.
        if (DCLonely.nameInput.length() < 4) {
            playerName = ResourceLoader.format(ResourceLoader.getString(487), new String[] { ResourceLoader.getString(501) });
        } else {
            playerName = ResourceLoader.format(ResourceLoader.getString(487), new String[] { "" + DCLonely.nameInput });
        }
        this.panels[82].setItem(1, 1, playerName, (Image[]) null, 0);
        String wins = ResourceLoader.format(ResourceLoader.getString(488), new String[] { "" + DCLonely.progress.getWins() });
        this.panels[82].setItem(2, 1, wins, (Image[]) null, 0);
        String losses = ResourceLoader.format(ResourceLoader.getString(489), new String[] { "" + DCLonely.progress.getLosses() });
        this.panels[82].setItem(3, 1, losses, (Image[]) null, 0);
        // Tiers 0 to 3 pick the closing line and spacing; other values leave row 4 empty.
        switch (DCLonely.rankTier) {
        case 0:
            this.panels[82].setItem(4, 1, "\\n" + ResourceLoader.getString(490), (Image[]) null, 0);
            this.panels[82].layout[0] = 30;
            break;
        case 1:
        case 2:
            this.panels[82].setItem(4, 1, "\\n" + ResourceLoader.getString(491), (Image[]) null, 0);
            this.panels[82].layout[0] = 12;
            break;
        case 3:
            this.panels[82].setItem(4, 1, "\\n" + ResourceLoader.getString(492), (Image[]) null, 0);
            break;
        default:
            break;
        }
        this.panels[82].layout[1] = 5;
        this.panels[82].setSize(panelWidth, panelHeight);
    }

    /**
     * Sets the name, marks progress unsaved and rebuilds the group panels, then continues as a
     * start action when menuIndex is 4 or as a menu choice otherwise; menuIndex is a position, not
     * a command code.
     */
    final void setPlayerName(String tag)
    {
        DCLonely.progress.saved = false;
        DCLonely.progress.name = tag;
        buildLevelPanels();
        if (this.menuIndex == 4) {
            handleStartAction();
        } else {
            handleMenuChoice();
        }
    }

    final void requestScreen(int target)
    {
        // Does nothing when the keyTable[1] check fails.
        if (expectedHashA != hashString(keyTable[1]) - elapsedFrames) {
            return;
        }

        // While locked, any target but 5 saves the current screen and opens panel 101 instead.
        if ((DCLonely.locked) && (target != 5)) {
            this.savedScreen = screenId;
            nextScreen = 101;
            return;
        }
        this.pendingMenu = target;
    }

    /**
     * RC4 key schedule over the given key, which must not be empty; here it is the 20-byte digest.
     * Signed bytes still sum correctly because the & 0xFF applies to the whole sum.
     */
    private void initCipher(byte[] key)
    {
        int i;
        for (i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++)
        {
            j = j + rc4State[i] + key[(i % key.length)] & 0xFF;

            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }
        keyIndexI = 0;
        keyIndexJ = 0;
    }

    /**
     * Hashes the string's bytes from last to first, starting at 147 and doing hash × 147 XOR byte;
     * "A" gives 147 × 147 = 21609, XOR 65 = 21544. Bytes are signed, so values above 127 also flip
     * high bits. getBytes uses the platform's default encoding.
     */
    static final int hashString(String str)
    {
        byte[] data = str.getBytes();
        int hash = 147;
        try
        {
            int i = data.length;
            while (i > 0)
            {
                i--;
                hash = hash * 147 ^ data[i];
            }
            return hash;
        }
        catch (Exception ex)
        {
            return hash;
        }
    }

    /**
     * Current system time in milliseconds, or 0 until the intro has finished.
     */
    public static long getClock()
    {
        if (launchCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Subtracts 1 from each char and XORs it with its position; "bcd" becomes "aca". It is its own
     * reverse only with the steps swapped, so it is applied once per string.
     */
    private static String decodeString(String src)
    {
        char[] data = new char[src.length()];
        src.getChars(0, src.length(), data, 0);
        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = (char) ((data[i] - '\001') ^ pos++);
        }
        return new String(data);
    }

    /**
     * XORs len bytes with the RC4 keystream, continuing from the saved indexes; the same call
     * encrypts or decrypts.
     */
    private void rc4Crypt(byte[] input, int inputOff, byte[] output, int outputOff, int len)
    {
        int i = keyIndexI;
        int j = keyIndexJ;

        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xFF;
            j = j + rc4State[i] & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            output[(outputOff + k)] = ((byte) (input[(inputOff + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
        }
        keyIndexI = i;
        keyIndexJ = j;
    }

    /**
     * Loads the standard SHA-1 starting words and new buffers; required before each hash because
     * finishDigest drops the buffers.
     */
    private final void resetDigest()
    {
        digestWord0 = 1732584193;
        digestWord1 = -271733879;
        digestWord2 = -1732584194;
        digestWord3 = 271733878;
        digestWord4 = 0;
        digestBitCount = 0L;
        digestBufferLen = 0;
        digestWord4 = -1009589776;

        digestBuffer = new byte[64];
        digestWords = new int[80];
    }

    /**
     * Writes val big-endian into four bytes.
     */
    private static void writeInt(byte[] data, int offset, int val)
    {
        data[(offset + 0)] = ((byte) (val >> 24));
        data[(offset + 1)] = ((byte) (val >>> 16));
        data[(offset + 2)] = ((byte) (val >>> 8));
        data[(offset + 3)] = ((byte) val);
    }

    /**
     * SHA-1 compression of one 64-byte block at offset: 16 big-endian words are expanded to 80,
     * four rounds of 20 steps mix them with the chaining words, and the results are added back.
     */
    private void processDigestBlock(byte[] block, int offset)
    {
        int[] w = digestWords;

        for (int i = 0; i < 16; i++) {
            w[i] = ((block[(offset + 0)] << 24) | ((block[(offset + 1)] & 0xFF) << 16) | ((block[(offset + 2)] & 0xFF) << 8) | block[(offset + 3)] & 0xFF);

            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int tmp = w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)];

            w[i] = (tmp << 1 | tmp >>> 31);
        }
        int a = digestWord0;
        int b = digestWord1;
        int c = digestWord2;
        int d = digestWord3;
        int e = digestWord4;

        int i;
        for (i = 0; i < 20; i++) {
            int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;

            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 40; i++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;

            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 60; i++) {
            int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] + -1894007588;

            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 80; i++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + -899497514;

            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = tmp;
        }
        digestWord0 += a;
        digestWord1 += b;
        digestWord2 += c;
        digestWord3 += d;
        digestWord4 += e;

        digestBitCount += 512L;
    }

    /**
     * Pads with 0x80, zeros to byte 56 (using an extra block if past 56) and the 64-bit bit
     * length, then outputs 20 bytes; 23 bytes of input give 184 bits. Later calls skip padding and
     * return the same words.
     */
    private final byte[] finishDigest()
    {
        byte[] messageDigest = new byte[20];

        if (digestBuffer != null) {
            int bufLen = digestBufferLen;
            long totalBits = digestBitCount + (bufLen << 3);

            digestBuffer[(bufLen++)] = Byte.MIN_VALUE;
            if (bufLen > 56) {
                while (bufLen < 64)
                    digestBuffer[(bufLen++)] = 0;
                processDigestBlock(digestBuffer, 0);
                bufLen = 0;
            }
            while (bufLen < 56) {
                digestBuffer[(bufLen++)] = 0;
            }
            writeInt(digestBuffer, 56, (int)(totalBits >> 32));
            writeInt(digestBuffer, 60, (int)totalBits);

            processDigestBlock(digestBuffer, 0);
            digestBuffer = null;
            digestWords = null;
        }
        writeInt(messageDigest, 0, digestWord0);
        writeInt(messageDigest, 4, digestWord1);
        writeInt(messageDigest, 8, digestWord2);
        writeInt(messageDigest, 12, digestWord3);
        writeInt(messageDigest, 16, digestWord4);
        return messageDigest;
    }

    /**
     * Tops up a partial buffer first, hashes full blocks straight from data, then buffers the
     * tail; input that does not fill the buffer is simply appended.
     */
    private void updateDigest(byte[] data, int offset, int len) {
        int readOff = offset;
        int readLen = len;

        if (digestBufferLen > 0) {
            int charsToRead = 64 - digestBufferLen;
            if (readLen >= charsToRead) {
                System.arraycopy(data, readOff, digestBuffer, digestBufferLen, charsToRead);

                processDigestBlock(digestBuffer, 0);
                digestBufferLen = 0;
                readOff += charsToRead;
                readLen -= charsToRead;
            }
        }
        while (readLen >= 64) {
            processDigestBlock(data, readOff);
            readOff += 64;
            readLen -= 64;
        }
        System.arraycopy(data, readOff, digestBuffer, digestBufferLen, readLen);
        digestBufferLen += readLen;
    }

    private static int readIntBigEndian(byte[] data, int off)
    {
        return (data[(off + 0)] & 0xFF) << 24 | (data[(off + 1)] & 0xFF) << 16 | (data[(off + 2)] & 0xFF) << 8 | data[(off + 3)] & 0xFF;
    }

    /**
     * Decrypts and verifies encryptedBlob; returns the payload or null on failure.
     */
    private byte[] loadBlob()
    {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("gf5g81c@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("8:hh62d5").getBytes(), 0, key, 8, 8);

            byte[] in = encryptedBlob;
            int inLen = in.length;
            if ((inLen >= 36) && (in[0] == blobVersion))
            {
                resetDigest();
                updateDigest(in, 1, 7);
                updateDigest(key, 0, key.length);
                initCipher(finishDigest());

                byte[] out = new byte[inLen - 8];
                rc4Crypt(in, 8, out, 0, inLen - 8);

                resetDigest();
                updateDigest(in, 0, 8);
                // inLen - 28 is the plaintext length minus the 20 digest bytes: 2166 for 2194.
                updateDigest(out, 0, inLen - 28);
                byte[] digest = finishDigest();
                for (int j = 0; j < 20; j++) {
                    if (digest[j] != out[(inLen - 28 + j)]) {
                        throw new IllegalArgumentException();
                    }
                }
                int size = readIntBigEndian(out, 0);
                int marker = readIntBigEndian(out, 4);

                // The array is sized from the header but filled with inLen - 36 bytes; a smaller
                // size makes the copy throw and null return, a larger one leaves zeros at the end.
                byte[] blob = new byte[size];
                // A marker other than -1 is rejected.
                if (marker == -1) {
                    System.arraycopy(out, 8, blob, 0, inLen - 36);
                    return blob;
                }
                throw new IllegalArgumentException();
            }
            throw new IllegalArgumentException();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces encryptedBlob with the payload, turns its first 80 bytes into twenty decimal
     * strings, builds the intro image from the rest and drops the blob. A null payload or bad
     * image throws and ends the MIDlet.
     */
    private void loadResources()
    {
        try {
            encryptedBlob = loadBlob();
            int offset = 0;
            for (int i = 0; i < keyTable.length; i++) {
                keyTable[i] = "" + ((encryptedBlob[offset] & 0xFF) << 24 | (encryptedBlob[(offset + 1)] & 0xFF) << 16 | (encryptedBlob[(offset + 2)] & 0xFF) << 8 | encryptedBlob[(offset + 3)] & 0xFF);
                offset += 4;
            }
            introImage = Image.createImage(encryptedBlob, 80, encryptedBlob.length - 80);
            encryptedBlob = null;
            if (introImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            encryptedBlob = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Intro setup: 64 ms frames for 2048 nominal milliseconds; the resources load before the
     * canvas is shown.
     */
    public GameCanvas(MIDlet owner)
    {
        frameDelay = 64;
        frameLimit = 2048L;
        elapsedFrames = 0L;
        midlet = owner;
        this.loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Repaints and paints synchronously each frame; frames count only while the canvas is shown,
     * each adding frameDelay, so a hidden canvas holds the intro.
     */
    public final void run()
    {
        while (elapsedFrames < frameLimit) {
            if (isShown())
            {
                long before = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - before);
                // Sleeps the rest of the frame time; both paths add the same nominal amount.
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    }
                    catch (Exception ex)
                    {
                    }
                    elapsedFrames += frameDelay;
                    continue;
                }
                elapsedFrames += frameDelay;
            }
        }
        // Ends the intro: getClock starts returning real time and paint stops drawing.
        launchCount++;
        try
        {
            // Hands the display over to the game once the intro is done.
            DCLonely game = (DCLonely) midlet;
            // The MIDlet must be a DCLonely; any exception here is caught and the game is not
            // started.
            Globals.game = game;
            if (ResourceLoader.instance == null) {
                ResourceLoader.instance = new ResourceLoader();
            }
            ResourceLoader.game = game;
            ((Canvas) ResourceLoader.instance).setFullScreenMode(true);
            ResourceLoader.ready = false;
            Display.getDisplay(Globals.game).setCurrent(ResourceLoader.instance);
            // startState is reset before startGame runs.
            game.startState = -1;
            ((DCLonely) midlet).startGame();
        }
        catch (Exception ex) {
        }
    }

    /**
     * During the intro it decodes one keyTable entry per frame and draws the intro image centred
     * on black; 32 frames cover all 20 entries before any hash check.
     */
    public final void paint(Graphics g)
    {
        if (launchCount < 1) {
            if (introCharIndex < 20)
            {
                keyTable[introCharIndex] = decodeString(keyTable[introCharIndex]);
                introCharIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (introImage != null) {
                // Anchor 3 is HCENTER | VCENTER.
                g.drawImage(introImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when keyTable[3] fails its check; fillPanelInfo then leaves out the sound row.
     */
    public static boolean isKeyMismatchA()
    {
        return expectedHashB != hashString(keyTable[3]) - elapsedFrames;
    }

    /**
     * True when keyTable[11] fails its check against expectedHashD.
     */
    public static boolean isKeyMismatchB()
    {
        return expectedHashD != hashString(keyTable[11]) - elapsedFrames;
    }
}
