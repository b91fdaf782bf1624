/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here). The
 * shrinker merged several roles into it: an analytics event (EventTime, output, time) and a webkit
 * start-up callback. Reached only from merged library code in the app: it does nothing here.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.exoplayer.analytics.AnalyticsListener$EventTime;

import app.dalnevia.sports.SyncStore;

public final class ExoPlayerImplInternal$$ExternalSyntheticLambda4 implements ListenerSet$Event {
    public ExoPlayerImplInternal$$ExternalSyntheticLambda4(AnalyticsListener$EventTime eventTime, Object output, long renderTimeMs) {
    }

    public ExoPlayerImplInternal$$ExternalSyntheticLambda4(int kind, ExoPlayerImplInternal$$ExternalSyntheticLambda4 wrapped) {
    }

    public void onSuccess(SyncStore startUpResult) {
    }

    @Override
    public void invoke(Object listener) {
    }
}
