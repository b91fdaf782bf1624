/*
 * Runs one of two deferred jobs, chosen by $r8$classId. In case 0, a resolved network service is
 * asked for its hello over talk, and the filled Peer is posted to the host's thread together with
 * the ServerSocket held in f$3. The Peer's id is left null on any failure. Otherwise the Candidate
 * is passed to Resolver, which fills a map of names to values; the map is null after a failure. If
 * the wanted name is missing but exactly one crawled name has the same shape, that entry is copied
 * under the wanted name. The map is then posted to the player's main thread.
 */
package app.dalnevia.sports;

import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SyncLan$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Picks the branch in run; each caller passes the four values that branch casts back out.
     */
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;
    public final Object f$3;

    public SyncLan$$ExternalSyntheticLambda0(Object first, Object second, Object third, Object fourth, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
        this.f$3 = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // Asks a resolved device who it is, then hands the answer to the host's thread.
                InetAddress inetAddress = (InetAddress) this.f$1;
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) this.f$2;
                SyncLan syncLan = (SyncLan) this.f$0;
                SyncLan.Peer peer = new SyncLan.Peer();
                try {
                    peer.address = inetAddress.getHostAddress();
                    peer.port = nsdServiceInfo.getPort();
                    peer.service = nsdServiceInfo.getServiceName();
                    // talk throws on a connection problem or when the answer carries an error
                    // field, so either case lands in the catch below.
                    JSONObject hello = SyncLan.talk(peer, "hello", new JSONObject());
                    // A missing id throws too, so only a complete hello leaves id set.
                    peer.id = hello.getString("id");
                    String name = hello.optString("name", "A device");
                    // Names are cut to 30 characters, e.g. a 45-character name keeps its first 30;
                    // a missing name becomes "A device".
                    peer.name = name.length() > 30 ? name.substring(0, 30) : name;
                    String form = hello.optString("form");
                    peer.form = form.length() > 30 ? form.substring(0, 30) : form;
                    peer.linked = hello.optBoolean("linked");
                    peer.tag = hello.optString("tag");
                } catch (Exception e) {
                    peer.id = null;
                }
                // Posted whether or not the hello worked, with id either set or null.
                syncLan.host.post(new Ui$$ExternalSyntheticLambda1(syncLan, (ServerSocket) this.f$3, peer, 13));
                return;
            default:
                Candidate candidate = (Candidate) this.f$1;
                GamePlayer gamePlayer = (GamePlayer) this.f$0;
                HashMap<String, String> map = null;
                long at = 0;
                try {
                    // If resolve or crawl throws, map becomes null and at stays 0.
                    Resolver.Playable playable = Resolver.resolve(candidate, gamePlayer.root, true);
                    map = new HashMap<>();
                    Resolver.crawl(playable.url, playable.headers, map, 0, playable.playlist, playable.playlistBase);
                    at = playable.at;
                } catch (Exception e) {
                    map = null;
                    Log.i("DalneviaPlayer", "no fresh session from " + candidate.provider + ": " + e.getMessage());
                }
                String wanted = (String) this.f$2;
                if (map != null && !map.containsKey(wanted)) {
                    Pattern pattern = Resolver.STREAM_INF;
                    // Compare with dotted names in the path blanked out; take the match if it is the only one.
                    String shape = wanted.replaceAll("/[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+(?=/)", "/*");
                    int matches = 0;
                    String match = null;
                    for (String key : map.keySet()) {
                        if (key.replaceAll("/[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+(?=/)", "/*").equals(shape)) {
                            match = key;
                            matches++;
                        }
                    }
                    // Zero matches, or two or more, leave the wanted name absent, so an ambiguous
                    // shape is never chosen.
                    if (matches == 1) {
                        map.put(wanted, map.get(match));
                    }
                }
                // Posted back in every case; map may be null here.
                gamePlayer.main.post(new GamePlayer$$ExternalSyntheticLambda14(gamePlayer, candidate, (CleanSource.Factory) this.f$3, map, wanted, at, 1));
                return;
        }
    }
}
