package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Writes a recording into a fresh record store, one record per chunk, and ends it with an empty
 * record on close. An attached RecordInputStream reads the records while they are written and
 * closes the store at the end; without a reader, close closes it.
 */
public final class RecordConnection extends ErrorAwareStream {
	private final RecordStore store;
	private final byte[] buf;
	private int count;
	private boolean attached, closed;

	/** Deletes the store first, so record ids start at 1. */
	public RecordConnection(String name, int chunk) throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		}
		store = RecordStore.openRecordStore(name, true);
		buf = new byte[chunk];
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == buf.length) flush();
		}
	}

	public synchronized void flush() throws IOException {
		if (count > 0) {
			add(buf, count);
			count = 0;
		}
	}

	/** Once: writes the rest and the empty end record. */
	public synchronized void close() throws IOException {
		if (closed) return;
		closed = true;
		flush();
		add(null, 0);
		try {
			if (!attached) store.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	/** Called by the RecordInputStream(RecordConnection) constructor; tells it the records so far. */
	public synchronized void attach(RecordInputStream r) throws IOException {
		attached = true;
		store.addRecordListener(r);
		try {
			r.recordAdded(store, store.getNextRecordID() - 1);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	private void add(byte[] b, int n) throws IOException {
		try {
			store.addRecord(b, 0, n);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}
}
