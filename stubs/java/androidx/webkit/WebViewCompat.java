/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void setProfile(WebView webView, String profileName) {
        throw new UnsupportedOperationException("MULTI_PROFILE is not supported");
    }

    public static void setAudioMuted(WebView webView, boolean muted) {
        throw new UnsupportedOperationException("MUTE_AUDIO is not supported");
    }

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        throw new UnsupportedOperationException("DOCUMENT_START_SCRIPT is not supported");
    }
}
