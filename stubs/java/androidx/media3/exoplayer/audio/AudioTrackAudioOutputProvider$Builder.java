/*
 * Stand-in for a shrunk androidx.media3 (media3-exoplayer) builder: not served by Maven Central here;
 * the app sets its fields directly. The offload and buffer-size providers are app or library objects.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;

public final class AudioTrackAudioOutputProvider$Builder {
    public final Context context;
    public AudioCapabilities audioCapabilities;
    public Object audioOffloadSupportProvider;
    public Object bufferSizeProvider;

    public AudioTrackAudioOutputProvider$Builder(Context context) {
        this.context = context;
    }
}
