/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The builder the
 * app's players are made with: a context and optionally the app's renderers factory; build() gives
 * the stand-in player, which calls back on the building thread's looper.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;

import app.dalnevia.sports.GamePlayer;

public interface ExoPlayer extends Player {

    final class Builder {
        public final Context context;
        public final GamePlayer.RendererFactory renderersFactory;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, GamePlayer.RendererFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public ExoPlayerImpl build() {
            return new ExoPlayerImpl(this);
        }
    }
}
