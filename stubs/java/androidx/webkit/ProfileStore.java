/*
 * Stand-in for androidx.webkit (not served by Maven Central here). This WebView support layer
 * reports its optional features unsupported, so the app takes its fallback paths.
 */
package androidx.webkit;

public interface ProfileStore {
    static ProfileStore getInstance() {
        throw new UnsupportedOperationException("MULTI_PROFILE is not supported");
    }

    Profile getOrCreateProfile(String name);
}
