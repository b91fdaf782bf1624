/*
 * Runs one of five jobs chosen by $r8$classId. Selector 0 starts a resolved playable on the main
 * thread, and selector 1 delivers one event to each listener holder. Selectors 2 and 3 forward a
 * DRM session acquisition to a listener, and any other value handles a timeout while waiting for a
 * decoder. The two constructors fill the same fields and differ only in argument order.
 */
package app.dalnevia.sports;

import android.util.Pair;

import androidx.media3.common.util.ListenerSet$Event;
import androidx.media3.common.util.ListenerSet$ListenerHolder;
import androidx.media3.exoplayer.MediaSourceList$ForwardingEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener$EventDispatcher;
import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

public final /* synthetic */ class GamePlayer$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda4(Object obj, int i, Object obj2, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = i;
        this.f$2 = obj2;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        int i2 = this.f$1;
        Object obj = this.f$0;
        Object obj2 = this.f$2;
        switch (i) {
            case 0:
                GamePlayer gamePlayer = (GamePlayer) obj;
                int i3 = gamePlayer.attempt;
                // A resolve that finishes after a newer attempt began, or after destroy, is
                // ignored.
                if (i2 == i3 && !gamePlayer.destroyed) {
                    gamePlayer.start((Resolver.Playable) obj2);
                    return;
                }
                return;
            case 1:
                for (ListenerSet$ListenerHolder listenerHolder : (CopyOnWriteArraySet<ListenerSet$ListenerHolder>) obj) {
                    // Released holders are skipped. A flag of -1 adds no flag, and every holder
                    // that gets the event is marked as needing an iteration-finished event.
                    if (!listenerHolder.released) {
                        int i4 = this.f$1;
                        if (i4 != -1) {
                            listenerHolder.flagsBuilder.add(i4);
                        }
                        listenerHolder.needsIterationFinishedEvent = true;
                        ((ListenerSet$Event) obj2).invoke(listenerHolder.listener);
                    }
                }
                return;
            case 2:
                Pair pair = (Pair) obj2;
                ((MediaSourceList$ForwardingEventListener) obj).this$0.eventListener.onDrmSessionAcquired(((Integer) pair.first).intValue(), (MediaSource$MediaPeriodId) pair.second, i2);
                return;
            case 3:
                DrmSessionEventListener$EventDispatcher eventDispatcher = (DrmSessionEventListener$EventDispatcher) obj;
                ((DrmSessionEventListener) obj2).onDrmSessionAcquired(eventDispatcher.windowIndex, eventDispatcher.mediaPeriodId, i2);
                return;
            default:
                GamePlayer gamePlayer2 = (GamePlayer) obj;
                // The timeout acts only if the same attempt is still waiting for a decoder.
                if (!gamePlayer2.destroyed && i2 == gamePlayer2.attempt && gamePlayer2.waitingForDecoder) {
                    Future future = (Future) obj2;
                    // cancel(true) may interrupt a running task. The timeout is counted only when
                    // the future had not finished yet, but the message is shown in either case.
                    if (!future.isDone()) {
                        future.cancel(true);
                        Telemetry.count("play.decoder.lighter_timeout");
                    }
                    gamePlayer2.say("Not enough video capacity right now. Close another game to start this one.");
                    return;
                }
                return;
        }
    }

    /**
     * This constructor fills the same fields as the first; it takes the second object before the
     * int.
     */
    public /* synthetic */ GamePlayer$$ExternalSyntheticLambda4(Object obj, Object obj2, int i, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$1 = i;
    }
}
