package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpContext;

/**
 * "Tag now" from the main menu, with the microphone stand-in hearing a tone: the stages, the
 * kept tag, no match, the service out of reach, and back while recording.
 */
public class TaggingTest {
	/** "Tag now", the menu's first item, with the microphone hearing 2 s of the tone. */
	private static void tag(int hz) throws Exception {
		AppHarness.hear(hz);
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(ProgressScreen.class);
	}

	private static void until(String param, String value) throws Exception {
		for (int i = 0; i < 400 && !value.equals(AppHarness.param(param)); i++)
			Thread.sleep(50);
		assertEquals(value, AppHarness.param(param));
	}

	private static int kept() throws Exception {
		try {
			return RecordStore.openRecordStore("triidlib", false).getNumRecords();
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			return 0;
		}
	}

	@Test
	public void tagNowRecognisesTheToneKeepsTheTagAndOpensIt() throws Exception {
		App app = AppHarness.start();
		int before = kept();
		// the phone, with its vibrations written down
		final Device phone = DeviceFactory.getDevice();
		final Vector buzzes = new Vector();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
			if (m.getName().equals("vibrate")) {
				buzzes.addElement(a[0]);
			}
			return m.invoke(phone, a);
		}));
		try {
			app.settings.vibrateOn = false;
			tag(440);
			until("{idartisttrack}", "The Sine Quartet: Concert Pitch");
			assertEquals(0, buzzes.size());
			AppHarness.key(AppHarness.RIGHT_SOFT);
			AppHarness.waitFor(MenuScreen3.class);
			app.settings.vibrateOn = true;
			tag(660);
			until("{idartisttrack}", "Oscillator Kids: Fifth Above");
			assertEquals(1, buzzes.size());
		} finally {
			DeviceFactory.setDevice(phone);
		}
		assertEquals(app.getString((short) 17162), AppHarness.param("{title}"));
		assertEquals(before + 2, kept());
		Bookmark b = app.tagStore.loadSingleTag(0);
		assertEquals("Fifth Above", b.content.getTitle());
		// the cover came as base64 and is kept, decoded, in "triidlibca"
		byte[] art = app.tagStore.loadCoverArt(b);
		assertNotNull(Image.createImage(art, 0, art.length));
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(TrackScreen.class);
		assertEquals("Oscillator Kids: Fifth Above", AppHarness.param("{idartisttrack}"));
		AppHarness.key(AppHarness.RIGHT_SOFT);
		AppHarness.waitFor(MenuScreen3.class);
	}

	@Test
	public void aToneOfNoTrackKeepsNothing() throws Exception {
		App app = AppHarness.start();
		int before = kept();
		tag(1234);
		AppHarness.waitFor(MenuScreen2.class);
		assertEquals(app.getString((short) 16910), AppHarness.param("{error-text}"));
		AppHarness.key(AppHarness.LEFT_SOFT);
		AppHarness.waitFor(MenuScreen3.class);
		assertEquals(before, kept());
	}

	@Test
	public void theServiceUnreachableGivesTheErrorStopsTheRecorderThenTheMenu() throws Exception {
		App app = AppHarness.start();
		// the upload goes to a port where nobody listens, so it fails while the recording goes on
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		app.config.setRecogniseUrl("http://127.0.0.1:" + gone.getLocalPort() + "/recognise");
		try {
			tag(440);
			AppHarness.waitFor(MenuScreen2.class);
			assertEquals("#" + ErrorCodes.CONNECT, AppHarness.param("{error-code}"));
			// the failed upload stops the recorder, well before its 5 s are up
			Field worker = AudioRecorder.class.getDeclaredField("worker");
			worker.setAccessible(true);
			for (int i = 0; i < 20 && worker.get(app.recorder) != null; i++)
				Thread.sleep(50);
			assertNull(worker.get(app.recorder));
			AppHarness.key(AppHarness.LEFT_SOFT);
			AppHarness.waitFor(MenuScreen3.class);
		} finally {
			app.config.setRecogniseUrl(app.registration.recogniseUrl);
		}
	}

	@Test
	public void backWhileRecordingSendsAndKeepsNothing() throws Exception {
		App app = AppHarness.start();
		int before = kept();
		final int[] posts = { 0 };
		HttpContext c = AppHarness.service.createContext("/recognise", x -> {
			posts[0]++;
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		try {
			tag(440);
			until("{stage}", app.getString((short) 16386));
			AppHarness.key(AppHarness.RIGHT_SOFT);
			AppHarness.waitFor(MenuScreen3.class);
			Thread.sleep(2000);
			assertEquals(0, posts[0]);
			assertEquals(before, kept());
		} finally {
			AppHarness.service.removeContext(c);
		}
	}
}
