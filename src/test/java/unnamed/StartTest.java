package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * From start to the main menu against the service stand-in, and out through the exit question.
 */
public class StartTest {
	@Test
	public void startsRegistersAndShowsTheMenuThenBackAsksToExit() throws Exception {
		App app = AppHarness.start();
		assertTrue(BaseScreen.canvas.screen instanceof MenuScreen3);
		assertEquals(6, BaseScreen.canvas.loadResource((short) 0x1100).getList().getItemCount());
		// the registration is kept in "trireg", and a later start reuses it while it is valid
		assertTrue(app.registration.configValid);
		assertEquals(1, RecordStore.openRecordStore("trireg", false).getNumRecords());
		assertTrue(new ConfigLoader(app).configValid);
		// registration is no licence: the service hands out no registration code
		assertFalse(app.isLicensed());

		BaseScreen menu = BaseScreen.canvas.screen;
		AppHarness.key(AppHarness.RIGHT_SOFT);
		assertSame(BaseScreen.navigator, BaseScreen.canvas.screen);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		assertSame(menu, BaseScreen.canvas.screen);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App);
	}
}
