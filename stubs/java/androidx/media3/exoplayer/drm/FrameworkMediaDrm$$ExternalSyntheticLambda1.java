/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): a listener
 * event whose kind picks a callback no app listener implements; the app also passes it around as a
 * plain object (SyncApi, Updater.install).
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.util.ListenerSet$Event;

public final class FrameworkMediaDrm$$ExternalSyntheticLambda1 implements ListenerSet$Event {
    public final int kind;

    public FrameworkMediaDrm$$ExternalSyntheticLambda1(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
    }
}
