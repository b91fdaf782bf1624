/*
 * Stand-in for androidx.media3 (media3-exoplayer-dash): not served by Maven Central here. Reads an MPEG
 * DASH MPD: whether it is live, its duration, its periods, adaptation sets (with their track type)
 * and representations (with their format: size, bitrate, frame rate, codecs), attributes inherited
 * from the adaptation set.
 */
package androidx.media3.exoplayer.dash.manifest;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.upstream.ParsingLoadable$Parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DashManifestParser implements ParsingLoadable$Parser<DashManifest> {

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw ParserException.createForMalformedManifest("Unreadable MPD", e);
        }
        if (!"MPD".equals(name(mpd))) throw ParserException.createForMalformedManifest("Root element is not MPD", null);
        ArrayList<Period> periods = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            ArrayList<AdaptationSet> sets = new ArrayList<>();
            for (Element set : children(period, "AdaptationSet")) {
                ArrayList<Representation> representations = new ArrayList<>();
                int type = trackType(set.getAttribute("contentType") + " " + set.getAttribute("mimeType"));
                for (Element rep : children(set, "Representation")) {
                    Format.Builder f = new Format.Builder();
                    f.codecs = inherited(rep, set, "codecs");
                    f.width = intAttribute(inherited(rep, set, "width"));
                    f.height = intAttribute(inherited(rep, set, "height"));
                    f.bitrate = intAttribute(rep.getAttribute("bandwidth"));
                    f.frameRate = frameRate(inherited(rep, set, "frameRate"));
                    if (type == C.TRACK_TYPE_UNKNOWN) type = trackType(rep.getAttribute("mimeType"));
                    representations.add(new Representation(new Format(f)));
                }
                sets.add(new AdaptationSet(type, representations));
            }
            periods.add(new Period(sets));
        }
        return new DashManifest(durationMs(mpd.getAttribute("mediaPresentationDuration")),
                "dynamic".equals(mpd.getAttribute("type")), periods);
    }

    /** Video or audio, from a contentType or mime type. */
    private static int trackType(String type) {
        if (type.contains("video")) return C.TRACK_TYPE_VIDEO;
        if (type.contains("audio")) return C.TRACK_TYPE_AUDIO;
        return C.TRACK_TYPE_UNKNOWN;
    }

    private static String inherited(Element rep, Element set, String attribute) {
        if (rep.hasAttribute(attribute)) return rep.getAttribute(attribute);
        return set.hasAttribute(attribute) ? set.getAttribute(attribute) : null;
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element parent, String tag) {
        ArrayList<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(name(n))) found.add((Element) n);
        }
        return found;
    }

    private static int intAttribute(String text) throws ParserException {
        if (text == null || text.isEmpty()) return Format.NO_VALUE;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest("Bad number: " + text, e);
        }
    }

    /** "30", "29.97" or "30000/1001". */
    private static float frameRate(String text) throws ParserException {
        if (text == null || text.isEmpty()) return Format.NO_VALUE;
        try {
            int slash = text.indexOf('/');
            if (slash < 0) return Float.parseFloat(text.trim());
            return Float.parseFloat(text.substring(0, slash).trim()) / Float.parseFloat(text.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest("Bad frame rate: " + text, e);
        }
    }

    /** An xs:duration such as PT1H2M3.5S in ms; C.TIME_UNSET when absent. */
    private static long durationMs(String text) throws ParserException {
        if (text == null || text.isEmpty()) return C.TIME_UNSET;
        try {
            return Duration.parse(text.trim()).toMillis();
        } catch (RuntimeException e) {
            throw ParserException.createForMalformedManifest("Bad duration: " + text, e);
        }
    }
}
