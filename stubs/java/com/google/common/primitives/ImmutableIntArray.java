/*
 * Stand-in for Guava (com.google.guava), for compiling only: the app names members the published jar
 * does not expose (shrinker-merged or private ones). Robolectric needs the real guava at run time, so
 * the build deletes this class from its output after compiling (see pom.xml) and the real class
 * serves; the members only the stand-in has are reached only from merged library code nothing runs.
 */
package com.google.common.primitives;

public final class ImmutableIntArray {
    public static final ImmutableIntArray EMPTY = new ImmutableIntArray(0, new int[0]);

    public final int[] array;
    public final int start;
    public final int end;

    /** The first end values of array, which the caller no longer changes. */
    public ImmutableIntArray(int end, int[] array) {
        this.array = array;
        this.start = 0;
        this.end = end;
    }

    public int get(int index) {
        if (index < 0 || index >= end - start) throw new IndexOutOfBoundsException("index " + index + ", length " + (end - start));
        return array[start + index];
    }
}
