/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The stand-in
 * player decrypts nothing: releasing does nothing.
 */
package androidx.media3.exoplayer.drm;

public final class DefaultDrmSession implements DrmSession {
    @Override
    public void release(DrmSessionEventListener$EventDispatcher eventDispatcher) {
    }
}
