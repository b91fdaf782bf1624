/*
 * Stand-in for androidx.recyclerview RecyclerView.ViewHolder (not served by Maven Central here);
 * top-level under its binary name. The fields the app's merged code reads.
 */
package androidx.recyclerview.widget;

import android.view.View;

public abstract class RecyclerView$ViewHolder {
    public RecyclerView mOwnerRecyclerView;
    public RecyclerView$Adapter mBindingAdapter;

    protected RecyclerView$ViewHolder(View itemView) {
    }
}
