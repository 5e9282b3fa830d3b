package unnamed;

import java.io.OutputStream;

/**
 * An output stream whose failures AudioRecorder reports as ErrorCodes when reportErrors is set.
 */
public abstract class ErrorAwareStream extends OutputStream {
	public boolean reportErrors;
}
