package app.dalnevia.sports;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Связь с процессом заставки (StageService): привязка к сервису, очередь команд до подключения
 * и отказ от заставки, если процесс недоступен.
 */
public final class StageClient {

    /** Сколько ждать подключения к сервису, прежде чем отказаться от заставки, мс. */
    private static final long TIMEOUT = 3000L;

    /** Через сколько отвязаться, если активных заставок нет, мс. */
    private static final long IDLE = 20000L;

    /**
     * Always the application context, because get() passes getApplicationContext(), so the
     * process-wide instance never holds an Activity.
     */
    public final Context app;

    public final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Guarded by this. Stays null until the queued commands are flushed in StageConnection, so a
     * non-null value means the queue is empty.
     */
    public IBinder service;
    public boolean bound;
    public int active;

    // команды, пришедшие до подключения к сервису
    public final ArrayList<Op> waiting = new ArrayList<>();

    /**
     * Lambda3 skips any surface whose number is at or below gone.
     */
    public int ids, surfaces, gone;

    /** false — заставка больше не используется до конца жизни процесса. */
    public static volatile boolean usable = true;

    public static StageClient one;

    public volatile SyncStore listener;

    public final StageEvents events = new StageEvents(0, this);

    public final StageConnection connection = new StageConnection(this);

    /**
     * Death notices arrive on a binder thread. Posting runs lost on the main thread, like the
     * other connection callbacks.
     */
    public final IBinder.DeathRecipient died = () -> main.post(this::lost);

    // сервис не подключился вовремя — отказываемся от заставки
    public final Runnable timeout = () -> {
        synchronized (this) {
            // fail is called outside the lock because it calls into the activity.
            if (service != null) return;
        }
        fail();
    };

    public final Runnable idle = () -> {
        synchronized (this) {
            // If a stage is still active when this runs, the binding stays.
            if (active == 0 && bound) unbind();
        }
    };

    /** Связь с сервисом оборвалась. */
    public final void lost() {
        boolean drop;
        synchronized (this) {
            // Death and onServiceDisconnected can both arrive. The second call finds nothing bound
            // and returns.
            if (service == null && !bound) return;
            drop = active != 0;
            unbind();
        }
        // отказываемся от заставки, только если в этот момент она была нужна
        if (drop) fail();
    }

    public StageClient(Context a) {
        app = a;
    }

    /**
     * Synchronized, so two first calls cannot create two instances.
     */
    public static synchronized StageClient get(Context context) {
        if (one == null) {
            one = new StageClient(context.getApplicationContext());
        }
        return one;
    }

    /** Односторонний вызов сервиса с одним числом в посылке. */
    public static void transact(IBinder binder, int code, int value) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(value);
            // FLAG_ONEWAY with a null reply returns without waiting. The parcel is recycled even
            // if transact throws.
            binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The binder call runs after the lock is released, so a slow or dead service never holds the
     * monitor. starting only matters when this call triggers the bind.
     */
    public final void ask(Op op, boolean starting) {
        IBinder service;
        synchronized (this) {
            if (!usable) return;
            service = this.service;
            if (service == null) {
                // до подключения команды копятся в очереди
                waiting.add(op);
                // Only the first queued command starts a bind. Later ones just wait in the queue.
                if (!bound) bind(starting);
                return;
            }
        }
        send(service, op);
    }

    public final synchronized void bind(boolean starting) {
        if (!bound && usable) {
            Intent intent = new Intent(app, StageService.class).putExtra("starting", starting);
            try {
                // bindService can return false or throw, for example SecurityException. Either
                // case leaves bound false and leads to fail.
                bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            } catch (RuntimeException e) {
                Log.w("LaunchStage", "the stage's process couldn't be started", e);
            }
            if (!bound) {
                try {
                    app.unbindService(connection);
                } catch (RuntimeException e) {
                    // связь могла быть не зарегистрирована
                }
                // Posted rather than called, so the activity callbacks in fail do not run inside
                // this lock.
                main.post(this::fail);
                return;
            }
            // Both callbacks are scheduled once per successful bind.
            main.postDelayed(timeout, TIMEOUT);
            main.postDelayed(idle, IDLE);
        }
    }

    /** Заставка недоступна насовсем: отвязываемся и переходим на обычный запуск. */
    public final void fail() {
        synchronized (this) {
            if (!usable) return;
            // Only the first failure gets past here. Later calls return at once.
            usable = false;
            unbind();
        }
        Log.w("LaunchStage", "the stage can't be used: the launch screen is Android's own");
        // Read once, because the volatile field may change while this runs.
        SyncStore listener = this.listener;
        if (listener != null) {
            MainActivity activity = (MainActivity) listener.delegate;
            boolean shown = activity.stage != null && activity.splash != null;
            activity.dropStage();
            if (shown) {
                activity.fallbackLaunch();
                // Example: created at 1000 and now 13500 gives 12500 ≥ 12000, so appReady is
                // called at once.
                if (activity.pageUp || SystemClock.uptimeMillis() - activity.created >= 12000L) {
                    activity.appReady();
                }
            }
        }
    }

    /**
     * Every shown caller holds the lock. Queued commands are dropped. Only timeout is removed, and
     * idle may still fire.
     */
    public final void unbind() {
        IBinder service = this.service;
        this.service = null;
        waiting.clear();
        main.removeCallbacks(timeout);
        if (service != null) {
            try {
                service.unlinkToDeath(died, 0);
            } catch (RuntimeException e) {
                // процесс уже мог умереть
            }
        }
        if (bound) {
            try {
                app.unbindService(connection);
            } catch (RuntimeException e) {
                // сервис уже мог быть отвязан системой
            }
            bound = false;
        }
    }

    /** Команда процессу заставки. */
    public interface Op {
        void send(IBinder service) throws RemoteException;
    }

    public final void send(IBinder b, Op op) {
        try {
            op.send(b);
        } catch (RemoteException | RuntimeException e) {
            Log.w("LaunchStage", "the stage's process couldn't be reached", e);
            // Any send failure counts as a lost link. lost runs later on the main thread.
            main.post(this::lost);
        }
    }
}
