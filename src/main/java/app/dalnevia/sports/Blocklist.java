/*
 * Decides whether a request URI should be blocked. It checks `Control.blocks` first, then tests
 * the lower-cased host against `AD_HOST`. Next it looks up the listed `HOSTS` by walking up the
 * host's parent domains. Only if all of these miss does it fall back to testing the path for
 * image, font and stylesheet extensions. `base` separately reduces a host to its last two labels.
 */
package app.dalnevia.sports;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class Blocklist {
  /**
   * Entries are matched exactly against a lower-cased host or one of its parent domains, so each
   * entry also covers all of its subdomains.
   */
  public static final HashSet HOSTS = new HashSet<>(Arrays.asList(new String[] { 
          "usrpubtrk.com", "usrpubtrck.com", "onepyrincehyarey.org", "optimserve.agency", "acscdn.com", "aclib.net", "histats.com", "tynt.com", "33across.com", "adsco.re", 
          "xadsmart.com", "llvpn.com", "rtmark.net", "luugy.com", "lijit.com", "dtscdn.com", "dtscout.com", "crwdcntrl.net", 
          "adsrvr.org", "rlcdn.com", "eyeota.net", "tapad.com", "onaudience.com", "simpli.fi", "sharethis.com", "mrktmtrcs.net", 
          
          "thirstacock.com", "capitalhospitals.org", "czernik.org", "cryptoiptv.pro", "seedtag.com", "a-mo.net", "connatix.com", 
          "3lift.com", "bidgx.com", "pmbmonetize.live", "hadronid.net", "impetussoja.qpon", "audigent.com", "id5-sync.com", 
          "prebid.org", "adnxs-simple.com", "sharethrough.com", 
          
          "doubleclick.net", "googlesyndication.com", "googleadservices.com", "googletagservices.com", "googletagmanager.com", 
          "google-analytics.com", "imasdk.googleapis.com", "facebook.net", "scorecardresearch.com", "quantserve.com", 
          "amazon-adsystem.com", "adnxs.com", "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com", 
          "rubiconproject.com", "openx.net", "casalemedia.com", "yieldmo.com", "smartadserver.com", "moatads.com", 
          "linkedin.com", "bing.com", "clarity.ms", "hotjar.com", "yandex.ru", "cloudflareinsights.com",
          
          "popads.net", "popcash.net", "propellerads.com", "propellerclick.com", "adsterra.com", "adsterratech.com", 
          "exoclick.com", "exosrv.com", "exdynsrv.com", "magsrv.com", "realsrv.com", "juicyads.com", "trafficjunky.net", 
          "tsyndicate.com", "clickadu.com", "hilltopads.net", "a-ads.com", "adspyglass.com", "monetag.com", "onclickads.net", 
          "onclckmn.com", "pushame.com", "pushnest.com", "richpush.co", "galaksion.com", "admaven.com", "ad-maven.com", 
          "highperformanceformat.com", "highcpmgate.com", "displaycontentnetwork.com", "bidgear.com", "adcash.com", 
          "aclickads.com", "mgid.com", "revcontent.com", "zeroredirect.com", "dolohen.com", 
          
          "stripchat.com", "chaturbate.com" }));
  
  /**
   * The first branch needs an ad or tracking word as a whole leading label, e.g. "ads.example.com"
   * or "cdn.stats.site.net". The second branch matches its words anywhere, e.g. "img.adserver.net"
   * or "mytracker.io".
   */
  public static final Pattern AD_HOST = Pattern.compile(
      "(^|\\.)(ads?|adserv\\w*|adx|adtrack\\w*|pop(up|under|ads)\\w*|track(ing|er)\\w*|analytics"
      + "|pixel|beacon|telemetry|metrics|stats?)\\."
      + "|(adexchange|adserver|popunder|clickunder|cpmnetwork|gatecpm|pushnotif|trafficfactory"
      + "|tracker)");
  
  /**
   * Matches an image, font or stylesheet extension at the end of the path or just before a '?'.
   * For example "/img/logo.png" matches, but "/logo.png.html" does not.
   */
  public static final Pattern WASTE =
      Pattern.compile("\\.(png|jpe?g|gif|webp|avif|svg|ico|woff2?|ttf|otf|eot|css)(\\?|$)");
  
  public static boolean blocked(Uri uri) {
    // A true answer here wins before the host is even read for null.
    if (Control.blocks(uri.getHost())) return true;
    String host = uri.getHost();
    if (host == null) return false;
    String h = host.toLowerCase(Locale.US);
    if (AD_HOST.matcher(h).find()) return true;
    // Strip leading labels until a listed domain matches or only two labels remain.
    while (!HOSTS.contains(h)) {
      int dot = h.indexOf('.');
      if (dot < 0 || h.indexOf('.', dot + 1) < 0) break;
      h = h.substring(dot + 1);
    }
    // A host that matched nothing can still be blocked by its path, so a listed host never needs
    // the path check.
    if (!HOSTS.contains(h)) {
      String pathname = uri.getPath();
      // With no path there is nothing to test, and the request passes.
      if (pathname == null) return false;
      String path = pathname.toLowerCase(Locale.US);
      return WASTE.matcher(path).find();
    }
    return true;
  }
  
  /**
   * Keeps the last two labels, so "a.cdn.Example.com" gives "example.com". A host with no dot is
   * returned as given, without lower-casing.
   */
  public static String base(String host) {
    String[] parts = host.toLowerCase(Locale.US).split("\\.");
    if (parts.length < 2) return host;
    else return parts[parts.length - 2] + "." + parts[parts.length - 1];
  }
}
