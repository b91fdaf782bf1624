package app.dalnevia.sports;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Found and lost services are posted to the host, so the maps and the queue change on one thread.
 * The start, stop and failure callbacks do nothing, so discovery that fails just finds nothing.
 */
public final class SyncLan$Discovery implements NsdManager.DiscoveryListener {
    public final SyncLan lan;

    public SyncLan$Discovery(SyncLan lan) {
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
