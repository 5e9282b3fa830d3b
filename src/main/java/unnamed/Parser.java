package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a service answer (the format is described on ServiceResponse) line by line.
 */
public final class Parser {
	private final String text;
	private int line;

	public Parser(String text) {
		this.text = text;
	}

	/** The number (from 1) of the line read last. */
	public final int getPosition() {
		return line;
	}

	/**
	 * Puts the answer's own keys into head, and each "[kind]" item, as a Hashtable that holds its
	 * kind under "[", into items.
	 */
	public final void parse(Hashtable head, Vector items) throws NestedException {
		Hashtable target = head;
		for (int at = 0; at < text.length();) {
			line++;
			int end = text.indexOf('\n', at);
			end = end < 0 ? text.length() : end;
			String s = text.substring(at, end).trim();
			at = end + 1;
			int eq = s.indexOf('=');
			if (s.startsWith("[") && s.endsWith("]")) {
				target = new Hashtable();
				target.put("[", s.substring(1, s.length() - 1));
				items.addElement(target);
			} else if (eq > 0) {
				target.put(s.substring(0, eq), s.substring(eq + 1));
			} else if (s.length() > 0) {
				throw new NestedException("malformed answer", this, null);
			}
		}
	}
}
