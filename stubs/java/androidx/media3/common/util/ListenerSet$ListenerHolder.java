/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): one listener of a
 * ListenerSet with the flags of the events it was sent.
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
