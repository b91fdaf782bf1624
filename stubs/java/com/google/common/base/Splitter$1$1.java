/*
 * Stand-in for Guava (com.google.guava): a shrinker-named class of the app's merged guava code that
 * the published jar does not have. Kept in the build output; at run time the rest of guava is the
 * real jar (Robolectric's), so this touches no private member of it.
 */
package com.google.common.base;

import app.dalnevia.sports.SyncStore;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The pieces of a sequence between occurrences of the separator its strategy holds (the strategy's
 * delegate, a character or text); with no usable separator, the whole sequence is one piece.
 */
public final class Splitter$1$1 implements Iterator<String> {
    public final SyncStore strategy;
    public final Splitter splitter;
    public final CharSequence toSplit;
    public final int kind;
    private final String separator;
    private int offset;
    private String next;

    public Splitter$1$1(SyncStore strategy, Splitter splitter, CharSequence toSplit, int kind) {
        this.strategy = strategy;
        this.splitter = splitter;
        this.toSplit = toSplit;
        this.kind = kind;
        Object separator = strategy.delegate;
        this.separator = separator instanceof CharSequence || separator instanceof Character ? separator.toString() : "";
    }

    private String compute() {
        String text = toSplit.toString();
        if (offset != -1) {
            int start = offset;
            int at = separator.isEmpty() ? -1 : text.indexOf(separator, start);
            String piece;
            if (at == -1) {
                piece = text.substring(start);
                offset = -1;
            } else {
                piece = text.substring(start, at);
                offset = at + separator.length();
            }
            return piece;
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next == null) next = compute();
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) throw new NoSuchElementException();
        String piece = next;
        next = null;
        return piece;
    }
}
