/*
 * Stand-in for androidx.media3 (media3-common) Player.Listener: not served by Maven Central here.
 * Top-level under its binary name because the app imports it as Player$Listener; Player.Listener
 * extends it. Every callback is optional.
 */
package androidx.media3.common;

public interface Player$Listener {
    default void onTimelineChanged(Timeline timeline, int reason) {}

    default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

    default void onPlaybackStateChanged(int playbackState) {}

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onPlayerError(PlaybackException error) {}

    default void onRenderedFirstFrame() {}

    default void onVideoSizeChanged(VideoSize videoSize) {}
}
