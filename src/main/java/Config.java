/*
 * Sends one or more queued service actions as a single HTTP request on a background thread and
 * turns the result into a numeric state and a loading or error dialog. Callers add actions with
 * addAction, call connect to open the connection and create the worker, then run this object as a
 * Runnable, which needs the worker from connect. While it runs, update, render and onPointer use
 * the loading dialog while state is below 3 and the error dialog otherwise. finished becomes true
 * at the end of run, and getResponse returns data only after a successful run.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config implements Runnable {
	/**
	 * Indexed by action number. Some endpoints repeat at different indexes (1 and 15, 4 and 10),
	 * so those actions differ only in their loading text from codes.
	 */
	public static final String[] paths = { 
		"reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe", 
		"avatar/createAvatar", "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", 
		"cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", 
		"account/login", "account/isAccountValidated", "avatar/getAvatar"};

	/**
	 * Parallel to paths and of the same length. Holds text ids for the loading title of each
	 * action.
	 */
	private int[] codes = { 
		475, 476, 477, 480, 
		482, 480, 480, 479, 479, 
		481, 482, 480, 480, 483, 483, 
		477, 477, 478};

	/**
	 * Shared by all instances and built once, by the first constructor that finds property 13 set.
	 */
	public static String baseUrl;

	public boolean finished;

	/**
	 * Holds at most six actions per request, and a seventh addAction overflows the array.
	 */
	private String[] chainNames;

	/**
	 * Parameters of every queued action merged into one table. A repeated key keeps the value from
	 * the later action.
	 */
	private Hashtable params;

	private int chainCount;

	private HttpExchange worker;

	private HttpConnection connection;

	public int returnCode;

	private DialogScreen dialog;

	private DialogScreen loadingDialog;

	private static Sprite icon;

	/**
	 * 2 while running and 0 on success. Failures use 4 for an exception, 5 for a timeout or worker
	 * error, 6 when connect fails, 7 for an empty response, 8 for a non-zero retc and 9 when the
	 * user backs out.
	 */
	public int state;

	private boolean dialogDirty;

	public int firstAction;

	/**
	 * State as seen by the last update, so render switches dialogs only after update has observed
	 * the change.
	 */
	private int lastState;

	public Config() {
		chainNames = new String[6];
		chainCount = 0;
		firstAction = -1;
		params = new Hashtable();
		if (baseUrl == null || baseUrl.equals("")) {
			String platformDomain = null;
			if ((platformDomain = Resources.getProperty(13)) != null) {
				// keep the last two host labels, upper-cased and without a port
				HttpExchange._host = 
					platformDomain.substring(platformDomain
							.lastIndexOf('.', platformDomain
									.lastIndexOf('.') - 1) + 1).toUpperCase();
				if (HttpExchange._host.endsWith("/")) {
					HttpExchange._host = HttpExchange._host.substring(0, 
							HttpExchange._host.length() - 1);
				}
				if (HttpExchange._host.indexOf(':') > -1) {
					HttpExchange._host = HttpExchange._host.substring(0, 
							HttpExchange._host.indexOf(':'));
				}
				baseUrl = platformDomain + "services/adapter/" + "1017" + "/";
			}
		}
	}

	/**
	 * Only the first action decides the URL and the loading text. Later actions only join the
	 * chain and add their parameters.
	 */
	public final void addAction(int action, Hashtable param) {
		if (firstAction == -1) {
			firstAction = action;
		}
		chainNames[chainCount] = paths[action];
		chainCount++;
		Enumeration paramKeys = param.keys();
		while (paramKeys.hasMoreElements()) {
			String key = (String) paramKeys.nextElement();
			params.put(key, param.get(key));
		}
	}

	/**
	 * Returns 0 once the connection and loading dialog are ready. It returns -1 after setting
	 * state 6 and building an error dialog. The request always goes to the first action's path,
	 * and any chain travels in the body.
	 */
	public final int connect() {
		try {
			connection = (HttpConnection) Connector.open(baseUrl + paths[firstAction]);
			worker = new HttpExchange(connection, null, null);
			String loadingTitle = Resources.text(codes[firstAction]);
			loadingDialog = new DialogScreen();
			loadingDialog.init(2, 2, 3);
			loadingDialog.setFont(GameScreen.font);
			if (icon != null)
				loadingDialog.setIconItem(0, 1, null, icon, 0);
			loadingDialog.setItem(1, 1, loadingTitle, 
					null, 0);
			loadingDialog.layout(Resources.displayWidth(), Resources.displayHeight());
			loadingDialog.setSoftkey(11, 1);
			loadingDialog.fitLayout();
			loadingDialog.activate();
			return 0;
		} catch (SecurityException securityException) {
			showDialog(407, Resources.text(408));
			state = 6;
		} catch (ConnectionNotFoundException connectionNotFoundException) {
			setError();
			state = 6;
			showDialog(407, Resources.text(410));
		} catch (Exception exception2) {
			setError();
			state = 6;
			showDialog(407, Resources.text(410));
		}
		return -1;
	}

	/**
	 * Runs on its own thread and hands the request to a second worker thread, then polls it once a
	 * second.
	 */
	public final synchronized void run() {
		try {
			state = 2;
			DCLonely.reloadTrigger = false;
			Hashtable param = null;
			// With several actions, the body is a fresh table whose "*chain*" entry lists each
			// path prefixed with "/". A single action sends params directly, so the identity keys
			// below are also written into params.
			if (chainCount > 1) {
				param = new Hashtable();
				String[] chainedPaths = new String[chainCount];
				for (int idx1 = 0; idx1 < chainCount; idx1++)
					chainedPaths[idx1] = ("/" + chainNames[idx1]);
				param.put("*chain*", chainedPaths);
				Enumeration answerKeys = params.keys();
				while (answerKeys.hasMoreElements()) {
					String key = (String) answerKeys.nextElement();
					param.put(key, params.get(key));
				}
			} else {
				param = params;
			}
			param.put("cid", new Integer(HttpExchange._configHigh));
			param.put("did", new Integer(HttpExchange._configLow));
			param.put("aid", new Integer(HttpExchange._serverId));
			param.put("ver", GameMidlet.instance.getAppProperty("MIDlet-Version"));
			worker._dataReq = param;
			Thread thread = new Thread(worker);
			thread.start();
			// STATE_NONE means the worker has not started yet.
			while (worker._state == HttpExchange.STATE_NONE)
				Thread.sleep(50L);
			// wait up to 35 seconds for the request to finish or be cancelled
			for (int idx2 = 0; idx2 < 35; idx2++) {
				Thread.sleep(1000L);
				if (DCLonely.backRequested) {
					showDialog(407, Resources.text(213));
					state = 9;
					DCLonely.backRequested = false;
					if (firstAction == 7)
						DCLonely.errorShown = true;
					break;
				}
				if (worker._state == HttpExchange.STATE_DONE)
					break;
				if (worker._state == HttpExchange.STATE_ERROR)
					break;
			}
			// STATE_ERROR also ends the wait but counts as failure here. State 9 means the user
			// backed out, which already showed its own dialog.
			if (worker._state != HttpExchange.STATE_DONE && state != 9) {
				setError();
				worker._ignoreResp = true;
				showDialog(407, Resources.text(410));
				state = 5;
			} else if (state != 9) {
				Hashtable answer;
				if ((answer = worker.getResponse()).size() <= 0) {
					setError();
					showDialog(407, Resources.text(410));
					state = 7;
					worker = null;
				} else if (answer.containsKey("retc")) {
					returnCode = ((Integer) answer
							.get("retc")).intValue();
					if (returnCode != 0) {
						DCLonely.errorShown = true;
						String errorMessage = "";
						if (answer.containsKey("msg"))
							errorMessage += (String) answer
									.get("msg");
						showDialog(407, errorMessage);
						state = 8;
					}
				}
			}
		} catch (Exception exception) {
			setError();
			showDialog(407, Resources.text(410));
			state = 4;
		}
		// State is still 2 only if no failure branch ran. Then the request counts as success, and
		// loginMode 0 moves to 2.
		if (state == 2) {
			state = 0;
			if (DCLonely.loginMode == 0) {
				DCLonely.loginMode = 2;
			}
		}
		finished = true;
	}

	/**
	 * Returns null until run has finished with state 0.
	 */
	public final Hashtable getResponse() {
		if (state == 0 && finished)
			return worker.getResponse();
		return null;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Only builds the dialog. Fitting and activation wait for the next render through dialogDirty.
	 */
	public final void showDialog(int titleId, String message) {
		dialogDirty = true;
		dialog = new DialogScreen();
		dialog.init(2, 2, 0);
		if (titleId != -1)
			dialog.setTitle(Resources.text(titleId), null,
					1);
		dialog.setItem(0, 1, message, 
				null, 0);
		dialog.layout(GameScreen.screenWidth, GameScreen.screenHeight);
		dialog.setSoftkey(1, 0);
		dialog.setFont(GameScreen.dialogFont);
	}

	public static void setIcon(Sprite icn) {
		icon = icn;
	}

	public final void render(Graphics g) {
		if (lastState < 3) {
			loadingDialog.paint(g, 0, 0);
		} else {
			int roundness = 4;
			// Centres the frame. For example, a 240-wide display and a 200-wide screen give offX
			// 20.
			int offX = (Resources.displayWidth() - GameScreen.screenWidth) / 2;
			int offY = (Resources.displayHeight() - GameScreen.screenHeight) / 2;
			GameBase.drawFrame(g, offX, offY, GameScreen.screenWidth, 
					GameScreen.screenHeight, 0);
			DialogScreen.fillGradient(g, offX, offY, dialog.getWidth(),
					dialog.getHeight(), 10397814,
					12632627, roundness);
			// Layout and soft keys wait for paint, as showDialog may run on the request thread.
			if (dialogDirty) {
				dialog.fitLayout();
				dialog.activate();
				dialogDirty = false;
			}
			dialog.paint(g, offX, offY);
		}
	}

	public final void update(int tick) {
		if (state < 3)
			loadingDialog.update(tick);
		else
			dialog.update(tick);
		lastState = state;
	}

	public final void onPointer(int type, int pointer) {
		if (state < 3)
			loadingDialog.handleKey(type, pointer);
		else
			dialog.handleKey(type, pointer);
	}

	/**
	 * Lets callers overwrite the outcome directly, bypassing run.
	 */
	public final void setState(int status, int code) {
		state = status;
		returnCode = code;
	}

	/**
	 * The first failure while loginMode is 0 moves it to 1. Any later failure only sets
	 * errorShown.
	 */
	public static void setError() {
		if (DCLonely.loginMode == 0)
			DCLonely.loginMode = 1;
		else
			DCLonely.errorShown = true;
	}
}
