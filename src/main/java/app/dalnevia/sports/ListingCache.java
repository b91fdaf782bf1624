/*
 * Keeps lists of feeds, each with its stream candidates, as JSON files under the cache directory's
 * "listings" folder. save writes a whole list for a key, using write for each feed, and feed
 * parses one feed object in that same format from a JsonReader. write leaves out fields at their
 * usual values, and feed leaves those fields as the Candidate and Feed constructors set them. Two
 * static concurrent maps hold, per key, the time of the last write and the hash of what was
 * written, so save can skip identical content and refuses different content within five minutes of
 * the last write.
 */
package app.dalnevia.sports;

import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ListingCache {
    /**
     * Key mapped to the SystemClock.elapsedRealtime value of the last write that succeeded; it
     * drives the five-minute limit in save.
     */
    public static final ConcurrentHashMap<String, Long> written = new ConcurrentHashMap<>();
    /**
     * Key mapped to the caller-supplied hash of the list that was last written. It lives only in
     * memory, so after a process restart the first save for a key always writes.
     */
    public static final ConcurrentHashMap<String, Integer> contents = new ConcurrentHashMap<>();

    /**
     * Reads one feed object. provider is the feed's provider unless the object has its own
     * "provider" key, and a malformed stream aborts the whole feed with an exception.
     */
    public static Candidate.Feed feed(JsonReader reader, String provider) throws IOException {
        ArrayList<String[]> fields = new ArrayList<>();
        ArrayList<Candidate> streams = new ArrayList<>();
        reader.beginObject();
        String feedProvider = provider;
        long start = 0L;
        long end = 0L;
        boolean live = false;
        boolean channelList = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "streams":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The Candidate constructor needs the kind and url, which may come
                        // anywhere in the object, so the optional fields are gathered on this
                        // placeholder first and copied across afterwards.
                        Candidate candidate = new Candidate(1, feedProvider, "");
                        reader.beginObject();
                        String kind = null;
                        // This takes the feed provider as read so far; if the feed's "provider"
                        // key came after "streams", those streams keep the passed-in provider.
                        // write puts "provider" first, so files made by save do not hit this.
                        String streamProvider = feedProvider;
                        String url = null;
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            // An explicit JSON null is consumed and ignored, so that field keeps
                            // its default.
                            if (reader.peek() == JsonToken.NULL) {
                                reader.nextNull();
                            } else {
                                switch (key) {
                                    case "height":
                                        candidate.heightHint = reader.nextInt();
                                        break;
                                    case "provider":
                                        streamProvider = reader.nextString();
                                        break;
                                    case "hd":
                                        candidate.hd = Boolean.valueOf(reader.nextBoolean());
                                        break;
                                    case "url":
                                        url = reader.nextString();
                                        break;
                                    case "kind":
                                        kind = reader.nextString();
                                        break;
                                    case "lang":
                                        candidate.lang = reader.nextString();
                                        break;
                                    case "name":
                                        candidate.channelName = reader.nextString();
                                        break;
                                    case "agent":
                                        candidate.agent = reader.nextString();
                                        break;
                                    case "label":
                                        candidate.label = reader.nextString();
                                        break;
                                    case "teamA":
                                        candidate.officialTeamA = reader.nextString();
                                        break;
                                    case "teamB":
                                        candidate.officialTeamB = reader.nextString();
                                        break;
                                    case "viewers":
                                        candidate.viewers = reader.nextInt();
                                        break;
                                    case "channel":
                                        candidate.channel = reader.nextBoolean();
                                        break;
                                    case "referer":
                                        candidate.referer = reader.nextString();
                                        break;
                                    default:
                                        reader.skipValue();
                                        break;
                                }
                            }
                        }
                        reader.endObject();
                        if (kind == null) {
                            // A stream with no "kind" stops the whole feed from being read.
                            throw new NullPointerException("Name is null");
                        }
                        // Kinds are stored by their 1-based position
                        int kindId;
                        switch (kind) {
                            case "DIRECT":
                                kindId = 1;
                                break;
                            case "GIDEO":
                                kindId = 2;
                                break;
                            case "TIMSTREAMS":
                                kindId = 3;
                                break;
                            case "PITSPORT":
                                kindId = 4;
                                break;
                            case "YOUTUBE":
                                kindId = 5;
                                break;
                            case "COMBAT":
                                kindId = 6;
                                break;
                            case "EMBED":
                                kindId = 7;
                                break;
                            case "TVAPP":
                                kindId = 8;
                                break;
                            case "FAWA":
                                kindId = 9;
                                break;
                            case "STREAMFREE":
                                kindId = 10;
                                break;
                            case "WIDE":
                                kindId = 11;
                                break;
                            case "CENTER":
                                kindId = 12;
                                break;
                            case "ROXIE":
                                kindId = 13;
                                break;
                            case "WEBCAST":
                                kindId = 14;
                                break;
                            case "FUTBOLX":
                                kindId = 15;
                                break;
                            case "DADDY":
                                kindId = 16;
                                break;
                            case "CLEARSTREAM_EVENT":
                                kindId = 17;
                                break;
                            case "TIMSTREAMS_EVENT":
                                kindId = 18;
                                break;
                            case "VIPSTREAMS_EVENT":
                                kindId = 19;
                                break;
                            case "TVAPP_EVENT":
                                kindId = 20;
                                break;
                            default:
                                // An unknown kind string throws with the same message an enum
                                // valueOf would give; for example "GIDEO" maps to 2.
                                throw new IllegalArgumentException("No enum constant app.dalnevia.sports.Candidate.Kind.".concat(kind));
                        }
                        // url stays null when the stream object has no "url" key.
                        Candidate stream = new Candidate(kindId, streamProvider, url);
                        stream.referer = candidate.referer;
                        stream.label = candidate.label;
                        stream.lang = candidate.lang;
                        stream.hd = candidate.hd;
                        stream.heightHint = candidate.heightHint;
                        stream.viewers = candidate.viewers;
                        stream.channel = candidate.channel;
                        stream.channelName = candidate.channelName;
                        stream.agent = candidate.agent;
                        stream.officialTeamA = candidate.officialTeamA;
                        stream.officialTeamB = candidate.officialTeamB;
                        streams.add(stream);
                    }
                    reader.endArray();
                    break;
                case "provider":
                    feedProvider = reader.nextString();
                    break;
                case "end":
                    end = reader.nextLong();
                    break;
                case "list":
                    channelList = reader.nextBoolean();
                    break;
                case "live":
                    live = reader.nextBoolean();
                    break;
                case "start":
                    start = reader.nextLong();
                    break;
                default:
                    // Any other top-level key has to hold a string or a number; a boolean, array
                    // or object here makes nextString throw.
                    fields.add(new String[]{name, reader.nextString()});
                    break;
            }
        }
        reader.endObject();
        Candidate.Feed feed = new Candidate.Feed(feedProvider);
        // Only title, category, a and b are used; other keys are dropped, and when a key appears
        // twice the later value wins.
        for (String[] field : fields) {
            if (field[0].equals("title")) {
                feed.title = field[1];
            } else if (field[0].equals("category")) {
                feed.category = field[1];
            } else if (field[0].equals("a")) {
                feed.teamA = field[1];
            } else if (field[0].equals("b")) {
                feed.teamB = field[1];
            }
        }
        feed.start = start;
        feed.end = end;
        feed.live = live;
        feed.channelList = channelList;
        feed.streams.addAll(streams);
        return feed;
    }

    public static File file(String str) {
        // Each character other than a lowercase ASCII letter, a digit or a hyphen becomes an
        // underscore, so "Football EU" turns into "_ootball___.json", and two different keys can
        // share one file.
        return new File(new File(App.context.getCacheDir(), "listings"), str.replaceAll("[^a-z0-9-]", "_") + ".json");
    }

    /**
     * hash stands for the content of arrayList and is only compared with the previous hash for the
     * same key, never worked out here.
     */
    public static void save(String str, int hash, ArrayList<Candidate.Feed> arrayList) {
        File file = file(str);
        long currentTimeMillis = System.currentTimeMillis();
        Integer num = contents.get(str);
        if (num != null && num.intValue() == hash) {
            // Content that has not changed is not written again; only its modified time moves
            // forward, which marks the cached copy as fresh.
            file.setLastModified(currentTimeMillis);
            return;
        }
        Long lastWritten = written.get(str);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Different content within 300000 ms (five minutes) of the last write is dropped
        // completely, not even its timestamp is touched; elapsedRealtime does not move with
        // changes to the wall clock.
        if (lastWritten != null && elapsedRealtime - lastWritten.longValue() < 300000L) {
            return;
        }
        // Written to a side file first, then moved into place
        File partFile = new File(file.getPath() + ".part");
        // The result of mkdirs is ignored; if the folder is still missing, opening the stream
        // throws and the catch below handles it.
        file.getParentFile().mkdirs();
        try (JsonWriter jsonWriter = new JsonWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(partFile), StandardCharsets.UTF_8)))) {
            jsonWriter.beginObject();
            // The header holds a fixed build number and Control.serial() next to the feed array.
            jsonWriter.name("build").value(38L);
            jsonWriter.name("serial").value(Control.serial());
            jsonWriter.name("feeds").beginArray();
            Iterator<Candidate.Feed> it = arrayList.iterator();
            while (it.hasNext()) {
                write(jsonWriter, it.next());
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
        } catch (Exception e) {
            // Any failure, including one inside write, deletes the part file and leaves the old
            // file and both maps as they were, so the next call tries again.
            partFile.delete();
            return;
        }
        if (!partFile.renameTo(file)) {
            // On some filesystems renameTo fails when the target exists, so the old file is
            // deleted and the rename tried once more; if that fails too, the part file is thrown
            // away.
            file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                return;
            }
        }
        // Both maps change only after the new file is in place, so a failed save is never mistaken
        // for a finished one.
        written.put(str, elapsedRealtime);
        contents.put(str, hash);
    }

    /**
     * Writes one feed in the format feed reads back. provider, title and category are always
     * written, and every other field is left out when it has its usual value.
     */
    public static void write(JsonWriter jsonWriter, Candidate.Feed feed) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("provider").value(feed.provider);
        jsonWriter.name("title").value(feed.title);
        jsonWriter.name("category").value(feed.category);
        if (feed.teamA != null) {
            jsonWriter.name("a").value(feed.teamA);
        }
        if (feed.teamB != null) {
            jsonWriter.name("b").value(feed.teamB);
        }
        if (feed.start != 0) {
            jsonWriter.name("start").value(feed.start);
        }
        if (feed.end != 0) {
            jsonWriter.name("end").value(feed.end);
        }
        if (feed.live) {
            jsonWriter.name("live").value(true);
        }
        if (feed.channelList) {
            jsonWriter.name("list").value(true);
        }
        jsonWriter.name("streams").beginArray();
        Iterator<Candidate> it = feed.streams.iterator();
        while (it.hasNext()) {
            Candidate next = it.next();
            jsonWriter.beginObject();
            // The kind is written as its name through the helper, and feed turns that name back
            // into the numeric kind.
            jsonWriter.name("kind").value(Checks$$ExternalSyntheticOutline6.name(next.kind));
            jsonWriter.name("url").value(next.url);
            // A stream's provider is only written when it differs from the feed's; on reading,
            // feed fills it in from the feed provider, which is written first.
            if (!feed.provider.equals(next.provider)) {
                jsonWriter.name("provider").value(next.provider);
            }
            if (next.referer != null) {
                jsonWriter.name("referer").value(next.referer);
            }
            // label is expected to be non-null here, because isEmpty is called on it directly.
            if (!next.label.isEmpty()) {
                jsonWriter.name("label").value(next.label);
            }
            // A language of "en" is not written, so on reading, such a stream keeps whatever
            // language Candidate sets by default.
            if (!"en".equals(next.lang)) {
                jsonWriter.name("lang").value(next.lang);
            }
            if (next.hd != null) {
                jsonWriter.name("hd").value(next.hd.booleanValue());
            }
            if (next.heightHint != 0) {
                jsonWriter.name("height").value(next.heightHint);
            }
            // A viewer count of -1 is treated as having no value and is not written.
            if (next.viewers != -1) {
                jsonWriter.name("viewers").value(next.viewers);
            }
            if (next.channel) {
                jsonWriter.name("channel").value(true);
            }
            if (next.channelName != null) {
                jsonWriter.name("name").value(next.channelName);
            }
            if (next.agent != null) {
                jsonWriter.name("agent").value(next.agent);
            }
            if (next.officialTeamA != null) {
                jsonWriter.name("teamA").value(next.officialTeamA);
            }
            if (next.officialTeamB != null) {
                jsonWriter.name("teamB").value(next.officialTeamB);
            }
            jsonWriter.endObject();
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
    }
}
