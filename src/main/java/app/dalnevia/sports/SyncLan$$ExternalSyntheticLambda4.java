/*
 * Carries one deferred call in one of two forms, fixed by which constructor built it. Form 0 runs
 * a pairing attempt as the asker, then clears SyncLan.asking. Form 1 replays a media load error to
 * the event listener behind the ForwardingEventListener. Both forms share the same fields, so each
 * field holds whatever its constructor put there.
 */
package app.dalnevia.sports;

import android.util.Pair;

import androidx.media3.exoplayer.MediaSourceList$ForwardingEventListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

import java.io.IOException;
import java.io.Serializable;

public final class SyncLan$$ExternalSyntheticLambda4 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$2;
    public final Object f$3;
    /**
     * Holds the existing-link Boolean in form 0 and the IOException in form 1; both types are
     * Serializable.
     */
    public final Serializable f$4;
    /**
     * linkAnyway in form 0, wasCanceled in form 1.
     */
    public final boolean f$5;

    public SyncLan$$ExternalSyntheticLambda4(MediaSourceList$ForwardingEventListener listener, Pair pair,
            LoadEventInfo info, MediaLoadData data, IOException error, boolean wasCanceled) {
        this.$r8$classId = 1;
        this.f$0 = listener;
        this.f$1 = pair;
        // info goes in f$3 and data in f$2, and run reads them back the same way.
        this.f$3 = info;
        this.f$2 = data;
        this.f$4 = error;
        this.f$5 = wasCanceled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int classId = this.$r8$classId;
        boolean flag = this.f$5;
        Serializable serializable = this.f$4;
        switch (classId) {
            case 0:
                SyncLan syncLan = (SyncLan) this.f$0;
                String tab = (String) this.f$1;
                SyncLan.Peer peer = (SyncLan.Peer) this.f$2;
                String name = (String) this.f$3;
                Boolean existingLink = (Boolean) serializable;
                try {
                    syncLan.askOn(tab, peer, name, existingLink, flag);
                    return;
                } finally {
                    syncLan.asking = false;
                }
            default:
                MediaSourceList$ForwardingEventListener forwardingEventListener = (MediaSourceList$ForwardingEventListener) this.f$0;
                Pair pair = (Pair) this.f$1;
                // pair.first is unboxed as the window index and pair.second cast to the period id
                // before forwarding.
                forwardingEventListener.this$0.eventListener.onLoadError(((Integer) pair.first).intValue(), (MediaSource$MediaPeriodId) pair.second, (LoadEventInfo) this.f$3, (MediaLoadData) this.f$2, (IOException) serializable, flag);
                return;
        }
    }

    public SyncLan$$ExternalSyntheticLambda4(SyncLan lan, String tab, SyncLan.Peer peer, String name,
            Boolean existingLink, boolean linkAnyway) {
        this.$r8$classId = 0;
        this.f$0 = lan;
        this.f$1 = tab;
        this.f$2 = peer;
        this.f$3 = name;
        this.f$4 = existingLink;
        this.f$5 = linkAnyway;
    }
}
