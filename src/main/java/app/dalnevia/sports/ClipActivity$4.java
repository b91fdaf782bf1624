package app.dalnevia.sports;

import com.google.common.base.Function;

/**
 * Guava function that turns each value of one multimap key with the multimap's entry
 * transformer (DashStreams$$ExternalSyntheticLambda0): apply(value) = transformEntry(key, value).
 * kind is 29, the only one written.
 */
public final class ClipActivity$4 implements Function {
    public final SyncStore transformer;
    public final Object key;

    public ClipActivity$4(SyncStore transformer, Object key, int kind) {
        this.transformer = transformer;
        this.key = key;
    }

    @Override
    public final Object apply(Object value) {
        return transformer.transformEntry(key, value);
    }
}
