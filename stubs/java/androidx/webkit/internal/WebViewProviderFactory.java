/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit.internal;

import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda4;
import androidx.webkit.WebViewStartUpConfig;

import app.dalnevia.sports.SyncStore;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** The app's own adapter (SyncStore) implements this; both start-up forms are the shrunk ones it writes. */
public interface WebViewProviderFactory {
    WebViewProviderBoundaryInterface createWebView(WebView webView);

    StaticsBoundaryInterface getStatics();

    ProfileStoreBoundaryInterface getProfileStore();

    String[] getWebViewFeatures();

    void startUpWebView(WebViewStartUpConfig config, ExoPlayerImplInternal$$ExternalSyntheticLambda4 callback);

    void startUpWebView(WebViewStartUpConfig config, SyncStore callback);
}
