/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here): the text track
 * list of a control view.
 */
package androidx.media3.ui;

import androidx.recyclerview.widget.RecyclerView$Adapter;

public final class PlayerControlView$TextTrackSelectionAdapter extends RecyclerView$Adapter {
    public final PlayerControlView this$0;

    public PlayerControlView$TextTrackSelectionAdapter(PlayerControlView controlView) {
        this.this$0 = controlView;
    }
}
