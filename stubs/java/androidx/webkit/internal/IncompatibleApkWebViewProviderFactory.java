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

/** The provider used when the WebView has no support library: it offers no feature and does nothing. */
public final class IncompatibleApkWebViewProviderFactory implements WebViewProviderFactory {
    private static final String UNSUPPORTED = "This method is not supported by the current version of the framework and the current WebView APK";

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public String[] getWebViewFeatures() {
        return new String[0];
    }

    @Override
    public void startUpWebView(WebViewStartUpConfig config, ExoPlayerImplInternal$$ExternalSyntheticLambda4 callback) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public void startUpWebView(WebViewStartUpConfig config, SyncStore callback) {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }
}
