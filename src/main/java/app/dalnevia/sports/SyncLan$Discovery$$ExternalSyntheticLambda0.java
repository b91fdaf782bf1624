/*
 * Applies one found or lost network service through the host's posted tasks, with the branch set
 * by $r8$classId.
 */
package app.dalnevia.sports;

import android.net.nsd.NsdServiceInfo;

public final class SyncLan$Discovery$$ExternalSyntheticLambda0 implements Runnable {
    public final int $r8$classId;
    public final SyncLan.Discovery f$0;
    public final NsdServiceInfo f$1;

    public SyncLan$Discovery$$ExternalSyntheticLambda0(SyncLan.Discovery discovery, NsdServiceInfo info, int classId) {
        this.$r8$classId = classId;
        this.f$0 = discovery;
        this.f$1 = info;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0: {
                // Queue a found service for resolving, unless it is ours, already known, or the list is full.
                SyncLan lan = f$0.lan;
                NsdServiceInfo info = f$1;
                // Finds are ignored once stop has cleared server. Our own advertised name and any
                // service already in byService are skipped, and nothing more is queued at 12
                // nearby devices.
                if (lan.server != null && !info.getServiceName().equals("Dalnevia " + lan.host.lanId)
                        && !lan.byService.containsKey(info.getServiceName()) && lan.nearby.size() < 12) {
                    lan.toResolve.add(info);
                    lan.resolveNext();
                }
                return;
            }
            default: {
                SyncLan lan = f$0.lan;
                // A lost service is forgotten by its name, and its peer, if any, is dropped from
                // nearby by id.
                SyncLan.Peer peer = lan.byService.remove(f$1.getServiceName());
                if (peer != null) {
                    lan.nearby.remove(peer.id);
                }
                return;
            }
        }
    }
}
