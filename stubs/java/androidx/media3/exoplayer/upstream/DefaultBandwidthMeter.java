/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Only the state the app's merged code (ChecksRunnable kind 3) reads and resets.
 */
package androidx.media3.exoplayer.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    /** Starting estimate when nothing is known about the network, in bits per second. */
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;

    public final Context context;
    public final boolean resetOnNetworkTypeChange;
    public final SlidingPercentile slidingPercentile = new SlidingPercentile();
    public int networkType;
    public String countryCode;
    public long bitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
    public int streamCount;
    public long sampleStartTimeMs;
    public long sampleBytesTransferred;
    public long totalBytesTransferred;
    public long totalElapsedTimeMs;
    /** The last sample reported: elapsed ms, bytes, bitrate. */
    public long[] lastSample;

    public DefaultBandwidthMeter(Context context, boolean resetOnNetworkTypeChange) {
        this.context = context;
        this.resetOnNetworkTypeChange = resetOnNetworkTypeChange;
    }

    /** No per-network table is kept by the stand-in: every network type starts from the default. */
    public long getInitialBitrateEstimateForNetworkType(int networkType) {
        return DEFAULT_INITIAL_BITRATE_ESTIMATE;
    }

    public void maybeNotifyBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
        if (elapsedMs == 0 && bytesTransferred == 0) return;
        lastSample = new long[] {elapsedMs, bytesTransferred, bitrateEstimate};
    }
}
