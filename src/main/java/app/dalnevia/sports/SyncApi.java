package app.dalnevia.sports;

import java.io.IOException;

public final class SyncApi {

    /** A refusal with a status code and the reason given. */
    public static final class Refused extends IOException {
      /**
       * The status code is kept as a field; the message is the given reason.
       */
      public final int status;
      public final String why;
      public Refused(int status, String why) { super(why); this.status = status; this.why = why; }
    }
}
