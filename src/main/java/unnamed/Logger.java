package unnamed;

/**
 * Static error log: hands on to the app's log, or prints when there is no app.
 */
public final class Logger {
	public static void error(String msg, Throwable t) {
		if (BaseScreen.app != null) {
			BaseScreen.app.log("Logger", msg, t);
		} else {
			System.err.println(msg + ": " + t);
		}
	}
}
