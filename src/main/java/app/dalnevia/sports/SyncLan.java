/*
 * Runs a small request server advertised over DNS-SD and discovers other devices offering the same
 * service type. It also carries out a pairing handshake in either role. As the asker, askOn calls
 * open, then reveal, then polls state once a second until it gives or takes a sealed link. As the
 * confirmer, route answers those same actions against one current session held in session, state,
 * pair and box; route and tooMany are synchronized on the instance. Each wire call is bounded to
 * four seconds and a size cap. start must run before anything is found, and stop tears down the
 * server, registration, discovery and every found-device table.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Links two devices on the home network, confirmed by a number both screens show. */
public final class SyncLan {
    /**
     * Used both to advertise and to search, so only devices offering this exact type are found.
     */
    private static final String TYPE = "_elixrlink._tcp.";
    /** Largest answer read back from another device. */
    private static final int CAP = 16 * 1024;
    /** How long the asker waits for the other device to settle. */
    static final long TIMEOUT = 90000;

    public final Context app;
    /**
     * Supplies this device's lanId, name, form, linked and tag, and takes posted tasks, thread
     * calls and screen events.
     */
    public final Sync host;

    /**
     * Non-null while running: start returns early when it is set, and found services are ignored
     * once stop clears it.
     */
    public ServerSocket server;
    public NsdManager nsd;
    public SyncLan.Registered registration;
    public SyncLan.Discovery discovery;
    /**
     * Found services waiting for resolveNext; resolving is true while one is in hand.
     */
    public final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    public boolean resolving;
    /** Devices found nearby, by id. */
    public final ConcurrentHashMap<String, SyncLan.Peer> nearby = new ConcurrentHashMap<>();
    /**
     * Peers by advertised service name, used to skip services already known and to drop a peer
     * when its service is lost.
     */
    public final LinkedHashMap<String, SyncLan.Peer> byService = new LinkedHashMap<>();

    /** Recent open requests, so one sender can't knock too often. */
    public final ArrayDeque<SyncLan.Knock> opens = new ArrayDeque<>();

    // Ours, when dialling someone; theirs, when someone dialled us.
    public volatile boolean asking, cancelled;
    public volatile String askingSession = "";
    /**
     * The confirmer's one current session. state becomes open on open, waiting on reveal and
     * joining on give, and ends at joined, no or failed; route also reads deciding and yes. An
     * empty session means none has been opened.
     */
    public String session = "", state = "", box, peerName = "";
    public SyncPair pair;
    public int sessions;
    /**
     * When the current session opened, in now() milliseconds; busy measures from it.
     */
    public long startedAt;

    /** Whether the person has confirmed the number; the asker hands nothing over before. */
    public volatile boolean sure;

    public SyncLan(Context app, Sync host) {
        this.app = app;
        this.host = host;
    }

    /**
     * Milliseconds from the monotonic nanoTime clock, so deadlines and knock ages ignore
     * wall-clock changes; values only mean something compared with each other.
     */
    public static long now() { return System.nanoTime() / 1_000_000; }

    /** Whether this sender has knocked too often, or everyone too often, in the last minute. */
    public final synchronized boolean tooMany(String fromBoth) {
        // Knocks are queued in time order, so dropping from the front until one is newer than a
        // minute removes every stale one.
        long cutoff = now() - 60_000;
        while (!opens.isEmpty() && opens.peek().at < cutoff) opens.poll();
        int theirs = 0;
        for (SyncLan.Knock k : opens) if (k.from.equals(fromBoth)) theirs++;
        // For example, a sender with three knocks in the past minute is refused on its fourth, and
        // anyone is refused once twelve are queued; refused knocks are not recorded.
        if (theirs >= 3 || opens.size() >= 12) return true;
        opens.add(new SyncLan.Knock(fromBoth));
        return false;
    }

    /**
     * Answers one request by action name on the confirmer side. Any exception, including a missing
     * field, comes back as error unreadable instead of escaping.
     */
    public final synchronized JSONObject route(String action, JSONObject body) {
        try {
            if (body == null) body = new JSONObject();
            // hello needs no session.
            if (action.equals("hello")) return SyncApi.fields(
                    "id", host.lanId, "name", host.name, "form", host.form,
                    "linked", host.linked, "tag", host.tag);
            if (action.equals("open")) {
                // A second open is refused while a recent one is still under way; see busy.
                if (busy()) return SyncApi.fields("error", "busy");
                String commit = body.getString("commit");
                // Exactly 64 lowercase hex characters, checked before any session field changes.
                if (!commit.matches("[a-f0-9]{64}")) return SyncApi.fields("error", "unreadable");
                pair = new SyncPair(false);
                pair.theirCommit = Qr.unhex(commit);
                // The counter and the clock make each new name differ from the last; a new open
                // makes the old name stop matching.
                session = "s" + (++sessions) + Long.toHexString(System.nanoTime());
                state = "open";
                box = null;
                startedAt = now();
                String n = body.optString("name");
                peerName = n.length() > 30 ? n.substring(0, 30) : n;
                return SyncApi.fields("session", session,
                        "commit", Qr.hex((byte[]) pair.commit), "linked", host.linked);
            }
            // Every other action needs the current session. The isEmpty test stops a body with no
            // session from matching while session is still empty.
            if (!body.optString("session").equals(session) || session.isEmpty()) {
                return SyncApi.fields("error", "unknown");
            }
            switch (action) {
                case "reveal": {
                    // Keys are swapped only once, right after opening.
                    if (!state.equals("open"))
                        return SyncApi.fields("error", "unknown");
                    // Their key goes into the pair first, so the number is shown here before our
                    // own key is sent back.
                    pair.revealed(body.getString("key"), body.getString("nonce"));
                    state = "waiting";
                    say(session, "confirmer", "number", peerName, pair.number(), null);
                    return SyncApi.fields("key", Base64.encodeToString((byte[]) pair.mine, Base64.NO_WRAP),
                            "nonce", Qr.hex((byte[]) pair.nonce));
                }
                case "state": {
                    JSONObject o = SyncApi.fields("state",
                            (state.equals("deciding") || state.equals("open")) ? "waiting" : state);
                    // A stored box rides along with each state answer; askOn opens it once the
                    // state is yes.
                    if (box != null) o.put("box", box);
                    return o;
                }
                case "give": {
                    // Taken only after this side said yes, and only once.
                    if (!state.equals("yes") || box != null)
                        return SyncApi.fields("error", "unknown");
                    // Copied into locals so the posted task gets this request's session even if a
                    // later open replaces the field.
                    String s = session;
                    SyncPair p = pair;
                    String sealed = body.getString("box");
                    String plain = new String(Qr.open((byte[]) p.box,
                            Base64.decode(sealed, Base64.NO_WRAP), "dalnevia-link"),
                            StandardCharsets.UTF_8);
                    // Set before posting, so a repeated give is refused at once.
                    state = "joining";
                    host.post(new Ui$$ExternalSyntheticLambda1(this, plain, s, 14));
                    return SyncApi.fields("ok", true);
                }
                case "joined":
                    // The other side has taken the link in.
                    state = "joined";
                    // The screen hears done only after the asker reports it has taken the link in.
                    say(session, "confirmer", "done", peerName, null, null);
                    return SyncApi.fields("ok", true);
                case "cancel":
                    // Tell the screen, unless the link was already made.
                    if (!state.equals("joined"))
                        say(session, "confirmer", "failed", peerName, null,
                                "The other device stopped.");
                    // Any cancel ends the session: state no frees busy at once, and pair is
                    // dropped.
                    state = "no";
                    pair = null;
                    return SyncApi.fields("ok", true);
                default: return SyncApi.fields("error", "unknown");
            }
        } catch (Exception e) {
            return SyncApi.fields("error", "unreadable");
        }
    }

    /** Whether another opening is already in hand and must finish first. */
    public final boolean busy() {
        // No session, a declined one or a finished one never blocks; failed and every other state
        // block until they age out.
        if (state.isEmpty() || state.equals("no") || state.equals("joined")) return false;
        // For example, an open with no reveal still blocks after 5 seconds but not after 9; past
        // reveal the window is two minutes.
        long limit = state.equals("open") ? 8_000 : 120_000;
        return now() - startedAt < limit;
    }

    public final void fail(String s) {
        synchronized (this) {
            // Only the current session is marked failed, so a late failure from an older session
            // cannot end a newer one; the screen is told either way.
            if (s.equals(session)) state = "failed";
        }
        say(s, "confirmer", "failed", peerName, null, "It didn't work.");
    }

    /** Tells the screen how a pairing stands. */
    public final void say(String tab, String role, String step, String name, String number, String why) {
        // number and why are added only when given.
        JSONObject o = SyncApi.fields("session", tab, "role", role, "state", step, "name", name);
        try {
            if (number != null) o.put("number", number);
            if (why != null) o.put("why", why);
        } catch (JSONException ignored) {}
        host.event("syncPair", o);
    }

    public static void quietly(SyncLan.Peer them, String gone) {
        // An empty session means open never succeeded, so there is nothing to cancel.
        if (gone.isEmpty()) return;
        // Runs on failure and cancel paths, so its own exceptions are swallowed.
        try { talk(them, "cancel", SyncApi.fields("session", gone)); }
        catch (Exception ignored) {}
    }

    /** Asks another device on the home network to link. Both sides work out the same number
     *  without sending it; once the other side says yes and the person here is sure, the
     *  link is sealed and handed over. */
    public final void askOn(String tab, SyncLan.Peer them, String name, Boolean existingLink, boolean linkAnyway) {
        if (them == null) {
            say(tab, "asker", "failed", name, null, "That device has gone.");
            return;
        }
        say(tab, "asker", "reaching", name, null, null);
        // Stays empty until open returns, so the catch blocks below send cancel only for a session
        // that exists.
        String opened = "";
        try {
            SyncPair p = new SyncPair(true);
            // Our commit goes out in open and our key only in reveal, after their commit has come
            // back; route follows the same order.
            JSONObject o = talk(them, "open", SyncApi.fields("commit",
                    Qr.hex((byte[]) p.commit), "name", host.name,
                    "id", host.lanId, "linked", host.linked));
            opened = o.getString("session");
            p.theirCommit = Qr.unhex(o.getString("commit"));
            String mine = Base64.encodeToString((byte[]) p.mine, Base64.NO_WRAP);
            String nonce = Qr.hex((byte[]) p.nonce);
            o = talk(them, "reveal", SyncApi.fields("session", opened, "key", mine, "nonce", nonce));
            p.revealed(o.getString("key"), o.getString("nonce"));
            String number = p.number();
            String code = opened;
            say(tab, "asker", "number", name, number, null);

            // The other side gets 90 seconds to decide, polled once a second.
            long deadline = now() + TIMEOUT;
            boolean gave = false;
            while (true) {
                Thread.sleep(1_000);
                // Read between polls, so a cancel takes effect within about a second and is passed
                // on to the other side.
                if (cancelled) { quietly(them, code); return; }
                JSONObject s = talk(them, "state", SyncApi.fields("session", code));
                String st = s.optString("state");
                if (st.equals("no")) {
                    say(tab, "asker", "declined", name, null, null); return;
                }
                if (st.equals("joined")) {
                    // Done only once our link has been given; before that, keep waiting.
                    if (gave) { say(tab, "asker", "done", name, null, null); return; }
                }
                if (st.equals("failed")) {
                    say(tab, "asker", "failed", name, null, "It didn't work on the other device.");
                    return;
                }
                // Nothing is handed over until the other side says yes and the person here has
                // confirmed the number.
                if (st.equals("yes") && sure) {
                    // The other side already sent its link: open it and take it in.
                    if (s.has("box")) {
                        say(tab, "asker", "linking", name, null, null);
                        String theirs = s.getString("box");
                        String msg = new String(Qr.open((byte[]) p.box,
                                Base64.decode(theirs, Base64.NO_WRAP), "dalnevia-link"),
                                StandardCharsets.UTF_8);
                        // joined is sent only after onThread returns without throwing.
                        host.onThread(new SyncJoinCall(host, linkAnyway, msg));
                        talk(them, "joined", SyncApi.fields("session", code));
                        say(tab, "asker", "done", name, null, null);
                        return;
                    }
                    if (!gave) {
                        say(tab, "asker", "linking", name, null, null);
                        // The link text is element 1 of the array the SyncCall returns.
                        String link = ((String[]) host.onThread(
                                new SyncCall(host, existingLink, 0)))[1];
                        talk(them, "give", SyncApi.fields("session", code, "box",
                                Base64.encodeToString(Qr.seal((byte[]) p.box,
                                        link.getBytes(StandardCharsets.UTF_8), "dalnevia-link"),
                                Base64.NO_WRAP)));
                        gave = true;
                        // Give the other side time to take the link in.
                        deadline = now() + 30_000;
                        // Skips the deadline check once, right after the new 30-second deadline is
                        // set.
                        continue;
                    }
                }
                // Past the deadline the other side is cancelled and the screen shows timeout.
                if (now() >= deadline) {
                    quietly(them, code);
                    say(tab, "asker", "timeout", name, null, null);
                    return;
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (SyncApi.Refused e) {
            quietly(them, opened);
            say(tab, "asker", "failed", name, null, "The household server said no.");
        } catch (IllegalStateException e) {
            quietly(them, opened);
            // The exception's message is shown as it stands.
            say(tab, "asker", "failed", name, null, e.getMessage());
        } catch (Exception e) {
            quietly(them, opened);
            // Covers an error answer too, which talk turns into an IOException.
            say(tab, "asker", "failed", name, null, "The two devices couldn't reach each other.");
        }
    }

    // ---- Wire, to another device on this network ------------------------

    /** Sends one request to another device and reads its answer; an error in it is thrown. */
    public static JSONObject talk(SyncLan.Peer p, String what, JSONObject body)
            throws IOException, JSONException {
        try (Socket s = new Socket()) {
            // Connect and each read are bounded to four seconds, and stop caps the whole answer at
            // four seconds after connect.
            s.setSoTimeout(4000);
            s.connect(new InetSocketAddress(p.address, p.port), 4000);
            long stop = now() + 4000;
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            // Connection: close asks the other side to close after answering; readAll reads until
            // the stream ends, so without the close it runs into stop.
            String head = "POST /" + what + " HTTP/1.1\r\n"
                    + "Host: tv\r\n"
                    + "Content-Length: " + out.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            s.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(out);
            s.getOutputStream().flush();
            byte[] raw = readAll(s, stop);
            String text = new String(raw, StandardCharsets.UTF_8);
            // The body starts after the first blank line; the status line and headers are not
            // checked.
            int at = text.indexOf("\r\n\r\n");
            if (at < 0) throw new IOException("no answer");
            JSONObject reply = new JSONObject(text.substring(at + 4));
            // For example, busy or unknown from route becomes an IOException with that text.
            if (reply.has("error")) throw new IOException(reply.getString("error"));
            return reply;
        }
    }

    /**
     * Reads until the other side closes, under one overall deadline and CAP.
     */
    public static byte[] readAll(Socket s, long stop) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        while (true) {
            long left = stop - now();
            if (left <= 0) throw new IOException("too slow");
            // Each read waits at most the time left; left is always positive here, since a zero
            // timeout would mean waiting forever.
            s.setSoTimeout((int) left);
            int n = in.read(buf);
            if (n <= 0) break;
            out.write(buf, 0, n);
            // Checked after writing, so up to one 2048-byte buffer past CAP may be held before it
            // throws.
            if (out.size() > CAP) throw new IOException("too long");
        }
        return out.toByteArray();
    }

    /** Reads one request: the head byte by byte up to the blank line, then the body by its length. */
    public static JSONObject readRequest(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        long stop = now() + 4000;
        // tail keeps the last four bytes read and equals 0x0D0A0D0A exactly when they are CR LF CR
        // LF.
        int tail = 0;
        while (true) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
            // A head over 2048 bytes or slower than four seconds gives null; if the stream ends
            // first, whatever arrived is parsed.
            if (head.size() > 2048 || now() > stop) return null;
            tail = (tail << 8) | b;
            if (tail == 0x0D0A0D0A) break;
        }
        String[] first = head.toString("UTF-8").split("\r\n", 2);
        String[] req = first[0].split(" ");
        if (req.length < 2 || !req[0].equals("POST")) return null;
        String text = head.toString("UTF-8");
        int len = 0;
        for (String line : text.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                // 15 is the length of "content-length:"; with no such header the length stays 0.
                try { len = Integer.parseInt(line.substring(15).trim()); }
                catch (NumberFormatException e) { return null; }
            }
        }
        // Bodies are capped at half of CAP, 8192 bytes.
        if (len < 0 || len > CAP / 2) return null;
        byte[] raw = new byte[len];
        int got = 0;
        while (got < len) {
            int n = in.read(raw, got, len - got);
            if (n < 0 || now() > stop) return null;
            got += n;
        }
        try {
            // what is the path without its leading slash, e.g. POST /reveal gives reveal; an empty
            // body is not JSON, so a request without Content-Length ends as null.
            return SyncApi.fields("what", req[1].substring(1),
                    "body", new JSONObject(new String(raw, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- The server and the service names ---------------------------------

    public final void start() {
        if (server != null) return;
        try {
            // Port 0 lets the system pick a free port, which is then advertised; 4 is the backlog.
            final ServerSocket s = new ServerSocket(0, 4);
            server = s;
            Thread t = new Thread(new SyncUiTask(this, s, 13), "dalnevia-sync-lan");
            t.setDaemon(true);
            t.start();

            nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) return;   // no service discovery on this device
            NsdServiceInfo me = new NsdServiceInfo();
            // Discovery skips this exact name, so the device never lists itself.
            me.setServiceName("Dalnevia " + host.lanId);
            me.setServiceType(TYPE);
            me.setPort(s.getLocalPort());
            registration = new SyncLan.Registered();
            nsd.registerService(me, NsdManager.PROTOCOL_DNS_SD, registration);

            discovery = new SyncLan.Discovery(this);
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (IOException | RuntimeException e) {
            stop();   // leave no half-open door behind
        }
    }

    public final void stop() {
        // Cleared before closing, so finds posted after this point are ignored.
        ServerSocket s = server;
        server = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
        NsdManager n = nsd;
        if (n != null) {
            // Each call is guarded on its own, so one failing skips neither the other nor the
            // clearing below.
            try { if (registration != null) n.unregisterService(registration); }
            catch (RuntimeException ignored) {}
            try { if (discovery != null) n.stopServiceDiscovery(discovery); }
            catch (RuntimeException ignored) {}
        }
        registration = null;
        discovery = null;
        resolving = false;
        toResolve.clear();
        nearby.clear();
        byService.clear();
    }

    /** Resolves the next found service; only one is resolved at a time. */
    public final void resolveNext() {
        // One resolve at a time: the flag is set before the call and reset here if the call
        // throws.
        if (resolving || toResolve.isEmpty()) return;
        NsdManager n = nsd;
        if (n == null) return;
        resolving = true;
        try {
            // The outcome comes back through SyncLan$1, which posts it to the host.
            n.resolveService(toResolve.poll(), new SyncLan$1(this));
        } catch (RuntimeException e) {
            resolving = false;
        }
    }

    public static final class Discovery implements NsdManager.DiscoveryListener {
        public final SyncLan lan;

        public Discovery(SyncLan lan) {
            this.lan = lan;
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onDiscoveryStarted(String str) {
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onDiscoveryStopped(String str) {
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            // Found and lost services are applied through host.post, not in the callback itself.
            this.lan.host.post(new SyncLan$Discovery$$ExternalSyntheticLambda0(this, nsdServiceInfo, 0));
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onServiceLost(NsdServiceInfo nsdServiceInfo) {
            this.lan.host.post(new SyncLan$Discovery$$ExternalSyntheticLambda0(this, nsdServiceInfo, 1));
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onStartDiscoveryFailed(String str, int i) {
        }

        @Override // android.net.nsd.NsdManager.DiscoveryListener
        public final void onStopDiscoveryFailed(String str, int i) {
        }
    }

    /** One open request: who sent it, and when. */
    public static final class Knock {
        public final String from;
        public final long at;

        public Knock(String from) {
            this.at = SyncLan.now();
            this.from = from;
        }
    }

    /** One device found nearby: what its hello said, and where it was reached. */
    public static final class Peer {
        public boolean linked;
        public int port;
        public String address;
        public String form;
        /**
         * Left null when the hello failed.
         */
        public String id;
        public String name;
        public String service;
        public String tag;
    }

    /** Registration callbacks; nothing is done with them. */
    public static final class Registered implements NsdManager.RegistrationListener {
        @Override // android.net.nsd.NsdManager.RegistrationListener
        public final void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
        }

        @Override // android.net.nsd.NsdManager.RegistrationListener
        public final void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        }

        @Override // android.net.nsd.NsdManager.RegistrationListener
        public final void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
        }

        @Override // android.net.nsd.NsdManager.RegistrationListener
        public final void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
        }
    }
}
