/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. Keeps its licence
 * callback; the stand-in player decrypts nothing.
 */
package androidx.media3.exoplayer.drm;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultDrmSessionManager implements DrmSessionManager {
    public final LocalMediaDrmCallback callback;
    public final Set<DefaultDrmSessionManager$PreacquiredSessionReference> preacquiredSessionReferences = new CopyOnWriteArraySet<>();

    public DefaultDrmSessionManager(LocalMediaDrmCallback callback) {
        this.callback = callback;
    }

    public static final class Builder {
        public DefaultDrmSessionManager build(LocalMediaDrmCallback callback) {
            return new DefaultDrmSessionManager(callback);
        }
    }
}
