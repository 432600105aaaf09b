/* Stand-in for the outside toolkit class iaik.utils.CryptoUtils: only the members this project
   calls. */
package iaik.utils;

import java.util.Arrays;

/**
 * Byte array comparisons.
 */
public class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Compares two byte arrays.
     *
     * @param a the first array
     * @param b the second array
     * @return -1 if both arrays are equal, else the index of the first differing byte (the
     *         length of the shorter array if one is a prefix of the other)
     */
    public static int compareBlock(byte[] a, byte[] b) {
        int mismatch = Arrays.mismatch(a, b);
        return mismatch < 0 ? -1 : mismatch;
    }

    /**
     * Tells whether two byte arrays are equal (both null counts as equal).
     *
     * @param a the first array
     * @param b the second array
     * @return true if equal
     */
    public static boolean equalsBlock(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
