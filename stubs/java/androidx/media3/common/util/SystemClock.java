/*
 * Stand-in for androidx.media3 (media3-common) SystemClock: not served by Maven Central here. Makes
 * handler wrappers on a looper.
 */
package androidx.media3.common.util;

import android.os.Handler;
import android.os.Looper;

public class SystemClock {
    public SystemHandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
        return new SystemHandlerWrapper(new Handler(looper, callback));
    }
}
