/*
 * Runs one of two jobs selected by $r8$classId. Selector 0 resolves and probes a candidate in the
 * background and posts the outcome to the main handler as a warm-up result. Any other value
 * reports an event with code 26 to the player's analytics collector. When the object carried here
 * is the player's current video output, it also sends the event to the player's listeners.
 */
package app.dalnevia.sports;

import androidx.media3.common.Format$$ExternalSyntheticLambda0;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda4;
import androidx.media3.exoplayer.analytics.AnalyticsListener$EventTime;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioRendererEventListener$EventDispatcher;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda3(Object obj, Object obj2, long j, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = j;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        Object obj = this.f$1;
        Object obj2 = this.f$0;
        switch (i) {
            case 0:
                GamePlayer gamePlayer = (GamePlayer) obj2;
                Candidate candidate = (Candidate) obj;
                long j = this.f$2;
                // Sniffer.background(true) is paired with background(false) in finally, so the
                // flag is reset even when resolve or probe throws.
                Sniffer.background(true);
                String str = null;
                Resolver.Playable playable;
                Exception exc;
                try {
                    playable = Resolver.resolve(candidate, gamePlayer.root, false);
                    Resolver.probe(playable, false);
                    // probeFailure is read before requirePlayable, so the reason survives when
                    // requirePlayable throws.
                    str = playable.probeFailure;
                    Resolver.requirePlayable(playable);
                    exc = null;
                } catch (Exception e) {
                    exc = e;
                    // On failure playable becomes null while str keeps any probe failure read
                    // earlier. The posted task therefore receives exactly one of playable and
                    // exception as non-null.
                    playable = null;
                } finally {
                    Sniffer.background(false);
                }
                // Selector 0 on the new task reaches its default branch, which handles warm-up
                // results.
                gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda14(gamePlayer, candidate, playable, exc, str, j, 0));
                return;
            default:
                AudioRendererEventListener$EventDispatcher eventDispatcher = (AudioRendererEventListener$EventDispatcher) obj2;
                String debugInfo = Util.DEVICE_DEBUG_INFO;
                ExoPlayerImpl exoPlayerImpl = eventDispatcher.listener.this$0;
                DefaultAnalyticsCollector defaultAnalyticsCollector = exoPlayerImpl.analyticsCollector;
                // The event time belongs to the media period being read, and the same object and
                // timestamp go into the event itself.
                AnalyticsListener$EventTime generateReadingMediaPeriodEventTime = defaultAnalyticsCollector.generateReadingMediaPeriodEventTime();
                defaultAnalyticsCollector.sendEvent(generateReadingMediaPeriodEventTime, 26, new ExoPlayerImplInternal$$ExternalSyntheticLambda4(generateReadingMediaPeriodEventTime, obj, this.f$2));
                if (exoPlayerImpl.videoOutput == obj) {
                    exoPlayerImpl.listeners.sendEvent(26, new Format$$ExternalSyntheticLambda0(6));
                    return;
                }
                return;
        }
    }
}
