/*
 * Tests whether a Schedule.Game matches the captured feed at reference time f$1, in milliseconds.
 * Every variant requires both teams set, a game not over, a start close to the feed's start and
 * Official.bothTeams. The variants differ in the group rule and in the time window they check.
 */
package app.dalnevia.sports;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final /* synthetic */ class Catalog$$ExternalSyntheticLambda28 implements Predicate {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Candidate.Feed f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ Catalog$$ExternalSyntheticLambda28(Candidate.Feed feed, long j, int i) {
        this.$r8$classId = i;
        this.f$0 = feed;
        this.f$1 = j;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        boolean z = false;
        Candidate.Feed feed = this.f$0;
        int i = this.$r8$classId;
        long j = this.f$1;
        Schedule.Game game = (Schedule.Game) obj;
        switch (i) {
            case 0:
                List list = OfficialYouTube.CHANNELS;
                // The game must be "ncaab" and start between 6 hours before and 30 minutes after
                // j, and within 2 hours of the feed start. With j at 12:00, a game at 11:00 passes
                // and one at 12:45 fails.
                if ("ncaab".equals(game.group) && game.home != null && game.away != null && !game.over() && game.start > j - 21600000 && game.start < 1800000 + j && Math.abs(game.start - feed.start) <= 7200000 && Official.bothTeams(feed, game)) {
                    z = true;
                }
                return z;
            case 1:
                Map map = Gideo.JSON;
                // Here j itself must fall inside the feed's [start, end) window, and the game must
                // start within 1 hour of the feed start.
                if ("ncaab".equals(game.group) && game.home != null && game.away != null && !game.over() && j >= feed.start && j < feed.end && Math.abs(game.start - feed.start) <= 3600000 && Official.bothTeams(feed, game)) {
                    z = true;
                }
                return z;
            default:
                HudlTv.Portal[] portalArr = HudlTv.PORTALS;
                // The feed category only needs to start with the game's group, so it is a prefix
                // match. The feed start must also be positive, and j must lie inside [start, end)
                // with a 2-hour tolerance on the start.
                if (feed.category.startsWith(game.group) && game.home != null && game.away != null && !game.over()) {
                    long j2 = feed.start;
                    if (j2 > 0 && j >= j2 && j < feed.end && Math.abs(game.start - feed.start) <= 7200000 && Official.bothTeams(feed, game)) {
                        z = true;
                    }
                }
                return z;
        }
    }
}
