/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here). The
 * shrinker merged several roles into it: an analytics event (EventTime, output, time), and a
 * start-up callback that hands a result on (kind 28 forwards to the callback it wraps). The app calls
 * onSuccess and sends it as an event; no app listener takes the event.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.analytics.AnalyticsListener$EventTime;

import app.dalnevia.sports.SyncStore;

public final class ExoPlayerImplInternal$$ExternalSyntheticLambda4 implements ListenerSet$Event {
    public final int kind;
    public final Object f$0;
    public final Object f$1;
    public final long f$2;
    /** The last result handed to onSuccess. */
    public volatile SyncStore result;

    public ExoPlayerImplInternal$$ExternalSyntheticLambda4(AnalyticsListener$EventTime eventTime, Object output, long renderTimeMs) {
        this.kind = 0;
        this.f$0 = eventTime;
        this.f$1 = output;
        this.f$2 = renderTimeMs;
    }

    public ExoPlayerImplInternal$$ExternalSyntheticLambda4(int kind, ExoPlayerImplInternal$$ExternalSyntheticLambda4 wrapped) {
        this.kind = kind;
        this.f$0 = wrapped;
        this.f$1 = null;
        this.f$2 = 0;
    }

    public void onSuccess(SyncStore startUpResult) {
        result = startUpResult;
        if (f$0 instanceof ExoPlayerImplInternal$$ExternalSyntheticLambda4) {
            ((ExoPlayerImplInternal$$ExternalSyntheticLambda4) f$0).onSuccess(startUpResult);
        }
    }

    @Override
    public void invoke(Object listener) {
    }
}
