/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Holds the
 * analytics listeners and sends events to them on the calling thread.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

import java.io.IOException;

public class DefaultAnalyticsCollector implements DrmSessionEventListener {
    public final ListenerSet listeners;

    public DefaultAnalyticsCollector(Thread applicationThread) {
        this.listeners = new ListenerSet(applicationThread);
    }

    public void addListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public AnalyticsListener$EventTime generateCurrentPlayerMediaPeriodEventTime() {
        return new AnalyticsListener$EventTime();
    }

    public AnalyticsListener$EventTime generateReadingMediaPeriodEventTime() {
        return new AnalyticsListener$EventTime();
    }

    public void sendEvent(AnalyticsListener$EventTime eventTime, int eventFlag, ListenerSet$Event event) {
        listeners.sendEvent(eventFlag, event);
    }

    /** Called only from the app's merged library code: no listener of the app takes it. */
    @Override
    public void onDrmSessionAcquired(int windowIndex, MediaSource$MediaPeriodId mediaPeriodId, int state) {
    }

    public void onLoadError(int windowIndex, MediaSource$MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }
}
