/*
 * Stand-in for a shrunk androidx.media3-ui class (not served by Maven Central here): the settings
 * list with a sub-text per row.
 */
package androidx.media3.ui;

import androidx.recyclerview.widget.RecyclerView$Adapter;

public final class PlayerControlView$SettingsAdapter extends RecyclerView$Adapter {
    public final String[] subTexts;

    public PlayerControlView$SettingsAdapter(int rows) {
        this.subTexts = new String[rows];
    }
}
