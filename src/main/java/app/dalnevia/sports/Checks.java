/*
 * Runs connection diagnostics for one run and gathers their numbers into a shared JSON object. The
 * constructor builds the step list in ORDER order: base is always kept and the other steps only
 * when requested. run_ hands the object to ChecksRunnable. The network step times name lookup, TCP
 * connect, TLS handshake and first byte for each host, marks the certificate issuer as a public
 * authority or a filter, then times small requests and a sliced ranged download. ask and tell
 * exchange messages with the page through the host bridge, and every JSON write goes through put,
 * which locks the target object.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

// Link checks run as a series of steps whose results are collected as JSON.
public final class Checks {
    // the order steps run in; base always runs
    public static final String[] ORDER = {"base", "speed", "machine", "script", "network", "app"};
    // words that mark a background task
    public static final String[] BUSY_WORDS = {"bg_non_interactive", "background"};

    public final Context appContext;
    public final MainActivity.ClipBoard host;
    /**
     * Run number echoed in every step message sent by tell, so the page can match messages to this
     * run.
     */
    public final int run;
    /**
     * Filled once by the constructor; entries keep ORDER's sequence whatever order they were
     * requested in.
     */
    public final ArrayList<String> steps = new ArrayList<>();

    // collected results of this run
    public final JSONObject results = new JSONObject();
    /**
     * Taken from the uptime clock, so wall-clock changes do not shift it.
     */
    public final long started = SystemClock.uptimeMillis();

    // state of the question currently put to the page
    public volatile CountDownLatch answered;
    /**
     * Set by whoever answers the current question; ask clears it before asking and treats it still
     * being null as a timeout.
     */
    public volatile JSONObject answer;
    public volatile String asking;
    /**
     * Polled by the loops in network, which end early once it is set.
     */
    public volatile boolean stopped;
    public volatile FutureTask<?> running;

    /**
     * A null steps array leaves only base, and requested names that are not in ORDER are ignored.
     */
    public Checks(Context ctx, MainActivity.ClipBoard host, int run, JSONArray steps) {
        appContext = ctx;
        this.host = host;
        this.run = run;
        // base always runs, the others only when asked for
        ArrayList<String> want = new ArrayList<>();
        for (int i = 0; steps != null && i < steps.length(); i++) want.add(steps.optString(i));
        // For example, a request of ["app","speed","bogus","speed"] yields base, speed, app:
        // duplicates and unknown names drop out.
        for (String step : ORDER)
            if (step.equals("base") || want.contains(step)) this.steps.add(step);
    }

    // simple class name of the error, unwrapping an ExecutionException
    public static String kind(Throwable t) {
        // lookUp wraps lookup failures in ExecutionException, so an unwrapped UnknownHostException
        // is reported by its own name.
        if (t instanceof ExecutionException && t.getCause() != null) t = t.getCause();
        return t == null ? "unknown" : t.getClass().getSimpleName();
    }

    // name lookup on its own daemon thread, bounded by the budget
    public static InetAddress lookUp(long budget, String host) throws InterruptedException,
            ExecutionException, TimeoutException {
        // InetAddress.getByName takes no timeout, so it runs inside a FutureTask on a separate
        // thread and the caller waits only for the budget.
        FutureTask<InetAddress> dns = new FutureTask<>(() -> InetAddress.getByName(host));
        Thread dnsThread = new Thread(dns, "dalnevia-check-name");
        // A daemon thread does not keep the process alive if the lookup is still blocked when the
        // caller has given up.
        dnsThread.setDaemon(true);
        dnsThread.start();
        // Throws TimeoutException once the budget passes; the lookup thread itself carries on.
        return dns.get(budget, TimeUnit.MILLISECONDS);
    }

    /* copies only numbers and booleans under short alphanumeric keys, recursing
    into nested objects */
    public static JSONObject numbers(JSONObject raw) {
        JSONObject out = new JSONObject();
        // A null input yields an empty object, because the iterator stays null and the loop never
        // runs.
        for (Iterator<String> it = raw == null ? null : raw.keys(); it != null
                && it.hasNext(); ) {
            String key = it.next();
            // Keys must be 1 to 24 ASCII letters or digits, so a key like "sub-key" is dropped
            // along with its value.
            if (!WORD.matcher(key).matches()) continue;
            Object val = raw.opt(key);
            // Strings, arrays and nulls are dropped. For example,
            // {"rtt":12,"name":"x","inner":{"a":true}} becomes {"rtt":12,"inner":{"a":true}}.
            if (val instanceof Number || val instanceof Boolean) put(out, key, val);
            else if (val instanceof JSONObject) put(out, key, numbers((JSONObject) val));
        }
        return out;
    }

    // builds an object from key/value pairs
    public static JSONObject of(Object... pairs) {
        JSONObject o = new JSONObject();
        // Pairs are read two at a time, so a trailing odd element is ignored: of("a",1,"b") gives
        // {"a":1}. Every key must be a String.
        for (int i = 0; i + 1 < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    /* synchronized put that stores null as JSONObject.NULL and ignores errors */
    public static void put(JSONObject o, String key, Object val) {
        // Locks the object itself, the same lock network takes when it appends to the hosts array
        // inside r, so writes from several threads do not interleave.
        synchronized (o) {
            // Storing JSONObject.NULL keeps the key present. Values JSONObject refuses, such as
            // NaN, are silently skipped.
            try { o.put(key, val == null ? JSONObject.NULL : val); } catch (Exception ignored) {}
        }
    }

    // most slices that can count as ramp-up
    static final int RAMP_SLICES = 8;

    // index of the first slice that grew less than 25% over the one before
    public static int readRampEnd(ArrayList<Double> kbps) {
        // Starts at index 2, so the first two slices always count as ramp-up. For example,
        // [100,200,260,270]: 260 is not under 250, but 270 is under 325, so the ramp ends at 3.
        for (int i = 2; i < Math.min(kbps.size(), RAMP_SLICES); i++)
            if (kbps.get(i) < kbps.get(i - 1) * 1.25) return i;
        // With no slowing within the first eight slices, every slice up to the cap counts as
        // ramp-up; an empty list gives 0.
        return Math.min(kbps.size(), RAMP_SLICES);
    }

    /* steady once the ramp-up is left out */
    public static boolean readSettled(ArrayList<Double> kbps) {
        // A subList view starting at the ramp end; with a ramp end of 3 and 8 slices, the last 5
        // are tested.
        return readSteady(kbps.subList(readRampEnd(kbps), kbps.size()));
    }

    // the last four slices are all within 10% of their mean
    public static boolean readSteady(java.util.List<Double> rate) {
        // Fewer than four slices can never count as steady.
        if (rate.size() < 4) return false;
        java.util.List<Double> tail = rate.subList(rate.size() - 4, rate.size());
        double sum = 0;
        for (double v : tail) sum += v;
        double avg = sum / 4;
        // An all-zero tail has a mean of 0 and counts as not steady.
        if (avg <= 0) return false;
        // For example, [100,105,95,100] has a mean of 100 and every value lies within 10 of it, so
        // the result is true; a 112 in the tail would fail.
        for (double v : tail) if (Math.abs(v - avg) > 0.1 * avg) return false;
        return true;
    }

    /* issuers of public certificate authorities; any other issuer points at
    something inspecting the connection */
    public static final Pattern PUBLIC_CA = Pattern.compile("(?i)"
            + "(?:the )?(let's encrypt|internet security research group|google trust services"
            + "|digicert|sectigo|comodo|usertrust|amazon|cloudflare|globalsign|godaddy"
            + "|go daddy|starfield|zerossl|entrust|identrust|microsoft|apple|ssl\\.com"
            + "|ssl corporation|certum|unizeto|asseco|baltimore|trustasia)"
            + "(?:[ ,.-]+(?:inc|llc|ltd|limited|corp|corporation|co|nv-sa|s\\.a|sa|com|ca"
            + "|technologies|trust|services|network))*[ ,.]*");
    /**
     * Found anywhere in the issuer name as whole words, and used only to label an issuer that is
     * not a public authority.
     */
    public static final Pattern FILTER = Pattern.compile("(?i)\\b(?:fortinet|fortigate"
            + "|zscaler|netskope|cisco|umbrella|sophos|bitdefender|kaspersky|avast|avg|eset"
            + "|norton|mcafee|trend micro|blue ?coat|palo alto|barracuda|websense|forcepoint"
            + "|untangle|pfsense|opnsense|circle|securly|lightspeed|smoothwall|netgear|tp-link"
            + "|eero|gryphon)\\b");
    /* handshake errors that suggest the port answered without TLS */
    public static final Pattern NOT_TLS = Pattern.compile(
            "(?i)parse|packet|wrong version|plaintext|http request|unrecognized ssl");
    /**
     * Captures O= or CN= attributes at the start or after a comma; the value runs to the next
     * comma not escaped by a backslash, and escaped pairs are kept.
     */
    public static final Pattern NAME_PART =
            Pattern.compile("(?:^|,)\\s*(O|CN)=((?:\\\\.|[^,])*)");
    /**
     * Also used by numbers to filter keys.
     */
    public static final Pattern WORD = Pattern.compile("[A-Za-z0-9]{1,24}");

    // takes the issuer's O (or else CN) and marks it as a public CA or a filter
    public static void signedBy(String dn, JSONObject r) {
        // Empty defaults mean a name with neither attribute ends up as "unknown".
        String org = "", cn = "";
        Matcher m = NAME_PART.matcher(dn);
        // Later matches overwrite earlier ones, so the last O and the last CN in the name are
        // kept.
        while (m.find()) {
            if (m.group(1).equals("O")) org = m.group(2);
            else cn = m.group(2);
        }
        // O is preferred, with CN as the fallback, and escape backslashes are removed before
        // matching.
        String who = (org.isEmpty() ? cn : org).replace("\\", "");
        Matcher pub = PUBLIC_CA.matcher(who);
        Matcher box = FILTER.matcher(who);
        // matches() needs the whole name to be an authority name plus optional company suffixes.
        boolean realCa = pub.matches();
        // filter is true for any issuer that is not a public authority, even when FILTER finds no
        // known name. For example, "CN=Inspect Root,O=Home Box" gives filter true and issuer
        // "unknown".
        put(r, "filter", !realCa);
        put(r, "issuer", realCa ? pub.group(1) : box.find() ? box.group() : "unknown");
    }

    /* asks the page a question and waits up to ms for the answer */
    public final JSONObject ask(long ms, String what) throws InterruptedException, TimeoutException {
        // Cleared before the new latch exists, so an answer left over from an earlier question
        // cannot satisfy this one.
        answer = null;
        // Awaiting a local copy keeps this call tied to its own latch even if another ask replaces
        // the field.
        CountDownLatch latch = answered = new CountDownLatch(1);
        asking = what;
        tell(what, "page", 0);
        try {
            // The return value is ignored; the outcome is decided only by whether answer was
            // filled in.
            latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt that arrives after the answer is set still counts as success.
            if (answer == null) throw e;
        }
        asking = null;
        if (answer == null) throw new TimeoutException();
        return answer;
    }

    /* per host: lookup, connect, TLS handshake and first byte of a HEAD request;
    then round trips of small requests and a timed download */
    public final void network(JSONObject r) {
        JSONArray hosts = new JSONArray();
        put(r, "hosts", hosts);
        // One 6-second budget covers every host in the lookup/connect/TLS phase.
        long end = SystemClock.uptimeMillis() + 6000;
        // Counts own hosts before the two public hosts are appended, so the first own entries can
        // be marked "own".
        int own = host.ours().size();
        ArrayList<String> list = host.ours();
        list.add("site.api.espn.com");
        list.add("connectivitycheck.gstatic.com");
        String[] all = list.toArray(new String[0]);
        int i = 0, first = 0;
        for (String entry : all) {
            long left = end - SystemClock.uptimeMillis();
            // Less than 300 ms left is treated as too short to test another host.
            if (stopped || left < 300) break;
            // Each host gets at most 2500 ms; with 1800 ms left, every stage of that host is
            // limited to 1800 ms.
            long budget = Math.min(left, 2500);
            long t;
            String at = "name";
            String h;
            int port;
            int colon = entry.indexOf(':');
            h = colon < 0 ? entry : entry.substring(0, colon);
            // Entries are host or host:port; without a colon the port is 443, so "a.example:8443"
            // uses 8443.
            port = colon < 0 ? 443 : Integer.parseInt(entry.substring(colon + 1));
            JSONObject s = of("host", h);
            try (Socket sock = new Socket()) {
                t = System.nanoTime();
                InetAddress a = lookUp(budget, h);
                s.put("name", (System.nanoTime() - t) / 1_000_000);
                // at names the stage in progress, so a failure is recorded against the stage that
                // threw.
                at = "connect";
                t = System.nanoTime();
                sock.connect(new InetSocketAddress(a, port), (int) budget);
                s.put("connect", (System.nanoTime() - t) / 1_000_000);
                // The read timeout also bounds the TLS handshake and the HEAD response on the
                // layered socket.
                sock.setSoTimeout((int) budget);
                at = "tls";
                // Layers TLS over the already connected socket, so connect and handshake are timed
                // apart; autoClose true closes the plain socket along with it.
                SSLSocket tls = (SSLSocket)
                        ((SSLSocketFactory) SSLSocketFactory.getDefault())
                                .createSocket(sock, h, port, true);
                SSLParameters p = tls.getSSLParameters();
                // The server name is set explicitly so the server can pick the certificate for
                // this host.
                p.setServerNames(java.util.Collections.singletonList(
                        new javax.net.ssl.SNIHostName(h)));
                tls.setSSLParameters(p);
                try (tls) {
                    t = System.nanoTime();
                    tls.startHandshake();
                    s.put("tls", (System.nanoTime() - t) / 1_000_000);
                    // Only the leaf certificate's issuer is classified.
                    Certificate[] chain = tls.getSession().getPeerCertificates();
                    if (chain.length > 0 && chain[0] instanceof X509Certificate)
                        signedBy(((X509Certificate) chain[0]).getIssuerX500Principal()
                                .getName(), s);
                    at = "answer";
                    /* time to the first byte of the answer to a HEAD request */
                    t = System.nanoTime();
                    OutputStream out = tls.getOutputStream();
                    out.write(("HEAD / HTTP/1.1\r\nHost: " + h
                            + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    InputStream in = tls.getInputStream();
                    // "HTTP/1.1 200" is exactly 12 ASCII bytes, so 12 bytes cover the version and
                    // the status code.
                    byte[] first12 = new byte[12];
                    int got = 0;
                    while (got < 12) {
                        int n = in.read(first12, got, 12 - got);
                        if (n <= 0) break;
                        // firstByte is taken at the first read that returns data, not after all 12
                        // bytes.
                        if (got == 0) s.put("firstByte", (System.nanoTime() - t) / 1_000_000);
                        got += n;
                    }
                    // status code from the status line
                    String status = new String(first12, 0, got, StandardCharsets.US_ASCII);
                    // A short or non-HTTP reply records no status; substring(9) of "HTTP/1.1 200"
                    // gives "200".
                    if (status.startsWith("HTTP/") && got == 12)
                        s.put("status", Integer.parseInt(status.substring(9).trim()));
                }
            } catch (Exception e) {
                put(s, "failed", at);
                put(s, "why", kind(e));
                if (at.equals("tls")) {
                    // String.valueOf turns a null message into "null", so the match never throws.
                    if (NOT_TLS.matcher(String.valueOf(e.getMessage())).find())
                        put(s, "notTls", true);
                    /* a second handshake only to read who signed the certificate;
                    the trust manager records the issuer and then rejects it */
                    String[] forged = new String[1];
                    X509TrustManager look = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] c, String a)
                                throws CertificateException {
                            throw new CertificateException();
                        }
                        public void checkServerTrusted(X509Certificate[] c, String a)
                                throws CertificateException {
                            // Records the leaf certificate's issuer and then rejects it, so this
                            // handshake always fails and the connection carries no request.
                            forged[0] = c[0].getIssuerX500Principal().getName();
                            throw new CertificateException();
                        }
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    };
                    // A fresh lookup and connection, because the failed handshake left the first
                    // socket unusable.
                    try (Socket sock = new Socket()) {
                        sock.connect(new InetSocketAddress(lookUp(budget, h), port),
                                (int) budget);
                        sock.setSoTimeout((int) budget);
                        SSLContext ctx = SSLContext.getInstance("TLS");
                        // No key managers and the default random source; only the recording trust
                        // manager is installed.
                        ctx.init(null, new javax.net.ssl.TrustManager[] {look}, null);
                        SSLSocket tls = (SSLSocket)
                                ctx.getSocketFactory().createSocket(sock, h, port, true);
                        SSLParameters p = tls.getSSLParameters();
                        p.setServerNames(java.util.Collections.singletonList(
                                new javax.net.ssl.SNIHostName(h)));
                        tls.setSSLParameters(p);
                        tls.startHandshake();
                    } catch (Exception ignored) {}
                    // Even a host whose normal handshake failed gets filter and issuer entries
                    // once the issuer was recorded.
                    if (forged[0] != null) signedBy(forged[0], s);
                }
            }
            // after a failure, stop when stopped or when a shortened budget timed out
            if (s.has("failed") && (stopped || budget < 2500
                    && s.optString("why").endsWith("TimeoutException")))
                break;
            if (i++ < own) put(s, "own", true);
            // Locks r, the same lock put takes, because hosts lives inside r.
            synchronized (r) { hosts.put(s); }
            // If no host reached a first byte, the timing stages below are skipped.
            if (s.has("firstByte")) first++;
        }
        if (first == 0 || stopped) return;
        final int ITER = 10;
        final int BYTES = 1024;
        int[] ms = new int[ITER];
        long deadline = SystemClock.uptimeMillis() + 3000;
        byte[] scratch = new byte[BYTES];
        int n = 0, failed = 0;
        // round trips of small requests to our own host
        for (i = 0; i < ITER && !stopped && SystemClock.uptimeMillis() < deadline; i++) {
            long t = System.nanoTime();
            try {
                ArrayList<String> roots = Updater.addresses((MainActivity) host.activity);
                // Uses the second root when there are at least two, else the first.
                String root = roots.get(Math.min(1, roots.size() - 1));
                HttpURLConnection micro = (HttpURLConnection)
                        new URL(root + "control.serial").openConnection();
                micro.setConnectTimeout(2000);
                micro.setReadTimeout(2000);
                try (InputStream rtt = micro.getInputStream()) {
                    // The body is drained so each time covers the whole response.
                    while (rtt.read(scratch) > 0) {}
                }
                // Only successes are stored, so the first n slots are the filled ones.
                ms[n++] = (int) ((System.nanoTime() - t) / 1_000_000);
            } catch (IOException ignored) { failed++; }
        }
        Arrays.sort(ms, 0, n);
        // ms[n/2] is the upper middle for even n: sorted [20,30,40,90] gives a median of 40.
        put(r, "small", of("n", n, "failed", failed,
                "median", n == 0 ? 0 : ms[n / 2],
                "best", n == 0 ? 0 : ms[0],
                "worst", n == 0 ? 0 : ms[n - 1]));
        /* no download on a metered network */
        boolean paid;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A metered network skips the download; if the manager is missing or the call throws,
            // the network is treated as unmetered.
            paid = cm != null && cm.isActiveNetworkMetered();
        } catch (RuntimeException ignored) { paid = false; }
        if (paid) {
            put(r, "noRead", true);
            return;
        }
        // Caps the download at 64 MiB, 67,108,864 bytes.
        final int PRIME = 64 << 20;
        if (stopped) return;
        deadline = SystemClock.uptimeMillis() + 6000;
        /* timed ranged download of the app package from our own host, measured in
        250 ms slices until it settles, runs out of time or reaches the size cap */
        ArrayList<Double> kbps = new ArrayList<>();
        final int SLICE_MS = 250;
        byte[] drain = new byte[1 << 16];
        // bytes is the total read; elapsed and lastBytes leave out each connection's first read;
        // bodyNs and eBytes build up the current slice.
        long bytes = 0, lastBytes = 0, bodyNs = 0, elapsed = 0, eBytes = 0;
        while (bytes < PRIME && SystemClock.uptimeMillis() < deadline && !stopped) {
            HttpURLConnection file = null;
            try {
                // Checked before reconnecting, so a settled rate opens no further connection.
                if (readSettled(kbps)) break;
                ArrayList<String> roots2 = Updater.addresses((MainActivity) host.activity);
                String url = roots2.get(Math.min(1, roots2.size() - 1)) + "DalneviaSports.apk";
                file = (HttpURLConnection) new URL(url).openConnection();
                file.setConnectTimeout(2000);
                file.setReadTimeout(2000);
                // The range always starts at 0 but shrinks by what was already read; after 10 MiB
                // it ends at byte 56,623,103.
                file.setRequestProperty("Range",
                        "bytes=0-" + (PRIME - 1 - bytes));
                // identity, so compression doesn't skew the rate
                file.setRequestProperty("Accept-Encoding", "identity");
                try (InputStream in = file.getInputStream()) {
                    long last = 0;
                    while (bytes < PRIME && SystemClock.uptimeMillis() < deadline && !stopped) {
                        int n2 = in.read(drain);
                        if (n2 <= 0) break;
                        long now = System.nanoTime();
                        // The first read of each connection only sets last, so connection setup
                        // and header wait stay out of the rate.
                        if (last != 0) {
                            elapsed += now - last;
                            lastBytes += n2;
                            eBytes += n2;
                            bodyNs += now - last;
                            if (bodyNs >= SLICE_MS * 1_000_000L) {
                                // Bytes times 8e6 over nanoseconds gives kbit/s: 250,000 bytes in
                                // 250 ms gives 8000.
                                kbps.add(eBytes * 8e6 / bodyNs);
                                if (readSettled(kbps)) break;
                                // Both accumulators reset together, so each slice stands alone.
                                bodyNs = eBytes = 0;
                            }
                        }
                        last = now;
                        bytes += n2;
                    }
                } finally { if (bytes >= PRIME
                        || SystemClock.uptimeMillis() >= deadline || readSettled(kbps))
                    file.disconnect(); }
            } catch (IOException e) {
                // Four or more slices are enough for a rate, so a timeout then is recorded as a
                // pause rather than a failure.
                if (e instanceof SocketTimeoutException && kbps.size() >= 4) {
                    /* a timeout after enough slices still leaves a usable rate */
                    put(r, "bigPaused", true);
                    break;
                }
                put(r, "bigFailed", kind(e));
                break;
            }
        }
        // Any measured time counts as at least 1 ms, which keeps the division below from using
        // zero.
        long ms2 = elapsed == 0 ? 0 : Math.max(1, elapsed / 1_000_000);
        // Bits per millisecond equal kbit/s: 3,000,000 bytes over 3000 ms gives 8000.
        long whole = ms2 == 0 ? 0 : lastBytes * 8 / ms2;
        /* median of the slices after the ramp-up, else the average rate */
        List<Double> ride = kbps.subList(readRampEnd(kbps), kbps.size());
        long read;
        // With fewer than two slices after the ramp-up, the overall average is used.
        if (ride.size() < 2) read = whole;
        else {
            ArrayList<Double> s = new ArrayList<>(ride);
            Collections.sort(s);
            int n2 = s.size();
            // An even count averages the two middle values: [7000,8000,9000,12000] gives 8500.
            double mid = n2 % 2 == 1 ? s.get(n2 / 2)
                    : (s.get(n2 / 2 - 1) + s.get(n2 / 2)) / 2.0;
            read = Math.round(mid);
        }
        // rampMs counts the ramp-up slices at 250 ms each, so three slices give 750.
        put(r, "big", of("bytes", bytes, "ms", ms2, "kbps", read, "avgKbps", whole,
                "rampMs", (kbps.size() - ride.size()) * (long) SLICE_MS,
                "steady", readSteady(ride), "slices", kbps.size()));
    }

    // the whole run: each step in turn, then the findings (ChecksRunnable case 0)
    public final void run_() {
        new ChecksRunnable(0, this).run();
    }

    public final void tell(String step, String state, long ms) {
        // Sent to the page as a "checkStep" event carrying the run number, step, state and
        // milliseconds.
        host.bridge.emit(of("run", run, "step", step, "state", state, "ms", ms), "checkStep");
    }

    /* Wi-Fi band, link speeds, standard and, if none is recorded yet, signal strength */
    public final void wifi(JSONObject r, android.net.NetworkCapabilities nc) {
        try {
            // From API 31 the capabilities may carry the WifiInfo; otherwise WifiManager is asked.
            android.net.wifi.WifiInfo info = Build.VERSION.SDK_INT >= 31
                    && nc.getTransportInfo() instanceof android.net.wifi.WifiInfo
                    ? (android.net.wifi.WifiInfo) nc.getTransportInfo() : null;
            if (info == null) {
                android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                        appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) info = wm.getConnectionInfo();   // fallback when the capabilities carry no WifiInfo
            }
            // Without Wi-Fi info nothing is recorded.
            if (info == null) return;
            int mhz = info.getFrequency();
            if (mhz > 0) {
                put(r, "wifiMhz", mhz);
                // For example, 2412 MHz gives "2.4", 5180 gives "5", 5955 gives "6", and anything
                // from 7200 up gives "60".
                put(r, "wifiBand", mhz < 3000 ? "2.4" : mhz < 5925 ? "5"
                        : mhz < 7200 ? "6" : "60");
            }
            // Zero or negative speeds are taken as not reported and skipped.
            if (info.getLinkSpeed() > 0) put(r, "wifiLinkMbps", info.getLinkSpeed());
            // Separate receive and transmit speeds need API 29, and the standard needs API 30.
            if (Build.VERSION.SDK_INT >= 29) {
                if (info.getRxLinkSpeedMbps() > 0) put(r, "wifiRxMbps", info.getRxLinkSpeedMbps());
                if (info.getTxLinkSpeedMbps() > 0) put(r, "wifiTxMbps", info.getTxLinkSpeedMbps());
            }
            if (Build.VERSION.SDK_INT >= 30 && info.getWifiStandard() > 0)
                put(r, "wifiStandard", info.getWifiStandard());   // 6 is 802.11ax
            /* only when no signal was recorded already */
            if (!r.has("signal") && info.getRssi() < 0 && info.getRssi() > -127)
                put(r, "signal", info.getRssi());
        } catch (RuntimeException ignored) {}
    }


}
