/*
 * Adds cleanup to a FutureTask that runs when the task finishes. FutureTask calls done() on normal
 * completion, on failure and on cancellation. Case 0 removes the scoreboard read and signals a
 * home change, and the default removes the task from DaddyLive.looking.
 */
package app.dalnevia.sports;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class Catalog$1 extends FutureTask {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ String val$key;

    public /* synthetic */ Catalog$1(Callable callable, String str, int i) {
        super(callable);
        this.$r8$classId = i;
        this.val$key = str;
    }

    @Override // java.util.concurrent.FutureTask
    public final void done() {
        switch (this.$r8$classId) {
            case 0:
                // The two-argument remove drops the key only while it still maps to this task, so
                // a newer task under the same key stays registered.
                Catalog.scoreboardReads.remove(this.val$key, this);
                // Listeners are notified only when the schedule revision differs from the one
                // recorded in Catalog.homeBoards.
                if (Schedule.revision.get() != Catalog.homeBoards) {
                    Catalog.homeChanged();
                    return;
                }
                return;
            default:
                // The removal holds the DaddyLive class lock, matching the monitor used for the
                // looking map here.
                synchronized (DaddyLive.class) {
                    DaddyLive.looking.remove(this.val$key, this);
                }
                return;
        }
    }
}
