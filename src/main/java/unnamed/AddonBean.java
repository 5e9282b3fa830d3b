package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An add-on of a track. The shop reads it so: a link (isUrlType, application/x-url) is free and
 * its url is the text shown; any other is charged, and its name is the item id for price and order.
 */
public final class AddonBean {
	public String name;
	public String url;
	public String mimeType;
	public ItemKind content;


	public final void writeTo(DataOutputStream stream) throws IOException {
		// Format version 1 comes first; the field order below must match readFrom.
		stream.writeShort(1);
		CatalogList.writeString(this.name, stream);
		CatalogList.writeString(this.url, stream);
		CatalogList.writeString(this.mimeType, stream);
		ItemKind.write(this.content, stream);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		short version;
		if ((version = stream.readShort()) != 1) {
			throw new IOException("Unsupported addon bean format (" + version + ")");
		} else {
			this.name = CatalogList.readString(stream);
			this.url = CatalogList.readString(stream);
			this.mimeType = CatalogList.readString(stream);
			this.content = ItemKind.read(stream);
		}
	}

	public final boolean isUrlType() {
		// Null mime type counts as not a URL; the comparison ignores case.
		return this.mimeType == null ? false : this.mimeType.equalsIgnoreCase("application/x-url");
	}
}
