package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Help opened from My tags: it pages, and goes back by *#9#* or the four corner taps; its right
 * soft key goes to the main menu.
 */
public class HelpTest {
	@Test
	public void helpPagesAndLeavesByItsThreeWays() throws Exception {
		AppHarness.start();
		AppHarness.key('2');
		BaseScreen tags = AppHarness.waitFor(ActionScreen.class);
		AppHarness.key('6');
		AppHarness.waitFor(HelpScreen.class);
		assertEquals("Back", AppHarness.softKeys());
		assertEquals("1/2", AppHarness.param("{page}"));
		AppHarness.key(AppHarness.DOWN);
		assertEquals("2/2", AppHarness.param("{page}"));
		// key 5 is swallowed: it neither counts nor restarts the sequence
		AppHarness.keys("*#59#*");
		assertSame(tags, BaseScreen.canvas.screen);

		AppHarness.key('6');
		int r = BaseScreen.canvas.getWidth() - 1, b = BaseScreen.canvas.getHeight() - 30;
		AppHarness.tap(0, 0);
		AppHarness.tap(r, 0);
		AppHarness.tap(0, b);
		AppHarness.tap(r, b);
		assertSame(tags, BaseScreen.canvas.screen);

		AppHarness.key('6');
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.waitFor(MenuScreen3.class);
	}
}
