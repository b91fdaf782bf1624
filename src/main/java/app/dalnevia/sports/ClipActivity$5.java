/*
 * Seek bar listener for the clip screen. While the user drags, it previews the target time and
 * cancels the overlay's pending auto-hide; on release it seeks the player and shows the overlay
 * again. The scrubbing flag it sets lives on the activity.
 */
package app.dalnevia.sports;

import android.widget.SeekBar;

import androidx.media3.exoplayer.ExoPlayerImpl;

public final class ClipActivity$5 implements SeekBar.OnSeekBarChangeListener {
    public final /* synthetic */ ClipActivity this$0;

    public /* synthetic */ ClipActivity$5(ClipActivity clipActivity) {
        this.this$0 = clipActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ClipActivity clipActivity = this.this$0;
        if (fromUser) {
            ExoPlayerImpl exoPlayerImpl = clipActivity.player;
            if ((exoPlayerImpl != null) && exoPlayerImpl.getDuration() > 0) {
                // Progress runs from 0 to 1000, so the preview is duration × progress / 1000;
                // progress 250 on a 600000 ms clip shows 150000 ms against the full length.
                clipActivity.time.setText(ClipActivity.clock((clipActivity.player.getDuration() * progress) / 1000) + "  /  " + ClipActivity.clock(clipActivity.player.getDuration()));
            }
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        ClipActivity clipActivity = this.this$0;
        clipActivity.scrubbing = true;
        // Removing hideOsdLater stops the overlay from hiding in the middle of a drag.
        clipActivity.main.removeCallbacks(clipActivity.hideOsdLater);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        ClipActivity clipActivity = this.this$0;
        clipActivity.scrubbing = false;
        ExoPlayerImpl exoPlayerImpl = clipActivity.player;
        if ((exoPlayerImpl != null) && exoPlayerImpl.getDuration() > 0) {
            ExoPlayerImpl seekPlayer = clipActivity.player;
            // The seek target uses the same 0-1000 scale as the preview, and nothing is sought
            // while the duration is unknown or zero.
            seekPlayer.seekToCurrentItem(5, (seekPlayer.getDuration() * seekBar.getProgress()) / 1000);
        }
        clipActivity.showOsd();
    }
}
