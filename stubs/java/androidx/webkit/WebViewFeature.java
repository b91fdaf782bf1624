/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit;

public final class WebViewFeature {
    private WebViewFeature() {}

    public static final String MULTI_PROFILE = "MULTI_PROFILE";
    public static final String MUTE_AUDIO = "MUTE_AUDIO";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    /** No optional feature is available through the stand-in. */
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
