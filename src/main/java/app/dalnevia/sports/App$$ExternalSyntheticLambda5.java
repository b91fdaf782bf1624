package app.dalnevia.sports;

import android.os.Process;

/** One Runnable whose job is chosen by $r8$classId (see each case for where it is posted). */
public final /* synthetic */ class App$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ App$$ExternalSyntheticLambda5(int classId) {
        this.$r8$classId = classId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // Control.changed: a new control file may switch sources or blocks, so the home is
                // built again if the page asked for it lately.
                Catalog.homeChanged();
                return;
            case 2:
                // On the work pool once today's scoreboards are asked for: the home is built ahead
                // of the page's first ask.
                Catalog.asked();
                return;
            case 3:
                // Main thread, 3 s after start: the start's counts are saved (and a day's totals
                // sent when due) on the telemetry thread.
                Telemetry.run(Telemetry::flush);
                return;
            case 10: {
                // The :stage process ends 2 s after its last service went away.
                if (App.stageProcess && StageService.alive == 0) Process.killProcess(Process.myPid());
                return;
            }
            case 15: {
                // Memory pressure or a player closed: the device record takes a memory reading now.
                App app = App.context;
                if (app != null) Recent.minute(app);
                return;
            }
            case 17:
                // Telemetry thread, once the crash handler is in: the live trail left from the last
                // run is sent.
                Telemetry.send(0);
                return;
            case 18:
                // The app went to the background: the device record marks it closed and saves, and
                // the stores are saved.
                Recent.front(false);
                Telemetry.flush();
                return;
            case 22:
                // The verifier's clock, every 100 ms.
                Verifier.tick();
                return;
            default:
                throw new IllegalArgumentException("kind " + $r8$classId);
        }
    }
}
