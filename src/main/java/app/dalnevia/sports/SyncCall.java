/*
 * Runs one of three unrelated jobs chosen by kind, with first and second cast to what that kind
 * expects: kind 0 makes a household invite for a Sync and queues a pass, kind 1 looks up full
 * highlights, and every other kind lists a group's games. It is a Callable so a caller can wait
 * for its answer, as SyncUiTask kind 14 does through Sync.onThread; exceptions from the work pass
 * straight out of call.
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONObject;

/** Work handed to a background thread and waited for, picked by kind. */
public final class SyncCall implements Callable {

    /**
     * Only 0 and 1 are named cases; any other value falls through to the schedule branch.
     */
    public final int kind;

    public final Object first;

    public final Object second;

    public SyncCall(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException, JSONException {
        switch (kind) {
            case 0: {
    Sync sync = (Sync) first;
    Boolean share = (Boolean) second;
    // The third argument is false here, while the code-start command passes true; SyncUiTask kind
    // 14 takes element 1 of the returned array as the link.
    String[] kept = sync.core.invite(sync.name, share, false);
    sync.linkedNow();
    // The pass is posted for later on the sync thread, so the invite is returned without waiting
    // for it.
    sync.post(new SyncTask(sync, 1));
    return kept;
            }
            case 1: {
    JSONObject matchBody = (JSONObject) second;
    boolean fresh = matchBody.optBoolean("fresh");
    return FullHighlights.find((String) first, fresh);
            }
            default: {
    Sports.Group group = (Sports.Group) first;
    String pathBody = (String) second;
    List<Schedule.Game> games;
    games = Schedule.games(group, pathBody);
    // an empty list shortly after the scoreboard was asked for means no answer yet
    if (games.isEmpty() && group.scheduled()) {
        Long asked = (Long) Schedule.unreadSince.get(group.path + "@" + pathBody
                + Schedule.scoreboardQuery(group.path));
        if (asked != null) {
            long waited = System.currentTimeMillis() - asked;
            // Example: asked 10 s ago with an answer since then gives waited 10000, under 60000,
            // so it throws; asked 90 s ago with a newer answer returns the empty list; any answer
            // older than the ask throws.
            if (Schedule.answeredAt < asked || (waited >= 0 && waited < 60_000)) {
                throw new IOException("no answer yet");
            }
        }
    }
    return games;
            }
        }
    }

}
