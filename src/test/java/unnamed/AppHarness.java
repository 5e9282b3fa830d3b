package unnamed;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this JVM, and works it as a user would:
 * keys and taps on the canvas, on the emulator's event thread.
 */
public final class AppHarness {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The service stand-in, on the port the packed resources name (-Dservice.port). */
	public static com.sun.net.httpserver.HttpServer service;

	public static void startService() throws Exception {
		service = stubs.Service.start(Integer.getInteger("service.port", 18080).intValue());
	}

	public static void stopService() {
		service.stop(0);
	}

	/** Starts the service and the app, and waits for the main menu. */
	public static App start() throws Exception {
		if (BaseScreen.app == null) {
			startService();
			launch();
		}
		waitFor(MenuScreen3.class);
		return BaseScreen.app;
	}

	public static void launch() {
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.App" });
	}

	public static void key(final int code) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				BaseScreen.canvas.keyPressed(code);
			}
		});
	}

	public static void keys(String typed) throws Exception {
		for (int i = 0; i < typed.length(); i++) {
			key(typed.charAt(i));
		}
	}

	public static void tap(final int x, final int y) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				BaseScreen.canvas.pointerPressed(x, y);
			}
		});
	}

	/** Paints the current screen once, as the display would. */
	public static void paint() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				paintHere();
			}
		});
	}

	/** Paints the current screen into an image, on the calling thread. */
	private static void paintHere() {
		javax.microedition.lcdui.Image i = javax.microedition.lcdui.Image.createImage(BaseScreen.canvas.getWidth(), BaseScreen.canvas.getHeight());
		BaseScreen.canvas.paint(i.getGraphics());
	}

	/**
	 * Paints, then names the soft-key labels shown by their touch regions: "OK Back", "OK", "Back" or "".
	 * Both in one step on the event thread, where the app's own paints run, so none clears the regions between.
	 */
	public static String softKeys() throws Exception {
		final String[] labels = new String[1];
		onEventThread(new Runnable() {
			public void run() {
				paintHere();
				int w = BaseScreen.canvas.getWidth(), y = BaseScreen.canvas.getHeight() - 5;
				InputManager m = InputManager.getInstance();
				labels[0] = ((m.hitTest(5, y) == 16642 ? "OK " : "") + (m.hitTest(w - 5, y) == 16641 ? "Back" : "")).trim();
			}
		});
		return labels[0];
	}

	private static void onEventThread(final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		synchronized (done) {
			BaseScreen.app.display.callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						synchronized (done) {
							ran[0] = true;
							done.notifyAll();
						}
					}
				}
			});
			while (!ran[0]) {
				done.wait(10000);
			}
		}
	}

	/** Waits up to 20 s for a screen of the class to be current, and returns it. */
	public static BaseScreen waitFor(Class screen) throws Exception {
		for (int i = 0; i < 400; i++) {
			// one read: a switch of the app's own sets the screen to null on its way
			BaseScreen current = BaseScreen.canvas == null ? null : BaseScreen.canvas.screen;
			if (current != null && current.getClass() == screen) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screen.getName() + ", current: " + (BaseScreen.canvas == null ? null : BaseScreen.canvas.screen));
	}

	/** The microphone hears 2 s of the tone, 8 kHz 16-bit mono; gives back the WAV file's bytes. */
	public static byte[] hear(int hz) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(32044).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(32036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
		for (int i = 0; i < 16000; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
		File f = File.createTempFile("tone", ".wav");
		f.deleteOnExit();
		System.setProperty("capture.file", Files.write(f.toPath(), b.array()).toString());
		return b.array();
	}

	public static String param(String name) {
		return (String) BaseScreen.canvas.cache.get(name);
	}
}
