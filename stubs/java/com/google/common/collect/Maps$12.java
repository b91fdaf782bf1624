/*
 * Stand-in for Guava (com.google.guava): a shrinker-named class of the app's merged guava code that
 * the published jar does not have. Kept in the build output; at run time the rest of guava is the
 * real jar (Robolectric's), so this touches no private member of it.
 */
package com.google.common.collect;

import java.util.Map;

/** An entry whose value is the transformer's view of the original entry's value. */
public final class Maps$12 implements Map.Entry {
    public final Map.Entry entry;
    public final Maps$EntryTransformer transformer;

    public Maps$12(Map.Entry entry, Maps$EntryTransformer transformer) {
        this.entry = entry;
        this.transformer = transformer;
    }

    @Override
    public Object getKey() {
        return entry.getKey();
    }

    @Override
    public Object getValue() {
        return transformer.transformEntry(entry.getKey(), entry.getValue());
    }

    @Override
    public Object setValue(Object value) {
        throw new UnsupportedOperationException();
    }
}
