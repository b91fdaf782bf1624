/*
 * Stand-in for androidx.media3 (media3-exoplayer) ExoPlayerImpl: not served by Maven Central here,
 * and the app reaches into its shrunk fields. A player that decodes nothing but does the rest for
 * real: prepare() loads the current item through its DataSource on a background thread, then on the
 * application looper the player goes BUFFERING -> READY, plays (position runs on the clock), reports
 * the decoder, input format, first frame and video size, refreshes live HLS playlists, ends VOD items
 * (moving through a list of items) and reports load failures as PlaybackExceptions (2004 with the
 * HTTP status, 2001/2002 for connection failures and timeouts).
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Player$Listener;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource$InvalidResponseCodeException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector$Parameters;

import app.dalnevia.sports.PlayerEvent;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public class ExoPlayerImpl extends BasePlayer implements ExoPlayer {
    /** How often the player looks at its position and live playlist while prepared. */
    private static final long TICK_MS = 250;

    // Fields the app's merged library code reads.
    public final Context applicationContext;
    public final ListenerSet listeners;
    public final DefaultAnalyticsCollector analyticsCollector;
    public final ExoPlayerImplInternal internalPlayer;
    public final ReorderingBufferQueue audioSessionIdState = new ReorderingBufferQueue();
    public boolean skipSilenceEnabled;
    public Object videoOutput;
    public int repeatMode = Player.REPEAT_MODE_OFF;
    public boolean shuffleModeEnabled;
    /** The video format playing, set when the stream is loaded (before the first frame is reported). */
    public Format videoFormat;

    private final DefaultTrackSelector trackSelector;
    private final Looper applicationLooper;
    private final Handler handler;
    private final ExecutorService loader;
    private final DataSource.Factory itemDataSourceFactory = new DefaultHttpDataSource.Factory();
    private final Runnable tick = this::tick;

    private final ArrayList<MediaSource> sources = new ArrayList<>();
    private Timeline timeline = Timeline.EMPTY;
    private int currentIndex;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean isPlaying;
    private boolean released;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private Tracks tracks = Tracks.EMPTY;

    /** Changes with every load, stop and error, so late background results are dropped. */
    private int generation;
    private MediaLoader.Loaded loaded;
    private boolean backgroundBusy;
    private long lastRefreshRealtime;

    // Position: positionBaseMs at positionRealtime, running on while playing.
    private long positionBaseMs;
    private long positionRealtime;
    /** A position asked for by a seek or by setMediaItems, used by the next load; TIME_UNSET = default. */
    private long requestedPositionMs = C.TIME_UNSET;
    private long durationMs = C.TIME_UNSET;
    private boolean live;
    private long liveEdgeMs;

    public ExoPlayerImpl(ExoPlayer.Builder builder) {
        this.applicationContext = builder.context.getApplicationContext();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.applicationLooper = looper;
        this.handler = new Handler(looper);
        this.listeners = new ListenerSet(looper.getThread());
        this.analyticsCollector = new DefaultAnalyticsCollector(looper.getThread());
        ExoPlayerImpl$ComponentListener componentListener = new ExoPlayerImpl$ComponentListener(this);
        this.trackSelector = new DefaultTrackSelector(applicationContext);
        BaseRenderer[] renderers = builder.renderersFactory != null
                ? builder.renderersFactory.createRenderers(handler, componentListener, componentListener, componentListener, componentListener)
                : new BaseRenderer[0];
        this.internalPlayer = new ExoPlayerImplInternal(analyticsCollector, new SystemHandlerWrapper(handler), renderers);
        this.loader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "StandInPlayerLoader");
            t.setDaemon(true);
            return t;
        });
    }

    // ---- listeners

    @Override
    public void addListener(Player$Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player$Listener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsCollector.addListener(listener);
    }

    private void send(int flag, java.util.function.Consumer<Player$Listener> call) {
        listeners.sendEvent(flag, listener -> call.accept((Player$Listener) listener));
    }

    private void sendAnalytics(int flag, java.util.function.Consumer<AnalyticsListener> call) {
        analyticsCollector.sendEvent(analyticsCollector.generateCurrentPlayerMediaPeriodEventTime(), flag,
                listener -> call.accept((AnalyticsListener) listener));
    }

    // ---- playlist

    public void setMediaSource(MediaSource source) {
        setSources(Collections.singletonList(source), 0, C.TIME_UNSET);
    }

    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        ArrayList<MediaSource> list = new ArrayList<>();
        for (MediaItem item : items) list.add(() -> item);
        setSources(list, startIndex, startPositionMs);
    }

    private void setSources(List<MediaSource> list, int startIndex, long startPositionMs) {
        verifyApplicationThread();
        MediaItem before = currentItem();
        boolean prepared = playbackState != Player.STATE_IDLE;
        generation++;
        sources.clear();
        sources.addAll(list);
        currentIndex = list.isEmpty() ? 0 : Math.max(0, Math.min(startIndex, list.size() - 1));
        requestedPositionMs = startPositionMs;
        setPosition(startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
        loaded = null;
        timeline = new Timeline(list.size());
        MediaItem now = currentItem();
        if (now != before) {
            listeners.sendEvent(1, new PlayerEvent(now, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, 0));
        }
        if (prepared) {
            if (sources.isEmpty()) setState(Player.STATE_ENDED);
            else startLoad();
        }
    }

    public int getMediaItemCount() {
        return sources.size();
    }

    public int getCurrentMediaItemIndex() {
        return currentIndex;
    }

    private MediaItem currentItem() {
        return sources.isEmpty() ? null : sources.get(currentIndex).getMediaItem();
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public boolean hasNextMediaItem() {
        return timeline.getNextWindowIndex(currentIndex, repeatMode, shuffleModeEnabled) != C.INDEX_UNSET;
    }

    // ---- state

    public void prepare() {
        verifyApplicationThread();
        if (released || playbackState != Player.STATE_IDLE) return;
        if (sources.isEmpty()) {
            setState(Player.STATE_ENDED);
            return;
        }
        startLoad();
    }

    public void stop() {
        verifyApplicationThread();
        generation++;
        backgroundBusy = false;
        handler.removeCallbacks(tick);
        setPosition(getCurrentPosition());
        setState(Player.STATE_IDLE);
    }

    public void release() {
        if (released) return;
        generation++;
        handler.removeCallbacksAndMessages(null);
        setPosition(getCurrentPosition());
        isPlaying = false;
        playbackState = Player.STATE_IDLE;
        released = true;
        loader.shutdownNow();
        listeners.release();
        analyticsCollector.listeners.release();
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        verifyApplicationThread();
        updatePlayWhenReady(Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST, playWhenReady);
    }

    /** Sets play-when-ready for a reason; the listeners hear of a change. */
    public void updatePlayWhenReady(int reason, boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady || released) return;
        this.playWhenReady = playWhenReady;
        send(5, l -> l.onPlayWhenReadyChanged(playWhenReady, reason));
        updateIsPlaying();
    }

    /** Nothing is heard from the stand-in, so the volume changes nothing. */
    public void setVolume(float volume) {
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelector.playerParameters;
    }

    /** Kept as the selector's parameters; the stand-in applies the video caps at the next load. */
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelector.playerParameters = (DefaultTrackSelector$Parameters) parameters;
    }

    public void setVideoOutputInternal(Object videoOutput) {
        this.videoOutput = videoOutput;
    }

    public void verifyApplicationThread() {
        if (Looper.myLooper() != applicationLooper) {
            throw new IllegalStateException("Player is accessed on the wrong thread: " + Thread.currentThread().getName()
                    + ", expected " + applicationLooper.getThread().getName());
        }
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        send(4, l -> l.onPlaybackStateChanged(state));
        updateIsPlaying();
        if (state == Player.STATE_READY) scheduleTick();
    }

    private void updateIsPlaying() {
        boolean playing = playWhenReady && playbackState == Player.STATE_READY && !released;
        if (playing == isPlaying) return;
        setPosition(getCurrentPosition());
        isPlaying = playing;
        send(7, l -> l.onIsPlayingChanged(playing));
    }

    // ---- position

    public long getCurrentPosition() {
        long position = positionBaseMs + (isPlaying ? now() - positionRealtime : 0);
        if (durationMs != C.TIME_UNSET) position = Math.min(position, durationMs);
        if (live) position = Math.min(position, liveEdgeMs);
        return Math.max(0, position);
    }

    public long getDuration() {
        return durationMs;
    }

    /** How far behind the live edge playback is, in ms; C.TIME_UNSET when not live. */
    public long getCurrentLiveOffset() {
        return live ? Math.max(0, liveEdgeMs - getCurrentPosition()) : C.TIME_UNSET;
    }

    private void setPosition(long positionMs) {
        positionBaseMs = positionMs;
        positionRealtime = now();
    }

    private static long now() {
        return android.os.SystemClock.elapsedRealtime();
    }

    public void seekTo(int mediaItemIndex, long positionMs, boolean isRepeatingCurrentItem) {
        verifyApplicationThread();
        if (mediaItemIndex < 0 || (!sources.isEmpty() && mediaItemIndex >= sources.size())) return;
        boolean itemChanged = mediaItemIndex != currentIndex;
        currentIndex = mediaItemIndex;
        requestedPositionMs = positionMs;
        if (itemChanged) {
            loaded = null;
            listeners.sendEvent(1, new PlayerEvent(currentItem(), Player.MEDIA_ITEM_TRANSITION_REASON_SEEK, 0));
        }
        if (playbackState == Player.STATE_IDLE || sources.isEmpty()) {
            setPosition(positionMs == C.TIME_UNSET ? 0 : positionMs);
            return;
        }
        if (itemChanged || loaded == null) {
            startLoad();
        } else {
            setPosition(positionMs == C.TIME_UNSET ? loaded.defaultPositionMs : positionMs);
            if (playbackState == Player.STATE_ENDED) setState(Player.STATE_READY);
        }
    }

    public void seekToCurrentItem(int seekCommand, long positionMs) {
        seekTo(currentIndex, positionMs, false);
    }

    public void seekToDefaultPosition() {
        seekTo(currentIndex, C.TIME_UNSET, false);
    }

    /** A seek that is not done (no item to go to). */
    public void ignoreSeek() {
    }

    // ---- loading

    private void startLoad() {
        int gen = ++generation;
        handler.removeCallbacks(tick);
        backgroundBusy = false;
        setState(Player.STATE_BUFFERING);
        MediaSource source = sources.get(currentIndex);
        long start = requestedPositionMs;
        TrackSelectionParameters params = trackSelector.playerParameters;
        loader.execute(() -> {
            try {
                MediaLoader.Loaded result = MediaLoader.load(source, itemDataSourceFactory, params, start);
                handler.post(() -> onLoaded(gen, result, start));
            } catch (Throwable error) {
                handler.post(() -> fail(gen, error));
            }
        });
    }

    private void onLoaded(int gen, MediaLoader.Loaded result, long start) {
        if (gen != generation || released) return;
        loaded = result;
        tracks = result.tracks;
        durationMs = result.durationMs;
        live = result.live;
        liveEdgeMs = result.windowMs;
        lastRefreshRealtime = now();
        requestedPositionMs = C.TIME_UNSET;
        setPosition(start == C.TIME_UNSET ? result.defaultPositionMs : start);
        videoFormat = result.videoFormat;
        Format format = result.videoFormat;
        if (format != null) {
            String decoder = "standin." + (format.sampleMimeType != null ? format.sampleMimeType : "video");
            sendAnalytics(1021, l -> l.onVideoDecoderInitialized(decoder));
            sendAnalytics(1017, l -> l.onVideoInputFormatChanged(format));
        }
        setState(Player.STATE_READY);
        if (gen != generation) return;
        if (format != null) {
            send(26, Player$Listener::onRenderedFirstFrame);
            if (format.width > 0 && format.height > 0
                    && (videoSize.width != format.width || videoSize.height != format.height)) {
                VideoSize size = new VideoSize(format.width, format.height);
                videoSize = size;
                send(25, l -> l.onVideoSizeChanged(size));
            }
        }
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void tick() {
        if (released || playbackState != Player.STATE_READY || loaded == null) return;
        MediaLoader.Loaded current = loaded;
        long position = getCurrentPosition();
        if (!live && durationMs != C.TIME_UNSET && position >= durationMs && isPlaying) {
            itemEnded();
            return;
        }
        // A live HLS playlist is read again (through the app's parsers) once a target duration has passed.
        if (!backgroundBusy && live && current.media != null
                && now() - lastRefreshRealtime >= Math.max(1000, current.targetDurationMs)) {
            int gen = generation;
            backgroundBusy = true;
            lastRefreshRealtime = now();
            loader.execute(() -> {
                try {
                    MediaLoader.refresh(current);
                    handler.post(() -> refreshed(gen, current));
                } catch (Throwable error) {
                    handler.post(() -> fail(gen, error));
                }
            });
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void refreshed(int gen, MediaLoader.Loaded current) {
        if (gen != generation || released) return;
        backgroundBusy = false;
        liveEdgeMs = current.windowMs;
        if (!current.live && live) {
            live = false;
            durationMs = current.durationMs;
        }
    }

    private void itemEnded() {
        int next = timeline.getNextWindowIndex(currentIndex, repeatMode, shuffleModeEnabled);
        if (next == C.INDEX_UNSET) {
            setPosition(durationMs);
            setState(Player.STATE_ENDED);
            return;
        }
        currentIndex = next;
        requestedPositionMs = C.TIME_UNSET;
        setPosition(0);
        listeners.sendEvent(1, new PlayerEvent(currentItem(), Player.MEDIA_ITEM_TRANSITION_REASON_AUTO, 0));
        if (playbackState == Player.STATE_READY) startLoad();
    }

    private void fail(int gen, Throwable error) {
        if (gen != generation || released) return;
        PlaybackException exception = toPlaybackException(error);
        generation++;
        backgroundBusy = false;
        handler.removeCallbacks(tick);
        setPosition(getCurrentPosition());
        boolean wasPlaying = isPlaying;
        int stateBefore = playbackState;
        isPlaying = false;
        playbackState = Player.STATE_IDLE;
        int failed = generation;
        send(10, l -> l.onPlayerError(exception));
        // A listener that prepared again from onPlayerError has moved on: no stale events then.
        if (failed != generation || released) return;
        if (stateBefore != Player.STATE_IDLE) send(4, l -> l.onPlaybackStateChanged(Player.STATE_IDLE));
        if (wasPlaying) send(7, l -> l.onIsPlayingChanged(false));
    }

    /** The error code media3 gives a load failure, found along the cause chain. */
    static PlaybackException toPlaybackException(Throwable error) {
        int code = error instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED : PlaybackException.ERROR_CODE_UNSPECIFIED;
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource$InvalidResponseCodeException) {
                code = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
                break;
            }
            if (t instanceof SocketTimeoutException) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            }
            if (t instanceof UnknownHostException || t instanceof SocketException || t instanceof SSLException) {
                code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                break;
            }
        }
        return new PlaybackException(error instanceof IOException ? "Source error" : "Unexpected runtime error", error, code);
    }
}
