/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Only the event listener the app's merged code forwards to.
 */
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class MediaSourceList {
    public final DefaultAnalyticsCollector eventListener;

    public MediaSourceList(DefaultAnalyticsCollector eventListener) {
        this.eventListener = eventListener;
    }
}
