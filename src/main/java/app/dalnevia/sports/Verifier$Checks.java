/*
 * One shared fixed pool for verification work, sized by Qr.of(2, 4, 6), with threads from
 * App.quiet.
 */
package app.dalnevia.sports;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Verifier$Checks {
  public static final ExecutorService pool =
      Executors.newFixedThreadPool(
          Qr.of(2, 4, 6),
          App.quiet("dalnevia-verify"));
}
