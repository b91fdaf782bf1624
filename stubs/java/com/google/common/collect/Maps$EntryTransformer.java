/*
 * Stand-in for Guava (com.google.guava), for compiling only: the app names members the published jar
 * does not expose (shrinker-merged or private ones). Robolectric needs the real guava at run time, so
 * the build deletes this class from its output after compiling (see pom.xml) and the real class
 * serves; the members only the stand-in has are reached only from merged library code nothing runs.
 */
package com.google.common.collect;

public interface Maps$EntryTransformer<K, V1, V2> {
    V2 transformEntry(K key, V1 value);
}
