/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): a weakly held
 * network-type listener and its observer.
 */
package androidx.media3.common.util;

import java.lang.ref.WeakReference;

public final class NetworkTypeObserver$ListenerHolder {
    public final NetworkTypeObserver this$0;
    public final WeakReference<Object> listener;

    public NetworkTypeObserver$ListenerHolder(NetworkTypeObserver observer, Object listener) {
        this.this$0 = observer;
        this.listener = new WeakReference<>(listener);
    }
}
