package app.dalnevia.sports;

import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// A screen's view onto the stage; its surfaces are handed to the stage service.

public final class StageView extends SurfaceView implements SurfaceHolder.Callback {
    public final StageClient client;
    public final int id;
    public final int bufW, bufH;   // buffer size, no wider than 1920
    public final int screenW, screenH;
    public int surface;

    public StageView(MainActivity a, StageClient client, int screenW, int screenH) {
        super(a);
        this.client = client;
        this.screenW = screenW;
        this.screenH = screenH;
        // Ids come from the client's shared counter under its lock, so no two views share one.
        synchronized (client) { this.id = ++client.ids; }
        this.bufW = Math.min(screenW, 1920);
        // Keeps the screen's shape: 2560x1440 gives 1920x1080; never below 1 pixel high.
        this.bufH = Math.max(1, Math.round((float) (screenH * bufW) / screenW));

        // Drawn above the window, with a transparent format.
        setZOrderOnTop(true);
        SurfaceHolder h = getHolder();
        h.setFormat(PixelFormat.TRANSPARENT);

        // The buffer keeps its size whatever the layout does.
        h.setFixedSize(bufW, bufH);
        h.addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets the next number from the client.
        StageClient client = this.client;
        int number;
        synchronized (client) {
            // Numbers rise across all views of the client; the service skips any at or below the
            // highest reported gone.
            number = client.surfaces + 1;
            client.surfaces = number;
        }
        client.ask(new StageClient$$ExternalSyntheticLambda3(
                client, number, id, holder.getSurface(), bufW, bufH, screenW, screenH), false);
        // surfaceDestroyed reports this number.
        surface = number;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Tells the service the surface is gone before it is destroyed.
        StageClient client = this.client;
        int id = this.id;
        int surface = this.surface;
        IBinder binder;
        synchronized (client) {
            client.gone = Math.max(client.gone, surface);
            binder = client.service;
        }
        if (binder != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInt(id);
                data.writeInt(surface);
                // Not one-way, so this waits for the service's answer before the surface is torn
                // down.
                binder.transact(4, data, reply, 0);
            } catch (RemoteException | RuntimeException e) {
                // The service may already be gone.
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int h2) {}
}
