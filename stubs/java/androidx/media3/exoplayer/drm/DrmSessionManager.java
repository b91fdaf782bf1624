/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Only a type.
 */
package androidx.media3.exoplayer.drm;

public interface DrmSessionManager {
}
