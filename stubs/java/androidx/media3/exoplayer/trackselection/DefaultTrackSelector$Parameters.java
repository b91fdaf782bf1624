/*
 * Stand-in for androidx.media3 (media3-exoplayer) DefaultTrackSelector.Parameters: not served by Maven
 * Central here; top-level under the binary name the app imports.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector$Parameters extends TrackSelectionParameters {
    public final boolean constrainAudioChannelCountToDeviceCapabilities;
    public final String preferredTextLanguage;
    public final int preferredTextRoleFlags;
    public final int ignoredTextSelectionFlags;

    public DefaultTrackSelector$Parameters(DefaultTrackSelector$Parameters$Builder builder) {
        super(builder);
        this.constrainAudioChannelCountToDeviceCapabilities = builder.constrainAudioChannelCountToDeviceCapabilities;
        this.preferredTextLanguage = builder.preferredTextLanguage;
        this.preferredTextRoleFlags = builder.preferredTextRoleFlags;
        this.ignoredTextSelectionFlags = builder.ignoredTextSelectionFlags;
    }

    @Override
    public DefaultTrackSelector$Parameters$Builder buildUpon() {
        return new DefaultTrackSelector$Parameters$Builder(this);
    }
}
