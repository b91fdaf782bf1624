package app.dalnevia.sports;

import java.util.concurrent.Callable;

/**
 * The fast-path flag also goes on to Catalog.feeds.
 */
public final /* synthetic */ class Catalog$$ExternalSyntheticLambda2 implements Callable {
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda2(boolean z) {
        this.f$0 = z;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        boolean fastPath = this.f$0;
        // Fast-path callers get a 2.5 s budget, others 1.5 s.
        return Catalog.feeds(fastPath ? 2500L : 1500L, fastPath);
    }
}
