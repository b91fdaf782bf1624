package app.dalnevia.sports;

/**
 * The app came to the front ("start" the first time in this process, "return" after): the device
 * record marks it open until it leaves again.
 */
public final /* synthetic */ class Telemetry$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ long f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ Telemetry$$ExternalSyntheticLambda0(long at, String how) {
        this.f$0 = at;
        this.f$1 = how;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Recent.note("front", this.f$1);
        Recent.front(true);
        if (Telemetry.on())
            Telemetry.live(Qr.of("type", "front", "at", this.f$0, "how", this.f$1), false);
    }
}
