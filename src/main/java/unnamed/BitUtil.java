package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers for the widgets: {placeholder} filling and line wrapping.
 */
public final class BitUtil {
	private static boolean chineseMode;

	/** In Chinese mode a line may break between any two characters, not only at spaces. */
	public static void setChineseMode(boolean on) {
		chineseMode = on;
	}

	public static boolean isBitSet(byte b, int mask) {
		return (b & mask) != 0;
	}

	/**
	 * Replaces each {name} with the String that h holds under "{name}". A missing name, a null h
	 * or a value that is no String (an Image, a Boolean) gives "".
	 */
	public static String format(String text, Hashtable h) {
		StringBuffer b = new StringBuffer();
		int i = 0, s, e;
		while ((s = text.indexOf('{', i)) >= 0 && (e = text.indexOf('}', s)) > 0) {
			Object v = h == null ? null : h.get(text.substring(s, e + 1));
			b.append(text.substring(i, s)).append(v instanceof String ? (String) v : "");
			i = e + 1;
		}
		return b.append(text.substring(i)).toString();
	}

	public static String resolve(String text, Hashtable h) {
		return format(text, h);
	}

	/**
	 * Appends the lines of text that fit maxW to out, breaking at '\n' and after spaces (a word
	 * wider than maxW is cut), and returns the widest line's width.
	 */
	public static int wrapLines(Vector out, String text, Font f, int maxW) {
		int i = 0, n = text.length(), widest = 0;
		do {
			int e = i, b = -1;
			while (e < n && text.charAt(e) != '\n' && f.substringWidth(text, i, e - i + 1) <= maxW) {
				if (text.charAt(e++) == ' ' || chineseMode) {
					b = e;
				}
			}
			if (e < n && text.charAt(e) != '\n') {
				// the line is full: go back to the last break, or take at least one character
				e = b > i ? b : Math.max(e, i + 1);
			}
			String line = text.substring(i, e).trim();
			out.addElement(line);
			widest = Math.max(widest, f.stringWidth(line));
			i = e < n && text.charAt(e) == '\n' ? e + 1 : e;
		} while (i < n);
		return widest;
	}

	public static int wrap(Vector out, String text, Font f, int maxW) {
		return wrapLines(out, text, f, maxW);
	}
}
