/*
 * Stand-in for androidx.recyclerview (not served by Maven Central here): only the members the app's
 * merged media3-ui code uses; a plain view group that holds no adapter.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView$Adapter getAdapter() {
        return null;
    }

    public int getAdapterPositionInRecyclerView(RecyclerView$ViewHolder holder) {
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
