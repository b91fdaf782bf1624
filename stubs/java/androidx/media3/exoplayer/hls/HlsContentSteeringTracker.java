/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer-hls) class: not served by Maven Central here.
 * Only the state the app's merged code (Control$$ExternalSyntheticLambda0 kind 2) reads.
 */
package androidx.media3.exoplayer.hls;

import java.util.List;

public final class HlsContentSteeringTracker {
    public boolean isActive;
    public List<String> currentPathwayPriority;

    public void stopInternal() {
    }
}
