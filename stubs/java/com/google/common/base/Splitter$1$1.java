/*
 * Stand-in for Guava (com.google.guava): a shrinker-named class of the app's merged guava code that
 * the published jar does not have. Kept in the build output; reached only from SyncStore's merged
 * guava roles, which nothing uses, so it is plain.
 */
package com.google.common.base;

import app.dalnevia.sports.SyncStore;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The pieces of a split; SyncStore's splitting role is never used, so there are none. */
public final class Splitter$1$1 implements Iterator<String> {
    public Splitter$1$1(SyncStore strategy, Splitter splitter, CharSequence toSplit, int kind) {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public String next() {
        throw new NoSuchElementException();
    }
}
