/*
 * Stand-in for androidx.media3 (media3-ui): not served by Maven Central here. A plain view with the
 * fields and methods the app's merged code (MiniPlayerClick, LayoutChangeListener, ChecksRunnable)
 * uses; the app's screens draw their own controls, so the methods do nothing.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView$Adapter;

public class PlayerControlView extends FrameLayout {
    public Player player;
    public boolean isFullscreen;
    public final PlayerControlView$SettingsAdapter settingsAdapter = new PlayerControlView$SettingsAdapter(2);
    public final PopupWindow settingsWindow;
    public RecyclerView$Adapter playbackSpeedAdapter;
    public RecyclerView$Adapter audioTrackSelectionAdapter;
    public View settingsButton;
    public int settingsWindowMargin;

    public PlayerControlView(Context context) {
        super(context);
        settingsWindow = new PopupWindow(context);
    }

    public void updateIsFullscreen(boolean isFullscreen) {
    }

    public void displaySettingsWindow(RecyclerView$Adapter adapter, View anchor) {
    }

    public void updateSettingsWindowSize() {
    }

    public void updateProgress() {
    }
}
