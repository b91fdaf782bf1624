/*
 * Stand-in for a shrinker-made media3 lambda (androidx.media3 is not served by Maven Central here):
 * a listener-set event the app's merged library code sends; the kind picks a callback that no app
 * listener implements, so invoking it does nothing.
 */
package androidx.media3.common;

import androidx.media3.common.util.ListenerSet$Event;

public final class Format$$ExternalSyntheticLambda0 implements ListenerSet$Event {
    public final int kind;

    public Format$$ExternalSyntheticLambda0(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
    }
}
