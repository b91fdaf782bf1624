/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) class: not served by Maven Central here.
 * Only the callback holder the app's merged code reads.
 */
package androidx.media3.exoplayer.upstream.contentsteering;

import androidx.media3.common.AdOverlayInfo;

public final class SteeringManifestTracker {
    public AdOverlayInfo callback;
}
