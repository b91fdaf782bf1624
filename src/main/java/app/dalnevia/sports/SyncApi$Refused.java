package app.dalnevia.sports;

import java.io.IOException;

/** A refusal with a status code and the reason given. */
public final class SyncApi$Refused extends IOException {
  /**
   * The status code is kept as a field; the message is the given reason.
   */
  public final int status;
  public final String why;
  public SyncApi$Refused(int status, String why) { super(why); this.status = status; this.why = why; }
}
