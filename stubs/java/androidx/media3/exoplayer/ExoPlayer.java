/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The builder the
 * app's players are made with: a context, optionally the app's renderers factory and a track
 * selector; build() gives the stand-in player, which calls back on the building thread's looper.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.dalnevia.sports.GamePlayer;

public interface ExoPlayer extends Player {

    final class Builder {
        public final Context context;
        public final GamePlayer.RendererFactory renderersFactory;
        public DefaultTrackSelector trackSelector;
        public Looper looper;
        public boolean buildCalled;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, GamePlayer.RendererFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /** The looper the player's callbacks run on; the building thread's (or the main) looper by default. */
        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public ExoPlayerImpl build() {
            if (buildCalled) throw new IllegalStateException("build() already called");
            buildCalled = true;
            return new ExoPlayerImpl(this);
        }
    }
}
