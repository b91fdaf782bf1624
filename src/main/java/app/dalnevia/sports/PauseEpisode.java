/*
 * Accumulates eligible pause spans into total and longest; finish closes one and resets since to
 * -1, meaning idle.
 */
package app.dalnevia.sports;

public final class PauseEpisode {
 public long since;
 public boolean counted, eligible;
 public long totalMs, longestMs;
 public int observed, qualified;

 public final void finish(long time) {
  if (since >= 0 && eligible) {
   long length = Math.max(0, time - since);
   totalMs += length;
   longestMs = Math.max(longestMs, length);
  }
  since = -1;
  counted = eligible = false;
 }
}
