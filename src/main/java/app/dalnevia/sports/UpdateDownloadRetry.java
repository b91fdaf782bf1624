package app.dalnevia.sports;

import java.io.IOException;

/** The parts of an update download that Http.run retries once on a transient failure. */
public final class UpdateDownloadRetry {
    private UpdateDownloadRetry() {}

    /** One attempt: fetches the whole file into the staging target. */
    public interface Download {
        void run() throws IOException;
    }

    /** Told each attempt's outcome: state downloaded/retrying/failed and a reason. */
    public interface WriteObserver {
        void record(int attempt, String state, String reason, IOException e);
    }

    /** The bytes arrived but don't match what was announced; never retried. */
    public static final class IntegrityException extends IOException {
        public IntegrityException(String message) {
            super(message);
        }
    }
}
