/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. Only the network
 * type the app's merged code reads (0 = unknown until set).
 */
package androidx.media3.common.util;

public final class NetworkTypeObserver {
    public int networkType;

    public synchronized int getNetworkType() {
        return networkType;
    }
}
