package app.dalnevia.sports;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launch animation's parts: the brew mark's drawables (Chip.DRAWABLES) decoded at their boxes
 * (Chip.BOXES, in the mark's units) for this screen, packed into sheets, and a bubble dot; plus
 * the keyframe and curve helpers the scene draws with.
 */
public final class Brew {
    /** The preparation under way or done, handed to the first scene that attaches. */
    public static FutureTask<Brew> coming;

    // Each curve is the cubic bézier in k[4..7] of the keyframes it eases.
    public static final TimeInterpolator LIFT = curve(Chip.FLASK_Y);
    public static final TimeInterpolator GLOW = curve(Chip.GLOW_SCALE);
    public static final TimeInterpolator SLOSH = curve(Chip.SLOSH_X);
    public static final TimeInterpolator LIQUID = curve(Chip.LIQUID_Y);
    public static final TimeInterpolator DEPTH = curve(Chip.DEPTH_ALPHA);
    public static final TimeInterpolator BUBBLE = curve(Chip.BUBBLE_Y);
    public static final TimeInterpolator PLAY = curve(Chip.PLAY_SCALE);
    public static final TimeInterpolator PLAY_FADE = curve(Chip.PLAY_ALPHA);
    public static final TimeInterpolator WORD = curve(Chip.WORD_Y);
    public static final TimeInterpolator WORD_FADE = curve(Chip.WORD_ALPHA);

    /** The mark is 240 × 180 units; its parts' boxes are in the flask's units (the word's in the mark's). */
    public static final float MARK_W = 240f, MARK_H = 180f;
    /** Sheets are at most this wide and high; parts keep 2 px apart. */
    public static final int SHEET = 2048, GAP = 2;

    public final List<Gl.Sheet> sheets = new ArrayList<>();
    public final Bitmap[] parts;
    public Gl.Tex[] tex;
    public final Bitmap dot;
    public Gl.Tex dotTex;
    public final Matrix base = new Matrix(), flask = new Matrix(), m = new Matrix(), pm = new Matrix();
    public final float[] pt = new float[2];
    /** Screen pixels per unit, and where the mark's (0, 0) lands on the screen. */
    public final float unit, left, top;

    /** Starts preparing the parts on a thread of their own, unless that is under way or done. */
    public static synchronized void prepare(Context context) {
        if (coming != null) return;
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        coming = new FutureTask<>(() -> new Brew(app));
        Thread t = new Thread(coming, "dalnevia-brew");
        t.setDaemon(true);
        t.start();
    }

    public Brew(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        // 1.6 dp a unit puts the flask near the cover's size, kept within 80% of the screen.
        unit = Math.min(dm.density * 1.6f, 0.8f * Math.min(w / MARK_W, h / MARK_H));
        left = (w - MARK_W * unit) / 2f;
        top = (h - MARK_H * unit) / 2f;

        int[] ids = Chip.DRAWABLES;
        parts = new Bitmap[ids.length];
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        for (int i = 0; i < ids.length; i++) {
            Bitmap raw = BitmapFactory.decodeResource(c.getResources(), ids[i], o);
            if (raw == null) throw new IllegalStateException("part " + i + " couldn't be decoded");
            float[] box = Chip.BOXES[i];
            int pw = Math.max(1, Math.round(box[2] * unit)), ph = Math.max(1, Math.round(box[3] * unit));
            parts[i] = raw.getWidth() == pw && raw.getHeight() == ph ? raw
                    : Bitmap.createScaledBitmap(raw, pw, ph, true);
            if (parts[i] != raw) raw.recycle();
        }
        pack();

        dot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        new Canvas(dot).drawCircle(32f, 32f, 30f, p);
    }

    /** Shelf-packs the parts into as few sheets as fit, drawing each sheet once. */
    public void pack() {
        Gl.Sheet sheet = null;
        int x = 0, y = 0, shelf = 0, usedW = 0;
        for (Bitmap part : parts) {
            int pw = part.getWidth(), ph = part.getHeight();
            if (sheet != null && x + pw > SHEET) { x = 0; y += shelf + GAP; shelf = 0; }
            if (sheet == null || y + ph > SHEET) {
                if (sheet != null) draw(sheet, usedW, y + shelf);
                sheet = new Gl.Sheet();
                sheets.add(sheet);
                x = 0; y = 0; shelf = 0; usedW = 0;
            }
            sheet.parts.add(part);
            sheet.at.add(new int[]{x, y});
            x += pw + GAP;
            usedW = Math.max(usedW, x);
            shelf = Math.max(shelf, ph);
        }
        if (sheet != null) draw(sheet, usedW, y + shelf);
    }

    public static void draw(Gl.Sheet sheet, int w, int h) {
        sheet.bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sheet.bmp);
        for (int i = 0; i < sheet.parts.size(); i++)
            canvas.drawBitmap(sheet.parts.get(i), sheet.at.get(i)[0], sheet.at.get(i)[1], null);
    }

    /** pm = m, then part i's box: its bitmap's pixels onto the box's units. */
    public void place(int i, Matrix m) {
        float[] box = Chip.BOXES[i];
        pm.set(m);
        pm.preTranslate(box[0], box[1]);
        pm.preScale(box[2] / parts[i].getWidth(), box[3] / parts[i].getHeight());
    }

    /** Draws part i placed by m at the given opacity; nearly invisible parts are skipped. */
    public void part(Gl gl, int i, Matrix m, float alpha) {
        if (alpha <= 0.002f) return;
        place(i, m);
        gl.drawInside(tex[i], pm, alpha, alpha, alpha, alpha, 0f, 0f, 0f);
    }

    public static float clamp(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    /** Keyframes k = {start ms, length ms, from, to, bézier…}: the eased value at t ms. */
    public static float at(float[] k, TimeInterpolator curve, float t) {
        return k[2] + (k[3] - k[2]) * curve.getInterpolation(clamp((t - k[0]) / k[1]));
    }

    /** Keyframes k = {start ms, length ms, then three (progress, value) points}: linear between them. */
    public static float keys(float[] k, float t) {
        float p = clamp((t - k[0]) / k[1]);
        for (int i = 2; i + 3 < k.length; i += 2) {
            if (p <= k[i + 2]) {
                float span = k[i + 2] - k[i];
                return span <= 0f ? k[i + 3] : k[i + 1] + (k[i + 3] - k[i + 1]) * (p - k[i]) / span;
            }
        }
        return k[k.length - 1];
    }

    /** The cubic bézier from (0, 0) to (1, 1) with control points (k[4], k[5]) and (k[6], k[7]). */
    public static TimeInterpolator curve(float[] k) {
        final float x1 = k[4], y1 = k[5], x2 = k[6], y2 = k[7];
        return t -> {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            // x(s) rises with s, so halving finds the s where x(s) = t.
            float lo = 0f, hi = 1f, s = t;
            for (int i = 0; i < 24; i++) {
                s = (lo + hi) / 2f;
                if (bezier(s, x1, x2) < t) lo = s; else hi = s;
            }
            return bezier(s, y1, y2);
        };
    }

    public static float bezier(float s, float p1, float p2) {
        float r = 1f - s;
        return 3f * r * r * s * p1 + 3f * r * s * s * p2 + s * s * s;
    }

    // ---------------------------------------------------------------- listing expansion

    /**
     * A listed page that holds several streams (kinds 17-20) becomes the streams themselves:
     * 18 TimStreams items become kind-3 selectors, the others kind-7 player pages. The listing's
     * identity (title key, start) is checked against the page first.
     */
    public static ArrayList<Candidate> expand(Candidate c) throws Exception {
        ArrayList<Candidate> out = new ArrayList<>();
        switch (c.kind) {
            case 18: {
                String[] page = Providers.firstPage("timstreams", "/api/watch/" + TimStreams.slug(c), TimStreams.HOSTS);
                JSONObject item = TimStreams.checkedItem(new JSONObject(page[1]), c, System.currentTimeMillis());
                JSONArray streams = item.optJSONArray("streams");
                for (int i = 0; streams != null && i < streams.length() && i < 32; i++) {
                    JSONObject child = streams.optJSONObject(i);
                    if (child == null || !TimStreams.publicItem(child) || !TimStreams.validMediaPage(child.optString("url")))
                        continue;
                    String name = Text.clean(child.optString("name"));
                    // The fragment is the selector Resolver reads back (TimStreams.SELECTOR).
                    Candidate s = copy(c, 3, c.url.replaceAll("#.*", "") + "#stream=" + i + "&name="
                            + URLEncoder.encode(name, "UTF-8"));
                    if (!c.channel) s.lang = Lang.of(name);
                    if (s.label.isEmpty()) s.label = name;
                    out.add(s);
                }
                break;
            }
            case 17: {
                HttpPage event = Http.page(c.url, null, 10000);
                String heading = Clearstream.text(event.body, Clearstream.HEADING);
                SimpleDateFormat parser = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("America/New_York"));
                parser.setLenient(false);
                long start = Clearstream.start(parser, Clearstream.text(event.body, Clearstream.PAGE_DATE),
                        Clearstream.text(event.body, Clearstream.PAGE_TIME));
                if (c.officialTeamA == null || !Text.key(heading).contains(c.officialTeamA)
                        || start != 0 && !Long.toString(start).equals(c.officialTeamB))
                    throw new IOException("Clearstream event changed or unavailable");
                LinkedHashSet<String> players = new LinkedHashSet<>();
                player(event.body, players);
                Matcher watch = Clearstream.WATCH.matcher(event.body);
                for (int n = 0; watch.find() && n < 8; n++) {
                    try {
                        player(Http.page(Http.resolve(event.url, watch.group(1)),
                                Collections.singletonMap("Referer", event.url), 8000).body, players);
                    } catch (IOException e) {
                        if (Thread.currentThread().isInterrupted()) throw e;
                    }
                }
                int n = 0;
                for (String url : players) {
                    Candidate s = copy(c, 7, url);
                    s.referer = event.url;
                    if (s.label.isEmpty()) s.label = "Stream " + ++n;
                    out.add(s);
                }
                break;
            }
            case 19: {
                String id = VipStreams.eventId(new URI(c.url));
                if (id == null) throw new IOException("Invalid VIPStreams event");
                long deadline = System.nanoTime() + 8_000_000_000L;
                JSONArray streams = new JSONArray(Http.page("https://vipstreams.pk/api/stream/live/" + id,
                        Collections.singletonMap("Referer", "https://vipstreams.pk/"), VipStreams.remaining(deadline)).body);
                for (int i = 0; i < streams.length() && i < 20; i++) {
                    JSONObject stream = streams.optJSONObject(i);
                    if (stream == null) continue;
                    String embed = stream.optString("embedUrl");
                    String player = VipStreams.canonical(embed);
                    if (player == null && VipStreams.embed(embed) != null) {
                        // The site's own embed names its player path.
                        Matcher primary = VipStreams.PRIMARY.matcher(Http.page(embed,
                                Collections.singletonMap("Referer", "https://vipstreams.pk/"),
                                VipStreams.remaining(deadline)).body);
                        if (primary.find()) player = "https://vipstreams.pk" + primary.group(1);
                    }
                    if (player == null) continue;
                    Candidate s = copy(c, 7, player);
                    s.referer = "https://vipstreams.pk/";
                    String language = stream.optString("language");
                    if (!language.isEmpty()) s.lang = Lang.of(language);
                    if (stream.has("hd")) s.hd = stream.optBoolean("hd");
                    s.label = (c.label.isEmpty() ? "Stream " + stream.optInt("streamNo", i + 1) : c.label
                            + " " + stream.optInt("streamNo", i + 1));
                    out.add(s);
                }
                break;
            }
            case 20: {
                HttpPage game = Http.page(c.url, c.referer == null ? null
                        : Collections.singletonMap("Referer", c.referer), 10000);
                Matcher frame = Providers.TVAPP_FRAME.matcher(game.body);
                String first = frame.find() ? frame.group(1) : null;
                Matcher base = Providers.TVAPP_EMBED.matcher(game.body);
                String embed = base.find() ? base.group(1) : first == null ? null : first.replaceAll("\\d+$", "");
                Matcher server = Providers.TVAPP_SERVER.matcher(game.body);
                while (embed != null && server.find()) {
                    Candidate s = copy(c, 7, embed + server.group(1));
                    s.referer = game.url;
                    String name = Text.clean(server.group(2));
                    if (!name.isEmpty()) s.label = name;
                    out.add(s);
                }
                if (out.isEmpty() && first != null) {
                    Candidate s = copy(c, 7, first);
                    s.referer = game.url;
                    out.add(s);
                }
                break;
            }
            default:
                out.add(c);
        }
        return out;
    }

    /** Clearstream's player frame in a page, when it is one of theirs. */
    public static void player(String html, LinkedHashSet<String> into) {
        Matcher frame = Clearstream.FRAME.matcher(html);
        while (frame.find()) {
            String src = frame.group(1).replace("&amp;", "&");
            if (Clearstream.PLAYER.matcher(src).matches()) into.add(src);
        }
    }

    /** A stream of the listed candidate: same identity, label, language and channel. */
    public static Candidate copy(Candidate from, int kind, String url) {
        Candidate s = new Candidate(kind, from.provider, url);
        s.referer = from.referer;
        s.label = from.label == null ? "" : from.label;
        s.lang = from.lang;
        s.channel = from.channel;
        s.channelName = from.channelName;
        s.hd = from.hd;
        s.agent = from.agent;
        s.viewers = from.viewers;
        s.heightHint = from.heightHint;
        s.officialTeamA = from.officialTeamA;
        s.officialTeamB = from.officialTeamB;
        return s;
    }
}
