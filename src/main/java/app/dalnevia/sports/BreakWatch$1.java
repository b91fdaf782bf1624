/*
 * A `LinkedHashMap` that evicts its eldest entry once it passes a size cap picked by `kind`, also
 * serving as a per-pattern cache of reusable regex matchers.
 */
package app.dalnevia.sports;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BreakWatch$1 extends LinkedHashMap {
   // Selects the size limit applied in removeEldestEntry.
   public final int kind;

   /**
    * The no-argument form uses kind 0, so the map keeps insertion order and caps at 1024 entries.
    */
   public BreakWatch$1() {
      super();
      this.kind = 0;
   }

   public BreakWatch$1(int initialCapacity, float loadFactor, boolean accessOrder, int kind) {
      super(initialCapacity, loadFactor, accessOrder);
      this.kind = kind;
   }

   // Reuses a cached matcher for the pattern, resetting it to the given text.
   public static Matcher matcher(BreakWatch$1 cache, String text, Pattern pattern) {
      Matcher matcher = (Matcher) cache.get(pattern);
      if (matcher == null) {
         matcher = pattern.matcher(text);
         cache.put(pattern, matcher);
      } else {
         matcher.reset(text);
      }
      return matcher;
   }

	@Override
   public final boolean removeEldestEntry(Map.Entry eldest) {
      switch (this.kind) {
         case 0:
            return this.size() > 1024;
         case 1:
            return this.size() > 4;
         default:
            return this.size() > 32;
      }
   }
}
