package unnamed;

/**
 * Stands in for the sign-in service's sign-in screen (a service not rebuilt here). There is no
 * service to sign in to, so start2 signs nobody in: the profile screen comes back with the
 * outcome, App.showLogin's message.
 */
public class cp extends BaseScreen {
	public void start2() {
		mainCanvas.switchScreen(mainCanvas.getProfile(), true);
		app.showLogin();
	}
}
