/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here): a settings row.
 */
package androidx.media3.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView$ViewHolder;

public final class PlayerControlView$SettingViewHolder extends RecyclerView$ViewHolder {
    public final PlayerControlView this$0;

    public PlayerControlView$SettingViewHolder(PlayerControlView controlView, View itemView) {
        super(itemView);
        this.this$0 = controlView;
    }
}
