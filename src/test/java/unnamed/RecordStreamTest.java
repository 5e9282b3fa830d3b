package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The recording buffer "romeletrecord": AudioRecorder with the microphone stand-in writes it
 * through RecordConnection, RecordInputStream reads it back.
 */
public class RecordStreamTest {
	private static byte[] wav;
	private final Vector events = new Vector();
	private RecordConnection conn;
	private AudioRecorder rec;

	@BeforeClass
	public static void setUp() throws Exception {
		// RMS in memory, as MicroEmulator's --rms memory; RMS asks the emulator only for this manager
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(RecordStreamTest.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> rms));
		wav = AppHarness.hear(440);
	}

	/** Starts a recording; the listener closes the buffer as App does, on 5 (or 6). */
	private RecordInputStream record(int maxSecs) throws Exception {
		rec = new AudioRecorder("encoding=pcm");
		rec.addListener(new App() {
			public void onRecorderEvent(AudioRecorder r, int event, Object arg) {
				// negative: the recorder's thread was interrupted
				events.addElement(Thread.currentThread().isInterrupted() ? -event : event);
				try {
					if (event >= 5) conn.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		conn = new RecordConnection("romeletrecord", 1000);
		rec.start(conn, maxSecs);
		return new RecordInputStream(conn);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;)
			out.write(c);
		return out.toByteArray();
	}

	@Test(timeout = 10000)
	public void readsTheRecordingWhileItIsWritten() throws Exception {
		assertArrayEquals(wav, readAll(record(1)));
		assertEquals(Arrays.asList(1, 2, 3, 5), events);
	}

	@Test(timeout = 10000)
	public void cancelDropsTheRestAndCloseEndsTheStream() throws Exception {
		RecordInputStream in = record(5);
		assertEquals('R', in.read());
		rec.stop();
		byte[] got = readAll(in);
		assertTrue(got.length + 1 < wav.length);
		assertArrayEquals(Arrays.copyOfRange(wav, 1, got.length + 1), got);
		// cancelled, then closed, on a thread that the stop left uninterrupted; no error
		assertEquals(Arrays.asList(4, 5), events.subList(events.size() - 2, events.size()));
		assertFalse(events.contains(3) || events.contains(6));
	}

	@Test(timeout = 10000)
	public void aCloseFromAnotherThreadEndsAWaitingRead() throws Exception {
		final RecordInputStream in = new RecordInputStream(new RecordConnection("romeletrecord", 1000));
		new Thread(() -> {
			try {
				Thread.sleep(300);
				in.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertEquals(-1, in.read());
	}

	@Test
	public void anEmptyRecordEndsAFinishedRecording() throws Exception {
		OutputStream out = new RecordConnection("romeletrecord", 3);
		out.write(wav, 0, 10);
		out.close();
		assertArrayEquals(Arrays.copyOf(wav, 10), readAll(new RecordInputStream("romeletrecord")));
		new RecordConnection("romeletrecord", 3).write(wav, 0, 10);
		try {
			new RecordInputStream("romeletrecord");
			fail("an unfinished recording was read");
		} catch (RecordStoreException e) {
		}
	}
}
