package app.dalnevia.sports;

import android.media.AudioManager;

/** Stops the startup sound when audio focus is lost. */
public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
  private final StartupSound sound;

  public FocusChangeListener(StartupSound sound) {
    this.sound = sound;
  }

  @Override public void onAudioFocusChange(int focus) {
    // Any loss, including a transient or duck loss, stops the sound at once.
    if (focus == AudioManager.AUDIOFOCUS_GAIN) return;
    sound.close(0, "focus-lost");
  }
}
