package signin;

/**
 * Stands in for the sign-in service's user profile (a service not rebuilt here). With no sign-in
 * service there is never a profile: refresh finds none and nothing is active.
 */
public final class Profile {
	public String selectedId;
	public boolean active;

	public void refresh() {
		selectedId = null;
		active = false;
	}
}
