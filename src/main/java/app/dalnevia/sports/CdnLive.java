/*
 * Turns a supported CDNLive player URL into a playable HLS stream. resolve fetches the player page
 * and finds the variable named as its hls source. secret then rebuilds that variable's value by
 * decoding and joining the base64 literals it references, and PublicPlayers.secureAddress checks
 * the result. The address is then fetched with headers built from the page's final origin, and the
 * stream is accepted only if it is a playlist.
 */
package app.dalnevia.sports;

import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

/// Wire adapter: read a CDNLive player page, decode its generated source parts, verify the playlist.
public abstract class CdnLive {
    /**
     * Captures the identifier given as src in a source object whose format is hls. Only the first
     * match on the page is used.
     */
    public static final Pattern SOURCE = Pattern.compile("\\bsource\\s*:\\s*\\{\\s*src\\s*:\\s*([A-Za-z_$][\\w$]*)\\s*,\\s*format\\s*:\\s*['\"]hls['\"]");
    /**
     * Collects each var assigned a quoted literal of up to 8192 base64 or base64url characters.
     */
    public static final Pattern VALUE = Pattern.compile("\\bvar\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*['\"]([A-Za-z0-9_+/=-]{1,8192})['\"]\\s*;");
    /**
     * Matches a one-argument call such as f(a) and captures the argument name. The function name
     * is not checked.
     */
    public static final Pattern PIECE = Pattern.compile("[A-Za-z_$][\\w$]*\\(\\s*([A-Za-z_$][\\w$]*)\\s*\\)");

    public static Resolver.Playable resolve(String subject, String reference, String signature) throws IOException {
        if (!supports(subject)) return null;
        var page = Http.page(subject, Resolver.headers(reference, signature), 6000);
        var source = SOURCE.matcher(page.body);
        var address = source.find() ? secret(page.body, source.group(1)) : null;
        if (address == null) return null;
        var play = Resolver.headers(Http.origin(page.url), signature);
        var stream = Http.page(address, play, 6000);
        // Leading whitespace is trimmed, so a body that does not then begin with #EXTM3U is not
        // treated as a playlist.
        if (!stream.body.trim().startsWith("#EXTM3U")) throw new IOException("No playlist in CDNLive player");
        var playback = new Resolver.Playable(stream.url, play);
        playback.quality(stream);
        playback.sessionProvider = "cdnlive";
        return playback;
    }

    /// The stream address the page assembles from base64 pieces, or null when the
    /// source variable is missing or built from something else.
    private static String secret(String page, String field) throws IOException {
        var finder = VALUE.matcher(page);
        var definitions = new HashMap<String, String>();
        // If a name is defined twice, the later literal replaces the earlier one.
        for (; finder.find(); ) definitions.put(finder.group(1), finder.group(2));
        var definition = Pattern.compile("\\bvar\\s+" + Pattern.quote(field) + "\\s*=\\s*([^;]{1,32768});").matcher(page);
        if (!definition.find()) return null;
        // The limit of -1 keeps trailing empties. For example, "f(a)+" gives an empty second
        // piece, which fails PIECE, so null is returned.
        var pieces = definition.group(1).split("\\+", -1);
        // Too many pieces throws, while a piece that cannot be resolved only returns null.
        if (pieces.length > 32) throw new IOException("Invalid CDNLive player source");
        var value = new StringBuilder();
        for (var piece : pieces) {
            var call = PIECE.matcher(piece.trim());
            if (!call.matches() || !definitions.containsKey(call.group(1))) return null;
            try {
                // Maps the base64url characters to the standard alphabet, because Base64.decode
                // with flag 0 expects standard base64.
                var encoded = definitions.get(call.group(1)).replace('-', '+').replace('_', '/');
                value.append(new String(Base64.decode(encoded, 0), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid CDNLive source encoding");
            }
            // The length is checked after each piece, so decoding stops as soon as the address
            // exceeds 8192 characters.
            if (value.length() > 8192) throw new IOException("Invalid CDNLive source length");
        }
        var decoded = PublicPlayers.secureAddress(value.toString());
        if (decoded == null) throw new IOException("Invalid CDNLive stream address");
        return decoded;
    }

    public static boolean supports(String url) {
        if (url == null) return false;
        boolean owner;
        try {
            var uri = URI.create(url);
            var host = uri.getHost();
            // A URL with no host gives a null host, which matches none of the names.
            owner = "api.cdnlivetv.tv".equalsIgnoreCase(host) || "cdnlivetv.tv".equalsIgnoreCase(host)
                    || "api.cdnlivetv.is".equalsIgnoreCase(host) || "cdnlivetv.is".equalsIgnoreCase(host);
            return "https".equals(uri.getScheme()) && owner
                    && uri.getUserInfo() == null && uri.getFragment() == null
                    && uri.getPath().startsWith("/api/v1/channels/player/");
        } catch (IllegalArgumentException e) {
            // URI.create reports malformed syntax as IllegalArgumentException, so such URLs are
            // treated as unsupported.
            return false;
        }
    }
}
