/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A set of listeners
 * that events are sent to on the calling thread, in the order the listeners were added.
 */
package androidx.media3.common.util;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerSet implements ListenerSetTypes {
    public final Thread thread;
    public final CopyOnWriteArraySet<ListenerSet$ListenerHolder> listeners = new CopyOnWriteArraySet<>();
    private boolean released;

    public ListenerSet(Thread thread) {
        this.thread = thread;
    }

    public void add(Object listener) {
        if (!released) listeners.add(new ListenerSet$ListenerHolder(listener));
    }

    public void remove(Object listener) {
        listeners.removeIf(holder -> holder.listener.equals(listener));
    }

    public void sendEvent(int eventFlag, ListenerSet$Event event) {
        for (ListenerSet$ListenerHolder holder : listeners) event.invoke(holder.listener);
    }

    public void release() {
        listeners.clear();
        released = true;
    }
}
