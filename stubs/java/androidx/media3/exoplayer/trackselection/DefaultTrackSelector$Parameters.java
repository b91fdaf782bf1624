/*
 * Stand-in for androidx.media3 (media3-exoplayer) DefaultTrackSelector.Parameters: not served by Maven
 * Central here; top-level under the binary name the app imports.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector$Parameters extends TrackSelectionParameters {
    public final boolean constrainAudioChannelCountToDeviceCapabilities = true;

    public DefaultTrackSelector$Parameters(DefaultTrackSelector$Parameters$Builder builder) {
        super(builder);
    }

    @Override
    public DefaultTrackSelector$Parameters$Builder buildUpon() {
        return new DefaultTrackSelector$Parameters$Builder(this);
    }
}
