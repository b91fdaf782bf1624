/*
 * Stand-in for androidx.media3 (media3-common): androidx.media3 is not served by Maven Central here,
 * and the app names this class in its shrunk form (merged roles: codec adapter factory, holder of a
 * view/callback). Written from the app's callers; only the members they use.
 */
package androidx.media3.common;

import android.content.Context;

public class AdOverlayInfo {
    public Object view;

    public AdOverlayInfo(Context context) {
    }

    public void onPrepared() {
    }
}
