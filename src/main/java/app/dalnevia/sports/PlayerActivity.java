/*
 * A full-screen player screen builds its whole view tree in code and attaches it to a GamePlayer.
 * That GamePlayer is either created here or taken back from the corner mini player, and its
 * callbacks arrive through the Ui methods note, say, info, cover and changed. Remote keys and
 * touches both drive one overlay (the osd text, the bottom control row, two shades and, on touch,
 * an exit button). The overlay hides on a 6-second timer that bumpOsd restarts, and a single side
 * panel is refilled for either the Streams list or the Broadcasts list. Leaving can enter
 * picture-in-picture, hand the player to the corner through toCorner, or simply finish, and onStop
 * finishes the screen whenever it is not already finishing.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is the GamePlayer's Ui, so the GamePlayer can push status text, notes, score
 * changes, the break cover and stream changes straight into these views.
 */
public class PlayerActivity extends Activity implements GamePlayer.Ui {

    // Filled in when the viewer leaves the player to report a problem.
    public static volatile JSONObject reportProblem;
    /**
     * All delayed work goes through this main-looper handler, namely the toast fade and the
     * overlay hide. That lets onDestroy cancel every pending callback in one call.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    public PlayerView video;
    public FrameLayout root;
    public LinearLayout osd, bottom, alts, status, breakCard, panel, panelList;
    public ViewGroup hidden, controlsViewport;
    public View shadeTop, shadeBottom;
    public TextView title, score, streamLine, statusText, liveBtn, toast;
    public TextView breakScore, breakDetail, panelTitle, panelSub, pauseBtn;
    public ImageView touchExit;
    public TouchFullScreen full;
    public TouchPlayer touch;
    /**
     * Kept in a field so toCorner can detach it before the player is handed off. It updates this
     * screen's Pause label and picture-in-picture settings.
     */
    public androidx.media3.common.Player.Listener pipWatch;
    public GamePlayer game;
    /**
     * Holds the answer the alternates row was last built for: game.alt, or "-" when the standard
     * broadcast is on. It starts empty, so the first comparison in changed() always differs.
     */
    public String altsFor = "";
    public boolean touchUi;
    public boolean inPip;
    // True while a touch that started on the controls is still down.
    public boolean controlTouch;
    /**
     * The fade leaves the toast VISIBLE at alpha 0. note() resets alpha to 0 before fading it back
     * in, so a hidden toast can be reused.
     */
    public final Runnable hideNote = () -> toast.animate().alpha(0).setDuration(250).start();

    @Override
    @SuppressWarnings("UnsafeOptInUsageError")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for playback. say() clears the flag once the game has ended and a
        // message is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String id = getIntent().getStringExtra("id");
        String pick = getIntent().getStringExtra("pick");

        // touchUi shapes the whole layout. A touch layout gets smaller text and shorter shades, an
        // exit button, Pause and Full screen buttons, a sideways-scrolling control row, a Close
        // button in the panel and picture-in-picture.
        touchUi = Http.touch(this);
        if (touchUi) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            android.view.Window win = getWindow();
            HashMap fonts = Ui.fonts;
            // Short-edges mode lets the video draw into the cutout area. The insets listener
            // further down pads the controls and panel back out of it.
            if (Build.VERSION.SDK_INT >= 28) {
                android.view.WindowManager.LayoutParams wlp = win.getAttributes();
                wlp.layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                win.setAttributes(wlp);
            }
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        video = (PlayerView) LayoutInflater.from(this).inflate(R.layout.player_view, root, false);
        // The built-in controller is off, so every control the viewer sees is part of the overlay
        // built below.
        video.setUseController(false);
        video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        video.setShutterBackgroundColor(0xFF000000);
        // Keep the last frame instead of flashing the black shutter.
        video.setKeepContentOnPlayerReset(true);
        video.setFocusable(true);
        root.addView(video, Ui.match());

        // Score card shown during a break in play.
        LinearLayout breakCard = Ui.column(this, Gravity.CENTER);
        breakCard.setBackgroundColor(0xF505070D);
        TextView breakLabel = Ui.text(this, 14, R.font.inter_semibold, 0xFFFBBF24);
        breakLabel.setText("BREAK IN PLAY");
        breakLabel.setLetterSpacing(0.18f);
        breakScore = Ui.text(this, 44, R.font.outfit_bold, 0xFFF4F6FB);
        breakDetail = Ui.text(this, 18, R.font.inter_medium, 0xB8E2E8F6);
        TextView breakNote = Ui.text(this, 15, R.font.inter_regular, 0x7AE2E8F6);
        breakNote.setText("The game is back in a moment");
        breakCard.addView(breakLabel);
        breakCard.addView(breakScore, Ui.margins(this, 0, 18, 0, 8));
        breakCard.addView(breakDetail);
        breakCard.addView(breakNote, Ui.margins(this, 0, 26, 0, 0));
        // The view was built in a local that shadows the field, so it is stored into the field
        // here for cover() and info() to reach.
        this.breakCard = breakCard;
        breakCard.setVisibility(View.GONE);
        root.addView(breakCard, Ui.match());

        // Shades behind the overlay, shorter on touch.
        shadeTop = new View(this);
        shadeTop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD9000000, 0}));
        root.addView(shadeTop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, touchUi ? 120 : 200), Gravity.TOP));
        shadeBottom = new View(this);
        shadeBottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xD9000000, 0}));
        root.addView(shadeBottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, touchUi ? 130 : 170), Gravity.BOTTOM));

        osd = Ui.column(this, Gravity.START);
        // edge is the side inset shared by the overlay text and the control row, 16dp on touch and
        // 48dp otherwise. On touch the insets listener adds cutout space on top of it.
        final int edge = Ui.dp(this, touchUi ? 16 : 48);
        osd.setPadding(touchUi ? Ui.dp(this, 72) : edge, // room for the exit button at the top left
                Ui.dp(this, touchUi ? 18 : 36), edge, 0);
        title = Ui.text(this, touchUi ? 20 : 30, R.font.outfit_bold, 0xFFF4F6FB);
        if (touchUi) { // a long title would run off the edge otherwise
            title.setSingleLine(true);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        score = Ui.text(this, touchUi ? 15 : 19, R.font.inter_semibold, 0xFFF4F6FB);
        streamLine = Ui.text(this, touchUi ? 12 : 14, R.font.inter_medium, 0xB8E2E8F6);
        osd.addView(title);
        osd.addView(score, Ui.margins(this, 0, touchUi ? 2 : 10, 0, 0));
        osd.addView(streamLine, Ui.margins(this, 0, touchUi ? 2 : 12, 0, 0));
        root.addView(osd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setPadding(edge, 0, edge, Ui.dp(this, 36));

        TextView streams = Ui.button(this, "Streams", 15);
        TextView next = Ui.button(this, "Next stream", 15);
        TextView live = Ui.button(this, "Back to live", 15);
        TextView multiview = Ui.button(this, "Multiview", 15);
        TextView stop = Ui.button(this, "Stop", 15);
        streams.setOnClickListener(v -> openPanel());
        next.setOnClickListener(v -> {
            bumpOsd();
            nextByHand();
        });
        live.setOnClickListener(v -> {
            bumpOsd();
            // Seek only when the distance to live is unknown or large enough to matter.
            GamePlayer g = game;
            long behind = g.availableLiveDistance();
            // Playback resumes even when no seek follows, so a paused viewer who is already near
            // live simply carries on.
            g.player.setPlayWhenReady(true);
            // C.TIME_UNSET means the distance is unknown, so the code seeks anyway. Otherwise
            // shouldSeekLive compares the distance against the stream's default live cushion.
            boolean seek = behind == C.TIME_UNSET || GamePlayer.shouldSeekLive(behind, g.defaultLiveCushion());
            if (seek) g.toLive();
            note(seek ? "Back to live" : "You're watching live");
        });
        liveBtn = live;
        multiview.setOnClickListener(v -> {
            // Open this game in multiview, starting from the stream playing now.
            Telemetry.count("mv.fromPlayer");
            MultiviewActivity.start(this, new String[]{ game.gameId },
                    game.current == null ? null : game.current.id());
            // This screen closes right after starting multiview, and onDestroy then releases its
            // own player.
            finish();
        });
        stop.setOnClickListener(v -> {
            Telemetry.count("player.stopped");
            finish();
        });

        alts = new LinearLayout(this);
        alts.setOrientation(LinearLayout.HORIZONTAL);
        if (touchUi) {
            // Touch gets its own pause and full screen buttons.
            pauseBtn = Ui.button(this, "Pause", 15);
            pauseBtn.setOnClickListener(v -> {
                bumpOsd();
                if (game != null) game.player.setPlayWhenReady(!game.player.getPlayWhenReady());
            });
            // On touch, Pause and Full screen come first in the row. bottom.getChildAt(0) is then
            // Pause and getChildAt(1) is Full screen, rather than Streams and Next stream.
            bottom.addView(pauseBtn, Ui.margins(this, 0, 0, 12, 0));
            TextView fullBtn = Ui.button(this, "Full screen", 15);
            full = new TouchFullScreen(this, fullBtn);
            bottom.addView(fullBtn, Ui.margins(this, 0, 0, 12, 0));
        }
        bottom.addView(streams);
        bottom.addView(next, Ui.margins(this, 12, 0, 0, 0));
        // alts sits between Next stream and Back to live, and showAlternates refills it with at
        // most one button.
        bottom.addView(alts);
        bottom.addView(live, Ui.margins(this, 12, 0, 0, 0));
        bottom.addView(multiview, Ui.margins(this, 12, 0, 0, 0));
        bottom.addView(stop, Ui.margins(this, 12, 0, 0, 0));
        // On touch the control row scrolls sideways when it does not fit.
        if (touchUi) {
            android.widget.HorizontalScrollView controlsScroll =
                    new android.widget.HorizontalScrollView(this);
            // controlsViewport is the control area handed to TouchPlayer: the scroller on touch,
            // the row itself otherwise.
            controlsViewport = controlsScroll;
            controlsScroll.setFillViewport(false);
            controlsScroll.setHorizontalScrollBarEnabled(false);
            controlsScroll.setHorizontalFadingEdgeEnabled(true);
            controlsScroll.setFadingEdgeLength(Ui.dp(this, 28));
            controlsScroll.addView(bottom);
            root.addView(controlsScroll, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            controlsViewport = bottom;
            root.addView(bottom, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START));
        }
        // The overlay starts hidden. showOsd shows its four parts together and hideOsd hides them
        // together.
        osd.setVisibility(View.GONE);
        bottom.setVisibility(View.GONE);
        shadeTop.setVisibility(View.GONE);
        shadeBottom.setVisibility(View.GONE);

        // Status pill in the middle of the screen.
        status = Ui.status(this);
        // The text view is found by its "text" tag inside the pill that Ui.status builds, and
        // say() writes to it.
        statusText = status.findViewWithTag("text");
        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        toast = Ui.text(this, 15, R.font.inter_semibold, 0xFFF4F6FB);
        toast.setBackground(Ui.round(Ui.dp(this, 18), 0xEB0E121F));
        toast.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        toast.setMaxWidth(Ui.dp(this, 440));
        toast.setLineSpacing(Ui.dp(this, 3), 1f);
        toast.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams toastLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        toastLp.setMargins(0, Ui.dp(this, 32), Ui.dp(this, 40), 0);
        root.addView(toast, toastLp);

        // The Streams panel slides in at the right edge.
        panel = Ui.column(this, Gravity.START);
        panel.setBackground(Ui.round(0, 0xEB0E121F));
        panel.setPadding(Ui.dp(this, 22), Ui.dp(this, 30),
                Ui.dp(this, 22), Ui.dp(this, 22));
        panelTitle = Ui.text(this, 22, R.font.outfit_bold, 0xFFF4F6FB);
        panelTitle.setText("Streams");
        panelSub = Ui.text(this, 13, R.font.inter_regular, 0x7AE2E8F6);
        panelSub.setText("No streams available right now. Close this menu to return to the player.");
        panelSub.setSingleLine(false);
        if (touchUi) {
            // On touch the title shares a row with a Close button.
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            panelTitle.setSingleLine(true);
            panelTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
            header.addView(panelTitle, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView close = Ui.button(this, "Close", 14);
            close.setContentDescription("Close playback menu");
            close.setMinHeight(Ui.dp(this, 48));
            close.setOnClickListener(v -> closePanel());
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cl.leftMargin = Ui.dp(this, 12);
            header.addView(close, cl);
            panel.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            panel.addView(panelTitle);
        }
        panel.addView(panelSub, Ui.margins(this, 0, 8, 0, 16));
        ScrollView listScroll = new ScrollView(this);
        listScroll.setVerticalScrollBarEnabled(false);
        panelList = Ui.column(this, Gravity.START);
        listScroll.addView(panelList);
        panel.addView(listScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(
                Ui.dp(this, 380), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        if (touchUi) {
            root.addOnLayoutChangeListener(new LayoutChangeListener(4, this));
        }

        setContentView(root);
        if (touchUi) {
            // Exit button at the top left; it shows and hides with the overlay.
            touchExit = Http.add(this, root, () -> {
                // The exit button first offers the player to the corner, and the screen counts an
                // exit and finishes only when toCorner declines.
                if (!toCorner()) {
                    Telemetry.count("player.exited");
                    finish();
                }
            });
            // The button starts out matching the overlay, which is hidden at this point.
            touchExit.setVisibility(osd.getVisibility());
            // Keep the overlay's text to the right of the exit button.
            touchExit.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // pl is 16dp past the button's right edge and pt is 10dp below its top. The
                // padding is set only when it differs, which prevents an endless relayout.
                int pl = Ui.dp(this, 16) + r,
                        pt = Ui.dp(this, 10) + t;
                if (osd.getPaddingLeft() != pl || osd.getPaddingTop() != pt)
                    v.post(() -> osd.setPadding(pl, pt, edge, 0));
            });
            // Keep the control row and the panel clear of a display cutout.
            root.setOnApplyWindowInsetsListener((v, i) -> {
                int l = 0, r = 0;
                if (Build.VERSION.SDK_INT >= 28) {
                    if (i.getDisplayCutout() != null) {
                        l = i.getDisplayCutout().getSafeInsetLeft();
                        r = i.getDisplayCutout().getSafeInsetRight();
                    }
                }
                bottom.setPadding(l + edge, 0, r + edge, bottom.getPaddingBottom());
                // The panel keeps 22dp on the left and widens only on the right, where it meets
                // the screen edge.
                panel.setPadding(Ui.dp(this, 22), panel.getPaddingTop(), Ui.dp(this, 22) + r, panel.getPaddingBottom());
                return i;
            });
        }
        video.requestFocus();
        // Reapplied on every focus gain in onWindowFocusChanged.
        Ui.immersive(getWindow());
        // The offscreen container is given to the GamePlayer as its root and is removed again with
        // Sniffer.gone in onDestroy.
        hidden = Sniffer.offscreen(this);

        // Take over a player left running in the corner, if one was handed over.
        GamePlayer handed = getIntent().getBooleanExtra("handed", false)
                ? MiniPlayer.take(id, hidden) : null;
        Telemetry.watching();
        // A handed-over player is rewired to this screen with a new root, this screen as its ui
        // and quiet turned off. The screen then catches up on the title, stream line, last status
        // message and break cover, since those were set while it was elsewhere.
        if (handed != null) {
            game = handed;
            video.setPlayer(handed.player);
            handed.root = hidden;
            handed.ui = this;
            handed.quiet = false;
            info();
            changed();
            say(handed.said);
            if (handed.covering) cover(true);
        } else {
            Telemetry.count(pick != null ? "play.start.picked" : "play.start.auto");
            game = new GamePlayer(this, hidden, id, pick, true, 30_000, -1, true, this);
            // The sport group is counted only when the game has a catalog entry.
            if (game.entry != null) Telemetry.count("play.sport." + game.entry.game.group);
            video.setPlayer(game.player);
            info();
            // start() comes last, after the view has its player and the title is shown, so the
            // first callbacks land on a finished layout.
            game.start();
        }
        if (touchUi) {
            touch = new TouchPlayer(this, root, new SyncStore(this));
            // These views are handed to TouchPlayer as the controls, and dispatchTouchEvent reads
            // touch.theirs after each event to learn whether a touch began on them.
            touch.controls = new View[]{ controlsViewport, panel, touchExit };
            // Keeps the picture-in-picture settings and the Pause label in step with the player.
            pipWatch = new androidx.media3.common.Player.Listener() {
                @Override public void onIsPlayingChanged(boolean p) {
                    if (touchUi && android.os.Build.VERSION.SDK_INT >= 26) {
                        try { setPictureInPictureParams(pipParams()); } catch (RuntimeException ignored) {}
                    }
                }
                @Override public void onPlayWhenReadyChanged(boolean r, int why) {
                    // pauseBtn is always set here, because this listener exists only in the touch
                    // layout, where the button is built.
                    pauseBtn.setText(r ? "Pause" : "Play");
                }
            };
            // The label is set once up front, since the listener reports only later changes.
            pauseBtn.setText(game.player.getPlayWhenReady() ? "Pause" : "Play");
            game.player.addListener(pipWatch);
            if (touchUi && android.os.Build.VERSION.SDK_INT >= 26) {
                // Sets the initial picture-in-picture parameters so that auto-enter matches the
                // current playing state. Platform errors are ignored.
                try { setPictureInPictureParams(pipParams()); } catch (RuntimeException ignored) {}
            }
        }
    }

    @Override
    @SuppressWarnings("UnsafeOptInUsageError")
    public final void onDestroy() {
        Telemetry.run(new App$$ExternalSyntheticLambda5(15));
        // Cancels pending toast and overlay hides so they never run against a destroyed screen.
        main.removeCallbacksAndMessages(null);
        // game is already null after toCorner, so a player handed to the corner is not released
        // here.
        if (game != null) { game.release(); game = null; }
        if (full != null && full.tilt != null) ((TouchFullScreen$1) full.tilt).disable();
        Sniffer.gone(this, hidden);
        super.onDestroy();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Before Android 12 picture-in-picture has to be entered by request.
        if (Build.VERSION.SDK_INT < 31 && canPip()) {
            // Platform errors while entering picture-in-picture are swallowed, and the screen goes
            // on as if it had been left.
            try { enterPictureInPictureMode(pipParams()); } catch (RuntimeException ignored) {}
        }
    }

    @SuppressWarnings("UnsafeOptInUsageError")
    public final android.app.PictureInPictureParams pipParams() {
        android.app.PictureInPictureParams.Builder b = new android.app.PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31) {
            // Auto-enter follows canPip, so it is on only while playing. pipWatch refreshes it
            // whenever the playing state changes.
            b.setAutoEnterEnabled(canPip()); // enters on its own when the viewer leaves
            b.setSeamlessResizeEnabled(false);
        }
        return b.build();
    }

    @SuppressWarnings("UnsafeOptInUsageError")
    public final boolean canPip() {
        // Five conditions must all hold: the touch layout, API 26 or later, a player present,
        // actual playback (so a paused game never shrinks) and device support for
        // picture-in-picture.
        return touchUi
                && android.os.Build.VERSION.SDK_INT >= 26
                && game != null
                && game.player.isPlaying()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPip, android.content.res.Configuration config) {
        super.onPictureInPictureModeChanged(inPip, config);
        // inPip is stored so that dispatchTouchEvent skips gesture handling and toCorner refuses
        // while the small window is up.
        this.inPip = inPip;
        // The exit button follows the overlay and hides in picture-in-picture.
        if (touchExit != null) touchExit.setVisibility(inPip ? View.GONE : osd.getVisibility());
        if (inPip) {
            Telemetry.count("player.pip");
            // Nothing but the video shows in the small window.
            hideOsd();
            closePanel();
            toast.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        Sync.get(this).kick(2500);
        // Leaving the screen ends playback.
        if (!isFinishing()) finish();
    }

    @Override
    public final void finish() {
        super.finish();
        // The screen closes with no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Ui.immersive(getWindow());
        }
    }

    @Override
    public final void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (full != null) full.update();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        final int code = event.getKeyCode();
        // Only the volume keys count as media here, since they are the only keys passed on when
        // there is no player.
        final boolean media = code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE;
        // Without a player only the volume keys go on; the rest are swallowed.
        if (game == null) return !media || super.dispatchKeyEvent(event);

        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Only key-down acts, and releases get default handling. Held keys repeat key-down, which
        // is why play/pause checks the repeat count.
        if (!down) return super.dispatchKeyEvent(event);
        final boolean panelOpen = panel.getVisibility() == View.VISIBLE;
        final boolean overlayOpen = osd.getVisibility() == View.VISIBLE;

        switch (code) {
            case KeyEvent.KEYCODE_MENU:
                if (panelOpen) closePanel(); else openPanel();
                return true;
            // Back peels one layer at a time: first the panel, then the overlay, then the corner
            // hand-off or a finish. It is always consumed.
            case KeyEvent.KEYCODE_BACK:
                if (panelOpen) {
                    closePanel();
                    return true;
                }
                if (overlayOpen) {
                    hideOsd();
                    return true;
                }
                if (!toCorner()) finish();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Repeats are ignored, so holding the key toggles only once.
                if (event.getRepeatCount() == 0) {
                    game.player.setPlayWhenReady(!game
                            .player
                            .getPlayWhenReady());
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                game.player.setPlayWhenReady(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                game.player.setPlayWhenReady(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                nextByHand();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The first direction or select press only shows the overlay, and it is consumed
                // so it does not also activate whatever view has focus.
                if (!panelOpen && !overlayOpen) { showOsd(); return true; }
                // With the overlay up the press restarts the hide timer, then moves focus as
                // usual. With only the panel open it just navigates the list.
                if (overlayOpen) bumpOsd();
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // A touch that starts on the controls keeps the overlay up until it ends.
        if (touch == null || inPip) return super.dispatchTouchEvent(event);
        // TouchPlayer sees every event first, so it can track the full gesture even when views
        // consume parts of it.
        boolean handled = touch.handle(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Set only when the press lands on controls that are showing. The pending hide is
            // cancelled so the overlay cannot vanish under the finger.
            controlTouch = touch.theirs && bottom.getVisibility() == View.VISIBLE;
            if (controlTouch) main.removeCallbacks(hideOsdLater);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // On release the timer restarts only if this touch had cancelled it and the overlay is
            // still up.
            boolean timerOwner = controlTouch;
            controlTouch = false;
            if (timerOwner && bottom.getVisibility() == View.VISIBLE) bumpOsd();
        }
        // When TouchPlayer handles the event, the short-circuit means super is never called, so
        // the views below never receive it.
        return handled || super.dispatchTouchEvent(event);
    }

    // ---- messaging

    public final Runnable hideOsdLater = () -> hideOsd();

    @Override
    public final void note(String s) {
        toast.setText(s);
        toast.setAlpha(0);
        toast.setVisibility(View.VISIBLE);
        toast.animate().alpha(1).setDuration(200).start();
        main.removeCallbacks(hideNote);
        // A new note replaces the old timer. Each note stays at least 10.5 s, and longer texts get
        // 60 ms per character plus 4 s, which beats the floor only past 108 characters (108 chars
        // give 10480 ms, 109 give 10540 ms).
        main.postDelayed(hideNote, Math.max(10500L, s.length() * 60L + 4000L));
    }

    @Override
    public final void say(String s) {
        // A null message hides the status pill entirely.
        if (s == null) {
            status.setVisibility(View.GONE);
        } else {
            statusText.setText(s);
            status.setVisibility(View.VISIBLE);
        }
        // Let the screen sleep once the game has ended and a message is up.
        if (game != null && game.ended && s != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public final void info() {
        if (game == null) return;
        title.setText(game.title());
        Catalog.Entry entry = game.entry;
        Schedule.Game scheduled = entry == null ? null : entry.game;
        String scoreText = game.scoreText();
        String detail = scheduled == null || scheduled.detail == null ? "" : scheduled.detail;
        // Example: score "2 - 1" and detail "Q3 4:12" give "2 - 1     Q3 4:12". With no score only
        // the detail shows, and with neither the line is blank.
        score.setText(!scoreText.isEmpty()
                ? scoreText + (!detail.isEmpty() ? "     " + detail : "")
                : detail);
        // While the break card is up, it is refreshed too, so it follows score updates during the
        // break.
        if (breakCard.getVisibility() == View.VISIBLE) showBreakScore();
    }

    @Override
    public final void cover(boolean covered) {
        breakCard.setVisibility(covered ? View.VISIBLE : View.GONE);
        // The card text is filled only when a game exists, because showBreakScore reads game
        // without checking it.
        if (covered && game != null) showBreakScore();
    }

    public final void showBreakScore() {
        String scoreText = game.scoreText();
        // Falls back to the title when no score is known yet.
        breakScore.setText(scoreText.isEmpty() ? game.title() : scoreText);
        Catalog.Entry entry = game.entry;
        Schedule.Game scheduled = entry == null ? null : entry.game;
        breakDetail.setText(scheduled == null || scheduled.detail == null ? "" : scheduled.detail);
    }

    public final void showOsd() {
        osd.setVisibility(View.VISIBLE);
        if (touchExit != null) touchExit.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        shadeTop.setVisibility(View.VISIBLE);
        shadeBottom.setVisibility(View.VISIBLE);
        // Live is hidden only while playing close enough to the live edge.
        long dist = game.availableLiveDistance();
        boolean nearLive = game.player.getPlayWhenReady()
                && !GamePlayer.shouldSeekLive(dist, game.defaultLiveCushion());
        // Example: when playing within the live cushion the button is hidden. When paused it
        // always shows, because nearLive requires playWhenReady.
        liveBtn.setVisibility(nearLive ? View.GONE : View.VISIBLE);
        showAlternates();
        // Focus lands on the first button in the row: Pause on touch, Streams otherwise.
        bottom.getChildAt(0).requestFocus();
        // The overlay then hides after 6 s without input, unless something bumps it again.
        bumpOsd();
    }

    public final void hideOsd() {
        // Cancels any pending hide so it cannot fire again after a later showOsd.
        main.removeCallbacks(hideOsdLater);
        osd.setVisibility(View.GONE);
        if (touchExit != null) touchExit.setVisibility(View.GONE);
        bottom.setVisibility(View.GONE);
        shadeTop.setVisibility(View.GONE);
        shadeBottom.setVisibility(View.GONE);
        // Focus returns to the video, so it is not left on a hidden button.
        video.requestFocus();
    }

    // Restarts the overlay's idle timeout, unless a touch on the controls is still down.
    public final void bumpOsd() {
        main.removeCallbacks(hideOsdLater);
        // During a touch on the controls no timer is set, and the release in dispatchTouchEvent
        // starts it instead.
        if (!controlTouch) main.postDelayed(hideOsdLater, 6000L);
    }

    // ---- the alternates row

    @Override
    public final void changed() {
        // The stream line updates on every change, even while the overlay is hidden.
        streamLine.setText(game == null ? "" : game.streamLine());
        // The row is rebuilt only while it is on screen and its answer changed, so
        // focus is not thrown around needlessly.
        String now = game == null || game.alt == null ? "-" : game.alt;
        if (game != null && bottom.getVisibility() == View.VISIBLE
                && !now.equals(altsFor)) showAlternates();
    }

    public final void showAlternates() {
        // A rebuild keeps focus in the row when it had it.
        boolean focused = alts.hasFocus();
        alts.removeAllViews();
        GamePlayer g = game;
        String truth = g.alt;
        // The standard broadcast is recorded as "-", the same form changed() builds for
        // comparison.
        altsFor = truth == null ? "-" : truth;
        java.util.ArrayList<String> others = g.alternates();
        TextView row = null;
        // There are four outcomes. On an alternate, the row offers a way back to the standard
        // broadcast. With exactly one alternate, it offers that one directly. With several, a
        // Broadcasts button opens the panel. With none, no button is added.
        if (truth != null) {
            row = Ui.button(this, "Standard broadcast", 15);
            row.setOnClickListener(v -> {
                bumpOsd();
                if (!game.broadcast(null)) note("That broadcast isn't available right now");
                showAlternates();
            });
        } else if (others.size() == 1) {
            String only = others.get(0);
            row = Ui.button(this, only, 15);
            row.setOnClickListener(v -> {
                bumpOsd();
                if (!game.broadcast(only)) note("That broadcast isn't available right now");
                showAlternates();
            });
        } else if (others.size() > 1) {
            row = Ui.button(this, "Broadcasts", 15);
            row.setOnClickListener(v -> {
                hideOsd();
                panelTitle.setText("Broadcasts");
                panelSub.setText("The same game, presented different ways.");
                panelList.removeAllViews();
                // The list is copied because a null is inserted at the front to stand for the
                // standard broadcast. Objects.equals then matches that null against a null
                // game.alt.
                java.util.ArrayList<String> variants = new java.util.ArrayList<>(game.alternates());
                variants.add(0, null);
                View active = null;
                for (String variant : variants) {
                    boolean current = java.util.Objects.equals(variant, game.alt);
                    View item = Ui.listRow(this, variant == null ? "Standard broadcast" : variant,
                            current ? "Playing" : "", current);
                    item.setOnClickListener(_v -> {
                        closePanel();
                        // Picking the broadcast already playing only closes the panel.
                        if (!current && !game.broadcast(variant))
                            note("That broadcast isn't available right now");
                    });
                    panelList.addView(item, Ui.rowParams(this));
                    if (current) active = item;
                }
                panel.setVisibility(View.VISIBLE);
                (active == null ? panelList.getChildAt(0) : active).requestFocus();
            });
        }
        if (row != null) {
            row.setSingleLine(true);
            alts.addView(row, Ui.margins(this, 12, 0, 0, 0));
        }
        // When the row had focus but no button was made, focus moves to the second control in the
        // row: Next stream on a remote, Full screen on touch.
        if (focused) (row == null ? bottom.getChildAt(1) : row).requestFocus();
    }

    // ---- the stream panel

    public final void openPanel() {
        hideOsd();
        panelTitle.setText("Streams");
        panelList.removeAllViews();
        // Candidate order is the playback order; each row plays that candidate.
        java.util.List<Candidate> streams = game.list;
        // The subtitle depends on the count: none, exactly one, or several streams.
        panelSub.setText(streams.size() <= 0 ? "No streams available right now. Close this menu to return to the player." : streams.size() == 1 ? "1 stream available." : "The best one plays first. If it stops, the next takes over.");
        View currentButton = null;
        for (int i = 0; i < streams.size(); i++) {
            final Candidate item = streams.get(i);
            // Compared by identity against the candidate GamePlayer is playing.
            boolean current = item == game.current;
            boolean failed = game.failedHere.contains(item.id());
            // Example label: "Stream 2  ·  " followed by the candidate's label. The numbering
            // starts at 1 and follows list order.
            StringBuilder label = new StringBuilder("Stream " + (i + 1));
            if (!item.label.isEmpty()) {
                label.append("  ·  ").append(item.label);
            }
            String name = label.toString();
            // Status precedence runs Playing, then Didn't work, then HD, then blank. hd may be
            // null, and Boolean.TRUE.equals treats null as not HD.
            String status = current ? "Playing" : failed ? "Didn't work" : Boolean.TRUE.equals(item.hd) ? "HD" : "";
            View b = Ui.listRow(this, name, status, current);
            b.setOnClickListener(v -> {
                closePanel();
                game.pick(item);
            });
            panelList.addView(b, Ui.rowParams(this));
            if (current) {
                currentButton = b;
            }
        }
        View report = Ui.listRow(this, "Report a problem", "", false);
        report.setOnClickListener(v -> {
            if (game != null) {
                // Stores the game id, title, stream line and provider (empty when nothing is
                // playing) in reportProblem, then leaves the player. Without a game the row does
                // nothing.
                reportProblem = Qr.of(
                        "game", game.gameId,
                        "title", game.title(),
                        "stream", game.streamLine(),
                        "source", game.current == null ? "" : game.current.provider);
                Telemetry.count("player.report");
                finish();
            }
        });
        // The report row always comes last, after every stream.
        panelList.addView(report, Ui.rowParams(this));
        panel.setVisibility(View.VISIBLE);
        // With no streams, the report row sits at index 0 and receives focus.
        View focusTarget = currentButton != null ? currentButton : panelList.getChildAt(0);
        focusTarget.requestFocus();
    }

    public final void closePanel() {
        panel.setVisibility(View.GONE);
        video.requestFocus();
    }

    // Moves to the next usable stream, skipping ones that already failed here
    // unless it is the last one left to try.
    public final void nextByHand() {
        GamePlayer game = this.game;
        List<Candidate> usable = new ArrayList<>();
        // Only candidates that game.fits accepts are counted. With fewer than two, the loop is
        // skipped and the viewer is told this is the only stream.
        for (Candidate candidate : game.list) {
            if (game.fits(candidate)) {
                usable.add(candidate);
            }
        }
        if (usable.size() >= 2) {
            int at = usable.indexOf(game.current);
            // The search walks forward from the current stream and wraps around. Example: usable
            // [A,B,C] with B playing tries C, then A, then B. If C and A already failed, B is
            // restarted, because the last step never skips.
            for (int step = 1; step <= usable.size(); step++) {
                Candidate candidate = usable.get((at + step) % usable.size());
                if (game.failedHere.contains(candidate.id()) && step != usable.size()) {
                    continue;
                }
                Recent.note("switch", "by hand to " + candidate.provider);
                // Per-stream bookkeeping is cleared before play, so values from the old stream do
                // not carry over: the switched flag is set, the decoder counts and sizes are
                // zeroed, and shortageOthers returns to -1. pictureSize runs after the size fields
                // are cleared.
                game.switched = true;
                game.decoderAlternativeTries = 0;
                game.shortageOthers = -1;
                game.decoderFps = 0;
                game.decoderHeight = 0;
                game.decoderWidth = 0;
                game.stepped = 0;
                game.pictureSize();
                game.play(candidate, false);
                return;
            }
        }
        // This is reached only with fewer than two usable streams, because the loop's final step
        // always plays something.
        note("This is the only stream right now");
    }

    // Hands the running player to the corner view instead of closing it, when
    // the viewer allows that and the player has a picture.
    public final boolean toCorner() {
        // The corner option defaults to on, and picture-in-picture blocks the hand-off.
        if (this.game != null && !inPip && Prefs.sp.getBoolean("corner", true)) {
            GamePlayer game = this.game;
            if (game.pictured && !game.ended) {
                // The listener is detached first, because it updates this screen's Pause label and
                // picture-in-picture settings.
                if (pipWatch != null) {
                    game.player.removeListener(pipWatch);
                }
                video.setPlayer(null);
                Runnable unclaimed = MiniPlayer.unclaimed;
                // unclaimed runs once right away, before the new hand-off is stored, and is posted
                // again 8 s later.
                unclaimed.run();
                MiniPlayer.handed = game;
                MiniPlayer.handedPages = hidden;
                MiniPlayer.main.postDelayed(unclaimed, 8000L);
                // Clearing the field keeps onDestroy from releasing the player that now belongs to
                // the corner.
                this.game = null;
                Telemetry.count("player.toCorner");
                finish();
                return true;
            }
        }
        return false;
    }

}
