package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A recognised track as the service answers it (a "[track]" item: id, artist, title, cover,
 * coverurl, thumb) with its add-ons, and as a tag record keeps it. The cover comes inline (base64
 * in data, until clearCache) or from coverurl; the thumbnail is kept in the record.
 */
public final class CatalogList {
	public String catalogId;
	private String artist, title;
	/** "base64" (cover in data), "url" (cover at coverUrl only) or "none". */
	private String encoding;
	public String data;
	private String coverUrl;
	private byte[] thumbnail;
	Vector addons;
	private static HttpConnection pending;

	public CatalogList() {
	}

	CatalogList(Hashtable track, Vector addons) {
		catalogId = (String) track.get("id");
		artist = (String) track.get("artist");
		title = (String) track.get("title");
		data = (String) track.get("cover");
		coverUrl = (String) track.get("coverurl");
		encoding = data != null ? "base64" : coverUrl != null ? "url" : "none";
		String thumb = (String) track.get("thumb");
		thumbnail = thumb == null ? null : Base64.decode(thumb.getBytes());
		this.addons = addons;
	}

	/** Version 1: id, artist, title, encoding, cover URL, thumbnail (length, -1 for none), add-ons. */
	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(1);
		writeString(catalogId, out);
		writeString(artist, out);
		writeString(title, out);
		writeString(encoding, out);
		writeString(coverUrl, out);
		out.writeInt(thumbnail == null ? -1 : thumbnail.length);
		if (thumbnail != null) {
			out.write(thumbnail);
		}
		out.writeShort(addons.size());
		for (int i = 0; i < addons.size(); i++) {
			get(i).writeTo(out);
		}
	}

	public final void read(DataInputStream in) throws IOException {
		short version = in.readShort();
		if (version != 1) {
			throw new IOException("Unsupported catalog format (" + version + ")");
		}
		catalogId = readString(in);
		artist = readString(in);
		title = readString(in);
		encoding = readString(in);
		coverUrl = readString(in);
		int n = in.readInt();
		if (n >= 0) {
			in.readFully(thumbnail = new byte[n]);
		}
		addons = new Vector(n = in.readShort());
		while (n-- > 0) {
			AddonBean a = new AddonBean();
			a.readFrom(in);
			addons.addElement(a);
		}
	}

	public final String getEncoding() {
		return encoding;
	}

	public final String getCoverType() {
		return getEncoding();
	}

	public final void clearCache() {
		data = null;
	}

	public final String getArtist() {
		return artist;
	}

	public final String getArtistName() {
		return getArtist();
	}

	public final String getTitle() {
		return title;
	}

	public final String getTrackName() {
		return getTitle();
	}

	public final byte[] getThumbnailData() {
		return thumbnail;
	}

	/** Where the large cover is, or null. */
	public final String getCoverImage() {
		return coverUrl;
	}

	/** The add-ons that are sound (a MIME type audio/...) at a URL, the ones that can be played. */
	public final int getTrackCount() {
		int n = 0;
		for (int i = 0; i < addons.size(); i++) {
			String type = get(i).mimeType;
			n += type != null && type.startsWith("audio/") && get(i).url != null ? 1 : 0;
		}
		return n;
	}

	public final int size() {
		return addons.size();
	}

	public final AddonBean get(int i) {
		return (AddonBean) addons.elementAt(i);
	}

	/** The inline cover, else the one at the cover URL (blocks; cancelPending ends it), else null. */
	public final byte[] getCoverData() throws IOException {
		if (data != null) {
			return Base64.decode(data.getBytes());
		}
		if (coverUrl == null) {
			return null;
		}
		HttpConnection c = (HttpConnection) Connector.open(coverUrl);
		pending = c;
		try {
			return Config.read(c);
		} finally {
			pending = null;
			c.close();
		}
	}

	public static void cancelPending() {
		HttpConnection c = pending;
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/** A presence flag, then the UTF text, so null is kept. */
	public static void writeString(String s, DataOutputStream out) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
