/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 */
package androidx.media3.exoplayer.drm;

public final class DefaultDrmSessionManager$PreacquiredSessionReference {
    public final DefaultDrmSessionManager this$0;
    public final DrmSessionEventListener$EventDispatcher eventDispatcher;
    public DrmSession session;
    public boolean isReleased;

    public DefaultDrmSessionManager$PreacquiredSessionReference(DefaultDrmSessionManager manager,
            DrmSessionEventListener$EventDispatcher eventDispatcher) {
        this.this$0 = manager;
        this.eventDispatcher = eventDispatcher;
    }
}
