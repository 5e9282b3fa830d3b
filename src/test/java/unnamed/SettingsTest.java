package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Tag on start, toggled in the settings, is kept in its record store: after leaving, and after the
 * app starts again in the same emulator (MicroEmulator's memory record stores live as long as the
 * emulator), where tagging then starts at once.
 */
public class SettingsTest {
	/** From the main menu: the settings, then its item at that place (0 vibrate ... 4 registration). */
	static MenuScreen pick(int item) throws Exception {
		AppHarness.key('5');
		MenuScreen s = (MenuScreen) AppHarness.waitFor(MenuScreen.class);
		for (int i = BaseScreen.app.isLicensed() ? 0 : 1; i < item; i++) {
			AppHarness.key(AppHarness.DOWN);
		}
		AppHarness.key(AppHarness.FIRE);
		return s;
	}

	@Test
	public void tagOnStartIsKeptAndStartsTaggingAtTheNextStart() throws Exception {
		App first = AppHarness.start();
		pick(1);
		assertEquals("Yes", AppHarness.param("{tagonstart-setting}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.LEFT_SOFT);

		File silence = File.createTempFile("silence", ".wav");
		silence.deleteOnExit();
		Files.write(silence.toPath(), new byte[80000]);
		System.setProperty("capture.file", silence.getPath());
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		AppHarness.waitFor(ProgressScreen.class);
		assertNotSame(first, BaseScreen.app);
	}
}
