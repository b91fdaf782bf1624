/*
 * Turns one object into an int key for ordering, with the id given at construction picking the
 * rule. Most rules rank games, catalog entries, days or JSON rows into small tiers such as 0, 1
 * and 2. A few return a group rank, a byte-array choice or a Verifier turn. The caller must pass
 * the type that the id's case casts to.
 */
package app.dalnevia.sports;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

// sort keys for games, catalog entries, days, rows and plans, chosen by $r8$classId
public final class RedZone$$ExternalSyntheticLambda0 implements ToIntFunction {
    /**
     * Fixed at construction, so one instance always applies the same rule.
     */
    public final int $r8$classId;

    public RedZone$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final int applyAsInt(Object obj) {
        switch (this.$r8$classId) {
            case 0: {
                Schedule.Game game = (Schedule.Game) obj;
                // Playing or at a break gives 0, even if over() is true. A finished game gives 2
                // and any other game gives 1.
                return !"in".equals(game.state) && !"break".equals(game.state) ? (game.over() ? 2 : 1) : 0;
            }
            case 1: {
                Catalog.Entry entry = (Catalog.Entry) obj;
                // A group that Sports does not know gets 99.
                return Sports.get(entry.game.group) == null ? 99 : Sports.get(entry.game.group).rank;
            }
            case 2:
                return !Catalog.favorite(((Catalog.Entry) obj).game) ? 1 : 0;
            case 3:
                return !((Catalog.Entry) obj).game.live() ? 1 : 0;
            case 4: {
                Catalog.Entry entry = (Catalog.Entry) obj;
                // Live gives 0, over gives 2 and anything else gives 1.
                return entry.game.live() ? 0 : entry.game.over() ? 2 : 1;
            }
            case 5: {
                Catalog$1Day day = (Catalog$1Day) obj;
                // Long.MAX_VALUE in next means no later start, so such a day with nothing on gets
                // 2.
                return day.on > 0 ? 0 : day.next != Long.MAX_VALUE ? 1 : 2;
            }
            case 6: {
                int rank = ((Catalog$1Day) obj).g.rank;
                // Ranks above 9 are clamped to 10, so ranks 12 and 40 tie.
                return rank > 9 ? 10 : rank;
            }
            case 7:
                // The value is negated so that a day with more on sorts first in ascending order:
                // on 5 gives -5, ahead of on 2 at -2.
                return -((Catalog$1Day) obj).on;
            case 8:
                return ((Catalog$1Day) obj).g.rank;
            case 9: {
                Catalog.Entry entry = (Catalog.Entry) obj;
                return Catalog.favorite(entry.game) ? 0 : RedZone.is(entry.game) ? 1 : 2;
            }
            case 10: {
                Catalog.Entry entry = (Catalog.Entry) obj;
                // Any state other than "ok" or "no", including none, gives 1.
                return "ok".equals(Verifier.state(entry.game.id)) ? 0
                        : "no".equals(Verifier.state(entry.game.id)) ? 2 : 1;
            }
            case 11:
                return ((Catalog.Entry) obj).streams.isEmpty() ? 1 : 0;
            case 12:
                return Sports.get(((Catalog.Entry) obj).game.group) == null ? 99 : Sports.get(((Catalog.Entry) obj).game.group).rank;
            case 13: {
                Catalog.Entry entry = (Catalog.Entry) obj;
                return !entry.game.live() && !"break".equals(entry.game.state) ? 1 : 0;
            }
            case 14:
                return !RedZone.is(((Catalog.Entry) obj).game) ? 1 : 0;
            case 15:
                return !Catalog.favorite(((Catalog.Entry) obj).game) ? 1 : 0;
            case 16: {
                JSONObject object = (JSONObject) obj;
                return !"in".equals(object.optString("state")) && !"break".equals(object.optString("state")) ? 1 : 0;
            }
            case 17:
                return !((JSONObject) obj).optBoolean("fav") ? 1 : 0;
            case 18:
                return ((JSONObject) obj).optInt("rank");
            case 19: {
                byte[] bArr = (byte[]) obj;
                // Gives one of two fixed values, chosen by Http.wrapped over the whole array.
                return Http.wrapped(bArr, bArr.length) ? 12582913 : 262144;
            }
            case 20:
                return Verifier.turn((String) obj);
            default:
                // Every id from 21 upward lands here, and obj must be a Verifier.Plan.
                return Verifier.turn(((Verifier.Plan) obj).id);
        }
    }
}
