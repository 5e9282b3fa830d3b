/*
 * Shows a dismissible screen in one of two modes chosen by configure, which must run before start
 * because start reads the mode, label and count. start loads the two widgets that paint draws over
 * the background. In sequence mode keyPressed tracks a key sequence; it also maps the soft and
 * back keys to actions that handleAction turns into dismissal and a return to the app.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MenuScreen2 extends BaseScreen {
	private boolean sequenceMode;
	private String label;
	private int count;
	private int level;
	private Widget primaryItem;
	private Widget secondaryItem;	
	private int sequenceIndex;

	public final void start() throws IOException {
		super.setTitle((short)(sequenceMode ? 0x4307 : 0x4006));
		BaseScreen.canvas.showErrorCode(this.label, this.count);
		this.sequenceIndex = 0;
		
		this.primaryItem = BaseScreen.canvas.loadResourceCached((short)0x1300);
		this.primaryItem.bind(BaseScreen.canvas.cache);
		
		if (this.sequenceMode) {
			this.secondaryItem = BaseScreen.canvas.loadResourceCached((short)0x1111);
		} else {
			this.secondaryItem = BaseScreen.defaultWidget;
		}
	}
	
	public final void paint(Graphics g) {
		BaseScreen.background.paint(g, BaseScreen.canvas.cache);
		this.primaryItem.paint(g, BaseScreen.canvas.cache);
		this.secondaryItem.paint(g, BaseScreen.canvas.cache);
	}
	
	public final boolean keyPressed(int key, int keycode) {
		//Track progress through the key sequence
		if (this.sequenceMode) {
			// A matching key advances the index and is consumed. A wrong key restarts the count at
			// zero and is then checked as a soft key, so it is not itself counted as the
			// sequence's first key.
			if (key == HelpScreen.keySequence[this.sequenceIndex]) {
				this.sequenceIndex++;

				if (this.sequenceIndex >= HelpScreen.keySequence.length) {
					this.sequenceIndex = 0;
					BaseScreen.app.onKeySequence();
				}

				return true;
			} else {
				this.sequenceIndex = 0;
			}
		}

		if (key == BaseScreen.canvas.rightSoftKey || key == BaseScreen.canvas.backKey) { 
			this.handleAction(0, 0, (short)0x4101);
			return true;

		} else if (key == BaseScreen.canvas.leftSoftKey) { 
			this.handleAction(0, 0, (short)0x4102);
			return true;
		}

		return false;
	}

	public final boolean handleAction(int kc, int k, short action) {		
		if (action == 0x4102 || action == 0x4101) {
			BaseScreen.canvas.dismiss(action);
			
			// Both actions leave the same way; only the mode decides where control returns.
			if (this.sequenceMode) {
				BaseScreen.app.returnFromSequence();
			} else {
				BaseScreen.app.returnToLevel(this.level);
			}

			return true;
		}

		return false;		
	}
	
	public final void configure(boolean sequence, String label, int count, int level) {
		this.sequenceMode = sequence;		
		this.count = count;
		this.label = label;
		this.level = level;
	}
}
