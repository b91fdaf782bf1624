/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. The app writes the
 * listener both as Player.Listener and as Player$Listener: the callbacks live in the top-level
 * Player$Listener, and Player.Listener (inherited from PlayerTypes) extends it, so both names work.
 */
package androidx.media3.common;

public interface Player extends PlayerTypes {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    void addListener(Player$Listener listener);

    void removeListener(Player$Listener listener);
}
