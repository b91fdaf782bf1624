package app.dalnevia.sports;

/** What a failed update download had got to, for Chip.fields. */
public final class UpdateDownloadDiagnostics {
    private UpdateDownloadDiagnostics() {}

    /** One download's progress: started (System.nanoTime, 0 = not yet), phase, bytes, status. */
    public static final class Trace {
        public long startedNanos;
        public String phase = "queued";
        public long bytes;
        public long expected;
        public int httpStatus;
    }
}
