/*
 * Runs one of two background jobs. Case 0 reads the feed list for a key and publishes the outcome
 * into Catalog.listings. It then clears the loading mark and bumps the listing revision, but only
 * while the captured generation is still current. The default case builds a day result for a group
 * key through Catalog.day.
 */
package app.dalnevia.sports;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda36 implements Callable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ String f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda36(String str, int i) {
        // The argument order picks the branch: (String, int) selects the listing read, and (int,
        // String) selects the day build.
        this.$r8$classId = 0;
        this.f$0 = str;
        this.f$1 = i;
    }

    public /* synthetic */ Catalog$$ExternalSyntheticLambda36(int i, String str) {
        this.$r8$classId = 1;
        this.f$1 = i;
        this.f$0 = str;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.$r8$classId) {
            case 0: {
                String key = this.f$0;
                int captured = this.f$1;
                // The prior listing is taken before the read so the finally block can tell whether
                // anything changed.
                Catalog.Listing before = (Catalog.Listing) Catalog.listings.get(key);
                ArrayList list;
                try {
                    list = Catalog.read(key);
                    // A newer generation owns the listing; leave it alone.
                    if (captured == Catalog.generation.get()) {
                        Catalog.Listing answered = Catalog.answered(before, list,
                                System.currentTimeMillis(), Catalog.ttl(key));
                        Catalog.listings.put(key, answered);
                        // The list is cached only when the new listing holds this very list object
                        // and it is not empty.
                        if (answered.feeds == list && !list.isEmpty()) {
                            ListingCache.save(key, answered.contents, list);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DalneviaCatalog", key + ": " + e);
                    if (captured == Catalog.generation.get()) {
                        Catalog.listings.put(key,
                                Catalog.failedListing(before, System.currentTimeMillis(), Catalog.ttl(key)));
                    }
                    // A failed read still returns an empty list to the caller instead of throwing.
                    list = new ArrayList<>();
                } finally {
                    // If the generation moved on, the loading mark and the revision are left to
                    // the newer generation's task.
                    if (captured == Catalog.generation.get()) {
                        Catalog.loading.remove(key);
                        Catalog.Listing after = (Catalog.Listing) Catalog.listings.get(key);
                        // The revision is bumped when a listing now exists and either there was
                        // none before, the old one had at == 0, or the contents object differs by
                        // reference.
                        if (after != null && (before == null || before.at == 0L
                                || before.contents != after.contents)) {
                            Catalog.listingRevision.incrementAndGet();
                            Catalog.homeChanged();
                        }
                    }
                }
                return list;
            }
            default: {
                int captured = this.f$1;
                String key = this.f$0;
                return Catalog.day(captured, key, false, null);
            }
        }
    }
}
