/*
 * Shows two stacked logo images with animated dots, or a DEMO notice once a countdown ends when
 * app.isDemo() is true; onTick, called at the rate of 6 per second that getFrameRate gives,
 * advances the dots and timers. loadResources must run before drawSplash, startDemoCountdown
 * starts the countdown, and waitForNotice blocks until onTick notifies after the notice has shown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseScreen {
	private Image logoTop;
	private Image logoBottom;
	private Font titleFont;
	private boolean counting;
	private Font noticeFont;
	private int frameTimer;
	private int demoState;
	private int dotFrame;

	public SplashScreen() {
	}

	public final void loadResources() throws IOException {
		InputStream in = getClass().getResourceAsStream("/9001.res");
		logoTop = Image.createImage(in);
		in.close();
		in = getClass().getResourceAsStream("/9002.res");
		logoBottom = Image.createImage(in);
		in.close();
		frameTimer = 0;
		dotFrame = 0;
		demoState = 0;
		counting = false;
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		noticeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public final float getFrameRate() {
		return 6.0F;
	}

	public final void onTick(long time) {
		// Cycles 0, 1, 2 for the dots drawn by drawSplash.
		dotFrame = (dotFrame + 1) % 3;
		// after 12 ticks of the countdown, a demo build switches to the demo notice
		if (counting && ++frameTimer == 12) {
			// At 6 ticks per second 12 ticks are about 2 seconds; frameTimer then counts 12 more
			// under the notice before onTick notifies.
			if (app.isDemo()) {
				demoState = 1;
				counting = false;
			}
		} else if (demoState == 1 && ++frameTimer == 24) {
			// the notice has been on for as long as the countdown ran
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * Returns once a demo build's notice has been on for as long as the countdown ran.
	 */
	public final synchronized void waitForNotice() {
		while (frameTimer < 24) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public final void drawSplash(Graphics graphics) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int centerX = width / 2;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0);
		graphics.setFont(titleFont);
		
		if (demoState == 1) {
			// DEMO sits on the line one title height above the centre and the notice starts one
			// title height below the centre.
			int textY = height / 2 - titleFont.getHeight();
			graphics.drawString("DEMO", centerX, textY, Graphics.BOTTOM | Graphics.HCENTER);
			textY += titleFont.getHeight() * 2;
			graphics.setFont(noticeFont);
			graphics.drawString("Not for commercial use", centerX, textY, Graphics.TOP | Graphics.HCENTER);
		} else {
			// The logos are stacked with a 4-pixel gap and the pair is centred vertically.
			int startY = (height - (logoTop.getHeight() + 4 + logoBottom.getHeight())) / 2;
			graphics.drawImage(logoTop, centerX, startY, Graphics.HCENTER | Graphics.TOP);
			startY += logoTop.getHeight() + 4;
			graphics.drawImage(logoBottom, centerX, startY, Graphics.HCENTER | Graphics.TOP);
			// substring(2 - dotFrame) gives one, two or three dots for dotFrame 0, 1 or 2, drawn
			// on the bottom edge.
			graphics.drawString("...".substring(3 - dotFrame - 1), canvas.getWidth() / 2, canvas.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The splash takes no key or pointer input and cannot be skipped.
	 */
	public final boolean keyPressed(int keyCode, int gameAction) {
		return false;
	}

	public final boolean onPointerEvent(int x, int y, short id) {
		return false;
	}

	public final boolean canSkip() {
		return false;
	}

	public final void startDemoCountdown() {
		counting = true;
	}
}
