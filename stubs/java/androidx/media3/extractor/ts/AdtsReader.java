/*
 * Stand-in for androidx.media3 (media3-extractor, MPEG-TS): not served by Maven Central here. The
 * app builds these readers in its merged TS reader factory (StageBuffer); the stand-in player reads
 * no TS, so each only keeps what it was given.
 */
package androidx.media3.extractor.ts;

public final class AdtsReader implements ElementaryStreamReader {
    public final boolean exposeId3;
    public final String language;
    public final int roleFlags;
    public final String containerMimeType;

    public AdtsReader(boolean exposeId3, String language, int roleFlags, String containerMimeType) {
        this.exposeId3 = exposeId3;
        this.language = language;
        this.roleFlags = roleFlags;
        this.containerMimeType = containerMimeType;
    }
}
