package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpContext;

/**
 * "Tag now" from the main menu, with the microphone stand-in hearing a tone: the stages, the
 * kept tag, no match, the service stopped, and back while recording.
 */
public class TaggingTest {
	/** The microphone hears 2 s of the tone, 8 kHz 16-bit mono; "tag now" is the menu's first item. */
	private static void tag(int hz) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(32044).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(32036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
		for (int i = 0; i < 16000; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
		File f = File.createTempFile("tone", ".wav");
		f.deleteOnExit();
		System.setProperty("capture.file", Files.write(f.toPath(), b.array()).toString());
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
		tag(660);
		until("{idartisttrack}", "Oscillator Kids: Fifth Above");
		assertEquals(app.getString((short) 17162), AppHarness.param("{title}"));
		assertEquals(before + 1, kept());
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
	public void theServiceStoppedGivesTheErrorThenTheMenu() throws Exception {
		AppHarness.start();
		AppHarness.stopService();
		try {
			tag(440);
			AppHarness.waitFor(MenuScreen2.class);
			assertEquals("#" + ErrorCodes.CONNECT, AppHarness.param("{error-code}"));
			AppHarness.key(AppHarness.LEFT_SOFT);
			AppHarness.waitFor(MenuScreen3.class);
		} finally {
			AppHarness.startService();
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
