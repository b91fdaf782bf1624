/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. Only the builder's
 * add, which the app's merged library code calls.
 */
package androidx.media3.common.util;

public final class FlagSet {
    public static final class Builder {
        public Builder add(int flag) {
            return this;
        }
    }
}
