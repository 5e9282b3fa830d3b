package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Profile: with nobody signed in, its first item ends on the sign-in outcome, a message that
 * returns to the profile; its second item pages its info text.
 */
public class ProfileTest {
	@Test
	public void signInOutcomeReturnsToTheProfileAndTheInfoViewPages() throws Exception {
		App app = AppHarness.start();
		AppHarness.key('4');
		AppHarness.waitFor(PlaybackMenuScreen.class);
		AppHarness.key(AppHarness.FIRE);
		AppHarness.waitFor(MenuScreen2.class);
		assertEquals(app.getString((short) 16914), AppHarness.param("{error-text}"));
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(PlaybackMenuScreen.class);

		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.FIRE);
		assertEquals("1/2", AppHarness.param("{page}"));
		assertEquals("OK", AppHarness.softKeys());
		AppHarness.key(AppHarness.DOWN);
		assertEquals("2/2", AppHarness.param("{page}"));
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertEquals(app.getString((short) 17153), AppHarness.param("{title}"));
	}
}
