package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The kind of an add-on, kept and sent as its code (1 ringtone, 2 full track, 3 web page). A code
 * this build does not know reads as null, and the shop leaves such add-ons out.
 */
public final class ItemKind {
	private static final ItemKind[] KINDS = { null, new ItemKind(1, "Ringtone"),
			new ItemKind(2, "Full track"), new ItemKind(3, "Web page") };
	private final int code;
	public String title;

	private ItemKind(int code, String title) {
		this.code = code;
		this.title = title;
	}

	public static ItemKind of(int code) {
		return code > 0 && code < KINDS.length ? KINDS[code] : null;
	}

	public static boolean isAvailable(ItemKind kind) {
		return kind != null;
	}

	public static void write(ItemKind kind, DataOutputStream out) throws IOException {
		out.writeByte(kind == null ? 0 : kind.code);
	}

	public static ItemKind read(DataInputStream in) throws IOException {
		return of(in.readByte());
	}
}
