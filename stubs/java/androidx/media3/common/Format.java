/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here, and the app builds
 * it the shrunk way (public builder fields, constructor taking the builder). Written from callers.
 */
package androidx.media3.common;

import java.util.List;

public final class Format {
    /** Unset numbers are -1, as the app expects (it clamps negatives to 0). */
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;

    public Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.codecs = builder.codecs;
        this.bitrate = builder.bitrate;
        this.width = builder.width;
        this.height = builder.height;
        this.frameRate = builder.frameRate;
    }

    public static final class Builder {
        public String sampleMimeType;
        public String codecs;
        public int bitrate = NO_VALUE;
        public int width = NO_VALUE;
        public int height = NO_VALUE;
        public float frameRate = NO_VALUE;
        // Set by the app's merged caption code; the stand-in keeps nothing of them.
        public String language;
        public int accessibilityChannel = NO_VALUE;
        public List initializationData;
    }
}
