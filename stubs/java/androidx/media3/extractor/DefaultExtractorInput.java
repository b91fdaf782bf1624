/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. Only peekFully,
 * which the app's merged extractor code (StageBuffer) names; nothing makes an input here.
 */
package androidx.media3.extractor;

import java.io.IOException;

public final class DefaultExtractorInput {
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        return false;
    }
}
