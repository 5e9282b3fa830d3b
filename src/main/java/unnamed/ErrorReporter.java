package unnamed;

/**
 * Where a background part reports a failure it can't show.
 */
public interface ErrorReporter {
	void logError(Object src, String msg);
}
