/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here.
 */
package androidx.media3.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
