/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here, and the app
 * overrides the shrunk callback forms (decoder name only, format only). Every callback is optional.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;

public interface AnalyticsListener {
    default void onVideoDecoderInitialized(String decoderName) {}

    default void onVideoInputFormatChanged(Format format) {}
}
