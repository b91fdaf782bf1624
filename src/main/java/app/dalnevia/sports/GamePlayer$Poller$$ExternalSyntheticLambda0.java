/*
 * Refreshes a game's details. Selector 0 runs in the background: it looks the game up by id, first
 * through a scoreboard request and then through recent schedules, and posts any match to the main
 * handler. Any other selector replaces the player's entry with one built from the fresh game,
 * keeps the existing streams, and refreshes the info display.
 */
package app.dalnevia.sports;

import android.util.JsonReader;
import android.util.Log;

import java.io.StringReader;
import java.util.Iterator;
import java.util.TimeZone;

public final /* synthetic */ class GamePlayer$Poller$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ GamePlayer.Poller f$0;
    public final /* synthetic */ Schedule.Game f$1;

    public /* synthetic */ GamePlayer$Poller$$ExternalSyntheticLambda0(GamePlayer.Poller poller, Schedule.Game game, int i) {
        this.$r8$classId = i;
        this.f$0 = poller;
        this.f$1 = game;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        GamePlayer.Poller poller = this.f$0;
        Schedule.Game game = this.f$1;
        switch (i) {
            case 0:
                TimeZone timeZone = Schedule.EASTERN;
                Sports.Group group = Sports.get(game.group);
                // The id is split at its first colon (character 58), and the part after it names
                // the event in the request.
                int indexOf = game.id.indexOf(58);
                Schedule.Game game2 = null;
                // Only groups with a schedule and ids that contain a colon are looked up;
                // otherwise nothing is posted.
                if (group != null && group.scheduled() && indexOf >= 0) {
                    try {
                        Schedule.Game event;
                        // try-with-resources closes the reader after parsing, even when parsing
                        // throws.
                        try (JsonReader jsonReader = new JsonReader(new StringReader(Http.get("https://site.api.espn.com/apis/site/v2/sports/" + group.path + "/scoreboard/" + game.id.substring(indexOf + 1))))) {
                            event = Schedule.event(jsonReader, group, group.league, System.currentTimeMillis());
                        }
                        // The parsed event is accepted only if its id equals the game's id.
                        if (event != null && game.id.equals(event.id)) {
                            game2 = event;
                        }
                    } catch (Exception e) {
                        // A failed request or parse is only logged, and the lookup falls through
                        // to the schedule search.
                        Log.w("DalneviaSchedule", game.id + ": " + e);
                    }
                    if (game2 == null) {
                        // Fall back to today's and yesterday's schedule.
                        int[] iArr = {0, -1};
                        // The labeled break stops both loops at the first match, so today's
                        // schedule is searched before yesterday's.
                        search:
                        for (int i2 = 0; i2 < 2; i2++) {
                            Iterator it = Schedule.games(group, Schedule.day(iArr[i2])).iterator();
                            while (it.hasNext()) {
                                Schedule.Game game3 = (Schedule.Game) it.next();
                                if (game3.id.equals(game.id)) {
                                    game2 = game3;
                                    break search;
                                }
                            }
                        }
                    }
                }
                if (game2 != null) {
                    poller.owner.main.post(new GamePlayer$Poller$$ExternalSyntheticLambda0(poller, game2, 1));
                }
                return;
            default:
                GamePlayer gamePlayer2 = poller.owner;
                // A stale task posted before destroy does nothing.
                if (!gamePlayer2.destroyed) {
                    // A new Entry is built instead of changing the old one, and the old entry's
                    // streams are copied into it so they carry over.
                    Catalog.Entry entry = new Catalog.Entry(game);
                    entry.streams.addAll(gamePlayer2.entry.streams);
                    gamePlayer2.entry = entry;
                    gamePlayer2.ui.info();
                    return;
                }
                return;
        }
    }
}
