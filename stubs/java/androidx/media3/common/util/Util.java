/*
 * Stand-in for androidx.media3 (media3-common) Util: not served by Maven Central here
 * (binarySearchFloor is reached only from the app's merged segment index, which nothing creates).
 * Only the members the app uses.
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
     * Index of the last element below value (or equal to it when inclusive); when there is none,
     * 0 if stayInBounds, else -1.
     */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive, boolean stayInBounds) {
        int i = -1;
        while (i + 1 < array.length && (array[i + 1] < value || inclusive && array[i + 1] == value)) i++;
        return stayInBounds ? Math.max(0, i) : i;
    }
}
