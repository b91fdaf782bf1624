package app.dalnevia.sports;

import androidx.media3.exoplayer.drm.FrameworkMediaDrm$$ExternalSyntheticLambda1;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The household sync server's client: one JSON POST per call, under the app's own server base.
 *  Built with kind 9 it also makes the HLS playlist parsers BreakWatch wraps. */
public final class SyncApi {

    public SyncApi(FrameworkMediaDrm$$ExternalSyntheticLambda1 unused) {
    }

    public SyncApi(int kind) {
    }

    /** Key/value pairs as a JSONObject; a null value is stored as JSON null. */
    public static JSONObject fields(Object... kv) {
        return Qr.of(kv);
    }

    /** Posts body to {@code <base>sync/<endpoint>} with the household token, if any, and returns the
     *  answer. A refusal ({@code {"error": why}} with a status of 400 or more) is thrown as
     *  Refused; anything else that goes wrong as an IOException. The next base is tried only when
     *  one can't be reached. */
    public JSONObject call(String endpoint, String auth, JSONObject body) throws IOException {
        IOException last = new IOException("no sync server");
        for (String base : Updater.addresses(App.context)) {
            try {
                return post(base + "sync/" + endpoint, auth, body);
            } catch (Refused refused) {
                throw refused;
            } catch (IOException unreachable) {
                last = unreachable;
            }
        }
        throw last;
    }

    public static JSONObject post(String url, String auth, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", "DalneviaSports/1.7.2");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(payload);
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : Http.read(new BufferedInputStream(in)).trim();
            JSONObject answer;
            try {
                answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("unreadable answer (" + status + ")", e);
            }
            if (status >= 400) {
                // Only an answer that names its reason is a refusal; a bare error status is a
                // failure to reach the sync server.
                if (!answer.has("error")) throw new IOException("HTTP " + status);
                throw new Refused(status, answer.optString("error"));
            }
            return answer;
        } finally {
            c.disconnect();
        }
    }

    /** Kind 9: a fresh HLS playlist parser. */
    public HlsPlaylistParser createPlaylistParser() {
        return new HlsPlaylistParser();
    }

    /** A refusal with a status code and the reason given. */
    public static final class Refused extends IOException {
      /**
       * The status code is kept as a field; the message is the given reason.
       */
      public final int status;
      public final String why;
      public Refused(int status, String why) { super(why); this.status = status; this.why = why; }
    }
}
