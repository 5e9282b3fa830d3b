package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The settings' update check with the stand-in offering an upgrade, offering none, and stopped;
 * the reset, which empties my tags and brings the settings back to their defaults.
 */
public class UpgradeResetTest {
	private static void waitState(BaseScreen s, int state) throws Exception {
		for (int i = 0; s.state != state && i < 200; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, s.state);
	}

	@Test
	public void upgradeQuestionThenNoneThenTheError() throws Exception {
		App app = AppHarness.start();
		System.setProperty("service.upgrade", "127.0.0.1:1/new");
		waitState(SettingsTest.pick(2), 6);
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(MenuScreen2.class);
		assertEquals(app.getString((short) 16390), AppHarness.param("{title}"));
		assertEquals(app.getString((short) 16898) + "\nhttp://127.0.0.1:1/new", AppHarness.param("{error-text}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.RIGHT_SOFT);

		System.clearProperty("service.upgrade");
		waitState(SettingsTest.pick(2), 5);
		assertEquals(app.getString((short) 17186), AppHarness.param("{title}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.RIGHT_SOFT);

		AppHarness.stopService();
		SettingsTest.pick(2);
		AppHarness.waitFor(MenuScreen2.class);
		assertEquals(app.getString((short) 16899), AppHarness.param("{error-text}"));
		assertEquals("#1", AppHarness.param("{error-code}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.RIGHT_SOFT);
	}

	@Test
	public void resetEmptiesMyTagsAndRestoresTheSettings() throws Exception {
		App app = AppHarness.start();
		app.tagStore.saveTag(new Bookmark(0, new CatalogList(new Hashtable(), new Vector())), true);
		SettingsTest.pick(1);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		MenuScreen s = SettingsTest.pick(3);
		assertEquals(1, s.state);
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertEquals(3, s.state);
		assertEquals("OK", AppHarness.softKeys());
		assertEquals(0, app.tagStore.tagCount);
		assertFalse(app.settings.showHints);
		assertFalse(new SettingsStore().showHints);
		assertFalse(app.isLicensed());
		// the bases from the resources stay: tagging records its 5 seconds
		assertEquals(5, app.settings.recogBase);
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.key(AppHarness.RIGHT_SOFT);
	}
}
