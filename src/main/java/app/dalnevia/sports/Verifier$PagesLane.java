/*
 * Separate fixed pool sized from Qr.of(1, 1, 2); Math.max keeps at least one thread, since a zero
 * size would throw.
 */
package app.dalnevia.sports;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Verifier$PagesLane {
  public static final ExecutorService pool = Executors.newFixedThreadPool(
      Math.max(1, Qr.of(1, 1, 2)),
      App.quiet("dalnevia-verify-pages"));
}
