/*
 * Tells an image format from a file's first bytes. detect tests fixed byte patterns in turn and
 * returns the constant of the first one that matches, or null. startsWith compares each byte as
 * unsigned against the pattern.
 */
package media;

/**
 * The file type an image file's first bytes tell.
 */
public enum ImageSignature {
    BMP,
    JPEG_EXIF,
    JPEG_JFIF,
    JPEG_RAW,
    JPEG_UNKNOWN,
    PNG,
    GIF87a,
    GIF89a,
    HEIC,
    XML,
    WEBP;

    /**
     * @param bytes the first (up to 12) bytes of the file
     * @return the type, or null if the bytes match no known signature
     */
    public static ImageSignature detect(byte[] bytes) {
        // The fourth byte chooses the JPEG kind. With only three bytes the switch gets -1 and
        // returns JPEG_UNKNOWN; for example, FF D8 FF E0 gives JPEG_JFIF.
        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) {
            switch (bytes.length > 3 ? bytes[3] & 0xFF : -1) {
                case 0xE1:
                    return JPEG_EXIF;
                case 0xE0:
                    return JPEG_JFIF;
                case 0xDB:
                    return JPEG_RAW;
                default:
                    return JPEG_UNKNOWN;
            }
        }
        if (startsWith(bytes, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return PNG;
        if (startsWith(bytes, 'G', 'I', 'F', '8', '7', 'a')) return GIF87a;
        if (startsWith(bytes, 'G', 'I', 'F', '8', '9', 'a')) return GIF89a;
        if (startsWith(bytes, 'B', 'M')) return BMP;
        if (startsWith(bytes, 'R', 'I', 'F', 'F') && bytes.length >= 12
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') return WEBP;
        // Needs 12 bytes, since the brand is read from bytes 8 to 11. Any brand starting with hei
        // or hev counts as HEIC.
        if (bytes.length >= 12 && bytes[4] == 'f' && bytes[5] == 't' && bytes[6] == 'y' && bytes[7] == 'p') {
            String brand = new String(bytes, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")) return HEIC;
        }
        // text XML, or Android's compiled binary XML
        if (startsWith(bytes, '<', '?', 'x', 'm', 'l') || startsWith(bytes, 0x03, 0x00, 0x08, 0x00)) return XML;
        return null;
    }

    /**
     * Masking with 0xFF makes bytes above 0x7F, such as 0x89, equal their int pattern. An array
     * shorter than the pattern never matches.
     */
    private static boolean startsWith(byte[] bytes, int... signature) {
        if (bytes.length < signature.length) return false;
        for (int i = 0; i < signature.length; i++) {
            if ((bytes[i] & 0xFF) != signature[i]) return false;
        }
        return true;
    }
}
