/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. Only the members
 * the app calls, written from its callers.
 */
package androidx.media3.common;

public abstract class BasePlayer implements Player {
    /** True when the current timeline has an item after the current one (repeat mode counted). */
    public abstract boolean hasNextMediaItem();

    /** Every command is offered by the stand-in player. */
    public boolean isCommandAvailable(int command) {
        return true;
    }
}
