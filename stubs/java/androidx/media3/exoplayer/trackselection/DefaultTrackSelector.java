/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Holds the
 * parameters; the stand-in player itself picks the variant within the video caps.
 */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.util.SpatializerWrapper;

public class DefaultTrackSelector {
    public DefaultTrackSelector$Parameters playerParameters = new DefaultTrackSelector$Parameters$Builder().build();
    public SpatializerWrapper spatializer;
    public ExoPlayerImplInternal listener;

    public DefaultTrackSelector(Context context) {
    }
}
