package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * Loads packed resource files: a header, typed properties, font metrics entries and resource
 * groups filtered by language.
 */
public class ResourceReader {
	private String language;
	private int[] version;
	private String name;
	public String edition;
	public Date buildDate;
	public String target;
	private Hashtable properties;
	private Hashtable entries;
	private Hashtable groups;
	/**
	 * Holds the whole of "/0.res" once loaded, so openResource(0) can read it from memory instead
	 * of the class resource.
	 */
	private static byte[] data = null;	// resource data saved in memory for faster access


	/**
	 * Reads only the header and properties, and prints the header; entries and groups arrive with
	 * loadLanguage.
	 */
	public ResourceReader() throws IOException {
		DataInputStream in = null;

		try {
			in = openResource(0);
			readHeader(in, true);
			readProperties(in);

		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public final void loadLanguage(String aLanguage) throws IOException {
		// Runs before the same-language check, so "/0.res" is reread even when nothing else
		// changes.
		loadBaseData();
		FontMetrics.measureFonts();
		DataInputStream in = null;

		if (language == null) {
			if (aLanguage == null) return;
		} else {
			if (language.equals(aLanguage)) return;
		}

		// The whole file is parsed again, and properties, entries and groups merge into the
		// existing tables, with later ids overwriting earlier ones.
		language = aLanguage;
		BitUtil.setChineseMode(language.startsWith("zh"));
		try {
			in = openResource(0);

			readHeader(in, false);
			readProperties(in);
			readEntries(in);
			readGroups(in);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	private static void loadBaseData() throws IOException {
		final String resName = "/0.res";
		int size = 0;
		InputStream in = null;
		DataInputStream din = null;

		try {
			// First pass only measures the file; anything beyond 60000 bytes is not counted.
			final byte[] tmpdata = new byte[60000];	// absurd data read
			in = ResourceReader.class.getResourceAsStream(resName);
			din = new DataInputStream(in);
			size = din.read(tmpdata);	// read to find out the data size

			try {
				din.close();
			} catch (Throwable t) { ; }
			try {
				in.close();
			} catch (Throwable t) { ; }
			in = null;

			data = new byte[size]; // reallocate the buffer and read again
			in = ResourceReader.class.getResourceAsStream(resName);
			in.read(data, 0, size); // just slurp size bytes (no need to wrap it)
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (Throwable t) { ; }
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) { ; }
			}
		}
	}

	/**
	 * Id 0 comes from memory once loadBaseData has run; every other id opens "/<id>.res" and fails
	 * with IOException when absent.
	 */
	public static DataInputStream openResource(int id) throws IOException {
		InputStream in = null;
		Object o = null;

		if ((id == 0) && (data != null)) {
			in = new ByteArrayInputStream(data);
		} else {
			final String name = "/" + id + ".res";
	
			in = ResourceReader.class.getResourceAsStream(name);
			if (in == null) {
				throw new IOException(name);
			}
		}

		return new DataInputStream(in);
	}

	public final Object getProperty(short id) {
		return properties.get(new Short(id));
	}

	public final String getString(short id) {
		return (String) getProperty(id);
	}

	/**
	 * A missing id fails with NullPointerException when the value is unboxed; getBoolean instead
	 * gives false and getString gives null.
	 */
	public final int getInt(short id) {
		return ((Integer) getProperty(id)).intValue();
	}

	public final boolean getBoolean(short id) {
		Object o = getProperty(id);

		if (o == null) {
			return false;
		}
		return ((Boolean) o).booleanValue();
	}

	public final FontMetrics getEntry(byte type) {
		return (FontMetrics) entries.get(new Byte(type));
	}

	public final ResourceGroup getGroup(short id) throws IOException {
		ResourceGroup group = (ResourceGroup) groups.get(new Short(id));
		
		if (group == null) {
			throw new IOException("missing resource 0x" + Integer.toHexString(id));
		}
		return group;
	}

	public final Widget build(short id, int width, int height) throws IOException {
		return build(id, width, height, null);
	}

	public final Widget build(short id, int width, int height, Hashtable data) throws IOException {
		return getGroup(id).build(this, width, height, data);
	}

	private void readHeader(DataInputStream in, boolean dump) throws IOException {
		// 0x2580 marks a resource file; the three version parts are read as signed bytes.
		if (in.readShort() != 0x2580) {
			throw new IOException("bad resource");
		}
		name = in.readUTF();
		edition = in.readUTF();
		version = new int[3];
		version[0] = in.readByte();
		version[1] = in.readByte();
		version[2] = in.readByte();
		buildDate = new Date(in.readLong());
		target = in.readUTF();

		if (dump) {
			System.out.println("<ROMER> Resource [ " + name + " ] " + edition + " @ " + buildDate + " for [ " + target + " ]");
		}
	}

	private void readProperties(DataInputStream in) throws IOException {
		final int size = in.readShort();
		boolean booleanValue;

		if (properties == null) {
			// Created only once, so a reload keeps the old values and overwrites them by id.
			properties = new Hashtable(size);
		}

		for (int i = 0; i < size; i++) {
			final Short k = new Short(in.readShort());	// property id
			final byte type = in.readByte();	// property type

			// Types: 1 UTF string, 2 int, 3 boolean, 7 encoded string; any other type ends the
			// load.
			switch (type) {
			case 1:
				final String s = in.readUTF();
				properties.put(k, s);
				break;

			case 2:
				final int number = in.readInt();
				properties.put(k, new Integer(number));
				break;

			case 3:
				booleanValue = in.readBoolean();
				properties.put(k, new Boolean(booleanValue));
				break;

			case 7:	// very basic obfuscation technique
				// The stored length byte is offset by 7, and each character takes three bytes.
				final int len = in.readByte() - 7;
				final StringBuffer buff = new StringBuffer();
				char c;
				byte b1, b2;

				for (int j = 0; j < len; j++) {
					b1 = in.readByte();
					b2 = in.readByte();
					c = (char) (in.readByte() + (b1 << 4));
					buff.append((char) (c ^ (107 + j)));
				}
				properties.put(k, buff.toString());
				break;

			default:
				throw new IOException("bad property [ " + type + " ]");
			}
		}
	}

	private void readEntries(DataInputStream in) throws IOException {
		final int count = in.readShort();

		if (entries == null) {
			entries = new Hashtable(count);
		}
		for (int i = 0; i < count; i++) {
			final FontMetrics e = new FontMetrics(in);

			// Entries sharing a type replace one another, so the last one read wins.
			entries.put(e.getType(), e);
		}
	}

	private void readGroups(DataInputStream in) throws IOException {
		final int count = in.readShort();
		boolean apply = false;
		ResourceGroup tmpGroup = null;
		String typeTmp;
		int eCount;
		Short idTmp;

		for (int i = 0; i < count; i++) {
			typeTmp = in.readUTF();
			eCount = in.readShort();
			apply = true;

			if (groups == null) {	// this is the first group, so we load it unconditionally
				groups = new Hashtable(eCount);
			} else if (i > 0) {	// the first group is always kept
				// check whether this language group should be loaded (matching or "parent")
				apply = matchesLanguage(typeTmp);
			}

			for (int j = 0; j < eCount; j++) {
				idTmp = new Short(in.readShort());
				
				if (apply) {
					ResourceGroup dupe;
					
					if ((dupe = (ResourceGroup) groups.get(idTmp)) != null) {	// duplicate element, merge with previous
						dupe.merge(in);
					} else {
						groups.put(idTmp, new ResourceGroup(in));
					}
				} else {
					// Non-matching groups are still parsed into a scratch group so the stream
					// moves past their bytes.
					if (tmpGroup == null) {
						tmpGroup = new ResourceGroup(in);
					} else {
						tmpGroup.merge(in);
					}
				}
			}
		}
	}

	/**
	 * Match group name to current language:
	 * matching rules:
	 * if language=en_DE it matches en_DE and en
	 */
	private boolean matchesLanguage(String lang) {
		boolean res = false;

		if (language != null) {
			// The underscore stops "e" from matching "en_DE"; "en_US" doesn't match it either.
			if (language.equals(lang) || language.startsWith(lang.concat("_"))) {
				res = true;
			}
		}
		return res;
	}
}
