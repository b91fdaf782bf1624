/*
 * Static one-line wrappers for platform calls: building a route discovery preference with active
 * scanning off, reading an app's historical process exit records, and querying the suggested
 * binder IPC size.
 */
package app.dalnevia.sports;

import android.app.ActivityManager;
import android.media.RouteDiscoveryPreference;
import android.os.IBinder;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract /* synthetic */ class Checks$$ExternalSyntheticApiModelOutline3 {
    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(ImmutableList immutableList) {
        return new RouteDiscoveryPreference.Builder(immutableList, false);
    }

    public static /* synthetic */ List getExitReasons(ActivityManager activityManager, String str) {
        // Pid 0 matches every process of the package named by str, and at most 50 records are
        // returned.
        return activityManager.getHistoricalProcessExitReasons(str, 0, 50);
    }

    public static /* synthetic */ void queryMaxIpcSize() {
        IBinder.getSuggestedMaxIpcSizeBytes();
    }

    public static /* synthetic */ List getRecentExitReasons(ActivityManager activityManager, String str) {
        // Same query, capped at 30 records.
        return activityManager.getHistoricalProcessExitReasons(str, 0, 30);
    }
}
