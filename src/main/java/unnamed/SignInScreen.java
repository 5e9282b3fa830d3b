package unnamed;

/**
 * The sign-in screen that the profile opens when nobody is signed in. signIn signs nobody in:
 * the profile screen comes back with the outcome, App.showLogin's message.
 */
public class SignInScreen extends BaseScreen {
	public void signIn() {
		mainCanvas.switchScreen(mainCanvas.getProfile(), true);
		app.showLogin();
	}
}
