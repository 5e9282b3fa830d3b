package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One node of a packed layout: a box with a style (FontMetrics: width = text colour, height =
 * pressed colour, backgroundColor), optional text or image, and children. A menu owner holds a
 * MenuList whose items are its children; a table owner holds a TableLayout, its children are the
 * rows and theirs the cells. Text keeps its {placeholders} until prepare fills them; drawing fills
 * what is left from the data it gets.
 *
 * Node (build/Pack.java writes it): type byte ('M' menu, 'T' table, 0x25 text, 0x26 image, 0x27
 * spacer, 0x31 selectable, others plain); key short; style byte; x, y, w, h shorts, relative to
 * the parent, a negative value being that percent of the parent's width (x, w) or height (y, h),
 * h 0 = fit the text; flags byte (1 expanded, 2 stacked, 4 centred, 8 right-aligned); state byte;
 * ref byte: 0 none, 1 string id short, 2 text UTF, 3 image group short, 4 image placeholder UTF;
 * for 'M' the MenuList stream, for 'T' the TableLayout streams and a boolean before the column
 * specs; child count short; the children.
 */
public final class Widget {
	public Widget[] children;
	public int x, y, width, height;
	public int itemOffset, offset;
	public short key, id;
	public byte type, state;
	public Object label;
	public String[] lines;
	public Widget textSource, textRef;
	public boolean expanded, stacked;
	/** The page that text taller than its box shows (see countPages). */
	public static int page;

	private ResourceReader res;
	private FontMetrics style;
	private int flags;
	private boolean autoHeight;
	private short textId;
	private Object image;
	private MenuList menu;
	private TableLayout table;

	/** A menu item made at run time (createItem). */
	private Widget(String label, short key) {
		this.label = label;
		this.key = id = key;
	}

	Widget(ResourceReader res, DataInputStream in, int px, int py, int pw, int ph, Hashtable data) throws IOException {
		this.res = res;
		type = in.readByte();
		key = id = in.readShort();
		style = res.getEntry(in.readByte());
		x = px + size(in.readShort(), pw);
		y = py + size(in.readShort(), ph);
		width = size(in.readShort(), pw);
		autoHeight = (height = size(in.readShort(), ph)) == 0;
		flags = in.readByte();
		expanded = (flags & 1) != 0;
		stacked = (flags & 2) != 0;
		state = in.readByte();
		switch (in.readByte()) {
		case 1:
			textId = in.readShort();
			textSource = textRef = this;
			break;
		case 2:
			label = in.readUTF();
			textSource = textRef = this;
			break;
		case 3:
			image = res.getGroup(in.readShort()).getImage();
			break;
		case 4:
			image = in.readUTF();
		}
		if (type == 'M') {
			menu = new MenuList(this, res, in, width, data);
		} else if (type == 'T') {
			table = new TableLayout(this, in);
			table.load(in);
			if (in.readBoolean()) {
				table.readColumnSpecs(in);
			}
		}
		children = new Widget[in.readShort()];
		for (int i = 0; i < children.length; i++) {
			children[i] = new Widget(res, in, x, y, width, height, data);
		}
		if (textSource != null) {
			setLines(getText());
		}
		if (image instanceof Image && width == 0) {
			width = ((Image) image).getWidth();
			height = ((Image) image).getHeight();
		}
		if (menu != null) {
			menu.loadItems();
		}
		if (table != null) {
			table.strings = data;
			table.loadItems();
		}
	}

	private static int size(int v, int of) {
		return v < 0 ? -v * of / 100 : v;
	}

	/** The string property this widget names, or its literal text. */
	public String getText() {
		return textId != 0 ? res.getString(textId) : (String) label;
	}

	public FontMetrics getStyle() {
		return style;
	}

	/** Small heaps keep no per-pixel menu background. */
	public static boolean isBackgroundDisabled() {
		return Runtime.getRuntime().totalMemory() < 1000000;
	}

	public Widget createItem(String label, short key) {
		return new Widget(label, key);
	}

	/** The first menu or table found depth first. */
	private Object find(boolean isTable) {
		Object o = isTable ? (Object) table : menu;
		for (int i = 0; o == null && i < children.length; i++) {
			o = children[i].find(isTable);
		}
		return o;
	}

	public MenuList getMenu() {
		return (MenuList) find(false);
	}

	public MenuList getList() {
		return getMenu();
	}

	public TableLayout getTable() {
		return (TableLayout) find(true);
	}

	public TableLayout getLayout() {
		return getTable();
	}

	private void setLines(String text) {
		Vector v = new Vector();
		BitUtil.wrapLines(v, text, style.getFont(), width > 0 ? width - 2 * style.padLeft : 32767);
		v.copyInto(lines = new String[v.size()]);
		if (autoHeight) {
			height = lines.length * style.getFont().getHeight() + 2 * style.padRight;
		}
	}

	/** Fills the placeholders from data, wraps the text again and lays out the subtree again. */
	public void prepare(Hashtable data) {
		if (textSource != null) {
			setLines(BitUtil.format(getText(), data));
		}
		if (menu != null) {
			menu.layout();
		} else if (table != null) {
			table.strings = data;
			table.layout();
		} else {
			for (int i = 0; i < children.length; i++) {
				children[i].prepare(data);
			}
		}
	}

	public void bind(Hashtable data) {
		prepare(data);
	}

	public void attachTo(Hashtable data) {
		prepare(data);
	}

	/** Pages of the text that is taller than its (fixed) box, at least 1. */
	public int countPages() {
		int n = 1, per;
		if (lines != null && !autoHeight && (per = (height - 2 * style.padRight) / style.getFont().getHeight()) > 0) {
			n = (lines.length + per - 1) / per;
		}
		for (int i = 0; i < children.length; i++) {
			n = Math.max(n, children[i].countPages());
		}
		return n;
	}

	public void draw(Graphics g, Hashtable data) {
		paintAt(g, data, 0, 0);
	}

	public void paint(Graphics g, Hashtable data) {
		draw(g, data);
	}

	public void render(Graphics g, Hashtable data) {
		draw(g, data);
	}

	public void draw(Graphics g) {
		draw(g, null);
	}

	public void renderAt(Graphics g, int dx, int dy) {
		paintAt(g, null, dx, dy);
	}

	private void paintAt(Graphics g, Hashtable data, int dx, int dy) {
		// A menu placed by setItemOffset stays above the bottom band.
		int top = menu != null && offset != 0 ? Math.min(offset, MainCanvas.bgBottom - height) : y;
		box(g, data, x + dx, top + dy, width, height, 0);
		if (menu != null) {
			drawMenu(g, data, x + dx, top + dy);
		} else if (table != null) {
			TableLayout t = table;
			for (int r = 0; r < t.items.size(); r++) {
				Widget row = (Widget) t.items.elementAt(r);
				for (int c = 0, cx = x + dx, cw; c < (row.expanded ? 1 : t.columnCount); c++, cx += cw) {
					cw = t.getCellWidth(r, c);
					row.children[c].box(g, t.strings, cx, t.getRowY(r) + dy, cw, t.getRowHeight(r), t.getScrollOffset(r, c));
				}
			}
		} else {
			for (int i = 0; i < children.length; i++) {
				children[i].paintAt(g, data, dx, dy);
			}
		}
	}

	/**
	 * Background (the pressed colour while data holds this key), image, text and touch region, in
	 * the given box; sx shifts the text of a scrolling table cell.
	 */
	private void box(Graphics g, Hashtable data, int bx, int by, int bw, int bh, int sx) {
		int c = key != 0 && data != null && data.get(new Short(key)) != null && style.hasHeight() ? style.height : style.backgroundColor;
		if (c != 0 && menu == null) {
			g.setColor(c);
			g.fillRect(bx, by, bw, bh);
		}
		Object i = image instanceof String ? (data == null ? null : data.get(image)) : image;
		if (i instanceof Image) {
			g.drawImage((Image) i, bx + bw / 2, by, Graphics.TOP | Graphics.HCENTER);
		}
		if (lines != null) {
			Font f = style.getFont();
			int fh = f.getHeight(), n = lines.length, per = (bh - 2 * style.padRight) / fh, j = 0, a = flags & 12;
			if (n > per && per > 0) {
				j = page * per;
				n = Math.min(n, j + per);
			}
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(bx, by, bw, bh);
			g.setFont(f);
			g.setColor(style.hasWidth() ? style.width : 0);
			for (int k = by + style.padRight; j < n; j++, k += fh) {
				g.drawString(BitUtil.format(lines[j], data), a == 4 ? bx + bw / 2 : a == 8 ? bx + bw - style.padLeft : bx + style.padLeft + sx, k,
						Graphics.TOP | (a == 4 ? Graphics.HCENTER : a == 8 ? Graphics.RIGHT : Graphics.LEFT));
			}
			g.setClip(cx, cy, cw, ch);
		}
		if (key != 0) {
			InputManager.getInstance().addButton(bx, by, bw, bh, Graphics.TOP | Graphics.LEFT, key);
		}
	}

	/** The visible items: focused, or selected while data holds their key; each is a touch region. */
	private void drawMenu(Graphics g, Hashtable data, int bx, int by) {
		MenuList m = menu;
		if (m.background != null) {
			g.drawRGB(m.background, 0, width, bx, by, width, height, true);
		}
		by += style.padRight;
		for (int i = m.getScrollOffset(), n = i + m.getVisibleCount(); i < n; i++) {
			Widget it = (Widget) m.items.elementAt(i);
			FontMetrics s = data != null && data.get(new Short(it.key)) != null ? m.selectedStyle : i == m.focusIndex ? m.focusStyle : m.normalStyle;
			int h = Math.max(it.height, m.rowHeight);
			if (s.backgroundColor != 0) {
				g.setColor(s.backgroundColor);
				g.fillRect(bx + style.padLeft, by, width - 2 * style.padLeft, h);
			}
			g.setFont(s.getFont());
			g.setColor(s.hasWidth() ? s.width : 0);
			for (int j = 0; j < it.lines.length; j++) {
				g.drawString(it.lines[j], bx + style.padLeft + m.getCursorSpan() + s.padLeft, by + s.padRight + j * m.widestStyle.getHeight() - s.getTop(), Graphics.TOP | Graphics.LEFT);
			}
			InputManager.getInstance().addButton(bx, by, width, h, Graphics.TOP | Graphics.LEFT, it.key);
			by += h;
		}
	}
}
