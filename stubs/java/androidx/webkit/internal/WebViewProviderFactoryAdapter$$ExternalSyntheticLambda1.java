/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit.internal;

import app.dalnevia.sports.SyncStore;

import java.lang.reflect.InvocationHandler;
import java.util.function.Consumer;

/**
 * Start-up result call bound to the app's callback adapter: kind 0 hands a success result (an
 * invocation handler) on to it, kind 1 is the failure call, which it has no use for.
 */
public final class WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1 implements Consumer<Object> {
    public final SyncStore f$0;
    public final int kind;

    public WebViewProviderFactoryAdapter$$ExternalSyntheticLambda1(SyncStore callback, int kind) {
        this.f$0 = callback;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        if (kind == 0 && result instanceof InvocationHandler) f$0.onSuccess((InvocationHandler) result);
    }
}
