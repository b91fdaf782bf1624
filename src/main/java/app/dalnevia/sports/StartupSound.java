/*
 * Plays a bundled 16-bit stereo WAV on a daemon thread that the constructor starts, once held()
 * has waited for the app to be opened or brought to the foreground and has checked mute, ringer
 * mode, other media and audio focus. Playback streams PCM into an AudioTrack and, if that fails
 * before sound starts, retries with MediaPlayer. Both loops poll level(), which turns the stopAt
 * and fadeMs values set by close() into a falling volume, so any thread can stop or fade the sound
 * by calling close(). The static active field keeps at most one instance registered, and run()
 * records the outcome and reports it.
 */
package app.dalnevia.sports;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Plays the startup sound while the app opens.
 */
public final class StartupSound implements Runnable {

  /**
   * At 48000 frames per second with 4 bytes per stereo 16-bit frame, one second of PCM is 192000
   * bytes.
   */
  private static final int SAMPLE_RATE_HZ = 48000;
  private static final long PCM_OFFSET = 44;            // WAV header
  private static final int CHANNEL_COUNT = 2;
  /**
   * Frames left unplayed at the end: 4800 frames at 48000 Hz is 100 ms, subtracted in stream()
   * from the frame count the loop waits for.
   */
  private static final long EDGE_TRIM_FRAMES = 4800;

  public final Context context;
  /**
   * False makes held() return "ineligible" at once, without waiting.
   */
  public final boolean eligible;
  // When it must be gone, and how to take it.
  public String reason;                                // why it stops
  public long fadeMs;                                  // how long the volume fades
  /**
   * Volatile because the sound thread reads it while other threads write it through close().
   */
  public volatile long stopAt;                         // when it is silent; 0 while not stopping
  public final long createdAt = SystemClock.uptimeMillis();
  /**
   * Set by claim() or level(); held() polls it while waiting, so it must be visible across
   * threads.
   */
  public volatile boolean opened;
  public final boolean first;                          // not yet opened when created
  public volatile long playedAt;                       // when playback started
  public long endedAt;                                 // when it stopped for good
  public String way = "track";                         // "track", or "player" after falling back
  public String outcome;                               // how it ended; null until then
  /**
   * Read only by diagnostic(); 0 reports -1 for animationAfterCreateMs and null for
   * playRelativeToAnimationMs.
   */
  public long animationAt;
  public boolean reported;                             // each sound is tallied once
  public volatile boolean gaveUp;                      // stopped waiting to be opened
  /**
   * Throttles the foreground check in level() to once every 250 ms.
   */
  public long lookedAt;                                // last foreground check
  public AudioManager audio;
  public AudioFocusRequest focusRequest;

  /** The sound playing now, if any. One at a time. */
  public static volatile StartupSound active;
  public static StartupSound early;

  /**
   * True only between a granted focus request and abandonFocus(), so focus is released once.
   */
  public boolean focused;

  public final FocusChangeListener focusListener = new FocusChangeListener(this);

  /**
   * The replaced sound is only told to stop with no fade; its own thread later finishes and clears
   * active only if active still points at it.
   */
  public StartupSound(Context context, boolean eligible, boolean opened) {
    this.context = context;
    this.eligible = eligible;
    this.opened = opened;
    this.first = !opened;
    synchronized (StartupSound.class) {
      StartupSound replaced = active;
      if (replaced != null) replaced.close(0, "replaced");
      active = this;
    }
    // Marked daemon so this thread never keeps the JVM from exiting.
    Thread thread = new Thread(this, "dalnevia-sound");
    thread.setDaemon(true);
    thread.start();
  }


  /**
   * Marks the sound opened unless held() already gave up waiting, in which case it returns false
   * and the sound stays uncounted. Passing true also fades it out over 100 ms as "ineligible".
   * Holding the same lock that held() uses to set gaveUp means an open racing the give-up is
   * either honored or refused, never half applied.
   */
  public boolean claim(boolean first) {
    synchronized (this) {
      if (gaveUp) return false;
      if (first) close(100, "ineligible");
      opened = true;
      return true;
    }
  }
  
 
  /**
   * A zero fade always overrides, so a hard stop can cut a running fade short, while a second
   * fading request is ignored once stopAt is set. Example: close(100, ...) at uptime 5000 sets
   * stopAt to 5100, and level() falls from 1 to 0 over those 100 ms.
   */
  public void close(long fadeMs, String reason) {
    synchronized (this) {
      if (stopAt != 0 && fadeMs > 0) return;   // already fading; don't restart it
      this.reason = reason;
      this.fadeMs = fadeMs;
      stopAt = SystemClock.uptimeMillis() + fadeMs;
    }
  }
  
  /**
   * One builder shared by the focus request, AudioTrack and MediaPlayer, so all three describe the
   * same stream.
   */
  public static AudioAttributes attributes() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
  }

  public synchronized JSONObject diagnostic() {
    // endedAt of 0 means still playing, so durations run up to now; timings for events that have
    // not happened report -1.
    long ended = endedAt != 0 ? endedAt : SystemClock.uptimeMillis();
    return Checks.of(
      "soundId", "B6-early-velvet-9s",
      "outcome", outcome != null ? outcome : "playing",
      "way", way,
      "started", playedAt != 0,
      "completed", "complete".equals(outcome),
      "closed", outcome != null,
      "enabled", !"disabled".equals(outcome),
      "playAfterCreateMs", playedAt == 0 ? -1 : playedAt - createdAt,
      "processToPlayMs",
        playedAt != 0 && first ? playedAt - Process.getStartUptimeMillis() : -1,
      "animationAfterCreateMs", animationAt == 0 ? -1 : animationAt - createdAt,
      "playRelativeToAnimationMs",
        playedAt != 0 && animationAt != 0 ? playedAt - animationAt : JSONObject.NULL,
      "playedMs", playedAt != 0 ? Math.max(0, ended - playedAt) : 0,
      "fadeMs", fadeMs,
      "assetDurationMs", 8810L
    );
  }

  /** Every reason not to start, or null to start. */
  public String held() {
    // Returns the first reason found, in this order: ineligible, disabled, background, an earlier
    // close reason, then the audio checks; focus is requested only if all of them pass.
    if (!eligible) return "ineligible";
    if (!context.getSharedPreferences("elixrsports", Context.MODE_PRIVATE)
        .getBoolean("startupSound", true)) return "disabled";
    // When this marker file exists, the foreground shortcut is skipped and only an explicit open
    // ends the wait early.
    boolean leftOpen = new File(context.getNoBackupFilesDir(), "left-open").exists();
    boolean caught;
    // Wait up to two seconds for the app to be opened or to come to the foreground.
    while (true) {
      // A close() during the wait also ends it; caught is then false unless the sound was opened.
      if (opened || stopAt != 0) {
        caught = opened;
        break;
      }
      if (!leftOpen) {
        ActivityManager.RunningAppProcessInfo state =
          new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Lower importance values mean more important, so anything at or below FOREGROUND counts
        // as foreground.
        if (state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          caught = true;
          break;
        }
      }
      if (SystemClock.uptimeMillis() > createdAt + 2000) {
        caught = false;
        break;
      }
      SystemClock.sleep(10);
    }
    if (!caught) {
      boolean abandoned;
      // Decided under the same lock as claim(); gaveUp is set only when the sound was never
      // opened.
      synchronized (this) {
        if (!opened) gaveUp = true;
        abandoned = gaveUp;
      }
      if (abandoned) return "background";
    }
    // A close() that arrived after opening stops here with its reason, before focus is requested.
    if (stopAt != 0) return reason;
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Another player already active, or no audio service, blocks the sound instead of mixing with
    // it.
    if (audio == null || audio.isMusicActive()) return "existing-media";
    if (audio.isStreamMute(AudioManager.STREAM_MUSIC) || (!audio.isVolumeFixed()
        && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) return "media-muted";
    // Ringer mode is ignored in television UI mode; elsewhere any mode other than normal stops the
    // sound.
    if ((context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION
        && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return "silent-mode";
    boolean granted;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Transient may-duck focus with no delayed gain, so the request is either granted now or
      // refused.
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes())
        .setWillPauseWhenDucked(false)
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(focusListener)
        .build();
      granted = audio.requestAudioFocus(focusRequest)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } else {
      granted = audio.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
      ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    focused = granted;
    return granted ? null : "focus-denied";
  }

  /**
   * Failures after playedAt is set are rethrown and end as "media-error". Earlier stream()
   * failures switch way to "player" and retry with mediaPlayer(); if that also fails, the outcome
   * is "prepare-error" followed by the exception's simple class name.
   */
  @Override public void run() {
    // Audio work runs at urgent audio priority.
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    } catch (RuntimeException ignored) {}
    String outcome;
    try {
      String held = held();
      if (held != null) outcome = held;
      else {
        try {
          stream();
          outcome = "complete";
        } catch (IOException | RuntimeException failure) {
          if (playedAt != 0) throw failure;
          way = "player";
          mediaPlayer();
          outcome = "complete";
        }
      }
    } catch (IOException | RuntimeException failure) {
      outcome = playedAt != 0 ?
        "media-error" :
        "prepare-error ".concat(failure.getClass().getSimpleName());
    }
    abandonFocus();
    synchronized (StartupSound.class) {
      // Cleared only if no newer sound has already replaced this one.
      if (active == this) active = null;
    }
    synchronized (this) {
      endedAt = SystemClock.uptimeMillis();
      // A close reason, when set, wins over the local outcome, so a sound stopped by focus loss or
      // replacement reports that reason even though stream() returned normally.
      this.outcome = reason != null ? reason : outcome;
    }
    report();
  }

  /**
   * Returns 1 before any close, then falls linearly to 0 across the fade. Example: with fadeMs 100
   * and stopAt 5100, now 5050 gives 0.5; with fadeMs 0 it gives 0 at once. stop is read before the
   * checks below, so a close made inside this call takes effect on the next call.
   */
  public float level() {
    long now = SystemClock.uptimeMillis();
    long stop = stopAt;
    // After the first two seconds, check every quarter second whether the app left the
    //   foreground before it was opened.
    if (!opened && now > createdAt + 2000 && now >= lookedAt + 250) {
      lookedAt = now;
      ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
      ActivityManager.getMyMemoryState(state);
      if (state.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        synchronized (this) {
          if (!opened) {
            opened = true;
            close(100, "unused");
          }
        }
      }
    }
    else if (playedAt != 0 && now > playedAt + 10810) {
      close(0, "completion-timeout");
    }
    if (stop == 0) return 1f;
    float level = fadeMs > 0 ? (float) (stop - now) / fadeMs : 0;
    // Focus is released as soon as the fade begins, not when the sound ends.
    if (level < 1f) abandonFocus();
    return Math.max(0, level);
  }

  /**
   * Writes without blocking from an 8 KB buffer, refilling it only once it is fully consumed. The
   * track starts once 38400 bytes (9600 frames, 200 ms) are queued, or earlier if the track
   * accepts nothing more.
   */
  public void stream() throws IOException {
    AudioFormat format = new AudioFormat.Builder()
      .setSampleRate(SAMPLE_RATE_HZ)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
      .build();
    int minimum = AudioTrack.getMinBufferSize(
      SAMPLE_RATE_HZ,
      AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT
    );
    AudioTrack.Builder builder = new AudioTrack.Builder()
      .setAudioAttributes(attributes())
      .setAudioFormat(format)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(Math.max(minimum, 76800));
    // Ask for the low-latency path where available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }
    AudioTrack track = builder.build();
    try (
        AssetFileDescriptor asset = context.getResources().openRawResourceFd(R.raw.startup_sound);
        InputStream wav = asset.createInputStream()) {
      if (wav.skip(PCM_OFFSET) != PCM_OFFSET) throw new IOException("The sound is cut short.");
      // Example: a 1,700,000-byte resource minus the 44 header bytes, divided by 4 bytes per
      // frame, gives 424,989 frames; less 4800, that leaves 420,189 frames to wait for.
      long duration = (asset.getLength() - PCM_OFFSET) / (2 * CHANNEL_COUNT);
      long playableFrames = duration - EDGE_TRIM_FRAMES;
      byte[] buffer = new byte[8192];
      int buffered = 0;
      int bufferOffset = 0;
      boolean endOfStream = false;
      long written = 0;
      while (true) {
        float level = level();
        if (level <= 0) break;
        if (level < 1) track.setVolume(level);
        if (bufferOffset == buffered && !endOfStream) {
          buffered = wav.read(buffer);
          bufferOffset = 0;
          // read() returns -1 at the end of the stream; a zero-byte read is treated as the end
          // too.
          endOfStream = buffered <= 0;
          if (endOfStream) buffered = 0;
        }
        int remaining = buffered - bufferOffset;
        int accepted =
          remaining > 0 ? track.write(buffer, bufferOffset, remaining, AudioTrack.WRITE_NON_BLOCKING)
            : 0;
        // A negative result from write is an AudioTrack error code; it becomes an IOException so
        // run() can still fall back if nothing has played yet.
        if (accepted < 0) throw new IOException("AudioTrack " + accepted);
        bufferOffset += accepted;
        written += accepted;
        if (playedAt == 0 && (accepted == 0 || written >= 38400)) {
          track.play();
          playedAt = SystemClock.uptimeMillis();
        }
        if (accepted == 0) {
          // Ends normally only after the file is exhausted and the playhead reaches
          // playableFrames; otherwise it sleeps 10 ms and polls level() again.
          if (endOfStream && track.getPlaybackHeadPosition() >= playableFrames) break;
          SystemClock.sleep(10);
        }
      }
    } finally {
      track.release();
    }
  }

  /**
   * Falls back to MediaPlayer when streaming fails before playback has started.
   */
  public void mediaPlayer() throws IOException {
    MediaPlayer player = new MediaPlayer();
    try (AssetFileDescriptor asset =
      context.getResources().openRawResourceFd(R.raw.startup_sound)) {
      player.setAudioAttributes(attributes());
      player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      player.prepare();
      // If preparing ran past 1500 ms after creation, the sound closes as "late" without ever
      // starting, and playedAt stays 0.
      if (SystemClock.uptimeMillis() > createdAt + 1500) {
        close(0, "late");
        return;
      }
      player.start();
      playedAt = SystemClock.uptimeMillis();
      while (true) {
        float level = level();
        // Polls every 20 ms and ends once the fade reaches 0 or the player finishes on its own.
        if (level <= 0 || !player.isPlaying()) break;
        if (level < 1) player.setVolume(level, level);
        SystemClock.sleep(20);
      }
    } finally {
      player.release();
    }
  }

  public void abandonFocus() {
    // Both level() during a fade and run() at the end call this, so the flag makes the release
    // happen only once.
    if (!focused) return;
    focused = false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        audio.abandonAudioFocusRequest(focusRequest);
      } else {
        audio.abandonAudioFocus(focusListener);
      }
    } catch (RuntimeException ignored) {}
  }

  /** Every sound is accounted for once, whatever happens to it. */
  public synchronized void report() {
    // Skips sounds that have not finished, were never opened, were already counted, or were given
    // up before opening.
    if (outcome == null || !opened || reported || gaveUp) return;
    reported = true;
    Telemetry.startupSound(diagnostic());
  }

}
