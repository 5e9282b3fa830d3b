package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A service answer. Wire format: UTF-8 text, one "key=value" per line (split at the first '=', no
 * escapes, so a value holds no line break); blank lines are skipped, any other line without '='
 * is malformed. A line "[kind]" opens an item whose keys are the lines after it; the lines before
 * the first item are the answer's own keys: error (a code; makes it an error answer), message,
 * status, id. Dates are yyyy-mm-dd, images base64 on one line.
 */
public final class ServiceResponse {
	public String status, message;
	private int errorCode;
	private final Hashtable head = new Hashtable();
	private final Vector items = new Vector();

	/** An answer that never came: code and text of the failure. */
	ServiceResponse(int code, String message) {
		errorCode = code;
		this.message = message;
	}

	ServiceResponse(String text) throws NestedException {
		Parser p = new Parser(text);
		p.parse(head, items);
		status = get("status");
		message = get("message");
		try {
			errorCode = head.containsKey("error") ? Integer.parseInt(get("error")) : 0;
		} catch (NumberFormatException e) {
			throw new NestedException("bad error code", p, e);
		}
	}

	public final boolean isError() {
		return errorCode != 0;
	}

	public final String getErrorMessage() {
		return message;
	}

	public final String getDescription() {
		return getErrorMessage();
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String get(String key) {
		return (String) head.get(key);
	}

	/** The items of that kind whose key holds value (all of the kind when key is null). */
	private Vector select(String kind, String key, String value) {
		Vector v = new Vector();
		for (int i = 0; i < items.size(); i++) {
			Hashtable h = (Hashtable) items.elementAt(i);
			if (kind.equals(h.get("[")) && (key == null || value.equals(h.get(key)))) {
				v.addElement(h);
			}
		}
		return v;
	}

	private Hashtable first(String kind, String key, String value) {
		Vector v = select(kind, key, value);
		return v.isEmpty() ? null : (Hashtable) v.elementAt(0);
	}

	/** From the "[price]" item whose "item" is itemId, else null. */
	public final PriceInfo getPriceInfo(String itemId) {
		Hashtable h = first("price", "item", itemId);
		return h == null ? null : new PriceInfo((String) h.get("price"));
	}

	/** size and getItem count the "[pending]" items: plans asked for and not yet paid. */
	public final int size() {
		return select("pending", null, null).size();
	}

	public final FeedEntry getItem(int i) {
		return entry((Hashtable) select("pending", null, null).elementAt(i));
	}

	/** The "[plan]" items on offer in that category, or null when there are none. */
	public final Vector findPending(int category) {
		Vector v = select("plan", "category", String.valueOf(category));
		for (int i = 0; i < v.size(); i++) {
			v.setElementAt(entry((Hashtable) v.elementAt(i)), i);
		}
		return v.isEmpty() ? null : v;
	}

	/** The first "[sub]" item (a subscription) in that category, or null. */
	public final FeedEntry findSubscription(int category) {
		Hashtable h = first("sub", "category", String.valueOf(category));
		return h == null ? null : entry(h);
	}

	/** The "[billing]" item of that category (keys plan, due), or null. */
	public final BillingInfo parseBilling(String category) {
		Hashtable h = first("billing", "category", category);
		return h == null ? null : new BillingInfo((String) h.get("plan"), date((String) h.get("due")));
	}

	/** The "[track]" item with the "[addon]" items, or null (no match). */
	final CatalogList getCatalog() {
		Hashtable h = first("track", null, null);
		return h == null ? null : new CatalogList(h, getAddons());
	}

	/** The "[addon]" items (keys name, url, mime, kind) as AddonBeans. */
	final Vector getAddons() {
		Vector v = select("addon", null, null);
		for (int i = 0; i < v.size(); i++) {
			Hashtable h = (Hashtable) v.elementAt(i);
			AddonBean a = new AddonBean();
			a.name = (String) h.get("name");
			a.url = (String) h.get("url");
			a.mimeType = (String) h.get("mime");
			a.content = ItemKind.of(Integer.parseInt((String) h.get("kind")));
			v.setElementAt(a, i);
		}
		return v;
	}

	/** Keys as the FeedEntry fields are named. */
	private static FeedEntry entry(Hashtable h) {
		FeedEntry e = new FeedEntry();
		e.guid = (String) h.get("guid");
		e.title = (String) h.get("title");
		e.author = (String) h.get("author");
		e.link = (String) h.get("link");
		e.category = (String) h.get("category");
		e.tag = (String) h.get("tag");
		e.description = (String) h.get("description");
		e.published = date((String) h.get("published"));
		if (h.containsKey("level")) {
			e.level = Integer.parseInt((String) h.get("level"));
		}
		return e;
	}

	private static Date date(String s) {
		if (s == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
		c.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
		return c.getTime();
	}
}
