package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every screen. MainCanvas and TimedNotifier call the lifecycle names (onEnter,
 * render, onKey, onCommand, tick, getFrameRate, onExit). Each screen declares its own name for a
 * role, so each role is a chain in which every name hands on to the next and the last one does
 * the default. The static fields declared on one line hold one shared object; the one-line
 * methods hand on to the one that does the work.
 */
public abstract class BaseScreen {
	public static MainCanvas canvas, mainCanvas;
	public static App app, midlet;
	public static Navigator navigator;

	public static Widget background, backdrop, titleBar, frame, topBar, headerBar;
	public static Widget statusBar, header, dialogFrame, hintBar;
	public static Widget footerBar, softKeyBar;
	public static Widget overlay, defaultWidget, bottomBar, leftKeyHint, rightKeyHint, bottomOverlay, listLayer;
	public static Widget progressFrame, progressBar, topOverlay, frontLayer;

	/** Frame of the progress spinner. */
	private static int progress;

	public int state;
	public boolean visible;
	public boolean cancellable, threadRunning;

	public static void attach(MainCanvas c) {
		canvas = mainCanvas = c;
		app = midlet = (App) c.trireme;
		navigator = new Navigator();
	}

	public void onEnter() throws IOException { enter(); }
	public void enter() throws IOException { init(); }
	public void init() throws IOException { initWidgets(); }
	public void initWidgets() throws IOException { initScreen(); }
	public void initScreen() throws IOException { loadResources(); }
	public void loadResources() throws IOException { loadInfo(); }
	public void loadInfo() throws IOException { start(); }
	public void start() throws IOException {}

	/** After onEnter: a screen rebuilds what saveState kept when it was left. */
	public void prepare() { restoreState(); }
	public void restoreState() {}

	public void activate() {
		visible = true;
	}

	public void render(Graphics g) { paint(g); }
	public void paint(Graphics g) { drawPage(g); }
	public void drawPage(Graphics g) { drawSplash(g); }
	public void drawSplash(Graphics g) {}

	public void afterPaint() {}

	public boolean onKey(int k, int a) { return handleKey(k, a); }
	public boolean handleKey(int k, int a) { return onKeyPressed(k, a); }
	public boolean onKeyPressed(int k, int a) { return keyPressed(k, a); }

	/**
	 * Digit keys 1 to 6 that a screen passes on open the main menu's items.
	 */
	public boolean keyPressed(int k, int a) { return openItem(k - '1'); }

	public boolean onCommand(int x, int y, short c) { return handleCommand(x, y, c); }
	public boolean handleCommand(int x, int y, short c) { return handleAction(x, y, c); }
	public boolean handleAction(int x, int y, short c) { return handlePointer(x, y, c); }
	public boolean handlePointer(int x, int y, short c) { return onPointerEvent(x, y, c); }

	/**
	 * The main menu's item commands 0x1101 to 0x1106.
	 */
	public boolean onPointerEvent(int x, int y, short c) { return openItem(c - 0x1101); }

	private static boolean openItem(int i) {
		if (i < 0 || i > 5) {
			return false;
		}
		app.openMenuItem(i);
		return true;
	}

	public void tick(long t) { update(t); }
	public void update(long t) { onTick(t); }
	public void onTick(long t) {}

	public float getFrameRate() { return getDelay(); }
	public float getDelay() { return getScrollStep(); }
	public float getScrollStep() { return getTickInterval(); }
	public float getTickInterval() { return getScrollSpeed(); }
	public float getScrollSpeed() { return 0; }

	public float getTransitionDuration() { return getFrameRate(); }

	public void onExit() { leave(); }
	public void leave() { saveState(); }
	public void saveState() { cancelLoader(); }
	public void cancelLoader() {}

	public boolean drawsBackground() { return canSkip(); }
	public boolean canSkip() { return true; }

	public void setState(int s) { setScreen(s); }
	public void setScreen(int s) {
		state = s;
	}

	/**
	 * Sets the {title} text; 0 keeps the current one. The first call loads the shared widgets.
	 */
	public static void setTitle(short id) {
		if (background == null) {
			background = backdrop = titleBar = frame = topBar = headerBar = load((short) 4097);
			// The soft-key bands: each shows only the labels whose keys the views drawing it act on.
			statusBar = header = dialogFrame = hintBar = load((short) 4102);
			footerBar = softKeyBar = load((short) 4103);
			overlay = defaultWidget = bottomBar = leftKeyHint = rightKeyHint = bottomOverlay = listLayer = load((short) 4099);
			progressFrame = progressBar = topOverlay = frontLayer = load((short) 4100);
		}
		if (id != 0) {
			setHeaderText(app.getString(id));
		}
	}

	public static void setHeaderText(String s) {
		canvas.setStringParam("{title}", s);
	}

	/**
	 * Loads a layout where no IOException may pass; a failure inside switchScreen is reported as a
	 * resource error.
	 */
	static Widget load(short id) {
		try {
			return canvas.loadResource(id);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static int countPages(Widget w) {
		return w.countPages();
	}
	public static int pageCountOf(Widget w) { return countPages(w); }
	public static int countRows(Widget w) { return countPages(w); }

	/**
	 * Shows page i of n: {page} for the indicator, and Widget.page for the paged text.
	 */
	public static void setPageInfo(int i, int n) {
		canvas.setStringParam("{page}", (i + 1) + "/" + n);
		Widget.page = i;
	}
	public static void showPageIndicator(int i, int n) { setPageInfo(i, n); }
	public static void setScrollRange(int i, int n) { setPageInfo(i, n); }
	public static void setPage(int i, int n) { setPageInfo(i, n); }

	public static void drawScrollArrows(Graphics g, boolean up, boolean down) {
		int x = canvas.getWidth() - 6;
		int y = MainCanvas.bgStart + 2;
		int b = MainCanvas.bgBottom - 2;

		g.setColor(0x808080);
		if (up) {
			g.fillTriangle(x, y, x - 4, y + 4, x + 4, y + 4);
		}
		if (down) {
			g.fillTriangle(x, b, x - 4, b - 4, x + 4, b - 4);
		}
	}
	public static void drawArrows(Graphics g, boolean up, boolean down) { drawScrollArrows(g, up, down); }
	public static void drawPageArrows(Graphics g, boolean up, boolean down) { drawScrollArrows(g, up, down); }

	/**
	 * Restarts the current screen's ticker at its present rate, which may have been 0 and so have
	 * ended it, and repaints.
	 */
	public static void redraw() {
		canvas.setScreen(canvas.screen);
	}

	public static void showProgress() {
		progress = 0;
		redraw();
	}
	public static void startProgress() { showProgress(); }
	public static void resetAnimation() { showProgress(); }

	public static void drawProgress(Graphics g) {
		g.setColor(0x808080);
		g.fillArc(canvas.getWidth() / 2 - 12, canvas.getHeight() / 3 - 12, 24, 24, progress * -45, 90);
	}

	public static void pollTick() {
		progress++;
	}
	public static void tickProgress() { pollTick(); }
	public static void advanceProgress() { pollTick(); }

	/**
	 * Fills the catalog table (5121) with the track's artist and title ({idart}, the cover, is put
	 * by the screen). Returns the y below the table, where a menu under it starts.
	 */
	public static int layoutCatalog(CatalogList c, TableLayout t, Widget w, boolean b) {
		canvas.setStringParam("{idartisttrack}", c.getArtist() + ": " + c.getTitle());
		t.layout();
		return t.parent.y + t.parent.height;
	}
	public static int bindTrack(CatalogList c, TableLayout t, Widget w, boolean b) { return layoutCatalog(c, t, w, b); }

	public static void cancelTask(BackgroundTask t) {
		t.cancelled = true;
		t.end(t.getFromState());
	}

	/**
	 * A job on its own thread while the screen shows progress. execute() sets the success state
	 * itself. A failure shows the error and goes to getToState(); a cancel goes to getFromState().
	 * A state below 0 means none. Nothing fails once the task is cancelled.
	 */
	public abstract class BackgroundTask implements Runnable {
		public boolean cancelled;

		public void start() {
			cancellable = threadRunning = true;
			new Thread(this).start();
		}

		public void run() {
			execute();
		}

		public abstract void execute();

		public void complete() {
			cancellable = threadRunning = false;
		}

		void end(int s) {
			complete();
			if (s >= 0) {
				setState(s);
			}
		}

		public void fail(ServiceResponse r) {
			if (!cancelled) {
				canvas.showErrorCode(r.getErrorMessage(), r.getErrorCode());
				end(getToState());
			}
		}
		public void handleFailure(ServiceResponse r) { fail(r); }

		public void fail(Throwable t, short id) {
			if (!cancelled) {
				canvas.showError(id, t);
				end(getToState());
			}
		}
		public void reportError(Throwable t, short id) { fail(t, id); }
		public void handleError(Throwable t, short id) { fail(t, id); }

		public int getToState() { return getResumeState(); }
		public int getResumeState() { return getCode(); }
		public int getCode() { return -1; }

		public int getFromState() { return getFailureState(); }
		public int getFailureState() { return getPeriod(); }
		public int getPeriod() { return -1; }
	}
}
