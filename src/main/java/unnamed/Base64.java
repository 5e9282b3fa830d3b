package unnamed;

public final class Base64 {
    /**
     * Indexed by the input byte value, so input must be ASCII; every character outside the
     * alphabet maps to -1.
     */
    private static byte[] DECODE_TABLE = new byte[255];
    private static byte[] ENCODE_TABLE = new byte[64];
    static {
        // load decode table
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // load encode table
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (byte) ('A' + i);
        }
        for (int i = 0, j = 26; j <= 51; i++, j++) {
            ENCODE_TABLE[j] = (byte) ('a' + i);
        }
        for (int i = 0, j = 52; j <= 61; i++, j++) {
            ENCODE_TABLE[j] = (byte) ('0' + i);
        }
        ENCODE_TABLE[62] = (byte) '+';
        ENCODE_TABLE[63] = (byte) '/';
    }

    /**
     * Decodes the given array of Base64 bytes.
     *
     * @param in
     *            Array containing the Base64 bytes to decode.
     * @return The decoded bytes.
     * @exception NullPointerException
     *                if <code>in</code> is null.
     */
    public static byte[] decode(byte[] in) {
        // an empty string is valid...
        if (in.length == 0) {
            return new byte[0];
        }

        int groups;
        // The input length is taken as a multiple of 4; each group of 4 characters yields up to 3
        // bytes.
        groups = in.length / 4;

        byte a = 0;
        byte b = 0;
        byte c = 0;
        byte d = 0;
        byte b1 = 0;
        byte c1 = 0;

        int ii = 0;

        // check for padding
        int end = in.length;
        while (in[end - 1] == '=' && --end != 0);

        // nothing worth decoding
        if (end == 0) {
            return new byte[0];
        }

        // Each '=' removes one output byte. Example: "TWE=" gives end 3 and groups 1, so 2 bytes;
        // "TWFu" gives 4 - 1 = 3 bytes.
        int countReal = end - groups;

        // output container
        byte[] tab = new byte[countReal];

        for (int i = 0; i < groups; i++) {
            // read 4 bytes at a time
            int i4 = i * 4; // precalculate
            c = in[i4 + 2];
            d = in[i4 + 3];

            a = DECODE_TABLE[in[i4]]; // get it from static table
            b = DECODE_TABLE[in[i4 + 1]];

            if (c == '=' || d == '=') {
                // padding end of data
                if (c == '=') { // padded by 2 =s - 1 byte
                    // Decoded values are 0..63, so b >> 4 keeps its top two bits. Example: "TWFu"
                    // gives 19, 22, 5, 46, which decode to 77, 97 and 110.
                    tab[ii] = (byte) ((a << 2) | (b >> 4)); // one output byte

                } else if (d == '=') { // padded by 1 = - 2 bytes
                    c1 = DECODE_TABLE[c]; // get third byte

                    // only 2 output bytes
                    tab[ii] = (byte) ((a << 2) | (b >> 4));
                    tab[ii + 1] = (byte) (((b & 0xf) << 4) | ((c1 >> 2) & 0xf));
                }
            } else {
                // no padding - 3 bytes
                c1 = DECODE_TABLE[c];
                b1 = DECODE_TABLE[d];

                tab[ii] = (byte) ((a << 2) | (b >> 4));
                tab[ii + 1] = (byte) (((b & 0xf) << 4) | ((c1 >> 2) & 0xf));
                tab[ii + 2] = (byte) ((c1 << 6) | b1);
            }
            // Padding may only appear in the last group, since every group advances the output by
            // 3.
            ii += 3;
        }
        return tab;
    }
}
