package app.dalnevia.sports;

/**
 * Pairs a feed with the time recorded for it.
 */
public final class Official$Audits$Audit {
    public final long at;
    public final Candidate.Feed feed;

    public Official$Audits$Audit(long at, Candidate.Feed feed) {
        this.at = at;
        this.feed = feed;
    }
}
