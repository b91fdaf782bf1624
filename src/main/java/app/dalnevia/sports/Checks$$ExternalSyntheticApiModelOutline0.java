/*
 * Static one-line wrappers for two platform calls, creating a surface transaction and terminating
 * a WebView renderer.
 */
package app.dalnevia.sports;

import android.view.SurfaceControl;
import android.webkit.WebViewRenderProcess;

public abstract /* synthetic */ class Checks$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * A null process throws NullPointerException.
     */
    public static /* synthetic */ void terminateRenderProcess(WebViewRenderProcess process) {
        process.terminate();
    }
}
