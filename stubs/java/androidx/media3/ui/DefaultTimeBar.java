/*
 * Stand-in for androidx.media3 (media3-ui): not served by Maven Central here. A plain view with the
 * scrubbing state the app's merged code ends.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

public class DefaultTimeBar extends View {
    public boolean scrubbing;
    public boolean lastScrubCanceled;

    public DefaultTimeBar(Context context) {
        super(context);
    }

    public void stopScrubbing(boolean canceled) {
        scrubbing = false;
        lastScrubCanceled = canceled;
    }
}
