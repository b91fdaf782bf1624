package app.dalnevia.sports;

import java.util.HashSet;

public final class Catalog$HomeProgress {
    public boolean failed;
    public boolean pending;
    /**
     * Groups the home build is still waiting on; starts empty.
     */
    public final HashSet<String> pendingGroups = new HashSet<>();

    public Catalog$HomeProgress() {
    }
}
