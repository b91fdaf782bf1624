/*
 * Stand-in for Guava (com.google.guava), for compiling only: the app names members the published jar
 * does not expose (shrinker-merged or private ones). Robolectric needs the real guava at run time, so
 * the build deletes this class from its output after compiling (see pom.xml) and the real class
 * serves; the members only the stand-in has are reached only from merged library code nothing runs.
 */
package com.google.common.collect;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;

public abstract class ImmutableList<E> extends AbstractList<E> implements Serializable {
    public static <E> ImmutableList<E> copyOf(Collection<? extends E> from) {
        return null;
    }
}
