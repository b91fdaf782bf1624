/*
 * Predicate reporting expiry of aged items, each timestamp compared with now and window in the
 * same units.
 */
package app.dalnevia.sports;

import java.util.function.Predicate;

/** Age checks against {@code now}; {@code kind} selects the element type and limit. */
public final class Verifier$Expiry implements Predicate {
  public final int kind;
  public final long now;
  public final long window;

  public Verifier$Expiry(int kind,
      long now,
      long window) {
    this.kind = kind;
    this.now = now;
    this.window = window;
  }

  @Override
  public final boolean test(Object obj) {
    switch (kind) {
      case 0: {
        // Results expire only past twice the window: with window 1000 and now 5000, a result at
        // 2900 is 2100 old and expires.
        return now - ((Verifier$Result) obj).at > window * 2;
      }
      case 1: {
        Official$Audits$Audit audit = (Official$Audits$Audit) obj;
        // Audits stamped later than now also expire, and an age exactly equal to window already
        // counts.
        return now < audit.at || now - audit.at >= window;
      }
      case 2: {
        return now - (Long) obj > window;
      }
      case 3: {
        return now - (Long) obj > window * 2;
      }
      case 4: {
        return now - ((long[]) obj)[1] > window * 2;
      }
      case 5: {
        return now - (Long) obj > window;
      }
      default: {
        return now - (Long) obj > window;
      }
    }
  }
}
