/*
 * Stand-in for Guava (com.google.guava): a shrinker-named class of the app's merged guava code that
 * the published jar does not have. Kept in the build output; reached only from SyncStore's merged
 * guava roles, which nothing uses, so it is plain.
 */
package com.google.common.collect;

import java.util.Map;

public final class Maps$12 implements Map.Entry {
    public Maps$12(Map.Entry entry, Maps$EntryTransformer transformer) {
    }

    @Override
    public Object getKey() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Object setValue(Object value) {
        return null;
    }
}
