/*
 * Stand-in for androidx.media3 (media3-exoplayer) DefaultTrackSelector.Parameters.Builder: not served
 * by Maven Central here, and the app calls the shrunk no-argument text setters (they clear the
 * preference).
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector$Parameters$Builder extends TrackSelectionParameters.Builder {
    public boolean constrainAudioChannelCountToDeviceCapabilities = true;
    public String preferredTextLanguage;
    public int preferredTextRoleFlags;
    public int ignoredTextSelectionFlags;

    public DefaultTrackSelector$Parameters$Builder() {
    }

    /** Starts from any parameters; the text and audio settings only when they are this selector's. */
    public DefaultTrackSelector$Parameters$Builder(TrackSelectionParameters from) {
        super(from);
        if (from instanceof DefaultTrackSelector$Parameters) {
            DefaultTrackSelector$Parameters p = (DefaultTrackSelector$Parameters) from;
            constrainAudioChannelCountToDeviceCapabilities = p.constrainAudioChannelCountToDeviceCapabilities;
            preferredTextLanguage = p.preferredTextLanguage;
            preferredTextRoleFlags = p.preferredTextRoleFlags;
            ignoredTextSelectionFlags = p.ignoredTextSelectionFlags;
        }
    }

    /** No track overrides are kept by the stand-in, so there is nothing to clear. */
    public DefaultTrackSelector$Parameters$Builder clearOverridesOfType(int trackType) {
        return this;
    }

    @Override
    public DefaultTrackSelector$Parameters$Builder setTrackTypeDisabled(int trackType, boolean disabled) {
        super.setTrackTypeDisabled(trackType, disabled);
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setIgnoredTextSelectionFlags() {
        ignoredTextSelectionFlags = 0;
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setPreferredTextLanguage() {
        preferredTextLanguage = null;
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setPreferredTextRoleFlags() {
        preferredTextRoleFlags = 0;
        return this;
    }

    @Override
    public DefaultTrackSelector$Parameters build() {
        return new DefaultTrackSelector$Parameters(this);
    }
}
