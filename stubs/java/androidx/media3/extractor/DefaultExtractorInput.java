/*
 * Stand-in for androidx.media3 (media3-extractor): not served by Maven Central here. Reads ahead
 * ("peeks") from a DataSource without consuming; only peekFully is used by the app.
 */
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public final class DefaultExtractorInput {
    private final DataSource dataSource;
    private byte[] peekBuffer = new byte[0];
    private int peekBufferLength;
    private int peekPosition;

    public DefaultExtractorInput(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Copies the next length peeked bytes into target. At the end of the input before any byte of
     * this peek: false when allowEndOfInput, else EOFException; in the middle, always EOFException.
     */
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException {
        int needed = peekPosition + length;
        if (peekBuffer.length < needed) peekBuffer = Arrays.copyOf(peekBuffer, Math.max(needed, peekBuffer.length * 2));
        while (peekBufferLength < needed) {
            int n = dataSource.read(peekBuffer, peekBufferLength, needed - peekBufferLength);
            if (n == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput && peekBufferLength == peekPosition) return false;
                throw new EOFException();
            }
            peekBufferLength += n;
        }
        System.arraycopy(peekBuffer, peekPosition, target, offset, length);
        peekPosition += length;
        return true;
    }

    public void resetPeekPosition() {
        peekPosition = 0;
    }
}
