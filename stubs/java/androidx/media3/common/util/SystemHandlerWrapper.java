/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A thin wrapper over
 * an android.os.Handler.
 */
package androidx.media3.common.util;

import android.os.Handler;

public final class SystemHandlerWrapper {
    public final Handler handler;

    public SystemHandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public SystemHandlerWrapper$SystemMessage obtainMessage(int what, int arg1, int arg2) {
        return new SystemHandlerWrapper$SystemMessage(handler.obtainMessage(what, arg1, arg2));
    }

    public SystemHandlerWrapper$SystemMessage obtainMessage(int what, Object obj) {
        return new SystemHandlerWrapper$SystemMessage(handler.obtainMessage(what, obj));
    }
}
