import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Build step: `java build/Pack.java <srcdir> <outdir>` packs <srcdir>/skin.txt (its syntax is
 * described at its top) into <outdir>/0.res, in the format that unnamed.ResourceReader, FontMetrics,
 * MenuList, TableLayout, ResourceGroup and Widget read, and writes the blank PNG files it names.
 */
public class Pack {
	final ByteArrayOutputStream props = new ByteArrayOutputStream(), styles = new ByteArrayOutputStream(), groups = new ByteArrayOutputStream();
	final DataOutputStream p = new DataOutputStream(props), s = new DataOutputStream(styles), g = new DataOutputStream(groups);
	int propCount, styleCount, groupCount;
	final Set<Integer> strings = new HashSet<>(), styleIds = new HashSet<>(), imageIds = new HashSet<>();
	final Set<Integer> usedStrings = new HashSet<>(), usedStyles = new HashSet<>(), usedImages = new HashSet<>();

	/** The service stand-in's port, the third argument: ${service.port} in the source. */
	static String port = "18080";

	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[1]);
		port = args.length > 2 ? args[2] : port;
		Files.createDirectories(out);
		byte[] res = new Pack().pack(Paths.get(args[0], "skin.txt"), out);
		if (res.length >= 60000) {
			throw new IOException("0.res is " + res.length + " bytes; ResourceReader reads at most 60000");
		}
		Files.write(out.resolve("0.res"), res);
	}

	byte[] pack(Path src, Path out) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(src, StandardCharsets.UTF_8)) {
			lines.add(l.replace("${service.port}", port));
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\\s+", 3);
			try {
				switch (t[0]) {
				case "str":
					p.writeShort(num(t[1]));
					p.writeByte(1);
					p.writeUTF(t[2].replace("\\n", "\n"));
					strings.add(num(t[1]));
					propCount++;
					break;
				case "int":
					p.writeShort(num(t[1]));
					p.writeByte(2);
					p.writeInt(num(t[2]));
					propCount++;
					break;
				case "bool":
					p.writeShort(num(t[1]));
					p.writeByte(3);
					p.writeBoolean(Boolean.parseBoolean(t[2]));
					propCount++;
					break;
				case "style":
					style(line.split("\\s+"));
					break;
				case "image":
				case "file":
					String[] f = line.split("\\s+");
					byte[] png = png(num(f[2]), num(f[3]), f[4]);
					if (t[0].equals("file")) {
						Files.write(out.resolve(f[1]), png);
					} else {
						imageIds.add(num(f[1]));
						group(num(f[1]), png);
					}
					break;
				case "layout":
					// the indented lines below make one node tree; indentation gives the nesting
					List<Node> stack = new ArrayList<>();
					Node root = null;
					while (i + 1 < lines.size() && (lines.get(i + 1).startsWith(" ") || lines.get(i + 1).trim().isEmpty())) {
						String l = lines.get(++i);
						if (l.trim().isEmpty() || l.trim().startsWith("#")) {
							continue;
						}
						Node n = new Node(l);
						while (!stack.isEmpty() && stack.get(stack.size() - 1).indent >= n.indent) {
							stack.remove(stack.size() - 1);
						}
						if (stack.isEmpty()) {
							if (root != null) {
								throw new IOException("a layout has one root");
							}
							root = n;
						} else {
							n.parent = stack.get(stack.size() - 1);
							n.parent.kids.add(n);
						}
						stack.add(n);
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					node(root, new DataOutputStream(b));
					group(num(t[1]), b.toByteArray());
					break;
				default:
					throw new IOException("unknown directive");
				}
			} catch (RuntimeException | IOException e) {
				throw new IOException(src + ":" + (i + 1) + ": " + e.getMessage() + ": " + line, e);
			}
		}
		check(usedStrings, strings, "string");
		check(usedStyles, styleIds, "style");
		check(usedImages, imageIds, "image");

		ByteArrayOutputStream res = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(res);
		o.writeShort(0x2580);
		o.writeUTF("skin");
		o.writeUTF("en");
		o.write(new byte[] { 1, 0, 0 });
		o.writeLong(Files.getLastModifiedTime(src).toMillis());
		o.writeUTF("MIDP-2.0");
		o.writeShort(propCount);
		props.writeTo(o);
		o.writeShort(styleCount);
		styles.writeTo(o);
		// one group set; the first set is always applied
		o.writeShort(1);
		o.writeUTF("en");
		o.writeShort(groupCount);
		groups.writeTo(o);
		return res.toByteArray();
	}

	static void check(Set<Integer> used, Set<Integer> defined, String what) throws IOException {
		used.removeAll(defined);
		if (!used.isEmpty()) {
			throw new IOException("undefined " + what + " ids " + used);
		}
	}

	static int num(String v) {
		return Integer.decode(v);
	}

	static int colour(String v) {
		return v.equals("-") ? 0 : 0xFF000000 | Integer.parseInt(v, 16);
	}

	void group(int id, byte[] data) throws IOException {
		g.writeShort(id);
		g.writeInt(data.length);
		g.write(data);
		groupCount++;
	}

	/** style ID font padH padV text bg pressed: the 28-byte FontMetrics entry. */
	void style(String[] f) throws IOException {
		String[] font = f[2].split("\\+");
		s.writeByte(num(f[1]));
		s.writeInt(colour(f[5]) & 0xFFFFFF);
		s.writeInt(f[7].equals("-") ? Integer.MIN_VALUE : colour(f[7]));
		s.writeInt(0);
		s.writeInt(0);
		s.writeByte(0);
		s.writeByte(font.length > 1 && font[1].equals("bold") ? 1 : 0);
		s.writeByte(font[0].equals("small") ? 8 : font[0].equals("large") ? 16 : 0);
		s.writeByte(num(f[3]));
		s.writeByte(num(f[4]));
		s.writeShort(0);
		s.writeInt(colour(f[6]));
		styleIds.add(num(f[1]));
		styleCount++;
	}

	static byte[] png(int w, int h, String c) throws IOException {
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				i.setRGB(x, y, colour(c));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(i, "png", b);
		return b.toByteArray();
	}

	static final Map<String, Integer> TYPES = Map.of("box", (int) 'B', "menu", (int) 'M', "table", (int) 'T', "row", (int) 'R', "item", (int) 'I',
			"text", 0x25, "image", 0x26, "space", 0x27, "cell", 0x31);
	static final List<String> FLAGS = List.of("wrap", "stack", "center", "right");

	static class Node {
		final int indent;
		final String kind;
		String text;
		final Map<String, String> attr = new HashMap<>();
		int flags;
		Node parent;
		final List<Node> kids = new ArrayList<>();

		Node(String line) throws IOException {
			indent = line.length() - line.stripLeading().length();
			int q = line.indexOf('"');
			if (q >= 0) {
				text = line.substring(q + 1, line.lastIndexOf('"')).replace("\\n", "\n");
				line = line.substring(0, q);
			}
			String[] t = line.trim().split("\\s+");
			kind = t[0];
			for (int i = 1; i < t.length; i++) {
				int eq = t[i].indexOf('=');
				if (t[i].startsWith("@")) {
					attr.put("@", t[i].substring(1));
				} else if (eq > 0) {
					attr.put(t[i].substring(0, eq), t[i].substring(eq + 1));
				} else if (FLAGS.contains(t[i])) {
					flags |= 1 << FLAGS.indexOf(t[i]);
				} else {
					throw new IOException("unknown word " + t[i]);
				}
			}
			if (!TYPES.containsKey(kind)) {
				throw new IOException("unknown kind " + kind);
			}
		}

		String get(String k, String d) {
			String v = attr.remove(k);
			return v != null ? v : d;
		}
	}

	void node(Node n, DataOutputStream o) throws IOException {
		o.writeByte(TYPES.get(n.kind));
		o.writeShort(num(n.get("key", "0")));
		int st = num(n.get("style", "0"));
		usedStyles.add(st);
		o.writeByte(st);
		// boxes fill the parent, cells take their natural size, other nodes the parent's width
		String[] at = n.get("at", n.kind.equals("box") ? "0,0,100%,100%" : n.parent != null && n.parent.kind.equals("row") ? "0,0,0,0" : "0,0,100%,0").split(",");
		for (String v : at) {
			o.writeShort(v.endsWith("%") ? -num(v.substring(0, v.length() - 1)) : num(v));
		}
		o.writeByte(n.flags);
		o.writeByte(num(n.get("state", "0")));
		String id = n.get("@", null), img = n.get("img", null);
		if (id != null) {
			usedStrings.add(num(id));
			o.writeByte(1);
			o.writeShort(num(id));
		} else if (n.text != null) {
			o.writeByte(2);
			o.writeUTF(n.text);
		} else if (img != null && img.startsWith("{")) {
			o.writeByte(4);
			o.writeUTF(img);
		} else if (img != null) {
			usedImages.add(num(img));
			o.writeByte(3);
			o.writeShort(num(img));
		} else {
			o.writeByte(0);
		}
		if (n.kind.equals("menu")) {
			// MenuList stream: no minimum width, fixed width 100% of the owner, the item styles
			// (normal, focus, selected), no cursors, no spacing, no buttons, visible count
			o.write(new byte[] { 15, 1, 0, 100 });
			for (String v : n.get("items", "0,0,0").split(",")) {
				usedStyles.add(num(v));
				o.writeByte(num(v));
			}
			o.write(new byte[] { 15, 15, 15, 0, 0, 0, 0 });
			o.writeByte(num(n.get("vis", "0")));
			o.write(new byte[] { 15, 15, 0 });
		} else if (n.kind.equals("table")) {
			// TableLayout: columns, animated, rows, then column specs (px, n%, * = stretch) if given
			int cols = num(n.get("cols", "1"));
			o.writeByte(cols);
			o.writeByte(num(n.get("anim", "0")));
			o.writeByte(n.kids.size());
			for (Node r : n.kids) {
				if (r.kids.size() < ((r.flags & 1) != 0 ? 1 : cols)) {
					throw new IOException("a row has fewer cells than the table's columns");
				}
			}
			String w = n.get("widths", null);
			o.writeBoolean(w != null);
			if (w != null) {
				String[] ws = w.split(",");
				o.writeByte(ws.length);
				for (String v : ws) {
					if (v.equals("*")) {
						o.writeByte(15);
					} else {
						o.writeByte(v.endsWith("%") ? 1 : 0);
						o.writeShort(num(v.replace("%", "")));
					}
					o.writeBoolean(false);
				}
			}
		}
		if (!n.attr.isEmpty()) {
			throw new IOException("unknown attributes " + n.attr.keySet() + " on " + n.kind);
		}
		o.writeShort(n.kids.size());
		for (Node k : n.kids) {
			node(k, o);
		}
	}
}
