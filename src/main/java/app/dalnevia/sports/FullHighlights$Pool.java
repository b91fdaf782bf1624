package app.dalnevia.sports;

import java.util.ArrayList;

/** The videos the NFL weekly searches found and when they were made. */
public final class FullHighlights$Pool {
    /**
     * at is elapsedRealtime. It is stamped nineteen minutes back when no search answered.
     */
    public final long at; public final ArrayList<Tube.Video> videos;
    public FullHighlights$Pool(long at, ArrayList<Tube.Video> videos) {this.at = at; this.videos = videos;}
}
