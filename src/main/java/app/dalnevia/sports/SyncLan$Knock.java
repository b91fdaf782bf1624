package app.dalnevia.sports;

/** One open request: who sent it, and when. */
public final class SyncLan$Knock {
    public final String from;
    public final long at;

    public SyncLan$Knock(String from) {
        // Stamped with now() so it compares with the minute window in tooMany.
        this.at = SyncLan.now();
        this.from = from;
    }
}
