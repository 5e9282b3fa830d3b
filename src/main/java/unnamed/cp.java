package unnamed;

/**
 * The sign-in screen that the profile opens when nobody is signed in. start2 signs nobody in:
 * the profile screen comes back with the outcome, App.showLogin's message.
 */
public class cp extends BaseScreen {
	public void start2() {
		mainCanvas.switchScreen(mainCanvas.getProfile(), true);
		app.showLogin();
	}
}
