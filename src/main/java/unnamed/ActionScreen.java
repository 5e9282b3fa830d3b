package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ActionScreen extends PagedListScreen {

	public final void setState(int newState) {
		super.setState(newState);
		canvas.requestRepaint();
	}

	/**
	 * Later layers draw on top; the list layer is drawn only while there are items.
	 */
	public final void paint(Graphics g) {
		background.draw(g, canvas.cache);
		super.paint(g);
		frontLayer.draw(g, canvas.cache);
		if (hasItems()) {
			listLayer.draw(g, canvas.cache);
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {
		// In state 6 the left soft key and the 16642 command keep their default handling.
		switch (state) {
		case 6:
			break;

		default:
			// With no items the left soft key sends the 16642 command, which onCommand handles
			// below.
			if ((!hasItems()) && (keyCode == canvas.leftSoftKey)) {	// dismiss
				onCommand(0, 0, (short) 16642);
				return true;
			}
			break;
		}
		return super.onKeyPressed(keyCode, gameAction);
	}

	public final boolean onCommand(int x, int y, short id) {
		switch (state) {
		case 6:
			break;

		default:
			// Closes the 16642 notice before going back.
			if ((!hasItems()) && (id == 16642)) {
				canvas.dismiss((short) 16642);
				app.goBack();
				return true;
			}
			break;
		}
		return super.onCommand(x, y, id);
	}

	public final int getTotalPages() {
		return 999;
	}

	public final int getSelectKey() {
		return 2;
	}

	public final int getBackKey() {
		return 50;
	}

	public final short getTitleId() {
		return 17156;
	}

	public final short getHeaderId() {
		return 5382;
	}

	public final short getFooterId() {
		return 0;
	}

	public final void loadContent() throws IOException {
		setupLayout((short) 5377, (short) 5378);
	}

	public final void refresh() {
	}
}
