/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit;

import android.webkit.CookieManager;

public interface Profile {
    CookieManager getCookieManager();
}
