/*
 * Player listener that keeps the clip screen in step with playback. It redraws on each new item,
 * keeps the play pill label, the spinner and finish-on-end in line with player state, and on
 * errors retries briefly before skipping or closing. The netRetries counter on the activity is
 * shared between onMediaItemTransition and onPlayerError.
 */
package app.dalnevia.sports;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayerImpl;

public final class ClipActivity$2 implements Player.Listener {
    public final /* synthetic */ ClipActivity this$0;

    public /* synthetic */ ClipActivity$2(ClipActivity clipActivity) {
        this.this$0 = clipActivity;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
        ClipActivity clipActivity = this.this$0;
        // Resetting netRetries here gives each new clip its own retry budget.
        clipActivity.netRetries = 0;
        clipActivity.showClip();
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        ClipActivity clipActivity = this.this$0;
        TextView textView = clipActivity.playPill;
        if (textView != null) {
            // The label names the action the pill would take, so it shows "Pause" while
            // playWhenReady is true.
            textView.setText(playWhenReady ? "Pause" : "Play");
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int playbackState) {
        ClipActivity clipActivity = this.this$0;
        // Buffering shows the spinner and every other state hides it; the end closes the screen.
        clipActivity.spinner.setVisibility(
                playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        if (playbackState == Player.STATE_ENDED) {
            clipActivity.finish();
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException playbackException) {
        int errorCode = playbackException.errorCode;
        ClipActivity clipActivity = this.this$0;
        // network failures mid-clip are retried a few times before moving on
        if ((errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
                && clipActivity.player.getCurrentPosition() > 0) {
            int retries = clipActivity.netRetries;
            clipActivity.netRetries = retries + 1;
            // The check reads the count before incrementing it, so counts 0, 1 and 2 re-prepare;
            // the fourth failure reads 3 and falls through to the skip.
            if (retries < 3) {
                clipActivity.player.prepare();
                return;
            }
        }
        if (clipActivity.player.hasNextMediaItem()) {
            ExoPlayerImpl exoPlayer = clipActivity.player;
            Timeline currentTimeline = exoPlayer.getCurrentTimeline();
            int nextIndex;
            if (currentTimeline.isEmpty()) {
                nextIndex = -1;
            } else {
                int currentMediaItemIndex = exoPlayer.getCurrentMediaItemIndex();
                exoPlayer.verifyApplicationThread();
                int repeatMode = exoPlayer.repeatMode;
                // repeat-one does not hold a skip on the same item
                if (repeatMode == 1) {
                    repeatMode = 0;
                }
                exoPlayer.verifyApplicationThread();
                nextIndex = currentTimeline.getNextWindowIndex(currentMediaItemIndex, repeatMode, exoPlayer.shuffleModeEnabled);
            }
            if (nextIndex == -1) {
                exoPlayer.ignoreSeek();
            } else if (nextIndex == exoPlayer.getCurrentMediaItemIndex()) {
                exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), C.TIME_UNSET, true);
            } else {
                exoPlayer.seekTo(nextIndex, C.TIME_UNSET, false);
            }
            // After an error the player is idle, so prepare() is needed before the sought item
            // plays; when there is no next item, the screen closes instead.
            clipActivity.player.prepare();
        } else {
            clipActivity.finish();
        }
    }
}
