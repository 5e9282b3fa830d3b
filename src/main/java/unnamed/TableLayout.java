package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TableLayout {
	public Widget parent;
	
	public Vector items;
	public int rowCount;
	public int columnCount;
	
	public Hashtable strings;
	private Vector marked;
	
	private int[] rowHeights;
	private int[] columnWidths;
	private boolean[] columnFlags;
	private int[][] cellWidths;
	private int[] fixedWidths = null;
	
	private int[][] naturalWidths;
	public int totalHeight;
	private int cursor;
	
	private boolean registered;
	private boolean animated;
	public boolean scrolling;
	
	public int scrollPause;
	public int scrollStep;
	
	private boolean[] columnOverflow;
	private int[] scrollOffset;
	private int[] maxScroll;
	private int[] pauseTimer;
	private int[][] overflow;

	/**
	 * Reads two header bytes: the column count, then the animation flag, which is on only when
	 * that byte is exactly 1. Call load() before layout(), because layout() uses the arrays that
	 * load() allocates.
	 */
	public TableLayout(Widget parent, DataInputStream in) throws IOException {
		this.parent = parent;
		scrollPause = 20;
		scrolling = false;
		columnCount = in.readByte();
		animated = in.readByte() == 1;
	}

	/**
	 * Every layout array is sized here, so items.size() must not exceed rowCount. The scroll
	 * arrays exist only when animated, and every use of them checks that flag first.
	 */
	public final void load(DataInputStream in) throws IOException {
		rowCount = in.readByte();
		rowHeights = new int[rowCount];
		columnWidths = new int[columnCount];
		cellWidths = new int[rowCount][columnCount];
		
		if (animated) {
			columnOverflow = new boolean[columnCount];
			scrollOffset = new int[columnCount];
			maxScroll = new int[columnCount];
			pauseTimer = new int[columnCount];
			overflow = new int[rowCount][columnCount];
		}
		
		marked = new Vector(0);
		registered = false;
	}

	/**
	 * Reads the column specs: a width (absolute, or a percentage of the parent's width) and a flag per column.
	 * @param in
	 * @throws IOException
	 */
	public final void readColumnSpecs(DataInputStream in) throws IOException {
		// Specs may cover fewer columns than columnCount. Missing entries keep width 0 and are
		// treated as stretched. A count above columnCount throws ArrayIndexOutOfBoundsException.
		fixedWidths = new int[columnCount];
		columnFlags = new boolean[columnCount];

		byte count = in.readByte();
		for (int i = 0; i < count; i++) {
			byte type = in.readByte();
			int width = 0;
			
			// An unknown type leaves width 0, which makes the column stretched.
			switch (type) {
				case 0:
					width = in.readShort();					
					break;
				case 1:
					short percent = in.readShort();
					// For example, 50 percent of a parent 240 wide gives 120.
					width = (percent * parent.width) / 100;
					break;
			}
			
			fixedWidths[i] = width;
			columnFlags[i] = in.readBoolean();
		}
	}

	public final int getRowHeight(int row) {
		return rowHeights[row];
	}

	public final boolean isColumnSet(int col) {
		if (columnFlags == null) return false;
		
		return columnFlags[col];
	}

	/**
	 * The row's top is parent.y plus the heights of all rows above it. For example, heights {10,
	 * 20} and row 2 give parent.y + 30.
	 */
	public final int getRowY(int row) {
		int y = parent.y;
		if (row == 0) return y;
		
		for (int i = row - 1; i >= 0; i--) {
			y += rowHeights[i];
		}
		
		return y;
	}

	public final int getCellWidth(int row, int col) {
		return cellWidths[row][col];
	}

	/**
	 * Assumes cursor indexes an existing element of marked.
	 */
	private short getSelectedId() {
		Widget w = (Widget)marked.elementAt(cursor);
		return w.id;
	}
	
	private Short getSelectedKey() {
		return new Short(getSelectedId());
	}
	
	public final void loadItems() {
		//Move all components to a vector we can manipulate
		Widget[] children = parent.children;
		int count	= children.length;
		items = new Vector(count);
		
		for (int i = 0; i < count; i++) {
			items.addElement(children[i]);
		}
		
		//We need to relayout now
		layout();
	}
	
	/** Lays the rows out again from the start, e.g. after a placeholder's value changed. */
	public final void reset() {
		loadItems();
	}

	public final void removeItem(short id) {
		Vector v = items;
		for (int i = 0; i < v.size(); i++) {
			Widget w = (Widget)v.elementAt(i);
			if (w.id == id) {
				v.removeElementAt(i);
				layout();
				break;
			}
		}
	}

	public final void layout() {
		if (this.items == null) return;

		// Natural widths are rebuilt on every layout so overflow is measured against the current
		// cell widths.
		naturalWidths = animated ? new int[this.rowCount][this.columnCount] : null;

		for (int row = 0; row < this.rowCount; row++) {
			this.rowHeights[row] = 0;
			for (int col = 0; col < this.columnCount; col++) {
				cellWidths[row][col] = -1;

				if (animated) {
					naturalWidths[row][col] = 0;
					overflow[row][col] = 0;
				}
			}
		}

		for (int col = 0; col < this.columnCount; col++) {
			columnWidths[col] = 0;
			if (animated) {
				columnOverflow[col] = false;
				scrollOffset[col] = 0;
				maxScroll[col] = 0;
				pauseTimer[col] = scrollPause;
			}
		}
		
		int largestStacked = 0;
		// Rebuilt from the 0x31 cells found below; registration after layout relies on this list.
		this.marked.removeAllElements();
		
		//Calculate the widest cell of each column and the height of each row.
		//Afterwards, the remaining space is given to the stretched columns
		for (int row = 0; row < this.items.size(); row++) {
			Widget w = (Widget)this.items.elementAt(row);
			Widget[] children = w.children;
			
			// An expanded row lays out only its first child, and that child spans the full parent
			// width.
			int maxColumns = w.expanded ? 1 : this.columnCount;
			for (int col = 0; col < maxColumns; col++) {
				Widget c = children[col]; 				
				byte childType = c.type;
								
				// A skipped cell keeps width -1, so the second pass gives it the column width.
				if (childType == 0x27) continue;
				
				int childWidth = c.width;
				int childHeight = c.height;
				
				switch (childType) {
					case 0x25: // text
						int maxWidth = 0;
						Font f = c.getStyle().getFont();
						String[] lines = c.lines;
						
						for (int j = 0; j < lines.length; j++) {
							int w2 = f.stringWidth(BitUtil.resolve(lines[j], this.strings));
							if (w2 > maxWidth) {
								maxWidth = w2;
							}
						}
						
						// The widest line plus padLeft on both sides.
						childWidth = maxWidth + c.getStyle().padLeft * 2;	
						if (animated)
							naturalWidths[row][col] = childWidth;			
						break;
					case 0x26:
						if (c.stacked) {
							//Stacked cells don't add to the row height; only the tallest one
							//is kept as a minimum for the total height
							if (childHeight > largestStacked) {
								largestStacked = childHeight;
							}
							childHeight = 0;
						}
						break;
					case 0x31:
						this.marked.addElement(c);
						break;
				}
				
				if (w.expanded) {
					this.cellWidths[row][col] = this.parent.width;
				} else {
					//Widen the column if the cell doesn't fit
					if (childWidth > this.columnWidths[col]) {
						this.columnWidths[col] = childWidth;					
					}
				}
							
				if (childHeight > this.rowHeights[row]) {
					this.rowHeights[row] = childHeight;
				}
			}
			
			// A row whose cells add no height falls back to the item's own height, or to one glyph
			// height.
			if (this.rowHeights[row] == 0) {
				int h = w.height;
				this.rowHeights[row] = (h > 0) ? h : FontMetrics.getGlyphHeight(1);
			}			
		}
		
		//Get the fixed column widths 
		//Do we have fixed widths?
		int fixedSpace = 0;
		if (this.fixedWidths != null) {
			for (int col = 0; col < this.columnCount; col++) {
				int width = this.fixedWidths[col];
				
				// A fixed column only grows: its final width is the larger of its content and its
				// spec.
				if (width != 0) { 						//0 marks a stretched column
					if (width > this.columnWidths[col]) {
						this.columnWidths[col] = width;
					}
					
					fixedSpace += this.columnWidths[col];
				}
			}
		} else {
			// Without specs, every column except the last counts as fixed, and the last column
			// takes the rest.
			for (int col = 0; col < this.columnCount - 1; col++) {
				fixedSpace += this.columnWidths[col];
			}
		}
		
		// This can be negative when content is wider than the parent. Each stretched column gets
		// the whole amount, not a share of it.
		int stretchSpace = this.parent.width - fixedSpace;
		int stackedHeight = 0;
		
		//Now loop through it again and calculate the cell widths
		for (int row = 0; row < this.items.size(); row++) {			
			Widget[] cells = ((Widget)this.items.elementAt(row)).children;
			for (int col = 0; col < this.columnCount; col++) {
				int width;
				
				if (this.cellWidths[row][col] != -1) {
					width = this.cellWidths[row][col];
				} else {
					width = this.columnWidths[col];
					
					//Columns without a fixed width take up the remaining space
					if (this.fixedWidths != null) {					
						if (this.fixedWidths[col] == 0) {
							width = stretchSpace;
						}
					} else {
						//If no columns are predefined fixed widths, just stretch the last column
						if (col == (this.columnCount - 1)) {
							width = stretchSpace;							
						}
					}
				}
				
				// For example, natural 150 in a 100 wide cell stores an overflow of 50. maxScroll
				// keeps the largest overflow in the column. An expanded text cell wraps to its width
				// below instead.
				if (animated && naturalWidths[row][col] > width && !(cells[col].type == 0x25 && cells[col].expanded)) {					
					int delta = naturalWidths[row][col] - width;
					
					columnOverflow[col] = true;
					scrolling = true;
					overflow[row][col] = delta;
					if (delta > maxScroll[col])
						maxScroll[col] = delta;
				}
				
				this.cellWidths[row][col] = width;
			}
		}
		
		//Wrap the text cells to their widths
		Vector wrappedStr = new Vector();		
		for (int row = 0; row < this.items.size(); row++) {			
			Widget w = (Widget)this.items.elementAt(row);
			Widget[] children = w.children;
			
			int maxColumns = w.expanded ? 1 : this.columnCount;
			for (int col = 0; col < maxColumns; col++) {
				Widget c = children[col]; 

				byte childType = c.type;

				// Only expanded text cells wrap. A single wrapped line leaves c.lines unchanged.
				if (childType == 0x25 && c.expanded) { // wrapped text
					String text = BitUtil.resolve(c.textRef.getText(), this.strings);
					wrappedStr.removeAllElements();
					BitUtil.wrap(wrappedStr, text, c.getStyle().getFont(), this.cellWidths[row][col]);

					int lines = wrappedStr.size();
					if (lines >= 2) {
						//More than one line: store the wrapped lines and grow the row to fit them
						c.lines = new String[lines];
						wrappedStr.copyInto(c.lines);

						// totalHeight is used as scratch here and recomputed below. For example, 3
						// lines of a 12 high font plus padRight 2 gives 40.
						this.totalHeight = (lines * c.getStyle().getFont().getHeight()) + c.getStyle().padRight * 2;

						if (this.totalHeight > this.rowHeights[row]) {
							this.rowHeights[row] = this.totalHeight;
						}
					}
				}
			}
		}
		
		//Total up the rows
		this.totalHeight = 0;
		for (int row = 0; row < this.items.size(); row++) {
			this.totalHeight += this.rowHeights[row];
		}
		
		// Stacked cells never add to row heights, so the tallest one acts only as a minimum total
		// height.
		this.totalHeight = (largestStacked > this.totalHeight) ? largestStacked : this.totalHeight;			
		this.parent.height = this.totalHeight + (this.parent.getStyle().padRight * 2);
		
		// Once registered, the first marked widget's id is stored as true in strings, and cursor
		// restarts at 0.
		this.registered = (this.marked.size() > 0) && (this.strings != null);

		if (this.registered) {
			this.cursor = 0;
			this.strings.put(this.getSelectedKey(), new Boolean(true));
		}
	}

	/**
	 * Advances the scroll offsets of the overflowing columns.
	 */
	public final void updateScroll() {
		if (!animated) return;
		if (!scrolling) return;
		
		// Each column cycles like this: pause at the start, scroll by scrollStep up to maxScroll,
		// pause at the end, then jump back to 0 and pause again. When a pause ends at offset 0,
		// the timer stays at 0, so the next tick starts scrolling.
		for (int i = 0; i < columnCount; i++) {
			if (columnOverflow[i]) {
				//Count down the pause; when it ends at a scrolled position, jump back to the start
				if (pauseTimer[i] > 0) {
					if (--pauseTimer[i] < 1) {
						if (scrollOffset[i] != 0) {
							scrollOffset[i] = 0;
							pauseTimer[i] = scrollPause;
						}
					}
				} else { //Scroll until the end is reached, then pause
					scrollOffset[i] = scrollOffset[i] + scrollStep;
					if (scrollOffset[i] > maxScroll[i]) {
						scrollOffset[i] = maxScroll[i];
						pauseTimer[i] = scrollPause;
					}
				}
			}
		}
	}

	public final int getScrollOffset(int row, int col) {
		if (!animated)
			return 0;
		
		if (!columnOverflow[col]) return 0;
		// The result is negative so it can shift drawing left. It is capped by the cell's own
		// overflow, so a column offset of 30 with a cell overflow of 10 gives -10.
		return -Math.min(scrollOffset[col], overflow[row][col]);
	}
	
	public final boolean isOverflowing(int row, int col) {
		if (!animated) return false;
		if (!columnOverflow[col]) return false;
		if (naturalWidths[row][col] > cellWidths[row][col]) return true;
		
		return false;
	}
}
