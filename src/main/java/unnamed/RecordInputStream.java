/*
 * Reads a RecordStore's records in id order as one continuous byte stream, starting at record 1
 * and buffering one record at a time. As a RecordListener it takes the count of records from
 * recordAdded and wakes readers waiting in ensureBuffer, while any change or deletion makes the
 * stream inconsistent. close releases the store and wakes waiters.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordInputStream extends InputStream implements RecordListener {
	private ByteArrayInputStream buffer;
	private int recordCount;
	private int nextRecord;
	private RecordStore store;

	/**
	 * The store must hold at least one record, and the record whose id equals the count must be
	 * empty so getRecord gives null; ensureBuffer treats that empty record as end of stream.
	 */
	public RecordInputStream(String recordStoreName) throws RecordStoreException {
		try {
			store = RecordStore.openRecordStore(recordStoreName, false);
			this.recordCount = store.getNumRecords();
			this.nextRecord = 1;

			if (recordCount == 0 || store.getRecord(recordCount) != null) {
				throw new RecordStoreException("Invalid data");
			}

			store.addRecordListener(this);
			this.buffer = new ByteArrayInputStream(new byte[0]);
		} catch (Throwable e) {
			try {
				if (this.buffer == null) {
					this.close();
				}
			} catch (Throwable ignored) {
			}

			throw e;
		}

		try {
			if (this.buffer == null) {
				this.close();
			}
		} catch (Throwable ignored) {
		}

	}

	public RecordInputStream(RecordConnection connection) throws IOException {
		this.registerWith(connection);
		this.nextRecord = 1;
		this.buffer = new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * attach must set store, which recordAdded does while it is still null; reopening by name must
	 * yield that same handle, else the extra one is closed and the connection refused.
	 */
	private void registerWith(RecordConnection registry) throws IOException {
		if (this.store == null) {
			registry.attach(this);

			try {
				RecordStore seen;

				if ((seen = RecordStore.openRecordStore(this.store.getName(), false)) != this.store) {
					seen.closeRecordStore();
					throw new IOException("Invalid connection");
				}
			} catch (RecordStoreException e) {
				throw new IOException("Nested: " + e.getClass().getName() + ": " + e.getMessage());
			}
		} else {
			throw new IOException("Invalid state");
		}
	}

	public final int read() throws IOException {
		return this.ensureBuffer().read();
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		return this.ensureBuffer().read(buffer, offset, length);
	}

	public final int read(byte[] buffer) throws IOException {
		return this.ensureBuffer().read(buffer);
	}

	/**
	 * Counts only bytes left in the current record, so it never waits.
	 */
	public final int available() throws IOException {
		return this.buffer == null ? 0 : this.buffer.available();
	}

	public final synchronized void close() throws IOException {
		Throwable ex = null;

		if (this.buffer != null) {
			try {
				this.buffer.close();
			} catch (Throwable e) {
				ex = e;
			}

			// An empty buffer, so a read after the close, or one waiting for it, ends the stream.
			this.buffer = new ByteArrayInputStream(new byte[0]);
		}

		// Clearing store and notifying ends any wait in ensureBuffer, which then finds no store
		// and ends the stream.
		if (this.store != null) {
			try {
				this.store.closeRecordStore();
			} catch (Throwable e) {
				ex = e;
			}

			this.store = null;
			this.notifyAll();
		}

		if (ex != null) {
			throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
		}
	}

	/**
	 * nextRecord above 0 is the next id, 0 means ended and -1 means the store changed. An empty
	 * buffer loads the next record, waiting in 300 ms steps while it is beyond recordCount: with
	 * recordCount 3 and nextRecord 4, a reader blocks until record 4 is added.
	 */
	private synchronized InputStream ensureBuffer() throws IOException {
		try {
			if (this.buffer.available() == 0) {
				if (this.nextRecord < 0) {
					throw new IOException("Record store inconsistent");
				}

				if (this.nextRecord > 0) {
					try {
						// wait until the next record has been added or the store is closed
						while (this.store != null && this.nextRecord > this.recordCount) {
							this.wait(300L);
						}
					} catch (InterruptedException e) {
						// An interrupt returns an empty stream for this read and keeps the
						// position.
						return new ByteArrayInputStream(new byte[0]);
					}

					byte[] bearer = this.store == null ? null : this.store.getRecord(this.nextRecord++);

					if (bearer == null) {
						this.nextRecord = 0;

						if (this.store != null) {
							this.store.closeRecordStore();
							this.store = null;
						}
					} else {
						this.buffer = new ByteArrayInputStream(bearer);
					}
				}
			}
		} catch (RecordStoreException e) {
			throw new IOException("Nested: " + e.getClass().getName() + ": " + e.getMessage());
		}

		return this.buffer;
	}

	/**
	 * Takes the new id as the last record id and wakes waiting readers.
	 */
	public final synchronized void recordAdded(RecordStore store, int recordId) {
		if (this.store == null) {
			this.store = store;
		}

		if (this.store == store) {
			this.recordCount = recordId;
			this.notifyAll();
		}

	}

	public final synchronized void recordChanged(RecordStore store, int recordId) {
		if (this.store == store) {
			this.nextRecord = -1;
		}

	}

	public final synchronized void recordDeleted(RecordStore store, int recordId) {
		if (this.store == store) {
			this.nextRecord = -1;
		}

	}
}
