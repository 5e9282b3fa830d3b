package unnamed;

/**
 * A moment; its text (milliseconds since 1970) is the timestamp sent with requests.
 */
public final class Clock {
	private final long millis;

	private Clock(long millis) {
		this.millis = millis;
	}

	public static Clock current() {
		return new Clock(System.currentTimeMillis());
	}

	public final String toString() {
		return Long.toString(millis);
	}
}
