/*
 * Mutable per-game plan: fast and pages candidate lists plus flags that QuickBatch sets when
 * probing stops or leaves it incomplete.
 */
package app.dalnevia.sports;

import java.util.ArrayList;

public final class Verifier$Plan {
  public boolean complete;
  public boolean stopped;
  public boolean continuing;
  public boolean answered;
  public final ArrayList fast = new ArrayList();
  public final ArrayList pages = new ArrayList();
  public final String id;

  /**
   * Compared with Verifier.gameRevision(id); a mismatch stops the batch.
   */
  public final long revision;
  public long t0;

  public Verifier$Plan(long revision, long t0, String id) {
    this.id = id;
    this.revision = revision;
    this.t0 = t0;
  }
}
