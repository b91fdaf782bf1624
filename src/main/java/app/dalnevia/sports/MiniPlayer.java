/*
 * Drives a floating video tile in the main activity and pushes its status to the page bridge as
 * JSON on the "mini" channel. place() sizes the tile and say(), note() and info() report changes.
 * full() detaches the game with let() and parks it in the static handed and handedPages slots,
 * then starts PlayerActivity with a handed flag. take() claims the parked game and cancels the
 * timer that would otherwise clear those slots.
 */
package app.dalnevia.sports;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import org.json.JSONObject;

/** Floating player tile; reports its state to the page bridge and can hand its game over to PlayerActivity. */
public final class MiniPlayer implements GamePlayer.Ui {
    public static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Drops a handoff nobody claimed. full() posts this one shared instance and take() cancels it,
     * and that cancel only works because it is the same Runnable.
     */
    public static final Runnable unclaimed = () -> {
        handed = null;
        handedPages = null;
    };
    public static GamePlayer handed;
    public static ViewGroup handedPages;

    /** Claims the game handed over by full(), moving the handed WebViews into the given pages. */
    public static GamePlayer take(String id, ViewGroup pages) {
        GamePlayer game = handed;
        // A null id accepts whatever game is parked. A non-null id must equal its gameId, or the
        // handoff stays parked.
        if (game == null || id != null && !id.equals(game.gameId)) return null;
        main.removeCallbacks(unclaimed);
        if (handedPages != null && pages != null && handedPages != pages) {
            // Walks backward so removing a child never shifts unvisited ones, and inserting each
            // at index 0 keeps the order: children [A, B] move B first, then A in front, giving
            // [A, B].
            for (int i = handedPages.getChildCount() - 1; i >= 0; i--) {
                View child = handedPages.getChildAt(i);
                if (child instanceof WebView) {
                    handedPages.removeViewAt(i);
                    pages.addView(child, 0, new ViewGroup.LayoutParams(640, 360));
                }
            }
        }
        // Clearing the slots makes a claim one-shot, so a second take() returns null.
        handed = null;
        handedPages = null;
        return game;
    }

    public final MainActivity activity;
    public final FrameLayout root;
    public PlayerView view;
    public GamePlayer game;
    public ViewGroup pages;
    public String said;
    /**
     * x below zero means no custom geometry and place() uses the default corner tile; otherwise x,
     * y, w and h are used as the margins and size.
     */
    public int y, x = -1, w, h;

    public MiniPlayer(MainActivity activity, FrameLayout root) {
        this.activity = activity;
        this.root = root;
    }

    @Override public final void changed() {}
    @Override public final void info() { tell(null); }

    @Override public final void say(String message) {
        said = message;
        // The keep-screen-on flag is dropped only when the game has ended and a message is given;
        // any other say() keeps the screen awake.
        if (game != null) {
            if (game.ended && message != null) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tell(null);
    }

    @Override public final void cover(boolean on) {}
    @Override public final void note(String message) { tell(message); }

    public final void tell(String note) {
        // Sends nothing without an attached game or without a bridge. A note is added only for
        // note() calls, so info() and say() send the plain state.
        if (game == null) return;
        Schedule.Game current = game.entry == null ? null : game.entry.game;
        JSONObject state = Qr.of("on", true, "id", game.gameId, "title", game.title(), "score", game.scoreText(),
                "detail", current == null || current.detail == null ? "" : current.detail, "live",
                current != null && current.live(), "say", said == null ? JSONObject.NULL : said);
        if (note != null) Qr.put(state, "note", note);
        if (activity.bridge != null) activity.bridge.emit(state, "mini");
    }

    public final void full() {
        // Captured before let(), which nulls game.
        GamePlayer open = game;
        if (open == null) return;
        let();
        ViewGroup openPages = pages;
        unclaimed.run();
        handed = open;
        handedPages = openPages;
        main.postDelayed(unclaimed, 8000);
        Telemetry.count("mini.full");
        activity.willPlay();
        activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("id", open.gameId).putExtra("handed", true));
        activity.overridePendingTransition(0, 0);
    }

    public final void place() {
        int pad = root.getPaddingLeft() + root.getPaddingRight(), vpad = root.getPaddingTop() + root.getPaddingBottom();
        int ww = root.getWidth() - pad, hh = root.getHeight() - vpad;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (x < 0) {
            // Default tile is 36/120 of the inner width at 16:9, inset 3/120 from the right and
            // bottom: an inner width of 1200 gives a 360 by 202 tile at left margin 810 and top
            // margin of the inner height minus 232.
            int tile = ww * 36 / 120;
            layout.width = tile;
            layout.height = tile * 9 / 16;
            int edge = ww * 3 / 120;
            layout.leftMargin = ww - layout.width - edge;
            layout.topMargin = hh - layout.height - edge;
        } else {
            layout.width = w;
            layout.height = h;
            layout.leftMargin = x;
            layout.topMargin = y;
        }
        view.setLayoutParams(layout);
    }

    /**
     * Detaches and hides the tile and reports on=false; pages is left untouched.
     */
    public final void let() {
        game = null;
        view.setPlayer(null);
        view.setVisibility(View.GONE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (activity.bridge != null) activity.bridge.emit(Qr.of("on", false), "mini");
    }
}
