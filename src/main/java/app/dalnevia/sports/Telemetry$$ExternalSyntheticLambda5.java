package app.dalnevia.sports;

/** The process's crash handler: keeps the crash, then hands it on to the handler it replaced. */
public final /* synthetic */ class Telemetry$$ExternalSyntheticLambda5 implements Thread.UncaughtExceptionHandler {
    public final /* synthetic */ Thread.UncaughtExceptionHandler f$0;

    public /* synthetic */ Telemetry$$ExternalSyntheticLambda5(Thread.UncaughtExceptionHandler previous) {
        this.f$0 = previous;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public final void uncaughtException(Thread thread, Throwable e) {
        try {
            Telemetry.crashed(thread, e);
        } catch (Throwable ignored) {
            // Keeping the crash must never stop the previous handler from running.
        }
        Thread.UncaughtExceptionHandler previous = this.f$0;
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
