package app.dalnevia.sports;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Plays highlight clips one after another. Intent extras: "urls" (String[], the clips' HLS or
 * MP4 addresses, in order), "titles" (String[], optional, same order) and "at" (int, optional,
 * the clip to start with). The overlay has the title, a seek bar, the time and prev / play-pause /
 * next; it hides after a few seconds. The screen closes after the last clip.
 */
public class ClipActivity extends Activity {
    public static int $r8$clinit;

    public final Handler main = new Handler(Looper.getMainLooper());
    public final Runnable hideOsdLater = new ClipActivity$$ExternalSyntheticLambda5(this, 1);
    /** Moves the seek bar and the time along while a clip plays. */
    public final Runnable tick = new Runnable() {
        @Override public void run() {
            progress();
            main.postDelayed(this, 500);
        }
    };
    public ExoPlayerImpl player;
    public PlayerView video;
    public View osd, spinner;
    public TextView title, count, playPill, time, prev, next;
    public SeekBar seek;
    public String[] titles;
    public int netRetries;
    public boolean scrubbing;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String[] urls = getIntent().getStringArrayExtra("urls");
        titles = getIntent().getStringArrayExtra("titles");
        int start = getIntent().getIntExtra("at", 0);
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.length; i++) {
            if (urls[i] != null && !urls[i].isEmpty()) items.add(MediaItem.fromUri(urls[i]));
        }
        if (items.isEmpty()) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        video = (PlayerView) LayoutInflater.from(this).inflate(R.layout.player_view, root, false);
        video.setUseController(false);
        video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        video.setShutterBackgroundColor(0xFF000000);
        video.setFocusable(true);
        root.addView(video, Ui.match());
        // A tap on the picture shows or hides the overlay.
        video.setOnClickListener(v -> {
            if (osd.getVisibility() == View.VISIBLE) hideOsd(); else showOsd();
        });

        ProgressBar wheel = new ProgressBar(this);
        wheel.setIndeterminate(true);
        spinner = wheel;
        root.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), Gravity.CENTER));

        LinearLayout bar = Ui.column(this, Gravity.START);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xD9000000, 0}));
        bar.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 24));
        title = Ui.text(this, 20, R.font.outfit_bold, 0xFFF4F6FB);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        count = Ui.text(this, 13, R.font.inter_medium, 0xB8E2E8F6);
        bar.addView(title, Ui.margins(this, 0, 40, 0, 0));
        bar.addView(count, Ui.margins(this, 0, 4, 0, 0));
        seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setOnSeekBarChangeListener(new ClipActivity$5(this));
        bar.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        prev = Ui.button(this, "Previous", 15);
        prev.setOnClickListener(new ClipActivity$$ExternalSyntheticLambda2(this, 0));
        playPill = Ui.button(this, "Pause", 15);
        playPill.setOnClickListener(new ClipActivity$$ExternalSyntheticLambda2(this, 1));
        next = Ui.button(this, "Next", 15);
        next.setOnClickListener(new ClipActivity$$ExternalSyntheticLambda2(this, 2));
        time = Ui.text(this, 14, R.font.inter_medium, 0xB8E2E8F6);
        row.addView(prev);
        row.addView(playPill, Ui.margins(this, 12, 0, 0, 0));
        row.addView(next, Ui.margins(this, 12, 0, 0, 0));
        row.addView(time, Ui.margins(this, 20, 0, 0, 0));
        bar.addView(row, Ui.margins(this, 0, 8, 0, 0));
        osd = bar;
        osd.setOnApplyWindowInsetsListener(new ClipActivity$$ExternalSyntheticLambda7(this, 0));
        root.addView(osd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        if (Http.touch(this)) Http.add(this, root, new ClipActivity$$ExternalSyntheticLambda5(this, 0));
        Ui.immersive(getWindow());

        player = (ExoPlayerImpl) new ExoPlayer.Builder(this).build();
        player.addListener(new ClipActivity$2(this));
        video.setPlayer(player);
        player.setMediaItems(items, Math.max(0, Math.min(start, items.size() - 1)), C.TIME_UNSET);
        player.setPlayWhenReady(true);
        player.prepare();
        showClip();
        main.post(tick);
    }

    /** Redraws the overlay for the current clip and shows it. */
    public final void showClip() {
        if (player == null) return;
        int index = player.getCurrentMediaItemIndex();
        int total = player.getMediaItemCount();
        title.setText(titles != null && index < titles.length && titles[index] != null ? titles[index] : "Highlights");
        count.setText(total > 1 ? "Clip " + (index + 1) + " of " + total : "");
        prev.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
        next.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
        seek.setProgress(0);
        progress();
        showOsd();
    }

    /** Seek bar and time for the current position; left alone while the viewer drags. */
    public final void progress() {
        if (player == null || scrubbing) return;
        long duration = player.getDuration();
        long position = Math.max(0, player.getCurrentPosition());
        if (duration > 0 && duration != C.TIME_UNSET) {
            seek.setProgress((int) Math.min(1000, position * 1000 / duration));
            time.setText(clock(position) + "  /  " + clock(duration));
        } else {
            time.setText(clock(position));
        }
    }

    /** Back to the start of this clip, or to the clip before when already near its start. */
    public final void previous() {
        int index = player.getCurrentMediaItemIndex();
        if (index > 0 && player.getCurrentPosition() <= 3000) {
            player.seekTo(index - 1, C.TIME_UNSET, false);
        } else {
            player.seekToCurrentItem(5, 0);
        }
        showOsd();
    }

    public final void showOsd() {
        osd.setVisibility(View.VISIBLE);
        if (!osd.hasFocus()) playPill.requestFocus();
        main.removeCallbacks(hideOsdLater);
        if (!scrubbing) main.postDelayed(hideOsdLater, 4000);
    }

    public final void hideOsd() {
        main.removeCallbacks(hideOsdLater);
        osd.setVisibility(View.GONE);
        video.requestFocus();
    }

    /** "m:ss", or "h:mm:ss" from an hour; unknown times read 0:00. */
    public static String clock(long ms) {
        long seconds = ms <= 0 || ms == C.TIME_UNSET ? 0 : ms / 1000;
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (player == null) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean open = osd.getVisibility() == View.VISIBLE;
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                // The overlay closes first; the next Back leaves.
                if (down) return true;
                if (open) hideOsd(); else finish();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down && event.getRepeatCount() == 0) playPill.performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down) next.performClick();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) prev.performClick();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The first press only brings the overlay up; later ones reach it and keep it up.
                if (!open) {
                    if (down) showOsd();
                    return true;
                }
                if (down) showOsd();
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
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
        // Leaving the screen ends the clips.
        if (!isFinishing()) finish();
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (player != null) {
            video.setPlayer(null);
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /** The audio sink's offload support provider for the game player's renderers. */
    public static final class OffloadSupportProvider {
        public OffloadSupportProvider(Context context) {
        }
    }
}
