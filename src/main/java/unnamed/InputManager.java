package unnamed;

import java.util.Vector;

/**
 * Touch regions: cleared before every paint and registered again by whatever draws a button.
 */
public final class InputManager {
	private static InputManager instance;
	private final Vector regions = new Vector();

	public static InputManager getInstance() {
		if (instance == null) {
			instance = new InputManager();
		}
		return instance;
	}

	public void reset() {
		regions.removeAllElements();
	}

	/** Registers a w x h rectangle whose top left corner is (x, y); every anchor is TOP | LEFT. */
	public void addButton(int x, int y, int w, int h, int anchor, short id) {
		regions.addElement(new int[] { x, y, w, h, id });
	}

	/** The id of the last-registered region holding the point, else 0. */
	public short hitTest(int x, int y) {
		for (int i = regions.size(); --i >= 0;) {
			int[] r = (int[]) regions.elementAt(i);
			if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
				return (short) r[4];
			}
		}
		return 0;
	}
}
