package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One packed element of /0.res: an int length, then that many bytes, which are either a PNG image
 * or a layout (one Widget node, see Widget). The length makes it self-delimiting in any language set.
 */
public final class ResourceGroup {
	private byte[] data;
	private Image image;

	public ResourceGroup(DataInputStream in) throws IOException {
		merge(in);
	}

	/** Reads the next element for the same id; it replaces this one completely. */
	public void merge(DataInputStream in) throws IOException {
		data = new byte[in.readInt()];
		in.readFully(data);
		image = null;
	}

	/** A new widget tree on every call, laid out in a w x h box, with data for its placeholders. */
	public Widget build(ResourceReader res, int w, int h, Hashtable data) throws IOException {
		return new Widget(res, new DataInputStream(new ByteArrayInputStream(this.data)), 0, 0, w, h, data);
	}

	public Image getImage() {
		if (image == null) {
			image = Image.createImage(data, 0, data.length);
		}
		return image;
	}

	public Image toImage() {
		return getImage();
	}
}
