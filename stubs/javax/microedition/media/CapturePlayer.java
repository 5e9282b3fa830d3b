package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;

/**
 * Stands in for the phone's microphone (an MMAPI capture player with its RecordControl): while
 * started and recording it streams the WAV file named by the system property capture.file into
 * the record stream, 1 KB every 20 ms (about 3x real time for 8 kHz 16-bit mono). commit writes
 * the rest of the file, so a committed recording is the whole file.
 */
final class CapturePlayer implements Player, RecordControl, Runnable {
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private OutputStream out;
	private InputStream in;
	private volatile boolean recording;
	private Thread feeder;
	private IOException failure;

	public void realize() throws MediaException {
		if (System.getProperty("capture.file") == null) throw new MediaException("no microphone: capture.file not set");
		if (state < REALIZED) state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED) state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		state = STARTED;
		post(PlayerListener.STARTED);
		if (recording && feeder == null) {
			try {
				in = new FileInputStream(System.getProperty("capture.file"));
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			(feeder = new Thread(this)).start();
		}
	}

	public void run() {
		byte[] b = new byte[1024];
		try {
			for (int n; recording && (n = in.read(b)) > 0; Thread.sleep(20))
				out.write(b, 0, n);
		} catch (IOException e) {
			failure = e;
		} catch (InterruptedException e) {
		}
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			post(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		if (state == PREFETCHED) state = REALIZED;
	}

	public void close() {
		reset();
		state = CLOSED;
		post(PlayerListener.CLOSED);
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("capture has no media time");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	/** Also RecordControl's: the recording is the WAV file. */
	public String getContentType() {
		return "audio/x-wav";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	private void post(String event) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	/** "RecordControl" or its full name. */
	public Control getControl(String type) {
		return (type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type)
				.equals(RecordControl.class.getName()) ? this : null;
	}

	public void setRecordStream(OutputStream stream) {
		out = stream;
	}

	/** Before start, arms the recording; start begins the capture. */
	public void startRecord() {
		recording = true;
	}

	public synchronized void stopRecord() {
		recording = false;
		if (feeder != null) {
			feeder.interrupt();
			// no join: the caller may be interrupted already (AudioRecorder.stop)
			while (feeder.isAlive())
				Thread.yield();
			feeder = null;
		}
	}

	public synchronized void commit() throws IOException {
		stopRecord();
		if (failure != null) throw failure;
		if (in != null) {
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			out.flush();
		}
		reset();
	}

	/** Idempotent: ends the capture and drops the rest of the file. */
	public synchronized void reset() {
		stopRecord();
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
		in = null;
	}
}
