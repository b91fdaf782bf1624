/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): one listener of a
 * ListenerSet. The other fields are read only by the app's merged library code.
 */
package androidx.media3.common.util;

public final class ListenerSet$ListenerHolder {
    public final Object listener;
    public FlagSet.Builder flagsBuilder = new FlagSet.Builder();
    public boolean needsIterationFinishedEvent;
    public boolean released;

    public ListenerSet$ListenerHolder(Object listener) {
        this.listener = listener;
    }
}
