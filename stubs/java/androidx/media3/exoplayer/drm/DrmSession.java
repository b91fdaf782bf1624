/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here.
 */
package androidx.media3.exoplayer.drm;

public interface DrmSession {
    void release(DrmSessionEventListener$EventDispatcher eventDispatcher);
}
