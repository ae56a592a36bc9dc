import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsMenu
implements Runnable, CommandListener {

	private static DialogScreen[] menus;
	/**
	 * update treats a step as ready only when this equals menus[step], so each new step's dialog
	 * is shown for one call before it is processed.
	 */
	private static DialogScreen currentMenu;
	private static String phoneNumber;
	private static String messageText;
	private static String title;
	private static int step = 0;
	private static Form form;
	private static TextField numberField;
	private static Command sendCommand;
	private static Command cancelCommand;
	private static SmsMenu instance;
	private static MessageConnection connection;

	public static void setTitle(String s) {
		title = s;
	}

	public static void setMessage(String s) {
		messageText = s;
	}

	// Steps: 0 intro, 1 number entry form, 2 sending, 3 sent, 4 failed, 5 empty number, -1 cancelled
	public static int update(int i) {
		GameMidlet.skipTick = true;
		int result = 0;
		if (step == -1) {
			reset();
			return 2;
		}
		if (menus == null) {
			buildMenus();
		}
		// Step 2's dialog is shown on one call and the send happens on the next, so the sending
		// screen is painted before the blocking send.
		if (currentMenu != null && currentMenu == menus[step]) {
			outer: {
				if (step == 2) {
					try {
						// A null or empty number goes to step 5 instead of sending.
						if ((phoneNumber = numberField.getString()) != null && !phoneNumber.equals("")) {
							GameMidlet.skipTick = true;
							sendTry: {
								try {
									try {
										TextMessage message;
										(message = (TextMessage) (connection = (MessageConnection) Connector.open("sms://" + phoneNumber)).newMessage("text"))
											.setAddress("sms://" + phoneNumber);
										message.setPayloadText(messageText);
										connection.send(message);
										// Any exception from opening or sending leads to step 4;
										// the connection is closed and cleared on each path.
										step = 3;
									} catch (Exception e) {
										step = 4;
										break sendTry;
									}
								} catch (Throwable e) {
									try {
										connection.close();
										connection = null;
									} catch (Exception e1) {
									}
									throw e;
								}
								try {
									connection.close();
									connection = null;
									break outer;
								} catch (Exception e) {
									break outer;
								}
							}
							try {
								connection.close();
								connection = null;
							} catch (Exception e) {
							}
						} else {
							step = 5;
						}
					} catch (Exception e) {
					}
				} else {
					int[] values;
					if ((values = currentMenu.update(i)) != null) {
						if (step == 0) {
							// Soft key 5 is the cancel key that buildMenus gives menu 0.
							if (values[1] == 5) {
								result = 2;
							} else {
								step = 1;
							}
						}
						if (step == 3) {
							result = 1;
						}
						if (step == 4) {
							result = 2;
						}
						// After the empty-number notice, step 1 builds the entry form again.
						if (step == 5) {
							step = 1;
						}
					}
				}
			}
			if (result != 0) {
				reset();
			}
			return result;
		}
		if (step == 1) {
			// The form is built only on the call that leaves a dialog; later calls in step 1 do
			// nothing until commandAction changes the step.
			if (currentMenu != null) {
				currentMenu = null;
				Resources.clearSoftKeys();
				// Hidden while the form is current; commandAction makes it visible again.
				Resources.setVisible(false);
				// Constraint 3 is TextField.PHONENUMBER, limited to 15 characters.
				numberField = new TextField(Resources.text(186), "", 15, 3);
				(form = new Form(Resources.text(187))).append(numberField);
				form.append(messageText);
				sendCommand = new Command(Resources.text(176), 1, 0);
				cancelCommand = new Command(Resources.text(165), 2, 0);
				form.addCommand(sendCommand);
				form.addCommand(cancelCommand);
				if (instance == null) {
					instance = new SmsMenu();
				}
				form.setCommandListener(instance);
				GameMidlet.setCurrent(form);
			}
		} else {
			(currentMenu = menus[step]).activate();
		}
		return 0;
	}

	/**
	 * Menu 0 shows the title, falling back to text 185; index 1 gets no label or soft keys because
	 * step 1 uses the form, and index 2 gets no soft keys.
	 */
	public static void buildMenus() {
		if (title == null) {
			title = Resources.text(185);
		}
		menus = new DialogScreen[6];
		String formTitle = Resources.text(187);
		for (int index = 0; index < 6; index++) {
			String label = null;
			int topItem = -1;
			int bottomItem = -1;
			if (index == 0) {
				label = title;
				topItem = 1;
				bottomItem = 5;
			}
			if (index == 2) {
				label = Resources.text(188);
			}
			if (index == 3) {
				label = Resources.text(189);
				topItem = 1;
			}
			if (index == 4) {
				label = Resources.text(191);
				topItem = 1;
			}
			if (index == 5) {
				label = Resources.text(190);
				topItem = 1;
			}
			menus[index] = GameMidlet.instance.newSprite();
			menus[index].init(1, 1, 0);
			menus[index].setTitle(formTitle, null, 1);
			menus[index].setItem(0, 1, label, null, 0);
			menus[index].layout(Resources.displayWidth(), Resources.displayHeight());
			if (topItem != -1) {
				menus[index].setSoftkey(topItem, 0);
			}
			if (bottomItem != -1) {
				menus[index].setSoftkey(bottomItem, 1);
			}
		}
	}

	public static void draw(Graphics graphics) {
		if (currentMenu != null) {
			currentMenu.paint(graphics, 0, 0);
		}
	}

	public static void handleKey(int key, int type) {
		if (currentMenu != null) {
			currentMenu.handleKey(key, type);
		}
	}

	public static void handlePointer(int x, int y, int type) {
		if (currentMenu != null) {
			currentMenu.handlePointer(x, y, type);
		}
	}

	private static void reset() {
		Resources.clearSoftKeys();
		step = 0;
		// Clearing menus forces buildMenus on the next update.
		menus = null;
		currentMenu = null;
		messageText = null;
		title = null;
		sendCommand = null;
		cancelCommand = null;
		form = null;
		numberField = null;
		instance = null;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only acts in step 1: the send command moves to step 2, and any other command moves to
		// -1, which the next update turns into a reset and result 2.
		if (step == 1) {
			if (command == sendCommand) {
				step = 2;
			} else {
				step = -1;
			}
			Resources.setVisible(true);
		}
	}

	public final void run() {
	}
}
