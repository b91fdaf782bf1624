/*
 * Stand-in for Guava (com.google.guava), for compiling only: the app names members the published jar
 * does not expose (shrinker-merged or private ones). Robolectric needs the real guava at run time, so
 * the build deletes this class from its output after compiling (see pom.xml) and the real class
 * serves; the members only the stand-in has are reached only from merged library code nothing runs.
 */
package com.google.common.collect;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class ImmutableSet<E> extends AbstractSet<E> implements Serializable {
    private final LinkedHashSet<E> items;

    private ImmutableSet(LinkedHashSet<E> items) {
        this.items = items;
    }

    public static <E> ImmutableSet<E> copyOf(Collection<? extends E> from) {
        for (Object item : from) {
            if (item == null) throw new NullPointerException("null element");
        }
        return new ImmutableSet<>(new LinkedHashSet<>(from));
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableSet(items).iterator();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public int size() {
        return items.size();
    }
}
