/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Only the flag the
 * app's merged code reads.
 */
package androidx.media3.exoplayer.util;

public final class SpatializerWrapper {
    public boolean spatializationSupported;
}
