package app.dalnevia.sports;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.BuildCompat;
import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink$AudioTrackConfig;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider$Builder;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink$Builder;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer$Builder;
import androidx.media3.exoplayer.video.spherical.CameraMotionRenderer;

import java.util.ArrayList;

/**
 * Builds, in order, one video, one audio and one text renderer, four metadata renderers, and a
 * camera-motion renderer.
 */
public final class GamePlayer$RendererFactory {
    public final Context context;
    public final AdOverlayInfo codecAdapterFactory;
    public boolean enableDecoderFallback;

    public GamePlayer$RendererFactory(Context context2) {
        this.context = context2;
        this.codecAdapterFactory = new AdOverlayInfo(context2);
    }

    public final BaseRenderer[] createRenderers(Handler handler, ExoPlayerImpl$ComponentListener componentListener, ExoPlayerImpl$ComponentListener componentListener2, ExoPlayerImpl$ComponentListener componentListener3, ExoPlayerImpl$ComponentListener componentListener4) {
        ArrayList arrayList = new ArrayList();
        boolean z = this.enableDecoderFallback;
        MediaCodecVideoRenderer$Builder builder = new MediaCodecVideoRenderer$Builder(this.context);
        // The video and audio renderers share the same codec adapter factory.
        builder.codecAdapterFactory = this.codecAdapterFactory;
        // Video: 5 s joining time, decoder fallback as configured, and a dropped-frame report
        // after every 50 dropped frames.
        builder.allowedJoiningTimeMs = 5000;
        builder.enableDecoderFallback = z;
        builder.eventHandler = handler;
        builder.eventListener = componentListener;
        builder.maxDroppedFramesToNotify = 50;
        // A builder may be built only once. A handler and listener must be given together or not
        // at all.
        BuildCompat.checkState(!builder.buildCalled);
        BuildCompat.checkState((builder.eventHandler == null && builder.eventListener == null)
                || (builder.eventHandler != null && builder.eventListener != null));
        builder.buildCalled = true;
        arrayList.add(new MediaCodecVideoRenderer(builder));
        DefaultAudioSink$Builder builder2 = new DefaultAudioSink$Builder(this.context);
        BuildCompat.checkState(!builder2.buildCalled);
        builder2.buildCalled = true;
        // Each default is filled only when unset, so a value already on the builder wins.
        if (builder2.audioProcessorChain == null) {
            builder2.audioProcessorChain = new TvAppExpansions(new AudioProcessor[0]);
        }
        if (builder2.audioOutputProvider == null) {
            if (builder2.audioOffloadSupportProvider == null) {
                builder2.audioOffloadSupportProvider = new ClipActivity$OffloadSupportProvider(this.context);
            }
            if (builder2.audioTrackBufferSizeProvider == null) {
                builder2.audioTrackBufferSizeProvider = AudioSink$AudioTrackConfig.DEFAULT;
            }
            AudioTrackAudioOutputProvider$Builder builder3 = new AudioTrackAudioOutputProvider$Builder(this.context);
            AudioCapabilities audioCapabilities = this.context != null ? null : builder2.audioCapabilities;
            Context context2 = builder3.context;
            if (context2 == null) {
                builder3.audioCapabilities = audioCapabilities;
            }
            builder3.audioOffloadSupportProvider = builder2.audioOffloadSupportProvider;
            builder3.bufferSizeProvider = builder2.audioTrackBufferSizeProvider;
            if (builder3.audioOffloadSupportProvider == null) {
                builder3.audioOffloadSupportProvider = new ClipActivity$OffloadSupportProvider(context2);
            }
            builder2.audioOutputProvider = new AudioTrackAudioOutputProvider(builder3);
        } else {
            // With an output provider already set, the offload and buffer-size providers must be
            // unset, since they only feed the provider built above.
            BuildCompat.checkState(builder2.audioOffloadSupportProvider == null);
            BuildCompat.checkState(builder2.audioTrackBufferSizeProvider == null);
        }
        DefaultAudioSink defaultAudioSink = new DefaultAudioSink(builder2);
        arrayList.add(new MediaCodecAudioRenderer(this.context, this.codecAdapterFactory, this.enableDecoderFallback, handler, componentListener2, defaultAudioSink));
        arrayList.add(new TextRenderer(componentListener3, handler.getLooper()));
        Looper looper = handler.getLooper();
        // All four metadata renderers report to the same listener on the event handler's looper.
        for (int i = 0; i < 4; i++) {
            arrayList.add(new MetadataRenderer(componentListener4, looper));
        }
        arrayList.add(new CameraMotionRenderer());
        return (BaseRenderer[]) arrayList.toArray(new BaseRenderer[0]);
    }
}
