/*
 * Stand-in for androidx.media3 (media3-ui): not served by Maven Central here. A plain view; only the
 * app's merged code ends its scrubbing.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

public class DefaultTimeBar extends View {
    public DefaultTimeBar(Context context) {
        super(context);
    }

    public void stopScrubbing(boolean canceled) {
    }
}
