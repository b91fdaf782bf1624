package app.dalnevia.sports;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/** Counts started activities to know when the app leaves the foreground. */
public final class App$InUse implements Application.ActivityLifecycleCallbacks {
        /**
         * Started activities not yet stopped; 0 means the app is in the background.
         */
        public int started;
        /**
         * False until the first foreground entry, so the first entry is reported as "start" and
         * later ones as "return".
         */
        public boolean everIn;

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
            // MainActivity does not wait for the startup thread.
            if (a instanceof MainActivity) return;
            // The first activity that claims the early startup sound reports it.
            StartupSound early = StartupSound.early;
            // The field is cleared before the claim, so only the first activity created here gets
            // to report the sound.
            StartupSound.early = null;
            if (early != null && early.claim(true)) early.report();
            // Other activities wait until the startup thread has finished its setup.
            try { App.up.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        @Override public void onActivityDestroyed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

        @Override
        public void onActivityStarted(Activity a) {
            // Only the step from 0 to 1 starts polling and reports the entry.
            if (started++ > 0) return;
            Context context = a.getApplicationContext();
            Control.poller().execute(new Control$$ExternalSyntheticLambda0(context, true, 0));
            String how = everIn ? "return" : "start";
            Telemetry.run(new Telemetry$$ExternalSyntheticLambda0(System.currentTimeMillis(), how));
            everIn = true;
        }

        @Override
        public void onActivityStopped(Activity a) {
            // Only the last stop acts. The reset keeps a stray stop from leaving the count below
            // zero.
            if (--started > 0) return;
            started = 0;
            Context context = a.getApplicationContext();
            Control.poller().execute(new Control$$ExternalSyntheticLambda0(context, false, 0));
            Telemetry.run(new App$$ExternalSyntheticLambda5(18));
        }
    }
