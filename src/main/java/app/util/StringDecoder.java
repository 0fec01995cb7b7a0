package app.util;

/**
 * Runtime string decoder using a simple XOR cipher with fixed masks.
 */
public final class StringDecoder {

    /** Decode a string by XOR-ing each character with an alternating mask. */
    public static String decode(String obfuscated) {
        int len = obfuscated.length();
        char[] decoded = new char[len];
        int i = len - 1;
        while (i >= 0) {
            char c = obfuscated.charAt(i);
            decoded[i] = (char)(c ^ 0x47);
            i--;
            if (i < 0) break;
            c = obfuscated.charAt(i);
            decoded[i] = (char)(c ^ 0x37);
            i--;
        }
        return new String(decoded);
    }
}
