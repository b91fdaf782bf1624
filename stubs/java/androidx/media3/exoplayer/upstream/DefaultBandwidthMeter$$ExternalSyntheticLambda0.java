/*
 * Stand-in for a shrinker-made androidx.media3 lambda (not served by Maven Central here): the
 * bandwidth meter's network-type listener.
 */
package androidx.media3.exoplayer.upstream;

public final class DefaultBandwidthMeter$$ExternalSyntheticLambda0 {
    public final DefaultBandwidthMeter f$0;

    public DefaultBandwidthMeter$$ExternalSyntheticLambda0(DefaultBandwidthMeter meter) {
        this.f$0 = meter;
    }
}
