package app.dalnevia.sports;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** What a sync needs from the data it carries. */
public interface SyncData {

  LinkedHashMap items() throws JSONException;
  
  long print(String key, JSONObject item);

  /**
   * Either copy may be null. local says whether this side changed since it was last recorded.
   */
  JSONObject merge(String key, JSONObject mine, JSONObject theirs, boolean local)
     ;
  
  String channel();
   
  void apply(List changed) throws IOException, JSONException;

  long revision();
  
}
