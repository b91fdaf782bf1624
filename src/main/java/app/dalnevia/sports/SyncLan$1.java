package app.dalnevia.sports;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Hands the outcome of resolving a found service back to the host's thread. */
public final class SyncLan$1 implements NsdManager.ResolveListener {
    public final SyncLan this$0;

    public SyncLan$1(SyncLan lan) {
        this$0 = lan;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        // Both outcomes are posted to the host, so resolving and the queue are only touched there.
        this$0.host.post(new ChecksRunnable(28, this));
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        // The service info travels with the posted work.
        this$0.host.post(new SyncUiTask(this, info, 15));
    }
}
