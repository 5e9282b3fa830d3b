/*
 * Provides the full-screen canvas that owns the current screen and forwards paint, key and pointer
 * events to it. It switches screens through onExit, then cache clearing, then onEnter, prepare and
 * activate, and can run a timed transition. createBackground renders resource 0x1000 once into an
 * image and derives static layout values from its first two children, which positionTop and
 * positionBottom use to place menu lists. The origin is set to the canvas size on first show, and
 * every resource build uses it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trireme.Trireme;

public final class MainCanvas extends BaseCanvas implements Runnable {
	public Trireme trireme;
	public BaseScreen screen;

	private boolean initialized;
	private TimedNotifier transition;
	
	private Image background;
	public static int bgStart;
	public static int bgLength;
	public static int bgBottom;
	public static int bgPad;

	public MainCanvas(Trireme trireme) {
		this.trireme = trireme;

		setFullScreenMode(true);
		
		BaseScreen.attach(this);
		
		this.screen = null;
		this.initialized = false;
		// The cache is created here because BaseCanvas never allocates it.
		this.cache = new Hashtable();	
		this.detectSoftKeys();		
	}

	public final void showNotify() {
		if(!this.initialized) {
			// Only the first show sets the origin, so later shows keep the original size.
			this.setOrigin(getWidth(), getHeight());
			this.initialized = true;
		}
		
		try {
			this.trireme.onShow();
			this.repaintNow();
		} catch (Throwable t) {
			((App) this.trireme).logError(this, "showNotify " + ((this.screen == null) ? "" : this.screen.getClass().getName()), t);
		}
	}

	public final void hideNotify() {
	}

	public final void createBackground() {
		Image image = null;
		Graphics g = null;
		Widget resource = null;
		
		try {
			// The resource is drawn into a mutable image. The image is then copied into an
			// immutable one at the end.
			image = Image.createImage(getWidth(), getHeight());
			g = image.getGraphics();

			try {
				resource = this.loadResource((short) 0x1000);
				final Widget[] i = resource.children;
				// Example: child 0 at y 0 with height 40 and child 1 at y 280 give bgStart 40,
				// bgBottom 280 and bgLength 240.
				final int a = i[0].y + i[0].height;
				final int b = i[1].y;
		
				MainCanvas.bgPad = i[1].height;
				MainCanvas.bgStart = a;						
				MainCanvas.bgBottom = b;
				MainCanvas.bgLength = b - a;
				
				resource.draw(g);
			} catch (Exception e) {
				((App) this.trireme).logError(this, "Failed to create background! Defaulting", e);
				// On a load or draw failure the static layout values keep their previous contents
				// (zero if never set) and the image gets a plain fill.
				g.setColor(0xFFC0C0);
				g.fillRect(0, 0, getWidth(), getHeight());  
			} 
			
			this.background = Image.createImage(image);
		} finally {
			MemoryManager.collect();
		}
	}

	public static void positionTop(MenuList p) {
		// The sum bgStart + bgLength equals bgBottom as set by createBackground; for example, 40 +
		// 240 gives 280.
		p.setItemOffset(MainCanvas.bgStart + MainCanvas.bgLength);
	}

	public final void positionBottom(MenuList p) {
		// The multiplication comes before the division to keep integer precision. With bgBottom
		// 280 and height 320, the offset is 280 - 32 = 248.
		p.setItemOffset(MainCanvas.bgBottom - getHeight() * 10 / 100);
	}

	public final void paint(Graphics g) {
		if (this.screen == null) {
			return;
		}
		
		try {
			if(this.screen.drawsBackground()) {
				g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			// InputManager is reset on every paint before the screen renders. Errors in painting
			// are logged and not rethrown.
			InputManager.getInstance().reset();

			if (this.screen.visible) {
				this.screen.render(g);
				this.screen.afterPaint();
			}  
		} catch (Throwable t) {
			((App) this.trireme).logError(this, "paint for " + App.describe(this.screen), t);
		}
	}

	public final void requestRepaint() {
		// callSerially queues run on the display thread, which repaints and services the request.
		// flush, refresh and requestRedraw all reach this.
		this.trireme.display.callSerially(this);
	}

	public final void flush() { requestRepaint(); }
	public final void refresh() { requestRepaint(); }
	public final void requestRedraw() { requestRepaint(); }

	public final void run() {
		this.repaint();
		this.serviceRepaints();		
	}

	public final void keyPressed(int keyCode) {
		if (this.screen == null) {
			return;
		}

		final int mappedKey = this.mapKey(keyCode);
		
		int gameAction = -1;
		
		try {
			// The game action comes from the raw code while onKey receives the mapped code. If
			// getGameAction throws for an unknown code, the action stays -1.
			gameAction = getGameAction(keyCode);
		} catch (Throwable t) {}

		try {			
			this.screen.onKey(mappedKey, gameAction);
		} catch (Throwable t) {
			final String name = t.getClass().getName();
			
			if(this.screen == null) {
				((App) this.trireme).logError(this, "keypress event failed", t);
				this.trireme.showMessage("keyPressed\n" + name + "\n" + t.getMessage());			
			} else {
				((App) this.trireme).logError(this, "failed in keypress event for " + name, t);
				this.trireme.showMessage("keyPressed\n" + name + "\n" + t.getMessage());			
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		if (this.screen == null) {
			return;
		}		
		
		// The hit-tested id is passed as the screen's command id, alongside the pointer position.
		final short k = InputManager.getInstance().hitTest(x, y);
		
		try {			
			this.screen.onCommand(x, y, k);
		} catch (Throwable t) {

			((App) this.trireme).logError("this", "failed in pointerPress event for " + (this.screen == null ? null : this.screen.getClass().getName()), t);
			this.trireme.showMessage("pointerPressed\n" + t.getClass().getName());			
		}		
	}

	public final MenuScreen2 getMessageScreen() {
		return (MenuScreen2) createScreen(MenuScreen2.class);
	}  

	/**
	 * Reuses the current screen if it is of the requested class, otherwise creates a new one.
	 */
	public final BaseScreen createScreen(Class screenClass) {
		Object object = null;
		
		// Reuse needs an exact class match; a subclass instance gets a new object. newInstance
		// requires an accessible no-argument constructor, and any failure becomes an Error.
		if (this.screen != null && this.screen.getClass() == screenClass) {
			object = this.screen;
		} else {
			try {
				object = screenClass.newInstance(); 
			} catch (Exception e) {
				e.printStackTrace();
				throw new Error("Class " + screenClass + " unavailable");
			}
			
			MemoryManager.collect();
		}

		return (BaseScreen) object;
	}

	public final MenuScreen getSettings() {
		return (MenuScreen) createScreen(MenuScreen.class);
	}

	public final PlaybackMenuScreen getProfile() {
		return (PlaybackMenuScreen) createScreen(PlaybackMenuScreen.class);
	}

	public final void setScreen(BaseScreen screen) {
		this.screen = screen;

		if (this.screen != null) {
			this.startTransition(this.screen.getTransitionDuration());
		} 
	}

	public final boolean switchScreen(BaseScreen newScreen, boolean async) {
		boolean success = false;
		
		// Passing the current screen again skips onExit, so it is re-initialized in place.
		if (this.screen != null && this.screen != newScreen) {
			this.stopTransition();			
			this.screen.onExit();
			this.screen = null;
		}

		// The cache is cleared before onEnter, so parameters and cached widgets from the previous
		// screen are gone when the new one loads.
		this.clearCache();
		
		try {	
			newScreen.onEnter();
			newScreen.prepare();
			newScreen.activate(); 
			success = true;
			
			// Only with async does this method install the screen and start its transition.
			// Otherwise the caller must call setScreen after a true result.
			if(async) {
				this.setScreen(newScreen);
			}
		} catch (Exception err) {
			((App) this.trireme).logError(this, "init failed " + newScreen.getClass().getName(), err);
			
			// An IllegalArgumentException is reported as out of memory. Any other failure shows a
			// fatal error, and the method returns false.
			if(err instanceof IllegalArgumentException) {
				this.trireme.showMessage("Out of Memory");
			} else {
				this.trireme.showFatalError("Resource error during INIT\n" + newScreen.getClass().getName() + "\n" + err);
			}
		}

		MemoryManager.collect();
		return success;
	}

	public final void showError(short titleId, Throwable error) {
		// A titleId of 0 falls back to string 0x4307.
		this.setStringParam("{error-text}", this.trireme.getString((titleId == 0) ? (short) 0x4307 : titleId));
		this.setStringParam("{error-code}", App.describe(error)); 
	}

	public final void showErrorCode(String title, int code) {
		this.setStringParam("{error-text}", title);
		// A code of 0 yields an empty string; 42 yields "#42".
		this.setStringParam("{error-code}", (code == 0)? "" : "#" + String.valueOf(code));
	}

	public final void startTransition(float duration) {
		if (this.transition != null) {
			this.stopTransition();
		}
		
		if (this.screen == null) {		
			return;
		}

		this.repaintNow();

		// A zero duration only repaints and starts no notifier.
		if (duration != 0.0f) { 
			this.transition = new TimedNotifier(trireme, this.screen, duration);
			this.transition.start();
		}
	}

	public final void stopTransition() {
		if (this.transition != null) {
			this.transition.cancel();
			
			// The loop polls every 50 ms. The reference is dropped whether or not the notifier has
			// finished.
			for (int i = 0; !this.transition.isFinished(); i++) {
		 		try {
					Thread.sleep(50);
				} catch (Throwable e) {}

				// give up after about two seconds
				if (i >= 40)
					break;
			} 

			this.transition = null;
			MemoryManager.collect();
		}
	}
}
