/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) builder: not served by Maven Central here;
 * the app sets its fields directly. The processor chain and offload provider are app objects.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;

public final class DefaultAudioSink$Builder {
    public final Context context;
    public boolean buildCalled;
    public Object audioProcessorChain;
    public AudioTrackAudioOutputProvider audioOutputProvider;
    public Object audioOffloadSupportProvider;
    public Object audioTrackBufferSizeProvider;
    public AudioCapabilities audioCapabilities;

    public DefaultAudioSink$Builder(Context context) {
        this.context = context;
    }
}
