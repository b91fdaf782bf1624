/*
 * Stand-in for androidx.recyclerview (not served by Maven Central here): only the members the app's
 * merged media3-ui code uses. A plain view group holding an adapter.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private RecyclerView$Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView$Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RecyclerView$Adapter adapter) {
        this.adapter = adapter;
    }

    /** The holder's position in this view's adapter, or -1 when it is not bound here. */
    public int getAdapterPositionInRecyclerView(RecyclerView$ViewHolder holder) {
        return holder.mOwnerRecyclerView == this ? holder.mPosition : -1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
