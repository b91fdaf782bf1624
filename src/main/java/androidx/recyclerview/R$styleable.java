/*
 * Holds the attribute identifier array used to read RecyclerView styled attributes.
 */
package androidx.recyclerview;

public abstract class R$styleable {
  public static final int[] RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130903052, 2130903053, 2130903054,
      2130903055, 2130903056, 2130903076, 2130903092, 2130903112, 2130903113 };
}
