/*
 * Holds an artist's id, name and biography, and writes or reads them as a version-1 record: a
 * short 1, the long id, then both strings through CatalogList, in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ArtistBean {
	public long id;
	public String artistName;
	public String biography;


	public ArtistBean() {
	}

	public ArtistBean(long id, String artistName) {
		this.id = id;
		this.artistName = artistName;
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeShort(1);
		stream.writeLong(this.id);
		CatalogList.writeString(this.artistName, stream);
		CatalogList.writeString(this.biography, stream);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		short version;
		// Any version but 1 is rejected before a field is read, so this order must match writeTo.
		if ((version = stream.readShort()) != 1) {
			throw new IOException("Unsupported artist bean format (" + version + ")");
		} else {
			this.id = stream.readLong();
			this.artistName = CatalogList.readString(stream);
			this.biography = CatalogList.readString(stream);
		}
	}
}
