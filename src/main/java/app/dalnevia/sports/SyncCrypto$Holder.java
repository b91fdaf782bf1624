package app.dalnevia.sports;

import java.security.SecureRandom;

public abstract class SyncCrypto$Holder {
  /**
   * A single SecureRandom, shared and created when the class first loads.
   */
  public static final SecureRandom RANDOM = new SecureRandom();
}
