/*
 * Unsynchronized holder for a started flag plus the seen and resolved sets.
 */
package app.dalnevia.sports;

import java.util.HashSet;

public final class Verifier$Inputs {
  public boolean started;
  public final HashSet seen = new HashSet();
  public final HashSet resolved = new HashSet();
}
