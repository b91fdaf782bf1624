/*
 * Stand-in for androidx.media3 (media3-exoplayer) DefaultTrackSelector.Parameters.Builder: not served
 * by Maven Central here. The text and override setters are called only from the app's merged library
 * code, and the stand-in player keeps no text tracks or overrides: they change nothing.
 */
package androidx.media3.exoplayer.trackselection;

import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector$Parameters$Builder extends TrackSelectionParameters.Builder {
    public DefaultTrackSelector$Parameters$Builder() {
    }

    public DefaultTrackSelector$Parameters$Builder(DefaultTrackSelector$Parameters from) {
        super(from);
    }

    public DefaultTrackSelector$Parameters$Builder clearOverridesOfType(int trackType) {
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setIgnoredTextSelectionFlags() {
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setPreferredTextLanguage() {
        return this;
    }

    public DefaultTrackSelector$Parameters$Builder setPreferredTextRoleFlags() {
        return this;
    }

    @Override
    public DefaultTrackSelector$Parameters build() {
        return new DefaultTrackSelector$Parameters(this);
    }
}
