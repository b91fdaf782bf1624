/*
 * Runs one small job chosen by kind, with first and second cast to whatever that kind needs; the
 * kinds are unrelated and come from sync, playback, the main and multiview screens, local pairing,
 * updates and telemetry. The poster picks the thread, so a kind that touches views must be posted
 * to the UI thread. Kind 13 loops accepting connections until its server socket closes, so it
 * needs a thread of its own. Kind 14 builds the answer to a pairing request and stores it only if
 * its session is still current.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayerImplInternal$$ExternalSyntheticLambda4;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm$$ExternalSyntheticLambda1;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small posted jobs from several parts of the app, picked by kind. */
public final class SyncUiTask implements Runnable {

    public final int kind;

    public final Object first;

    public final Object second;

    public SyncUiTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
    Sync sync = (Sync) first;
    ArrayList sending = (ArrayList) second;
    // A failed send is dropped, and the ids aren't put back for later.
    try { sync.core.appEngine.noteGone(sending); } catch (IOException lostInTransit) { }
            }
            break;
            case 1: {
    PlayerView.$r8$lambda$LV2d0rIanLI_hEb4XhvJMfhVggk((PlayerView) first, (Bitmap) second);
            }
            break;
            case 2: {
    ((ExoPlayerImplInternal$$ExternalSyntheticLambda4) first).onSuccess((SyncStore) second);
            }
            break;
            case 3: {
    ((Bridge) first).activity.startActivity((Intent) second);
            }
            break;
            case 4: {
    MainActivity activity = ((Bridge) first).activity;
    activity.willPlay();
    // willPlay runs before the multiview screen starts with the given ids.
    MultiviewActivity.start(activity, (String[]) second, null);
            }
            break;
            case 5: {
    Updater updater = (Updater) first;
    Text.Names names = (Text.Names) second;
    try {
        updater.install(names, new FrameworkMediaDrm$$ExternalSyntheticLambda1(25),
                new FrameworkMediaDrm$$ExternalSyntheticLambda1(26));
    } catch (Exception failed) {
        // Without a message from the exception, a fixed text is shown.
        UpdateRun.say("update", Qr.of("kind", "error", "message",
                failed.getMessage() == null ? "The update couldn't be installed." : failed.getMessage()));
    }
            }
            break;
            case 6: {
    Bridge bridge = (Bridge) first;
    Runnable run = (Runnable) second;
    // A bridge closed since the post drops the work.
    if (!bridge.closed) run.run();
            }
            break;
            case 7: {
    // adds the condensed game to what was found for this key
    Schedule.Game game = (Schedule.Game) first;
    String key = (String) second;
    try {
        JSONObject condensed = Condensed.find(game);
        FullHighlights.Found was = (FullHighlights.Found) FullHighlights.found.get(key);
        // Only a key that still has a found entry gets a copy of its items with the condensed game
        // appended, keeping at and start; the extra mark is removed in every case, even if find
        // throws.
        if (condensed != null && was != null) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < was.items.length(); i++) {
                items.put(was.items.opt(i));
            }
            FullHighlights.found.put(key, new FullHighlights.Found(was.at, was.start, items.put(condensed)));
        }
    } finally {
        FullHighlights.extra.remove(key);
    }
            }
            break;
            case 8: {
    MainActivity activity = (MainActivity) first;
    boolean[] swapped = (boolean[]) second;
    // only the first caller lifts
    if (!swapped[0]) { swapped[0] = true; activity.liftNow(); }
            }
            break;
            case 9: {
    MainActivity activity = (MainActivity) first;
    View overlay = (View) second;
    activity.root.removeView(overlay);
    // cover is cleared only when it is this overlay, so a newer cover stays.
    if (activity.cover == overlay) activity.cover = null;
    AnimatedVectorDrawable coverBrew = activity.coverBrew;
    if (coverBrew != null) { coverBrew.stop(); activity.coverBrew = null; }
    activity.lifted();
            }
            break;
            case 10: {
    // fills the multiview side panel with the games that aren't on the wall yet
    MultiviewActivity activity = (MultiviewActivity) first;
    if (activity.destroyed || activity.panel.getVisibility() != View.VISIBLE) return;
    activity.panelList.removeAllViews();
    LinkedHashMap<String, List<Catalog.Entry>> grouped = new LinkedHashMap<>();
    HashMap<String, Integer> live = new HashMap<>();
    for (Catalog.Entry game : (ArrayList<Catalog.Entry>) second) {
        boolean onWall = false;
        // A game is on the wall when any non-null tile holds its id.
        for (MultiviewActivity.Tile tile : activity.spots) onWall |= tile != null && tile.game.gameId.equals(game.game.id);
        if (onWall) continue;
        grouped.computeIfAbsent(game.game.group, k -> new ArrayList<>()).add(game);
        if (game.game.live()) live.merge(game.game.group, 1, Integer::sum);
    }
    ArrayList<String> order = new ArrayList<>(grouped.keySet());
    // Groups with more live games come first, ties by name ignoring case: A (0 live), b (2) and C
    // (2) sort as b, C, A.
    Collections.sort(order, Comparator
            .comparingInt((String g) -> -live.getOrDefault(g, 0))
            .thenComparing((String a, String b) -> a.compareToIgnoreCase(b)));
    View firstGame = null;
    for (String groupId : order) {
        List<Catalog.Entry> ofGroup = grouped.get(groupId);
        int live2 = live.getOrDefault(groupId, 0);
        Sports.Group group = Sports.get(groupId);
        TextView header = Ui.text(activity, 12f, R.font.inter_semibold, 0x7AE2E8F6);
        // Falls back to the first game's league when there is no such group, and adds the live
        // count, as in "HOCKEY   ·   2 LIVE".
        header.setText(((group != null ? group.name : ofGroup.get(0).game.league)
                + (live2 > 0 ? "   \u00b7   " + live2 + " live" : "")).toUpperCase(Locale.US));
        header.setLetterSpacing(0.12f);
        activity.panelList.addView(header, Ui.margins(activity, 12,
                firstGame == null ? 4 : 18, 0, 8));
        for (Catalog.Entry entry : ofGroup) {
            Schedule.Game g = entry.game;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setBackground(Ui.focusRow(activity));
            row.setPadding(Ui.dp(activity, 12f), Ui.dp(activity, 9f),
                    Ui.dp(activity, 12f), Ui.dp(activity, 9f));
            if (g.home != null) {
                int size = Ui.dp(activity, 30f);
                ImageView away = new ImageView(activity);
                ImageView home = new ImageView(activity);
                Ui.logo(away, g.away.logo, 80);
                Ui.logo(home, g.home.logo, 80);
                row.addView(away, new LinearLayout.LayoutParams(size, size));
                LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(size, size);
                homeParams.leftMargin = Ui.dp(activity, 6f);
                row.addView(home, homeParams);
            }
            ViewGroup text = Ui.column(activity, Gravity.START);
            TextView title = Ui.text(activity, 15f, R.font.inter_semibold, 0xFFF4F6FB);
            title.setText(g.home != null ? g.away.shortName + " at " + g.home.shortName : g.title);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            Schedule.Team homeTeam = g.home;
            // Scores show only when both teams have one and the game is live or at a break.
            boolean scored = homeTeam != null && g.away.score != null && homeTeam.score != null && (g.live() || "break".equals(g.state));
            TextView detail = Ui.text(activity, 12f, R.font.inter_medium, 0x7AE2E8F6);
            detail.setText((g.league == null ? "" : g.league)
                    + (scored ? "   \u00b7   " + g.away.abbr + " " + g.away.score + " \u2013 " + g.home.abbr + " " + g.home.score : ""));
            detail.setSingleLine(true);
            text.addView(title);
            text.addView(detail, Ui.margins(activity, 0, 2, 0, 0));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            textParams.leftMargin = Ui.dp(activity, g.home != null ? 12f : 0f);
            row.addView(text, textParams);
            String when = g.detail == null ? "" : g.detail;
            boolean liveGame = g.live();
            TextView status = Ui.text(activity, 13f, R.font.inter_medium,
                    liveGame ? 0xFFFBBF24 : 0x7AE2E8F6);
            // Live shows the detail or "Live", a break the detail or "Paused", and anything else
            // the start time in the short local format.
            status.setText(liveGame ? (when.isEmpty() ? "Live" : when)
                    : "break".equals(g.state) ? (when.isEmpty() ? "Paused" : when)
                    : "Starts " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(g.start)));
            row.addView(status, Ui.margins(activity, 10, 0, 0, 0));
            row.setOnFocusChangeListener(new RowFocus(title, detail, status, liveGame));
            row.setOnClickListener(new PlayerActivity$$ExternalSyntheticLambda10(activity, g, 2));
            activity.panelList.addView(row, Ui.rowParams(activity));
            if (firstGame == null) firstGame = row;
        }
    }
    // With no rows, a message takes their place; otherwise the first row gets focus.
    if (firstGame == null) {
        TextView empty = Ui.text(activity, 14f, R.font.inter_medium, 0x7AE2E8F6);
        empty.setSingleLine(false);
        empty.setText("No other games are on right now.");
        activity.panelList.addView(empty);
    } else {
        firstGame.requestFocus();
    }
            }
            break;
            case 11: {
    ((Stage) first).closeSurface();
    ((CountDownLatch) second).countDown();
            }
            break;
            case 12: {
    Stage stage = (Stage) first;
    stage.scene = (Stage.Scene) second;
    // attached is cleared before ready runs with the new scene.
    stage.attached = false;
    stage.ready();
            }
            break;
            case 13: {
    // the local pairing server: one JSON request per connection
    SyncLan lan = (SyncLan) first;
    ServerSocket server = (ServerSocket) second;
    while (!server.isClosed()) {
        // Try-with-resources closes each socket after its single answer.
        try (Socket socket = server.accept()) {
            // only answer devices on the local network
            InetAddress who = socket.getInetAddress();
            // Other addresses are closed without an answer.
            if (!who.isSiteLocalAddress() && !who.isLinkLocalAddress()
                    && !who.isLoopbackAddress()) continue;
            // a silent connection doesn't hold the loop for long
            socket.setSoTimeout(4_000);
            JSONObject request = SyncLan.readRequest(socket);
            // A request that couldn't be read gets no answer.
            if (request == null) continue;
            String action = request.optString("what");
            // new pairing requests are rate-limited per address
            Object answer = action.equals("open") && lan.tooMany(socket.getInetAddress().getHostAddress())
                    ? SyncApi.fields("error", "busy") : lan.route(action, request.optJSONObject("body"));
            byte[] text = answer.toString().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                    + text.length + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(text);
            socket.getOutputStream().flush();
        } catch (IOException | RuntimeException dropped) {
            // one bad connection isn't a reason to stop serving
        }
    }
            }
            break;
            case 14: {
    // the yes to a pair request: seal a fresh invite link for the asking device
    SyncLan lan = (SyncLan) first;
    String session = (String) second;
    String proof = null;
    try {
        // When unlinked, proof stays null and the state still becomes "yes".
        if (lan.host.linked) {
            SyncPair pair;
            synchronized (lan) {
                pair = lan.pair;
            }
            Sync host = lan.host;
            // The invite comes from SyncCall kind 0 on the sync thread; its link (element 1) is
            // sealed with the pair's box and Base64-encoded without line breaks.
            String link = ((String[]) host.onThread(new SyncCall(host, null, 0)))[1];
            proof = Base64.encodeToString(Qr.seal((byte[]) pair.box,
                    link.getBytes(StandardCharsets.UTF_8), "dalnevia-link"), Base64.NO_WRAP);
        }
    } catch (Exception madeNoSense) {
        // Any failure marks this session failed and leaves box and state as they were.
        lan.fail(session);
        return;
    }
    synchronized (lan) {
        // Checked under the lock: if the session was cancelled or replaced meanwhile, the proof is
        // dropped.
        if (session.equals(lan.session)) { lan.box = proof; lan.state = "yes"; }
    }
            }
            break;
            case 15: {
    SyncLan lan = ((SyncLan$1) first).this$0;
    NsdServiceInfo info = (NsdServiceInfo) second;
    InetAddress host = info.getHost();
    ServerSocket server = lan.server;
    // greet only devices on the local network
    if (host != null && server != null
            && (host.isSiteLocalAddress() || host.isLinkLocalAddress() || host.isLoopbackAddress())) {
        // Greeting runs on its own daemon thread; a host that is missing or not local, or no
        // server, clears resolving and moves on to the next, so one entry doesn't stall the rest.
        Thread dialer = new Thread(new SyncLan$$ExternalSyntheticLambda0(lan, host, info, server, 0), "dalnevia-sync-greet");
        dialer.setDaemon(true);
        dialer.start();
    } else {
        lan.resolving = false;
        lan.resolveNext();
    }
            }
            break;
            case 16: {
    // counts an error under a short, scrubbed key; past 40 keys new ones share one
    String message = (String) first;
    String shown = Telemetry.scrub(300, message == null ? "" : message);
    String where = (String) second;
    // Long messages are cut at 160 characters plus an ellipsis, so a 200-character message keeps
    // its first 160.
    String key = where + ": " + (shown.length() > 160 ? shown.substring(0, 160) + "\u2026" : shown);
    // Keys already counted keep counting, but once there are 40, each new one folds into "where:
    // (others)".
    if (!Telemetry.errors.has(key) && Telemetry.errors.length() >= 40) key = where.concat(": (others)");
    JSONObject errors = Telemetry.errors;
    Qr.put(errors, key, errors.optLong(key) + 1L);
    Telemetry.later();
            }
            break;
            case 17: {
    Runnable run = (Runnable) first;
    String key = (String) second;
    ConcurrentHashMap running = UpdateRun.running;
    try {
        run.run();
    } finally { running.remove(key); }
            }
            break;
            default: {
    String set = (String) ((WebFix.Fixes) second).id;
    SharedPreferences prefs = ((Context) first).getSharedPreferences("hotfix_notices", Context.MODE_PRIVATE);
    // The notice is marked applied only when the stored set matches this fix's id.
    if (set.equals(prefs.getString("set", ""))) {
        prefs.edit().putString("state", "applied").apply();
    }
            }
            break;
        }
    }

}
