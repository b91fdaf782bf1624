/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. The stand-in
 * player decrypts nothing, so the manager only holds what the app's merged code reads.
 */
package androidx.media3.exoplayer.drm;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultDrmSessionManager implements DrmSessionManager {
    public final Set<DefaultDrmSessionManager$PreacquiredSessionReference> preacquiredSessionReferences = new CopyOnWriteArraySet<>();

    public static final class Builder {
        public DefaultDrmSessionManager build(LocalMediaDrmCallback callback) {
            return new DefaultDrmSessionManager();
        }
    }
}
