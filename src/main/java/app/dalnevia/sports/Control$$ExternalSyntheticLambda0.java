/*
 * Runs one of four jobs, chosen by classId, on the value and flag it was built with. Case 0
 * switches Control's in-use polling on or off under the Control class lock. Case 1 sets a player's
 * skip-silence setting and tells its listeners. Case 2 may stop a content steering tracker. Any
 * other classId counts true and false results per key in Telemetry.verifiedSince.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.os.SystemClock;

import androidx.core.os.BuildCompat;
import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImpl$$ExternalSyntheticLambda26;
import androidx.media3.exoplayer.audio.AudioRendererEventListener$EventDispatcher;
import androidx.media3.exoplayer.hls.HlsContentSteeringTracker;
import androidx.media3.exoplayer.upstream.contentsteering.SteeringManifestTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** One runnable shared by several call sites; classId picks the body. */
public final class Control$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Values 0, 1 and 2 pick their own case in run; every other value falls to the default
     * counter.
     */
    public final int classId;
    public final Object value;
    public final boolean flag;

    /**
     * This constructor always selects case 2 and stores only the overlay info and the flag.
     */
    public Control$$ExternalSyntheticLambda0(final AdOverlayInfo info, final IOException error, final boolean flag) {
        this.classId = 2;
        this.value = info;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                final Context context = (Context) this.value;
                final boolean z = this.flag;
                // Taking the Control class lock keeps inUse, generation and next consistent with
                // tick, which reads generation under the same lock.
                synchronized (Control.class) {
                    Control.load(context);
                    if (z != Control.inUse) {
                        Control.inUse = z;
                        // A tick scheduled under an older generation returns without polling or
                        // scheduling again. For example, turning polling off then on moves
                        // generation from 5 to 6 to 7, so a pending tick carrying 6 stops.
                        final int i = ++Control.generation;
                        if (z) {
                            Control.inUseAt = SystemClock.elapsedRealtime();
                        }
                        Future future = Control.next;
                        if (future != null) {
                            // The pending tick is cancelled without interrupting a poll that is
                            // already running.
                            future.cancel(false);
                        }
                        final Context context2 = context;
                        // Turning polling on schedules a tick with no delay; turning it off leaves
                        // next as null.
                        Control.next = z ? Control.poller().schedule(() -> Control.tick(context2, i), 0L, TimeUnit.MILLISECONDS) : null;
                    }
                }

                break;
            case 1:
                final AudioRendererEventListener$EventDispatcher audioRendererEventListener$EventDispatcher = (AudioRendererEventListener$EventDispatcher) this.value;
                audioRendererEventListener$EventDispatcher.getClass();
                final String device_DEBUG_INFO = Util.DEVICE_DEBUG_INFO;
                final ExoPlayerImpl player = audioRendererEventListener$EventDispatcher.listener.this$0;
                final boolean enabled = this.flag;
                // Only a real change stores the value and sends event 23, so repeating the same
                // value sends nothing.
                if (player.skipSilenceEnabled != enabled) {
                    player.skipSilenceEnabled = enabled;
                    final ExoPlayerImpl$$ExternalSyntheticLambda26 exoPlayerImpl$$ExternalSyntheticLambda26 = new ExoPlayerImpl$$ExternalSyntheticLambda26(1, enabled);
                    player.listeners.sendEvent(23, exoPlayerImpl$$ExternalSyntheticLambda26);
                }
                break;
            case 2:
                final AdOverlayInfo adOverlayInfo = (AdOverlayInfo) this.value;
                final AdOverlayInfo callback = ((SteeringManifestTracker) adOverlayInfo.view).callback;
                callback.getClass();
                final HlsContentSteeringTracker hlsContentSteeringTracker = (HlsContentSteeringTracker) callback.view;
                // Fails unless the tracker is active; it is stopped only when flag is true and no
                // pathway priority is set.
                BuildCompat.checkState(hlsContentSteeringTracker.isActive);
                if (this.flag && hlsContentSteeringTracker.currentPathwayPriority == null) {
                    hlsContentSteeringTracker.stopInternal();
                    break;
                }
                break;
            default:
                final HashMap<String, int[]> verifiedSince = Telemetry.verifiedSince;
                final String key = (String) this.value;
                int[] array;
                if ((array = verifiedSince.get(key)) == null) {
                    // A key seen for the first time gets a fresh two-slot counter.
                    array = new int[2];
                    verifiedSince.put(key, array);
                }
                // Slot 0 counts true and slot 1 counts false. For example, two false calls on a
                // new key leave {0, 2}.
                ++array[this.flag ? 0 : 1];
                break;
        }
    }

    public Control$$ExternalSyntheticLambda0(final Object value, final boolean flag, final int classId) {
        this.classId = classId;
        this.value = value;
        this.flag = flag;
    }
}
