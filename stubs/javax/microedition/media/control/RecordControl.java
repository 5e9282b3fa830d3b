package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Stands in for the phone's MMAPI RecordControl (JSR 135), which no MicroEmulator jar holds: the
 * members AudioRecorder calls.
 */
public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	String getContentType();

	void startRecord();

	void stopRecord();

	void commit() throws IOException;

	void reset() throws IOException;
}
