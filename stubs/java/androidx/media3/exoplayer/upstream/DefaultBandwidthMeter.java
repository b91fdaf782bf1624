/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Only the state the app's merged code (ChecksRunnable kind 3) reads and resets; nothing makes one.
 */
package androidx.media3.exoplayer.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    public Context context;
    public boolean resetOnNetworkTypeChange;
    public final SlidingPercentile slidingPercentile = new SlidingPercentile();
    public int networkType;
    public String countryCode;
    public long bitrateEstimate;
    public int streamCount;
    public long sampleStartTimeMs;
    public long sampleBytesTransferred;
    public long totalBytesTransferred;
    public long totalElapsedTimeMs;

    public long getInitialBitrateEstimateForNetworkType(int networkType) {
        return 1_000_000;
    }

    public void maybeNotifyBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
    }
}
