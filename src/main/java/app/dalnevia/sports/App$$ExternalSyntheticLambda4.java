/*
 * Runs one of five jobs chosen by $r8$classId, with f$0 as the job's int argument and f$1 as the
 * object it acts on. Job 0 runs a wrapped task at a given thread priority, 1 passes an audio focus
 * change to a listener, 2 sends an analytics event for a renderer, 3 queues an audio session id
 * update, and any other id lets the main activity build its web view once its stage reports ready.
 * The constructors only store these fields; all the work happens in run().
 */
package app.dalnevia.sports;

import android.os.Looper;

import androidx.core.os.BuildCompat;
import androidx.media3.common.Format$$ExternalSyntheticLambda0;
import androidx.media3.common.audio.AudioFocusRequestCompat$OnAudioFocusChangeListenerHandlerCompat;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.exoplayer.ExoPlayerImpl$$ExternalSyntheticLambda23;
import androidx.media3.exoplayer.ExoPlayerImpl$$ExternalSyntheticLambda24;
import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioRendererEventListener$EventDispatcher;

public final /* synthetic */ class App$$ExternalSyntheticLambda4 implements Runnable {
    /**
     * Selects the branch in run(); the first constructor fixes it at 0 and the third at 2, so ids
     * 1, 3 and 4 or higher come only through the second constructor.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The int each job needs: a thread priority, a focus change, a renderer index, an audio
     * session id or a stage id.
     */
    public final /* synthetic */ int f$0;
    /**
     * Cast in run() to the type its branch expects, so pairing it with the wrong $r8$classId fails
     * there with ClassCastException.
     */
    public final /* synthetic */ Object f$1;

    public /* synthetic */ App$$ExternalSyntheticLambda4(int priority, Runnable runnable) {
        this.$r8$classId = 0;
        this.f$0 = priority;
        this.f$1 = runnable;
    }

    public /* synthetic */ App$$ExternalSyntheticLambda4(Object target, int value, int classId) {
        this.$r8$classId = classId;
        this.f$1 = target;
        this.f$0 = value;
    }

    public /* synthetic */ App$$ExternalSyntheticLambda4(ExoPlayerImplInternal internal, int rendererIndex, boolean flag) {
        this.$r8$classId = 2;
        this.f$1 = internal;
        this.f$0 = rendererIndex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                App app = App.context;
                // The priority is set on whichever thread calls run(), before the wrapped task
                // starts, so the whole task runs at it.
                android.os.Process.setThreadPriority(this.f$0);
                ((Runnable) this.f$1).run();
                return;
            case 1:
                ((AudioFocusRequestCompat$OnAudioFocusChangeListenerHandlerCompat) this.f$1).listener.onAudioFocusChange(this.f$0);
                return;
            case 2:
                ExoPlayerImplInternal internal = (ExoPlayerImplInternal) this.f$1;
                int trackType = internal.renderers[this.f$0].primaryRenderer.trackType;
                DefaultAnalyticsCollector collector = internal.analyticsCollector;
                collector.sendEvent(collector.generateReadingMediaPeriodEventTime(), 1033, new Format$$ExternalSyntheticLambda0(18));
                return;
            case 3:
                AudioRendererEventListener$EventDispatcher dispatcher = (AudioRendererEventListener$EventDispatcher) this.f$1;
                dispatcher.getClass();
                int audioSessionId = this.f$0;
                ReorderingBufferQueue queue = dispatcher.listener.this$0.audioSessionIdState;
                ExoPlayerImpl$$ExternalSyntheticLambda24 listenerCall = new ExoPlayerImpl$$ExternalSyntheticLambda24(audioSessionId, 2);
                queue.getClass();
                // The update may only start on the thread of the handler's looper; the check
                // compares the current looper with that one.
                BuildCompat.checkState(Looper.myLooper() == ((SystemHandlerWrapper) queue.unusedParsableByteArrays).handler.getLooper());
                // The count rises before the listener call goes to runInBackground, and the new
                // session id is then applied on this same thread.
                queue.reorderingQueueSize++;
                queue.runInBackground(new ExoPlayerImpl$$ExternalSyntheticLambda23(queue, listenerCall, 2));
                Integer pendingBuffers = (Integer) queue.pendingBuffers;
                queue.updateStateInForeground(audioSessionId);
                return;
            default:
                // Any id not matched above lands here, so f$1 must then be a StageClient.
                StageClient stageClient = (StageClient) this.f$1;
                int stageId = this.f$0;
                SyncStore listener = stageClient.listener;
                // With no listener set, the ready signal is dropped.
                if (listener != null) {
                    MainActivity mainActivity = (MainActivity) listener.delegate;
                    // Only a signal for the stage the activity still holds builds the web view; a
                    // late one, such as stage 7 arriving after the activity moved to stage 8, or
                    // any signal after the stage was cleared, does nothing.
                    if (mainActivity.stage != null && mainActivity.stage.id == stageId) {
                        mainActivity.mark("surface");
                        mainActivity.createWeb();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
