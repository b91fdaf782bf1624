/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here, and the app builds
 * it the shrunk way (public builder fields, constructor taking the builder). Written from callers.
 */
package androidx.media3.common;

import java.util.List;

public final class Format {
    /** Unset numbers are -1, as the app expects (it clamps negatives to 0). */
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final String containerMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int accessibilityChannel;
    public final List initializationData;

    public Format(Builder builder) {
        this.id = builder.id;
        this.label = builder.label;
        this.language = builder.language;
        this.sampleMimeType = builder.sampleMimeType;
        this.containerMimeType = builder.containerMimeType;
        this.codecs = builder.codecs;
        this.bitrate = builder.bitrate;
        this.width = builder.width;
        this.height = builder.height;
        this.frameRate = builder.frameRate;
        this.accessibilityChannel = builder.accessibilityChannel;
        this.initializationData = builder.initializationData;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs + ", "
                + bitrate + ", " + language + ", [" + width + ", " + height + ", " + frameRate + "])";
    }

    public static final class Builder {
        public String id;
        public String label;
        public String language;
        public String sampleMimeType;
        public String containerMimeType;
        public String codecs;
        public int bitrate = NO_VALUE;
        public int width = NO_VALUE;
        public int height = NO_VALUE;
        public float frameRate = NO_VALUE;
        public int accessibilityChannel = NO_VALUE;
        public List initializationData;
    }
}
