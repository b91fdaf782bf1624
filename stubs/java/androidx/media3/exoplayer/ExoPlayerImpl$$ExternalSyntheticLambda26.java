/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): a listener
 * event with a flag (skip-silence changed). No app listener takes it, so it does nothing.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.util.ListenerSet$Event;

public final class ExoPlayerImpl$$ExternalSyntheticLambda26 implements ListenerSet$Event {
    public ExoPlayerImpl$$ExternalSyntheticLambda26(int kind, boolean value) {
    }

    @Override
    public void invoke(Object listener) {
    }
}
