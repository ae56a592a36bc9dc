/*
 * Sends one request to a web service and tracks its outcome for the game screen. The constructor
 * picks the endpoint by requestIndex and, while baseUrl is unset, derives baseUrl and
 * ServerLink.platform from a configured root. sendRequest opens the HTTP connection, seeds the
 * common parameters and shows a loading dialog; putParam adds more; run, the Runnable entry point,
 * hands them to a ServerLink worker thread and polls it for up to 25 seconds. state chooses
 * between the loading dialog and the message dialog in paint and input handling, and getResult
 * returns parsed data only after run has finished with state 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerConnection
        implements Runnable {
    /**
     * Shared by all instances and built once from the first usable root.
     */
    public static String baseUrl = null;
    public HttpConnection connection;
    public DataOutputStream output;
    public DataInputStream input;
    public ServerLink connector;
    public boolean done;
    private Thread worker;
    private Dialog dialog;
    private Dialog fallbackDialog;
    private static LoadingArt loadingImage;
    private Hashtable requestParams;
    /**
     * 1 after construction, 2 while run works, 0 on success; 4 to 9 mark the failure and abort
     * paths below. Values under 3 show the loading dialog, others the message dialog.
     */
    public int state;
    public int requestIndex;
    /**
     * Stays -1 until a response carrying retc arrives; a non-zero value leads to state 8.
     */
    public int retCode;
    /**
     * Indexed by requestIndex in step with endpointCodes, which holds each request's loading-text
     * id; both have 19 entries, and some paths repeat, such as account/login at 1 and 16.
     */
    private String[] endpoints;
    private int[] endpointCodes;
    /**
     * requestIndex of the last request that opened, shared across instances; -1 before any.
     */
    private static int lastRequestIndex;

    public ServerConnection(int requestIndex) {
        this.connection = null;
        this.output = null;
        this.input = null;
        this.endpoints = new String[]{"reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe", "cafe/getCafeAvatars", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", "account/login", "account/isAccountValidated", "avatar/getAvatar"};
        this.endpointCodes = new int[]{502, 503, 504, 505, 509, 506, 507, 507, 506, 506, 508, 509, 507, 505, 510, 510, 504, 504, 505};
        this.requestIndex = requestIndex;
        this.connection = null;
        this.output = new DataOutputStream(this.output);
        this.input = new DataInputStream(this.input);
        this.retCode = -1;
        this.done = false;
        this.state = 1;
        String root;
        if ((baseUrl == null || baseUrl.equals("")) && (root = ScreenUtil.getBaseUrl(13)) != null) {
            ServerLink.platform = root.substring(root.lastIndexOf(46, root.lastIndexOf(46) - 1) + 1).toUpperCase();
            if (ServerLink.platform.indexOf(58) > -1) {
                ServerLink.platform = ServerLink.platform.substring(0, ServerLink.platform.indexOf(58));
            }
            baseUrl = root + "services/adapter/" + "1017" + "/";
        }
    }

    /**
     * Returns 0 after the connection opens, or -1 with state 6 and a message; a SecurityException
     * shows its own text and, unlike the other two failures, skips markFailed.
     */
    public final int sendRequest() {
        final Hashtable h = new Hashtable();
        try {
            this.connection = (HttpConnection) Connector.open(ServerConnection.baseUrl + this.endpoints[this.requestIndex]);
            this.connector = new ServerLink(this.connection, this.output, this.input);
            h.put("cid", new Integer(ServerLink.clientId));
            h.put("did", new Integer(ServerLink.deviceId));
            h.put("aid", new Integer(ServerLink.accountId));
            h.put("ver", AppHost.getMidlet().getAppProperty("MIDlet-Version"));
            this.requestParams = h;
            String msg = ScreenUtil.getString(this.endpointCodes[this.requestIndex]);
            // Request 13 right after request 0 shows request 0's loading text instead.
            if (this.requestIndex == 13 && ServerConnection.lastRequestIndex == 0) {
                msg = ScreenUtil.getString(this.endpointCodes[ServerConnection.lastRequestIndex]);
            }
            this.showDialog(null, msg);
            ServerConnection.lastRequestIndex = this.requestIndex;
            return 0;
        } catch (SecurityException e) {
            this.showMessage(434, ScreenUtil.getString(435));
            this.state = 6;
        } catch (ConnectionNotFoundException e2) {
            markFailed();
            this.state = 6;
            this.showMessage(434, ScreenUtil.getString(437));
        } catch (Exception e3) {
            markFailed();
            this.state = 6;
            this.showMessage(434, ScreenUtil.getString(437));
        }
        return -1;
    }

    /**
     * Needs a prior successful sendRequest, which creates requestParams; keys added here reach
     * ServerLink when run starts.
     */
    public final void putParam(final String key, final Object value) {
        this.requestParams.put(key, value);
    }

    /**
     * Each call runs parseResponse again; null until run has set done with state 0.
     */
    public final Hashtable getResult() {
        if (this.state == 0 && this.done) {
            return this.connector.parseResponse();
        }
        return null;
    }

    public final synchronized void run() {
        try {
            this.state = 2;
            DCLonely.connecting = false;
            if (this.requestParams != null) {
                this.connector.setParams(this.requestParams);
            }
            (this.worker = new Thread(this.connector)).start();
            // This wait has no limit of its own; the 25-second window below starts only after the
            // worker leaves state 0.
            while (this.connector.state == 0) {
                Thread.sleep(50L);
            }
            // Wait up to 25 seconds for the response, unless the user aborts.
            for (int i = 0; i < 25; ++i) {
                Thread.sleep(1000L);
                if (DCLonely.aborted) {
                    this.state = 9;
                    this.connector.close();
                    this.showMessage(434, ScreenUtil.getString(234));
                    DCLonely.aborted = false;
                    if (this.requestIndex == 8) {
                        DCLonely.offline = true;
                    }
                    break;
                }
                // Connector states 2 and 3 end the wait early, but only 2 counts as success below;
                // 3 or a timeout becomes state 5.
                if (this.connector.state == 2 || this.connector.state == 3) {
                    break;
                }
            }
            if (this.connector.state != 2 && this.state != 9) {
                markFailed();
                this.state = 5;
                this.connector.close();
                this.showMessage(434, ScreenUtil.getString(437));
            } else if (this.state != 9) {
                final Hashtable ans = this.connector.parseResponse();
                // An empty parsed map gives state 7; a map without retc leaves state 2, which
                // becomes 0 below.
                if (ans.size() <= 0) {
                    markFailed();
                    this.state = 7;
                    this.showMessage(434, ScreenUtil.getString(437));
                    this.connector = null;
                } else if (ans.containsKey("retc")) {
                    this.retCode = (Integer) ans.get("retc");
                    // A non-zero retc shows the server's msg text, or an empty message, and marks
                    // the game offline.
                    if (this.retCode != 0) {
                        this.state = 8;
                        DCLonely.offline = true;
                        String message = "";
                        if (ans.containsKey("msg")) {
                            message += (String) ans.get("msg");
                        }
                        this.showMessage(434, message);
                    }
                }
            }
        } catch (Exception e) {
            markFailed();
            this.state = 4;
            this.showMessage(434, ScreenUtil.getString(437));
        }
        // Only a run still in state 2 succeeds; the first success also moves
        // DCLonely.connectionState from 0 to 2.
        if (this.state == 2) {
            this.state = 0;
            if (DCLonely.connectionState == 0) {
                DCLonely.connectionState = 2;
            }
        }
        // Set on every path, failures included, so callers must also check state, as getResult
        // does.
        this.done = true;
    }

    /**
     * Builds the dialog shown once state is 3 or more; titleCode -1 leaves out the title.
     */
    public final void showMessage(final int titleCode, final String text) {
        this.dialog = null;
        (this.dialog = new Dialog()).setLayout(2, 2, 0);
        if (titleCode != -1) {
            this.dialog.addTitle(ScreenUtil.getString(titleCode), (Image) null, 1);
        }
        this.dialog.addItem(0, 1, text, (Image[]) null, 0);
        this.dialog.setSize(GameScreen.centerX, GameScreen.centerY);
        this.dialog.setDefault(1, 0);
        this.dialog.show();
    }

    public static void setLoadingImage(final LoadingArt animation) {
        ServerConnection.loadingImage = animation;
    }

    /**
     * Full-screen loading dialog, with the shared animation when setLoadingImage has supplied one.
     */
    private void showDialog(final String title, final String message) {
        this.fallbackDialog = null;
        (this.fallbackDialog = new Dialog()).setLayout(2, 2, 3);
        if (title != null && title != "") {
            this.fallbackDialog.addTitle(title, (Image) null, 1);
        }
        if (ServerConnection.loadingImage != null) {
            this.fallbackDialog.addAnimation(0, 1, null, ServerConnection.loadingImage, 0);
        }
        this.fallbackDialog.addItem(1, 1, message, (Image[]) null, 0);
        this.fallbackDialog.setSize(ScreenUtil.getWidth(), ScreenUtil.getHeight());
        this.fallbackDialog.setDefault(11, 1);
        this.fallbackDialog.show();
    }

    public final void paint(final Graphics g) {
        if (this.state < 3) {
            this.fallbackDialog.paint(g, 0, 0);
        } else {
            // Centres the message panel: a 240-wide screen with centerX 200 puts it at x = 20.
            final int x = (ScreenUtil.getWidth() - GameScreen.centerX) / 2;
            final int y = (ScreenUtil.getHeight() - GameScreen.centerY) / 2;
            GameBase.drawPanel(g, x, y, GameScreen.centerX, GameScreen.centerY, 0);
            Dialog.drawFrame(g, x, y, this.dialog.width, this.dialog.height, 10397814, 12632627, 4);
            this.dialog.paint(g, x, y);
        }
    }

    public final void keyPressed(final int keyCode) {
        if (this.state < 3) {
            this.fallbackDialog.handleKey(keyCode);
        } else {
            this.dialog.handleKey(keyCode);
        }
    }

    public final void pointerPressed(final int x, final int y) {
        if (this.state < 3) {
            this.fallbackDialog.onPointer(x, y);
        } else {
            this.dialog.onPointer(x, y);
        }
    }

    public final void setState(final int _state, final int _retCode) {
        this.state = _state;
        this.retCode = _retCode;
    }

    /**
     * The first failure moves connectionState from 0 to 1; a failure in any other connection state
     * sets offline instead.
     */
    public static void markFailed() {
        if (DCLonely.connectionState == 0) {
            DCLonely.connectionState = 1;
        } else {
            DCLonely.offline = true;
        }
    }

    static {
        ServerConnection.lastRequestIndex = -1;
    }
}
