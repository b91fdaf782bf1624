/*
 * Bundles many small deferred actions into one Runnable: the constructor stores an action number
 * and a target object, and run() switches on that number, casts the target to the type that branch
 * expects and acts on it. Action 0 drives a timed series of device checks on daemon worker threads
 * and turns their JSON results into short plain-language findings sent to the host's bridge. The
 * default branch packs a trail of telemetry events into a size-limited batch, posts it and passes
 * the outcome to a TelemetryRunnable. The other branches are one-step callbacks on media playback,
 * DRM, video, UI and app objects, so each caller must pair an action number with a target of the
 * type that branch casts to.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import androidx.core.os.BuildCompat;
import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.Format$$ExternalSyntheticLambda0;
import androidx.media3.common.audio.AudioBecomingNoisyManager$AudioBecomingNoisyReceiver;
import androidx.media3.common.util.BackgroundThreadStateHandler$$ExternalSyntheticLambda0;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.NetworkTypeObserver$ListenerHolder;
import androidx.media3.common.util.SystemHandlerWrapper;
import androidx.media3.common.util.SystemHandlerWrapper$SystemMessage;
import androidx.media3.common.util.Util;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.ExoPlayerImplInternal;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.drm.DefaultDrmSession;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager$PreacquiredSessionReference;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm$$ExternalSyntheticLambda1;
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecCallback;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter$$ExternalSyntheticLambda0;
import androidx.media3.exoplayer.upstream.SlidingPercentile;
import androidx.media3.exoplayer.util.SpatializerWrapper;
import androidx.media3.exoplayer.video.DefaultVideoSink;
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper;
import androidx.media3.exoplayer.video.VideoFrameReleaseHelper$VSyncSamplerV33;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.ResultKt;

import org.json.JSONArray;
import org.json.JSONObject;

// One Runnable shared by many deferred actions; classId picks the action applied to target.
public final class ChecksRunnable implements Runnable {
    /**
     * Selects the branch of run(); 0 to 28 have their own cases and any other value takes the
     * default telemetry branch.
     */
    public final int classId;
    /**
     * The object the chosen branch works on; each branch casts it to its own type, so a mismatched
     * type fails at that cast.
     */
    public final Object target;

    public ChecksRunnable(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    /**
     * Builds the action that sends an analytics event through the player's collector, which is
     * case 5 in run().
     */
    public ChecksRunnable(ExoPlayerImplInternal player, int classId) {
        this.classId = 5;
        this.target = player;
    }

    // Counts down a pending codec flush and flushes once none are left.
    private final void flushCodecCallback() {
        AsynchronousMediaCodecCallback callback = (AsynchronousMediaCodecCallback) this.target;
        synchronized (callback.lock) {
            // Once the callback is shut down, a late flush task does nothing and leaves the
            // pending count as it is.
            if (!callback.shutDown) {
                long pending = callback.pendingFlushCount -= 1L;
                // Flush only when this was the last outstanding request: with two flushes queued,
                // the first brings the count to 1 and waits, the second brings it to 0 and
                // flushes.
                if (pending <= 0L) {
                    // A count below zero means more flush tasks ran than were requested, so an
                    // IllegalStateException is stored as the callback's internal exception instead
                    // of flushing.
                    if (pending < 0L) {
                        IllegalStateException e = new IllegalStateException();
                        synchronized (callback.lock) {
                            callback.internalException = e;
                        }
                    } else {
                        callback.flushInternal();
                    }
                }
            }
        }
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                // Runs each check step in turn within the overall budget, then reports the findings.
                Checks checks = (Checks) this.target;

                // The whole run shares a 58-second budget measured from when the checks started,
                // on the same uptime clock as the per-step timings.
                long admitMs = checks.started + 58000L;
                for (String id : checks.steps) {
                    long remaining = admitMs - SystemClock.uptimeMillis();
                    // A step starts only if the run has not been stopped and at least 1.5 s of the
                    // budget is left; otherwise it is reported as skipped.
                    if (!checks.stopped && remaining >= 1500L) {
                        long cap;
                        switch (id) {
                            case "base":
                                cap = 6000;
                                break;
                            case "machine":
                                cap = 7000;
                                break;
                            case "speed":
                                cap = 22000;
                                break;
                            case "network":
                                cap = 17000;
                                break;
                            case "script":
                                cap = 5500;
                                break;
                            default:
                                // An unknown step id gets the full budget as its cap, so only the
                                // remaining time limits it.
                                cap = 58000L;
                                break;
                        }
                        
                        // The wait is the smaller of the step cap and what is left of the budget:
                        // 50 s into the run, 8 s remain, so "speed" gets 8000 ms instead of 22000.
                        long capDeadline = Math.min(cap, remaining);

                        JSONObject obj = new JSONObject();
                        long t0 = SystemClock.uptimeMillis();
                        checks.tell(id, "running", 0L);

                        FutureTask<Boolean> task = new FutureTask(new CheckTask(checks, id, obj, t0, capDeadline));

                        // Each step runs on its own daemon thread, so a hung step cannot keep the
                        // process alive, and the named thread shows which step it belongs to.
                        Thread worker = new Thread(task, "dalnevia-check-" + id);
                        worker.setDaemon(true);
                        // Publishing the task lets a stop request cancel the step that is running
                        // now.
                        checks.running = task;
                        worker.start();

                        // The run may have been stopped while this check was starting.
                        if (checks.stopped) task.cancel(true);

                        String state;
                        try {
                            // Waits at most the step's allowance; each way the wait can end maps
                            // to one of the states done, stopped or failed.
                            task.get(capDeadline, TimeUnit.MILLISECONDS);
                            state = "done";
                        } catch (CancellationException|InterruptedException e) {
                            state = "stopped";
                        }
                        catch (TimeoutException e) {
                            // On a timeout the step is marked as having run out of time and the
                            // task is cancelled with interruption so the worker can stop.
                            state = "failed"; Checks.put(obj, "ranOut", true);
                            task.cancel(true);
                        }
                        catch (ExecutionException e) {
                            // A step that threw is recorded as failed together with the kind of
                            // its cause.
                            state = "failed"; Checks.put(obj, "error", Checks.kind(e.getCause()));
                        }
                        checks.running = null;
                        // Give an unfinished worker a moment to wind down.
                        if (!state.equals("done")) try { worker.join(250); } catch (InterruptedException ignore) {}

                        long took = SystemClock.uptimeMillis() - t0;
                        Checks.put(obj, "state", state); Checks.put(obj, "ms", took);

                        // Store a copy of this step's result.
                        JSONObject snap; synchronized (obj) {
                            // The copy is taken under the object's lock, so a worker still writing
                            // into it cannot change the stored result afterwards; if the copy
                            // cannot be made, an empty object is stored.
                            try { snap = new JSONObject(obj.toString()); } catch (Exception e) { snap = new JSONObject(); }
                        }
                        Checks.put(checks.results, id, snap);
                        checks.tell(id, state, took);

                    } else checks.tell(id, "skipped", 0L);
                }

                MainActivity.ClipBoard host = checks.host;
                // Run number and stopped flag are read once here so the reported event matches the
                // moment the summary is built.
                Integer run = checks.run; Boolean stopped = checks.stopped;
                Long took = SystemClock.uptimeMillis() - checks.started;

                JSONObject results;
                synchronized (checks.results) {
                    // Works on a copy of all results so the findings below are not affected by
                    // writes that come in meanwhile.
                    try { results = new JSONObject(checks.results.toString()); } catch (Exception e) { results = new JSONObject(); }
                }
                
                boolean partial = checks.stopped;

                ArrayList<String> found = new ArrayList<>();
                // When the run stopped early, the first finding says the summary is partial.
                if (partial) found.add("The check stopped early, so this is only part of the picture.");

                JSONObject network = results.optJSONObject("network");

                if (network != null) {
                    JSONArray hosts = network.optJSONArray("hosts");
                    JSONObject big = network.optJSONObject("big");

                    long kbps = big == null ? 0 : big.optLong("kbps");
                    
                    // A host counts as reached if it got a first byte, ours is set only when a
                    // reached host is marked own, and any host flagged filter or notTls marks the
                    // network as blocking.
                    boolean reached = false, block = false, ours = false;
                    for (int i = 0; hosts != null && i < hosts.length(); i++) {
                        JSONObject h = hosts.optJSONObject(i);
                        if (h.has("firstByte")) {
                            reached = true;
                            if (h.optBoolean("own", false)) ours = true;
                        }
                        if (h.optBoolean("filter") || h.optBoolean("notTls")) block = true;
                    }

                    if (block) found.add("Something on your network may be getting in the way of secure connections.");

                    // Only the first matching case adds a finding: no host reached (unless the
                    // network step itself was stopped), then reached but not our servers or a zero
                    // big-download speed in a full run, then under 5000 kbps as slow, then any
                    // speed without blocking as fine, then the data-plan note.
                    if (hosts != null && hosts.length() > 0 && !reached && !"stopped".equals(network.optString("state"))) found.add("This TV couldn\u2019t reach the internet during the check.");
                    else if (reached && (!ours || big != null && kbps == 0 && !partial)) found.add("This TV reached the internet, but not our servers.");
                    else if (kbps > 0 && kbps < 5000) found.add("Your internet looks slow right now.");
                    else if (kbps > 0 && !block) found.add("Your internet looks fine.");
                    else if (network.optBoolean("noRead")) found.add("You\u2019re on a data plan, so the download speed wasn\u2019t measured.");

                    JSONObject base = results.optJSONObject("base");
                    JSONObject join = base == null ? null : base.optJSONObject("network");
                    if (join != null) {
                        String band = join.optString("wifiBand");
                        // The 2.4 GHz tip is added only for a measured speed below 25000 kbps: at
                        // 12000 kbps the user gets both the fine-speed finding and this tip.
                        if ("2.4".equals(band) && kbps > 0 && kbps < 25000) found.add("This TV is connected over 2.4 GHz Wi-Fi. If your router also offers 5 GHz, joining that is usually faster.");
                    }
                }

                JSONObject page = results.optJSONObject("speed");
                JSONObject ui = page == null ? null : page.optJSONObject("page");
                // Screen speed is judged only when the page step recorded at least one move.
                if (ui != null && ui.optInt("moves") > 0) {
                    JSONObject paint = ui.optJSONObject("paint");
                    JSONObject gaps = ui.optJSONObject("gaps");
                    // Slow means median paint of 200 ms or more, worst paint of 1000 ms or more,
                    // or at least one gap in ten over 100 ms: 4 of 40 gaps gives 40 >= 40, which
                    // counts as slow.
                    boolean whit = paint != null && (paint.optInt("median") >= 200 || paint.optInt("worst") >= 1000)
                            || gaps != null && gaps.optInt("over100") * 10 >= Math.max(1, gaps.optInt("n"));
                    found.add(whit ? "The screen was slow to keep up during the check." : "The screen kept up well during the check.");
                } else if (ui != null && ui.optBoolean("empty")) found.add("Home had no games to show in time, so its speed couldn\u2019t be timed.");

                // The TV itself: memory, storage and heat.
                JSONObject base = results.optJSONObject("base");
                if (base != null) {
                    JSONObject mem = base.optJSONObject("memory");
                    JSONObject storage = base.optJSONObject("storage");
                    if (mem != null) found.add(mem.optBoolean("low") ? "This TV is short of memory right now." : "This TV has enough memory right now.");
                    // A storage object without freeMb reads as 0 and so also gives the low-storage
                    // finding.
                    if (storage != null && storage.optLong("freeMb") < 200) found.add("This TV is almost out of storage.");
                    // A thermal level of 3 or higher counts as running hot.
                    if (base.optInt("thermal") >= 3) found.add("This TV is running hot.");
                }
                JSONObject flash = results.optJSONObject("machine");
                if (flash != null && flash.optLong("flashMs") >= 2000) found.add("This TV\u2019s storage is slow.");

                JSONObject m = results.optJSONObject("app");
                // The app step can supply a ready-made finding as text, used only when it is not
                // empty.
                if (m != null && !m.optString("found").isEmpty()) found.add(m.optString("found"));

                // With fewer than two findings a closing line is added so the summary never shows
                // a single lonely item.
                if (found.size() < 2) found.add("Nothing else stood out.");

                // At most the first five findings are kept, so earlier findings such as the
                // partial-run note and network state take priority.
                found = new ArrayList<>(found.subList(0, Math.min(5, found.size())));

                JSONObject event = Checks.of("run", run, "stopped", stopped, "ms", took, "found", new JSONArray(found));
                // The summary goes to the host's bridge as a checkDone event carrying run,
                // stopped, total ms and the findings list.
                host.bridge.emit(event, "checkDone");
                
                return;
            case 1: {
                WebFix.Fixes fixes = (WebFix.Fixes) this.target;
                ((Context) fixes.id).unregisterReceiver((AudioBecomingNoisyManager$AudioBecomingNoisyReceiver) fixes.dir);
                return;
            }
            case 2: {
                AudioBecomingNoisyManager$AudioBecomingNoisyReceiver receiver = (AudioBecomingNoisyManager$AudioBecomingNoisyReceiver) this.target;
                // Playback is changed through updatePlayWhenReady(3, false) only while the owning
                // manager's proven flag is set.
                if (receiver.this$0.proven) {
                    receiver.listener.this$0.updatePlayWhenReady(3, false);
                }
                return;
            }
            case 3: {
                NetworkTypeObserver$ListenerHolder holder = (NetworkTypeObserver$ListenerHolder) this.target;
                // The listener is held by a reference that may already be cleared, in which case
                // the change is ignored.
                DefaultBandwidthMeter$$ExternalSyntheticLambda0 listener = (DefaultBandwidthMeter$$ExternalSyntheticLambda0) holder.listener.get();
                if (listener != null) {
                    int networkType = holder.this$0.getNetworkType();
                    DefaultBandwidthMeter meter = listener.f$0;
                    synchronized (meter) {
                        int previousType = meter.networkType;
                        // The meter reacts only when it has no type yet or is set to reset on
                        // changes, and only when the type differs or no country code is known yet.
                        if ((previousType == 0 || meter.resetOnNetworkTypeChange)
                                && (previousType != networkType || meter.countryCode == null)) {
                            meter.networkType = networkType;
                            // For types 1, 0 and 8 the type is stored but the estimate and
                            // counters stay as they are.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                if (meter.countryCode == null) {
                                    Context context = meter.context;
                                    String deviceInfo = Util.DEVICE_DEBUG_INFO;
                                    String countryCode;
                                    TelephonyManager telephonyManager;
                                    String networkCountryIso;
                                    // The country comes from the mobile network's ISO code when a
                                    // telephony service gives a non-empty one, otherwise from the
                                    // default locale, upper-cased either way.
                                    if (context != null
                                            && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                            && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                        countryCode = ResultKt.toUpperCase(networkCountryIso);
                                    } else {
                                        countryCode = ResultKt.toUpperCase(Locale.getDefault().getCountry());
                                    }
                                    meter.countryCode = countryCode;
                                }
                                meter.bitrateEstimate = meter.getInitialBitrateEstimateForNetworkType(networkType);
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // The partial sample collected so far is reported before
                                // resetting; its elapsed time counts only while streams are open,
                                // otherwise 0 ms is passed.
                                meter.maybeNotifyBandwidthSample(meter.streamCount > 0
                                        ? (int) (elapsedRealtime - meter.sampleStartTimeMs) : 0,
                                        meter.sampleBytesTransferred, meter.bitrateEstimate);
                                meter.sampleStartTimeMs = elapsedRealtime;
                                meter.sampleBytesTransferred = 0L;
                                meter.totalBytesTransferred = 0L;
                                meter.totalElapsedTimeMs = 0L;
                                // Clearing the sliding percentile drops all samples from the old
                                // network so new estimates are not mixed with them.
                                SlidingPercentile slidingPercentile = meter.slidingPercentile;
                                slidingPercentile.samples.clear();
                                slidingPercentile.currentSortOrder = -1;
                                slidingPercentile.nextSampleIndex = 0;
                                slidingPercentile.totalWeight = 0;
                            }
                        }
                    }
                }
                return;
            }
            case 4: {
                ExoPlayerImpl player = (ExoPlayerImpl) this.target;
                String deviceInfo = Util.DEVICE_DEBUG_INFO;
                int audioSessionId = BuildCompat.getAudioManager(player.applicationContext).generateAudioSessionId();
                // A result of -1 from the audio manager is stored as session id 0.
                if (audioSessionId == -1) {
                    audioSessionId = 0;
                }
                ReorderingBufferQueue audioSessionIdState = player.audioSessionIdState;
                Looper looper = Looper.myLooper();
                Object currentId;
                // Which stored value is current depends on the calling looper: the background
                // handler's thread reads pendingBuffers, and any other thread must be the one of
                // outputConsumer or checkState fails.
                if (looper == ((SystemHandlerWrapper) audioSessionIdState.unusedParsableByteArrays).handler.getLooper()) {
                    currentId = audioSessionIdState.pendingBuffers;
                } else {
                    BuildCompat.checkState(looper == ((SystemHandlerWrapper) audioSessionIdState.outputConsumer).handler.getLooper());
                    currentId = audioSessionIdState.lastQueuedBuffer;
                }
                // Nothing is sent when the new id equals the current one, so repeated runs do not
                // send the same update twice.
                if (((Integer) currentId).intValue() != audioSessionId) {
                    Integer sessionId = audioSessionId;
                    audioSessionIdState.lastQueuedBuffer = sessionId;
                    BackgroundThreadStateHandler$$ExternalSyntheticLambda0 update = new BackgroundThreadStateHandler$$ExternalSyntheticLambda0(audioSessionIdState, sessionId, 0);
                    SystemHandlerWrapper backgroundHandler = (SystemHandlerWrapper) audioSessionIdState.unusedParsableByteArrays;
                    // The background update is posted only while that handler's thread is alive,
                    // so a finished thread is skipped.
                    if (backgroundHandler.handler.getLooper().getThread().isAlive()) {
                        backgroundHandler.post(update);
                    }
                    SystemHandlerWrapper handler = player.internalPlayer.handler;
                    SystemHandlerWrapper$SystemMessage message = handler.obtainMessage(40, audioSessionId, 0);
                    Message platformMessage = message.message;
                    // The message with the new session id is put at the front of the internal
                    // player's queue so it is handled before earlier queued messages, and its
                    // wrapper is recycled afterwards.
                    handler.handler.sendMessageAtFrontOfQueue(platformMessage);
                    message.recycle();
                }
                return;
            }
            case 5: {
                DefaultAnalyticsCollector analyticsCollector = ((ExoPlayerImplInternal) this.target).analyticsCollector;
                analyticsCollector.sendEvent(analyticsCollector.generateCurrentPlayerMediaPeriodEventTime(), 1034,
                        new Format$$ExternalSyntheticLambda0(20));
                return;
            }
            case 6: {
                DefaultAnalyticsCollector collector = (DefaultAnalyticsCollector) this.target;
                // The event is sent before the listeners are released so they still receive it.
                collector.sendEvent(collector.generateCurrentPlayerMediaPeriodEventTime(), 1028,
                        new Format$$ExternalSyntheticLambda0(27));
                collector.listeners.release();
                return;
            }
            case 7:
                ((Schedule.Competition) this.target).updateCurrentAudioCapabilities();
                return;
            case 8:
                ListenerSet listenerSet = (ListenerSet) this.target;
                // The event is sent only when running on the listener set's own thread; on any
                // other thread nothing happens.
                if (Thread.currentThread() == listenerSet.thread) {
                    listenerSet.sendEvent(-1, new FrameworkMediaDrm$$ExternalSyntheticLambda1(3));
                    return;
                }
                return;
            case 9: {
                DefaultAudioSink sink = (DefaultAudioSink) this.target;
                // Skipped silence is reported once 300000 microseconds (300 ms) have built up, and
                // the counter then restarts from zero.
                if (sink.accumulatedSkippedSilenceDurationUs >= 300000L) {
                    ((MediaCodecAudioRenderer) sink.listener.view).hasPendingReportedSkippedSilence = true;
                    sink.accumulatedSkippedSilenceDurationUs = 0L;
                }
                return;
            }
            case 10: {
                DefaultDrmSessionManager$PreacquiredSessionReference reference = (DefaultDrmSessionManager$PreacquiredSessionReference) this.target;
                // The isReleased flag makes this a one-time release: a second run finds it set and
                // does nothing.
                if (!reference.isReleased) {
                    DrmSession session = reference.session;
                    if (session != null) {
                        session.release(reference.eventDispatcher);
                    }
                    // The reference also removes itself from its manager's list of preacquired
                    // session references.
                    reference.this$0.preacquiredSessionReferences.remove(reference);
                    reference.isReleased = true;
                }
                return;
            }
            case 11:
                ((DefaultDrmSession) this.target).release(null);
                return;
            case 12:
                ((AdOverlayInfo) this.target).onPrepared();
                return;
            case 13:
                flushCodecCallback();
                return;
            case 14: {
                DefaultTrackSelector selector = (DefaultTrackSelector) this.target;
                // The internal player is notified only when channel counts are constrained to
                // device capabilities, the SDK is 32 or higher and the spatializer reports
                // support.
                if (selector.playerParameters.constrainAudioChannelCountToDeviceCapabilities
                        && Build.VERSION.SDK_INT >= 32) {
                    SpatializerWrapper spatializer = selector.spatializer;
                    if (spatializer != null && spatializer.spatializationSupported) {
                        ExoPlayerImplInternal internalPlayer = selector.listener;
                        if (internalPlayer != null) {
                            internalPlayer.handler.obtainMessage(10, null).sendToTarget();
                        }
                    }
                }
                return;
            }
            case 15:
                ((DefaultVideoSink) this.target).listener.onFrameAvailableForRendering();
                return;
            case 16:
                ((PlaybackVideoGraphWrapper) this.target).pendingFlushCount--;
                return;
            case 17: {
                VideoFrameReleaseHelper$VSyncSamplerV33 sampler = (VideoFrameReleaseHelper$VSyncSamplerV33) this.target;
                // The sampler registers itself for the next vsync callback.
                sampler.choreographer.postVsyncCallback(sampler);
                return;
            }
            case 18: {
                SphericalGLSurfaceView view = (SphericalGLSurfaceView) this.target;
                Surface surface = view.surface;
                if (surface != null) {
                    // Each listening player drops its video output before the surface is released,
                    // so none keeps drawing to a released surface.
                    for (ExoPlayerImpl$ComponentListener componentListener : (CopyOnWriteArrayList<ExoPlayerImpl$ComponentListener>) view.videoSurfaceListeners) {
                        componentListener.this$0.setVideoOutputInternal(null);
                    }
                }
                SurfaceTexture surfaceTexture = view.surfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                // Both fields are cleared so a later run finds nothing to release a second time.
                view.surfaceTexture = null;
                view.surface = null;
                return;
            }
            case 19:
                ((DefaultTimeBar) this.target).stopScrubbing(false);
                return;
            case 20:
                ((PlayerControlView) this.target).updateProgress();
                return;
            case 21:
                ((PlayerView) this.target).invalidate();
                return;
            case 22:
                Process process = (Process) this.target;
                try {
                    // The process gets three seconds before it is destroyed; an interrupt during
                    // the wait ends the action without destroying it.
                    Thread.sleep(3000);
                    process.destroy();
                } catch (InterruptedException e) {}
                return;
            case 23: {
                Schedule.Game game = (Schedule.Game) this.target;
                ConcurrentHashMap.KeySetView queued = FullHighlights.queued;
                try {
                    FullHighlights.find(game.id, false);
                } finally {
                    // The game is taken out of the queued set even if the search throws, so it can
                    // be queued again later.
                    queued.remove(game.id);
                }
                return;
            }
            case 24:
                ((MultiviewActivity.Tile) this.target).notice.setVisibility(View.GONE);
                return;
            case 25:
                ((MultiviewActivity.Tile.Callback) this.target).owner.poster.setVisibility(View.GONE);
                return;
            case 26:
                Sniffer.destroyView((WebView[]) this.target);
                return;
            case 27:
                Sniffer.Script script = (Sniffer.Script) this.target;
                // The script is started only while its run count is still 0.
                if (script.runs == 0) {
                    script.run();
                    return;
                }
                return;
            case 28: {
                SyncLan lan = ((SyncLan$1) this.target).this$0;
                // The resolving flag is cleared before asking for the next entry so resolveNext
                // can start another resolution.
                lan.resolving = false;
                lan.resolveNext();
                return;
            }
            default:
                int sent = 0;
                int i = 0;
                JSONArray trail = (JSONArray) this.target;
                try {
                    Telemetry.testDevice = Chip.testMachine(Telemetry.appContext);

                    JSONObject box = Qr.of("v", 2, "tv_id", Telemetry.id(), "app", "1.7.2", "build", 38, "control", Control.serial(), "at", System.currentTimeMillis(), "tv", Chip.brief(Telemetry.appContext));
                    Telemetry.context(box);

                    JSONArray events = new JSONArray();
                    // The size estimate starts from the envelope plus 16 bytes of slack, and each
                    // event adds its UTF-8 length plus 1 for a separator.
                    int bytes = box.toString().getBytes(StandardCharsets.UTF_8).length + 16;
                    for (i = 0; i < trail.length(); i++) {
                        int k = String.valueOf(trail.opt(i)).getBytes(StandardCharsets.UTF_8).length + 1;
                        // Events are added until the batch would pass 60000 bytes, but the first
                        // event always goes in: with a 2000-byte envelope and 20000-byte events,
                        // two events fit (42018 bytes) and the third would reach 62019, so i stops
                        // at 2.
                        if (i > 0 && bytes + k > 60000) break;
                        bytes += k; events.put(trail.opt(i));
                    }
                    Qr.put(box, "events", events);
                    // The post result is kept in sent; if anything before it throws a
                    // RuntimeException, sent stays 0 and i holds how far packing got.
                    sent = Telemetry.post("live", box.toString());
                } catch (RuntimeException e) {}
                // Always hand back the outcome, even when building or posting failed.
                Telemetry.run(new TelemetryRunnable(trail, sent, i, 0));
                return;
        }
    }
}
