/*
 * Wraps one deferred call for two uses. As a listener event, invoke casts the listener to
 * Player.Listener and reports, by kind, a timeline change or a media item transition, with arg as
 * the reason. As a launch callback, source and arg are read differently.
 */
package app.dalnevia.sports;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.PlaybackInfo;

public final class PlayerEvent implements ListenerSet.Event, StageService.OnLaunch {
    public final int kind;
    public final Object source;
    public final int arg;

	public PlayerEvent(Object source, int arg, int kind) {
		this.kind=kind;
        this.source = source;
        this.arg = arg;
    }

    @Override
    public void invoke(Object listener) {
        // Kind 1 takes the timeline from a PlaybackInfo source. Every other kind, including the 0
        // that StageService.play uses, treats source as the MediaItem.
        switch (kind) {
            case 1:
                Timeline timeline = ((PlaybackInfo) this.source).timeline;
                ((Player.Listener) listener).onTimelineChanged(timeline, this.arg);
                break;
            default:
                ((Player.Listener) listener).onMediaItemTransition((MediaItem) this.source, this.arg);
                break;
        }
    }

    /** As StageService.OnLaunch (source the service, arg the play id): the launch is over. */
    @Override
    public void onLaunch() {
        ((StageService) source).tell(102, arg);
    }
}
