/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A timeline of
 * windows, one per media item.
 */
package androidx.media3.common;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(0);

    public final int windowCount;

    public Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public final boolean isEmpty() {
        return windowCount == 0;
    }

    /** The window after windowIndex, or -1 after the last: the stand-in player never repeats or shuffles. */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return windowIndex + 1 < windowCount ? windowIndex + 1 : C.INDEX_UNSET;
    }
}
