/*
 * Runs a MIDlet game on one background thread that loops with a 1 ms sleep per pass and passes
 * subclass hooks a frame time averaged over the last eight frames. The platform lifecycle methods
 * only set flags, or start and join that thread. First-time setup, resume and self-initiated
 * teardown all happen inside run, so the subclass hooks for those states execute on the game
 * thread. onState receives 2 after first initialization, 1 on resume, 0 on pause, 3 on shutdown
 * and 5 when the gate delay runs out.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    private long lastTickTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame durations in ms, indexed by frameIndex (0..7);
     * accumulatedTime holds the sum of those values, each capped at 500.
     */
    private int[] frameTimes;
    private int accumulatedTime;
    private boolean started;
    private boolean initialized;
    /**
     * destroyApp sets this on the platform thread, and the game loop's condition reads it; once it
     * is true, the loop finishes its current pass and exits.
     */
    protected volatile boolean exiting;
    /**
     * True only after destroyApp(true); the game thread then skips its own teardown because
     * destroyApp has already run it.
     */
    private boolean destroyRequested;
    private boolean paused;
    private boolean resumeRequested;

    /**
     * The constructor sets this; setCurrent and openLink dereference it, so they need a
     * constructed instance.
     */
    static GameMidlet instance;
    private static Thread gameThread;
    /**
     * When set, the gate countdown is skipped for one pass and the flag is then cleared.
     */
    static boolean skipTick;
    /**
     * While this is true, update is not called, but the display is still refreshed on each pass.
     */
    private boolean fixedStep;

    protected GameMidlet() {
        instance = this;
        Resources.setMidlet(this);
    }

    public void run() {
        do {
            try {
                // frameTimes must exist before initTiming fills it, and resources are loaded
                // before the subclass receives state 2.
                if (!this.initialized) {
                    this.frameTimes = new int[8];
                    this.initTiming();
                    Resources.initialize();
                    this.onState(2);
                    this.initialized = true;
                }

                // startApp requests the resume on the platform thread, but it is carried out here
                // so that onState(1) runs on the game thread.
                if (this.resumeRequested) {
                    this.onState(1);
                    Resources.setRunState(1);
                    this.paused = false;
                    this.resumeRequested = false;
                    Resources.refreshDisplay();
                }

                if (!this.paused && !this.exiting) {
                    long now = System.currentTimeMillis();
                    int elapsed = (int) (now - this.lastTickTime);
                    this.lastTickTime = now;

                    // Average of the last 8 frame times, each capped at 500 ms
                    this.accumulatedTime -= Math.min(this.frameTimes[this.frameIndex], 500);
                    // The slot being overwritten is capped again as it is subtracted, so the sum
                    // always equals the capped ring contents. Example: after initTiming the sum is
                    // 320, and a 1000 ms frame replacing a 40 gives 320 - 40 + 500 = 780.
                    this.accumulatedTime += Math.min(elapsed, 500);
                    this.frameTimes[this.frameIndex] = elapsed;
                    this.frameIndex = this.frameIndex + 1 & 7;
                    // Dividing by eight gives the average, so 780 >> 3 passes 97 ms to update.
                    int ticks = this.accumulatedTime >> 3;

                    if (!skipTick) {
                        LicenseGate gate = Resources.getLicenseGate();
                        // This is the uncapped raw duration, so a long stall counts fully toward
                        // the gate delay.
                        int dt = this.getLastFrameTime();
                        // Frame times accumulate in hits. Once they pass delayMs, state becomes 1
                        // and the flag is cleared, so onState(5) fires only once.
                        if (gate.dbg_exit && gate.delayMs != 0) {
                            gate.hits += dt;
                            if (gate.hits > gate.delayMs) {
                                gate.state = 1;
                                gate.dbg_exit = false;
                                instance.onState(5);
                            }
                        }
                    }

                    skipTick = false;
                    if (!this.fixedStep) {
                        this.update(ticks);
                    }

                    Resources.setRunState(2);
                    Resources.refreshDisplay();
                }

                // Each pass sleeps briefly; any exception in a pass is swallowed and the loop goes
                // on until exiting.
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        } while(!this.exiting);

        // This is reached after destroyApp(false), for example via openLink. The thread then stops
        // audio, sends state 3 and ends the MIDlet itself.
        if (this.exiting && !this.destroyRequested) {
            Resources.stopSounds();
            Resources.resetMusic();
            this.onState(3);
            this.notifyDestroyed();
        }

    }

    protected void destroyApp(boolean unconditional) {
        Resources.stopSounds();
        Resources.resetMusic();
        // With false, onState(3) and notifyDestroyed run later on the game thread.
        this.destroyRequested = unconditional;
        this.exiting = true;
        if (unconditional) {
            this.onState(3);

            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }

    }

    protected void pauseApp() {
        // Repeated pause calls are ignored until a resume on the game thread clears paused.
        if (!this.paused) {
            Resources.stopMusic();
            Resources.stopSounds();
            this.onState(0);
            Resources.setRunState(0);
            this.paused = true;
        }

    }

    protected void startApp() {
        // lastTickTime is reset so that the paused interval is not measured as one long frame.
        if (this.started && this.paused) {
            this.lastTickTime = System.currentTimeMillis();
            this.resumeRequested = true;
        } else {
            // The first start shows the display and launches the single shared thread; a later
            // start while not paused does nothing.
            if (!this.started) {
                Resources.setVisible(true);
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }

                this.started = true;
            }

        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int time);

    public abstract void onKey(int key, int type);

    public abstract void onPointer(int x, int y, int type);

    public abstract void onState(int state);

    public DialogScreen newSprite() {
        return new DialogScreen();
    }

    protected final void initTiming() {
        this.lastTickTime = System.currentTimeMillis();
        this.frameIndex = 0;

        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }

        // Eight slots of 40 ms each, so the first averages come out as 40.
        this.accumulatedTime = 320;
    }

    public final int getLastFrameTime() {
        // frameIndex points at the next slot to write, so the previous slot, wrapping from 0 to 7,
        // holds the most recent raw frame time.
        int idx = this.frameIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return this.frameTimes[idx];
    }

    public static void setCurrent(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static boolean openLink(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the app then shuts down. The method returns true unless the call throws.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void setFixedStep(boolean fixedStep) {
        this.fixedStep = fixedStep;
        Resources.stopMusic();
        Resources.stopSounds();
    }

}
