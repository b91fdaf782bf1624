/*
 * Sends one surface from the app to the stage process. When it runs with the service binder, it
 * first skips surfaces already counted as gone. Otherwise it writes the stage id, surface number,
 * Surface and four ints into a code 3 transaction, then posts a follow-up task to the main thread.
 * The write order must match what StageEvents reads for code 3.
 */
package app.dalnevia.sports;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public final class StageClient$$ExternalSyntheticLambda3 implements StageClient.Op {
    public final StageClient client;
    public final int surfaceNo;
    public final int stageId;
    public final Surface surface;
    public final int surfaceArg1;
    public final int surfaceArg2;
    public final int surfaceArg3;
    public final int surfaceArg4;

    public StageClient$$ExternalSyntheticLambda3(StageClient stageClient, int surfaceNo, int stageId, Surface surface,
            int surfaceArg1, int surfaceArg2, int surfaceArg3, int surfaceArg4) {
        this.client = stageClient;
        this.surfaceNo = surfaceNo;
        this.stageId = stageId;
        this.surface = surface;
        this.surfaceArg1 = surfaceArg1;
        this.surfaceArg2 = surfaceArg2;
        this.surfaceArg3 = surfaceArg3;
        this.surfaceArg4 = surfaceArg4;
    }

    @Override
    public final void send(IBinder binder) throws RemoteException {
        // поверхность, которую уже убрали, не отправляем
        synchronized (client) {
            // Surface numbers at or below client.gone count as removed, so nothing is sent for
            // them; gone is read under the client lock.
            if (surfaceNo <= client.gone) return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(stageId);
            parcel.writeInt(surfaceNo);
            surface.writeToParcel(parcel, 0);
            parcel.writeInt(surfaceArg1);
            parcel.writeInt(surfaceArg2);
            parcel.writeInt(surfaceArg3);
            parcel.writeInt(surfaceArg4);
            // Flag 1 is one-way, so transact returns without waiting and no reply parcel is
            // passed.
            binder.transact(3, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
        client.main.post(new App$$ExternalSyntheticLambda4(client, stageId, 4));
    }
}
