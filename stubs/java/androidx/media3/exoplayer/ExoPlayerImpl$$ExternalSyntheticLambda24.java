/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): a listener
 * event with an int value (an audio session id). No app listener takes it, so it does nothing.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.util.ListenerSet$Event;

public final class ExoPlayerImpl$$ExternalSyntheticLambda24 implements ListenerSet$Event {
    public ExoPlayerImpl$$ExternalSyntheticLambda24(int value, int kind) {
    }

    @Override
    public void invoke(Object listener) {
    }
}
