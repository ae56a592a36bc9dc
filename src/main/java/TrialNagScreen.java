/*
 * Drives a trial screen configured by three app properties: link, timeout and launch limit.
 * Without the link property it is disabled throughout. Construction counts launches and picks the
 * starting screen. buildAndUpdate is polled with the last button: it builds the three menus once,
 * shows screens[screenIndex] on one call and reads its events on later ones. handleCommand
 * switches screens in between. Commands 1 and 5 return action 4 and discard the menus, 24 opens
 * the link and ends, and 6 ends; ending calls destroyApp.
 */
import javax.microedition.lcdui.Image;

/**
 * Implements a nag screen that is displayed when the app is run.
 * <p>
 * The launch count is stored as a single byte in the "pc" record.
 */
public final class TrialNagScreen implements Runnable
{
	/** The list of screens. */
	private Menu[] screens;
	/** The link destination. */
	private String linkUrl;
	/** The images to display. */
	private Image[] images;

	/** Number of times the app has been launched. */
	private int launchCount;
	/** Number of times the app can be launched before nagging begins. */
	private int launchLimit;
	int lastValue;
	int screenIndex = 0;
	Menu currentScreen;
	boolean exitRequested;
	private boolean hasLink;
	boolean finished;

	/** Timeout in milliseconds. */
	int timeoutMs;
	boolean enabled;

	public TrialNagScreen()
	{
		linkUrl = Navigator.getProperty(10);
		// The value "nolink" keeps the screen enabled but drops the link commands.
		enabled = linkUrl != null;

		hasLink = !"nolink".equals(linkUrl);

		String timeout = Navigator.getProperty(11);
		if (timeout != null)
		{
			// The property is in seconds.
			timeoutMs = 1000 * Integer.parseInt(timeout);
		}

		String sCount = Navigator.getProperty(12);
		if (sCount != null)
		{
			launchLimit = Integer.parseInt(sCount);
			// A limit of 0 disables counting, leaving screenIndex at 0.
			if (launchLimit != 0)
			{
				byte[] count = Navigator.loadBytes("pc");
	
				if (count != null)
					launchCount = count[0];
				else
					count = new byte[1];
	
				launchCount++;
	
				// The count is stored as one signed byte, so only its low eight bits persist.
				count[0] = (byte) launchCount;
				Navigator.saveBytes("pc", count);
	
				// With a limit of 3, the fourth launch (count 4) starts on screen 1.
				if (launchCount > launchLimit)
					screenIndex = 1;
			}
		}
	}

	public final boolean handleCommand(int cmd)
	{
		if (!enabled)
			return false;

		// Command 2 re-selects screen 0 or 1 by the same over-limit test used at startup; command
		// 4 jumps to screen 2.
		if (cmd == 2)
		{
			if (launchCount > launchLimit)
				screenIndex = 1;
			else
				screenIndex = 0;
			return true;
		}

		if (cmd == 4)
		{
			exitRequested = false;
			screenIndex = 2;
			return true;
		}

		return false;
	}

	public final int buildAndUpdate(int lastClickedButton)
	{
		// 2 means disabled, and 0 after finishing means nothing more to do.
		if (!enabled)
			return 2;

		if (finished)
			return 0;

		int action = 0;

		if (screens == null)
		{
			images = new Image[]
			{ Navigator.getImage(65565) };

			String showTitle = Navigator.getText(549);

			String timeOutText;
			String centreText;
			String upgradeText;

			if (launchLimit > 0)
			{
				// "\\n" inserts a literal backslash-n pair for the menu text, not a newline
				// character. The remaining count is limit - count + 1, e.g. limit 3 and count 1
				// gives 3.
				showTitle += "\\n"
						+ Navigator.format(Navigator.getText(193), new String[]
						{ "" + (launchLimit - launchCount + 1) } );

				if (launchCount > launchLimit)
				{
					timeOutText = Navigator.getText(550);
				}
				else
				{
					timeOutText = Navigator.getText(551);
				}
			}
			else
			{
				timeOutText = Navigator.getText(551);
			}

			if (hasLink)
			{
				Navigator.loadImage(24, 175, null, 0);
				centreText = timeOutText + "\\n" + Navigator.getText(194);
				upgradeText = Navigator.getText(552);
			}
			else
			{
				upgradeText = Navigator.getText(195);
				centreText = timeOutText + "\\n" + upgradeText;
			}

			screens = new Menu[3];

			String title = Navigator.getText(191);

			screens[0] = AppState.midlet.create();
			screens[0].setLayout(1, 2, 1);
			screens[0].setTitle(title, null, 1);
			screens[0].addItem(0, 1, null, images, 0);
			screens[0].addItem(1, 1, showTitle, null, 0);
			screens[0].addCommand(1, 0);

			screens[0].setSize(Navigator.screenWidth(), Navigator.screenHeight());

			screens[1] = AppState.midlet.create();
			screens[1].setLayout(1, 2, 1);
			screens[1].setTitle(title, null, 1);
			screens[1].addItem(0, 1, null, images, 0);
			screens[1].addItem(1, 1, centreText, null, 0);

			if (hasLink)
				screens[1].addCommand(24, 0);

			screens[1].addCommand(6, 1);

			screens[1].setSize(Navigator.screenWidth(), Navigator.screenHeight());

			screens[2] = AppState.midlet.create();
			screens[2].setLayout(1, 2, 1);
			screens[2].setTitle(title, null, 1);
			screens[2].addItem(0, 1, null, images, 0);
			screens[2].addItem(1, 1, upgradeText, null, 0);

			if (hasLink)
				screens[2].addCommand(24, 0);

			// Over the limit, screen 2 offers command 6, which ends; otherwise it offers 5, which
			// requests exit.
			if (launchCount > launchLimit)
				screens[2].addCommand(6, 1);
			else
				screens[2].addCommand(5, 1);

			screens[2].setSize(Navigator.screenWidth(), Navigator.screenHeight());
		}

		// A newly chosen screen is only shown on this call; its events are read from the next call
		// on.
		if (currentScreen != null && currentScreen == screens[screenIndex])
		{
			int[] event;

			Menu nag = currentScreen;

			if ((event = nag.update(lastClickedButton)) != null)
			{
				if (event[1] == 1)
				{
					exitRequested = true;
					action = 4;
				}

				else if (event[1] == 24)
				{
					AppState.open(linkUrl);
					finished = true;
				}

				else if (event[1] == 5)
				{
					exitRequested = true;
					action = 4;
				}

				else if (event[1] == 6)
				{
					finished = true;
				}
			}
		}
		else
		{
			currentScreen = screens[screenIndex];
			currentScreen.show();
		}

		if (action != 0)
		{
			// After an action the menus are dropped, so the next call rebuilds them from screen 0.
			screenIndex = 0;

			Navigator.clear();
			currentScreen = null;
			screens = null;
		}

		if (finished)
		{
			try
			{
				// Exceptions from destroyApp are ignored, and the current action is still
				// returned.
				AppState.midlet.destroyApp(false);
			}
			catch (Exception e)
			{
			}
		}

		return action;
	}

	public void run()
	{
	}
}
