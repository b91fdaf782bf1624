/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Holds a licence
 * answered locally (a ClearKey JSON).
 */
package androidx.media3.exoplayer.drm;

public final class LocalMediaDrmCallback {
    public final byte[] keyResponse;

    public LocalMediaDrmCallback(byte[] keyResponse) {
        this.keyResponse = keyResponse;
    }
}
