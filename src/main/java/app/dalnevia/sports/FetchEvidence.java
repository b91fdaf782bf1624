/*
 * Records the host and stage of a failed fetch on an IOException as a suppressed throwable that
 * carries no stack trace. stage attaches at most one record with a nonzero stage and reuses the
 * host of any earlier record. find and staged search through at most eight levels of the cause
 * chain.
 */
package app.dalnevia.sports;

import java.io.IOException;

/** Host and stage of a failed fetch, attached to the exception as a suppressed throwable. */
public final class FetchEvidence extends Throwable {
    public final String host;
    public final int stage;

    public FetchEvidence(String host, int stage) {
        // No message or cause, with suppression disabled and no writable stack trace, so creating
        // the record costs little.
        super(null, null, false, false);
        this.host = host;
        this.stage = stage;
    }

    public static FetchEvidence find(IOException failure) {
        Throwable current = failure;
        // This returns the first record at any stage, including 0; the limit of eight levels ends
        // the loop even when the cause chain is long.
        for (int i = 0; current != null && i < 8; i++, current = current.getCause()) {
            for (Throwable suppressed : current.getSuppressed()) {
                if (suppressed instanceof FetchEvidence) return (FetchEvidence) suppressed;
            }
        }
        return null;
    }

    public static void stage(IOException failure, String url, int evidenceStage) {
        FetchEvidence previous = find(failure);
        // A record with a nonzero stage already present blocks a new one; a stage-0 record does
        // not, but its host is reused.
        if (staged(failure) != null) return;
        String host = previous != null ? previous.host : HttpDiagnostics.host(url);
        failure.addSuppressed(new FetchEvidence(host, evidenceStage));
    }

    /** Returns the first attached evidence with a nonzero stage. */
    public static FetchEvidence staged(Throwable failure) {
        for (int i = 0; failure != null && i < 8; i++, failure = failure.getCause()) {
            for (Throwable suppressed : failure.getSuppressed()) {
                if (suppressed instanceof FetchEvidence) {
                    FetchEvidence evidence = (FetchEvidence) suppressed;
                    if (evidence.stage != 0) return evidence;
                }
            }
        }
        return null;
    }
}
