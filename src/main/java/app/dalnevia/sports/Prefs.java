/*
 * Static settings store over the SharedPreferences sp, which must be assigned before any method
 * runs. Followed teams are kept as a JSON array string under "teams" and hidden leagues as the
 * string set "hidden". setFavorite and show edit under the EDIT lock and bump revision. After
 * releasing the lock they pass removed keys ("t|…" teams, "h|…" leagues) through gone to the
 * goneTo listener. upgrade migrates stored data by schema number.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Prefs {
 public static final String[] SETTINGS = {"breaks", "corner"};
 public static final Pattern LEAGUE = Pattern.compile("[a-z0-9]{1,24}"),
  TEAM = Pattern.compile("[A-Za-z0-9._:-]{1,40}");
 public static volatile java.util.function.Consumer<java.util.List<String>> goneTo;
 /**
  * Incremented under EDIT on every team or visibility edit.
  */
 public static volatile long revision;
 public static SharedPreferences sp;
 public static final Object EDIT = new Object();
 /**
  * Parse cache for favorite, guarded by the Prefs.class lock and refreshed whenever the stored
  * string differs.
  */
 public static String teamsRaw;
 public static JSONArray teamsParsed;

 /**
  * Display and corner settings and the startup sound default to true when never stored.
  */
 public static JSONObject all() {
  return Qr.of(
   "teams", teams(),
   "breaks", sp.getBoolean("breaks", true),
   "breaksAvailable", Control.flag("coverBreaks"),
   "corner", sp.getBoolean("corner", true),
   "startupSound", sp.getBoolean("startupSound", true));
 }

 public static boolean favorite(String category, String id) {
  JSONArray teams;
  synchronized (Prefs.class) {
   String raw = sp.getString("teams", "[]");
   // Re-parses only when the stored text changed; malformed text caches an empty array until it
   // changes again.
   if (teamsParsed == null || !raw.equals(teamsRaw)) {
    try {
     teamsParsed = new JSONArray(raw);
    } catch (Exception ex) {
     teamsParsed = new JSONArray();
    }
    teamsRaw = raw;
   }
   teams = teamsParsed;
  }
  for (int i = 0; i < teams.length(); ++i) if (same(category, id, teams.optJSONObject(i))) return true;
  return false;
 }

 /* Passes the non-null keys to the registered listener, if any. */
 public static void gone(String... keys) {
  java.util.function.Consumer<java.util.List<String>> sink = goneTo;
  ArrayList<String> list = new ArrayList<>();
  for (String key : keys) if (key != null) list.add(key);
  if (sink != null && !list.isEmpty()) sink.accept(list);
 }
 /**
  * Ids must match exactly; groups match when equal or when Sports.sameClubs links them.
  */
 public static boolean same(String category, String id, JSONObject team) {
  return team != null && id != null && id.equals(team.optString("id"))
   && (category.equals(team.optString("group"))
   || Sports.sameClubs(category, team.optString("group")));
 }

 public static HashSet<String> hidden() {
  // Copied because the set returned by getStringSet must not be modified.
  return new HashSet<>(sp.getStringSet("hidden", new HashSet<>()));
 }

 /* Stepwise migration of stored settings by schema version. */
 public static void upgrade(Context context) {
  if (sp.getInt("schema", 1) < 2) {
   HashSet<String> next = new HashSet<>();
   // Old combined groups expand into their leagues, "mma" is dropped, and other entries carry over
   // unchanged.
   for (String old : hidden()) switch (old) {
    case "wwe": next.add("wwe"); next.add("aew"); break;
    case "soccer-eu": next.add("epl"); next.add("ucl"); break;
    case "soccer-us": next.add("mls"); break;
    case "racing": next.add("nascar"); next.add("indycar"); break;
    case "mma": break;
    default: next.add(old); break;
   }
   sp.edit().putStringSet("hidden", next).remove("leagues").remove("lang")
    .putInt("schema", 2).apply();
  }
  if (sp.getInt("schema", 1) < 3) {
   new File(context.getFilesDir(), "highlights.json").delete();
   sp.edit().remove("hideScores").remove("playlist").putInt("schema", 3).apply();
  }
  if (sp.getInt("schema", 1) < 4) {
  sp.edit().remove("mylist").putInt("schema", 4).apply();
  }
  if (sp.getInt("schema", 1) < 5) {
  sp.edit().remove("teams").putInt("schema", 5).apply();
  }
  if (sp.getInt("schema", 1) < 6) {
   HashSet<String> next = hidden();
   next.remove("ncaaw");
   SharedPreferences.Editor edit = sp.edit().putStringSet("hidden", next);
   // Keeps only followed teams whose group still resolves through Sports.get.
   JSONArray old = teams(), kept = new JSONArray();
   for (int i = 0; i < old.length(); ++i) {
    JSONObject team = old.optJSONObject(i);
    if (team != null && Sports.get(team.optString("group")) != null) kept.put(team);
   }
   edit.putString("teams", kept.toString()).putInt("schema", 6).apply();
  }
 }

 /* Key of a followed team; leagues with shared clubs are keyed under soccer. */
 public static String teamKey(String category, String id) {
  // Returns null for malformed input, which gone then drops. Example: ("nba", "12") gives
  // "t|nba|12" when sameClubs is false for "nba".
  if (category == null || id == null || !LEAGUE.matcher(category).matches()
   || !TEAM.matcher(id).matches()) return null;
  return "t|" + (Sports.sameClubs(category, category) ? "soccer" : category)
   + '|' + id;
 }

 public static JSONArray teams() {
  try {
   return new JSONArray(sp.getString("teams", "[]"));
  } catch (Exception ex) {
   return new JSONArray();
  }
 }

 public static void setFavorite(JSONObject team, boolean following) {
  if (team == null) return;
  ArrayList<String> changed = new ArrayList<>();
  synchronized (EDIT) {
  JSONArray current = teams(), next = new JSONArray();
  String category = team.optString("group"), id = team.optString("id");
  for (int i = 0; i < current.length(); ++i) {
   JSONObject item = current.optJSONObject(i);
   if (item == null) continue;
   // Removes every matching entry, including same-club entries in linked leagues, and reports each
   // key as gone even when the team is re-added below.
   if (same(category, id, item)) {
    changed.add(teamKey(item.optString("group"), item.optString("id")));
   } else next.put(item);
  }
  if (following) next.put(Qr.of(
   "id", id, "group", category, "name", team.optString("name"),
   "short", team.optString("short"), "abbr", team.optString("abbr"),
   "logo", team.optString("logo", null), "color", team.optString("color", null)));
  ++revision;
  sp.edit().putString("teams", next.toString()).apply();
  }
  gone(changed.toArray(new String[0]));
 }

 public static void show(String league, boolean on) {
  boolean removed;
  synchronized (EDIT) {
  HashSet<String> next = hidden();
  removed = on && next.remove(league);
  if (!on) next.add(league);
  ++revision;
  sp.edit().putStringSet("hidden", next).apply();
  }
  // Notifies only when turning on a league that was actually hidden; Catalog.sportsChanged runs
  // either way.
  if (removed) gone(hiddenKey(league));
  Catalog.sportsChanged();
 }

 /* Key of a league's hidden setting, or null for an invalid league. */
 public static String hiddenKey(String group) {
  return group != null && LEAGUE.matcher(group).matches() ? "h|" + group : null;
 }

 public static boolean shown(String l) {
  // Reads the stored set without copying; nothing stored means every league is shown.
  return !sp.getStringSet("hidden", Collections.emptySet()).contains(l);
 }
}
