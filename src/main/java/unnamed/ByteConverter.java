/*
 * Converts strings to byte arrays and byte arrays to hex text: toBytes passes through encode,
 * which parses a "#0x" hex body into raw bytes or NUL-pads plain text to a multiple of eight
 * characters before encoding it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ByteConverter {
	public static byte[] toBytes(String s) {
		try {
			return encode(s, null);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("ByteEncodings: ASSERT");
		}
	}

	private static byte[] encode(String s, String encoding) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0)
			return null;

		// "#0x" followed by hex digits is decoded as raw bytes
		if (s.toLowerCase().startsWith("#0x") && (s.length() + 1) % 2 == 0) {
			s = s.substring(3, s.length());

			// Only a body of whole 8-digit groups is accepted, e.g. "#0x0a1b2c3d" yields the four
			// bytes 0a 1b 2c 3d.
			if (s.length() % 8 != 0)
				throw new RuntimeException(
						"Hex encoded byte data must be manually padded to 8 byte boundaries");

			byte[] b = new byte[s.length() / 2];

			try {
				for (int i = 0; i < b.length; i++) {
					byte b1 = Byte.parseByte(s.substring((2 * i), (2 * i) + 1), 16);
					byte b2 = Byte.parseByte(s.substring((2 * i) + 1, (2 * i) + 2), 16);

					b1 = (byte)(b1 << 4);
					b[i] = (byte)(b1 | b2);
				}

				return b;
			} catch (NumberFormatException e) {
				throw new RuntimeException("Specified hex string '" + s
						+ "' contains invalid hex chars");
			}
		}

		// pad the string to a multiple of 8 characters
		if ((s.length() % 8) != 0) {

			int nBytes = (((s.length() / 8) + 1) * 8);

			StringBuffer sbf = new StringBuffer(nBytes);
			sbf.append(s);
			sbf.setLength(nBytes);
			s = sbf.toString();
		}

		return (encoding == null) ? s.getBytes() : s.getBytes(encoding); 

	}

	public static String toHex(byte[] src) {
		StringBuffer sbf = new StringBuffer(src.length * 2);
		for (int i = 0; i < src.length; i++) {
			// Masking stops the sign bit from spreading, so a byte of 0xF0 prints as "f0".
			sbf.append(Integer.toHexString((src[i] & 0xf0) >>> 4));
			sbf.append(Integer.toHexString(src[i] & 0xf));
		}
		return sbf.toString();
	}

}
