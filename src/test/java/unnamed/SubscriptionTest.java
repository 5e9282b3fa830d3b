package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The account (main menu key 3) against the service stand-in: a plan subscribed, the account
 * text's rules, and a fatal error code that leaves the screen.
 */
public class SubscriptionTest {
	private static SubscriptionScreen account() throws Exception {
		AppHarness.start();
		AppHarness.key('3');
		SubscriptionScreen s = (SubscriptionScreen) AppHarness.waitFor(SubscriptionScreen.class);
		await(s, 2);
		return s;
	}

	private static void await(BaseScreen s, int state) throws Exception {
		for (int i = 0; i < 200 && s.state != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, s.state);
	}

	/** The account text for the service's answer, which here comes from the test alone. */
	private static String accountText(final String answer) throws Exception {
		App app = AppHarness.start();
		HttpServer paid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		paid.createContext("/", x -> {
			byte[] b = answer.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		paid.start();
		app.config.setUserUrl("http://127.0.0.1:" + paid.getAddress().getPort() + "/user");
		try {
			account();
			String text = AppHarness.param("{accountinfo}");
			AppHarness.key(AppHarness.RIGHT_SOFT);
			return text;
		} finally {
			app.config.setUserUrl(app.registration.userUrl);
			paid.stop(0);
		}
	}

	@Test
	public void subscribesToTheSecondPlanAndTheAccountShowsItPending() throws Exception {
		SubscriptionScreen s = account();
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertEquals(3, s.state);
		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.FIRE);
		assertEquals(4, s.state);
		assertEquals("Plus", AppHarness.param("{sub-name}"));
		// the third action, the plan's details
		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.FIRE);
		assertEquals(6, s.state);
		Field detail = SubscriptionScreen.class.getDeclaredField("planDetailView");
		detail.setAccessible(true);
		assertEquals("Plan: Plus", ((Widget) detail.get(s)).lines[0]);
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertEquals(4, s.state);
		AppHarness.key(AppHarness.UP);
		AppHarness.key(AppHarness.UP);
		AppHarness.key(AppHarness.FIRE);
		assertEquals(13, s.state);
		AppHarness.key(AppHarness.LEFT_SOFT);
		await(s, 9);
		assertEquals("OK", AppHarness.softKeys());
		AppHarness.key(AppHarness.LEFT_SOFT);
		await(s, 2);
		assertTrue(AppHarness.param("{accountinfo}").indexOf("Pending: Plus\nTitle: Tags and ringtones") > 0);
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.waitFor(MenuScreen3.class);
	}

	@Test
	public void accountTextShowsTheActiveSubscriptionOrNoneAndTheBilling() throws Exception {
		// the stand-in bills nothing and holds no subscription
		account();
		String none = AppHarness.param("{accountinfo}");
		assertTrue(none.startsWith("You have no subscription yet.\n\nNo active subscription.\n\n"));
		assertTrue(none.endsWith("No billing plan."));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		String active = accountText("[sub]\ncategory=16\nguid=Plus\ntag=4.00 EUR/month\ntitle=Tags and ringtones\nlink=SUB\n");
		assertTrue(active.startsWith("Subscription: Plus\nPrice: 4.00 EUR/month\nTitle: Tags"));
		assertTrue(active.endsWith("\n\nNo billing plan."));
		String billed = accountText("[billing]\ncategory=500\nplan=Basic\ndue=2031-01-31\n");
		assertTrue(billed.startsWith("No active subscription.\n\n"));
		assertTrue(billed.endsWith("\n\nPlan: Basic\nDate: Fri 31 Jan 2031"));
	}

	@Test
	public void aFatalErrorCodeLeavesTheAccountWithoutRetry() throws Exception {
		App app = AppHarness.start();
		final int[] asked = new int[1];
		HttpServer forbidding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		forbidding.createContext("/", x -> {
			asked[0]++;
			x.sendResponseHeaders(403, -1);
			x.close();
		});
		forbidding.start();
		app.config.setUserUrl("http://127.0.0.1:" + forbidding.getAddress().getPort() + "/user");
		try {
			AppHarness.key('3');
			AppHarness.waitFor(MenuScreen3.class);
			assertEquals(1, asked[0]);
		} finally {
			app.config.setUserUrl(app.registration.userUrl);
			forbidding.stop(0);
		}
	}
}
