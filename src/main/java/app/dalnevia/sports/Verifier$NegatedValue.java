/*
 * Scores a map entry as minus the Double in values for its key, so ascending sorts put the largest
 * first; every key must be present.
 */
package app.dalnevia.sports;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public final class Verifier$NegatedValue implements ToDoubleFunction {
  public final HashMap values;

  public Verifier$NegatedValue(HashMap values) {
    this.values = values;
  }

  @Override
  public final double applyAsDouble(
      Object obj) {
    return -((Double) values.get(((Map.Entry) obj).getKey()));
  }
}
