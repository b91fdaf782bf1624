package app.dalnevia.sports;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Several games at once: up to four spots on a wall, each a Tile with its own GamePlayer. The
 * selected spot (at) has the sound; a click on it opens a small menu (full size, change, add,
 * remove), and the side panel lists the other games on now to put in the target spot.
 */
public class MultiviewActivity extends Activity {

    /** Reads the games for the side panel. */
    public static final ExecutorService bg = Executors.newSingleThreadExecutor(App.quiet("dalnevia-multiview"));
    public static final int SPOTS = 4;

    /** Opens multiview with these games; the first starts on the given stream when not null. */
    public static void start(Activity activity, String[] gameIds, String startStreamId) {
        activity.startActivity(new Intent(activity, MultiviewActivity.class)
                .putExtra("ids", gameIds).putExtra("stream", startStreamId));
        activity.overridePendingTransition(0, 0);
    }

    public final Handler main = new Handler(Looper.getMainLooper());
    public final Tile[] spots = new Tile[SPOTS];
    /** The spot the side panel puts its game in. */
    public int target;
    /** The spot shown alone, or -1 for the whole wall. */
    public int full = -1;
    /** The selected spot: it has the sound and the menu acts on it. */
    public int at;
    public boolean destroyed;
    public String session = UUID.randomUUID().toString();
    public FrameLayout wall;
    public LinearLayout panel, panelList, menu;
    public ViewGroup hidden;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        wall = new FrameLayout(this);
        root.addView(wall, Ui.match());
        wall.addOnLayoutChangeListener(new LayoutChangeListener(3, this));

        menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        menu.setGravity(Gravity.CENTER);
        menu.setBackground(Ui.round(Ui.dp(this, 28), 0xEB0E121F));
        menu.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        menu.setVisibility(View.GONE);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        menuParams.bottomMargin = Ui.dp(this, 32);
        root.addView(menu, menuParams);

        panel = Ui.column(this, Gravity.START);
        panel.setBackground(Ui.round(0, 0xEB0E121F));
        panel.setPadding(Ui.dp(this, 22), Ui.dp(this, 30), Ui.dp(this, 22), Ui.dp(this, 22));
        TextView panelTitle = Ui.text(this, 22, R.font.outfit_bold, 0xFFF4F6FB);
        panelTitle.setText("Add a game");
        panel.addView(panelTitle, Ui.margins(this, 0, 0, 0, 14));
        ScrollView listScroll = new ScrollView(this);
        listScroll.setVerticalScrollBarEnabled(false);
        panelList = Ui.column(this, Gravity.START);
        listScroll.addView(panelList);
        panel.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(Ui.dp(this, 380),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        setContentView(root);
        if (Http.touch(this)) Http.add(this, root, new MultiviewActivityAction(this, 5));
        Ui.immersive(getWindow());
        hidden = Sniffer.offscreen(this);

        String[] ids = getIntent().getStringArrayExtra("ids");
        String stream = getIntent().getStringExtra("stream");
        int count = 0;
        for (int i = 0; ids != null && i < ids.length && count < SPOTS; i++) {
            if (ids[i] == null) continue;
            put(count, ids[i], count == 0 ? stream : null);
            count++;
        }
        at = 0;
        layout();
        // With a single game the wall is waiting for a second one: offer the panel at once.
        if (count <= 1) {
            target = count;
            openPanel();
        }
    }

    /** Puts a game in a spot, ending whatever played there. */
    public final void put(int spot, String gameId, String stream) {
        Tile old = spots[spot];
        if (old != null) old.release();
        Tile tile = new Tile(this, spot);
        spots[spot] = tile;
        wall.addView(tile.frame, new FrameLayout.LayoutParams(0, 0));
        // Not auditioned (each tile plays its first good choice); only the selected spot is heard.
        tile.game = new GamePlayer(this, hidden, gameId, stream, false, 30_000, -1, spot == at, tile.callback);
        tile.video.setPlayer(tile.game.player);
        tile.callback.info();
        tile.game.start();
    }

    /** Removes the game in a spot; the wall closes up. */
    public final void remove(int spot) {
        Tile tile = spots[spot];
        if (tile == null) return;
        tile.release();
        spots[spot] = null;
        if (full == spot) full = -1;
        if (spots[at] == null) at = first(true);
        layout();
    }

    /** The first filled spot (or, with filled false, the first empty one); -1 if none. */
    public final int first(boolean filled) {
        for (int i = 0; i < SPOTS; i++) if ((spots[i] != null) == filled) return i;
        return -1;
    }

    public final int filled() {
        int n = 0;
        for (Tile tile : spots) if (tile != null) n++;
        return n;
    }

    /**
     * Places the tiles: one alone fills the screen, two sit side by side, three or four share a
     * two by two grid in spot order. The spot in full (if any) fills the screen over the others.
     */
    public final void layout() {
        if (destroyed) return;
        int width = wall.getWidth(), height = wall.getHeight();
        if (full >= 0 && spots[full] == null) full = -1;
        int n = filled();
        int index = 0;
        for (int i = 0; i < SPOTS; i++) {
            Tile tile = spots[i];
            if (tile == null) continue;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tile.frame.getLayoutParams();
            boolean shown = full < 0 || full == i;
            tile.frame.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (full == i || n == 1) {
                params.width = width;
                params.height = height;
                params.leftMargin = 0;
                params.topMargin = 0;
            } else if (n == 2) {
                params.width = width / 2;
                params.height = Math.min(height, width / 2 * 9 / 16);
                params.leftMargin = index * (width / 2);
                params.topMargin = (height - params.height) / 2;
            } else {
                params.width = width / 2;
                params.height = height / 2;
                params.leftMargin = (index % 2) * (width / 2);
                params.topMargin = (index / 2) * (height / 2);
            }
            tile.frame.setLayoutParams(params);
            index++;
        }
        if (at < 0 || spots[at] == null) at = Math.max(0, first(true));
        sound();
        Tile selected = spots[at];
        if (selected != null && panel.getVisibility() != View.VISIBLE && menu.getVisibility() != View.VISIBLE) {
            selected.frame.requestFocus();
        }
    }

    /** Only the selected spot is heard. */
    public final void sound() {
        for (int i = 0; i < SPOTS; i++) {
            Tile tile = spots[i];
            if (tile != null && tile.game != null && tile.game.player != null) {
                tile.game.player.setVolume(i == at ? 1f : 0f);
            }
        }
    }

    public final void select(int spot) {
        if (at == spot) return;
        at = spot;
        sound();
    }

    /** The actions for the selected spot. */
    public final void openMenu() {
        if (spots[at] == null) return;
        menu.removeAllViews();
        int n = filled();
        if (n > 1) addMenu(full == at ? "Show all" : "Full size", 0);
        addMenu("Change game", 1);
        if (n < SPOTS) addMenu("Add a game", 2);
        if (n > 1) addMenu("Remove", 4);
        menu.setVisibility(View.VISIBLE);
        menu.getChildAt(0).requestFocus();
    }

    public final void addMenu(String label, int kind) {
        TextView button = Ui.button(this, label, 15);
        button.setOnClickListener(new PlayerActivity$$ExternalSyntheticLambda10(this,
                new MultiviewActivityAction(this, kind), 1));
        menu.addView(button, Ui.margins(this, menu.getChildCount() == 0 ? 0 : 12, 0, 0, 0));
    }

    public final void closeMenu() {
        // Focus goes back to the selected spot first: hiding a focused menu would otherwise hand
        // focus (and with it the selection) to the first tile.
        Tile selected = spots[at];
        if (selected != null) selected.frame.requestFocus();
        menu.setVisibility(View.GONE);
    }

    /** Shows the panel and reads the games on now; SyncUiTask kind 10 fills it. */
    public final void openPanel() {
        closeMenu();
        panelList.removeAllViews();
        TextView loading = Ui.text(this, 14, R.font.inter_medium, 0x7AE2E8F6);
        loading.setText("Finding games\u2026");
        panelList.addView(loading);
        panel.setVisibility(View.VISIBLE);
        bg.execute(() -> {
            ArrayList<Catalog.Entry> games = new ArrayList<>();
            try {
                for (Catalog.Entry entry : Catalog.day(0, null, false, null)) {
                    // Only games that can still be watched and have somewhere to watch them.
                    if (!entry.game.over() && !entry.streams.isEmpty()) games.add(entry);
                }
            } catch (RuntimeException failed) {
                // An unreadable schedule shows as no games.
            }
            main.post(new SyncUiTask(this, games, 10));
        });
    }

    public final void closePanel() {
        Tile selected = spots[at];
        if (selected != null) selected.frame.requestFocus();
        panel.setVisibility(View.GONE);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) return true;
            back();
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (menu.getVisibility() == View.VISIBLE) closeMenu(); else openMenu();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Back steps down one level: menu, panel, the spot shown alone, then leaves. */
    public final void back() {
        if (menu.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else if (panel.getVisibility() == View.VISIBLE && filled() > 0) {
            closePanel();
        } else if (full >= 0) {
            full = -1;
            layout();
        } else {
            finish();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) Ui.immersive(getWindow());
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen ends playback, as in the player.
        if (!isFinishing()) finish();
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        for (int i = 0; i < SPOTS; i++) {
            if (spots[i] != null) spots[i].release();
            spots[i] = null;
        }
        Sniffer.gone(this, hidden);
        super.onDestroy();
    }

    /** One spot on the wall: its video, a poster until the first picture, and a notice line. */
    public static final class Tile {
        public final MultiviewActivity activity;
        public final int spot;
        public final FrameLayout frame;
        public final PlayerView video;
        /** Covers the tile with the game's title and state until the picture comes. */
        public final LinearLayout poster;
        public final TextView posterTitle, posterState, label;
        /** Short messages over the tile's lower edge; hidden again by ChecksRunnable kind 24. */
        public final TextView notice;
        public final Callback callback;
        public GamePlayer game;

        public Tile(MultiviewActivity activity, int spot) {
            this.activity = activity;
            this.spot = spot;
            frame = new FrameLayout(activity);
            frame.setFocusable(true);
            frame.setClickable(true);
            GradientDrawable ring = new GradientDrawable();
            ring.setStroke(Ui.dp(activity, 3), 0xFFFBBF24);
            StateListDrawable edge = new StateListDrawable();
            edge.addState(new int[]{android.R.attr.state_focused}, ring);
            edge.addState(new int[0], new GradientDrawable());
            frame.setForeground(edge);
            frame.setOnFocusChangeListener((v, focused) -> {
                if (focused) activity.select(spot);
            });
            frame.setOnClickListener(v -> {
                activity.select(spot);
                activity.openMenu();
            });

            video = (PlayerView) LayoutInflater.from(activity).inflate(R.layout.player_view, frame, false);
            video.setUseController(false);
            video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            video.setShutterBackgroundColor(0xFF000000);
            video.setKeepContentOnPlayerReset(true);
            frame.addView(video, Ui.match());

            poster = Ui.column(activity, Gravity.CENTER);
            poster.setBackgroundColor(0xFF05070D);
            posterTitle = Ui.text(activity, 18, R.font.outfit_bold, 0xFFF4F6FB);
            posterTitle.setGravity(Gravity.CENTER);
            posterState = Ui.text(activity, 13, R.font.inter_medium, 0x7AE2E8F6);
            posterState.setGravity(Gravity.CENTER);
            poster.addView(posterTitle);
            poster.addView(posterState, Ui.margins(activity, 0, 8, 0, 0));
            frame.addView(poster, Ui.match());

            label = Ui.text(activity, 12, R.font.inter_semibold, 0xFFF4F6FB);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setBackground(Ui.round(Ui.dp(activity, 10), 0xB805070D));
            label.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 5), Ui.dp(activity, 10), Ui.dp(activity, 5));
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            labelParams.setMargins(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10), 0);
            frame.addView(label, labelParams);

            notice = Ui.text(activity, 13, R.font.inter_medium, 0xFFF4F6FB);
            notice.setBackground(Ui.round(Ui.dp(activity, 10), 0xEB0E121F));
            notice.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 7), Ui.dp(activity, 12), Ui.dp(activity, 7));
            notice.setVisibility(View.GONE);
            FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            noticeParams.bottomMargin = Ui.dp(activity, 12);
            frame.addView(notice, noticeParams);

            callback = new Callback(this);
        }

        public final void release() {
            activity.main.removeCallbacksAndMessages(this);
            video.setPlayer(null);
            if (game != null) game.release();
            game = null;
            if (frame.getParent() != null) ((ViewGroup) frame.getParent()).removeView(frame);
        }

        /** The tile's side of GamePlayer.Ui. */
        public static final class Callback implements GamePlayer.Ui {
            public final Tile owner;

            public Callback(Tile owner) {
                this.owner = owner;
            }

            @Override
            public final void changed() {
                GamePlayer game = owner.game;
                if (game != null && game.pictured && owner.poster.getVisibility() == View.VISIBLE) {
                    owner.activity.main.post(new ChecksRunnable(25, this));
                }
            }

            @Override
            public final void cover(boolean covered) {
                if (covered) {
                    owner.notice.setText("Break in play");
                    owner.notice.setVisibility(View.VISIBLE);
                } else {
                    owner.notice.setVisibility(View.GONE);
                }
            }

            @Override
            public final void info() {
                GamePlayer game = owner.game;
                if (game == null) return;
                String title = game.title();
                String score = game.scoreText();
                owner.posterTitle.setText(title);
                owner.label.setText(score.isEmpty() ? title : title + "   " + score);
            }

            @Override
            public final void note(String message) {
                owner.notice.setText(message);
                owner.notice.setVisibility(View.VISIBLE);
                Handler main = owner.activity.main;
                main.removeCallbacksAndMessages(owner);
                main.postAtTime(new ChecksRunnable(24, owner), owner, android.os.SystemClock.uptimeMillis() + 6000);
            }

            @Override
            public final void say(String message) {
                owner.posterState.setText(message == null ? "" : message);
                // Once the picture is up, a message shows over it; null clears it.
                if (owner.poster.getVisibility() != View.VISIBLE) {
                    if (message == null) {
                        owner.notice.setVisibility(View.GONE);
                    } else {
                        owner.notice.setText(message);
                        owner.notice.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public final int othersPlaying() {
                int n = 0;
                for (Tile tile : owner.activity.spots) {
                    if (tile != null && tile != owner && tile.game != null && !tile.game.ended) n++;
                }
                return n;
            }

            @Override
            public final String telemetrySession() {
                return owner.activity.session;
            }

            @Override
            public final int telemetrySlot() {
                return owner.spot;
            }
        }
    }
}
