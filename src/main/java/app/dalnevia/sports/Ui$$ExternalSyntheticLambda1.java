package app.dalnevia.sports;

import android.util.Log;
import android.webkit.WebSettings;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posted jobs of several parts of the app, picked by $r8$classId; the three values are cast to
 * what each kind needs. 9 starts the WebView up on the start-up executor (App); 12 retries a
 * stream session hand-off that came back without the wanted playlist (GamePlayer); 13 takes in a
 * device found on the home network (SyncLan, sync thread); 14 joins the household whose link
 * another device gave us (SyncLan, sync thread).
 */
public final /* synthetic */ class Ui$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ Ui$$ExternalSyntheticLambda1(Object first, Object second, Object third, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = second;
        this.f$2 = third;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 9: {
                // Loading the WebView provider here, off the main thread, saves the page that
                // cost at its first use. The user agent's Chrome version comes from it.
                App app = (App) this.f$2;
                try {
                    Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(WebSettings.getDefaultUserAgent(app));
                    if (m.find()) {
                        Http.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                                + " (KHTML, like Gecko) Chrome/" + m.group(1) + ".0.0.0 Safari/537.36";
                    }
                } catch (RuntimeException e) {
                    Log.i("DalneviaStart", "WebView start-up: " + e);
                }
                return;
            }
            case 12: {
                GamePlayer gamePlayer = (GamePlayer) this.f$0;
                Candidate candidate = (Candidate) this.f$1;
                CleanSource.Factory factory = (CleanSource.Factory) this.f$2;
                // handOff does nothing unless the same stream still plays through the same network
                // stack.
                gamePlayer.handOff(candidate, factory);
                return;
            }
            case 13: {
                SyncLan lan = (SyncLan) this.f$0;
                ServerSocket server = (ServerSocket) this.f$1;
                SyncLan.Peer peer = (SyncLan.Peer) this.f$2;
                // An answer from before a stop and restart belongs to no current search.
                if (lan.server != server) return;
                if (peer.id != null) {
                    lan.nearby.put(peer.id, peer);
                    if (peer.service != null) lan.byService.put(peer.service, peer);
                }
                lan.resolving = false;
                lan.resolveNext();
                return;
            }
            default: {
                SyncLan lan = (SyncLan) this.f$0;
                String link = (String) this.f$1;
                String session = (String) this.f$2;
                try {
                    lan.host.onThread(new SyncJoinCall(lan.host, false, link));
                    synchronized (lan) {
                        // A newer pairing may have started meanwhile; it keeps its own state.
                        if (session.equals(lan.session)) {
                            lan.state = "joined";
                            lan.say(session, "confirmer", "done", lan.peerName, null, null);
                        }
                    }
                } catch (Exception e) {
                    lan.fail(session);
                }
                return;
            }
        }
    }
}
