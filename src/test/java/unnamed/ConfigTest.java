package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ConfigTest {
	/** 2 s of a tone, 8 kHz 16-bit mono PCM WAV. */
	static byte[] wav(double hz) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int[] head = { 0x46464952, 36 + 32000, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 16000, 0x100002, 0x61746164, 32000 };
		for (int i = 0; i < head.length; i++) {
			d.writeInt(Integer.reverseBytes(head[i]));
		}
		for (int i = 0; i < 16000; i++) {
			d.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000))));
		}
		return b.toByteArray();
	}

	@Test
	public void tagThroughService() throws Exception {
		HttpServer s = stubs.Service.start(0);
		String base = "http://127.0.0.1:" + s.getAddress().getPort();
		Config c = new Config();
		c.setServerUrl(base + "/recognise");
		c.setClientId(base + "/result");
		try {
			CatalogList t = c.fetchResult(c.recognise(new ByteArrayInputStream(wav(662)), "audio/x-wav"));
			assertEquals("Fifth Above", t.getTitle());
			assertNull(c.fetchResult(c.recognise(new ByteArrayInputStream(wav(1000)), "audio/x-wav")));
		} finally {
			s.stop(0);
		}
		try {
			c.recognise(new ByteArrayInputStream(wav(662)), "audio/x-wav");
			fail();
		} catch (ErrorCodes e) {
			assertEquals(ErrorCodes.CONNECT, e.code);
		}
	}
}
