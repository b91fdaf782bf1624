/*
 * Stand-in for org.chromium.support_lib_boundary (the WebView support-library boundary, shipped with
 * androidx.webkit, not served by Maven Central here). Only the members the app names.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.function.Consumer;

public interface WebViewProviderFactoryBoundaryInterface {
    InvocationHandler createWebView(WebView webView);

    InvocationHandler getStatics();

    InvocationHandler getProfileStore();

    String[] getSupportedFeatures();

    void startUpWebView(InvocationHandler config, InvocationHandler callback);

    /** The app's shrunk form: a config call, then success and failure calls taking the result. */
    void startUpWebView(Object config, Consumer<Object> onSuccess, Consumer<Object> onFailure);
}
