/*
 * One click listener serves four actions, chosen by the $r8$classId given at construction. f$0 is
 * the screen the action runs on, and f$1 is its argument, cast differently in each case. Case 0
 * and the default case work on a PlayerActivity: case 0 switches to a named broadcast, and the
 * default case plays a chosen Candidate. Cases 1 and 2 work on a MultiviewActivity: case 1 runs a
 * menu action, and case 2 puts a game into the targeted spot.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.view.View;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class PlayerActivity$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final int $r8$classId;
    public final Activity f$0;
    public final Object f$1;

    public PlayerActivity$$ExternalSyntheticLambda10(Activity activity, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = activity;
        this.f$1 = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0: {
                JSONObject reportProblem = PlayerActivity.reportProblem;
                PlayerActivity playerActivity = (PlayerActivity) this.f$0;
                playerActivity.bumpOsd();
                // broadcast returns false when the switch cannot be made, and the viewer then gets
                // a note. The row is rebuilt in either case so that it shows whichever broadcast
                // is now active.
                if (!playerActivity.game.broadcast((String) this.f$1)) {
                    playerActivity.note("That broadcast isn't available right now");
                }
                playerActivity.showAlternates();
                break;
            }
            case 1: {
                ExecutorService bg = MultiviewActivity.bg;
                ((MultiviewActivity) this.f$0).closeMenu();
                ((Runnable) this.f$1).run();
                break;
            }
            case 2: {
                ExecutorService bg = MultiviewActivity.bg;
                MultiviewActivity multiviewActivity = (MultiviewActivity) this.f$0;
                String str = ((Schedule.Game) this.f$1).id;
                multiviewActivity.closePanel();
                int i = multiviewActivity.target;
                // z records whether the target spot held a game before put replaces it. This lets
                // the count tell a replacement ("mv.change") from a new addition ("mv.add").
                boolean z = multiviewActivity.spots[i] != null;
                multiviewActivity.put(i, str, null);
                Telemetry.count(z ? "mv.change" : "mv.add");
                // The layout is left in the state where full is -1, and the filled spot becomes
                // the one at, before layout() redraws the grid.
                multiviewActivity.full = -1;
                multiviewActivity.at = multiviewActivity.target;
                multiviewActivity.layout();
                break;
            }
            default: {
                JSONObject reportProblem = PlayerActivity.reportProblem;
                PlayerActivity playerActivity2 = (PlayerActivity) this.f$0;
                playerActivity2.closePanel();
                playerActivity2.game.pick((Candidate) this.f$1);
                break;
            }
        }
    }
}
