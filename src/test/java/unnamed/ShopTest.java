package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpContext;

/**
 * The add-ons shop, opened from a tag's view as a user would: track 1 of the stand-in has a free
 * page and a charged ringtone.
 */
public class ShopTest {
	private static ShopScreen openShop(Vector addons) throws Exception {
		openTag(addons);
		// the actions, then the first of them: add-ons (no sound add-on, no cover: no play, no details)
		press(AppHarness.LEFT_SOFT, AppHarness.LEFT_SOFT);
		return (ShopScreen) AppHarness.waitFor(ShopScreen.class);
	}

	private static void openTag(Vector addons) throws Exception {
		final App app = BaseScreen.app != null ? BaseScreen.app : AppHarness.start();
		Hashtable h = new Hashtable();
		h.put("id", "1");
		h.put("artist", "The Sine Quartet");
		h.put("title", "Concert Pitch");
		final Bookmark b = new Bookmark(0, new CatalogList(h, addons));
		app.tagStore.saveTag(b, true);
		app.display.callSerially(new Runnable() {
			public void run() {
				app.openBookmark(app.tagStore, b);
			}
		});
		AppHarness.waitFor(TrackScreen.class);
	}

	private static void press(int... codes) throws Exception {
		for (int c : codes) {
			AppHarness.key(c);
		}
	}

	private static void waitState(BaseScreen s, int state) throws Exception {
		for (int i = 0; i < 400 && s.state != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, s.state);
	}

	@Test
	public void chargedAddOnShowsPriceAndTermsThenTheUnpaidOrderAnswer() throws Exception {
		ShopScreen shop = openShop(new Vector());
		press(AppHarness.DOWN, AppHarness.LEFT_SOFT);
		waitState(shop, 3);
		assertEquals("1.50 EUR", AppHarness.param("{buyprice}"));
		press(AppHarness.DOWN, AppHarness.LEFT_SOFT);
		assertEquals(4, shop.state);
		assertEquals("OK", AppHarness.softKeys());
		press(AppHarness.DOWN);
		assertEquals("2/2", AppHarness.param("{page}"));
		press(AppHarness.LEFT_SOFT, AppHarness.UP, AppHarness.LEFT_SOFT);
		assertEquals(10, shop.state);
		press(AppHarness.LEFT_SOFT);
		waitState(shop, 7);
		press(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(MenuScreen2.class);
		assertTrue(AppHarness.param("{error-text}").startsWith("The order of 1-ring is left unpaid"));
	}

	@Test
	public void freeAddOnShowsItsTextAndBackReturnsToTheList() throws Exception {
		ShopScreen shop = openShop(new Vector());
		press(AppHarness.LEFT_SOFT);
		assertEquals(11, shop.state);
		press(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(MenuScreen2.class);
		assertEquals("Add-on", AppHarness.param("{title}"));
		assertEquals("http://127.0.0.1:" + AppHarness.service.getAddress().getPort() + "/list?id=1", AppHarness.param("{error-text}"));
		press(AppHarness.RIGHT_SOFT);
		AppHarness.waitFor(ShopScreen.class);
		assertEquals(0, shop.state);
		assertEquals("The Sine Quartet: Concert Pitch", AppHarness.param("{idartisttrack}"));
	}

	@Test
	public void getTheTrackAsksForTheAddOnsOnceUnderTheTagsId() throws Exception {
		AppHarness.start();
		final Vector asked = new Vector();
		HttpContext c = AppHarness.service.createContext("/addons", x -> {
			asked.addElement(x.getRequestURI().getQuery());
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		try {
			openTag(new Vector());
			press(AppHarness.LEFT_SOFT, AppHarness.DOWN, AppHarness.LEFT_SOFT);
			AppHarness.waitFor(ShopScreen.class);
			assertEquals(1, asked.size());
			assertTrue(((String) asked.elementAt(0)).indexOf("id=1") >= 0);
		} finally {
			AppHarness.service.removeContext(c);
		}
	}

	@Test
	public void addOnWithoutPriceEndsInState9() throws Exception {
		AddonBean a = new AddonBean();
		a.name = "1-unknown";
		a.content = ItemKind.of(1);
		Vector v = new Vector();
		v.addElement(a);
		ShopScreen shop = openShop(v);
		press(AppHarness.LEFT_SOFT);
		waitState(shop, 9);
		assertEquals("Back", AppHarness.softKeys());
	}

	@Test
	public void failedPriceFetchCanBeLeftOrEndsInTheErrorView() throws Exception {
		ShopScreen shop = openShop(new Vector());
		AppHarness.stopService();
		try {
			press(AppHarness.DOWN, AppHarness.LEFT_SOFT, AppHarness.RIGHT_SOFT);
			assertEquals(0, shop.state);
			press(AppHarness.LEFT_SOFT);
			waitState(shop, 2);
			assertEquals("#1", AppHarness.param("{error-code}"));
		} finally {
			AppHarness.startService();
		}
	}
}
