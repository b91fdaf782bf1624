/*
 * Receives binder calls for both ends of the stage link. With kind 0 it is the app's event
 * receiver: codes 101 to 103 become main-thread work on StageClient and the activity. Any other
 * kind makes it the service's command receiver, which reads a stage id and dispatches codes 1 to 7
 * to StageService. On the app side, code 102 makes a blocking code 7 call back to the service to
 * fetch frame gaps for telemetry, so its writes must match case 7's reads.
 */
package app.dalnevia.sports;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.Arrays;

/** Приёмник вызовов: kind 0 — события сервиса для StageClient, иначе — команды для StageService. */
public final class StageEvents extends Binder {
    /**
     * 0 selects the app side, where owner is a StageClient; other values select the service side,
     * where owner is a StageService.
     */
    public final int kind;
    public final Object owner;

    public StageEvents(int k, Object o) {
        kind = k;
        owner = o;
    }

    @Override
    public final boolean onTransact(int c, Parcel d, Parcel r, int flags) throws RemoteException {

        if (kind == 0) {
            // 101 — заставка показана, 102 — заставка снята, 103 — заставка недоступна
            if (c >= 101 && c <= 103) {
                // The id and arrival time are read on the binder thread, since the parcel belongs
                // to this transaction and is not kept for the posted task.
                int id = d.readInt();
                long at = SystemClock.uptimeMillis();
                StageClient client = (StageClient) owner;
                // Everything in this task runs on the main thread, where the activity's fields are
                // changed.
                client.main.post(() -> {
                    if (c == 103) {
                        client.fail();
                        return;
                    }
                    SyncStore listener = client.listener;
                    if (listener == null) return;
                    if (c == 101) {
                        MainActivity activity = (MainActivity) listener.delegate;
                        StageView stage = activity.stage;
                        // An event whose id differs from the current stage's is dropped, so a late
                        // event from an earlier stage changes nothing.
                        if (stage != null && stage.id == id) {
                            activity.brewStarted = at;
                            activity.sound.animationAt = at;
                            FrameLayout cover = activity.cover;
                            if (cover != null) {
                                activity.root.removeView(cover);
                                activity.cover = null;
                                activity.coverBrew = null;
                            }
                            activity.splash = stage;
                            if (activity.web == null) {
                                activity.root.post(new Bridge$$ExternalSyntheticLambda23(activity, 6));
                            }
                        }
                    } else if (c == 102) {
                        MainActivity activity = (MainActivity) listener.delegate;
                        StageView stage = activity.stage;
                        if (stage != null && stage.id == id) {
                            long from = activity.brewStarted;
                            long to = SystemClock.uptimeMillis();
                            StageClient stageClient = stage.client;
                            int stageId = stage.id;
                            IBinder service;
                            synchronized (stageClient) {
                                service = stageClient.service;
                            }
                            // паузы между кадрами заставки за время её показа
                            float[] gaps;
                            // Without a connected service the gaps stay empty and no telemetry is
                            // recorded below.
                            if (service == null) {
                                gaps = new float[0];
                            } else {
                                Parcel data = Parcel.obtain();
                                Parcel reply = Parcel.obtain();
                                try {
                                    data.writeInt(stageId);
                                    data.writeLong(from);
                                    data.writeLong(to);
                                    // Flags 0 makes this a two-way call that waits on the main
                                    // thread for the reply; the writes follow case 7's reads of
                                    // id, start and end.
                                    service.transact(7, data, reply, 0);
                                    gaps = reply.createFloatArray();
                                    // A null reply or a failed call both become an empty array, so
                                    // the loop below always gets an array.
                                    if (gaps == null) {
                                        gaps = new float[0];
                                    }
                                } catch (RemoteException | RuntimeException e) {
                                    gaps = new float[0];
                                } finally {
                                    data.recycle();
                                    reply.recycle();
                                }
                            }
                            activity.lifted();
                            activity.dropStage();
                            // Frame stats are recorded only when leftInLaunch is false and at
                            // least one gap came back.
                            if (!activity.leftInLaunch) {
                                if (gaps.length != 0) {
                                    float worst = 0.0F;
                                    int late = 0;
                                    for (float gap : gaps) {
                                        // Gaps above 25 ms count as late. For example, gaps 16,
                                        // 30.4 and 12 give frames 3, late 1 and worstFrame 30
                                        // after rounding.
                                        if (gap > 25.0F) {
                                            late++;
                                        }
                                        worst = Math.max(worst, gap);
                                    }
                                    Telemetry.add(gaps.length, "launch.frames");
                                    Telemetry.add(late, "launch.late");
                                    Telemetry.time(Math.round(worst), "launch.worstFrame");
                                }
                            }
                        }
                    }
                });
                return true;
            }
            // Codes outside 101 to 103 go to Binder's default handling.
            return super.onTransact(c, d, r, flags);
        }

        if (c >= 1 && c <= 7) {
            // Every service-side code starts with this int, which is why the code 1 sender puts a
            // 0 before the binder.
            int i = d.readInt();
            switch (c) {
                case 1 -> StageService.hello((StageService) owner, d.readStrongBinder());
                case 2 -> StageService.play((StageService) owner, i);
                // Reads stage id, surface number, the Surface and four ints, in the same order the
                // surface-sending op writes them.
                case 3 -> StageService.surface((StageService) owner, i, d.readInt(),
                        Surface.CREATOR.createFromParcel(d),
                        d.readInt(), d.readInt(), d.readInt(), d.readInt());
                case 4 -> StageService.surfaceGone((StageService) owner, i, d.readInt());
                case 5 -> {
                    StageService service = (StageService) owner;
                    synchronized (service) {
                        // Only a command for the current service.id has effect; the check and the
                        // posts happen under the service lock.
                        if (i == service.id) {
                            Stage stage = service.stage;
                            if (stage != null) {
                                LaunchScene$$ExternalSyntheticLambda0 sceneTask =
                                        new LaunchScene$$ExternalSyntheticLambda0(service.scene, 1);
                                // Each task is posted to the stage's handler only while the stage
                                // is not released.
                                if (!stage.released) {
                                    stage.h.post(sceneTask);
                                }
                                Stage current = service.stage;
                                Stage$$ExternalSyntheticLambda2 stageTask = new Stage$$ExternalSyntheticLambda2(current, 0);
                                if (!current.released) {
                                    current.h.post(stageTask);
                                }
                            }
                        }
                    }
                }
                case 6 -> {
                    StageService service = (StageService) owner;
                    synchronized (service) {
                        if (i == service.id) {
                            service.dropNow();
                        }
                    }
                }
                case 7 -> {
                    long al = d.readLong();
                    long ro = d.readLong();
                    Stage s;
                    synchronized ((StageService) owner) {
                        // A stage is used only when the id matches; otherwise the reply is an
                        // empty array.
                        s = i == ((StageService) owner).id ? ((StageService) owner).stage : null;
                    }
                    // r is null for one-way calls, so nothing is written then.
                    if (r != null) {
                        float[] g;
                        if (s == null) g = new float[0];
                        else {
                            // кольцевой буфер: берём последние записи, попавшие в [al, ro]
                            synchronized (s) {
                                // gapN counts all writes and gapAt's length is the capacity, so
                                // the newest n entries are walked oldest first. For example, with
                                // capacity 4 and gapN 6, k runs 2 to 5 and q gives slots 2, 3, 0,
                                // 1.
                                int n = Math.min(s.gapN, s.gapAt.length);
                                float[] w = new float[n];
                                int got = 0;
                                for (int k = s.gapN - n; k < s.gapN; k++) {
                                    int q = k % s.gapAt.length;
                                    // Only entries whose time falls within al to ro inclusive are
                                    // kept, and copyOf trims the array to that count.
                                    if (s.gapAt[q] >= al && s.gapAt[q] <= ro) w[got++] = s.gapMs[q];
                                }
                                g = Arrays.copyOf(w, got);
                            }
                        }
                        r.writeFloatArray(g);
                    }
                }
            }
            return true;
        }
        // Codes outside 1 to 7 go to Binder's default handling.
        return super.onTransact(c, d, r, flags);
    }
}
