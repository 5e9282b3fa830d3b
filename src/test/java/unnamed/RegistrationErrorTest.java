package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A start with the service stopped: the registration's error on the message screen, whose key
 * sequence opens the device info, and whose soft keys leave the app.
 */
public class RegistrationErrorTest {
	@Test
	public void failedRegistrationShowsItsErrorAndTheKeySequenceOpensDeviceInfo() throws Exception {
		AppHarness.launch();
		BaseScreen error = AppHarness.waitFor(MenuScreen2.class);
		assertFalse(BaseScreen.app.registration.configValid);
		assertEquals("#1", AppHarness.param("{error-code}"));
		// a wrong key restarts the sequence and is not its first key: the fourth * is lost, the last starts it
		AppHarness.keys("*#9*#9#*");
		assertSame(error, BaseScreen.canvas.screen);
		AppHarness.keys("#9#*");
		BaseScreen info = AppHarness.waitFor(ProgressPage.class);

		// five pages; right stops at the last
		int[][] pages = new int[6][];
		for (int p = 0; p < 6; p++) {
			pages[p] = draw(info);
			AppHarness.key(AppHarness.RIGHT);
		}
		for (int p = 0; p < 4; p++) {
			assertFalse(Arrays.equals(pages[p], pages[p + 1]));
		}
		assertArrayEquals(pages[4], pages[5]);
		// the keys page scrolls down
		AppHarness.key(AppHarness.LEFT);
		AppHarness.key(AppHarness.DOWN);
		int[] top = draw(info);
		AppHarness.key(AppHarness.DOWN);
		assertFalse(Arrays.equals(top, draw(info)));

		AppHarness.tap(10, 10);
		assertSame(error, BaseScreen.canvas.screen);
		AppHarness.keys("*#9#*");
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertSame(error, BaseScreen.canvas.screen);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App);
	}

	private static int[] draw(BaseScreen s) {
		int w = BaseScreen.canvas.getWidth(), h = BaseScreen.canvas.getHeight();
		Image i = Image.createImage(w, h);
		s.render(i.getGraphics());
		int[] rgb = new int[w * h];
		i.getRGB(rgb, 0, w, 0, 0, w, h);
		return rgb;
	}
}
