/*
 * Stand-in for androidx.core (not served by Maven Central here). The app calls these helpers (merged
 * into BuildCompat by the shrinker), which the published class does not have.
 */
package androidx.core.os;

import android.content.Context;
import android.media.AudioManager;

public final class BuildCompat {
    private BuildCompat() {}

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
