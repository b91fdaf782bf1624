package app.dalnevia.sports;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * Keeps the latest video decoder name and input format on the owning player; each event overwrites
 * the previous value.
 */
public final class GamePlayer$DecoderListener implements AnalyticsListener {
    public final GamePlayer owner;

    public GamePlayer$DecoderListener(GamePlayer gamePlayer) {
        this.owner = gamePlayer;
    }

    @Override
    public final void onVideoDecoderInitialized(String str) {
        this.owner.decoder = str;
    }

    @Override
    public final void onVideoInputFormatChanged(Format format) {
        this.owner.lastVideoFormat = format;
    }
}
