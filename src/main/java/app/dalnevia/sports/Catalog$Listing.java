package app.dalnevia.sports;

import java.util.List;
import java.util.Objects;

/// One source's listing from a rebuild: its feeds, when to read it again, and how many
/// rebuilds in a row it failed.
public final class Catalog$Listing {
    public final long at;
    public final List<Candidate$Feed> feeds;
    /// When to read this source again.
    public final long retryAt;
    /// How many rebuilds in a row that never gave a feed.
    public final int coldFailures;
    /// A hash of the feeds' titles, categories, times, live flags and stream URLs.
    public final int contents;

    public Catalog$Listing(long at, List<Candidate$Feed> feeds, long retryAt, int coldFailures) {
        this.at = at;
        this.feeds = feeds;
        this.retryAt = retryAt;
        this.coldFailures = coldFailures;
        // The hash depends on feed and stream order, so the same feeds in another order give a
        // different value.
        var h = 1;
        for (var f : feeds) {
            h = 31 * h + Objects.hash(f.title, f.category, f.start, f.end, f.live);
            // The stream list is untyped, so each element is cast to `Candidate` to reach its URL.
            for (Object c : f.streams) h = 31 * h + ((Candidate) c).url.hashCode();
        }
        contents = h;
    }
}
