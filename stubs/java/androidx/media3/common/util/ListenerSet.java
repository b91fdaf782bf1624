/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A set of listeners
 * that events are sent to on the calling thread, in the order the listeners were added.
 */
package androidx.media3.common.util;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerSet implements ListenerSetTypes {
    public final Thread thread;
    public final CopyOnWriteArraySet<ListenerSet$ListenerHolder> listeners = new CopyOnWriteArraySet<>();
    public boolean released;

    public ListenerSet(Thread thread) {
        this.thread = thread;
    }

    public void add(Object listener) {
        if (released || listener == null) return;
        listeners.add(new ListenerSet$ListenerHolder(listener));
    }

    public void remove(Object listener) {
        for (ListenerSet$ListenerHolder holder : listeners) {
            if (holder.listener.equals(listener)) {
                holder.released = true;
                listeners.remove(holder);
            }
        }
    }

    public int size() {
        return listeners.size();
    }

    /** Invokes the event on every listener still held; eventFlag -1 records no flag. */
    public void sendEvent(int eventFlag, ListenerSet$Event event) {
        if (released) return;
        for (ListenerSet$ListenerHolder holder : listeners) {
            if (holder.released) continue;
            if (eventFlag != -1) holder.flagsBuilder.add(eventFlag);
            holder.needsIterationFinishedEvent = true;
            event.invoke(holder.listener);
        }
    }

    public void release() {
        for (ListenerSet$ListenerHolder holder : listeners) holder.released = true;
        listeners.clear();
        released = true;
    }
}
