package trireme;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.ResourceReader;

/**
 * The MIDlet base: the display, the one canvas, the packed resources, the device's identity and
 * the commands a running flow checks for.
 */
public abstract class Trireme extends MIDlet implements CommandListener {
	public Display display;
	public MainCanvas mainCanvas;
	public ResourceReader resources;
	public final Commands commands = new Commands();
	private Object issued;

	public static final class Commands {
		public final Object cancel = new Object();
	}

	/**
	 * True once for a command issued since the last check, e.g. cancel while a registration runs.
	 */
	public final synchronized boolean process(Object c) {
		if (issued != c) {
			return false;
		}
		issued = null;
		return true;
	}

	public final synchronized void issue(Object c) {
		issued = c;
	}

	public String getString(short id) {
		return resources.getString(id);
	}

	public String getDeviceId() {
		return System.getProperty("phone.imei");
	}

	public String getModelName() {
		return System.getProperty("microedition.platform");
	}

	public String getNetworkOperator() {
		return System.getProperty("phone.operator");
	}

	public abstract void onShow();

	public final void showMessage(String text) {
		display.setCurrent(new Alert(null, text, null, AlertType.ERROR), mainCanvas);
	}

	/**
	 * The alert stays until dismissed, and dismissing it ends the MIDlet.
	 */
	public final void showFatalError(String text) {
		Alert a = new Alert(null, text, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		a.setCommandListener(this);
		display.setCurrent(a);
	}

	public final void commandAction(Command c, Displayable d) {
		exit();
	}

	public final void exit() {
		issue(commands.cancel);
		try {
			destroyApp(true);
		} catch (Exception e) {
		}
		notifyDestroyed();
	}
}
