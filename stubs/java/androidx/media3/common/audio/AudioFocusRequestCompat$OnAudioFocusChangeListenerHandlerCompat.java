/*
 * Stand-in for a shrunk androidx.media3 class (not served by Maven Central here): holds the focus
 * listener the app's merged code calls.
 */
package androidx.media3.common.audio;

import android.media.AudioManager;

public final class AudioFocusRequestCompat$OnAudioFocusChangeListenerHandlerCompat {
    public final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusRequestCompat$OnAudioFocusChangeListenerHandlerCompat(AudioManager.OnAudioFocusChangeListener listener) {
        this.listener = listener;
    }
}
