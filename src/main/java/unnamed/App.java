package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import trireme.Trireme;

/**
 * The MIDlet: builds the parts in order, registers with the service, and moves between the
 * screens.
 */
public class App extends Trireme implements ErrorReporter {
	/** Levels a message returns to: the main menu, or leaving the app; any other is the caller. */
	public static final int LEVEL_MENU = 0, LEVEL_EXIT = 10;

	public Config config, service;
	public SettingsStore settings;
	public ConfigLoader registration;
	public TagStore tagStore;
	public String programName, languages, appId;
	public String appName, appVersion;
	public int status;
	public int stepCount;

	/** The recorder; ProgressPage shows its last type. */
	public AudioRecorder recorder;
	/** The profile and sign-in state. */
	public Profile profile = new Profile();
	public Session session = new Session();
	private RecordConnection recording;
	private InputStream sending;
	private ProgressScreen progress;
	private SplashScreen splash;
	private Bookmark tagged, opened;
	private volatile boolean aborted;

	/** Screens left behind, the last one the screen to go back to. */
	private final Vector trail = new Vector();
	private boolean started, shown;

	protected void startApp() {
		if (started) {
			return;
		}
		started = true;
		try {
			display = Display.getDisplay(this);
			appName = programName = property("MIDlet-Name", "unnamed");
			appVersion = property("MIDlet-Version", "1.0");
			appId = appName + " " + appVersion;
			config = service = new Config();
			resources = new ResourceReader();
			String locale = System.getProperty("microedition.locale");
			resources.loadLanguage(languages = (locale != null ? locale : "en"));
			settings = new SettingsStore();
			mainCanvas = new MainCanvas(this);
			mainCanvas.loader = resources;
			tagStore = new TagStore(this, "triidlib");
			String[] encodings = AudioRecorder.getAudioEncodings();
			recorder = new AudioRecorder(encodings.length > 0 ? encodings[0] : null);
			recorder.addListener(this);
			registration = new ConfigLoader(this);
			display.setCurrent(mainCanvas);
			splash = (SplashScreen) show(SplashScreen.class);
			splash.startDemoCountdown();
			startUp();
		} catch (Exception e) {
			log(this, "start failed", e);
			showFatalError("Start failed\n" + e);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (settings != null) {
			settings.save();
		}
	}

	/**
	 * The canvas is shown, with its size: what is laid out against it may go on.
	 */
	public synchronized void onShow() {
		shown = true;
		notifyAll();
	}

	/**
	 * Behind the splash: the background at the canvas's size, then the registration.
	 */
	private void startUp() {
		new Thread() {
			public void run() {
				try {
					synchronized (App.this) {
						while (!shown) {
							App.this.wait();
						}
					}
					mainCanvas.createBackground();
					PagedListScreen.initResources();
				} catch (Exception e) {
					log(this, "resources", e);
				}
				ready();
			}
		}.start();
	}

	/**
	 * Loads the service settings, registers unless the stored registration is still valid, then
	 * shows the main menu (a demo build's after its notice), or the registration's error.
	 */
	private void ready() {
		if (!registration.checkReady() || (!registration.configValid && !registration.register())) {
			showSequence(registration.errorMessage != null ? registration.errorMessage : getString((short) 0x4307), registration.errorCode);
			return;
		}
		if (isDemo()) {
			splash.waitForNotice();
		}
		showMainMenu();
		if (settings.showHints) {
			openMenuItem(0);
		}
	}

	private String property(String key, String otherwise) {
		String value = getAppProperty(key);
		return value != null ? value : otherwise;
	}

	// ---------------------------------------------------------------- screens

	public final BaseScreen show(Class screenClass) {
		return show(mainCanvas.createScreen(screenClass));
	}

	/**
	 * Switches to the screen; the one left is kept to go back to.
	 */
	public final BaseScreen show(BaseScreen s) {
		BaseScreen current = mainCanvas.screen;
		if (current != null && current != s && !(current instanceof SplashScreen)) {
			trail.addElement(current);
		}
		mainCanvas.switchScreen(s, true);
		return s;
	}

	public void goBack() {
		if (trail.isEmpty()) {
			showMainMenu();
			return;
		}
		BaseScreen s = (BaseScreen) trail.lastElement();
		trail.removeElementAt(trail.size() - 1);
		mainCanvas.switchScreen(s, true);
	}

	public void closeCurrentScreen() {
		goBack();
	}

	public void leaveScreen() {
		goBack();
	}

	public void exitCurrent() {
		goBack();
	}

	public void showMainMenu() {
		trail.removeAllElements();
		mainCanvas.switchScreen(mainCanvas.createScreen(MenuScreen3.class), true);
	}

	public void goToMainMenu() {
		showMainMenu();
	}

	/**
	 * The main menu's items, in order: tag now, my tags, account, profile, settings, help.
	 */
	public void openMenuItem(int index) {
		switch (index) {
		case 0:
			startTagging();
			break;
		case 1:
			ActionScreen list = (ActionScreen) mainCanvas.createScreen(ActionScreen.class);
			list.pager = tagStore;
			show(list);
			break;
		case 2:
			show(SubscriptionScreen.class);
			break;
		case 3:
			show(PlaybackMenuScreen.class);
			break;
		case 4:
			show(mainCanvas.getSettings());
			break;
		case 5:
			HelpScreen help = (HelpScreen) mainCanvas.createScreen(HelpScreen.class);
			help.helpId = (short) 0x1700;
			show(help);
			break;
		}
	}

	// ---------------------------------------------------------------- tags

	public void openBookmark(TagStore source, Bookmark tag) {
		TrackScreen t = (TrackScreen) mainCanvas.createScreen(TrackScreen.class);
		BaseScreen current = mainCanvas.screen;
		if (current != null && current != t) {
			trail.addElement(current);
		}
		// The track is set after the screen's init and before its first tick.
		if (mainCanvas.switchScreen(t, false)) {
			opened = tag;
			t.setTrack(source, tag);
			mainCanvas.setScreen(t);
			t.startCoverLoad();
		}
	}

	/** Plays the tag's first sound add-on that has a URL on the platform's player. */
	public void playCatalog(CatalogList c) {
		for (int i = 0; i < c.size(); i++) {
			String type = c.get(i).mimeType;
			if (type != null && type.startsWith("audio/") && c.get(i).url != null) {
				request(c.get(i).url);
				return;
			}
		}
	}

	/** The add-ons shop for the track; a track that carries none asks the service for them. */
	public void addCatalog(CatalogList c) {
		try {
			if (c.size() == 0) {
				config.requestAddons(c, c.catalogId);
			}
			ShopScreen shop = (ShopScreen) show(ShopScreen.class);
			shop.loadItems(c);
		} catch (ErrorCodes e) {
			showError(e.getMessage(), e.code, 1);
		}
	}

	/** The shop with the open tag's add-ons as the service lists them now under the id. */
	public void addCatalogId(String catalogId) {
		try {
			config.requestAddons(opened.content, catalogId);
			((ShopScreen) show(ShopScreen.class)).loadItems(opened.content);
		} catch (ErrorCodes e) {
			showError(e.getMessage(), e.code, 1);
		}
	}

	/** The large cover, on the platform's viewer. */
	public void showDetails(CatalogList c) {
		request(c.getCoverImage());
	}

	private void request(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			log(this, "platformRequest " + url, e);
		}
	}

	// ---------------------------------------------------------------- tagging

	/**
	 * Records for the seconds the resources give, while an uploader sends the recording as it
	 * grows; ProgressScreen shows the stages.
	 */
	private void startTagging() {
		aborted = false;
		tagged = null;
		stepCount = settings.recogBase;
		progress = (ProgressScreen) show(ProgressScreen.class);
		try {
			recording = new RecordConnection("romeletrecord", 1024);
			recording.reportErrors = true;
			recorder.start(recording, stepCount);
		} catch (Exception e) {
			tagFailed(e);
		}
	}

	public void onRecorderEvent(AudioRecorder recorder, int event, Object data) {
		switch (event) {
		case 1:
			progress.startStage1();
			final String type = recorder.contentType;
			try {
				final InputStream recorded = sending = new RecordInputStream(recording);
				// once aborted a read fails, so the body is never complete and nothing is posted
				final InputStream in = new InputStream() {
					public int read() throws IOException {
						int b = recorded.read();
						if (aborted) {
							throw new IOException("aborted");
						}
						return b;
					}

					public void close() throws IOException {
						recorded.close();
					}
				};
				new Thread() {
					public void run() {
						upload(in, type);
					}
				}.start();
			} catch (Exception e) {
				recorder.stop();
				tagFailed(e);
			}
			break;
		case 2:
			progress.advanceDot();
			break;
		case 3:
			progress.startStage2();
			break;
		case 5:
			close((OutputStream) data);
			break;
		case 6:
			close(recording);
			tagFailed((Throwable) data);
			break;
		}
	}

	/**
	 * Sends the recording while it is made, asks for the result, and keeps a recognised track.
	 */
	private void upload(InputStream in, String type) {
		try {
			String id = config.recognise(in, type);
			if (aborted) {
				return;
			}
			progress.startStage3();
			CatalogList track = config.fetchResult(id);
			if (aborted) {
				return;
			}
			if (track == null) {
				showMessage(null, (short) 16910, LEVEL_MENU);
				return;
			}
			Bookmark b = new Bookmark(0, track);
			tagStore.saveTag(b, true);
			tagged = b;
			if (settings.vibrateOn) {
				display.vibrate(250);
			}
			mainCanvas.setStringParam("{idartisttrack}", track.getArtist() + ": " + track.getTitle());
			progress.startStage4();
		} catch (Throwable t) {
			tagFailed(t);
		} finally {
			close(in);
		}
	}

	private void tagFailed(Throwable t) {
		if (aborted) {
			return;
		}
		aborted = true;
		recorder.stop();
		log(this, "tagging failed", t);
		showError(describe(t), t instanceof ErrorCodes ? ((ErrorCodes) t).code : 0, LEVEL_MENU);
	}

	/** Back before the result: the recording stops, nothing more is sent, the menu returns. */
	public void abortDownload() {
		aborted = true;
		// the closed reader ends the upload's wait, and its read then fails
		close(sending);
		recorder.stop();
		showMainMenu();
	}

	/** Select on the result opens the new tag. */
	public void proceed() {
		openBookmark(tagStore, tagged);
		trail.removeElement(progress);
	}

	private static void close(Object stream) {
		try {
			if (stream instanceof InputStream) {
				((InputStream) stream).close();
			} else if (stream != null) {
				((OutputStream) stream).close();
			}
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Shows text on the message screen, with msgId as its title; without a text, msgId is the text.
	 * Its soft keys return to the level named.
	 */
	public void showMessage(String text, short msgId, int level) {
		message(false, text != null ? text : getString(msgId), 0, level);
		if (text != null) {
			BaseScreen.setTitle(msgId);
		}
	}

	/**
	 * Hands the URL to the platform (an upgrade), then shows the message followed by the URL.
	 */
	public void showDialog(String url, short msgId, int level) {
		request(url);
		message(false, getString(msgId) + "\n" + url, 0, level);
	}

	public void showError(String text, int code, int level) {
		message(false, text, code, level);
	}

	/**
	 * A fatal error: the key sequence opens the device info, the soft keys leave the app.
	 */
	private void showSequence(String text, int code) {
		message(true, text, code, LEVEL_EXIT);
	}

	private void message(boolean sequence, String text, int code, int level) {
		MenuScreen2 m = (MenuScreen2) mainCanvas.createScreen(MenuScreen2.class);
		m.configure(sequence, text, code, level);
		show(m);
	}

	public void returnToLevel(int level) {
		if (level == LEVEL_EXIT) {
			exit();
		} else if (level == LEVEL_MENU) {
			showMainMenu();
		} else {
			goBack();
		}
	}

	public void returnFromSequence() {
		exit();
	}

	public void onKeySequence() {
		show(ProgressPage.class);
	}

	// ---------------------------------------------------------------- account and data

	/**
	 * Clears the tags with their cover art, the registration and the settings; the settings' bases
	 * come from the resources again.
	 */
	public void reset() {
		tagStore.deleteStore();
		registration.deleteRegistrationStore();
		registration.configValid = false;
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore("triset");
		} catch (Exception e) {
		}
		settings = new SettingsStore();
		registration.checkReady();
	}

	/**
	 * Registers again and shows the outcome.
	 */
	public void openRegistration() {
		new Thread() {
			public void run() {
				if (registration.register()) {
					showMessage(registration.okMessage, (short) 16913, 1);
				} else {
					showError(registration.failMessage != null ? registration.failMessage : registration.errorMessage, registration.errorCode, 1);
				}
			}
		}.start();
	}

	/** Opens the profile with that id; false when there is none. */
	public boolean tryOpen(String profileId) {
		if (profileId == null) {
			return false;
		}
		showLoggedIn();
		return true;
	}

	public void showLogin() {
		showMessage(null, (short) 16914, 1);
	}

	public void requestLogin() {
		showLogin();
	}

	public void showLoggedIn() {
		showMessage(null, (short) 16918, 1);
	}

	// ---------------------------------------------------------------- device and build

	public boolean isDemo() {
		return "true".equals(getAppProperty("Demo"));
	}

	/**
	 * Licensed while the stored registration is valid and holds a registration code.
	 */
	public boolean isLicensed() {
		return registration.configValid && registration.regCode != null;
	}

	public String getAppTitle() {
		return appName;
	}

	public String getApplicationId() {
		return appId;
	}

	public String getProperty(String key) {
		String value = System.getProperty(key);
		return value != null ? value : getAppProperty(key);
	}

	public String getImei() {
		return getDeviceId();
	}

	public String getImsi() {
		return System.getProperty("phone.imsi");
	}

	public String getMsisdn() {
		return System.getProperty("phone.msisdn");
	}

	public String getDeviceName() {
		return getModelName();
	}

	public String getModelVersion() {
		return System.getProperty("phone.version");
	}

	public String getSoftwareVersion() {
		return getModelVersion();
	}

	public String getText(short id) {
		return getString(id);
	}

	/**
	 * The network client takes the identity the registration gave it.
	 */
	public void updateConnection() {
		config.applicationId = getApplicationId();
	}

	// ---------------------------------------------------------------- waiting

	/**
	 * A failed request is retried once, unless the app is leaving.
	 */
	public boolean canRetry() {
		return !process(commands.cancel);
	}

	/**
	 * False when the wait was interrupted.
	 */
	public boolean waitSeconds(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public boolean retry(int seconds) {
		return waitSeconds(seconds);
	}

	public void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// ---------------------------------------------------------------- log

	public void log(Object src, String msg, Throwable t) {
		System.err.println(describe(src) + ": " + msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public void log(Object src, String msg) {
		log(src, msg, null);
	}

	public void logFailure(Object src, String msg) {
		log(src, msg, null);
	}

	public void logError(Object src, String msg, Throwable t) {
		log(src, msg, t);
	}

	public void logError(Object src, String msg) {
		log(src, msg, null);
	}

	/**
	 * A printable name: a throwable's message or class, an object's class without the package.
	 */
	public static String describe(Object o) {
		if (o == null) {
			return "null";
		}
		if (o instanceof Throwable && ((Throwable) o).getMessage() != null) {
			return ((Throwable) o).getMessage();
		}
		if (o instanceof String) {
			return (String) o;
		}
		String name = o.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
