package signin;

/**
 * Stands in for the sign-in service's session (a service not rebuilt here): never signed in.
 */
public final class Session {
	public boolean loggedIn;
}
