/*
 * Stand-in for androidx.media3 (media3-exoplayer): not served by Maven Central here. A media source is
 * what the stand-in player loads: its media item, read through its data source factory.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();
}
