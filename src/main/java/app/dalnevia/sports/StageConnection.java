/*
 * Handles the bind result for StageClient. On connect it cancels the connect timeout and watches
 * the binder for death. It then registers the client's event receiver with the service and drains
 * the commands queued while unbound. Only after that does it publish the binder, so later ask
 * calls send directly. A disconnect is passed to the client's lost handling.
 */
package app.dalnevia.sports;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public final class StageConnection implements ServiceConnection {
    public final StageClient client;

    public StageConnection(StageClient client) {
        this.client = client;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder b) {
        client.main.removeCallbacks(client.timeout);
        if (!StageClient.usable) return;
        try {
            b.linkToDeath(client.died, 0);
        } catch (RemoteException e) {
            client.lost();
            return;
        }
        // первым делом сообщаем сервису, куда слать события
        client.send(b, s -> {
            Parcel o = Parcel.obtain();
            try {
                // The leading 0 fills the int that the service-side receiver reads before
                // dispatching any code; code 1 then reads the binder.
                o.writeInt(0);
                o.writeStrongBinder(client.events);
                s.transact(1, o, null, IBinder.FLAG_ONEWAY);
            } finally {
                o.recycle();
            }
        });
        // service выставляется, только когда очередь опустела, чтобы новые команды не обогнали старые
        while (true) {
            ArrayList<StageClient.Op> list;
            synchronized (client) {
                if (client.waiting.isEmpty()) {
                    client.service = b;
                    return;
                }
                // The queue is copied and cleared under the lock and sent outside it, so commands
                // queued meanwhile are picked up on the next pass.
                list = new ArrayList<>(client.waiting);
                client.waiting.clear();
            }
            for (StageClient.Op op : list) {
                client.send(b, op);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName n) {client.lost();}
}
