package app.dalnevia.sports;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Runs the stage for the app's screens and reports back to the app through its binder.

public final class StageService extends Service {

    // Client for this
    public IBinder client;

    // The one stage this service started
    public Stage stage;

    // The scene the current stage plays
    public LaunchScene scene;

    // The id of the current play
	public int id;

    // Highest surface number reported gone; surfaces up to it are not attached any more.
	public int gone;

	/**
	 * Main-thread handler, used here only for the delayed post in onDestroy.
	 */
	public final Handler main = new Handler(Looper.getMainLooper());

    // Number of live service instances
	public static int alive;

    /** Told on the main thread once the launch scene has finished. */
    public interface OnLaunch {
        void onLaunch();
    }

    @Override public final void onCreate() {
        super.onCreate();
        alive++;
    }

    // Releases the stage and forgets the scene.
    public final void dropNow() {
        Stage stage = this.stage;
        // Callers hold the service lock, so marking released before posting sends each stage's
        // release at most once.
        if (stage != null && !stage.released) {
            stage.released = true;
            stage.h.post(new Stage$$ExternalSyntheticLambda2(stage, 2));
        }
        this.stage = null;
        scene = null;
    }

    public final StageEvents binder = new StageEvents(1, this);

    @Override public final IBinder onBind(Intent intent) {
        // Brew.prepare runs only when the intent's "starting" extra is true.
        if (intent != null && intent.getBooleanExtra("starting", false)) Brew.prepare(this);
        return binder;
    }

    // Takes the app's binder as client and drops the stage when it dies.
    public static void hello(StageService service, IBinder client) {
        synchronized (service) {
            service.client = client;
            try {
                client.linkToDeath(new ClientDeathRecipient(service, client), 0);
            } catch (RemoteException e) {
                service.client = null;
                service.dropNow();
            }
        }
    }

    // Replaces the current stage with a new one for the given play.
    public static void play(StageService service, int id) {
        synchronized (service) {
            // The old stage is released first, so at most one stage exists.
            service.dropNow();
            service.id = id;
            service.scene = new LaunchScene(service, new PlayerEvent(service, id, 0));
            Stage stage = new Stage(new StageBuffer(service, id, 0));
            service.stage = stage;
            LaunchScene scene = service.scene;
            SyncUiTask start = new SyncUiTask(stage, scene, 12);
            if (!stage.released) {
                stage.h.post(start);
            }
        }
    }

    // Hands a new surface to the stage unless it belongs to another play or is already gone.
    public static void surface(StageService service, int id, int number, Surface surface, int bufW, int bufH,
            int screenW, int screenH) {
        synchronized (service) {
            // Numbers at or below gone were reported destroyed before this attach arrived, so they
            // are skipped.
            if (number > service.gone && id == service.id) {
                Stage stage = service.stage;
                if (stage != null) {
                    Stage$$ExternalSyntheticLambda5 attach = new Stage$$ExternalSyntheticLambda5(stage, bufW, bufH,
                            screenW, screenH, surface);
                    if (!stage.released) {
                        stage.h.post(attach);
                    }
                }
            }
        }
    }

    // Marks a surface gone and waits briefly for the stage to let go of it.
    public static void surfaceGone(StageService service, int id, int number) {
        Stage stage;
        synchronized (service) {
            // gone never decreases, so a late report cannot re-open newer surfaces.
            service.gone = Math.max(service.gone, number);
            if (id == service.id) {
                stage = service.stage;
            } else {
                stage = null;
            }
        }
        // The wait is outside the lock, so other calls aren't held for up to 400 ms.
        if (stage != null) {
            CountDownLatch latch = new CountDownLatch(1);
            // post returns false when the stage's looper is quitting, leaving nothing to count the
            // latch down.
            if (stage.h.post(new SyncUiTask(stage, latch, 11))) {
                try {
                    latch.await(400L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}
            }
        }
    }

    // Sends a one-way transaction to the client; does nothing without one.
    public final void tell(int transaction, int arg) {
        IBinder client;
        // The call is made outside the lock and one-way, so a slow app doesn't block the service.
        synchronized (this) { client = this.client; }
        if (client == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(arg);
            client.transact(transaction, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.i("DalneviaStage", "the app has gone");
        } finally {
            data.recycle();
        }
    }

    @Override public final void onDestroy() {
        synchronized (this) { dropNow(); }
        alive--;
        main.postDelayed(new App$$ExternalSyntheticLambda5(10), 2000L);
        super.onDestroy();
    }
}
