package app.dalnevia.sports;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** Registration callbacks; nothing is done with them. */
public final class SyncLan$Registered implements NsdManager.RegistrationListener {
    /**
     * A failed registration leaves this device unseen by others. Discovery is started on its own,
     * so this device can still find and ask others.
     */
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
