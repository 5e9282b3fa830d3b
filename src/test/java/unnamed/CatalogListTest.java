package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Test;

public class CatalogListTest {
	@Test
	public void recordRoundTrip() throws Exception {
		CatalogList t = new ServiceResponse("[track]\nid=7\nartist=A\ntitle=T\ncover=AAEC\nthumb=AwQ=\n"
				+ "[addon]\nname=n\nkind=1\nmime=audio/midi\n[addon]\nname=p\nkind=9\nurl=u\n").getCatalog();
		assertArrayEquals(new byte[] { 0, 1, 2 }, t.getCoverData());
		t.clearCache();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		t.write(new DataOutputStream(b));
		CatalogList r = new CatalogList();
		r.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals("7", r.catalogId);
		assertEquals("A", r.getArtistName());
		assertEquals("T", r.getTrackName());
		assertEquals("base64", r.getEncoding());
		assertNull(r.getCoverImage());
		assertNull(r.getCoverData());
		assertArrayEquals(new byte[] { 3, 4 }, r.getThumbnailData());
		assertEquals(2, r.size());
		assertEquals(0, r.getTrackCount()); // its one sound add-on has no URL to play
		assertEquals("Ringtone", r.get(0).content.title);
		assertNull(r.get(0).url);
		assertFalse(ItemKind.isAvailable(r.get(1).content));
		assertEquals("u", r.get(1).url);
	}
}
