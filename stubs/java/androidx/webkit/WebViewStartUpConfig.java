/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit;

import java.util.concurrent.Executor;

public final class WebViewStartUpConfig {
    public final Executor mExecutor;

    private WebViewStartUpConfig(Executor executor) {
        this.mExecutor = executor;
    }

    public static final class Builder {
        private final Executor executor;

        public Builder(Executor executor) {
            this.executor = executor;
        }

        public WebViewStartUpConfig build() {
            return new WebViewStartUpConfig(executor);
        }
    }
}
