/*
 * Regular expressions and small helpers for pulling player configuration out of public player HTML
 * pages. The lookahead patterns end their match at an opening brace, giving object() the offset
 * from which it parses one JSON object. text, required and or read fields from that object, and
 * decoded unwraps values that may be Base64-encoded. query rewrites URL parameters, while
 * secureAddress, supports and readsDirectly classify addresses.
 */
package app.dalnevia.sports;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Patterns and helpers for reading public player pages and their configuration. */
public abstract class PublicPlayers {
    /**
     * The lookahead leaves the match end on the '{', so matcher.end() is the start offset object()
     * expects.
     */
    public static final Pattern CONFIG=Pattern.compile(
            "\\bwindow\\.PP_CLAPPR_CONFIG\\s*=\\s*(?=\\{)");
    /**
     * Captures a channel number of one to six digits with no leading zero.
     */
    public static final Pattern CHANNEL=Pattern.compile(
            "\\b(?:window\\.)?loadPlayerChannel\\(\\s*([1-9]\\d{0,5})\\s*\\)");
    public static final Pattern API=Pattern.compile(
            "\\bfetch\\(\\s*[\"']api/player\\.php\\?id=[\"']\\s*\\+");
    /**
     * Captures the https origin that serves /live/index.html.
     */
    public static final Pattern LIVE24_PLAYER=Pattern.compile(
            "['\"](https://[A-Za-z0-9.-]+)/live/index\\.html\\?['\"]");
    /**
     * Captures the frame base ending in /a/ to which a URL-encoded slug is appended.
     */
    public static final Pattern LIVE24_FRAME=Pattern.compile(
            "document\\.getElementById\\(\\s*['\"]player['\"]\\s*\\)\\.src\\s*=\\s*"
                    +"['\"](https://[^'\"<>]+/a/)['\"]\\s*\\+\\s*encodeURIComponent\\(slug\\)");
    public static final Pattern WAITING_HEADLINE=Pattern.compile(
            "<h1\\b[^>]*\\bid\\s*=\\s*['\"]headlineText['\"][^>]*>\\s*Starting Soon\\s*</h1>",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern WAITING_DETAIL=Pattern.compile(
            "<span\\b[^>]*\\bid\\s*=\\s*['\"]subheadText['\"][^>]*>\\s*Please stand by\\s*</span>",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern VISIBLE_PLAYER=Pattern.compile(
            "<video\\b|<iframe\\b|\\.m3u8(?:[?\"']|$)|new\\s+(?:Hls|Clappr\\.Player)\\s*\\(|jwplayer\\s*\\(",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern SITE_CONFIG=Pattern.compile(
            "\\bsiteConfig\\s*=\\s*(?=\\{)");
    public static final Pattern SECKEY_SCRIPT=Pattern.compile(
            "<script\\b[^>]*\\bdata-pldm\\s*=[^>]*>",Pattern.CASE_INSENSITIVE);
    /**
     * Captures the attribute name in group 1 and its value in group 2 when double-quoted or group
     * 3 when single-quoted.
     */
    public static final Pattern DATA=Pattern.compile(
            "\\bdata-([A-Za-z][A-Za-z-]*)\\s*=\\s*"
                    +"(?:\"([^\"<>]*)\"|'([^'<>]*)')");
    public static final Pattern SECKEY_CONFIG=Pattern.compile(
            "\\bSecKeyPlayerConfig\\s*\\[\\s*[\"'][\\w-]{1,80}[\"']\\s*\\]\\s*=\\s*(?=\\{)");
    public static final Pattern SECKEY_OFFLINE=Pattern.compile(
            "<h2\\b[^>]*\\bid\\s*=\\s*['\"]offlineTitle['\"][^>]*>\\s*Stream is currently offline\\s*</h2>",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern SECKEY_DASH=Pattern.compile(
            "\\bwindow\\.STUDY_CONFIG\\s*=\\s*(?=\\{)");
    /**
     * Dotted hostnames of at least two labels, each 1 to 63 alphanumerics or inner hyphens.
     */
    public static final Pattern HOST=Pattern.compile(
            "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
                    +"(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+");
    public static final Pattern NAME=Pattern.compile("[A-Za-z0-9_-]{1,64}");
    public static final Pattern HEADER=Pattern.compile("[A-Za-z0-9-]{1,40}");
    /**
     * One to 4000 printable ASCII characters; used to accept decoded and required values.
     */
    public static final Pattern PRINTABLE=Pattern.compile("[\\x20-\\x7e]{1,4000}");
    /**
     * Values already shaped like absolute URLs or paths, which decoded() returns without trying
     * Base64.
     */
    public static final Pattern AS_IS=Pattern.compile("(?i)^(?:https?://|/|\\.{1,2}/)");

    public static String quoted(String value) {
        // Backslashes are escaped before quotes; the reverse order would double the backslash
        // added before each quote, e.g. a"b becomes "a\"b".
        return "\""+value.replace("\\","\\\\").replace("\"","\\\"")+"\"";
    }

    /** Decodes a Base64 value given as a string or as an array of character codes. */
    public static String decoded(Object value) {
        if(value instanceof JSONArray) {
            StringBuilder out=new StringBuilder(); JSONArray bytes=(JSONArray)value;
            for(int i=0;i<bytes.length();i++) {
                // A non-numeric element yields -1 from optInt, so any non-ASCII or non-number
                // entry makes the result empty.
                int unit=bytes.optInt(i,-1); if(unit<0||unit>127) return "";
                out.append((char)unit);
            } String decoded=null;
            // ISO-8859-1 maps each decoded byte to one char, keeping the bytes unchanged.
            try { decoded=new String(Base64.decode(out.toString(),0),StandardCharsets.ISO_8859_1); }
            catch(IllegalArgumentException ignored) {}
            return decoded==null?"":decoded;
        }
        String raw=value instanceof String?((String)value).trim():"";
        if(raw.isEmpty()||AS_IS.matcher(raw).find()) return raw;
        String decoded=null;
        try { decoded=new String(Base64.decode(raw,0),StandardCharsets.ISO_8859_1); }
        catch(IllegalArgumentException ignored) {}
        // The decoding is kept only when it is entirely printable ASCII; otherwise the trimmed
        // input is returned, since it was probably not Base64.
        return decoded!=null&&PRINTABLE.matcher(decoded).matches()?decoded:raw;
    }

    public static JSONObject object(int start,String html) throws IOException {
        try {
            // Parses the first JSON value from start over at most 131,072 characters; text after
            // the value is ignored, and a longer object fails to parse.
            Object candidate=new JSONTokener(html.substring(start,Math.min(html.length(),
                    start+131_072))).nextValue();
            if(candidate instanceof JSONObject)return (JSONObject)candidate;
        } catch(JSONException ignored) {}
        throw new IOException("Invalid public player configuration");
    }

    public static String required(String name,JSONObject input) throws IOException {
        String value=text(name,input);
        if(value==null||value.isEmpty()||!PRINTABLE.matcher(value).matches())
            throw new IOException("Incomplete public player configuration");
        return value;
    }

    public static String text(String name,JSONObject input) {
        Object value=input.opt(name);
        // Numbers are stringified, e.g. 42 becomes "42"; booleans, nested values, JSON null and
        // absent keys give null.
        return value instanceof String||value instanceof Number
                ? String.valueOf(value).trim() : null;
    }

    public static String or(String value,String fallback) {
        // Blank values fall back; others are returned trimmed.
        return value==null||value.trim().isEmpty()?fallback:value.trim();
    }

    /** Replaces the given name/value pairs in the query of the address. */
    public static String query(String url,String... params) {
        URI uri=URI.create(url); HashSet<String> access=new HashSet<>();
        // Every name is collected, so an unpaired trailing name is still removed from the query
        // but never re-added.
        for(int i=0;i<params.length;i+=2)access.add(params[i]);
        StringBuilder out=new StringBuilder();
        if(uri.getRawQuery()!=null)for(String item:uri.getRawQuery().split("&")) {
            if(!item.isEmpty()&&!access.contains(Uri.decode(item.split("=",2)[0]))) {
                out.append(out.length()==0?"":"&").append(item);
            }
        }
        for(int i=0;i+1<params.length;i+=2) {
            out.append(out.length()==0?"":"&").append(Uri.encode(params[i]))
                    .append('=').append(Uri.encode(params[i+1]));
        }
        String path=uri.getRawPath()==null||uri.getRawPath().isEmpty()?"/":uri.getRawPath();
        // Any fragment is dropped, and the result always carries a '?', even when no parameters
        // remain.
        return uri.getScheme()+"://"+uri.getRawAuthority()+path+"?"+out;
    }

    public static String secureAddress(String url) {
        try { URI uri=URI.create(url);
            // Returns the address unchanged only if it is https with a host and no user info or
            // fragment; otherwise, including on a parse error, it returns null.
            return "https".equalsIgnoreCase(uri.getScheme())&&uri.getHost()!=null
                    &&uri.getUserInfo()==null&&uri.getFragment()==null?url:null;
        } catch(IllegalArgumentException ignored) { return null; }
    }

    public static boolean supports(String url) {
        try { String host=URI.create(url).getHost();
            // Accepts the listed domains themselves or any subdomain of them.
            return host!=null&&(host.equals("vertex.st")||host.endsWith(".vertex.st")
                    ||host.equals("matchli.st")||host.endsWith(".matchli.st"));
        } catch(IllegalArgumentException ignored) { return false; }
    }

    public static boolean readsDirectly(Candidate candidate) {
        // Requires the live24 provider and one of the two hosts, compared case-insensitively.
        try { if(!"live24".equals(candidate.provider))return false;
            String host=URI.create(candidate.url).getHost();
            return "livelive24.st".equalsIgnoreCase(host)
                    ||"livelive24.com".equalsIgnoreCase(host);
        } catch(IllegalArgumentException ignored) { return false; }
    }
}
