/*
 * Both the embed page and the vmap playlist are fetched before any check runs. The embed page then
 * goes through two regex tests, and the playlist through a size and DTD guard before DOM parsing.
 * The parsed broadcast's attributes and start time decide whether a SyncCore.House is built. A
 * broadcast that fails a check gives null, while a playlist that is oversized, carries a DTD or
 * will not parse raises IOException.
 */
package app.dalnevia.sports;

import java.util.regex.Pattern;

// Checks a Hudl broadcast through its embed page and vmap XML, and returns it
// as a house entry only when it is free to watch without sign-in and is a
// single live, streaming, non-geoblocked broadcast that started recently.
public abstract class HudlPlayer {
    /**
     * Either quote style is accepted around key and value, with optional spaces after the colon,
     * so both "ftv_vs_ppv": "FTV" and 'ftv_vs_ppv':'FTV' match.
     */
    public static final Pattern FREE = Pattern.compile("['\"]ftv_vs_ppv['\"]\\s*:\\s*['\"]FTV['\"]");
    public static final Pattern NO_SIGN_IN = Pattern.compile("['\"]is_forced_registration['\"]\\s*:\\s*false");
    /**
     * Case-insensitive, so a lowercase <!doctype or <!entity declaration is caught as well.
     */
    public static final Pattern UNSAFE = Pattern.compile("(?i)<!(?:DOCTYPE|ENTITY)");

    public static String embed(String id) {
        return "https://vcloud.hudl.com/broadcast/embed/" + id + "?autoplay=1";
    }

    public static SyncCore.House read(long duration, long now, String id, String referer)
            throws java.io.IOException {
        // The Referer header is sent only when a referer is given; a null referer passes null
        // headers.
        java.util.Map<String, String> headers = referer == null ? null : java.util.Collections.singletonMap("Referer", referer);
        HttpPage player = Http.page(embed(id), headers, Official.left(duration));
        HttpPage playlist = Http.page("https://vcloud.hudl.com/api/broadcast/vmap/" + id + "?autoplay=1&minify_js=1", null, Official.left(duration));
        if (!FREE.matcher(player.body).find() || !NO_SIGN_IN.matcher(player.body).find()) return null;
        // An oversized or DTD-bearing playlist throws rather than returning null, so the caller
        // can tell bad XML from an ineligible broadcast.
        if (playlist.body.length() > 1_000_000 || UNSAFE.matcher(playlist.body).find()) {
            throw new java.io.IOException("Unsupported player XML");
        }
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        org.w3c.dom.Document xml;
        try {
            xml = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(playlist.body)));
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new java.io.IOException("Unreadable player XML", e);
        }
        org.w3c.dom.NodeList broadcasts = xml.getElementsByTagName("Broadcast");
        org.w3c.dom.NodeList contents = xml.getElementsByTagName("Content");
        // Exactly one Broadcast and one Content element are required; zero or several of either
        // give null.
        if (broadcasts.getLength() != 1 || contents.getLength() != 1) return null;
        org.w3c.dom.Element program = (org.w3c.dom.Element) broadcasts.item(0);
        org.w3c.dom.Element stream = (org.w3c.dom.Element) contents.item(0);
        // getAttribute returns an empty string for a missing attribute, so any absent attribute
        // fails these exact, case-sensitive comparisons and gives null.
        if (!id.equals(program.getAttribute("id"))
            || !"true".equals(stream.getAttribute("streaming"))
            || !"live".equals(stream.getAttribute("type"))
            || !"false".equals(stream.getAttribute("geoblocked"))
            || stream.getTextContent().trim().isEmpty()) return null;
        // Lowercased first, so a status of "LIVE" or "Started" is also accepted.
        String status = program.getAttribute("status").toLowerCase(java.util.Locale.US);
        if (!(status.equals("streaming") || status.equals("started") || status.equals("live"))) return null;
        // The date pattern expects an ISO-style timestamp with a zone offset such as +02:00 or Z.
        // At the window's edges, a start exactly six hours ago is rejected because the comparison
        // uses <=, while a start exactly 60 seconds ahead is still accepted.
        long starts = Official.time(program.getAttribute("date"), "yyyy-MM-dd'T'HH:mm:ssXXX", null);
        // Accept only an event that started within the last six hours or starts
        // within the next minute.
        return starts <= now - 21_600_000L || starts > now + 60_000L ? null
            : new SyncCore.House(starts, program.getAttribute("title"), 3);
    }
}
