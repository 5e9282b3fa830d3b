package unnamed;

/**
 * A failure with a code: 1 no connection, 2 timeout, 3 malformed answer, 1201 audio; otherwise the
 * HTTP status or the service's "error" code, read as HTTP codes are: 401 and 403 ask for sign-in,
 * any 4xx refuses the request itself (retrying cannot help), 5xx and the codes 1 and 2 may pass.
 */
public final class ErrorCodes extends RuntimeException {
	public static final int CONNECT = 1, TIMEOUT = 2, BAD_ANSWER = 3;
	public int code;

	public ErrorCodes(int code, String message) {
		super(message);
		this.code = code;
	}

	public static boolean isAuthError(int code) {
		return code == 401 || code == 403;
	}

	public static boolean isFatal(int code) {
		return code >= 400 && code < 500;
	}

	public static boolean isRecoverable(int code) {
		return code == CONNECT || code == TIMEOUT || code >= 500 && code < 600;
	}
}
