/*
 * Stand-in for androidx.webkit (not served by Maven Central here): a shrinker-made callback the app's
 * merged start-up code (SyncStore) hands to the WebView provider, which nothing starts here.
 */
package androidx.webkit.internal;

import app.dalnevia.sports.SyncStore;

import java.util.function.Consumer;

public final class WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1 implements Consumer<Object> {
    public WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1(SyncStore callback, int kind) {
    }

    @Override
    public void accept(Object result) {
    }
}
