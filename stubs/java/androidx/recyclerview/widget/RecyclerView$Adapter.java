/*
 * Stand-in for androidx.recyclerview RecyclerView.Adapter (not served by Maven Central here); top-level
 * under the binary name the app imports. Only a type.
 */
package androidx.recyclerview.widget;

public abstract class RecyclerView$Adapter {
}
