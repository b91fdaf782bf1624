/*
 * Extracts a long sort key picked by $r8$classId: an entry's or game's start time, a day's next
 * time, or a JSON "start" value, either plain or negated.
 */
package app.dalnevia.sports;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda3 implements ToLongFunction {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda3(int i) {
        this.$r8$classId = i;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        switch (this.$r8$classId) {
            // Cases 0 to 3 and case 5 all return the entry's game start.
            case 0:
                return ((Catalog.Entry) obj).game.start;
            case 1:
                return ((Catalog.Entry) obj).game.start;
            case 2:
                return ((Catalog.Entry) obj).game.start;
            case 3:
                return ((Catalog.Entry) obj).game.start;
            case 4:
                Catalog$1Day day = (Catalog$1Day) obj;
                // A day with on above 0 gets key 0, which sorts ahead of any positive next.
                // Otherwise its next is used, and this stays Long.MAX_VALUE when nothing set it,
                // so such days sort last.
                if (day.on > 0) {
                    return 0;
                }
                return day.next;
            case 5:
                return ((Catalog.Entry) obj).game.start;
            case 6:
                return ((JSONObject) obj).optLong("start");
            case 7:
                // Negating the start gives descending order when sorting ascending. A missing
                // "start" reads as 0.
                return -((JSONObject) obj).optLong("start");
            default:
                return ((Schedule.Game) obj).start;
        }
    }
}
