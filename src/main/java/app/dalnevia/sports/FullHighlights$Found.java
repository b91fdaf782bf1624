package app.dalnevia.sports;

import org.json.JSONArray;

/** When a game was checked and what (if anything) came of it. Empty results are remembered
 *  too, so a game with no highlights isn't searched for again every time you look. */
public final class FullHighlights$Found {
    public final long at;        // elapsedRealtime — how the TTL is judged
    public final long start;     // when the game kicked off (System time, since it's compared to now)
    /**
     * Zero, one or two entries, with full highlights before condensed, as look() builds them.
     */
    public final JSONArray items;
    public FullHighlights$Found(long at, long start, JSONArray items) {this.at = at; this.start = start; this.items = items;}
}
