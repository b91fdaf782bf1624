/*
 * Stand-in for androidx.media3 (media3-common) Log: not served by Maven Central here. Passes on to
 * android.util.Log.
 */
package androidx.media3.common.util;

public final class Log {
    private Log() {}

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
