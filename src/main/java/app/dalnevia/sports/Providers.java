/*
 * Turns each source's listing into Feed objects that carry stream Candidates. read picks a
 * per-source parser by provider name; any other name goes to runRecipe, which applies a configured
 * recipe from Control's "recipes" section using either JSON paths or an HTML pattern with named
 * groups. Most parsers fetch through firstPage, which tries configured mirrors and then Discovery
 * hosts and returns {base, body}; the base is then used to build referers and stream addresses.
 * The shared helpers values, text, when, iso, live, keep and stream walk paths, read times and
 * filter feeds. Several parsers keep results in other classes' static caches between reads.
 */
package app.dalnevia.sports;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.dalnevia.sports.Candidate.Feed;
import lombok.SneakyThrows;

/** Reads each source's listing into feeds. */
public abstract class Providers {
    /**
     * elapsedRealtime of the last network check made by metered; 0 means no check yet. This field
     * and onMeter are written without a lock, so two threads may each recheck within the same
     * minute.
     */
    public static volatile long meterAt;
    /**
     * Result of the most recent metered-network check, reused until metered rechecks.
     */
    public static volatile boolean onMeter;
    public static volatile boolean screenAway;
    /**
     * Built-in provider names. Each one has a case in read, and all of them go into TAKEN so that
     * a recipe can never shadow a built-in parser.
     */
    public static final String[] ALL ={"streamfree","ppv","tvapp","roxie","live24",
        "fawa","wide","free","blossomz","streamgate","cdnlive","tvnow","webcast",
        "streamcenter","futbolx","daddy","iptv","timstreams","clearstream",
        "gostreameast","pitsport","hbcugo","swac","meac","necfrontrow",
        "hudltv","officialcombat","officialyoutube"};
    /** Names a recipe may not use. */
    public static final HashSet<String> TAKEN =
        new HashSet<>(Arrays.asList(ALL));
    static { TAKEN.addAll(Arrays.asList("ntv","extra","streamed","webcast-nfl",
        "webcast-nhl","webcast-mlb")); }
    /** Keys under which a stream object may hold its address, tried in order. */
    public static final String[] LINK_KEYS = {"url","link","src","href","iframe",
        "embed"};
    /**
     * A path step of the form "name[n]" with a 1–4 digit index; for "items[2]", group 1 is "items"
     * and group 2 is "2".
     */
    public static final Pattern PATH_INDEX = Pattern.compile("(.*)\\[(\\d{1,4})\\]");
    /**
     * A bare step of 1–4 digits, which values uses to index an array node directly.
     */
    public static final Pattern DIGITS = Pattern.compile("\\d{1,4}");
    /**
     * A whole string of 9–14 digits with an optional fraction; when treats it as epoch seconds or
     * milliseconds. Shorter digit strings fail this and go to iso instead, which gives 0 for them.
     */
    public static final Pattern NUMBER = Pattern.compile("\\d{9,14}(?:\\.\\d+)?");
    /**
     * Used with matches(), so the entire text must be "true", "1" or "live", in any letter case;
     * "live now" does not count.
     */
    public static final Pattern ON_AIR = Pattern.compile("(?i)true|1|live");
    /**
     * Quality words that mark a recipe stream as HD. The word boundaries stop matches inside
     * longer tokens, so "1080p60" matches neither alternative.
     */
    public static final Pattern RECIPE_SHARP = Pattern.compile("(?i)\\b(?:f?hd|uhd|4k|720p?|1080p?|2160p?)\\b");
    /**
     * Checked only when RECIPE_SHARP finds nothing, so a quality string containing both kinds of
     * word counts as HD.
     */
    public static final Pattern RECIPE_SOFT = Pattern.compile("(?i)\\b(?:sd|360p?|480p?|540p?)\\b");
    public static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    public static final Pattern SPACES = Pattern.compile("\\s+");
    // Any character other than printable ASCII, space included
    public static final Pattern UNSAFE = Pattern.compile("[^\\x21-\\x7e]");
    // The opening of a named group, (?<name>
    public static final Pattern NAMED_GROUP = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

    /** Adds a value, or, when many, each element of an array, up to cap. */
    public static void add(ArrayList<Object> out, Object value, boolean many,
                             int cap){
        // A nested array inside a many-array is added whole, because the recursive call passes
        // many=false, so flattening goes one level only. Nulls and JSONObject.NULL are dropped,
        // and once out holds cap items nothing more is added.
        if(many && value instanceof JSONArray){
            JSONArray a=(JSONArray)value;
            for(int i=0;i<a.length()&&out.size()<cap;i++)
                add(out,a.opt(i),false,cap);
        }else if(value!=null&&value!=JSONObject.NULL&&out.size()<cap)
                out.add(value);
    }
    /**
     * Reads the channel list first and then the event schedule. A failed channel list throws,
     * through firstPage or listingArray. A failed schedule is only logged, so the online channels
     * are still returned on their own.
     */
    private static ArrayList<Feed> cdnlive() throws JSONException{
        String[] mir={"https://api.cdnlivetv.tv","https://api.cdnlivetv.is"};
        String referer=Control.referer("cdnlive","https://cdnlivetv.tv/");
        ArrayList<Feed> out=new ArrayList<>();
        // firstPage returns {base, body}; only the body is needed here because every stream
        // address comes from the listing itself.
        String body=firstPage("cdnlive","/api/v1/channels/?user=cdnlivetv&plan=free",mir)[1];
        JSONArray chans=listingArray("channels",new JSONObject(body));
        HashSet<String> seen=new HashSet<>();
        // A channel is known by the url's "name" parameter, or by the whole url.
        for(int i=0;i<chans.length();i++){
            JSONObject c=chans.optJSONObject(i);
            // Only entries whose status is exactly "online" and that have a url are listed. Their
            // names are also recorded in seen, which later filters the event channels.
            if(c==null||!"online".equals(c.optString("status"))||c.optString("url").isEmpty())continue;
            String nm=c.optString("url");
            // getQueryParameter gives null when the url has no "name" parameter, and then the
            // whole url is the key. For example, "...?name=abc" is keyed as "abc".
            String raw=Uri.parse(nm).getQueryParameter("name");
            if(raw!=null)nm=raw;
            seen.add(nm);
            Feed f=new Feed("cdnlive");
            f.title=Text.clean(c.optString("name"));
            f.channelList=true;
            f.live=true;
            f.streams.add(cdnChannel(c.optString("name"),c.optString("url"),referer));
            out.add(f);
        }
        try{
            body=firstPage("cdnlive","/api/v1/events/sports/?user=cdnlivetv&plan=free",mir)[1];
            // The events object maps each day key to an array of events. A missing object leaves
            // events null and the loop below does nothing.
            JSONObject events=new JSONObject(body).optJSONObject("cdn-live-tv");
            // The formatter is built per call and read as UTC with the "yyyy-MM-dd HH:mm" layout,
            // so times carrying seconds or an offset fail to parse.
            SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now=System.currentTimeMillis();
            for(Iterator<String> days=events==null?null:events.keys();days!=null&&days.hasNext();){
                String day=days.next();
                JSONArray el=events.optJSONArray(day);
                for(int i=0;el!=null&&i<el.length();i++){
                    JSONObject e=el.optJSONObject(i);
                    JSONArray chs=e==null?null:e.optJSONArray("channels");
                    if(chs==null||chs.length()==0)continue;
                    Feed f=new Feed("cdnlive");
                    ArrayList<Candidate> strs=f.streams;
                    f.title=Text.clean(e.optString("event"));
                    f.teamA=e.optString("homeTeam",null);
                    f.teamB=e.optString("awayTeam",null);
                    // The day key is put in front of the tournament, so events from different days
                    // stay apart in the category.
                    f.category=day+" "+e.optString("tournament");
                    // If either time fails to parse, the catch leaves live unset. If start parses
                    // but end does not, start stays set while live stays as it was.
                    try{
                        f.start=sf.parse(e.optString("start")).getTime();
                        long end=sf.parse(e.optString("end")).getTime();
                        f.live=f.start<=now&&now<end;
                    }catch(Exception notime){}
                    for(int j=0;j<chs.length();j++){
                        JSONObject c=chs.optJSONObject(j);
                        if(c==null||c.optString("url").isEmpty())continue;
                        // Keep only channels the channel list has online, when it has any.
                        if(!seen.isEmpty()){
                            String nm=c.optString("url");
                            String raw=Uri.parse(nm).getQueryParameter("name");
                            if(raw!=null)nm=raw;
                            if(!seen.contains(nm))continue;
                        }
                        strs.add(cdnChannel(c.optString("channel_name"),
                            c.optString("url"),referer));
                    }
                    // An event whose channels were all filtered out or lacked urls produces no
                    // feed.
                    if(!strs.isEmpty())out.add(f);
                }
            }
        }catch(Exception noevents){
            Log.w("DalneviaSources","cdnlive events: "+noevents);
        }
        return out;
    }
    /**
     * Builds one cdnlive candidate. The channel name supplies its label, channelName, language and
     * HD flag. hd is only ever set to TRUE here and is otherwise left at its default.
     */
    public static Candidate cdnChannel(String name,String url,String referer){
        Candidate c=new Candidate(7,"cdnlive",url);
        c.referer=referer;
        c.label=Text.clean(name);
        c.channelName=name;
        c.lang=Lang.of(name);
        if(CDN_SHARP.matcher(name).find())c.hd=Boolean.TRUE;
        return c;
    }
    /**
     * Whole-word match, case-insensitive: "ESPN HD" matches, but "HDTV" does not.
     */
    public static final Pattern CDN_SHARP=Pattern.compile("(?i)\\b(hd|fhd|uhd|4k)\\b");
    /** The text a named group captured, or "" when there is no such group or
     * it took no part in the match. */
    public static String group(Matcher m,HashMap<String,Integer> g,String name){
        // g maps names to the group numbers counted in runRecipe. If that count went past the
        // compiled pattern's groups, this returns "" instead of letting m.group throw.
        Integer i=g.get(name);
        if(i==null||i>m.groupCount())return "";
        String s=m.group(i);
        return s==null?"":s;
    }
    /** Four times the given value on a metered network; the network is
     * rechecked at most once a minute. */
    public static long metered(long value){
        // elapsedRealtime is monotonic, so changing the wall clock can neither skip nor force a
        // recheck.
        long now=SystemClock.elapsedRealtime();
        // For example, with meterAt at 100000 and now at 170000 the gap is 70000 > 60000, so the
        // network is checked again.
        if(meterAt==0L||now-meterAt>60000L){
            meterAt=now;
            Context context=App.context;
            // Before App.context is set, or without a ConnectivityManager, the network counts as
            // unmetered.
            ConnectivityManager manager=context==null?null:
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            onMeter=manager!=null&&manager.isActiveNetworkMetered();
        }
        // For example, metered(5000) returns 20000 on a metered network and 5000 otherwise.
        return onMeter?value*4L:value;
    }
    /**
     * SneakyThrows lets the checked exceptions from each parser pass through to the caller without
     * being declared.
     */
    @SneakyThrows
    public static ArrayList<Feed> read(String provider){
        switch(provider){
            case "cdnlive": return cdnlive();
            case "daddy": return daddy();
            case "webcast": return webcast();
            // The fawa and roxie listings say nothing about language, so unsaid guesses it for
            // each stream after parsing.
            case "fawa": {
                ArrayList<Feed> list=fawa();
                unsaid(list);
                return list;
            }
            case "roxie": {
                ArrayList<Feed> list=roxie();
                unsaid(list);
                return list;
            }
            case "futbolx": return futbolx();
            case "streamfree": return streamfree();
            case "streamgate": return streamgate();
            case "tvapp": return tvapp();
            case "tvnow": return tvnow();
            case "free": return free();
            case "ppv": return ppv();
            case "wide": return wide();
            case "iptv": return iptv();
            case "timstreams": return timstreams();
            // live24 reads the same ntv listing as daddy's first attempt, but on the "falcon"
            // server and without daddy's date and channel handling.
            case "live24": return ntv("falcon","live24");
            case "streamcenter": return streamcenter();
            case "blossomz": return Qr.fetch();
            case "hbcugo": return Qr.fetchHbcu();
            case "swac": return Gideo.SWAC.fetch();
            case "meac": return Gideo.MEAC.fetch();
            case "necfrontrow": return necfrontrow();
            case "hudltv": return HudlTv.fetch();
            case "officialcombat": return OfficialCombat.fetch();
            case "officialyoutube": return OfficialYouTube.fetch();
            case "clearstream": return Clearstream.fetch();
            case "gostreameast": return gostreameast();
            case "pitsport": return Http.fetch();
            default: break;
        }
        // Every other name is treated as a recipe. Reserved, malformed or unconfigured names get
        // an empty list, because recipe returns null for them.
        return runRecipe(provider);
    }
    /**
     * Events are fetched on every read and channels at most hourly. Both are kept in TimStreams'
     * static fields with the elapsedRealtime of their fetch, so a failed fetch can still serve
     * recent cached data.
     */
    private static ArrayList<Feed> timstreams() throws Exception{
        String[] hosts=TimStreams.HOSTS;
        long now=System.currentTimeMillis();
        long elapsed=SystemClock.elapsedRealtime();
        // Holds the latest error; a failed channel fetch overwrites a failed event fetch. It is
        // thrown only when nothing at all can be returned.
        Exception failure;
        try{
            String[] p=firstPage("timstreams","/api/live-upcoming",hosts);
            TimStreams.events=TimStreams.parse(new JSONObject(p[1]),p[0],false,now);
            TimStreams.eventsAt=elapsed;
            failure=null;
        }catch(Exception e){
            failure=e;
        }
        // The channel list is refreshed at most once an hour.
        if(TimStreams.channels.isEmpty()||elapsed-TimStreams.channelsAt>=3600000L){
            try{
                String[] p=firstPage("timstreams","/api/channels",hosts);
                TimStreams.channels=TimStreams.parse(new JSONObject(p[1]),p[0],true,now);
                TimStreams.channelsAt=elapsed;
            }catch(Exception e){
                failure=e;
            }
        }
        ArrayList<Feed> out=new ArrayList<>();
        // Cached events are served only if fetched within the last 10 minutes. Older ones are left
        // out, even when today's fetch failed.
        if(elapsed-TimStreams.eventsAt<600000L){
            for(Feed event:(ArrayList<Feed>)TimStreams.events){
                // Keeps events that start from 8 hours before now up to 24 hours after. For
                // example, one that started 9 hours ago is dropped.
                if(event.start<now-28800000L||event.start>86400000L+now)continue;
                // A new Feed is built so that the cached event is never changed by this read.
                Feed f=new Feed("timstreams");
                f.title=event.title;
                f.category=event.category;
                f.start=event.start;
                f.live=event.start<=now;
                // Streams only for events that have started.
                if(f.live)f.streams.addAll(event.streams);
                out.add(f);
            }
        }
        // Channels are served while they are under 70 minutes old. That is 10 minutes longer than
        // the hourly refresh, so one failed refresh does not make them vanish.
        if(elapsed-TimStreams.channelsAt<4200000L)out.addAll(TimStreams.channels);
        if(out.isEmpty()&&failure!=null)throw failure;
        return out;
    }
    /**
     * Reads three listings from one API in turn and passes each one's index to GoStreamEast.parse.
     * It returns whatever succeeded and throws only if all three failed.
     */
    private static ArrayList<Feed> gostreameast() throws Exception{
        ArrayList<Feed> out=new ArrayList<>();
        String[] paths={"gsc/matches","matches","latin/matches"};
        int answered=0;
        Exception failure=null;
        for(int i=0;i<3;i++){
            // Checks for cancellation before each request, so an interrupted read stops between
            // listings.
            if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();
            try{
                out.addAll(GoStreamEast.parse(GoStreamEast.decode(Http.page(
                    "https://cdn.strm-api.org/api/v1/"+paths[i],
                    Collections.singletonMap("Referer","https://gostreameast.one/"),8000).body),
                    i,System.currentTimeMillis()));
                answered++;
            }catch(Exception e){
                // An error after interruption is rethrown as cancellation. Any other error is
                // remembered and the next listing is tried.
                if(Thread.currentThread().isInterrupted())throw e;
                failure=e;
            }
        }
        if(answered==0&&failure!=null)throw failure;
        return out;
    }
    /**
     * Lists today's active "MBB" games and turns each one into a feed through a HudlPlayer lookup.
     * Results are kept in NECFrontRow.audits, so later reads reuse found feeds without looking
     * them up again.
     */
    private static ArrayList<Feed> necfrontrow() throws Exception{
        // One 18-second deadline covers all player lookups in this read.
        long deadline=SystemClock.elapsedRealtime()+18000L;
        long now=System.currentTimeMillis();
        String body=Http.get("https://api.necfrontrow.com/games/today");
        JSONArray games=new JSONObject(body).getJSONArray("games");
        ArrayList<JSONObject> today=new ArrayList<>();
        for(int i=0;i<games.length();i++){
            JSONObject g=games.optJSONObject(i);
            if(g==null||!g.optBoolean("active")||!"MBB".equals(g.optString("sport")))continue;
            long time=Official.time(g.optString("datetime"),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "America/New_York");
            // && binds tighter than ||, so a game with an unreadable time (0) is always kept.
            // Otherwise it must start within 6 hours before now to 15 minutes after now.
            if(time==0L||time>now-21600000L&&time<900000L+now)today.add(g);
        }
        ArrayList<Feed> out=new ArrayList<>();
        if(!today.isEmpty()){
            JSONArray schools=NECFrontRow.schools;
            // The school list is fetched once and kept in a static field for all later reads.
            if(schools==null){
                schools=new JSONArray(Http.get("https://necfrontrow.com/schools.json"));
                NECFrontRow.schools=schools;
            }
            int lookups=0;
            for(JSONObject g:today){
                String id=NECFrontRow.id(g.optString("event_code"));
                // passed gives a feed already recorded for this id, which is used without a new
                // lookup.
                Feed feed=id==null?null:NECFrontRow.audits.passed(now,id);
                if(feed!=null)out.add(feed);
                if(id!=null&&feed==null){
                    SyncCore.House audits=NECFrontRow.audits;
                    // At most eight new lookups per read.
                    if(!audits.refused(now,id)&&lookups<8){
                        lookups++;
                        try{
                            SyncCore.House house=HudlPlayer.read(deadline,now,id,null);
                            Feed found=house==null?null:NECFrontRow.feed(g,schools,house);
                            // note records the result even when it is null, which is what passed
                            // and refused consult on later reads.
                            audits.note(id,found,now);
                            if(found!=null)out.add(found);
                        }catch(Exception e){}
                    }
                }
            }
        }
        return out;
    }
    /**
     * Returns the recipe's config only for a name that is neither built-in nor reserved in TAKEN
     * and matches RECIPE_NAME. For example, "ppv" and "My Site" both give null.
     */
    public static JSONObject recipe(String name){
        if(name==null||TAKEN.contains(name)||!RECIPE_NAME.matcher(name).matches())return null;
        return Control.section("recipes").optJSONObject(name);
    }
    /**
     * Lists the configured recipe names that pass recipe's checks, leaving out any that would
     * shadow a built-in source.
     */
    public static ArrayList<String> recipes(){
        ArrayList<String> out=new ArrayList<>();
        JSONObject all=Control.section("recipes");
        for(Iterator<?> it=all.keys();it.hasNext();){
            String n=(String)it.next();
            if(recipe(n)!=null)out.add(n);
        }
        return out;
    }

    /**
     * Reads the category index, then one JSON document per allowed category from the same base.
     * The three levels are blocks, then events, then each event's streams.
     */
    public static ArrayList<Feed> futbolx() throws JSONException{
        String[] r=firstPage("futbolx","/api/stream",FUTBOLX);
        JSONObject cats=new JSONObject(r[1]);
        JSONArray cat=listingArray("categories",cats);
        final long now=System.currentTimeMillis();
        ArrayList<Feed> out=new ArrayList<>();
        // Cap the whole walk over the categories at 30 seconds.
        final long deadline=SystemClock.elapsedRealtime()+30000;
        for(int i=0;i<cat.length()&&SystemClock.elapsedRealtime()<deadline;i++){
            // Only category names listed in FUTBOLX_SPORTS are fetched.
            if(!FUTBOLX_SPORTS.contains(cat.optString(i)))continue;
            JSONArray streams;
            try{
                JSONObject data=new JSONObject(Http.get(
                    r[0]+"/api/"+cat.optString(i)+".json"));
                streams=data.optJSONArray("streams");
            }catch(Exception nocat){continue;}
            for(int j=0;streams!=null&&j<streams.length();j++){
                JSONObject block=streams.optJSONObject(j);
                JSONArray events=block==null?null:block.optJSONArray("streams");
                for(int n=0;events!=null&&n<events.length();n++){
                    JSONObject event=events.optJSONObject(n);
                    JSONArray feeds=event==null?null:event.optJSONArray("streams");
                    // Times without their own offset are read as GMT+03:00. A missing end stays 0,
                    // which keeps the event.
                    long end=event==null?0:iso(event.optString("ends_at"),"GMT+03:00");
                    if(feeds==null)continue;
                    // Drop events that ended more than 90 minutes ago.
                    if(end>0&&end+5400000<now)continue;
                    Feed f=new Feed("futbolx");
                    f.title=Text.clean(event.optString("name"));
                    f.category=block.optString("category")+" "+event.optString("tag");
                    f.start=iso(event.optString("starts_at"),"GMT+03:00");
                    f.end=end;
                    // An event counts as live if it is flagged always_live or its start time has
                    // passed.
                    f.live=event.optInt("always_live")==1||
                        (f.start>0&&f.start<=now);
                    for(int k=0;k<feeds.length();k++){
                        JSONObject s=feeds.optJSONObject(k);
                        // Only https addresses become candidates; an event left with none produces
                        // no feed.
                        if(s==null||!s.optString("url").startsWith("https://"))continue;
                        String t=s.optString("title");
                        Candidate c=new Candidate(15,"futbolx",s.optString("url"));
                        // The generic "Main Feed" title gives an empty label, while the raw title
                        // is still used to guess the language.
                        c.label=Text.clean(t.equals("Main Feed")?"":t);
                        c.lang=Lang.of(t);
                        f.streams.add(c);
                    }
                    if(!f.streams.isEmpty())out.add(f);
                }
            }
        }
        return out;
    }
    public static final HashSet<String> FUTBOLX_SPORTS=new HashSet<>(Arrays.asList(
        "americanfootball","basketball","nhl","baseball","football","fights",
        "wrestling","motorsports","golf","tennis"));
    /**
     * Scrapes the home page's item anchors. Each match gives one feed with a single non-HD stream,
     * resolved against the page base.
     */
    public static ArrayList<Feed> fawa(){
        String[] p=firstPage("fawa","/","http://www.fawanews.sc");
        String html=p[1];
        String referer=p[0]+"/";
        ArrayList<Feed> out=new ArrayList<>();
        Matcher m=FAWA_ITEM.matcher(html);
        while(m.find()){
            Feed f=new Feed("fawa");
            f.title=Text.clean(m.group(2));
            // Group 3 is the "playing" text, which ends with either a clock time or "--:--".
            String rest=m.group(3).trim();
            Matcher t=FAWA_TIME.matcher(rest);
            // The category is the playing text with its trailing clock removed.
            f.category=FAWA_CLOCK.matcher(rest).replaceAll("");
            if(t.find()){
                int hh=Integer.parseInt(t.group(1));
                int mm=Integer.parseInt(t.group(2));
                // The page's clock times are read in GMT+01:00, starting from today's date there.
                Calendar c=Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
                long now=c.getTimeInMillis();
                c.set(Calendar.HOUR_OF_DAY,hh);
                c.set(Calendar.MINUTE,mm);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                long s=c.getTimeInMillis();
                // The page gives only a clock time: take the day that puts it nearest to now.
                for(int d:new int[]{-1,1}){
                    // For example, if it is 23:30 now and the page says 00:15, today's 00:15 is
                    // 23h15m earlier; moving it forward a day puts it 45 minutes ahead, so that
                    // time is chosen.
                    long shifted=s+d*24*3600*1000L;
                    if(Math.abs(shifted-now)<Math.abs(s-now))s=shifted;
                }
                f.start=s;
            }
            Candidate c=new Candidate(9,"fawa",
                Http.resolve(referer,m.group(1).replace(" ","%20")));
            c.referer=referer;
            c.hd=Boolean.FALSE;
            f.streams.add(c);
            out.add(f);
        }
        return out;
    }
    /**
     * Group 1 is a link ending in .html, group 2 the event name, and group 3 the text of the
     * following "playing" block.
     */
    public static final Pattern FAWA_ITEM=Pattern.compile(
        "<a href=\"([^\"]+\\.html)\">\\s*<div class=\"user-item__name\">([^<]+)</div>"+
        "\\s*<a[^>]*>\\s*<div class=\"user-item__playing\">([^<]+)<");
    /**
     * A trailing H:MM or HH:MM. "--:--" does not match, so such items get no start time.
     */
    public static final Pattern FAWA_TIME=Pattern.compile("(\\d{1,2}):(\\d{2})\\s*$");
    public static final Pattern FAWA_CLOCK=Pattern.compile("\\s*(\\d{1,2}:\\d{2}|--:--)\\s*$");
    /**
     * Returns the text of the first non-empty value among up to 10 found on the path, or "" when
     * there is none or paths is null.
     */
    public static String first(JSONObject o,String[] paths){
        for(Object v:values(o,paths,10,true)){
            String s=text(v);
            if(!s.isEmpty())return s;
        }
        return "";
    }
    /** Fetches path from the first mirror whose answer looks like the
     * provider's listing, else from an address Discovery finds; returns
     * {base, body}. */
    @SneakyThrows
    public static String[] firstPage(String provider,String path,String...fallback){
        // Holds every base tried. On success the winning base is removed, and Discovery.forget
        // gets only the ones tried and failed before it.
        HashSet<String> tried=new HashSet<>();
        Exception last=null;
        // Control.mirrors supplies the configured mirrors, or fallback when none are set;
        // Discovery.hosts gives the order in which they are tried.
        for(String base:Discovery.hosts(provider,Control.mirrors(provider,fallback))){
            tried.add(base);
            try{
                String body=Http.get(base+path);
                // A host that answers with a body Discovery.shaped does not accept counts as
                // failed, just like a network error.
                if(Discovery.shaped(provider,path,body)){
                    tried.remove(base);
                    Discovery.forget(provider,tried);
                    return new String[]{base,body};
                }
                last=new IOException(provider+": not its listing at "+base);
            }catch(Exception e){last=e;}
        }
        // Discovery.find is given the failed bases and is asked only when every known mirror
        // failed; its first result is used.
        ArrayList<String[]> live=Discovery.find(provider,path,tried);
        if(!live.isEmpty())return live.get(0);
        // The "no address" error appears only when there was nothing to try and Discovery found
        // nothing.
        throw last!=null?last:new IOException(provider+": no address");
    }
    /**
     * Uses the configured playlist address when one is set, fetched with a 20-second timeout.
     * Otherwise it parses the built-in playlist below through the same m3uText path.
     */
    private static ArrayList<Feed> free() throws IOException{
        String list=Control.url("free",null);
        if(list!=null){
            String r=Http.page(list,null,20000).body;
            return m3uText("free",r);
        }
        String sample="#EXTM3U\n"
            +"#EXTINF:-1,TNT\nhttps://turnerlive.warnermediacdn.com/hls/live/2023168/tnteast/slate/VIDEO_0_3564000.m3u8\n"
            +"#EXTINF:-1,TBS\nhttps://turnerlive.warnermediacdn.com/hls/live/2023172/tbseast/slate/VIDEO_0_3564000.m3u8\n"
            +"#EXTINF:-1,truTV\nhttps://turnerlive.warnermediacdn.com/hls/live/2023176/trueast/slate/VIDEO_0_3564000.m3u8\n"
            +"#EXTINF:-1,NHL FAST\nhttps://nhl-firetv.amagi.tv/playlist.m3u8\n"
            +"#EXTINF:-1,Pac-12 Channel\nhttps://pac12-firetv.amagi.tv/playlist.m3u8\n"
            +"#EXTINF:-1,Pac-12 Network\nhttps://pac12-firetv.amagi.tv/playlist.m3u8\n"
            +"#EXTINF:-1,NFL RedZone\n#EXTVLCOPT:http-referrer=https://wikisport.info/\n"
            +"https://siempreon.shop/fslivepro.php?stream=F154\n";
        return m3uText("free",sample);
    }
    public static ArrayList<Feed> ppv() throws IOException, JSONException{
        try{
            return ppvPrimary();
        }catch(Exception primaryDead){
            // Interrupted is cancellation, not a dead origin: rethrow rather than try the fallback.
            if(Thread.currentThread().isInterrupted()||primaryDead instanceof InterruptedException)throw primaryDead;
            try{
                return VipStreams.parse(new JSONArray(Http.page("https://vipstreams.pk/api/matches/all-today",
                    Collections.singletonMap("Referer","https://vipstreams.pk/"),8000).body),
                    System.currentTimeMillis());
            }catch(Exception drop){
                drop.addSuppressed(primaryDead);
                throw drop;
            }
        }
    }
    /**
     * Reads the stream groups from the first working mirror. Each event becomes one feed, with its
     * main iframe and any substreams as candidates.
     */
    public static ArrayList<Feed> ppvPrimary() throws JSONException{
        JSONObject root=new JSONObject(firstPage("ppv","/api/streams",
            "https://api.ppv.st","https://api.ppv.tj","https://api.ppv.rw",
            "https://api.ppv.ms","https://api.ppvs.pk")[1]);
        String referer=Control.referer("ppv","https://ppv.st/");
        ArrayList<Feed> out=new ArrayList<>();
        JSONArray groups=listingArray("streams",root);
        for(int i=0;i<groups.length();i++){
            JSONObject g=groups.optJSONObject(i);
            JSONArray evs=g==null?null:g.optJSONArray("streams");
            for(int j=0;evs!=null&&j<evs.length();j++){
                JSONObject e=evs.optJSONObject(j);
                if(e==null||e.optString("iframe").isEmpty())continue;
                Feed f=new Feed("ppv");
                f.title=Text.clean(e.optString("name"));
                f.category=g.optString("category")+" "+e.optString("tag");
                // starts_at and ends_at are in seconds; a missing value gives 0.
                f.start=e.optLong("starts_at")*1000;
                // always_live entries are marked as channel-list feeds and always count as live.
                f.channelList=e.optInt("always_live")==1;
                long end=e.optLong("ends_at")*1000;
                long now=System.currentTimeMillis();
                f.end=end;
                // Otherwise an event is live once started, unless its end has passed; an end of 0
                // means the event is open-ended.
                f.live=f.channelList||(f.start>0&&f.start<=now&&(end==0||end>now));
                Candidate c=new Candidate(7,"ppv",e.optString("iframe"));
                c.referer=referer;
                c.label=Text.clean(e.optString("source_tag"));
                String vw=e.optString("viewers");
                int vc=-1;
                // A missing or non-numeric viewer count leaves -1.
                try{vc=Integer.parseInt(vw.trim());}catch(Exception noct){}
                c.viewers=vc;
                // A missing locale counts as "en".
                c.lang=Lang.of(e.optString("locale","en"));
                f.streams.add(c);
                // Substreams use the same referer and get their own labels and languages, but no
                // viewer count.
                JSONArray subs=e.optJSONArray("substreams");
                for(int k=0;subs!=null&&k<subs.length();k++){
                    JSONObject s=subs.optJSONObject(k);
                    if(s!=null&&!s.optString("iframe").isEmpty()){
                        Candidate d=new Candidate(7,"ppv",s.optString("iframe"));
                        d.referer=referer;
                        d.label=Text.clean(s.optString("source_tag"));
                        d.lang=Lang.of(s.optString("locale","en"));
                        f.streams.add(d);
                    }
                }
                out.add(f);
            }
        }
        return out;
    }
    /**
     * Splits a dotted recipe path into steps, giving null for blank or over-200-character specs.
     * For example, "data.events[]" becomes ["data","events[]"]; "a..b" yields an empty middle
     * step, which values treats as the node itself.
     */
    public static String[] path(String s){
        String p=s==null?"":s.trim();
        if(p.isEmpty()||p.length()>200)return null;
        return p.split("\\.");
    }
    /** Adds v, or, for sub >= 0, the element of v at that index when v is an array. */
    public static void pick(ArrayList<Object> out,Object v,boolean many,
                             int sub,int cap){
        // With an index, a non-array value or an index out of range gives null, which add then
        // drops.
        if(sub>=0)v=v instanceof JSONArray?((JSONArray)v).opt(sub):null;
        add(out,v,many,cap);
    }
    /**
     * Tags become spaces before entities are handled, so adjacent cells stay apart. Text.unescape
     * runs only when an '&' is present, and runs of whitespace collapse to single spaces.
     */
    public static String plain(String s){
        if(s.isEmpty())return s;
        s=HTML_TAG.matcher(s).replaceAll(" ");
        if(s.indexOf('&')>=0)s=Text.unescape(s);
        return SPACES.matcher(s).replaceAll(" ").trim();
    }
    /**
     * Shared by daddy and live24, with server choosing the listing. For daddy, start times are
     * adjusted across midnight, only urls DaddyLive.supports are kept, and languages go through
     * daddyLang.
     */
    public static ArrayList<Feed> ntv(String server,String provider) throws JSONException{
        boolean daddyDate=provider.equals("daddy");
        String[] mirrors={"https://ntv.cx","https://ntv.st","https://ntvs.cx",
            "https://ntvstream.cx"};
        JSONObject root=new JSONObject(firstPage("ntv",
            "/api/get-matches?server="+server,mirrors)[1]);
        String referer=Control.referer("ntv","https://ntv.cx/");
        JSONArray all=listingArray("all",root);
        ArrayList<Feed> out=new ArrayList<>();
        Calendar uk=Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        // For daddy after noon in London, a card whose times fall back past
        // midnight is moved to the next day.
        int wrap=daddyDate&&uk.get(Calendar.HOUR_OF_DAY)>=12?1:0;
        // norm is the category being read. midnight is this card's London minutes after midnight.
        // nextday stays set until the category changes.
        String norm=null;
        int midnight=-1;
        boolean nextday=false;
        for(int i=0;i<all.length();i++){
            JSONObject m=all.optJSONObject(i);
            if(m==null)continue;
            Feed f=new Feed(provider);
            ArrayList<Candidate> strs=f.streams;
            f.title=Text.clean(m.optString("title"));
            f.category=m.optString("category")+" "+m.optString("tournament");
            int prev=midnight;
            long d=m.optLong("date");
            f.start=d;
            if(wrap==1&&d>0){
                uk.setTimeInMillis(d);
                // For example, a card at 23:30 gives 1410 and the next at 00:15 gives 15. Since 15
                // < 1410 − 60, nextday is set, and this card and later ones in the category move
                // one day on.
                midnight=uk.get(Calendar.HOUR_OF_DAY)*60+uk.get(Calendar.MINUTE);
                String cat=m.optString("category");
                boolean sameCategory=cat.equals(norm);
                if(!sameCategory){norm=cat;prev=-1;nextday=false;}
                if(prev>=0&&midnight<prev-60)nextday=true;
                // The first card of a new category that starts before 03:00 (under 180 minutes) is
                // also moved to the next day.
                if(nextday||(!sameCategory&&midnight<180))f.start+=86400000L;
            }
            f.end=m.optLong("ends");
            f.live=m.optBoolean("live");
            JSONArray chs=m.optJSONArray("sources");
            for(int j=0;chs!=null&&j<chs.length();j++){
                JSONObject c=chs.optJSONObject(j);
                String direct=c==null?"":c.optString("url");
                // Entries without a url, or whose url ends in "/stream-00.php", are skipped.
                if(direct.isEmpty()||direct.endsWith("/stream-00.php"))continue;
                if(daddyDate&&!DaddyLive.supports(direct))continue;
                String nm=c.optString("channelName","");
                // daddy candidates use a different kind number from live24's, matching the
                // direct-page parse below.
                Candidate cid=new Candidate(daddyDate?16:7,
                    provider,direct);
                cid.referer=referer;
                if(daddyDate)daddyLang(cid,nm);else cid.lang=Lang.of(nm);
                // live24 streams get neither a label nor a channelName; only the language comes
                // from the name.
                cid.label=Text.clean(provider.equals("live24")?"":nm);
                // A name starting "HQ" marks HD; a name containing " sd" marks non-HD; otherwise
                // hd is left unset.
                if(nm.startsWith("HQ"))cid.hd=Boolean.TRUE;
                else if(nm.toLowerCase(Locale.ROOT).contains(" sd"))cid.hd=Boolean.FALSE;
                if(!provider.equals("live24"))cid.channelName=nm;
                strs.add(cid);
            }
            if(!strs.isEmpty())out.add(f);
        }
        return out;
    }
    /**
     * Tries the ntv listing first and scrapes the schedule page directly only when that fails or
     * returns nothing.
     */
    public static ArrayList<Feed> daddy(){
        try{
            ArrayList<Feed> ntvWay=ntv("phoenix","daddy");
            if(!ntvWay.isEmpty())return ntvWay;
        }catch(Exception e){
            Log.w("DalneviaSources","daddy through ntv: "+e);
        }
        // Counts each time the direct scrape is needed.
        Telemetry.count("source.direct.daddy");
        String[] p=firstPage("daddy","/",DADDY);
        String referer=Control.referer("daddy",p[0]+"/");
        ArrayList<Feed> out=new ArrayList<>();
        // The alternation's groups are: 1 a day title, 2 a category, 3–4 a time, 5 an event title,
        // 6 a channel block. They arrive in page order, and the variables below carry state from
        // one part to the next.
        Matcher part=DADDY_PART.matcher(p[1]);
        int rollovers=0;
        String category="";
        int prevMin=-1;
        int min=-1;
        String title=null;
        Calendar cal=null;
        while(part.find()){
            if(part.group(1)!=null){
                // A day title such as "6th May 2026" in London time.
                Matcher dm=DADDY_DAY.matcher(part.group(1));
                // Finds the month by its three-letter prefix in the joined string. Only positions
                // that are multiples of 3 are real months: "may" is at 12, giving month 4
                // zero-based, while "rap" at 8 is rejected.
                int mi=dm.find()?"janfebmaraprmayjunjulaugsepoctnovdec"
                    .indexOf(dm.group(2).toLowerCase(Locale.ROOT)):-1;
                if(mi>=0&&mi%3==0){
                    cal=Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                    // clear zeroes the time fields, so cal holds midnight London time on that day.
                    cal.clear();
                    cal.set(Integer.parseInt(dm.group(3)),mi/3,
                        Integer.parseInt(dm.group(1)));
                }else{
                    // An unreadable day title leaves events without start times until the next
                    // readable one.
                    cal=null;
                }
                rollovers=0;
                category="";
                prevMin=-1;
            }else if(part.group(2)!=null){
                // A new category restarts the rollover tracking, so midnight wraps are detected
                // within each category only.
                category=Text.unescape(part.group(2).trim());
                rollovers=0;
                prevMin=-1;
            }else if(part.group(3)!=null){
                // A time more than an hour before the previous one is past midnight.
                min=Integer.parseInt(part.group(3))*60
                    +Integer.parseInt(part.group(4));
                // rollovers stays at 1 for the rest of the category once a time falls more than an
                // hour below the previous one.
                if(prevMin>=0&&min<prevMin-60)rollovers=1;
                prevMin=min;
            }else if(part.group(5)!=null){
                title=part.group(5);
            }else if(title!=null){
                Feed f=new Feed("daddy");
                f.title=Text.clean(title);
                f.category=category;
                // For example, with rollovers 1 and min 30 the start is (1440+30)×60000 =
                // 88,200,000 ms after that day's London midnight.
                if(cal!=null&&min>=0)f.start=(rollovers*1440+min)*60000L+cal.getTimeInMillis();
                Matcher ch=DADDY_CHANNEL.matcher(part.group(6));
                while(ch.find()){
                    // Each channel id becomes a stream page address on the listing's own base.
                    String nm=p[0]+"/stream/stream-"+ch.group(1)+".php";
                    if(!DaddyLive.supports(nm))continue;
                    String label=Text.unescape(ch.group(2).trim());
                    Candidate cid=new Candidate(16,"daddy",nm);
                    cid.referer=referer;
                    cid.label=Text.clean(label);
                    daddyLang(cid,label);
                    cid.channelName=label;
                    if(label.toLowerCase(Locale.ROOT).contains(" sd"))cid.hd=Boolean.FALSE;
                    f.streams.add(cid);
                }
                if(!f.streams.isEmpty())out.add(f);
                // title and min are cleared so that each channel block belongs to exactly one
                // event.
                title=null;
                min=-1;
            }
        }
        return out;
    }
    /** The channel name's language; a generic "stream" or "event" name that
     * reads as English is guessed again. */
    public static void daddyLang(Candidate candidate,String name){
        candidate.lang=Lang.of(name);
        // Applies only when Lang.of says "en" and the name contains the standalone word "stream"
        // or "event".
        if("en".equals(candidate.lang)&&DADDY_EVENT.matcher(name).find())
            candidate.lang=Lang.guess(candidate.id(),name);
    }
    public static final String[] DADDY={"https://thedaddy.li","https://thedaddy.pk","https://dlhd.st",
        "https://dlhd.pk","https://dlstreams.st"};
    public static final Pattern DADDY_EVENT=Pattern.compile("(?i)\\b(?:stream|event)\\b");
    public static final Pattern DADDY_PART=Pattern.compile(
        "class=\"schedule__dayTitle\">([^<]+)<|class=\"card__meta\">([^<]+)<|"+
        "class=\"schedule__time\" data-time=\"(\\d{1,2}):(\\d{2})\"|"+
        "class=\"schedule__eventTitle\">([^<]+)<|"+
        "class=\"schedule__channels\">(.*?)</div>",Pattern.DOTALL);
    /**
     * Group 1 is the numeric channel id from the watch link and group 2 is its label.
     */
    public static final Pattern DADDY_CHANNEL=Pattern.compile(
        "href=\"[^\"]*watch\\.php\\?id=(\\d+)\"[^>]*>([^<]+)</a>");
    /**
     * Group 1 is the day (an ordinal suffix is allowed), group 2 the first three letters of the
     * month word, and group 3 the year.
     */
    public static final Pattern DADDY_DAY=Pattern.compile(
        "(\\d{1,2})(?:st|nd|rd|th)?\\s+([A-Za-z]{3})[a-z]*\\s+(\\d{4})");
    /**
     * Takes each event's streams from "sources", "live_sources" or, as a last resort, its "iframe"
     * fields. It also reads a height hint and HD flag for each stream.
     */
    public static ArrayList<Feed> streamfree() throws JSONException{
        JSONObject root=new JSONObject(firstPage("streamfree","/api/v1/streams",
            STREAMFREE)[1]);
        final long now=System.currentTimeMillis();
        JSONArray all=listingArray("streams",root);
        ArrayList<Feed> out=new ArrayList<>();
        for(int i=0;i<all.length();i++){
            JSONObject m=all.optJSONObject(i);
            if(m==null)continue;
            Feed f=new Feed("streamfree");
            f.title=Text.clean(m.optString("name"));
            f.category=m.optString("category")+" "+m.optString("league");
            f.start=m.optLong("match_timestamp")*1000;
            JSONObject t1=m.optJSONObject("team1");
            JSONObject t2=m.optJSONObject("team2");
            f.teamA=t1==null?null:t1.optString("name",null);
            f.teamB=t2==null?null:t2.optString("name",null);
            JSONArray list=m.optJSONArray("sources");
            // Only a "sources" list requires each entry to be an object with live set to true.
            boolean named=list!=null;
            if(list==null)list=m.optJSONArray("live_sources");
            if(list==null&&m.has("iframe")){
                list=new JSONArray();
                // The iframe fallback is used only once the start is known and under 9 minutes
                // away, or has already passed.
                if(f.start>0&&f.start-now<=9*60000L){
                    // Cap this provider-supplied list so one bad payload can't fan out unbounded stream candidates.
                    list.put(m.opt("iframe"));
                    JSONArray extra=m.optJSONArray("additional_sources");
                    for(int k=0;extra!=null&&k<extra.length()&&k<8;k++)
                        list.put(extra.opt(k));
                }
            }
            HashSet<String> urls=new HashSet<>();
            for(int j=0;list!=null&&j<list.length();j++){
                JSONObject s0=list.optJSONObject(j);
                if(named&&(s0==null||!Boolean.TRUE.equals(s0.opt("live"))))continue;
                // An entry may be a plain string, or an object whose "url" is used, falling back
                // to its "iframe".
                String nm=s0==null?list.optString(j):s0.optString("url",s0.optString("iframe"));
                if(!nm.startsWith("https://")&&!nm.startsWith("http://"))continue;
                // The same address listed twice in one event gives one candidate.
                if(!urls.add(nm))continue;
                Candidate cid=new Candidate(10,"streamfree",
                    Uri.encode(nm,":/?&=%"));
                String quality=s0==null?"":s0.optString("quality");
                // Height from the path's suffix, else from the quality label.
                int height=0;
                boolean found=false;
                try{
                    String parsedPath=new URL(nm).getPath();
                    Matcher part=STREAMFREE_HEIGHT.matcher(parsedPath);
                    if(part.find()){
                        // The path must end in a known height followed by "p" and optional digits.
                        // For example, "/hls/1080p30" gives 1080, and "/x/11080p" gives nothing
                        // because of the lookbehind.
                        height=Integer.parseInt(part.group(1));
                        found=true;
                    }
                }catch(Exception e){}
                if(!found){
                    String cleanQuality=quality==null?"":quality.trim();
                    Matcher qualityPart=STREAMFREE_HEIGHT_LABEL.matcher(cleanQuality);
                    // The whole quality label must be a known height, with or without "p"; "720"
                    // and "1080p" both qualify, and "HD" gives 0.
                    height=qualityPart.matches()?Integer.parseInt(qualityPart.group(1)):0;
                }
                cid.heightHint=height;
                // HD comes from a height suffix at the end of the whole address, or from a quality
                // label that is exactly FHD, UHD or 4K.
                if(STREAMFREE_SHARP.matcher(nm).find()||
                    (s0!=null&&STREAMFREE_HD.matcher(s0.optString("quality")).matches()))
                        cid.hd=Boolean.TRUE;
                // The event-level viewer count is copied to every candidate, with −1 when absent.
                cid.viewers=m.optInt("viewers",-1);
                f.streams.add(cid);
            }
            // An event counts as live whenever any stream survived, whatever its start time.
            f.live=!f.streams.isEmpty();
            if(!f.streams.isEmpty())out.add(f);
        }
        return out;
    }
    public static final Pattern STREAMFREE_SHARP=Pattern.compile("(?:720|1080|2160)p\\d*$");
    public static final Pattern STREAMFREE_HD=Pattern.compile("(?i)FHD|UHD|4K");
    public static final Pattern STREAMFREE_HEIGHT=Pattern.compile(
        "(?i)(?<!\\d)(240|360|480|540|576|720|1080|1440|2160)p\\d*$");
    public static final Pattern STREAMFREE_HEIGHT_LABEL=Pattern.compile(
        "(?i)^(240|360|480|540|576|720|1080|1440|2160)p?$");
    /**
     * Reads the paged game list, then the always-on channel list from the same base. Games are
     * de-duplicated by id, and finished ones are dropped.
     */
    public static ArrayList<Feed> streamgate() throws JSONException{
        String[] mir=firstPage("streamgate","/api/v1/games.php?limit=100",
            "https://embedme.st");
        String referer=Control.referer("streamgate",mir[0]+"/");
        JSONObject root=new JSONObject(mir[1]);
        JSONArray all=listingArray("data",root);
        // Fetch the remaining pages, 100 games at a time, up to 500 games.
        JSONObject meta=root.optJSONObject("meta");
        // For example, a total of 340 fetches offsets 100, 200 and 300. A larger total stops at
        // 500 games.
        int total=meta==null?0:Math.min(meta.optInt("total"),500);
        for(int off=100;off<total;off+=100){
            try{
                JSONObject next=new JSONObject(Http.get(
                    mir[0]+"/api/v1/games.php?limit=100&offset="+off));
                JSONArray data=next.optJSONArray("data");
                // An empty page ends the paging early, and a failed page is logged and ends it
                // too; games already read are kept.
                if(data==null||data.length()==0)break;
                for(int i=0;i<data.length();i++)all.put(data.opt(i));
            }catch(Exception more){
                Log.w("DalneviaSources","streamgate games after "+off+": "+more);
                break;
            }
        }
        long now=System.currentTimeMillis();
        HashSet<String> seen=new HashSet<>();
        ArrayList<Feed> out=new ArrayList<>();
        for(int i=0;i<all.length();i++){
            JSONObject e=all.optJSONObject(i);
            JSONArray chs=e==null?null:e.optJSONArray("streams");
            // Games without streams, finished games and repeated ids (pages may overlap) are
            // skipped.
            if(chs==null||e.optString("status").equals("finished")||
                !seen.add(e.optString("id")))continue;
            Feed f=new Feed("streamgate");
            JSONObject h=e.optJSONObject("home");
            JSONObject a=e.optJSONObject("away");
            // teamA is the away side and teamB the home side, so the default title reads "away at
            // home".
            f.teamA=a==null?null:a.optString("name",null);
            f.teamB=h==null?null:h.optString("name",null);
            String custom=e.optString("custom_title");
            if(custom.isEmpty()&&f.teamA!=null&&f.teamB!=null)
                custom=f.teamA+" at "+f.teamB;
            f.title=Text.clean(custom);
            f.category=e.optString("sport")+" "+e.optString("league");
            f.start=iso(e.optString("start_at"),"UTC");
            long end=iso(e.optString("end_at"),"UTC");
            f.end=end;
            // A game is live once started and until its end time; an end of 0 means it has no end.
            f.live=f.start>0&&f.start<=now&&(end==0||now<end);
            for(int j=0;j<chs.length();j++){
                JSONObject c=chs.optJSONObject(j);
                if(c==null||!c.optString("url").startsWith("http"))continue;
                Candidate cand=new Candidate(7,"streamgate",
                    c.optString("url"));
                cand.referer=referer;
                cand.label=Text.clean(e.optString("broadcast"));
                cand.lang=Lang.of(c.optString("language"));
                f.streams.add(cand);
            }
            if(!f.streams.isEmpty())out.add(f);
        }
        try{
            JSONObject ch=new JSONObject(Http.get(mir[0]+"/api/v1/channels.php"));
            JSONArray data=ch.optJSONArray("data");
            for(int i=0;data!=null&&i<data.length();i++){
                JSONObject c=data.optJSONObject(i);
                JSONObject em=c==null?null:c.optJSONObject("embed");
                String st=c==null?"":c.optString("status");
                // Channels that are unavailable, stopped, paused or without an http(s) embed
                // address are dropped.
                if(em==null||!em.optBoolean("available")||
                    st.equals("stopped")||st.equals("paused")||
                    !em.optString("url").startsWith("http"))continue;
                String chName = c.optString("name");
                Feed cf=new Feed("streamgate");
                cf.title=Text.clean(chName);
                cf.channelList=true;
                cf.live=true;
                Candidate cand=new Candidate(7,"streamgate",
                    em.optString("url"));
                cand.referer=referer;
                cand.label=Text.clean(chName);
                cand.channelName = chName;
                cand.lang=Lang.of(chName);
                cf.streams.add(cand);
                out.add(cf);
            }
        }catch(Exception noch){
            Log.w("DalneviaSources","streamgate channels: "+noch);
        }
        return out;
    }
    /**
     * Lists matches within a time window and fetches each match's iframe list, building one stream
     * address per embedded channel number. The whole walk is limited by the deadline below.
     */
    public static ArrayList<Feed> streamcenter() throws JSONException{
        String[] p=firstPage("streamcenter","/api/matches/all",
            "https://streamcenter.st","https://streamecenter.live");
        // Trailing slashes are removed so that "/embed/..." can be appended without doubling.
        String referer=Control.referer("streamcenter",
            "https://embedcenter.st/").replaceAll("/+$","");
        JSONArray all=new JSONArray(p[1]);
        long now=System.currentTimeMillis();
        // Cap the whole walk over the matches at 30 seconds.
        final long deadline=SystemClock.elapsedRealtime()+30000;
        ArrayList<Feed> out=new ArrayList<>();
        for(int i=0;i<all.length()&&SystemClock.elapsedRealtime()<deadline;i++){
            JSONObject m=all.optJSONObject(i);
            if(m==null||m.optString("id").isEmpty())continue;
            long start=m.optLong("date");
            String sport=m.optString("category");
            // Fight cards are kept for 8 hours after their start, other events for 5.
            boolean fight=sport.equals("boxing")||sport.equals("mma")||sport.equals("ufc");
            // Keeps matches starting up to 30 minutes ahead and back to 5 hours ago, or 8 hours
            // for boxing, mma and ufc.
            if(start>now+30*60_000||start<now-(fight?8:5)*3_600_000)continue;
            Feed f=new Feed("streamcenter");
            f.title=Text.clean(m.optString("title"));
            f.start=start;
            JSONObject teams=m.optJSONObject("teams");
            JSONObject home=teams==null?null:teams.optJSONObject("home");
            JSONObject away=teams==null?null:teams.optJSONObject("away");
            f.teamA=away==null?null:away.optString("name",null);
            f.teamB=home==null?null:home.optString("name",null);
            // For example, an id "event-espn-league-football-nfl-123" gives the category "american
            // football nfl"; an id that does not fit falls back to the raw category.
            Matcher id=CENTER_ID.matcher(m.optString("id"));
            f.category=!id.find()?m.optString("category"):
                (id.group(1).equals("football")?
                    "american football ":id.group(1)+" ")+id.group(2);
            try{
                // One request per match; a failed or unreadable answer skips just that match.
                JSONArray ifr=new JSONArray(Http.get(p[0]+"/api/stream/iframe/"
                    +Uri.encode(m.optString("id"))));
                for(int j=0;j<ifr.length();j++){
                    JSONObject s=ifr.optJSONObject(j);
                    Matcher nm=CENTER_CHANNEL.matcher(s==null?"":s.optString("embedUrl"));
                    if(!nm.find())continue;
                    // The stream address is built on the referer host, using the channel number
                    // taken from embedUrl.
                    Candidate c=new Candidate(12,"streamcenter",
                        referer+"/embed/ch"+nm.group(1)+".php");
                    c.lang=Lang.of(s.optString("language"));
                    f.streams.add(c);
                }
            }catch(Exception noifr){continue;}
            f.live=start<=now;
            if(!f.streams.isEmpty())out.add(f);
        }
        return out;
    }
    @SneakyThrows
    public static ArrayList<Feed> tvapp(){
        String[] mirrors=Control.mirrors("tvapp","https://thetvapp.plus");
        String[] roots=Discovery.hosts("tvapp",mirrors);
        // The deadline is in System.nanoTime units, so the later checks compare against nanoTime
        // rather than the wall clock.
        long deadline=12000*1000000L+System.nanoTime();
        IOException last=new IOException("No TVApp listing address");
        for(String root:roots){
            String listingRoot=root.endsWith("/")?root:root+"/";
            HttpPage listing=null;
            TvAppListing.Hint hint;
            // The hint map is shared across threads under the class lock. An expired hint is
            // removed here so it is not tried.
            synchronized(TvAppListing.class){
                hint=(TvAppListing.Hint)TvAppListing.hints.get(listingRoot);
                if(hint!=null&&System.nanoTime()-hint.expires>=0L){
                    TvAppListing.hints.remove(listingRoot);
                    hint=null;
                }
            }
            // A remembered listing address is tried first; a moved one is replaced.
            if(hint!=null){
                try{
                    HttpPage page=TvAppListing.listing(deadline,hint.url);
                    // When the hinted address now ends elsewhere, the old hint is dropped and the
                    // final address is remembered instead.
                    if(!page.url.equals(hint.url)){
                        synchronized(TvAppListing.class){
                            // The hint is removed only if it is still the same object, so a newer
                            // hint stored by another thread meanwhile is kept.
                            if(TvAppListing.hints.get(listingRoot)==hint)TvAppListing.hints.remove(listingRoot);
                        }
                        TvAppListing.remember(listingRoot,page);
                    }
                    listing=page;
                }catch(IOException e){
                    synchronized(TvAppListing.class){
                        if(TvAppListing.hints.get(listingRoot)==hint)TvAppListing.hints.remove(listingRoot);
                    }
                    // Interruption stops the search; any other failure falls through to reading
                    // the root itself.
                    if(Thread.currentThread().isInterrupted())throw e;
                }
            }
            if(listing==null){
                try{
                    listing=TvAppListing.listing(deadline,listingRoot);
                    TvAppListing.remember(listingRoot,listing);
                }catch(IOException e){
                    last=e;
                    // Cancellation or a spent budget ends the search.
                    if(Thread.currentThread().isInterrupted()||System.nanoTime()>=deadline)throw last;
                    continue;
                }
            }
            String html=listing.body;
            String listingUrl=listing.url;
            ArrayList<Feed> out=new ArrayList<>();
            Matcher m=TVAPP_GAME.matcher(html);
            while(m.find()){
                Matcher t=TVAPP_MATCHUP.matcher(m.group(4));
                if(!t.find())continue;
                Feed f=new Feed("tvapp");
                f.title=Text.clean(t.group(1));
                f.category=m.group(1);
                f.live=!"soon".equals(m.group(2));
                Candidate c=new Candidate(20,"tvapp",
                    Http.resolve(listingUrl,m.group(3)));
                c.referer=listingUrl;
                f.streams.add(c);
                out.add(f);
            }
            return out;
        }
        // Reached only when every root failed; with no roots at all this is the initial "No TVApp
        // listing address" error.
        throw last;
    }
    /**
     * Groups are the sport, the status, the href and the anchor's inner HTML. The attributes must
     * appear in this order for a match.
     */
    public static final Pattern TVAPP_GAME=Pattern.compile(
        "<a class=\"game\"[^>]*data-sport=\"([^\"]*)\"[^>]*data-status=\"([^\"]*)\"[^>]*"+
        "href=\"([^\"]+)\"[^>]*>(.*?)</a>",Pattern.DOTALL);
    public static final Pattern TVAPP_MATCHUP=Pattern.compile("class=\"matchup\">\\s*([^<]+)<");
    public static final Pattern TVAPP_SERVER=Pattern.compile("changeStream\\((\\d+)\\)\">\\s*([^<]*)<");
    public static final Pattern TVAPP_EMBED=Pattern.compile(
        "(https?://[^'\"\\s]+/new-stream-embed/)");
    public static final Pattern TVAPP_FRAME=Pattern.compile(
        "id=\"cx-iframe\"[^>]*\\ssrc=\"(https?://[^\"]+/new-stream-embed/\\d+)\"");
    private static ArrayList<Feed> tvnow() throws JSONException{
        String[] mir=firstPage("tvnow","/api/channels","https://tvnow.st");
        String referer=Control.referer("tvnow",mir[0]+"/");
        JSONObject root=new JSONObject(mir[1]);
        JSONArray all=listingArray("channels",root);
        ArrayList<Feed> out=new ArrayList<>();
        for(int i=0;i<all.length();i++){
            JSONObject c=all.optJSONObject(i);
            if(c==null||c.optString("playback").isEmpty())continue;
            String cat=c.optString("category");
            // Channels are kept only in the Sports, Entertainment and News categories.
            if(!(cat.equals("Sports")||cat.equals("Entertainment")||cat.equals("News")))continue;
            String nm=c.optString("name");
            Feed f=new Feed("tvnow");
            f.title=Text.clean(nm);
            f.channelList=true;
            f.live=true;
            Candidate cid=new Candidate(1,"tvnow",c.optString("playback"));
            cid.referer=referer;
            cid.label=Text.clean(nm);
            cid.channelName=nm;
            cid.lang=Lang.of(nm);
            f.streams.add(cid);
            out.add(f);
        }
        return out;
    }
    /**
     * Arrays are joined with spaces from up to 20 non-empty elements. Whole doubles print as
     * integers, and objects and nulls give "". For example, 1.7e9 as a Double gives "1700000000",
     * while 2.5 stays "2.5".
     */
    public static String text(Object v){
        if(v instanceof JSONArray){
            JSONArray a=(JSONArray)v;
            StringBuilder sb=new StringBuilder();
            for(int i=0;i<a.length()&&i<20;i++){
                String s=text(a.opt(i));
                if(s.isEmpty())continue;
                sb.append(sb.length()>0?" ":"").append(s);
            }
            return sb.toString();
        }
        if(v instanceof Double||v instanceof Float){
            double n=((Number)v).doubleValue();
            // The 1e15 bound keeps the cast to long exact; larger or fractional numbers keep their
            // usual string form.
            if(n==Math.rint(n)&&Math.abs(n)<1e15)return String.valueOf((long)n);
        }
        return v==null||v==JSONObject.NULL||v instanceof JSONObject?"":
            String.valueOf(v).trim();
    }
    /** Steps through doc along the dotted path and collects up to cap values:
     * "name[]" enumerates an array, "name[n]" takes its element n, a number
     * indexes an array, and a name on an array reads it from each object in it. */
    public static ArrayList<Object> values(Object doc,String[] paths,int cap,
                                            boolean unwrap){
        ArrayList<Object> nodes=new ArrayList<>();
        // Null paths give an empty list. An empty array gives just doc, unwrapped if asked.
        if(paths==null)return nodes;
        nodes.add(doc);
        for(String spec:paths){
            // "[]" and "[n]" do not combine; PATH_INDEX is only tried on a step without "[]".
            boolean many=spec.endsWith("[]");
            if(many)spec=spec.substring(0,spec.length()-2);
            int sub=-1;
            Matcher si=PATH_INDEX.matcher(spec);
            if(!many&&si.matches()){
                spec=si.group(1);
                sub=Integer.parseInt(si.group(2));
            }
            ArrayList<Object> next=new ArrayList<>();
            // cap limits every step, so large arrays cannot grow the node list past it.
            for(int i=0;i<nodes.size()&&next.size()<cap;i++){
                Object node=nodes.get(i);
                // An empty step, as from "a..b", applies any "[]" or index to the current node
                // itself.
                if(spec.isEmpty()){
                    pick(next,node,many,sub,cap);
                }else if(node instanceof JSONObject){
                    pick(next,((JSONObject)node).opt(spec),many,sub,cap);
                }else if(node instanceof JSONArray&&DIGITS.matcher(spec).matches()){
                    pick(next,((JSONArray)node).opt(Integer.parseInt(spec)),many,sub,cap);
                }else if(node instanceof JSONArray){
                    JSONArray a=(JSONArray)node;
                    for(int j=0;j<a.length()&&next.size()<cap;j++){
                        Object e=a.opt(j);
                        if(e instanceof JSONObject)pick(next,((JSONObject)e).opt(spec),many,sub,cap);
                    }
                }
            }
            nodes=next;
        }
        // For example, the steps ["data","events[]","title"] on
        // {"data":{"events":[{"title":"A"},{"title":"B"}]}} give ["A","B"]. With unwrap, an array
        // at the last step is flattened one level.
        if(!unwrap)return nodes;
        ArrayList<Object> out=new ArrayList<>();
        for(Object node:nodes)add(out,node,true,cap);
        return out;
    }
    /** Milliseconds for a number (seconds or milliseconds) or an ISO time; 0 when unreadable. */
    public static long when(Object o){
        double ms;
        if(o instanceof Number)ms=((Number)o).doubleValue();
        else{
            String s=text(o);
            if(s.isEmpty())return 0;
            // Text that is not a 9–14 digit number is read as an ISO time in UTC.
            if(!NUMBER.matcher(s).matches())return iso(s,"UTC");
            ms=Double.parseDouble(s);
        }
        // Values above 1e14 are refused as 0 rather than taken as dates.
        if(ms>100000000000000d)return 0;
        // Values above 1e11 are taken as milliseconds; smaller ones as seconds. For example,
        // 1700000000 becomes 1700000000000, while 1700000000000 is kept as it is.
        if(ms>0)return (long)(ms>100000000000d?ms:ms*1000);
        return 0;
    }
    public static final Pattern RECIPE_NAME=Pattern.compile("[a-z0-9-]{2,20}");
    /**
     * Normalises one recipe link. With a referer it unescapes entities and resolves relative
     * addresses. With decode it base64-decodes the text first. It returns null for empty,
     * fragment-only, undecodable or non-http(s) results.
     */
    public static String link(final String link,String referer,boolean decode){
        String url=link==null?"":link.trim();
        if(referer!=null&&url.indexOf('&')>=0)url=Text.unescape(url);
        if(decode&&!url.isEmpty()){
            // A '-' or '_' in the text selects the URL-safe alphabet.
            int flags=url.indexOf('-')>=0||url.indexOf('_')>=0?
                Base64.URL_SAFE:Base64.DEFAULT;
            try{url=new String(Base64.decode(url,flags),StandardCharsets.UTF_8).trim();}
            catch(IllegalArgumentException notbase64){url="";}
        }
        if(url.isEmpty()||url.startsWith("#"))return null;
        // A protocol-relative address is given https.
        if(url.startsWith("//"))url="https:"+url;
        else if(referer!=null)url=Http.resolve(referer,url);
        if(!url.startsWith("https://")&&!url.startsWith("http://"))return null;
        // Addresses with spaces or non-ASCII characters are percent-encoded.
        return UNSAFE.matcher(url).find()?Uri.encode(url,":/?&=%#@+;,$[]"):url;
    }
    /**
     * Adds one recipe stream to f. It stops at 20 streams and skips links that give no address,
     * hosts Control blocks and addresses the feed already has. For object links, quality and
     * language fields set the HD flag and language.
     */
    public static void stream(Feed f, int kind, String referer, boolean decode, Object link, String base){
        if(f.streams.size()>=20)return;
        JSONObject lj=link instanceof JSONObject?(JSONObject)link:null;
        String url=null;
        // The first key in LINK_KEYS that yields a usable address wins.
        if(lj!=null)for(int k=0;k<LINK_KEYS.length&&url==null;k++){
            url=link(lj.optString(LINK_KEYS[k]),base,decode);
        }else url=link(text(link),base,decode);
        if(url==null||Control.blocks(Uri.parse(url).getHost()))return;
        for(Candidate e:f.streams)if(e.url.equals(url))return;
        Candidate cid=new Candidate(kind,f.provider,url);
        cid.referer=referer;
        if(lj!=null){
            String q=lj.optString("quality");
            // "language" is preferred, and "lang" is read only when it is absent.
            String lang=lj.optString("language",lj.optString("lang"));
            if(RECIPE_SHARP.matcher(q).find())cid.hd=Boolean.TRUE;
            else if(RECIPE_SOFT.matcher(q).find())cid.hd=Boolean.FALSE;
            if(!lang.isEmpty())cid.lang=Lang.of(lang);
        }
        f.streams.add(cid);
    }
    /**
     * Applies a configured recipe. It loads the https listing from its mirrors, checks its size
     * and shape, then builds at most 500 feeds by regex groups (html) or by JSON paths. keep
     * decides which feeds remain.
     */
    private static ArrayList<Feed> runRecipe(String name) throws Exception{
        JSONObject sc=recipe(name);
        if(sc==null)return new ArrayList<>();
        String listing=sc.optString("listing");
        String referer=sc.optString("referer");
        String category=sc.optString("category").trim();
        if(!listing.startsWith("https://"))throw new IllegalArgumentException("recipe "+name+
            ": its listing isn't an https:// address");
        boolean html=sc.optString("format").equalsIgnoreCase("html");
        boolean decode=sc.optBoolean("base64");
        // Any kind other than "DIRECT" (in any letter case) gets the default kind number.
        int kind=sc.optString("kind").equalsIgnoreCase("DIRECT")?1:7;
        // The recipe's referer counts only if it is an absolute http(s) address with a path;
        // otherwise Control.referer gets null.
        referer=Control.referer(name,referer.matches("https?://[\\w.-]+(:\\d+)?/.*")?referer:null);
        // A category starting with "=" is fixed text, for example "= Soccer" gives "Soccer".
        // Otherwise the category holds whitespace-separated paths.
        String const_=category.startsWith("=")?category.substring(1).trim():"";
        String pat=sc.optString("item");
        String[] links=path(sc.optString("links"));
        // Number the pattern's groups, skipping escapes and character classes,
        // and note which number each named group has.
        HashMap<String,Integer> capture=new HashMap<>();
        Matcher g=NAMED_GROUP.matcher(pat);
        int groups=0;
        boolean inClass=false;
        for(int i=0;i<pat.length();i++){
            char ch=pat.charAt(i);
            // A backslash skips the next character, so "\(" is never counted as a group.
            if(ch=='\\')i++;
            else if(ch=='['){
                // Inside a character class, parentheses are literal and are not counted.
                if(i+1<pat.length()&&pat.charAt(i+1)=='^')i++;
                inClass=true;
            }else if(ch==']'&&inClass)inClass=false;
            else if(ch=='('&&!inClass){
                // A plain "(" counts as a group. Of the "(?" forms, only named groups count,
                // because NAMED_GROUP needs a letter after "<", so "(?:", "(?<=" and "(?<!" do
                // not. For example, "(\d+)-(?<link>x)" puts link at 2.
                if(i+1<pat.length()&&pat.charAt(i+1)!='?')groups++;
                else if(g.region(i,pat.length()).lookingAt()){
                    String n=g.group(1);
                    capture.put(n,++groups);
                }
            }
        }
        // An html recipe needs a "link" group; a JSON recipe needs a "links" path.
        if(html?!capture.containsKey("link"):links==null)
            throw new IllegalArgumentException("recipe "+name+": it doesn't say where the links are");
        // A null result means the pattern was refused, for either reason given in the message
        // below.
        Pattern re=html?Text.safePattern(pat):null;
        if(html&&re==null)
            throw new IllegalArgumentException("recipe "+name+": its pattern is refused (it doesn't compile, or could run on for ever)");
        URL query=new URL(listing);
        Exception last=null;
        // Each mirror replaces the listing's scheme and host, while getFile keeps the path and
        // query.
        for(String mirror:Control.mirrors(name,query.getProtocol()+"://"+query.getAuthority())){
            HttpPage page;
            try{
                page=Http.page(mirror+query.getFile(),null,12000);
                // 2<<20 is 2,097,152 characters. An HTML listing is cut to that length, and a JSON
                // listing over it is rejected as if unreachable.
                if(page.body.length()>(2<<20)){
                    if(!html)throw new IOException(name+": its listing is over 2 MB");
                    page=new HttpPage(page.body.substring(0,2<<20),page.url,
                        page.modified,page.date,page.ageSeconds,page.permanentSameOriginRedirect);
                }
                if(!html){
                    // A JSON listing must open with { or [ within its first 512 characters.
                    boolean opens=false;
                    int ch=0;
                    while(ch<page.body.length()&&ch<512){
                        char c=page.body.charAt(ch);
                        // A byte-order mark and leading whitespace are skipped before the first
                        // real character is tested.
                        if(c=='\ufeff'||Character.isWhitespace(c)){
                            ch++;
                            continue;
                        }
                        opens=c=='{'||c=='[';
                        break;
                    }
                    if(!opens)throw new IOException(name+": not its listing at "+mirror);
                }
            }catch(Exception e){
                last=e;
                // A failing or malformed mirror only moves on to the next one.
                continue;
            }
            final long now=System.currentTimeMillis();
            ArrayList<Feed> out=new ArrayList<>();
            Object doc=null;
            String body=page.body;
            if(html){
                Matcher item=re.matcher(body);
                // The match loop is bounded at 500 items.
                for(int n=0;n<500&&item.find();n++){
                    Feed f=new Feed(name);
                    f.title=Text.clean(plain(group(item,capture,"title")));
                    f.teamA=plain(group(item,capture,"teamA"));
                    f.teamB=plain(group(item,capture,"teamB"));
                    f.category=(const_+" "+plain(group(item,capture,"category"))).trim();
                    f.start=when(plain(group(item,capture,"start")));
                    String live=plain(group(item,capture,"live"));
                    // An empty live group becomes null, so live() falls back to the start time.
                    f.live=live(live.isEmpty()?null:live,f.start,now);
                    // Relative links resolve against the final page address, after redirects.
                    stream(f,kind,referer,decode,group(item,capture,"link"),page.url);
                    keep(out,f);
                }
            }else{
                if(body.startsWith("\ufeff"))body=body.substring(1);
                // nextValue gives a JSONObject or JSONArray at the root.
                try{doc=new JSONTokener(body).nextValue();}
                catch(JSONException e){last=e;continue;}
                String[] itemHits=path(sc.optString("items"));
                String[] title=path(sc.optString("title"));
                String[] start=path(sc.optString("start"));
                String[] live=path(sc.optString("live"));
                JSONArray teams=sc.optJSONArray("teams");
                // Team paths are used only when "teams" lists exactly two.
                String[] teamA=teams!=null&&teams.length()==2?path(teams.optString(0)):null;
                String[] teamB=teams!=null&&teams.length()==2?path(teams.optString(1)):null;
                ArrayList<String[]> cats=new ArrayList<>();
                // Each whitespace-separated part is its own path, and every non-empty value found
                // is appended after the fixed part.
                if(!category.startsWith("="))
                    for(String alt:category.split("\\s+"))
                        if(path(alt)!=null)cats.add(path(alt));
                // Without "items" the root itself is the item. With unwrap, a root array has its
                // elements taken as the items.
                for(Object item:values(doc,itemHits!=null?itemHits:new String[0],500,true)){
                    if(!(item instanceof JSONObject))continue;
                    JSONObject o=(JSONObject)item;
                    Feed f=new Feed(name);
                    f.title=Text.clean(first(o,title));
                    f.teamA=first(o,teamA);
                    f.teamB=first(o,teamB);
                    StringBuilder cat=new StringBuilder(const_);
                    for(String[] alt:cats)for(Object v:values(o,alt,10,true)){
                            String s=text(v);
                            if(!s.isEmpty())cat.append(cat.length()>0?" ":"").append(s);
                        }
                    f.category=cat.toString();
                    List<Object> startV=values(o,start,1,true);
                    f.start=when(startV.isEmpty()?null:startV.get(0));
                    // The live value is not unwrapped, so a non-empty array reaches live() whole
                    // and counts as live.
                    List<Object> liveV=values(o,live,1,false);
                    f.live=live(liveV.isEmpty()?null:liveV.get(0),f.start,now);
                    List<Object> streamV=values(o,links,20,true);
                    for(Object sv:streamV)stream(f,kind,referer,decode,sv,null);
                    keep(out,f);
                }
            }
            // The first mirror that loads returns at once, even when no feed survived.
            return out;
        }
        throw last!=null?last:new IOException(name+": no address");
    }
    /**
     * Adds f only if, after empty team names become null, it has a title and at least one stream.
     * When both teams are known, an empty title is built as "teamA vs teamB".
     */
    public static void keep(ArrayList<Feed> out,Feed f){
        if(f.teamA!=null&&f.teamA.isEmpty())f.teamA=null;
        if(f.teamB!=null&&f.teamB.isEmpty())f.teamB=null;
        if(f.title.isEmpty()&&f.teamA!=null&&f.teamB!=null)
            f.title=Text.clean(f.teamA+" vs "+f.teamB);
        if(f.title.isEmpty()||f.streams.isEmpty())return;
        out.add(f);
    }
    /**
     * A truthy flag means live. Otherwise a known start decides, and with neither the result is
     * true only if no flag was given at all. For example, "no" with no start gives false, and null
     * with a start 6 hours ago gives false.
     */
    public static boolean live(Object v,long start,long now){
        if(v instanceof Boolean?(Boolean)v:
            v instanceof Number?((Number)v).doubleValue()==1:
            v instanceof JSONArray?((JSONArray)v).length()>0:v instanceof JSONObject?
                ((JSONObject)v).length()>0:v!=null&&ON_AIR.matcher(text(v)).matches())return true;
        // Without a live flag, an event counts as live for 5 hours after its start.
        if(start>0)return start<=now&&now-start<300*60_000L;
        return v==null;
    }
    /**
     * Every channel is a player page on the first configured mirror, named by its key.
     */
    private static ArrayList<Feed> wide(){
        String[] mir=Control.mirrors("wide",WIDE);
        String base=mir[0];
        LinkedHashMap<String,String> chans=new LinkedHashMap<>();
        for(String[] c:WIDE_CHANNELS)chans.put(c[0],c[1]);
        // Configured channels add to or override the built-in ones; an empty title drops one.
        chans.putAll(Control.channels("wide"));
        ArrayList<Feed> out=new ArrayList<>();
        for(Map.Entry<String,String> e:chans.entrySet()){
            if(e.getValue().isEmpty())continue;
            Feed f=new Feed("wide");
            f.title=e.getValue();
            f.channelList=true;
            f.live=true;
            Candidate c=new Candidate(11,"wide",base+"/player/"+e.getKey());
            c.label=Text.clean(e.getValue());
            c.channelName=e.getValue();
            f.streams.add(c);
            out.add(f);
        }
        return out;
    }
    public static final String[][] WIDE_CHANNELS={
        {"ESPN","ESPN"},{"ESPN2","ESPN2"},{"ESPNU","ESPNU"},
        {"ESPNNEWS","ESPNews"},{"ESPNSECNETWORK","SEC Network"},
        {"ACCNETWORK","ACC Network"},{"BIGTENNETWORK","Big Ten Network"},
        {"FOXSPORTS1","FS1"},{"FOXSPORTS2","FS2"},{"USANETEAST","USA Network"},
        {"GOLFChannel","Golf Channel"},{"CBSSPORTSNETWORK","CBS Sports Network"},
        {"TENNISCHANNEL","Tennis Channel"},{"beINSPORTSUS","beIN Sports"},
        {"NBATV","NBA TV"},{"NFLNETWORK","NFL Network"},{"TSN1","TSN1"},
        {"TSN2","TSN2"},{"TSN3","TSN3"},{"TSN4","TSN4"},{"TSN5","TSN5"}};
    /**
     * Reads each site's schedule page and keeps one feed per game row. It then adds the built-in
     * channels of every site that answered with a real schedule, and throws the last error only
     * when no site did.
     */
    private static ArrayList<Feed> webcast() throws Exception{
        ArrayList<Feed> out=new ArrayList<>();
        HashSet<String> reachable=new HashSet<>();
        Exception last=null;
        for(String[] s:WEBCAST_SITES){
            String base=webcastSite(s[0]);
            String body;
            try{body=Http.get(base);}catch(Exception e){last=e;continue;}
            // A page without the schedule marker counts as the wrong page, and none of that site's
            // channels are added.
            if(!body.contains("singele_match_date")){
                last=new IOException("webcast: not its schedule at "+base);
                continue;
            }
            reachable.add(s[0]);
            Matcher row=WEBCAST_ROW.matcher(body);
            while(row.find()){
                Matcher m=WEBCAST_GAME.matcher(row.group(1));
                if(!m.find())continue;
                Feed f=new Feed("webcast");
                f.title=Text.clean(m.group(2)+" @ "+m.group(3));
                f.category=s[0];
                Candidate cid=new Candidate(14,"webcast",m.group(1));
                cid.referer=base;
                f.streams.add(cid);
                out.add(f);
            }
        }
        if(reachable.isEmpty())throw last;
        // Each reachable site's always-on channels.
        for(String[] c:WEBCAST_CHANNELS){
            if(!reachable.contains(c[0]))continue;
            String base=webcastSite(c[0]);
            Feed f=new Feed("webcast");
            f.title=c[2];
            f.channelList=true;
            f.live=true;
            Candidate cid=new Candidate(14,"webcast",base+c[1]);
            cid.referer=base;
            cid.label=Text.clean(c[2]);
            cid.channelName=c[2];
            f.streams.add(cid);
            out.add(f);
        }
        return out;
    }
    /**
     * Each site's mirror is configured under "webcast-" plus its name, which is why those names
     * are in TAKEN. The result always ends in "/", and an unknown name gives null.
     */
    public static String webcastSite(String name){
        for(String[] s:WEBCAST_SITES)
            if(s[0].equals(name))return Control.mirrors("webcast-"+name,s[1])[0]+"/";
        return null;
    }
    public static final String[][] WEBCAST_SITES={
        {"nfl","https://nflwebcast.com"},
        {"nhl","https://slapstreams.com"},{"mlb","https://mlbwebcast.com"}};
    /**
     * Each entry is the site name, the channel's path under that site and its title.
     */
    public static final String[][] WEBCAST_CHANNELS={
        {"nfl","nflnetwork/","NFL Network"},{"nfl","nflredzone/","NFL RedZone"},
        {"nfl","espnusa/","ESPN"},{"nhl","nhl-network-live/","NHL Network"},
        {"mlb","mlb-network-live/","MLB Network"}};
    /**
     * The class attribute's trailing space is part of the match, so a class spelled without it is
     * not found.
     */
    public static final Pattern WEBCAST_ROW=Pattern.compile(
        "<tr class=\"singele_match_date \">(.*?)</tr>",Pattern.DOTALL);
    /**
     * Groups are the game link, the first team and the second team on either side of the "vs"
     * sign.
     */
    public static final Pattern WEBCAST_GAME=Pattern.compile(
        "class=\"teamvs\">\\s*<a href=\"(https?://[^\"]+)\">([^<]*)"+
        "<span class=\"vssign\">[^<]*</span>([^<]*)<");
    /**
     * Uses the configured playlist address, or the default sports playlist when none is set, with
     * a 20-second timeout.
     */
    private static ArrayList<Feed> iptv() throws IOException{
        return m3uText("iptv", Http.page(Control.url("iptv",
            "https://iptv-org.github.io/iptv/categories/sports.m3u"),null,20000).body);
    }
    /**
     * Reads the playlist line by line. #EXTINF sets the title and resets the referer; #EXTVLCOPT
     * lines set the referer or user agent; the next address line makes a channel feed. After each
     * address the title and agent are cleared, so an address without its own #EXTINF is skipped.
     */
    public static ArrayList<Feed> m3uText(String provider,String m3u){
        ArrayList<Feed> out=new ArrayList<>();
        String title=null;
        String referer=null;
        String agent=null;
        for(String line:m3u.split("\r?\n")){
            line=line.trim();
            if(line.startsWith("#EXTINF")){
                // The quoted form skips commas inside attribute values.
                Matcher tag=EXTINF_QUOTED.matcher(line);
                Matcher m=EXTINF.matcher(line);
                // For example, in #EXTINF:-1 tvg-name="A, B",Title the quoted form gives "Title",
                // where EXTINF alone would stop at the first comma.
                if(tag.find())title=tag.group(1).trim();
                else if(m.find())title=m.group(1).trim();
                else title=null;
                referer=null;
                Matcher attr=ATTR.matcher(line);
                while(attr.find()){
                    // An http-referrer attribute on the #EXTINF line sets the referer for that
                    // entry.
                    if(attr.group(1).equals("http-referrer"))referer=attr.group(2);
                }
            }else if(line.startsWith("#EXTVLCOPT:http-referrer=")){
                referer=line.substring(line.indexOf('=')+1);
            }else if(line.startsWith("#EXTVLCOPT:http-user-agent=")){
                agent=line.substring(line.indexOf('=')+1);
            }else if(!line.isEmpty()&&!line.startsWith("#")&&title!=null){
                Feed f=new Feed(provider);
                Matcher h=HEIGHT.matcher(title);
                // A height tag such as "(720p)" is removed from the shown title but kept in
                // channelName.
                f.title=Text.clean(h.replaceAll(""));
                f.channelList=true;
                f.live=true;
                Candidate c=new Candidate(1,provider,line);
                c.referer=referer;
                c.channelName=title;
                c.agent=agent;
                // A height of 720 or more marks HD, and a lower one marks non-HD; for example,
                // "(480p)" gives false.
                if(h.reset().find())c.hd=Integer.parseInt(h.group(1))>=720;
                f.streams.add(c);
                out.add(f);
                agent=null;
                title=null;
            }
        }
        return out;
    }
    public static final Pattern EXTINF=Pattern.compile("#EXTINF:[^,]*,(.*)");
    /**
     * Possessive quantifiers stop the engine from retrying splits of a long attribute list that
     * has no final comma.
     */
    public static final Pattern EXTINF_QUOTED=Pattern.compile("#EXTINF:(?:[^,\"]++|\"[^\"]*+\")*+,(.*)");
    public static final Pattern ATTR=Pattern.compile("([a-z-]+)=\"([^\"]*)\"");
    public static final Pattern HEIGHT=Pattern.compile("\\((\\d{3,4})p\\)");
    /** Guesses each stream's language from the feed title and the url's last part. */
    public static void unsaid(ArrayList<Feed> out){
        // The address's last segment, with %20 read as spaces, is given to Lang.guess alongside
        // the title.
        for(Feed f:out)for(Candidate c:f.streams)
            c.lang=Lang.guess(c.id(),f.title,c.url.substring(c.url.lastIndexOf('/')+1)
                .replace("%20"," "));
    }

    /**
     * Reads the multiview script, where each line holds a game with streams given as subdomain,
     * path and txt. A stream's host is the subdomain joined to the domain named in its txt file.
     * Streams shared by more than one game are skipped.
     */
    public static ArrayList<Feed> roxie(){
        String[] mir=firstPage("roxie","/multiview",
            "https://roxiestreams.su","https://roxiestreams.info","https://roxiestreams.biz");
        HashMap<String,String> tokens=new HashMap<>();
        HashMap<String,Integer> uses=new HashMap<>();
        ArrayList<String[]> raw=new ArrayList<>();
        // Each row: label, sport, then subdomain, path and txt per stream.
        for(String line:mir[1].split("\n")){
            Matcher game=ROXIE_GAME.matcher(line);
            if(!game.find())continue;
            // Backslash escapes in the label are removed, so "\'" becomes "'".
            ArrayList<String> row=new ArrayList<>(Arrays.asList(
                game.group(1).replaceAll("\\\\(.)","$1"),game.group(2)));
            Matcher stream=ROXIE_STREAM.matcher(game.group(3));
            while(stream.find()){
                row.add(stream.group(1));
                row.add(stream.group(2));
                row.add(stream.group(3));
                // Counts how many times each subdomain/path pair occurs across all games.
                uses.merge(stream.group(1)+"/"+stream.group(2),1,
                    Integer::sum);
            }
            raw.add(row.toArray(new String[0]));
        }
        ArrayList<Feed> out=new ArrayList<>();
        for(String[] games:raw){
            Feed f=new Feed("roxie");
            f.title=Text.clean(Text.unescape(games[0]));
            f.category=games[1];
            f.live=true;
            // Walks the stream triples that follow the label and sport; a trailing incomplete
            // triple is ignored.
            for(int i=2;i+2<games.length;i+=3){
                // Skip streams that more than one game shares.
                String subdomain=games[i];
                if(uses.get(subdomain+"/"+games[i+1])>1)continue;
                // The txt file names the stream's domain; each is read once.
                String token=tokens.get(games[i+2]);
                if(token==null){
                    try{
                        Matcher host=DOMAIN.matcher(Http.get(
                            mir[0]+"/"+games[i+2]));
                        // The first line that is only a dotted domain name is taken. A failure is
                        // cached as "", so the same txt file is not fetched again in this read.
                        token=host.find()?host.group(1):"";
                    }catch(Exception e){
                        token="";
                    }
                    tokens.put(games[i+2],token);
                }
                if(token.isEmpty())continue;
                Candidate c=new Candidate(13,"roxie","https://"
                    +games[i]+"."+token+"/"+games[i+1]);
                c.referer=Control.referer("roxie",mir[0]+"/");
                f.streams.add(c);
            }
            if(!f.streams.isEmpty())out.add(f);
        }
        return out;
    }
    /**
     * Captures the quoted label (which may contain backslash escapes), the sport, and the rest of
     * the line that holds the stream entries.
     */
    public static final Pattern ROXIE_GAME=Pattern.compile(
        "\\{\\s*label:\\s*'((?:[^'\\\\]|\\\\.)*)',\\s*sport:\\s*'([^']*)',(.*)");
    /**
     * Groups are the subdomain, an .m3u8 path and a .txt file name.
     */
    public static final Pattern ROXIE_STREAM=Pattern.compile(
        "subdomain:\\s*'([\\w-]+)',\\s*path:\\s*'([\\w.-]+\\.m3u8)',\\s*"+
        "txt:\\s*'([\\w.-]+\\.txt)'");
    public static final Pattern DOMAIN=Pattern.compile(
        "(?m)^\\s*([a-z0-9-]+(?:\\.[a-z0-9-]+)+)\\s*$");
    public static final String[] FUTBOLX={"https://www.futbol-x.top","https://www.futbol-x.xyz"};
    public static final Pattern CENTER_ID=Pattern.compile(
        "^event-espn-league-([a-z]+)-(.+)-\\d+$");
    public static final Pattern CENTER_CHANNEL=Pattern.compile("/embed/ch(\\d+)\\.php");
    public static final String[] STREAMFREE={
        "https://strmfree.pk","https://strmfree.st","https://streamfree.top"};
    public static final String[] WIDE={"https://wideiptv.top"};
    /**
     * A missing array is treated as a changed schema: it throws an error naming the key instead of
     * returning an empty listing.
     */
    public static JSONArray listingArray(String key,JSONObject root){
        JSONArray a=root.optJSONArray(key);
        if(a==null)throw new IllegalArgumentException("Listing schema: expected array "+key);
        return a;
    }
    /** Milliseconds for an ISO-8601 time, read in zone unless it carries its
     * own offset; 0 when none is found. */
    public static long iso(String raw,String zone) {
        if(raw == null){
            raw = "";
        }
        // find, not matches, so a time embedded in longer text is still read.
        Matcher matcher = ISO.matcher(raw);
        if(!matcher.find()){
            return 0L;
        }
        String timezoneId = zone;
        // "Z" means UTC, and any other offset becomes a "GMT"-prefixed zone id such as GMT+0300.
        if(matcher.group(7) != null){
            boolean zulu = matcher.group(7).equals("Z");
            if(zulu){
                timezoneId = "UTC";
            }else{
                timezoneId = "GMT" + matcher.group(7);
            }
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
        // clear sets milliseconds to zero; any fraction in the text is matched but ignored.
        cal.clear();
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2)) - 1;
        int day = Integer.parseInt(matcher.group(3));
        int hour = Integer.parseInt(matcher.group(4));
        int minute = Integer.parseInt(matcher.group(5));
        int second = 0;
        if(matcher.group(6) != null){
            second = Integer.parseInt(matcher.group(6));
        }
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }
    /**
     * Date and time may be joined by "T" or a space. Seconds, fraction and offset are optional,
     * and the offset may be written with or without a colon.
     */
    public static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
}
