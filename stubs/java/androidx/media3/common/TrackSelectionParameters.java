/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. Holds the video
 * caps the app sets.
 */
package androidx.media3.common;

public class TrackSelectionParameters {
    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int maxVideoFrameRate;

    public TrackSelectionParameters(Builder builder) {
        this.maxVideoWidth = builder.maxVideoWidth;
        this.maxVideoHeight = builder.maxVideoHeight;
        this.maxVideoFrameRate = builder.maxVideoFrameRate;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static class Builder {
        public int maxVideoWidth = Integer.MAX_VALUE;
        public int maxVideoHeight = Integer.MAX_VALUE;
        public int maxVideoFrameRate = Integer.MAX_VALUE;

        public Builder() {
        }

        public Builder(TrackSelectionParameters from) {
            maxVideoWidth = from.maxVideoWidth;
            maxVideoHeight = from.maxVideoHeight;
            maxVideoFrameRate = from.maxVideoFrameRate;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setMaxVideoFrameRate(int maxVideoFrameRate) {
            this.maxVideoFrameRate = maxVideoFrameRate;
            return this;
        }

        /** The stand-in player plays video only, so a track type's switch changes nothing. */
        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
