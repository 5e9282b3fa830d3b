package unnamed;

/**
 * Told by TimeoutInputStream, on its watchdog thread, that no read came in time.
 */
public interface TimeoutListener {
	void onTimeout();
}
