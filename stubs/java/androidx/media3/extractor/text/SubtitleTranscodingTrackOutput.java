/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. Made only by the
 * app's merged extractor code; the stand-in player extracts nothing, so it takes nothing.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

public final class SubtitleTranscodingTrackOutput implements TrackOutput {
    public boolean shouldSuppressParsingErrors;

    public SubtitleTranscodingTrackOutput(TrackOutput delegate, SubtitleParser$Factory subtitleParserFactory) {
    }

    @Override
    public void format(Format format) {
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset) {
    }
}
