/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A timeline of
 * windows, one per media item, with the next-window rule for the repeat modes.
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

    public final int getWindowCount() {
        return windowCount;
    }

    /**
     * The window after windowIndex: with repeat one the same window, with repeat all the first one
     * after the last, otherwise -1 after the last. Shuffle keeps the playlist order here.
     */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex + 1 < windowCount) return windowIndex + 1;
        return repeatMode == Player.REPEAT_MODE_ALL && windowCount > 0 ? 0 : C.INDEX_UNSET;
    }

    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        if (repeatMode == Player.REPEAT_MODE_ONE) return windowIndex;
        if (windowIndex > 0) return windowIndex - 1;
        return repeatMode == Player.REPEAT_MODE_ALL && windowCount > 0 ? windowCount - 1 : C.INDEX_UNSET;
    }
}
