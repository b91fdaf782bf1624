package app.dalnevia.sports;

import java.security.SecureRandom;

public final class SyncCrypto {

    public static abstract class Holder {
      /**
       * A single SecureRandom, shared and created when the class first loads.
       */
      public static final SecureRandom RANDOM = new SecureRandom();
    }
}
