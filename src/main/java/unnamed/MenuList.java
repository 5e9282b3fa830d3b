/*
 * Lays out and drives a scrollable, selectable list of child widgets for its owner Widget. The
 * constructor reads size specs, three text styles, cursor and button images and spacing from a
 * resource stream, and from them derives the cursor column width and the minimum row height.
 * loadItems or addItem then fill items and call layout, which wraps every label and sets the
 * owner's size and background. handleCommand and setFocusIndex move focus and a window of
 * visibleCount rows, and FIRE records picks in the selection table shared with the caller, which
 * layout also passes to BitUtil.format for each label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MenuList {
	public FontMetrics focusStyle;
	public FontMetrics selectedStyle;
	public FontMetrics widestStyle;

	public int itemSpacing;
	public int itemGap;
	public boolean hasButtons;
	public boolean flagR;
	public int rowHeight;
    public int[] background = null;


	public Image normalCursor;
	public Image focusCursor;
	public Image unselButton;
	public Image selButton;


	public Widget owner;
	private boolean multiSelect;
	/**
	 * Shared with the caller: keys are Short widget keys, mapped to Boolean.TRUE while that item
	 * is selected.
	 */
	private Hashtable selection;
	public Vector items;

	public int containerWidth;

	public int focusIndex;
	/**
	 * Key picked last in single-select mode, or -1 when none, so the next FIRE can unmark it.
	 */
	private short lastToggledKey;
	/**
	 * Rows shown at once; 0 means no window, so getScrollOffset reports 0 and getVisibleCount
	 * reports every item.
	 */
	private int visibleCount;
	private int scrollOffset;
	private int cursorWidth;

	private ResourceGroup normalCursorRef;
	private ResourceGroup focusCursorRef;
	private ResourceGroup unselButtonRef;
	private ResourceGroup selButtonRef;

	public int buttonGap;
    public FontMetrics normalStyle;


	/**
	 * Size specs from the stream: types 0 and 1 carry a short value, type 2 sets it to 0, and
	 * other types such as 15 read nothing; in layout and getFixedWidth type 1 makes the value a
	 * percentage of containerWidth and 15 means unset.
	 */
	private byte widthType;
	private int widthValue;
	private byte heightType;
	private int heightValue;

	public MenuList(Widget owner, ResourceReader resource, DataInputStream dis, int containerWidth, Hashtable selection) throws IOException {
		this.owner = owner;
		this.containerWidth = containerWidth;
		this.selection = selection;
		this.multiSelect = false;

		widthType = dis.readByte();
		if (widthType == 1 || widthType == 0) {
			widthValue = dis.readShort();
		} else if (widthType == 2) {
			widthValue = 0;
		}
		heightType = dis.readByte();
		if (heightType == 1 || heightType == 0) {
			heightValue = dis.readShort();
		} else if (heightType == 2) {
			heightValue = 0;
		}

		normalStyle = resource.getEntry(dis.readByte());
		focusStyle = resource.getEntry(dis.readByte());
		selectedStyle = resource.getEntry(dis.readByte());

		int cursorWidth = 0;
		int hasCursorSize = 0;

		widestStyle = normalStyle;
		// Each style is measured on one sample string plus padding on both sides, and widestStyle
		// takes the widest, so layout wraps with the style that needs the most room whatever state
		// an item is in.
		int widestWidth = normalStyle.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") +
				normalStyle.padLeft * 2;
		int focusWidth = focusStyle.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") +
				focusStyle.padLeft * 2;

		if (focusWidth > widestWidth) {
			widestWidth = focusWidth;
			widestStyle = focusStyle;
		}

		int selectedWidth = selectedStyle.getFont().stringWidth("the quick brown fox jumped over the lazy dog?!0123456789") +
				selectedStyle.padLeft * 2;

		if (selectedWidth > widestWidth) {
			widestStyle = selectedStyle;
		}

		byte normalCursorType = dis.readByte();

		// Cursor and button refs share one format: type 0 reads a short group id and loads its
		// image, then falls through to 15, which means no image; any other type aborts the load.
		switch (normalCursorType) {
			case 0:
				normalCursorRef = resource.getGroup(dis.readShort());
				normalCursor = this.normalCursorRef.getImage();

				int imageWidth;

				if ((imageWidth = this.normalCursor.getWidth()) > cursorWidth) {
					cursorWidth = imageWidth;
				}

				hasCursorSize = 1;
			case 15:
				break;
			default:
				throw new IOException("unknown Normal Cursor href type 0x" +
						Integer.toHexString(normalCursorType));
		}

		byte focusCursorType = dis.readByte();

		switch (focusCursorType) {
			case 0:
				focusCursorRef = resource.getGroup(dis.readShort());
				focusCursor = this.focusCursorRef.getImage();

				if (focusCursor.getWidth() > cursorWidth) {
					cursorWidth = focusCursor.getWidth();
				}

				hasCursorSize = 1;
			case 15:
				break;
			default:
				throw new IOException("unknown Focus Cursor href type 0x" +
						Integer.toHexString(focusCursorType));
		}

		int cursorWidthType = dis.readByte();
		int explicitWidth = 0;

		// Type 0 reads an absolute width and falls through to break, type 1 reads a percentage of
		// containerWidth (25 of 240 gives 60), and 15 means none.
		switch (cursorWidthType) {
			case 0:
				explicitWidth = dis.readShort();
			case 15:
				break;
			case 1:
				explicitWidth = containerWidth * dis.readShort() / 100;
				break;
			default:
				throw new IOException("unknown Cursor Width type 0x" +
						Integer.toHexString(cursorWidthType));
		}

		// the explicit width only widens the cursor column when a cursor image exists
		if (hasCursorSize != 0 && explicitWidth > cursorWidth) {
			cursorWidth = explicitWidth;
		}

		this.cursorWidth = cursorWidth;
		this.itemSpacing = dis.readByte();
		this.itemGap = dis.readByte();
		this.hasButtons = dis.readBoolean();
		this.flagR = dis.readBoolean();
		this.visibleCount = dis.readByte();

		byte unselButtonType = dis.readByte();

		switch (unselButtonType) {
			case 0:
				unselButtonRef = resource.getGroup(dis.readShort());
				unselButton = this.unselButtonRef.getImage();
			case 15:
				break;
			default:
				throw new IOException("unknown btn unsel href type 0x" +
						Integer.toHexString(unselButtonType));
		}

		byte selButtonType = dis.readByte();

		switch (selButtonType) {
			case 0:
				selButtonRef = resource.getGroup(dis.readShort());
				selButton = this.selButtonRef.getImage();
			case 15:
				break;
			default:
				throw new IOException("unknown btn sel href type 0x" +
						Integer.toHexString(selButtonType));
		}

		buttonGap = dis.readByte();

		int buttonW = 0;

		// buttonW only decides whether button heights count towards rowHeight; it is positive only
		// when hasButtons is set and a button image exists.
		if (hasButtons) {
			if (selButton != null) {
				buttonW = Math.max(buttonW, selButton.getWidth() / 2 + 16);
			}

			if (unselButton != null) {
				buttonW = Math.max(buttonW, unselButton.getWidth() / 2 + 16);
			}
		}

		// rowHeight is the tallest cursor image, and button image when buttons apply; layout
		// raises every row to at least this height.
		int buttonH = 0;

		if (normalCursor != null) {
			buttonH = normalCursor.getHeight();
		}

		if (focusCursor != null) {
			buttonH = Math.max(focusCursor.getHeight(), buttonH);
		}

		if (buttonW > 0) {
			if (selButton != null) {
				buttonH = Math.max(selButton.getHeight(), buttonH);
			}

			if (unselButton != null) {
				buttonH = Math.max(unselButton.getHeight(), buttonH);
			}
		}

		this.rowHeight = buttonH;
		reset();
	}

	private void reset() {
		lastToggledKey = -1;
		scrollOffset = 0;
		focusIndex = 0;
	}

	/**
	 * Centres the window on index, then pulls it back so it doesn't run past the last item: with
	 * visibleCount 5 and 10 items, index 9 gives 7, lowered to 5, showing items 5 to 9; index 1
	 * gives -1, clamped to 0. Without a window only focusIndex changes.
	 */
	public final void setFocusIndex(int index) {
		if (visibleCount > 0) {
			int offset;

			if ((offset = index - visibleCount / 2) < 0) {
				offset = 0;
			} else {
				while (offset > 0 && offset + visibleCount > items.size()) {
					offset --;
				}
			}

			scrollOffset = offset;
		}

		focusIndex = index;
	}

	/**
	 * Focuses the first item with this key; with no match, focus and scrolling stay as they were.
	 */
	public final void focusByKey(short keyID) {
		Widget item;

		for (int i = 0; i < items.size(); i++) {
			if ((item = (Widget) items.elementAt(i)).key == keyID) {
				setFocusIndex(i);
				return;
			}
		}

	}

	public final int getScrollOffset() {
		return visibleCount != 0 ? scrollOffset : 0;
	}

	public final int getVisibleCount() {
		return visibleCount != 0 ? Math.min(this.visibleCount, items.size()) : items.size();
	}

	public final int getItemCount() {
		return items.size();
	}

	public final void setItemOffset(int offset) {
		owner.itemOffset = owner.offset = offset;
	}

	/**
	 * focusIndex must point into items, so items must be loaded and non-empty.
	 */
	public final short getFocusedKey() {
		return ((Widget) items.elementAt(focusIndex)).key;
	}

	/**
	 * Width of the cursor column, 4 pixels wider than cursorWidth, or 0 when cursorWidth is below
	 * 1 so layout reserves nothing.
	 */
	public final int getCursorSpan() {
		if (cursorWidth < 1) {
			return 0;
		}

		return cursorWidth + 4;
	}

	/**
	 * Replaces items with the owner's current children in order and recomputes all sizes.
	 */
	public final void loadItems() {
		Widget[] widgets = owner.children;
		int slotHintCount;
		items = new Vector(slotHintCount = widgets.length);

		for (int i = 0; i < slotHintCount; i++) {
			items.addElement(widgets[i]);
		}

		layout();
	}

	/**
	 * Removes the first item with this key and steps focus back when it would fall past the end,
	 * so focus 2 of three items becomes 1; a missing key changes nothing.
	 */
	public final void removeItem(short keyID) {
		Widget item;

		Vector items = this.items;

		for (int i = 0; i < items.size(); i++) {
			if ((item = (Widget) items.elementAt(i)).key == keyID) {
				items.removeElementAt(i);
				if (focusIndex >= items.size() && focusIndex > 0) {
					focusIndex--;
				}
				layout();
				return;
			}
		}

	}

	/**
	 * Does not call layout, so item and owner sizes stay those of the removed items until the next
	 * layout.
	 */
	public final void clearItems() {
		items.removeAllElements();
	}

	/**
	 * Sizes every item and the owner; does nothing before items are loaded.
	 */
	public final void layout() {
		if (items == null) {
			return;
		} else {
			int cursorSpan = Math.max(getCursorSpan(), 0);
			Vector lines = new Vector();
			int itemCount = 1;
			int itemTotal = items.size();

			int widestLine = 0;
			int totalWidth = 0;
			int totalHeight = 0;
			int listWidth;
			// Integer.MIN_VALUE marks no fixed width; then the list may take 98% of
			// containerWidth, 235 of 240.
			if ((listWidth = getFixedWidth()) == Integer.MIN_VALUE) {
				listWidth = containerWidth * 98 / 100;
			}

			// Text gets what is left after owner and style padding on both sides and the cursor
			// column.
			int wrapWidth = ((listWidth - 2 * this.owner.getStyle().padLeft) -
					2 * widestStyle.padLeft) - cursorSpan;

			// the first pass narrows the wrap width to the widest item, the second stores the wrapped lines
			for (int i = 0; i < 2; i++) {
				Enumeration it = items.elements();

				while (it.hasMoreElements()) {
					String text;
					Widget item = (Widget) it.nextElement();
					lines.removeAllElements();

					if (item.textSource == null) {
						text = BitUtil.format((String) item.label, selection);
					} else {
						text = BitUtil.format(item.textSource.getText(), selection);
					}

					int lineW = BitUtil.wrapLines(lines, text, widestStyle.getFont(), wrapWidth) + 2 * widestStyle.padLeft;
					int lineH = widestStyle.getHeight() * lines.size() + widestStyle.padRight * 2;

					// Only the second pass, with the narrowed wrap width, stores lines and size on
					// the item.
					if (i == 1) {
						item.lines = new String[lines.size()];
						lines.copyInto(item.lines);
						item.width = lineW;
						item.height = lineH;
					}

					if (i == 0) {
						if (lineW > widestLine) {
							widestLine = lineW;
						}
					} else {
						if (lineW > totalWidth) {
							totalWidth = lineW;
						}

						// With a window shorter than the list, the first item's height times
						// visibleCount stands for the list height and itemCount 0 stops later
						// items adding: height 20, visibleCount 3 and 10 items give 60. Otherwise
						// every item's height adds up.
						if (itemCount != 0) {
							lineH = Math.max(lineH, this.rowHeight);

							if (this.visibleCount < 1 || this.visibleCount >= itemTotal) {
								totalHeight += lineH;
								continue;
							}

							itemCount = 0;
							totalHeight += lineH * this.visibleCount;
						}
					}
				}

				if (i == 0 && widestLine < wrapWidth) {
					wrapWidth = widestLine;
				}
			}

			int ownerWidth;

			// As in getFixedWidth, a heightType other than 15 fixes the owner's width from
			// heightValue; otherwise the width follows the widest item, no narrower than the width
			// spec, plus owner padding and the cursor column.
			if (heightType != 15) {
				if (heightType == 1) {
					ownerWidth = containerWidth * heightValue / 100;
				} else {
					ownerWidth = heightValue;
				}
			} else {
				int contentWidth;
				if (widthType != 15) {
					if (widthType == 1) {
						contentWidth = containerWidth * widthValue / 100;
					} else {
						contentWidth = widthValue;
					}

					contentWidth = Math.max(totalWidth, contentWidth);
				} else {
					contentWidth = totalWidth;
				}

				listWidth = contentWidth + this.owner.getStyle().padLeft * 2;
				ownerWidth = listWidth + cursorSpan;
			}

			// The owner's padRight, counted at top and bottom, becomes vertical padding.
			totalHeight += this.owner.getStyle().padRight * 2;
			this.owner.width = ownerWidth;
			this.owner.height = totalHeight;

			// A pixel buffer of ownerWidth by totalHeight filled with the owner's background
			// colour; colour 0 means no buffer, and when backgrounds are disabled the previous
			// buffer is kept.
			if (!Widget.isBackgroundDisabled()) {
				int color = this.owner.getStyle().backgroundColor;

				if (color != 0) {
					int size = ownerWidth * totalHeight;
					this.background = new int[size];

					for (int i = 0; i < size; i++) {
						this.background[i] = color;
					}
				} else {
					this.background = null;
				}
			}
		}
	}

	/**
	 * UP moves focus back and DOWN forward, scrolling the window when focus crosses its edge; FIRE
	 * toggles selection. Returns false at either end or for other ids so the caller can act.
	 */
	public final boolean handleCommand(int commandId) {
		boolean scrolling = visibleCount > 0;
		switch (commandId) {
			case Canvas.UP:
				if (focusIndex <= 0) {
					return false;
				}

				if (scrolling) {
					// Focus on the top visible row moves the window up one so focus stays visible.
					if (focusIndex == scrollOffset) {
						scrollOffset--;
					}
				}

				focusIndex--;
				break;
			case Canvas.DOWN:
				if (focusIndex >= items.size() - 1) {
					return false;
				}

				if (scrolling) {
					// Focus on the bottom visible row moves the window down: visibleCount 4,
					// scrollOffset 2 and focus 5 give scrollOffset 3 and focus 6.
					if (focusIndex == scrollOffset + (visibleCount - 1)) {
						scrollOffset++;
					}
				}

				focusIndex++;
				break;
			case Canvas.FIRE:
				Short keyID = new Short(getFocusedKey());

				// Multi-select toggles the key; single-select first unmarks the key picked last,
				// so at most one key from this list stays marked.
				if (multiSelect) {
					if (selection.containsKey(keyID)) {
						selection.remove(keyID);
					} else {
						selection.put(keyID, Boolean.TRUE);
					}
				} else {
					if (lastToggledKey != -1) {
						Short lastKeyID = new Short(lastToggledKey);
						selection.remove(lastKeyID);
					}

					lastToggledKey = keyID.shortValue();
					selection.put(keyID, Boolean.TRUE);
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Returns the fixed width from the heightType spec, or Integer.MIN_VALUE as the no-fixed-width
	 * marker that layout tests.
	 */
	public final int getFixedWidth() {
		int width;

		if (heightType != 15) {
			if (heightType == 1) {
				width = containerWidth * heightValue / 100;
			} else {
				width = heightValue;
			}
		} else {
			width = Integer.MIN_VALUE;
		}

		return width;
	}

	/**
	 * Full width of the wider button image, 0 when neither is loaded; unlike buttonW in the
	 * constructor, hasButtons is not checked.
	 */
	public final int getMaxButtonWidth() {
		int b = 0;

		if (selButton != null) {
			b = selButton.getWidth();
		}

		if (unselButton != null) {
			b = Math.max(b, unselButton.getWidth());
		}

		return b;

	}

	/**
	 * The owner builds the widget; it joins the end and all sizes are recomputed.
	 */
	public final void addItem(String label, short keyID) {
		Widget newItem = this.owner.createItem(label, keyID);
		this.items.addElement(newItem);
		this.layout();
	}
}
