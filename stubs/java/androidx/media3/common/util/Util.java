/*
 * Stand-in for androidx.media3 (media3-common) Util: not served by Maven Central here, and the app
 * calls some helpers in their shrunk form (binarySearchFloor with three arguments). Only the members
 * the app uses.
 */
package androidx.media3.common.util;

import android.os.Build;

public final class Util {
    private Util() {}

    public static final String DEVICE_DEBUG_INFO =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    public static String intToStringMaxRadix(int i) {
        return Integer.toString(i, Character.MAX_RADIX);
    }

    /** The four bytes of a code as characters, most significant first: 0x66747970 is "ftyp". */
    public static String toFourccString(int fourcc) {
        StringBuilder text = new StringBuilder(4);
        for (int shift = 24; shift >= 0; shift -= 8) text.append((char) ((fourcc >> shift) & 0xFF));
        return text.toString();
    }

    /**
     * Index of the last element below value (or equal to it when inclusive; among equal elements the
     * first) in an ascending array. Kept in bounds: 0 when every element is above value.
     */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive) {
        int low = 0, high = array.length - 1, found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            boolean below = inclusive ? array[mid] <= value : array[mid] < value;
            if (below) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        if (inclusive) {
            while (found > 0 && array[found - 1] == value) found--;
        }
        return Math.max(0, found);
    }
}
