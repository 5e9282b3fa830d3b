package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A yes/no question drawn over the current screen, such as MenuScreen3's exit question. It takes
 * the canvas without entering, so "no" gives back the screen as it was; "yes" returns to level.
 */
public class Navigator extends BaseScreen {
	private BaseScreen under;
	private Widget body, yes, no;
	private int level;

	/**
	 * label and count fill {error-text} and {error-code}, as MenuScreen2 does.
	 */
	public final void show(String label, int level, int count, short bodyId, short yesId, short noId) {
		this.level = level;
		body = load(bodyId);
		yes = load(yesId);
		no = load(noId);
		canvas.showErrorCode(label, count);
		under = canvas.screen;
		visible = true;
		canvas.setScreen(this);
	}

	public final void setMenu(MenuList m) {
		canvas.positionBottom(m);
	}

	public final void render(Graphics g) {
		under.render(g);
		body.draw(g, canvas.cache);
		yes.draw(g, canvas.cache);
		no.draw(g, canvas.cache);
	}

	public final boolean onKey(int k, int a) {
		return onCommand(0, 0, (short) (k == canvas.leftSoftKey ? 0x4102 : k == canvas.rightSoftKey || k == canvas.backKey ? 0x4101 : 0));
	}

	public final boolean onCommand(int x, int y, short c) {
		if (c == 0x4101 || c == 0x4102) {
			canvas.dismiss(c);
			canvas.setScreen(under);
			if (c == 0x4102) {
				app.returnToLevel(level);
			}
		}
		return true;
	}
}
