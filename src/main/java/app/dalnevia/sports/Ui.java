package app.dalnevia.sports;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View helpers for the screens built in code (player, multiview, clips, the multiview panel).
 * Colours follow the page: light text on dark glass, amber for focus and live.
 */
public final class Ui {

    /** Loaded typefaces by font resource id; a font that can't be loaded maps to the default. */
    public static final HashMap<Integer, Typeface> fonts = new HashMap<>();
    /** Team logos by URL and size, already scaled. Trimmed by App.onTrimMemory. */
    public static final LruCache<String, Bitmap> logos = new LruCache<String, Bitmap>(4 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public static final ExecutorService logoReads = Executors.newFixedThreadPool(2, App.quiet("dalnevia-logos"));
    public static final Handler main = new Handler(Looper.getMainLooper());

    private Ui() {}

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Typeface font(Context context, int res) {
        synchronized (fonts) {
            Typeface face = fonts.get(res);
            if (face != null) return face;
            try {
                // Fonts in res/font load this way from API 26; older devices keep the default face.
                face = Build.VERSION.SDK_INT >= 26 ? context.getResources().getFont(res) : null;
            } catch (RuntimeException missing) {
                face = null;
            }
            if (face == null) face = Typeface.DEFAULT;
            fonts.put(res, face);
            return face;
        }
    }

    public static TextView text(Context context, float size, int font, int color) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTypeface(font(context, font));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /** A focusable pill button: amber with dark text when focused or pressed. */
    public static TextView button(Context context, String label, int size) {
        TextView view = text(context, size, R.font.inter_semibold, 0xFFF4F6FB);
        view.setText(label);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setClickable(true);
        view.setTextColor(focusColors(0xFFF4F6FB));
        int radius = dp(context, 24);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, round(radius, 0xFFFBBF24));
        background.addState(new int[]{android.R.attr.state_pressed}, round(radius, 0xFFFBBF24));
        background.addState(new int[0], round(radius, 0x2EF4F6FB));
        view.setBackground(background);
        view.setPadding(dp(context, 20), dp(context, 11), dp(context, 20), dp(context, 11));
        view.setMinHeight(dp(context, 44));
        return view;
    }

    /** Dark text when the view (or a parent it copies its state from) is focused or pressed. */
    public static ColorStateList focusColors(int normal) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
                new int[]{0xFF05070D, 0xFF05070D, normal});
    }

    public static LinearLayout.LayoutParams margins(Context context, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        return params;
    }

    public static LinearLayout column(Context context, int gravity) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(gravity);
        return column;
    }

    public static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Full-width row in a panel list, with a small gap below. */
    public static LinearLayout.LayoutParams rowParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 6);
        return params;
    }

    public static GradientDrawable round(int radius, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);
        return shape;
    }

    /** Background of a focusable list row: amber when focused or pressed, clear otherwise. */
    public static Drawable focusRow(Context context) {
        int radius = dp(context, 12);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, round(radius, 0xFFFBBF24));
        background.addState(new int[]{android.R.attr.state_pressed}, round(radius, 0xFFFBBF24));
        background.addState(new int[0], round(radius, 0));
        return background;
    }

    /**
     * A panel row: name on the left, a short status on the right. The current row shows its
     * status in amber.
     */
    public static View listRow(Context context, String name, String status, boolean current) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(focusRow(context));
        row.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        row.setMinimumHeight(dp(context, 48));
        TextView label = text(context, 15, R.font.inter_semibold, 0xFFF4F6FB);
        label.setText(name);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setDuplicateParentStateEnabled(true);
        label.setTextColor(focusColors(0xFFF4F6FB));
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView state = text(context, 13, R.font.inter_medium, 0x7AE2E8F6);
        state.setText(status == null ? "" : status);
        state.setSingleLine(true);
        state.setDuplicateParentStateEnabled(true);
        state.setTextColor(focusColors(current ? 0xFFFBBF24 : 0x7AE2E8F6));
        row.addView(state, margins(context, 12, 0, 0, 0));
        return row;
    }

    /** The status pill: a spinner and a text view tagged "text". Starts hidden. */
    public static LinearLayout status(Context context) {
        LinearLayout pill = new LinearLayout(context);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(round(dp(context, 26), 0xEB0E121F));
        pill.setPadding(dp(context, 22), dp(context, 14), dp(context, 24), dp(context, 14));
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        pill.addView(spinner, new LinearLayout.LayoutParams(dp(context, 20), dp(context, 20)));
        TextView text = text(context, 16, R.font.inter_medium, 0xFFF4F6FB);
        text.setTag("text");
        text.setMaxWidth(dp(context, 480));
        pill.addView(text, margins(context, 12, 0, 0, 0));
        pill.setVisibility(View.GONE);
        return pill;
    }

    /** Hides the system bars; a swipe from the edge shows them for a moment. */
    @SuppressWarnings("deprecation")
    public static void immersive(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the logo at url in view, scaled to fit size × size pixels. Cached logos show at once;
     * others load in the background and show if the view still wants the same one.
     */
    public static void logo(ImageView view, String url, int size) {
        view.setTag(url);
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        String key = size + " " + url;
        Bitmap cached = logos.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        logoReads.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = scaled(Http.head(url, null, 2 << 20, 10000, null), size);
            } catch (Exception failed) {
                return;
            }
            if (bitmap == null) return;
            logos.put(key, bitmap);
            main.post(() -> {
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    public static Bitmap scaled(byte[] data, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halve while both sides stay at least size: a 500 px logo for 80 px decodes at 125 px.
        while (bounds.outWidth / (options.inSampleSize * 2) >= size
                && bounds.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) return null;
        float scale = Math.min(1f, Math.min(size / (float) bitmap.getWidth(), size / (float) bitmap.getHeight()));
        if (scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
