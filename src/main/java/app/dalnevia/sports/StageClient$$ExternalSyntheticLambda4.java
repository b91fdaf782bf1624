/*
 * Sends a one-way command carrying a stage id through StageClient.transact. Kind 0 uses code 2,
 * which the service-side receiver routes to play; any other kind uses code 5.
 */
package app.dalnevia.sports;

import android.os.IBinder;
import android.os.RemoteException;

public final class StageClient$$ExternalSyntheticLambda4 implements StageClient.Op {
    public final int kind;
    public final int id;

    /**
     * Arguments come as id then kind, the reverse of the field order.
     */
    public StageClient$$ExternalSyntheticLambda4(int id, int kind) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final void send(IBinder binder) throws RemoteException {
        switch (kind) {
            case 0:
                StageClient.transact(binder, 2, id);
                return;
            default:
                StageClient.transact(binder, 5, id);
                return;
        }
    }
}
