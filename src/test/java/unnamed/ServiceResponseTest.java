package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;

public class ServiceResponseTest {
	/** An answer that comes a byte every 250 ms for 3 s, under a 2 s timeout, is not timed out. */
	@Test
	public void everyReadKeepsAnAnswerAlive() throws Exception {
		Field timeout = TimeoutInputStream.class.getDeclaredField("defaultTimeoutSeconds");
		timeout.setAccessible(true);
		timeout.set(null, 2);
		TimeoutInputStream in = new TimeoutInputStream(new InputStream() {
			int n;

			public int read() {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
				return n++ < 12 ? 'x' : -1;
			}
		}, null);
		byte[] b = new byte[1];
		while (in.read(b) >= 0);
		assertFalse(in.timedOut);
	}

	@Test
	public void readsKeysAndItems() throws Exception {
		ServiceResponse r = new ServiceResponse("status=unpaid\r\nmessage=a=b\n\n[price]\nitem=x\nprice=1 EUR\n[price]\nitem=y\n");
		assertFalse(r.isError());
		assertEquals("unpaid", r.status);
		assertEquals("a=b", r.message);
		assertEquals("1 EUR", r.getPriceInfo("x").price);
		assertNull(r.getPriceInfo("y").price);
		assertNull(r.getPriceInfo("z"));
	}

	@Test
	public void errorAnswer() throws Exception {
		ServiceResponse r = new ServiceResponse("error=403\nmessage=no\n");
		assertTrue(r.isError());
		assertEquals(403, r.getErrorCode());
		assertEquals("no", r.getDescription());
	}

	@Test
	public void malformedAnswerNamesItsLine() {
		try {
			new ServiceResponse("status=ok\n<html>\n");
			fail();
		} catch (NestedException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("(position:2)") > 0);
		}
	}

	@Test(expected = NestedException.class)
	public void errorCodeMustBeANumber() throws Exception {
		new ServiceResponse("error=x\n");
	}

	@Test
	public void accountRules() throws Exception {
		ServiceResponse r = new ServiceResponse("[plan]\ncategory=16\nguid=A\nlevel=1\n[plan]\ncategory=9\nguid=B\n"
				+ "[billing]\ncategory=500\nplan=A\ndue=2031-01-31\n");
		assertEquals(0, r.size());
		assertEquals(1, r.findPending(16).size());
		assertEquals(1, ((FeedEntry) r.findPending(16).elementAt(0)).level);
		assertNull(r.findPending(17));
		assertNull(r.findSubscription(16));
		Calendar c = Calendar.getInstance();
		c.setTime(r.parseBilling("500").dueDate);
		assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		assertNull(r.parseBilling("501"));

		r = new ServiceResponse("[pending]\nguid=B\npublished=2030-05-02\n[sub]\ncategory=16\nguid=A\nlink=SUB\n");
		assertEquals("B", r.getItem(0).guid);
		assertEquals(-1, r.getItem(0).level);
		assertEquals("SUB", r.findSubscription(16).link);
	}
}
