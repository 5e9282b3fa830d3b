package unnamed;

/**
 * The user's profile state, which the profile screen refreshes before it opens the selected
 * profile. Nobody is signed in, so refresh finds no profile and none is active.
 */
public final class Profile {
	public String selectedId;
	public boolean active;

	public void refresh() {
		selectedId = null;
		active = false;
	}
}
