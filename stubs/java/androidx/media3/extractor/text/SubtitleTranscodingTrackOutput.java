/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. The stand-in
 * transcodes nothing: it passes everything to the track output it wraps.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

public final class SubtitleTranscodingTrackOutput implements TrackOutput {
    public final TrackOutput delegate;
    public final SubtitleParser$Factory subtitleParserFactory;
    public boolean shouldSuppressParsingErrors;

    public SubtitleTranscodingTrackOutput(TrackOutput delegate, SubtitleParser$Factory subtitleParserFactory) {
        this.delegate = delegate;
        this.subtitleParserFactory = subtitleParserFactory;
    }

    @Override
    public void format(Format format) {
        delegate.format(format);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
        delegate.sampleData(data, length);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset) {
        delegate.sampleMetadata(timeUs, flags, size, offset);
    }
}
