/*
 * Holds one feed item's text fields, date and nesting level, which starts at -1; addChild appends
 * nested entries to a private list.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class FeedEntry {
	public String title;
	public String author;
	public String link;
	public int level;
	public String category;
	public String tag;
	public Date published;
	private Vector children = new Vector(0);
	public String guid;
	public String description;

	public FeedEntry() {
		this.level = -1;
	}

	public final void addChild(FeedEntry entry) {
		this.children.addElement(entry);
	}
}
