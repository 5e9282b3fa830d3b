package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * My tags: the kept tags newest first, a tag opened with its cover fetched and kept, paging with
 * wrap-around, and the delete in the tag's detail view.
 */
public class MyTagsTest {
	static App withTags(int n, String cover) throws Exception {
		if (BaseScreen.app != null) {
			BaseScreen.app.showMainMenu();
		}
		App app = AppHarness.start();
		app.tagStore.deleteStore();
		for (int i = 1; i <= n; i++) {
			Thread.sleep(2);
			app.tagStore.saveTag(new Bookmark(0, new ServiceResponse("[track]\nid=" + i + "\nartist=A\ntitle=T" + i
					+ "\n" + cover + "[addon]\nname=p\nkind=3\nmime=application/x-url\nurl=u\n").getCatalog()), true);
		}
		return app;
	}

	@Test
	public void fromTheMainMenuToAnOpenedTagWithItsCoverFetched() throws Exception {
		App app = withTags(0, "");
		AppHarness.key('2');
		AppHarness.waitFor(ActionScreen.class);
		AppHarness.key(AppHarness.LEFT_SOFT); // the notice: select leaves
		AppHarness.waitFor(MenuScreen3.class);

		withTags(3, "coverurl=http://127.0.0.1:" + Integer.getInteger("service.port", 18080) + "/cover?id=2\n");
		AppHarness.key('2');
		ActionScreen list = (ActionScreen) AppHarness.waitFor(ActionScreen.class);
		assertEquals("1/3", AppHarness.param("{page}"));
		// pushing the cursor past the end of a short page stops at its last row
		list.onCommand(0, 0, (short) 31236);
		assertEquals("3/3", AppHarness.param("{page}"));
		AppHarness.key(AppHarness.UP);
		AppHarness.key(AppHarness.UP);
		AppHarness.paint();
		AppHarness.tap(10, list.itemY + list.selectedItemImage.height + 2); // the second row
		TrackScreen track = (TrackScreen) AppHarness.waitFor(TrackScreen.class);
		Bookmark tag = list.pager.getTag(1);
		assertEquals("T2", tag.content.getTitle());
		assertEquals("A: T2", AppHarness.param("{idartisttrack}"));
		for (int i = 0; i < 100 && tag.flags == 0; i++) {
			Thread.sleep(50);
		}
		assertNotNull(app.tagStore.loadCoverArt(tag));
		assertSame(tag.thumbnail, BaseScreen.canvas.cache.get("{idart}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		assertSame(list, AppHarness.waitFor(ActionScreen.class));
		assertEquals("2/3", AppHarness.param("{page}"));
	}

	@Test
	public void pagesWrapAroundAndTheDetailViewDeletes() throws Exception {
		App app = withTags(9, "");
		AppHarness.key('2');
		ActionScreen list = (ActionScreen) AppHarness.waitFor(ActionScreen.class);
		int v = list.visibleCount;
		assertTrue(v > 1 && v < 9);
		AppHarness.key(AppHarness.UP);
		assertEquals("9/9", AppHarness.param("{page}"));
		assertEquals(9 - v, list.pageOffset);
		AppHarness.key(AppHarness.DOWN);
		assertEquals("1/9", AppHarness.param("{page}"));
		for (int i = 0; i < v; i++) {
			AppHarness.key(AppHarness.DOWN);
		}
		assertEquals(1, list.pageOffset);
		assertEquals((v + 1) + "/9", AppHarness.param("{page}"));

		AppHarness.key(AppHarness.FIRE);
		AppHarness.waitFor(TrackScreen.class);
		assertEquals("A: T" + (9 - v), AppHarness.param("{idartisttrack}"));
		AppHarness.key(AppHarness.LEFT_SOFT); // the actions: add-ons, get the track, delete
		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.DOWN);
		AppHarness.key(AppHarness.FIRE);
		AppHarness.key(AppHarness.LEFT_SOFT);
		assertSame(list, AppHarness.waitFor(ActionScreen.class));
		assertEquals(8, list.pager.tagCount);
		assertEquals((v + 1) + "/8", AppHarness.param("{page}"));
		assertEquals("T" + (8 - v), list.pager.getTag(list.cursorIndex).content.getTitle());
		// a window that runs past the last tag loads the tags up to it
		assertTrue(app.tagStore.loadLibrary(6, 5));
		assertEquals(2, app.tagStore.getCount());
	}
}
