/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A set of int flags.
 */
package androidx.media3.common.util;

import java.util.BitSet;

public final class FlagSet {
    private final BitSet flags;

    private FlagSet(BitSet flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flags.get(flag);
    }

    public static final class Builder {
        private final BitSet flags = new BitSet();

        public Builder add(int flag) {
            flags.set(flag);
            return this;
        }

        public FlagSet build() {
            return new FlagSet((BitSet) flags.clone());
        }
    }
}
