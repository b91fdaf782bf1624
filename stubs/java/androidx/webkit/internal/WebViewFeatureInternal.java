/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit.internal;

public final class WebViewFeatureInternal {
    public static final WebViewFeatureInternal ASYNC_WEBVIEW_STARTUP_ASYNC_STARTUP_LOCATIONS =
            new WebViewFeatureInternal("ASYNC_WEBVIEW_STARTUP_ASYNC_STARTUP_LOCATIONS");

    public final String name;

    private WebViewFeatureInternal(String name) {
        this.name = name;
    }

    public boolean isSupportedByWebView() {
        return false;
    }
}
