/*
 * Drives the trial-limit dialogs. The constructor reads limits from Strings._configValues, counts
 * launches in a persisted one-byte record "pc", and picks the starting screen. processScreen
 * builds three dialogs on demand, shows the one selected by _screen, and turns soft-key results
 * into return codes, opening _url or destroying the app where needed. handleEvent switches screens
 * between calls. Everything is inert when config value 9 is absent, because _enabled is then
 * false.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable
{
    /**
     * Indexes _dialogs: 0 normally, 1 once launches exceed the limit, and 2 after handleEvent(4).
     */
    int _screen;
    Dialog _dlg;
    private Dialog[] _dialogs;
    private String _url;
    int _currTime;
    /**
     * Holds config value 10 multiplied by 1000.
     */
    int _duration;
    boolean _quit;
    private int _launches;
    private int _maxLaunches;
    private boolean _hasUrl;
    boolean _enabled;
    private Image[] _logos;
    
    public TrialScreen() {
        this._screen = 0;
        this._url = Strings._configValues[9];
        // The URL value doubles as the on switch; the literal "nolink" keeps the screens but drops
        // the URL soft key.
        this._enabled = (this._url != null);
        this._hasUrl = !"nolink".equals(this._url);
        final String s;
        if ((s = Strings._configValues[10]) != null) {
            this._duration = Integer.parseInt(s) * 1000;
        }
        final String s2;
        if ((s2 = Strings._configValues[11]) != null) {
            this._maxLaunches = Integer.parseInt(s2);
            // A limit of 0 turns launch counting off, and _launches stays 0.
            if (this._maxLaunches != 0) {
                byte[] bytes;
                // The count is kept in a single signed byte, so its range is -128 to 127. With no
                // stored record, counting starts from 0, so the first launch stores 1.
                if ((bytes = Strings.loadBytes("pc")) != null) {
                    this._launches = bytes[0];
                }
                else {
                    bytes = new byte[1];
                }
                bytes[0] = (byte)++this._launches;
                Strings.saveBytes("pc", bytes);
                // Exceeding the limit, not reaching it, selects screen 1; with a limit of 3, the
                // fourth launch is the first to get it.
                if (this._launches > this._maxLaunches) {
                    this._screen = 1;
                }
            }
        }
    }
    
    /**
     * Returns true when the event was handled here. Event 2 restores the start screen from the
     * launch count, and event 4 selects screen 2 and clears _quit.
     */
    public final boolean handleEvent(final int screen) {
        if (!this._enabled) {
            return false;
        }
        if (screen == 2) {
            if (this._launches > this._maxLaunches) {
                this._screen = 1;
            }
            else {
                this._screen = 0;
            }
            return true;
        }
        if (screen == 4) {
            this._quit = false;
            this._screen = 2;
            return true;
        }
        return false;
    }
    
    /**
     * Called repeatedly with key input n. Returns 0 while the dialog stays up, 4 after soft key 1
     * or 5 (also setting _quit), and 3 after soft key 24 or 6, which then destroys the app.
     * Returns 2 at once when disabled.
     */
    public final int processScreen(final int n) {
        if (!this._enabled) {
            return 2;
        }
        int n2 = 0;
        boolean b = false;
        // The dialogs are built once and rebuilt after a result clears them, so text and soft keys
        // reflect the current launch count.
        if (this._dialogs == null) {
            final Image[] logos = { Strings.getImage(65565) };
            this._logos = logos;
            String s = Strings.getString(586);
            String string;
            if (this._maxLaunches > 0) {
                // Remaining launches count the current one. For example, with a limit of 5 and 2
                // launches so far, the text shows 5 − 2 + 1 = 4.
                s = s + "\\n" + Strings.format(Strings.getString(222), new String[] { "" + (this._maxLaunches - this._launches + 1) });
                if (this._launches > this._maxLaunches) {
                    string = Strings.getString(588);
                }
                else {
                    string = Strings.getString(587);
                }
            }
            else {
                string = Strings.getString(587);
            }
            String string2;
            String string3;
            // With a usable URL, soft key 24 is set up, and choosing it later opens _url.
            if (this._hasUrl) {
                Strings.setSoftKey(24, 206, null, 0);
                string2 = string + "\\n" + Strings.getString(223);
                string3 = Strings.getString(590);
            }
            else {
                string2 = string + "\\n" + Strings.getString(224);
                string3 = Strings.getString(224);
            }
            this._dialogs = new Dialog[3];
            this._dialogs[0] = GameMidlet._instance.createRenderer();
            this._dialogs[0].setLayout(1, 2, 1);
            this._dialogs[0].setTitle(Strings.getString(221));
            this._dialogs[0].addItem(0, 1, null, this._logos, 0);
            this._dialogs[0].addItem(1, 1, s, (Image[])null, 0);
            this._dialogs[0].softKeys[0] = 1;
            this._dialogs[0].setSize(((Displayable)Strings._display).getWidth(), ((Displayable)Strings._display).getHeight());
            this._dialogs[1] = GameMidlet._instance.createRenderer();
            this._dialogs[1].setLayout(1, 2, 1);
            this._dialogs[1].setTitle(Strings.getString(221));
            this._dialogs[1].addItem(0, 1, null, this._logos, 0);
            this._dialogs[1].addItem(1, 1, string2, (Image[])null, 0);
            if (this._hasUrl) {
                this._dialogs[1].softKeys[0] = 24;
            }
            this._dialogs[1].softKeys[1] = 6;
            this._dialogs[1].setSize(((Displayable)Strings._display).getWidth(), ((Displayable)Strings._display).getHeight());
            this._dialogs[2] = GameMidlet._instance.createRenderer();
            this._dialogs[2].setLayout(1, 2, 1);
            this._dialogs[2].setTitle(Strings.getString(221));
            this._dialogs[2].addItem(0, 1, null, this._logos, 0);
            this._dialogs[2].addItem(1, 1, string3, (Image[])null, 0);
            if (this._hasUrl) {
                this._dialogs[2].softKeys[0] = 24;
            }
            // Dialog 2's second soft key gives result 3 once the limit is exceeded, and result 4
            // otherwise.
            if (this._launches > this._maxLaunches) {
                this._dialogs[2].softKeys[1] = 6;
            }
            else {
                this._dialogs[2].softKeys[1] = 5;
            }
            this._dialogs[2].setSize(((Displayable)Strings._display).getWidth(), ((Displayable)Strings._display).getHeight());
        }
        // The first call for a screen only shows its dialog; later calls pass keys to it. If
        // _screen has changed in the meantime, the newly selected dialog is shown instead.
        if (this._dlg != null && this._dlg == this._dialogs[this._screen]) {
            final int[] handleKey;
            if ((handleKey = this._dlg.handleKey(n)) != null) {
                if (handleKey[1] == 1) {
                    n2 = 4;
                    this._quit = true;
                }
                else if (handleKey[1] == 24) {
                    GameMidlet.openUrl(this._url);
                    n2 = 3;
                    b = true;
                }
                else if (handleKey[1] == 5) {
                    n2 = 4;
                    this._quit = true;
                }
                else if (handleKey[1] == 6) {
                    n2 = 3;
                    b = true;
                }
            }
        }
        else {
            this._dlg = this._dialogs[this._screen];
            this._dlg.show();
        }
        // Any result resets the screen, calls Strings.reset and drops the dialogs, so the next
        // call rebuilds them.
        if (n2 != 0) {
            this._screen = 0;
            Strings.reset();
            this._dlg = null;
            this._dialogs = null;
        }
        // Destruction is requested after the state is cleared; any exception from destroyApp is
        // ignored.
        if (b) {
            try {
                GameMidlet._instance.destroyApp(false);
            }
            catch (Exception ex) {}
        }
        return n2;
    }
    
    @Override
    public final void run() {
    }
}
