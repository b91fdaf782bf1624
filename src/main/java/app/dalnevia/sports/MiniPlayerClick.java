/*
 * Routes each click to one behaviour chosen by kind, casting target to what that behaviour needs.
 * Kind 0 opens the mini player's game full screen, 1 toggles the controls' fullscreen state, 2 and
 * 4 reset track selection from the settings menu, 3 opens a settings submenu by row, and 5
 * animates the overflow bar. Kind 6 exits the app, 7 flips orientation, and any other kind runs
 * target. kind and target must agree, since a mismatch fails the cast when the view is clicked.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters$Builder;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerControlView$SettingViewHolder;
import androidx.media3.ui.PlayerControlView$TextTrackSelectionAdapter;
import androidx.media3.ui.PlayerControlViewLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$Adapter;

/** Click listener shared by the mini player, the player controls, the exit action and the fullscreen toggle. */
public final class MiniPlayerClick implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MiniPlayerClick(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((MiniPlayer) target).full();
                break;
            case 1: {
                PlayerControlView controls = (PlayerControlView) target;
                controls.updateIsFullscreen(!controls.isFullscreen);
                break;
            }
            case 2: {
                PlayerControlView controls = ((PlayerControlView$TextTrackSelectionAdapter) target).this$0;
                Player player = controls.player;
                // Acts only when a player is present and reports command 29 available; otherwise
                // the click does nothing and the settings window stays open.
                if (player != null && ((BasePlayer) player).isCommandAvailable(29)) {
                    TrackSelectionParameters selected = ((ExoPlayerImpl) controls.player).getTrackSelectionParameters();
                    Player target = controls.player;
                    // Rebuilds the current parameters with overrides of track type 1 removed and
                    // that type enabled, writes them back, and shows the auto label in settings
                    // row 1.
                    DefaultTrackSelector$Parameters$Builder builder =
                            new DefaultTrackSelector$Parameters$Builder((DefaultTrackSelector$Parameters) selected);
                    builder.clearOverridesOfType(1);
                    builder.setTrackTypeDisabled(1, false);
                    ((ExoPlayerImpl) target).setTrackSelectionParameters(builder.build());
                    controls.settingsAdapter.subTexts[1] = controls.getResources().getString(R.string.exo_track_selection_auto);
                    controls.settingsWindow.dismiss();
                }
                break;
            }
            case 3: {
                PlayerControlView$SettingViewHolder holder = (PlayerControlView$SettingViewHolder) target;
                // Position of the clicked row within its binding adapter, or -1.
                int position = -1;
                RecyclerView owner = holder.mOwnerRecyclerView;
                // Position stays -1 unless the holder is attached and its binding adapter is the
                // RecyclerView's own adapter, so rows from a nested adapter fall through to
                // dismiss.
                if (holder.mBindingAdapter != null && owner != null) {
                    RecyclerView$Adapter adapter = owner.getAdapter();
                    if (adapter != null) {
                        int global = owner.getAdapterPositionInRecyclerView(holder);
                        if (global != -1 && holder.mBindingAdapter == adapter) position = global;
                    }
                }
                PlayerControlView controls = holder.this$0;
                // Row 0 opens the playback speed list and row 1 the audio track list. Any other
                // row, including -1, just closes the settings window.
                if (position == 0) {
                    controls.displaySettingsWindow(controls.playbackSpeedAdapter, controls.settingsButton);
                } else if (position == 1) {
                    controls.displaySettingsWindow(controls.audioTrackSelectionAdapter, controls.settingsButton);
                } else {
                    controls.settingsWindow.dismiss();
                }
                break;
            }
            case 4: {
                PlayerControlView controls = ((PlayerControlView$TextTrackSelectionAdapter) target).this$0;
                Player player = controls.player;
                if (player != null && ((BasePlayer) player).isCommandAvailable(29)) {
                    TrackSelectionParameters selected = ((ExoPlayerImpl) controls.player).getTrackSelectionParameters();
                    Player target = controls.player;
                    // Same rebuild as kind 2 but for track type 3, also resetting the ignored
                    // flags, preferred language and role flags, and leaving the settings subtext
                    // unchanged.
                    DefaultTrackSelector$Parameters$Builder builder =
                            new DefaultTrackSelector$Parameters$Builder((DefaultTrackSelector$Parameters) selected);
                    builder.clearOverridesOfType(3);
                    builder.setIgnoredTextSelectionFlags();
                    builder.setPreferredTextLanguage();
                    builder.setPreferredTextRoleFlags();
                    ((ExoPlayerImpl) target).setTrackSelectionParameters(builder.build());
                    controls.settingsWindow.dismiss();
                }
                break;
            }
            case 5: {
                PlayerControlViewLayoutManager controlsLayout = (PlayerControlViewLayoutManager) target;
                // Restarts the auto-hide timers first. The clicked view's id picks the show or
                // hide animator, and any other id only resets the timers.
                controlsLayout.resetHideCallbacks();
                if (view.getId() == R.id.exo_overflow_show) {
                    controlsLayout.overflowShowAnimator.start();
                } else if (view.getId() == R.id.exo_overflow_hide) {
                    controlsLayout.overflowHideAnimator.start();
                }
                break;
            }
            case 6: {
                Activity activity = (MainActivity) target;
                StartupSound sound = StartupSound.active;
                // Closes an active startup sound before finishing; finishAffinity runs only if
                // finishAndRemoveTask left the activity not finishing.
                if (sound != null) sound.close(0, "exit");
                activity.finishAndRemoveTask();
                if (!activity.isFinishing()) activity.finishAffinity();
                break;
            }
            case 7: {
                TouchFullScreen touch = (TouchFullScreen) target;
                int oldOrientation = ((Activity) touch.host).getResources().getConfiguration().orientation;
                boolean landscape = oldOrientation == Configuration.ORIENTATION_LANDSCAPE;
                // Flips against the current orientation: landscape records forced 2 and requests
                // portrait, while portrait records 1 and requests sensor landscape.
                touch.forced = landscape ? 2 : 1;
                int requested = landscape
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                Activity activity2 = (Activity) touch.host;
                activity2.setRequestedOrientation(requested);
                // The tilt listener is created once per TouchFullScreen and enabled only when it
                // reports it can detect orientation.
                if (touch.tilt == null) touch.tilt = new TouchFullScreen$1(touch, activity2);
                if (((TouchFullScreen$1) touch.tilt).canDetectOrientation()) ((TouchFullScreen$1) touch.tilt).enable();
                break;
            }
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
