/*
 * Stand-in for androidx.media3 (media3-extractor, MPEG-TS): not served by Maven Central here. The
 * app builds these readers in its merged TS reader factory (StageBuffer); the stand-in player reads
 * no TS, so each only keeps what it was given.
 */
package androidx.media3.extractor.ts;

public final class Ac3Reader implements ElementaryStreamReader {
    public final int roleFlags;
    public final int kind;
    public final String language;
    public final String containerMimeType;

    public Ac3Reader(int roleFlags, int kind, String language, String containerMimeType) {
        this.roleFlags = roleFlags;
        this.kind = kind;
        this.language = language;
        this.containerMimeType = containerMimeType;
    }
}
