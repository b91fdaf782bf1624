package app.dalnevia.sports;

/** A fetched schedule page and when it was fetched. */
public final class FullHighlights$Day {
    /**
     * elapsedRealtime of the fetch, compared against day()'s two-minute window.
     */
    public final long at;
    public final String body;
    public FullHighlights$Day(long at, String body) {this.at = at; this.body = body;}
}
