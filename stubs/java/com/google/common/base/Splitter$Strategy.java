/*
 * Stand-in for Guava (com.google.guava): the app implements this interface, which the published jar
 * keeps private to Splitter (so a class outside guava could not load). Kept in the build output, where
 * it shadows the private one with the same method: the real Splitter works with it unchanged.
 */
package com.google.common.base;

import java.util.Iterator;

public interface Splitter$Strategy {
    Iterator iterator(Splitter splitter, CharSequence toSplit);
}
