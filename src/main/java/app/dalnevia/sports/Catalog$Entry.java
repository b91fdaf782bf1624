package app.dalnevia.sports;

import java.util.ArrayList;

public final class Catalog$Entry {
    public final long at;
    public final Schedule$Game game;
    public long listingRevision;
    public long runs;
    public final ArrayList<Candidate> streams;

    public Catalog$Entry(Schedule$Game game) {
        ArrayList arrayList = new ArrayList();
        this.streams = arrayList;
        // Creation time of the entry, not of the game.
        this.at = System.currentTimeMillis();
        // -1 means no listing revision has been applied to this entry yet.
        this.listingRevision = -1L;
        this.game = game;
    }
}
