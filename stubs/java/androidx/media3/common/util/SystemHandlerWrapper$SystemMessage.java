/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): a message made by
 * SystemHandlerWrapper.
 */
package androidx.media3.common.util;

import android.os.Message;

public final class SystemHandlerWrapper$SystemMessage {
    public Message message;

    public SystemHandlerWrapper$SystemMessage(Message message) {
        this.message = message;
    }

    public void sendToTarget() {
        message.sendToTarget();
    }

    public void recycle() {
    }
}
