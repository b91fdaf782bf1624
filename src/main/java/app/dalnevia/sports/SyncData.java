/*
 * Defines what a sync engine needs from the data it carries: the current items by key, a numeric
 * print of each item, a merge of local and incoming versions, a channel, a revision, and a way to
 * apply settled changes. Change.settle decides, for one key, whether the local copy changed since
 * it was last seen by comparing its print against the engine's log. It then merges the two copies
 * and records the resulting print in the log, or in engine.agreed when the log is fresh, so the
 * next sync compares against the merged state.
 */
package app.dalnevia.sports;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Set;

/** What a sync needs from the data it carries. */
public interface SyncData {

  LinkedHashMap<String, JSONObject> items() throws JSONException;
  
  long print(String key, JSONObject item);

  JSONObject merge(String key, JSONObject mine, JSONObject theirs, boolean local)
     ;
  
  String channel();
   
  void apply(List<Change> changed) throws IOException, JSONException;

  long revision();
  

    /** One item settled by the sync. */
    public static final class Change {
      public final SyncEngine engine;

      public final String key;
      public final JSONObject incoming;
      public boolean settled;
      public boolean wasMine;
      public JSONObject result;

      public Change(SyncEngine engine, String key, JSONObject incoming) {
        this.engine = engine;
        this.key = key;
        this.incoming = incoming;
      }

      /**
       * Example: log.seen holds 7 for the key and mine prints 9, so local is true; if the merge
       * returns theirs, which prints 12, kept is true and seen becomes 12.
       */
      public JSONObject settle(JSONObject mine)  {
        Set<String> before = engine.log.gone;
        boolean again=before.contains(key);
        JSONObject theirs = incoming;
        SyncData model = engine.data;
        // Whether the local copy changed since it was last seen.
        boolean local;
        // A key listed in log.gone counts as locally changed without comparing prints.
        if (!again && mine != null) {
          Long seen = engine.log.seen.get(key);
          if(seen==null
             && theirs==null){
            // Only when there is no incoming copy and no seen print does the before map supply the
            // print.
            seen = engine.log.before.get(key);
          }
          local = seen == null
            || seen.longValue() != model.print(key, mine);
        }
        else local = again;
        wasMine = local;
        boolean first = engine.log.fresh;

        result = model.merge(key, mine, theirs, local);
        settled = true;
        long print = theirs == null ?
          0 :
          model.print(key, theirs);
        boolean kept = wasMine
          && result != null
          && theirs != null
          && model.print(key, result) == print;
        if (wasMine) {
          // On a fresh log, prints go to engine.agreed instead of the log.
          if (engine.log.fresh) {
            if (kept) engine.agreed.put(key, print);
            else engine.agreed.remove(key);
          }
          else if (kept) {
            engine.log.seen.put(key, print);
            engine.log.gone.remove(key);
          }
        }
        else {
          // For items not changed locally, the log tracks whatever the merge produced, and the key
          // is dropped when the result is null.
          if (result == null) engine.log.seen.remove(key);
          else engine.log.seen.put(key, model.print(key, result));
        }
        return result;
      }

    }
}
