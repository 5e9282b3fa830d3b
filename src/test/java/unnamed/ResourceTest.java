package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /0.res as build/Pack.java packs it from src/main/res/skin.txt, read back through ResourceReader, and the
 * widgets built from it at the default device size.
 */
public class ResourceTest {
	private static ResourceReader res;

	@BeforeClass
	public static void load() throws Exception {
		// MicroEmulator's default device, for fonts and images
		org.microemu.app.Headless.main(new String[0]);
		res = new ResourceReader();
		res.loadLanguage("en");
	}

	@Test
	public void prepareFillsPlaceholdersAndWraps() throws Exception {
		Hashtable data = new Hashtable();
		Widget w = res.build((short) 0x1300, 176, 220, data);
		data.put("{error-text}", "The service could not be reached, please try again later");
		data.put("{error-code}", "#42");
		w.prepare(data);

		Font f = w.getStyle().getFont();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < w.lines.length - 2; i++) {
			assertTrue(w.lines[i], f.stringWidth(w.lines[i]) <= w.width - 2 * w.getStyle().padLeft);
			text.append(i > 0 ? " " : "").append(w.lines[i]);
		}
		assertEquals("The service could not be reached, please try again later", text.toString());
		assertEquals("", w.lines[w.lines.length - 2]);
		assertEquals("#42", w.lines[w.lines.length - 1]);
		assertEquals(w.lines.length * f.getHeight() + 2 * w.getStyle().padRight, w.height);
	}

	@Test
	public void menuItemsFollowTheirDataAndAnswerTaps() throws Exception {
		Hashtable data = new Hashtable();
		data.put("{sound-setting}", "On");
		Widget w = res.build((short) 5632, 176, 220, data);
		MenuList menu = w.getMenu();
		Widget first = (Widget) menu.items.elementAt(0);
		assertEquals("Sound: On", first.lines[0]);
		data.put("{sound-setting}", "Off");
		menu.layout();
		assertEquals("Sound: Off", first.lines[0]);

		InputManager.getInstance().reset();
		w.draw(Image.createImage(176, 220).getGraphics(), data);
		assertEquals(5634, InputManager.getInstance().hitTest(w.x + 4, w.y + first.height + 2));
		assertEquals(0, InputManager.getInstance().hitTest(w.x + 4, w.y - 2));

		// the focused last item removed, the focus moves to the new last one
		while (menu.handleCommand(6));
		menu.removeItem(menu.getFocusedKey());
		assertTrue(menu.handleCommand(8));
		assertEquals(((Widget) menu.items.lastElement()).key, menu.getFocusedKey());
	}

	@Test
	public void tableResetMeasuresTheNewValue() throws Exception {
		Hashtable data = new Hashtable();
		TableLayout buy = res.build((short) 6177, 176, 220, data).getTable();
		data.put("{buyprice}", "1 EUR");
		buy.reset();
		assertFalse(buy.isOverflowing(1, 1));
		data.put("{buyprice}", "a price far too long to fit into its column");
		buy.reset();
		assertTrue(buy.isOverflowing(1, 1));
	}

	@Test
	public void fixedTextPages() throws Exception {
		assertTrue(res.build((short) 0x1700, 176, 220).countPages() > 1);
		assertEquals(1, res.build((short) 0x1300, 176, 220).countPages());
	}
}
