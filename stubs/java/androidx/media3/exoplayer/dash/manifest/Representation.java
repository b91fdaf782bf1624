/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here.
 */
package androidx.media3.exoplayer.dash.manifest;

import androidx.media3.common.Format;

public final class Representation {
    public final Format format;

    public Representation(Format format) {
        this.format = format;
    }
}
