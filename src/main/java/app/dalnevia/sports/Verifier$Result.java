/*
 * Immutable pass or fail with its time; Expiry kind 0 ages it.
 */
package app.dalnevia.sports;

public final class Verifier$Result {
  public final boolean ok;
  public final long at;

  public Verifier$Result(long at, boolean ok) {
    this.ok = ok;
    this.at = at;
  }
}
