/*
 * Gates the app behind a launch counter and a three-page dialog. The constructor reads the link
 * and limit properties, increments a launch count kept in record "pc", and picks the first page.
 * handleEvent changes pages on events 2 and 4. process is called once per key: it builds the pages
 * on first use, activates the page given by state when that page changes, and otherwise passes the
 * key to it, turning the chosen softkey into a return code or into closing the app. state indexes
 * pages, so it stays within 0 to 2.
 */
import javax.microedition.lcdui.Image;

/** 
 * Manages the usage limit dialogs and the 'nolink' status.
 */
public final class LicenseGate implements Runnable
{
	// index of the page to show
	int state = 0;
	
	int hits, delayMs;
	DialogScreen currentPage;
	private DialogScreen[] pages;
	private String link;
	boolean dbg_exit;

	private int useCount, useLimit;
	private boolean linkEnabled;
	boolean linkAvailable;

	private Image[] icons;

	boolean expired;
	
	public LicenseGate()
	{
		link = Resources.getProperty(10);

		// With property 10 absent, linkAvailable is false, and then handleEvent always returns
		// false and process always returns 2.
		linkAvailable = (link != null);
		// Only the exact value "nolink" disables the link softkeys; a missing property still
		// leaves linkEnabled true.
		linkEnabled = !"nolink".equals(link);

		// limit usage
		String delay;
		if ((delay = Resources.getProperty(11)) != null)
			delayMs = Integer.parseInt(delay) * 1000;

		if ((delay = Resources.getProperty(12)) != null)
		{
			useLimit = Integer.parseInt(delay);
			// A limit of 0 returns before any counting, so no record is read or written and
			// useCount stays 0.
			if (useLimit == 0)  return;

			byte[] b = Resources.loadRecord("pc");
			
			// The count is kept in one signed byte, so a count above 127 is read back as a
			// negative number.
			if (b != null)
				useCount = b[0];
			else
				b = new byte[1];

			useCount += 1;
			b[0] = (byte)useCount;
			Resources.saveRecord("pc", b);

			// For example, with a limit of 3 the fourth launch gives useCount 4, which is over 3,
			// so page 1 is shown first.
			if (useCount > useLimit)  state = 1;
		}
	}

	/**
	* Picks the page for the given event.
	*/
	public final boolean handleEvent(int id)
	{
		if (!linkAvailable)  return false;

		// Event 2 picks page 0 or 1 from the launch count, and event 4 shows page 2; both return
		// true to mark the event as handled.
		if (id == 2)
		{
			if (useCount > useLimit)
				state = 1;
			else
				state = 0;
			return true;
		}
		else if (id == 4)
		{
			dbg_exit = false;
			state = 2;
			return true;
		}

		return false;
	}

	public final int process(int key)
	{
		// ignore controls
		if (!linkAvailable)  return 2;
		if (expired)  return 0;

		int ret = 0;

		if (pages == null)  buildPages();

		// On the first call after a build or a state change, the page is only activated and the
		// key is not used; later keys go to update.
		if (currentPage == null || currentPage != pages[state])
		{
			currentPage = pages[state];
			currentPage.activate();
		}
		else
		{
			int[] b;
			if ( (b = currentPage.update(key)) != null )
			{
				// update returns null until a softkey is chosen, and b[1] then holds that softkey
				// id, as set by setSoftkey in buildPages.
				if (b[1] == 1)
				{
					dbg_exit = true;
					ret = 4;
				}
				else if (b[1] == 24)
				{
					GameMidlet.openLink(link);
					expired = true;
				}
				else if (b[1] == 5)
				{
					dbg_exit = true;
					ret = 4;
				}
				else if (b[1] == 6)
				{
					expired = true;
				}
			}
		}

		// Dropping pages forces buildPages on the next call, so the remaining-uses text is
		// rebuilt.
		if (ret != 0)
		{
			// dialog closed: back to the first page
			state = 0;
			Resources.clearSoftKeys();
			currentPage = null;
			pages = null;
		}

		// close the application
		if (expired)
		{
			try
			{
				GameMidlet.instance.destroyApp(false);
			}
			catch (Exception e)
			{}
		}

		return ret;
	}

	public final void run()
	{}

	/** Create UI elements. */
	public final void buildPages()
	{
		icons = new Image[]{Resources.getImage(65546)};

		// main
		String text1 = Resources.text(556);

		// dialog
		String text2;
		String text1b;
		if (useLimit > 0)
		{
			// The remaining count includes this launch: with a limit of 5 and a count of 2 it
			// shows 4.
			text1 += "\\n" + Resources.format(Resources.text(195), new String[]{useLimit - useCount + 1 + ""});

			if (useCount > useLimit)
				text1b = Resources.text(557);
			else
				text1b = Resources.text(558);
		}
		else
			text1b = Resources.text(558);
		
		if (linkEnabled)
		{
			Resources.addItem(24, 177, 0);
			text2 = text1b + "\\n" + Resources.text(196);
			text1b = Resources.text(559);
		}
		else
			text2 = text1b + "\\n" + (text1b = Resources.text(197));

			
		// create pages
		pages = new DialogScreen[3];

		String text3 = Resources.text(193);

		// 0
		pages[0] = GameMidlet.instance.newSprite();
		pages[0].init(1, 2, 1);
		pages[0].setTitle(text3, (Image)null, 1);
		pages[0].setItem(0, 1, null, icons, 0);
		pages[0].setItem(1, 1, text1, (Image[])null, 0);
		pages[0].setSoftkey(1, 0);
		pages[0].layout(Resources.displayWidth(), Resources.displayHeight());
		
		// 1
		pages[1] = GameMidlet.instance.newSprite();
		pages[1].init(1, 2, 1);
		pages[1].setTitle(text3, (Image)null, 1);
		pages[1].setItem(0, 1, null, icons, 0);
		pages[1].setItem(1, 1, text2, (Image[])null, 0);
		if (linkEnabled)  pages[1].setSoftkey(24, 0);
		pages[1].setSoftkey(6, 1); // exit
		pages[1].layout(Resources.displayWidth(), Resources.displayHeight());

		// 2
		pages[2] = GameMidlet.instance.newSprite();
		pages[2].init(1, 2, 1);
		pages[2].setTitle(text3, (Image)null, 1);
		pages[2].setItem(0, 1, null, icons, 0);
		pages[2].setItem(1, 1, text1b, (Image[])null, 0);
		if (linkEnabled)  pages[2].setSoftkey(24, 0);
		// When over the limit, page 2 offers exit (6) in place of back (5), so the user cannot
		// return to the game.
		if (useCount > useLimit)
			pages[2].setSoftkey(6, 1);
		else
			pages[2].setSoftkey(5, 1); // back
		pages[2].layout(Resources.displayWidth(), Resources.displayHeight());
	}
}
