package unnamed;

/**
 * The sign-in state of the profile screen: false until somebody signs in.
 */
public final class Session {
	public boolean loggedIn;
}
