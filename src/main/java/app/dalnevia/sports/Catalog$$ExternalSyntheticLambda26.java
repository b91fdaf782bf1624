/*
 * Turns a key into a Future by submitting a read task for that key. The captured flag picks the
 * slow executor when true and the listing executor otherwise.
 */
package app.dalnevia.sports;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda26 implements Function {
    public final /* synthetic */ boolean f$0;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda26(boolean z) {
        this.f$0 = z;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        String key = (String) obj;
        // The generation is read at submit time, not when the task runs, so the task can tell
        // whether the generation moved on while it waited in the queue.
        int captured = Catalog.generation.get();
        ExecutorService reads = this.f$0 ? Catalog.slowReads : Catalog.listingReads;
        return reads.submit(new Catalog$$ExternalSyntheticLambda36(key, captured));
    }
}
