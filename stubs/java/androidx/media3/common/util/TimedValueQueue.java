/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. The app only
 * creates one (WebFix.Fixes); values are kept with their timestamps in order.
 */
package androidx.media3.common.util;

import java.util.ArrayDeque;

public final class TimedValueQueue {
    private final ArrayDeque<Object[]> entries = new ArrayDeque<>();

    public synchronized void add(long timestamp, Object value) {
        entries.add(new Object[] {timestamp, value});
    }

    public synchronized int size() {
        return entries.size();
    }
}
