package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A demo build (Demo: true in the JAD that MicroEmulator is given) shows the splash's DEMO notice
 * before the main menu, however fast the service answers.
 */
public class DemoTest {
	@Test
	public void aDemoStartShowsTheNoticeBeforeTheMenu() throws Exception {
		File jad = File.createTempFile("demo", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), "MIDlet-Name: unnamed\nMIDlet-Version: 1.0\nDemo: true\n".getBytes("UTF-8"));
		AppHarness.startService();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.App", "--propertiesjad", jad.getPath() });
		Field notice = SplashScreen.class.getDeclaredField("demoState");
		notice.setAccessible(true);
		long shown = 0, end = System.currentTimeMillis() + 20000;
		BaseScreen s = null;
		while (!(s instanceof MenuScreen3) && System.currentTimeMillis() < end) {
			if (shown == 0 && s instanceof SplashScreen && notice.getInt(s) == 1) {
				shown = System.currentTimeMillis();
			}
			Thread.sleep(20);
			s = BaseScreen.canvas == null ? null : BaseScreen.canvas.screen;
		}
		assertTrue(s instanceof MenuScreen3);
		// the notice stays for as long as the countdown ran: 12 ticks at 6 a second
		assertTrue(shown > 0 && System.currentTimeMillis() - shown >= 1800);
	}
}
