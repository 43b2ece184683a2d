package app.security;

import java.util.Locale;

public class Crc32Checksum {

    /**
     * Maps a signed byte into 0..255. Example: -1 becomes 255.
     */
    private static int toUnsigned(int i) {
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320. The initial value and the final XOR are all
     * ones, and it is computed bit by bit without a table.
     */
    private static int crc32(byte[] input, int length) {
        int crc = 0xffffffff;
        for (int i = 0; i < length; i++) {
            int index = (crc & 0xff) ^ (toUnsigned(input[i]));
            int temp = index;
            for (int j = 0; j < 8; j++) {
                int bit = temp & 1;
                temp = temp >>> 1;
                if (bit > 0) {
                    temp ^= 0xedb88320;
                }
            }
            crc = ((crc >>> 8) ^ temp);
        }

        crc = crc ^ 0xffffffff;
        return crc;
    }

    public static String crc32Hex(String input) {
        String hex;
        byte[] bytes = input.getBytes();
        int crc = crc32(bytes, bytes.length);
        // toHexString treats the int as unsigned, so the result is always eight uppercase digits
        // once zero-padded.
        hex = Integer.toHexString(crc).toUpperCase(Locale.ENGLISH);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Append the crc32 checksum to the data specified.
     *
     * @param dataString data.
     * @return data + crc32 checksum
     * @throws Exception if the data is null or empty
     */
    public static String appendChecksum(String dataString) {
        // Null or empty input is rejected, so stored text is never a bare checksum.
        if (dataString == null || dataString.length() <= 0) {
            throw sneakyThrow(new Exception("Invalid data."));
        }

        String hex = crc32Hex(dataString);
        return dataString + hex;
    }

    /**
     * Strips the crc32 checksum and returns the prefixed data if the checksum
     * matches.
     *
     * @param dataString data + crc32 checksum.
     * @return data
     * @throws Exception if the data is invalid or the checksum does not match
     */
    public static String stripChecksum(String dataString) {
        if (dataString == null) {
            throw sneakyThrow(new Exception("Invalid data."));
        }

        // The text is split by byte length in the default charset, so the content has to be
        // single-byte text such as hex.
        byte[] data = dataString.getBytes();
        int length = data.length;

        // At least one content byte must precede the eight checksum characters.
        if (length <= 8) {
            throw sneakyThrow(new Exception("Invalid data."));
        }

        //Grab text minus crc32
        byte[] content = new byte[length - 8];
        for (int i = 0; i < content.length; i++) {
            content[i] = data[i];
        }
        String text = new String(content);

        //Grab the checksum from the end
        byte[] crc = new byte[8];
        for (int i = 0; i < crc.length; i++) {
            crc[i] = data[content.length + i];
        }
        String crc32Hex = new String(crc);

        String hex = crc32Hex(text);
        // Compared ignoring case, so checksums written in either case verify.
        if (crc32Hex.equalsIgnoreCase(hex)) {
            return text;
        }
        throw sneakyThrow(new Exception("Invalid data."));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the checked Exception leaves undeclared.
        throw (T) thrown;
    }
}
