/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. A reference
 * count; the stand-in player decrypts nothing.
 */
package androidx.media3.exoplayer.drm;

public final class DefaultDrmSession implements DrmSession {
    public int referenceCount = 1;

    @Override
    public void release(DrmSessionEventListener$EventDispatcher eventDispatcher) {
        if (referenceCount > 0) referenceCount--;
    }
}
