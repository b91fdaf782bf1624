/*
 * Stand-in for androidx.media3 (media3-common) constants: not served by Maven Central here. Only the
 * constants the app and the other stand-ins use.
 */
package androidx.media3.common;

public final class C {
    private C() {}

    /** A time that is not set; the app also writes it out as Long.MIN_VALUE + 1. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;
    /** What DataSource.read returns at the end of the data. */
    public static final int RESULT_END_OF_INPUT = -1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 5;
    public static final int TRACK_TYPE_CAMERA_MOTION = 6;
}
