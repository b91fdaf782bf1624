package app.dalnevia.sports;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads TVApp's games page within a nanoTime budget and remembers, per listing root, the address
 * the page was finally served from, so later reads go there first (Providers.tvapp). The hints are
 * shared under the class lock.
 */
public abstract class TvAppListing {
    /** How long a remembered listing address is tried first. */
    public static final long TTL = 30 * 60 * 1000000000L;

    public static final HashMap<String, Hint> hints = new HashMap<>();

    public static final class Hint {
        public final String url;
        /** System.nanoTime() at which the hint lapses. */
        public final long expires;

        public Hint(String url, long expires) {
            this.url = url;
            this.expires = expires;
        }
    }

    /** The games page at url (after redirects); it must hold at least one game. */
    public static HttpPage listing(long deadlineNanos, String url) throws IOException {
        long left = (deadlineNanos - System.nanoTime()) / 1000000L;
        if (left <= 0) throw new IOException("TVApp listing took too long");
        HttpPage page = Http.page(url, null, (int) Math.min(12000L, left));
        if (!Providers.TVAPP_GAME.matcher(page.body).find()) {
            throw new IOException("No TVApp games at " + page.url);
        }
        return page;
    }

    public static void remember(String root, HttpPage page) {
        synchronized (TvAppListing.class) {
            hints.put(root, new Hint(page.url, System.nanoTime() + TTL));
        }
    }
}
