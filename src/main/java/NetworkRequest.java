/*
 * Runs one HTTP request against the endpoint that requestType selects and reports its progress
 * through state. The constructor sets up the endpoint tables and derives the shared base URL once.
 * connect must come first: it opens the connection, builds the common parameters, and shows a
 * loading dialog. putParam then adds fields, and run, meant to execute on its own thread, starts
 * an HttpExchange worker, waits for it, and maps the outcome onto state and resultCode. takeResult
 * hands back the response only after success. While state is below 3, paint and onKey serve the
 * loading dialog; otherwise they serve the error dialog built by showError.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class NetworkRequest implements Runnable {
    /**
     * Shared by all instances and computed only while it is null or empty, so later requests reuse
     * the first value.
     */
    public static String baseUrl = null;

    private HttpConnection connection = null;

    private DataOutputStream outStream = null;

    private DataInputStream inStream = null;

    private HttpExchange requestWorker;

    private Thread workerThread;

    public boolean finished;

    /**
     * Values set here: 1 when created, 2 while running, 0 on success, 4 on an exception in run, 5
     * when the worker did not finish, 6 when connect failed, 7 for an empty response, 8 for a
     * nonzero retc, and 9 on timeout.
     */
    public int state;

    /**
     * Stays -1 unless the response carries "retc".
     */
    public int resultCode;

    public int requestType;

    /**
     * Created in connect, so putParam must not be called before connect.
     */
    private Hashtable params;

    public Dialog dialog;

    Dialog loadingScreen;

    public static Animation bannerImage;

    /**
     * Indexed by requestType; several types share the same path.
     */
    private String[] endpointPaths;

    /**
     * String ids for the waiting message, indexed like endpointPaths. Both arrays hold 19 entries,
     * so requestType must be 0–18.
     */
    private int endpointCodes[];

    /**
     * Static and updated only after a successful connect, so it survives between requests.
     */
    private static int lastRequestType = -1;


    public NetworkRequest(int requestType) {
        endpointPaths = new String[] { "reg/newAccount",
                                      "account/login",
                                                      "account/validateAccountWithPhoneNumber",
                                                      "avatar/getAvatar",
                                                      "cafe/joinCafe",
                                                      "avatar/createAvatar",
                                                      "cafe/getCafe",
                                                      "cafe/getCafeAvatars",
                                                      "avatar/updateAvatar",
                                                      "stats/reportStats",
                                                      "cafe/createCafe",
                                                      "cafe/joinCafe",
                                                      "misc/getHotChocolate",
                                                      "cafe/getTrophyNames",
                                                      "stats/getLeaderBoardList",
                                                      "stats/getLeaderBoard",
                                                      "account/login",
                                                      "account/isAccountValidated",
                                                      "avatar/getAvatar"
                                       };

        endpointCodes =
            new int[] { 502, 503, 504, 505, 509, 506, 507, 507,
                        506, 506, 508, 509, 507, 505, 510, 510,
                        504, 504, 505 };

        this.requestType = requestType;
        connection = null;
        outStream = new DataOutputStream(this.outStream);
        inStream = new DataInputStream(this.inStream);
        resultCode = -1;
        finished = false;
        state = 1;
        if (baseUrl == null || baseUrl.equals("")) {
            int requestIndex = 0;
            String serverUrl;
            if ((serverUrl = Resources.urls[12]) != null) {
                // Domain from the second-to-last dot on, upper-cased, cut at the port separator.
                HttpExchange.host =
                    serverUrl.substring(1 +
                                        serverUrl.lastIndexOf('.',
                                                              serverUrl.lastIndexOf('.') - 1));
                // If there is no earlier dot, lastIndexOf gives -1 and the substring starts at 0,
                // keeping the whole URL.
                HttpExchange.host = HttpExchange.host.toUpperCase();
                if (HttpExchange.host.indexOf(':') > -1)
                    HttpExchange.host =
                            HttpExchange.host.substring(0,
                                                        HttpExchange.host.indexOf(':'));
                // No separator is inserted, so serverUrl must already end with one for the path to
                // join correctly.
                baseUrl =
                        new StringBuffer().append(serverUrl).append("services/adapter/").append("ADAPTER_ID").append("/").toString();
            }
        }
    }

    public final int connect() {
        Hashtable requestParams = new Hashtable();
        try {
            // Every failure below sets state 6, shows an error and returns -1; success returns 0.
            connection =
                    (HttpConnection)Connector.open(new StringBuffer().append(baseUrl).append(endpointPaths[requestType]).toString());
            requestWorker = new HttpExchange(connection, outStream, inStream);
            // The common parameters come from static HttpExchange values and the application's
            // version property.
            requestParams.put("cid", new Integer(HttpExchange.configHigh));
            requestParams.put("did", new Integer(HttpExchange.configLow));
            requestParams.put("aid", new Integer(HttpExchange.serverId));
            requestParams.put("ver",
                              ((MIDlet)GameMidlet.instance).getAppProperty("MIDlet-Version"));
            params = requestParams;
            String waitMsg = Resources.getString(endpointCodes[requestType]);
            // Request type 13 right after a type 0 request shows type 0's waiting message instead
            // of its own.
            if (requestType == 13 && lastRequestType == 0)
                waitMsg = Resources.getString(endpointCodes[lastRequestType]);
            String pagingInfo = waitMsg;
            loadingScreen = null;
            loadingScreen = new Dialog();
            loadingScreen.init(2, 2, 3);
            if (bannerImage != null) {
                loadingScreen.addItem(0, 1, null, bannerImage,
                                      0);
            }
            loadingScreen.addItem(1, 1, pagingInfo, (Image[])null, 0);
            loadingScreen.setSize(((Displayable)Resources.canvas).getWidth(),
                                  ((Displayable)Resources.canvas).getHeight());
            loadingScreen.itemTypes[1] =
                    11;
            loadingScreen.show();

            lastRequestType = requestType;

            return 0;
        } catch (SecurityException se) {
            // Unlike the other failures, a SecurityException does not call recordFailure.
            showError(436, Resources.getString(437));
            state = 6;
        } catch (ConnectionNotFoundException ce) {
            recordFailure();
            state = 6;

            showError(436, Resources.getString(439));
        } catch (Exception e) {
            recordFailure();
            state = 6;

            showError(436, Resources.getString(439));

        }
        return -1;
    }

    public final void putParam(String paramKey, Object paramValue) {
        params.put(paramKey, paramValue);
    }

    public final Hashtable takeResult() {
        if (Clock.isStopped()) {
            return null;
        }
        // Returns null while the clock is stopped and until run has finished with state 0.
        if (state == 0 && finished) {
            return requestWorker.getResponse();
        } else {
            return null;
        }
    }


    public final synchronized void run() {
        try {
            state = 2;
            if (params != null) {
                HttpExchange requestToRun = requestWorker;
                Hashtable paramsToSend = this.params;
                HttpExchange exchange = requestToRun;
                // Parameters are attached only while the worker is still in state 0, before it
                // starts.
                if (requestToRun.state == 0) {
                    exchange.requestData = paramsToSend;
                }
            }
            workerThread = new Thread(requestWorker);
            workerThread.start();
            // Polls in 50 ms steps until the worker leaves state 0, then begins the timed wait.
            while (requestWorker.state == 0) {
                Thread.sleep(50L);
            }
            // Wait up to 60 seconds for the worker to finish.
            int checkCount = 0;
            for (; checkCount < 60; checkCount++) {
                Thread.sleep(1000L);
                // The timeout flag is checked once per second. It is cleared after use so the next
                // request starts fresh, and type 8 also sets serverError.
                if (DCLonely.timedOut) {
                    state = 9;
                    showError(436, Resources.getString(237));

                    DCLonely.timedOut = false;

                    if (requestType == 8) {
                        DCLonely.serverError = true;
                    }

                    break;
                }

                // Worker state 2 or 3 ends the wait early.
                if (requestWorker.state ==
                        2 || requestWorker.state ==
                            3) {
                    break;
                }
            }
            // Worker state 3, or running out the sixty checks, becomes state 5 and tells the
            // worker to ignore its response. A timeout has already been reported, so it is skipped
            // here.
            if (requestWorker.state != 2 && state != 9) {
                recordFailure();
                state = 5;
                HttpExchange worker = requestWorker;
                Object[] responseData = null;
                worker.ignoreResponse = true;


                showError(436, Resources.getString(439));

            } else if (state != 9) {
                Hashtable response;
                // An empty response counts as a failure and drops the worker reference.
                if ((response = requestWorker.getResponse()).size() <= 0) {
                    recordFailure();
                    state = 7;

                    showError(436, Resources.getString(439));

                    requestWorker = null;
                } else if (response.containsKey("retc")) {
                    resultCode =
                            ((Integer)response.get("retc")).intValue();
                    // A nonzero retc shows the server's "msg" text, or an empty message if there
                    // is none; retc 0 or no retc leaves state at 2.
                    if (resultCode != 0) {
                        state = 8;

                        DCLonely.serverError = true;

                        String serverMsg = "";
                        if (response.containsKey("msg")) {
                            serverMsg =
                                    new StringBuffer().append(serverMsg).append((String)response.get("msg")).toString();
                        }
                        showError(436, serverMsg);
                    }
                }
            }
        } catch (Exception ex) {
            recordFailure();
            state = 4;

            showError(436, Resources.getString(439));

        }
        // Only a run that left state at 2 becomes a success. The first success moves
        // connectionState from 0 to 2, while recordFailure moves it from 0 to 1.
        if (state == 2) {
            state = 0;

            if (DCLonely.connectionState == 0) {
                DCLonely.connectionState = 2;
            }

        }
        // Set on every path, so callers polling takeResult also check state, not just finished.
        finished = true;
    }


    public final void showError(int titleId, String message) {
        // Each call replaces the previous error dialog; a titleId of -1 shows no title.
        dialog = null;
        dialog = new Dialog();
        dialog.init(2, 2, 0);
        if (titleId != -1)
            dialog.setTitle(Resources.getString(titleId));
        dialog.addItem(0, 1, message, (Image[])null, 0);
        dialog.setSize(Clock.panelWidth, Clock.panelHeight);
        dialog.itemTypes[0] = 1;
        dialog.show();
    }


    public final void paint(Graphics g) {
        // State 0 is below 3 as well, so after success the loading dialog is still the one drawn.
        if (state < 3) {
            loadingScreen.paint(g, 0, 0);

        } else {
            // Centers the panel; for example, a 240-pixel-wide canvas with a 200-pixel panel gives
            // dialogX 20.
            int dialogX =
                    (((Displayable)Resources.canvas).getWidth() - Clock.panelWidth) / 2;
            int dialogY =
                    (((Displayable)Resources.canvas).getHeight() - Clock.panelHeight) / 2;
            CanvasScreen.drawBackground(g, dialogX, dialogY,
                                        Clock.panelWidth,
                                        Clock.panelHeight, 0);
            Dialog.drawPanel(g, dialogX, dialogY, dialog.width,
                             dialog.height, 10397814, 12632627,
                             4);
            dialog.paint(g, dialogX, dialogY);
        }
    }

    public final void onKey(int key) {
        // Keys go to whichever dialog paint is drawing, using the same state split.
        if (state < 3) {
            loadingScreen.pressKey(key);
        } else {

            dialog.pressKey(key);
        }
    }


    public final void setStatus(int status, int retc) {
        // Lets outside code set the state and result code directly, bypassing run.
        state = status;
        resultCode = retc;
    }

    public static void recordFailure() {
        // The first failure while connectionState is 0 marks it as 1; any later failure sets
        // serverError instead.
        if (DCLonely.connectionState == 0) {
            DCLonely.connectionState = 1;
        } else {
            DCLonely.serverError = true;
        }
    }
}
