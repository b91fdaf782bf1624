package app.dalnevia.sports;

import android.net.Uri;

import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kind 7: the playlist parser BreakWatch hands out. Each media playlist is read once for its
 * break cues (#EXT-X-CUE-OUT / -CUE-OUT-CONT / -CUE-IN and SCTE-35 #EXT-X-DATERANGE tags), then
 * the same bytes go to the HLS parser it wraps. {@code open} holds the breaks still running at the
 * playlist's live edge, {@code cued} every break the stream has announced.
 */
public final /* synthetic */ class Tube$$ExternalSyntheticLambda2 implements ParsingLoadable$Parser {
    public static final Pattern ID = BreakWatch.Cues.named("ID");
    public static final Pattern SECONDS = Pattern.compile("^#EXT-X-CUE-OUT:\\s*(?:DURATION=)?\"?([0-9.]+)", Pattern.CASE_INSENSITIVE);
    public static final Pattern SCTE = Pattern.compile("(?i)scte|splice|\\bad\\b|break");

    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ BreakWatch f$0;
    public final /* synthetic */ HlsPlaylistParser f$1;

    public /* synthetic */ Tube$$ExternalSyntheticLambda2(BreakWatch breakWatch, HlsPlaylistParser parser, int i) {
        this.$r8$classId = i;
        this.f$0 = breakWatch;
        this.f$1 = parser;
    }

    @Override
    public final Object parse(Uri uri, InputStream inputStream) throws IOException {
        switch (this.$r8$classId) {
            default: {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                for (int n; (n = inputStream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                byte[] data = bytes.toByteArray();
                String text = new String(data, StandardCharsets.UTF_8);
                // Only media playlists carry cues; a multivariant playlist changes nothing.
                if (text.contains("#EXTINF")) cues(this.f$0, text, System.currentTimeMillis());
                return this.f$1.parse(uri, new ByteArrayInputStream(data));
            }
        }
    }

    public static void cues(BreakWatch watch, String text, long now) {
        HashSet<String> open = new HashSet<>();
        HashSet<String> seen = new HashSet<>(watch.cued);
        synchronized (watch) {
            // Segment tags: the last CUE-OUT not followed by a CUE-IN is still running at the live
            // edge, unless its CUE-OUT-CONT says its time is up.
            String running = null;
            int outs = 0;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String upper = line.toUpperCase(java.util.Locale.US);
                if (upper.startsWith("#EXT-X-CUE-OUT-CONT")) {
                    String attributes = line.substring(line.indexOf(':') + 1);
                    double elapsed = number(BreakWatch.attribute(attributes, BreakWatch.Cues.ELAPSED));
                    double duration = number(BreakWatch.attribute(attributes, BreakWatch.Cues.DURATION));
                    if (running == null) running = "cue:" + (++outs);
                    if (BreakWatch.bounded(duration) && elapsed >= duration) running = null;
                } else if (upper.startsWith("#EXT-X-CUE-OUT")) {
                    running = "cue:" + (++outs);
                    Matcher seconds = SECONDS.matcher(line);
                    if (seconds.find() && !BreakWatch.bounded(number(seconds.group(1)))) running = null;
                    if (running != null) seen.add(running);
                } else if (upper.startsWith("#EXT-X-CUE-IN")) {
                    running = null;
                } else if (upper.startsWith("#EXT-X-DATERANGE:")) {
                    daterange(watch, line.substring(line.indexOf(':') + 1), now, seen);
                }
            }
            if (running != null) open.add(running);
            // Date ranges: open from their start until their end, their duration, or the SCTE35-IN
            // that closes them.
            for (Object entry : watch.dateRanges.entrySet()) {
                java.util.Map.Entry<String, long[]> range = (java.util.Map.Entry<String, long[]>) entry;
                long[] times = range.getValue();
                if (times[0] <= now && (times[1] < 0 || now < times[1])) open.add(range.getKey());
            }
            // Ranges long over are forgotten.
            watch.dateRanges.values().removeIf(times -> ((long[]) times)[1] >= 0 && now - ((long[]) times)[1] > 3_600_000L);
        }
        watch.open.retainAll(open);
        watch.open.addAll(open);
        watch.cued = Collections.unmodifiableSet(seen);
    }

    public static void daterange(BreakWatch watch, String attributes, long now, HashSet<String> seen) {
        String id = BreakWatch.attribute(attributes, ID);
        String kind = BreakWatch.attribute(attributes, BreakWatch.Cues.CLASS);
        boolean out = BreakWatch.attribute(attributes, BreakWatch.Cues.OUT) != null;
        boolean in = BreakWatch.attribute(attributes, BreakWatch.Cues.IN) != null;
        if (id == null || !out && !in && (kind == null || !SCTE.matcher(kind).find())) return;
        String key = "range:" + id;
        long[] times = (long[]) watch.dateRanges.get(key);
        long start = watch.date(BreakWatch.attribute(attributes, BreakWatch.Cues.START));
        if (times == null) {
            if (start < 0) return;
            times = new long[]{start, -1L};
            watch.dateRanges.put(key, times);
        }
        long end = watch.date(BreakWatch.attribute(attributes, BreakWatch.Cues.END));
        double duration = number(BreakWatch.attribute(attributes, BreakWatch.Cues.DURATION));
        if (end >= 0) times[1] = end;
        else if (BreakWatch.bounded(duration)) times[1] = times[0] + (long) (duration * 1000);
        // The SCTE35-IN of the same ID ends the break where its own range starts.
        if (in && !out) times[1] = start >= 0 ? start : now;
        seen.add(key);
    }

    public static double number(String value) {
        try {
            return value == null ? Double.NaN : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
