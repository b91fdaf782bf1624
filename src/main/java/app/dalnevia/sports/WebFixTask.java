package app.dalnevia.sports;

import android.content.Context;
import android.util.Log;

/**
 * The background work around web fixes, as a small runnable holding the
 * context and the kind of work to do.
 */
public final class WebFixTask implements Runnable {
    /** 0: queues a forced {@link WebFix#look} on the worker, 1: {@link
     *  Control#poll}, 2: {@link WebFix#look}, otherwise a forced
     *  {@link WebFix#look}. */
    private final int kind;
    private final Context context;

    public WebFixTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            // Only queues a kind-3 task, so the forced look runs on the single worker rather than
            // the caller's thread.
            case 0 -> WebFix.worker().execute(new WebFixTask(context, 3));
            case 2 -> {
                WebFix.look(context, false);
            }
            case 1 -> {
                try {
                    // Failures are logged and swallowed, so the task never throws.
                    Control.poll(context);
                } catch (Throwable e) {
                    Log.w("DalneviaControl", "poll: " + e);
                }
            }
            default -> WebFix.look(context, true);
        }
    }
}
