/*
 * Groups a sports group with a list of its games, an int on and the earliest next time.
 */
package app.dalnevia.sports;

import java.util.ArrayList;

public final class Catalog$1Day {
    public final Sports.Group g;
    public final ArrayList games = new ArrayList();
    public int on;
    /**
     * Long.MAX_VALUE means no next time was set, and such days sort last by this key.
     */
    public long next = Long.MAX_VALUE;

    public Catalog$1Day(Sports.Group g) {
        this.g = g;
    }
}
