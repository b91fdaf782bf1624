/*
 * Click handler for the clip player's controls, acting on the activity in f$0 with $r8$classId
 * picking the control: 0 goes back through previous(), 1 toggles play and pause, and any other
 * value skips to the next item. Every branch does nothing while the activity has no player.
 */
package app.dalnevia.sports;

import android.view.View;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayerImpl;

public final /* synthetic */ class ClipActivity$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ClipActivity f$0;

    public /* synthetic */ ClipActivity$$ExternalSyntheticLambda2(ClipActivity clipActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = clipActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        ClipActivity clipActivity = this.f$0;
        switch (i) {
            case 0:
                if (clipActivity.player != null) {
                    clipActivity.previous();
                    return;
                }
                return;
            case 1:
                ExoPlayerImpl exoPlayerImpl = clipActivity.player;
                if (exoPlayerImpl != null) {
                    // Flipping playWhenReady pauses a playing clip or resumes a paused one and
                    // leaves its position where it is.
                    exoPlayerImpl.setPlayWhenReady(!exoPlayerImpl.getPlayWhenReady());
                    clipActivity.showOsd();
                    return;
                }
                return;
            default:
                BasePlayer basePlayer = clipActivity.player;
                if (basePlayer != null) {
                    // With no next item the skip is dropped and only showOsd runs; after a seek,
                    // each seek branch calls showOsd before it returns.
                    if (basePlayer.hasNextMediaItem()) {
                        ExoPlayerImpl exoPlayer = clipActivity.player;
                        Timeline currentTimeline = exoPlayer.getCurrentTimeline();
                        int nextIndex;
                        if (currentTimeline.isEmpty()) {
                            // -1 is the same no-next value that getNextWindowIndex returns, so an
                            // empty timeline takes the ignoreSeek path below.
                            nextIndex = -1;
                        } else {
                            int currentMediaItemIndex = exoPlayer.getCurrentMediaItemIndex();
                            exoPlayer.verifyApplicationThread();
                            int repeatMode = exoPlayer.repeatMode;
                            // repeat-one does not hold a manual skip on the same item
                            if (repeatMode == 1) {
                                repeatMode = 0;
                            }
                            exoPlayer.verifyApplicationThread();
                            // With shuffle on, next follows the shuffle order rather than index
                            // plus one; with shuffle and repeat off, item 2 of 5 gives 3, and the
                            // last item gives -1.
                            nextIndex = currentTimeline.getNextWindowIndex(currentMediaItemIndex, repeatMode, exoPlayer.shuffleModeEnabled);
                        }
                        if (nextIndex == -1) {
                            exoPlayer.ignoreSeek();
                            return;
                        }
                        // Landing back on the current index (for example, repeat-all with a single
                        // item) restarts it from its default position (C.TIME_UNSET) with the
                        // repeating-current-item flag set to true.
                        if (nextIndex == exoPlayer.getCurrentMediaItemIndex()) {
                            exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), C.TIME_UNSET, true);
                            clipActivity.showOsd();
                            return;
                        } else {
                            exoPlayer.seekTo(nextIndex, C.TIME_UNSET, false);
                            clipActivity.showOsd();
                            return;
                        }
                    }
                    clipActivity.showOsd();
                    return;
                }
                return;
        }
    }
}
