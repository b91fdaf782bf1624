/*
 * Stand-in for Guava (com.google.guava), for compiling only: the app names members the published jar
 * does not expose (shrinker-merged or private ones). Robolectric needs the real guava at run time, so
 * the build deletes this class from its output after compiling (see pom.xml) and the real class
 * serves; the members only the stand-in has are reached only from merged library code nothing runs.
 */
package com.google.common.collect;

import com.google.common.base.Function;

import java.util.AbstractList;
import java.util.List;

public final class Maps {
    private Maps() {}

    /** A view of the list with the function applied to each element when read. */
    public static List transform(List from, Function function) {
        return new AbstractList() {
            @Override
            public Object get(int index) {
                return function.apply(from.get(index));
            }

            @Override
            public int size() {
                return from.size();
            }
        };
    }
}
