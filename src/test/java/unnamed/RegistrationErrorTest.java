package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A start with the service stopped: the registration's error on the message screen, whose key
 * sequence opens the device info.
 */
public class RegistrationErrorTest {
	@Test
	public void failedRegistrationShowsItsErrorAndTheKeySequenceOpensDeviceInfo() throws Exception {
		AppHarness.launch();
		AppHarness.waitFor(MenuScreen2.class);
		assertFalse(BaseScreen.app.registration.configValid);
		assertEquals("#1", AppHarness.param("{error-code}"));
		AppHarness.keys("*#9#*");
		AppHarness.waitFor(ProgressPage.class);
	}
}
