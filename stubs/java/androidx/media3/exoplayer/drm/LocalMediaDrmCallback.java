/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. A licence answered
 * locally (a ClearKey JSON); the stand-in player decrypts nothing, so it keeps nothing.
 */
package androidx.media3.exoplayer.drm;

public final class LocalMediaDrmCallback {
    public LocalMediaDrmCallback(byte[] keyResponse) {
    }
}
