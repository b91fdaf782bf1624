/*
 * Exposes the followed teams, hidden leagues and boolean settings kept in Prefs.sp as keyed JSON
 * items for the "sports" sync channel, and writes incoming changes back. Keys carry a one-letter
 * kind and a bar: "t|" for teams, "h|" for hidden leagues, "s|" for settings. kind() treats any
 * key whose name Prefs does not accept as unknown. items() reads values out, merge() and print()
 * let the sync side compare and choose, and apply() settles a batch under the Prefs.EDIT lock with
 * one editor, then reports which areas moved.
 */
package app.dalnevia.sports;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The [SyncData] for the leagues we show and the [Prefs] data we sync. */
public final class SyncPrefs implements SyncData {
    /**
     * An optional '#' followed by 3 to 8 hex digits: "#0a0" and "FF8800CC" pass, "red" does not.
     * team() caps color at 9 characters before testing, which fits '#' plus 8 digits.
     */
    public static final Pattern COLOR=Pattern.compile("#?[0-9A-Fa-f]{3,8}");

    /**
     * Called at most once per apply() batch, outside the lock, with the areas whose stored values
     * changed, drawn from "teams", "leagues" and "settings" in that order.
     */
    public final Consumer<Set<String>> changed;

    public SyncPrefs(final Consumer<Set<String>> changed) {
        this.changed=changed;
    }

    /** What kind of item [key] names, if any. */
    public static char kind(final String key) {
        // Needs at least one name character after the bar at index 1. For "t", the name must split
        // at its first bar, after position 0, into group and id, and Prefs.teamKey of those must
        // give back the whole key. A key differing in any way from what teamKey builds counts as
        // unknown.
        if (key.length()<3||key.charAt(1)!='|') {
            return'?';
        }
        String name=key.substring(2);
        switch (key.charAt(0)) {
            case 't':
                int bar=name.indexOf('|');
                return bar>0&&key.equals(Prefs.teamKey(name.substring(0, bar), name.substring(bar+1)))
                        ?'t':'?';
            case 'h':
                return Prefs.hiddenKey(name)!=null?'h':'?';
            case 's':
                for (String known : Prefs.SETTINGS) {
                    if (known.equals(name)) {
                        return's';
                    }
                }
                return'?';
            default:
                return'?';
        }
    }

    /**
     * Wraps a setting as {"on": value}, the form settings take in items, merge, print and settle.
     * The checked JSONException becomes unchecked so callers need not handle it.
     */
    public static JSONObject on(final boolean on) {
        try {
            return new JSONObject().put("on", on);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks one team's synced attributes down to what we'll save. */
    public static JSONObject team(final JSONObject t) {
        if (t==null) {
            return null;
        }
        String id=text(t, "id", 40), group=text(t, "group", 24);
        // A team whose group and id Prefs.teamKey refuses is dropped as a whole; any other team is
        // kept but normalized.
        if (Prefs.teamKey(group, id)==null) {
            return null;
        }

        JSONObject team=new JSONObject();
        try {
            // Name, short name and abbreviation are always present, as "" when missing or not
            // text.
            team.put("id", id).put("group", group).put("name", text(t, "name", 80))
                    .put("short", text(t, "short", 40)).put("abbr", text(t, "abbr", 12));

            String logo=text(t, "logo", 300), color=text(t, "color", 9);
            // Logo survives only with an http or https prefix, and color only when COLOR matches;
            // otherwise the attribute is left out.
            if (logo.startsWith("https://")||logo.startsWith("http://")) {
                team.put("logo", logo);
            }
            if (COLOR.matcher(color).matches()) {
                team.put("color", color);
            }
            return team;
        } catch (JSONException e) {
            return null;
        }
    }

    /** One attribute as text, trimmed and capped. */
    public static String text(final JSONObject v, final String name, final int max) {
        // Anything but a string, including numbers and JSON null, reads as "". Strings are trimmed
        // before the cap, so "  Lakers  " with max 4 gives "Lake".
        Object o=v.opt(name);
        if (!(o instanceof String)) {
            return"";
        }
        String s=((String)o).trim();
        return s.length()>max?s.substring(0, max):s;
    }

    @Override public void apply(final List<SyncData.Change> changes) throws JSONException {
        // Changes are bucketed by kind, keeping their order within each kind.
        LinkedHashMap<Character, List<SyncData.Change>> byKind=new LinkedHashMap<>();
        for (SyncData.Change c : changes) {
            char k=kind(c.key);
            List<SyncData.Change> group=byKind.get(k);
            if (group==null) {
                byKind.put(k, group=new ArrayList<>());
            }
            group.add(c);
        }
        // Changes to keys of no known kind are settled as absent.
        List<SyncData.Change> unknown=byKind.remove('?');
        if (unknown!=null) {
            for (SyncData.Change c : unknown) {
                c.settle(null);
            }
        }
        LinkedHashSet<String> did=new LinkedHashSet<>();
        // One editor and the lock cover all three kinds, so the batch lands in a single apply().
        // Teams are settled before leagues and settings.
        if (!byKind.isEmpty()) synchronized (Prefs.EDIT) {
            SharedPreferences.Editor editor=Prefs.sp.edit();
            SharedPreferences sp=Prefs.sp;
            boolean[] shift=new boolean[3];
            shift[0]=settle(byKind.get('t'), sp, editor);
            shift[1]=settle(byKind.get('h'), sp, editor);
            shift[2]=settle(byKind.get('s'), sp, editor);
            editor.apply();
            if (shift[0]) did.add("teams");
            if (shift[1]) did.add("leagues");
            if (shift[2]) did.add("settings");
        }
        // The callback runs only after the lock is released, and only when some stored value
        // moved.
        if (!did.isEmpty()) {
            changed.accept(did);
        }
    }

    @Override public String channel() {
        return"sports";
    }

    @Override public LinkedHashMap<String, JSONObject> items() throws JSONException {
        Map<String, ?> all=Prefs.sp.getAll();
        LinkedHashMap<String, JSONObject> out=new LinkedHashMap<>();
        // Teams are stored as JSON array text. Each entry passes through team(), so invalid ones
        // are skipped, and a later entry with the same key replaces the earlier value.
        Object teams=all.get("teams");
        if (teams!=null) {
            JSONArray list=new JSONArray(teams.toString());
            for (int i=0; i<list.length(); i++) {
                JSONObject ok=team(list.optJSONObject(i));
                if (ok!=null) {
                    out.put(Prefs.teamKey(ok.getString("group"), ok.getString("id")), ok);
                }
            }
        }
        // Hidden leagues must be a string set and map to empty objects, since membership is their
        // only data.
        Object hidden=all.get("hidden");
        if (hidden!=null&&!(hidden instanceof Set)) {
            throw new IllegalStateException("The leagues switched off can't be read.");
        }
        if (hidden!=null) {
            for (Object entry : (Set<?>)hidden) {
                String key=Prefs.hiddenKey(String.valueOf(entry));
                if (key!=null) {
                    out.put(key, new JSONObject());
                }
            }
        }
        // A setting never stored is left out, and a stored value of the wrong type throws rather
        // than being guessed.
        for (String name : Prefs.SETTINGS) {
            Object value=all.get(name);
            if (value==null) {
                continue;
            } else if (!(value instanceof Boolean)) {
                throw new IllegalStateException("The "+name+" setting can't be read.");
            }
            out.put("s|"+name, on((Boolean)value));
        }
        return out;
    }

    /**
     * Chooses between the held value and the peer's, with ours picking held. A peer team is
     * normalized first; if it is invalid or no longer builds this key, held is kept whatever ours
     * says. A peer setting is reduced to its on flag, defaulting to true. With ours false, a null
     * peer value passes through.
     */
    @Override public JSONObject merge(final String key, final JSONObject held, JSONObject his,
            final boolean ours) {
        if (his!=null&&key.charAt(0)=='t') {
            his=team(his);
            return his!=null&&key.equals(Prefs.teamKey(his.optString("group"), his.optString("id")))
                    ?(ours?held:his):held;
        } else if (his!=null&&key.charAt(0)=='s') {
            his=on(his.optBoolean("on", true));
        }
        return ours?held:his;
    }

    @Override public long revision() {
        return Prefs.revision;
    }

    /**
     * Reduces a value to a long through Chip.print for comparison. Team text leaves out the id,
     * which the key already holds. Invalid teams and any other kind, hidden leagues included, give
     * the constant 1, so two such values always print alike.
     */
    @Override public long print(final String key, final JSONObject value) {
        String text;
        switch (key.charAt(0)) {
            case't':
                JSONObject checked=team(value);
                if (checked==null) {
                    return 1;
                }
                text=checked.optString("group")+'|'
                        +checked.optString("name")+'|'
                        +checked.optString("short")+'|'
                        +checked.optString("abbr")+'|'
                        +checked.optString("logo")+'|'
                        +checked.optString("color");
                break;
            case's':
                text=String.valueOf(value.optBoolean("on", true));
                break;
            default:
                return 1;
        }
        return Chip.print(text);
    }

    /** Puts the accepted changes of one kind into [editor], reporting whether any actually moved. */
    public boolean settle(final List<SyncData.Change> group,
            final SharedPreferences sp, final SharedPreferences.Editor editor) throws JSONException {
        // group is null when the batch had no change of this kind; otherwise apply() built it so
        // every change shares the kind of the first.
        if (group==null) {
            return false;
        }
        boolean did=false;
        switch (kind(group.get(0).key)) {
            case't':
                JSONArray teams=new JSONArray(sp.getString("teams", "[]"));
                ArrayList<JSONObject> list=new ArrayList<>();
                for (int i=0; i<teams.length(); i++) {
                    list.add(teams.optJSONObject(i));
                }
                for (SyncData.Change c : group) {
                    String k=c.key;
                    int at=-1;
                    // Finds the first stored entry whose normalized form builds this key; old is
                    // that entry normalized.
                    for (int i=0; i<list.size()&&at<0; i++) {
                        JSONObject ok=team(list.get(i));
                        if (ok!=null&&k.equals(Prefs.teamKey(ok.getString("group"), ok.getString("id")))) {
                            at=i;
                        }
                    }
                    JSONObject old=at<0?null:team(list.get(at));
                    // c.settle receives the current value and returns the one to keep, with null
                    // meaning absent.
                    JSONObject settled=c.settle(old);
                    if (settled==null) {
                        if (old==null) {
                            continue;
                        }
                        // Deleting walks backward so removals don't shift entries not yet visited,
                        // and it removes every entry with this key, not only the first.
                        for (int i=list.size()-1; i>=0; i--) {
                            JSONObject ok=team(list.get(i));
                            if (ok!=null&&k.equals(Prefs.teamKey(ok.getString("group"), ok.getString("id")))) {
                                list.remove(i);
                            }
                        }
                    } else if (old==null) {
                        list.add(settled);
                    } else if (print(k, old)==print(k, settled)) {
                        continue;
                    } else {
                        list.set(at, settled);
                    }
                    did=true;
                }
                if (did) {
                    JSONArray out=new JSONArray();
                    for (JSONObject ok : list) {
                        if (ok!=null) {
                            out.put(ok);
                        }
                    }
                    editor.putString("teams", out.toString());
                }
                return did;
            case'h':
                Set<String> leagues=new HashSet<>(sp.getStringSet("hidden", Collections.emptySet()));
                for (SyncData.Change c : group) {
                    String group2=c.key.substring(2);
                    // The current value is {} when the league is hidden and null when shown; a
                    // null result shows it again, and anything else hides it.
                    JSONObject settled=c.settle(leagues.contains(group2) ?new JSONObject() :null);
                    // add and remove report whether the set changed, so restating the current
                    // state is not a move.
                    boolean moved=settled==null?leagues.remove(group2):leagues.add(group2);
                    did|=moved;
                }
                if (did) {
                    editor.putStringSet("hidden", leagues);
                }
                return did;
            default:
                for (SyncData.Change c : group) {
                    String key=c.key.substring(2);
                    // For settings, a null result leaves the stored value as it is, a value equal
                    // to the stored one is not rewritten, and "on" defaults to true when missing.
                    JSONObject settled=c.settle(sp.contains(key) ?on(sp.getBoolean(key, true)) :null);
                    if (settled==null) {
                        continue;
                    }
                    boolean on=settled.optBoolean("on", true);
                    if (sp.contains(key)&&sp.getBoolean(key, true)==on) {
                        continue;
                    }
                    editor.putBoolean(key, on);
                    did=true;
                }
                return did;
        }
    }
}
