/*
 * Static helpers for the app: legal-notice consent and its bundled text, a few view builders,
 * device-type detection, an HTTP layer on HttpURLConnection, and decoding of video segments packed
 * into images. page, post and head share the User-Agent, gzip handling and thread-interrupt
 * cancellation through cancelled and HttpStoppable, and page and head retry once when recoverable
 * judges a failure transient. fetch turns a live-events JSON listing into Candidate.Feed objects;
 * resolve later re-reads one event, checks it still matches the title key and start time stored on
 * the candidate, and splits a 12-second budget through remaining to obtain an HLS playlist.
 * unwrap, with ts, uint, text, unfilter, paeth and gunzip, pulls an MPEG-TS segment out of PNG,
 * WebP or marker-prefixed payloads.
 */
package app.dalnevia.sports;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaCodec;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Http {
  /**
   * Eight-byte signature that starts compares against the first bytes of a payload to recognise a
   * PNG in wrapped and unwrap.
   */
  public static final byte[] PNG={(byte)0x89,80,78,71,13,10,26,10};

  /**
   * 16 MiB (16 << 20) ceiling on gunzip output, used both to reject the trailer size as a first
   * buffer size and to cap buffer growth.
   */
  private static final int MAX_GUNZIP_BYTES = 16 << 20;

  /**
   * Sent on every request by page, post and headOnce; volatile so a value set on another thread is
   * seen by the next request.
   */
  public static volatile String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";
  /**
   * Cached device check from of; null until the first call computes it.
   */
  public static volatile Boolean tv;

  /**
   * Shares the class lock with accept; returns false when the flag has never been written.
   */
  public static synchronized boolean accepted(Context context) {
    return context.getSharedPreferences("dalnevia_legal_notice", Context.MODE_PRIVATE).getBoolean("accepted", false);
  }

  /** Stores the acceptance of the legal notice; throws with the message to show when it can't be kept. */
  public static synchronized void accept(MainActivity activity) {
    android.content.SharedPreferences preferences = activity.getSharedPreferences("dalnevia_legal_notice", Context.MODE_PRIVATE);
    // commit writes synchronously and reports failure; on failure the key is removed again so
    // accepted keeps returning false, and the exception text is the message for the user.
    if (!preferences.edit().putBoolean("accepted", true).commit()) {
      preferences.edit().remove("accepted").commit();
      throw new RuntimeException("Your choice couldn\u2019t be saved. Please try again.");
    }
  }

  /**
   * Text size is in sp, the default unit of setTextSize; spacing and padding are converted from dp
   * through dp.
   */
  public static TextView text(MainActivity activity,String value,int size,int color,boolean bold){
    TextView view=new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dp(activity,3),1f);
    if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
    view.setPadding(0,dp(activity,5),0,dp(activity,8));
    return view;
  }

  /**
   * Rounds to the nearest pixel; for example 48 dp at density 2.75 gives 132 px.
   */
  public static int dp(MainActivity activity,int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Reads the whole asset into memory; getJSONArray throws JSONException when the sections key is
   * missing or isn't an array.
   */
  public static JSONArray sections(MainActivity activity) throws IOException, JSONException {
    try (InputStream stream = activity.getAssets().open("web/legal-notice.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      for (int count; (count = stream.read(buffer)) != -1;) {
        output.write(buffer, 0, count);
      }
      return new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getJSONArray("sections");
    }
  }

  /**
   * Adds a 48 dp round back button to the top-start corner of layout, calling action on click, and
   * keeps it below the status bar as insets change.
   */
  public static ImageView add(Activity activity, FrameLayout layout, Runnable action) {
    ImageView view = new ImageView(activity);
    float density = activity.getResources().getDisplayMetrics().density; int size = Math.round(48f * density), margin = Math.round(8f * density), padding = Math.round(12f * density);
    // Icon tint is dark while pressed and light otherwise; the pressed state is listed first
    // because a state list uses the first matching entry.
    view.setImageResource(R.drawable.ic_back); view.setImageTintList(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{0xFF05070D, 0xFFF4F6FB}));
    // Background follows the same order: the pressed circle first, then the translucent default
    // matching any state.
    StateListDrawable background = new StateListDrawable(); background.addState(new int[]{android.R.attr.state_pressed}, Ui.round(size, 0xFFFBBF24)); background.addState(new int[0], Ui.round(size, 0x8C05070D)); view.setBackground(background);
    view.setPadding(padding, padding, padding, padding); view.setContentDescription("Back"); view.setElevation(12f * density); view.setOnClickListener(ignored -> action.run());
    FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START); parameters.setMargins(margin, margin, margin, margin); layout.addView(view, parameters);
    // The top margin is rebuilt from the fixed 8 dp base plus the current top inset each time, so
    // repeated inset passes never add up.
    view.setOnApplyWindowInsetsListener((ignored, insets) -> { FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams(); params.topMargin = margin + insets.getSystemWindowInsetTop(); view.setLayoutParams(params); return insets; });
    // Only a change in width or height, such as a rotation, asks for insets again; a pure move of
    // the layout doesn't.
    layout.addOnLayoutChangeListener((ignored, left, top, right, bottom, leftOld, topOld, rightOld, bottomOld) -> { if (right - left != rightOld - leftOld || bottom - top != bottomOld - topOld) view.requestApplyInsets(); });
    view.requestApplyInsets(); return view;
  }

  /**
   * Classifies the device as tv, tablet or phone; a smallest width of 600 dp or more counts as
   * tablet once the tv check has failed.
   */
  public static String of(Context context){
    if(tv==null){
      UiModeManager modes=(UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
      // && binds tighter than ||, so this reads (television UI mode) or leanback feature or no
      // touchscreen; any one of the three makes the device a tv.
      PackageManager packages=context.getPackageManager();tv=Boolean.valueOf(modes!=null&&modes.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION||packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)||!packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
    }
    if(tv)return"tv";
    return context.getResources().getConfiguration().smallestScreenWidthDp>=600?"tablet":"phone";
  }

  /**
   * True for phone and tablet, false only for tv.
   */
  public static boolean touch(Context context){
    return!"tv".equals(of(context));
  }

  /**
   * Downloads the live listing with an 8 s timeout and builds one Feed per playable live event,
   * each holding a single Candidate for the event's play page.
   */
  public static ArrayList<Candidate.Feed> fetch() throws IOException, JSONException {
    JSONObject response = new JSONObject(page("https://pitsport.st/api/v1/live-now", null, 8000).body);
    long now = System.currentTimeMillis();
    JSONObject data = response.optJSONObject("data");
    // A listing without ok, data or a live array is treated as a failure, not as an empty result.
    if (!response.optBoolean("ok") || data == null || data.optJSONArray("live") == null) {
      throw new IOException("PitSport listing unavailable");
    }
    ArrayList<Candidate.Feed> feeds = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    JSONArray live = data.getJSONArray("live");
    // At most the first 500 entries are examined, however long the array is.
    for (int index = 0; index < live.length() && index < 500; index++) {
      JSONObject event = live.optJSONObject(index);
      // Only entries with video whose liveState is exactly live go on.
      if (event == null || !event.optBoolean("hasVideo") || !"live".equals(event.optString("liveState"))) continue;
      String id = event.optString("programId");
      String title = Text.clean(event.optString("titleText"));
      long start = start(event);
      // Skipped: ids that aren't 1 to 12 digits, empty titles, ids already seen (seen.add returns
      // false the second time) and start times outside the window of current, including the 0 that
      // start returns for bad input.
      if (!id.matches("[0-9]{1,12}") || title.isEmpty() || !seen.add(id) || !current(start, now)) continue;
      Candidate.Feed feed = new Candidate.Feed("pitsport");
      feed.title = title;
      // optString gives an empty string for missing keys, so an event with neither value gets a
      // category of one space.
      feed.category = event.optString("footer") + " " + event.optString("competitionSlug");
      feed.start = start;
      feed.live = true;
      JSONArray teams = event.optJSONArray("title");
      // Team names are set only when the title array has exactly two objects and both cleaned
      // texts are non-empty.
      if (teams != null && teams.length() == 2 && teams.optJSONObject(0) != null && teams.optJSONObject(1) != null) {
        String teamA = Text.clean(teams.getJSONObject(0).optString("text"));
        String teamB = Text.clean(teams.getJSONObject(1).optString("text"));
        if (!teamA.isEmpty() && !teamB.isEmpty()) {
          feed.teamA = teamA;
          feed.teamB = teamB;
        }
      }
      Candidate candidate = new Candidate(4, "pitsport", "https://pitsport.st/programs/" + id + "/play");
      candidate.referer = "https://pitsport.st/";
      // The title key and start time identify the event again when it is resolved.
      candidate.officialTeamA = Text.key(title);
      candidate.officialTeamB = Long.toString(start);
      feed.streams.add(candidate);
      feeds.add(feed);
    }
    return feeds;
  }

  /**
   * Walks the cause chain looking for a MediaCodec.CodecException and copies its code and flags
   * into an ordered map, stopping at the first one; the identity set stops cycles and caps the
   * walk at five throwables. Returns an empty map when none is found.
   */
  public static LinkedHashMap<String, Object> fields(Throwable failure) {
    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    while (failure != null && seen.size() < 5 && seen.add(failure)) {
      if (failure instanceof MediaCodec.CodecException) {
        MediaCodec.CodecException codec = (MediaCodec.CodecException) failure;
        fields.put("codecErrorCode", codec.getErrorCode());
        fields.put("codecRecoverable", codec.isRecoverable());
        fields.put("codecTransient", codec.isTransient());
        String diagnostic = codec.getDiagnosticInfo();
        // The diagnostic string is kept only when it matches the framework's numeric error-name
        // pattern; any other text is left out.
        if (diagnostic != null && diagnostic.matches("android\\.media\\.MediaCodec\\.error_(?:neg_)?[0-9]{1,10}")) {
          fields.put("codecDiagnosticInfo", diagnostic);
        }
        break;
      }
      failure = failure.getCause();
    }
    return fields;
  }

  /**
   * Body only, with a 12 s timeout and no extra headers.
   */
  public static String get(String url) throws IOException {
    return page(url, null, 12000).body;
  }

  /**
   * GET that follows up to five redirects itself and retries the whole step once for transient
   * failures. The result's permanentSameOriginRedirect is true only when at least one redirect was
   * followed and each was a 301 or 308 to the same origin.
   */
  public static HttpPage page(String url,Map<String,String> headers,int timeoutMs) throws IOException {
    // Deadline in nanoseconds, e.g. 8000 ms becomes 8,000,000,000 ns from now; it only decides
    // whether a retry may start, while each connection still gets the full read timeout.
    long deadline=Math.max(1,timeoutMs)*1000000L+System.nanoTime();
    String current=url;
    int redirects=0;
    boolean retried=false;
    // Stays true only while every redirect was permanent and within the same origin.
    boolean sameOrigin=true;
    // A retry doesn't count as a redirect, so it re-requests the same URL; the fifth redirect ends
    // the loop.
    while(redirects<5){
      cancelled();
      long started=System.nanoTime();
      HttpURLConnection connection=(HttpURLConnection)new URL(current).openConnection();
      // Connecting is capped at 8 s even when the read timeout is longer.
      connection.setConnectTimeout(Math.min(timeoutMs,8000));
      connection.setReadTimeout(timeoutMs);
      // Redirects are followed by hand so each hop is recorded and its origin compared.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent",userAgent);
      connection.setRequestProperty("Accept-Encoding","gzip");
      connection.setRequestProperty("Accept-Language","en-US,en;q=0.9");
      if(headers!=null)for(Map.Entry<String,String> header:headers.entrySet())connection.setRequestProperty(header.getKey(),header.getValue());
      // The retry asks not to use caches and sends Connection: close, so the connection isn't kept
      // for reuse.
      if(retried){connection.setUseCaches(false);connection.setRequestProperty("Connection","close");}
      // stage names the step that failed in the diagnostics; it becomes response once a status is
      // known and body once reading starts.
      String stage="connect";
      int code=0;
      try{
        try{
          connection.connect();
          int responseCode=connection.getResponseCode();
          stage="response";
          code=responseCode;
          // A 3xx without Location falls through and is read as a normal body, since its status is
          // below 400.
          if(responseCode>=300&&responseCode<400&&connection.getHeaderField("Location")!=null){
            HttpDiagnostics.record(current,"response",responseCode,started,null,"redirect");
            URL from=connection.getURL();
            // A relative Location is resolved against the URL actually connected to.
            URL to=new URL(from,connection.getHeaderField("Location"));
            boolean permanentSameOrigin=(responseCode==301||responseCode==308)
                &&from.getProtocol().equalsIgnoreCase(to.getProtocol())
                &&from.getHost().equalsIgnoreCase(to.getHost())
                &&to.getUserInfo()==null
                &&(from.getPort()<0?from.getDefaultPort():from.getPort())==(to.getPort()<0?to.getDefaultPort():to.getPort());
            // &= means one non-qualifying hop clears the flag for the rest of the call.
            sameOrigin&=permanentSameOrigin;
            current=to.toString();
            redirects++;
            continue;
          }
          // Statuses of 400 or more become HttpFailure with the code, caught below to decide on a
          // retry.
          if(responseCode>=400)throw new HttpFailure(responseCode,current);
          stage="body";
          // HttpStoppable makes reads stop on interrupt, and HttpCounted sits below the gzip
          // stream so count holds the bytes received, which is what Content-Length describes.
          try(HttpCounted counted=new HttpCounted(new HttpStoppable(connection.getInputStream()))){
            String body;
            try(FilterInputStream input="gzip".equalsIgnoreCase(connection.getContentEncoding())?new GZIPInputStream(counted):counted){
              body=read(input);
            }
            // Content-Length is trusted only without Transfer-Encoding and is -1 when unknown; a
            // shorter body raises EOFException, which recoverable treats as retryable.
            long expected=connection.getHeaderField("Transfer-Encoding")==null?connection.getContentLengthLong():-1L;
            if(expected>=0L&&counted.count<expected)throw new EOFException("Incomplete response body");
            HttpDiagnostics.record(current,"body",responseCode,started,null,retried?"recovered":"succeeded");
            // The figure added to the thread's capture is the decoded string length in chars, not
            // the bytes received.
            long bytes=body.length();
            HttpDiagnostics.Capture capture=HttpDiagnostics.CURRENT.get();
            if(capture!=null)capture.bytes+=bytes;
            return new HttpPage(body,current,connection.getLastModified(),connection.getDate(),connection.getHeaderFieldLong("Age",0L),redirects>0&&sameOrigin);
          }
        }catch(IOException failure){
          // A 502, 503 or 504 without Retry-After also earns the single retry, while recoverable
          // alone rejects every HttpFailure.
          boolean overloaded=failure instanceof HttpFailure
              &&(((HttpFailure)failure).code==502||((HttpFailure)failure).code==503||((HttpFailure)failure).code==504)
              &&connection.getHeaderField("Retry-After")==null
              &&!Thread.currentThread().isInterrupted();
          // Only one retry per call, and only before the deadline.
          boolean retry=!retried&&(recoverable(failure)||overloaded)&&System.nanoTime()<deadline;
          HttpDiagnostics.record(current,stage,code,started,failure,retry?"retrying":"failed");
          if(!retry){
            // Adds FetchEvidence for the host unless FetchEvidence.find already finds one on the
            // failure.
            if(FetchEvidence.find(failure)==null)failure.addSuppressed(new FetchEvidence(HttpDiagnostics.host(current),0));
            throw failure;
          }
          // After this the loop runs again with the same URL; the redirect count is not reset.
          retried=true;
        }
      }finally{
        // Runs on every path, including the continue after a redirect.
        connection.disconnect();
      }
    }
    // Reached only after five redirects.
    throw new IOException("Too many redirects: "+current);
  }

  /**
   * Single-attempt POST without retry or redirect following; a 3xx body is returned like a
   * success. headers is iterated directly, so it must not be null.
   */
  public static String post(String url,String body,HashMap<String,String> headers,int timeoutMs) throws IOException {
    cancelled();
    long started=System.nanoTime();
    HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
    connection.setConnectTimeout(Math.min(timeoutMs,8000));
    connection.setReadTimeout(timeoutMs);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");connection.setDoOutput(true);
    connection.setRequestProperty("User-Agent",userAgent);
    connection.setRequestProperty("Accept-Encoding","gzip");
    connection.setRequestProperty("Accept-Language","en-US,en;q=0.9");
    for(Map.Entry<String,String> header:headers.entrySet())connection.setRequestProperty(header.getKey(),header.getValue());
    byte[] payload=body.getBytes(StandardCharsets.UTF_8);
    // Fixed-length streaming sends Content-Length and writes the body without buffering it all
    // inside the connection.
    connection.setFixedLengthStreamingMode(payload.length);
    String stage=null;
    int code=0;
    try{
      stage="connect";
      connection.connect();
      stage="request";
      try(OutputStream output=connection.getOutputStream()){
        // Writes in 16 KiB slices and checks for cancellation between them.
        for(int offset=0;offset<payload.length;offset+=16384){
          cancelled();
          output.write(payload,offset,Math.min(16384,payload.length-offset));
        }
      }
      stage="headers";
      code=connection.getResponseCode();
      stage="response";
      if(code>=400)throw new HttpFailure(code,url);
      stage="body";
      // Unlike page, there is no byte count and no check against Content-Length here.
      try(HttpStoppable stoppable=new HttpStoppable(connection.getInputStream()); FilterInputStream streamed="gzip".equalsIgnoreCase(connection.getContentEncoding())?new GZIPInputStream(stoppable):stoppable){
        String text=read(streamed);
        HttpDiagnostics.record(url,"body",code,started,null,"succeeded");
        long bytes=text.length();
        HttpDiagnostics.Capture capture=HttpDiagnostics.CURRENT.get();
        if(capture!=null)capture.bytes+=bytes;
        return text;
      }
    }catch(IOException failure){
      // Every failure is recorded with the step reached and rethrown unchanged.
      HttpDiagnostics.record(url,stage,code,started,failure,"failed");
      throw failure;
    }finally{
      connection.disconnect();
    }
  }

  /**
   * Runs download at most twice; after any failure the partial target file is deleted, and the
   * second attempt happens only when transientFailure accepts the first failure.
   */
  public static void run(File target, UpdateDownloadRetry.Download download, UpdateDownloadRetry.WriteObserver observer) throws IOException{
    for(int attempt=1;attempt<=2;attempt++)try{
      if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("The update download was interrupted.");
      download.run();
      observer.record(attempt,"downloaded","complete",null);
      return;
    }catch(IOException e){
      // Decided before cleanup, so a failed deletion stops everything even when a retry would have
      // been allowed.
      boolean recover=attempt==1&&transientFailure(e);
      if(target.exists()&&!target.delete()){
        observer.record(attempt,"failed","cleanupFailed",e);
        throw new IOException("The incomplete update could not be removed.",e);
      }
      // The reason recorded is integrityRejected, transientRead or downloadFailed, in that order
      // of precedence.
      observer.record(attempt,recover?"retrying":"failed",e instanceof UpdateDownloadRetry.IntegrityException?"integrityRejected":transientFailure(e)?"transientRead":"downloadFailed",e);
      if(!recover)throw e;
    }
  }

  /**
   * Two passes over the cause chain: the first rejects a set interrupt flag and any interrupt,
   * integrity or TLS trust failure anywhere in it; only then does the second look for a transient
   * read error.
   */
  public static boolean transientFailure(IOException failure) {
    for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
      if (Thread.currentThread().isInterrupted()) return false;
      if (cause instanceof InterruptedIOException || cause instanceof UpdateDownloadRetry.IntegrityException
          || cause instanceof SSLHandshakeException || cause instanceof SSLPeerUnverifiedException
          || cause instanceof CertificateException) return false;
    }
    for (Throwable current = failure; current != null; current = current.getCause()) {
      // String.valueOf turns a null message into the text null, which matches none of the phrases
      // below.
      String message = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
      if (current instanceof EOFException) return true;
      if (current instanceof ProtocolException && message.equals("unexpected end of stream")) return true;
      if (current instanceof SocketException
          && (message.contains("reset") || message.contains("broken pipe") || message.contains("closed"))) return true;
      if (current instanceof SSLException
          && (message.contains("bad_decrypt") || message.contains("unexpected eof") || message.contains("connection reset"))) return true;
    }
    return false;
  }

  /**
   * Used by page and head to allow one retry. Any HttpFailure, interrupt or TLS trust failure in
   * the first 16 causes returns false, even when an earlier cause already matched; e.g.
   * SocketException("Connection reset") alone gives true.
   */
  public static boolean recoverable(IOException failure) {
    if (Thread.currentThread().isInterrupted()) return false;
    boolean recover = false;
    Throwable current = failure;
    for (int depth = 0; current != null && depth++ < 16; current = current.getCause()) {
      String text = current.getMessage() == null ? "" : current.getMessage().toLowerCase(Locale.US);
      if (current instanceof HttpFailure || current instanceof InterruptedIOException
          || current instanceof SSLHandshakeException || current instanceof SSLPeerUnverifiedException
          || current instanceof CertificateException) return false;
      recover |= current instanceof EOFException
          || text.contains("unexpected end of stream")
          || text.equals("premature eof");
      recover |= current instanceof SocketException
          && (text.contains("reset") || text.contains("broken pipe")
              || text.contains("connection abort"));
      recover |= current instanceof SSLException && text.equals("unable to parse tls packet header");
      // Stops when an exception names itself as its own cause.
      if (current == current.getCause()) break;
    }
    return recover;
  }

  /**
   * Reads up to limit bytes from url, with one retry on a fresh connection when recoverable
   * accepts the failure before the deadline.
   */
  public static byte[] head(String url,HashMap<String,String> headers,int limit,int timeoutMs,ToIntFunction<byte[]> termination) throws IOException {
    long deadline=Math.max(1,timeoutMs)*1000000L+System.nanoTime();
    for(int attempt=0;;){
      cancelled();
      try{
        return headOnce(url,headers,limit,timeoutMs,attempt>0,termination);
      }catch(IOException failure){
        if(attempt>0||!recoverable(failure)||System.nanoTime()>=deadline)throw failure;
        attempt++;
      }
    }
  }

  /**
   * Unlike page, redirects are followed by the connection itself, and fresh turns off caches and
   * connection reuse for the retry.
   */
  public static byte[] headOnce(String url,HashMap<String,String> headers,int limit,int timeoutMs,boolean fresh,ToIntFunction<byte[]> termination) throws IOException {
    HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
    try{
      connection.setConnectTimeout(Math.min(timeoutMs,6000));
      connection.setReadTimeout(timeoutMs);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("User-Agent",userAgent);
      if(headers!=null)for(Map.Entry<String,String>entry:headers.entrySet())connection.setRequestProperty(entry.getKey(),entry.getValue());
      if(fresh){connection.setUseCaches(false);connection.setRequestProperty("Connection","close");}
      connection.connect();
      if(connection.getResponseCode()>=400)throw new HttpFailure(connection.getResponseCode(),url);
      try(HttpStoppable stoppable=new HttpStoppable(connection.getInputStream())){
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        byte[] buffer=new byte[16384];
        int ceiling=limit;
        // Without termination the read stops at limit; with it, termination is called once on the
        // first 16 or more bytes to choose the total length.
        boolean sized=termination==null;
        while(output.size()<ceiling){
          int read=stoppable.read(buffer,0,Math.min(buffer.length,ceiling-output.size()));
          if(read<=0)break;
          cancelled();
          output.write(buffer,0,read);
          if(!sized&&output.size()>=16){
            sized=true;
            // Example: limit 65536 and termination returning 4000 stop the read at 4000 bytes; if
            // it returns less than is already buffered, the loop ends and the extra bytes are
            // kept.
            ceiling=Math.min(limit,termination.applyAsInt(output.toByteArray()));
          }
        }
        long expected=connection.getHeaderField("Transfer-Encoding")==null?connection.getContentLengthLong():-1L;
        // Compared against the smaller of Content-Length and ceiling, so a probe that stops on
        // purpose at 4000 bytes of a 1 MB body is not reported as incomplete.
        if(expected>=0&&output.size()<Math.min(expected,ceiling))throw new EOFException("Incomplete probe body");
        return output.toByteArray();
      }
    }catch(IOException failure){
      // Uses the connection's final URL, so the evidence names the host after any redirects.
      String failed=connection.getURL().toString();
      if(FetchEvidence.find(failure)==null)failure.addSuppressed(new FetchEvidence(HttpDiagnostics.host(failed),0));
      throw failure;
    }finally{
      connection.disconnect();
    }
  }

  /**
   * Decompresses a gzip slice and requires the result to pass ts.
   */
  public static byte[] gunzip(byte[] source, int offset, int length) throws IOException {
    int expected=0;
    // The gzip trailer holds the uncompressed size, used as a first buffer size.
    if(length>=18){int tail=offset+length;expected=source[tail-4]&255|(source[tail-3]&255)<<8|(source[tail-2]&255)<<16|(source[tail-1]&255)<<24;}
    try(InputStream input=new GZIPInputStream(new ByteArrayInputStream(source,offset,length),16384)){
      // A non-positive trailer size (four bytes read as a signed int) or one above 16 MiB falls
      // back to a 64 KiB first buffer.
      byte[] output=new byte[expected<=0||expected>MAX_GUNZIP_BYTES?65536:expected];
      for(int stored=0;;){
        // When the buffer is full, a single byte is read to learn whether more data follows; only
        // then does the buffer double, capped at 16 MiB. With an exact trailer size the probe
        // returns -1 and no copy is made.
        if(stored==output.length){
          int value=input.read();
          if(value<0)break;
          if(stored>=MAX_GUNZIP_BYTES)throw new IOException("Video segment exceeds size limit");
          output=Arrays.copyOf(output,Math.min(MAX_GUNZIP_BYTES,stored*2));
          output[stored++]=(byte)value;
          continue;
        }
        int read=input.read(output,stored,output.length-stored);
        if(read<0){
          // Trims the buffer to the bytes actually produced.
          output=Arrays.copyOf(output,stored);
          break;
        }
        stored+=read;
      }
      if(!ts(output,0,output.length))throw new IOException("Image payload isn't MPEG-TS");
      return output;
    }
  }

  /**
   * isInterrupted leaves the flag set, so every later check on the same thread also throws.
   */
  public static void cancelled() throws InterruptedIOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Request cancelled"); }

  /**
   * Reads to the end, decodes as UTF-8 and fails once more than 6 MiB (6 << 20) is buffered.
   */
  public static String read(FilterInputStream stream) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    for (int count; (count = stream.read(chunk)) > 0;) {
      buffer.write(chunk, 0, count);
      if (buffer.size() > 6 << 20) throw new IOException("Page too large");
    }
    return buffer.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Resolves value against parent; on any failure, value is returned unchanged.
   */
  public static String resolve(String parent,String value){try{return new URL(new URL(parent),value).toString();}catch(Exception ignored){return value;}}

  public static String origin(String url){try{URL value=new URL(url);return value.getProtocol()+"://"+value.getAuthority()+"/";}catch(Exception ignored){return url;}}

  /**
   * Re-reads one listed event, checks it is still live and still the same event, then tries up to
   * 20 allowed videos in order and returns the first whose playlist loads; otherwise the last
   * error is thrown.
   */
  public static Resolver.Playable resolve(Candidate candidate) throws Exception {
    // One 12 s budget in nanoseconds covers every request made below.
    long deadline = System.nanoTime() + 12000000000L;
    URI uri = new URI(candidate.url);
    // Only an https play URL on the listing host, without port, user info, query or fragment, and
    // with a 1 to 12 digit id, is accepted.
    if (!"https".equals(uri.getScheme()) || !"pitsport.st".equals(uri.getHost()) || uri.getUserInfo() != null
        || uri.getPort() != -1 || uri.getQuery() != null || uri.getFragment() != null
        || !uri.getPath().matches("/programs/[0-9]{1,12}/play")) {
      throw new IOException("Invalid PitSport event");
    }
    // Splitting /programs/123/play on slashes gives an empty string, programs, 123 and play, so
    // index 2 is the id.
    String id = uri.getPath().split("/")[2];
    JSONObject response = new JSONObject(page("https://pitsport.st/api/v1/programs/" + id + "/play", null, remaining(deadline)).body);
    JSONObject data = response.optJSONObject("data");
    JSONObject program = data == null ? null : data.optJSONObject("program");
    if (!response.optBoolean("ok") || data == null || program == null || !data.optBoolean("hasVideo")
        || !id.equals(program.optString("programId")) || !"live".equals(program.optString("liveState"))) {
      throw new IOException("PitSport event is not live");
    }
    long now = System.currentTimeMillis();
    long start = start(program);
    String key = candidate.officialTeamA;
    // The title key and start time stored by fetch must match the fresh data, and the start must
    // still be inside the window of current.
    if (!current(start, now) || key == null || key.isEmpty()
        || !key.equals(Text.key(program.optString("titleText")))
        || !Long.toString(start).equals(candidate.officialTeamB)) {
      throw new IOException("PitSport event identity changed or expired");
    }
    JSONArray videos = data.optJSONArray("videos");
    // Thrown when no video could be tried at all.
    Exception failure = new IOException("No supported PitSport player");
    for (int index = 0; videos != null && index < videos.length() && index < 20; index++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      if (System.nanoTime() >= deadline) break;
      JSONObject video = videos.optJSONObject(index);
      if (video == null || !video.optBoolean("allowed")) continue;
      String embed = video.optString("embedUrl");
      String watchId;
      try {
        URI embedUri = new URI(embed);
        // The embed URL must be https on the fixed embed host, without port, user info, query or
        // fragment, with a path of /embed/ and a UUID.
        if ("https".equals(embedUri.getScheme()) && "embdlol.st".equals(embedUri.getHost())
            && embedUri.getPort() == -1 && embedUri.getUserInfo() == null && embedUri.getQuery() == null
            && embedUri.getFragment() == null
            && embedUri.getPath().matches("/embed/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
          // substring(7) drops the seven characters of /embed/, leaving the UUID.
          watchId = embedUri.getPath().substring(7);
        } else {
          watchId = null;
        }
      } catch (Exception ignored) {
        watchId = null;
      }
      if (watchId == null) continue;
      try {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", embed);
        headers.put("Origin", "https://embdlol.st");
        headers.put("Content-Type", "application/json");
        JSONObject watch = new JSONObject(post("https://api.embdlol.st/watch",
            new JSONObject().put("watchId", watchId).toString(), headers, remaining(deadline)));
        // The playlist request and the returned Playable carry only Referer and Origin.
        headers.remove("Content-Type");
        String playlist = watch.optString("url");
        URI playlistUri = new URI(playlist);
        // The playlist must be an https .m3u8 URL without user info on a host that Control.blocks
        // doesn't reject.
        if (!"https".equals(playlistUri.getScheme()) || playlistUri.getHost() == null
            || playlistUri.getUserInfo() != null || !playlistUri.getPath().endsWith(".m3u8")
            || Control.blocks(playlistUri.getHost())) {
          throw new IOException("Invalid PitSport playlist");
        }
        HttpPage page = page(playlist, headers, remaining(deadline));
        if (!page.body.trim().startsWith("#EXTM3U")) throw new IOException("PitSport playlist unavailable");
        Resolver.Playable playable = new Resolver.Playable(playlist, headers);
        playable.quality(page);
        return playable;
      } catch (Exception e) {
        failure = e;
        // An interrupt ends the search at once; any other failure moves on to the next video.
        if (Thread.currentThread().isInterrupted()) throw e;
      }
    }
    throw failure;
  }

  /**
   * Reads four bytes as an unsigned 32-bit value; bytes 00 00 01 00 give 256 big-endian and 65536
   * little-endian.
   */
  public static long uint(byte[] data,int offset,boolean little){
    long value=0;
    for(int index=0;index<4;index++)value=value<<8|data[offset+(little?3-index:index)]&255;
    return value;
  }

  /**
   * Compares ASCII characters at offset and returns false, rather than throwing, when the text
   * would run past the array.
   */
  public static boolean text(byte[] data,int offset,String value){
    if(offset<0||offset>data.length-value.length())return false;
    for(int index=0;index<value.length();index++)if((data[offset+index]&255)!=value.charAt(index))return false;
    return true;
  }

  /**
   * True for the PNG signature, a RIFF container of type WEBP, the three bytes that open a JPEG,
   * or either marker string at index 0; unwrap has no JPEG branch, so a JPEG reaches only the
   * marker and prefix scans.
   */
  public static boolean wrapped(byte[] data,int length){
    return starts(data,length,PNG)||length>=12&&text(data,0,"RIFF")&&text(data,8,"WEBP")||length>=3&&data[0]==(byte)0xFF&&data[1]==(byte)0xD8&&data[2]==(byte)0xFF||text(data,0,"TIKTIKRAW")||text(data,0,"TIKTIKTSGZ");
  }

  /**
   * length, not data.length, bounds the comparison.
   */
  public static boolean starts(byte[] data,int length,byte[] prefix){
    if(length<prefix.length)return false;
    for(int index=0;index<prefix.length;index++)if(data[index]!=prefix[index])return false;
    return true;
  }

  // Needs at least eight whole 188-byte packets, each with a sync byte and a payload or adaptation field.
  public static boolean ts(byte[] data, int offset, int length) {
    // 1504 is eight packets of 188 bytes; a 1880-byte slice (ten packets) passes the size test,
    // while 1700 fails as it isn't a multiple of 188.
    if (offset < 0 || length < 1504 || offset > data.length - length || length % 188 != 0) return false;
    for (int packet = offset; packet < offset + length; packet += 188) {
      if (data[packet] != 0x47 || (data[packet + 3] & 0x30) == 0) return false;
    }
    return true;
  }

  /**
   * PNG Paeth predictor: returns the neighbour closest to left + above - upperLeft, preferring
   * left, then above, on ties. Example: left 10, above 20, upperLeft 15 give distances 5, 5 and 0,
   * so upperLeft wins.
   */
  public static int paeth(int left, int above, int upperLeft) {
    int pa = Math.abs(above - upperLeft);
    int pb = Math.abs(left - upperLeft);
    int pc = Math.abs(left + above - upperLeft - upperLeft);
    if (pa <= Math.min(pb, pc)) return left;
    return pb <= pc ? above : upperLeft;
  }

  // Reverses the PNG row filter of an 8-bit RGB or RGBA row; in RGBA rows only the colour bytes are restored.
  public static void unfilter(int filter, byte[] row, byte[] previous, int channels, int length) {
    // row[0] is the filter byte, so colour data starts at index 1; pixel is the first byte that
    // has a left neighbour.
    int pixel = channels + 1;
    int index = 1;
    // RGB bytes are contiguous, so every byte is restored and the left neighbour is three bytes
    // back.
    if (channels == 3) {
      if (filter == 1) {
        for (; pixel < length; pixel++) row[pixel] += row[pixel - 3];
      } else if (filter == 2) {
        // Up filter: previous must already be unfiltered; before the first row it is all zeros.
        for (; index < length; index++) row[index] += previous[index];
      } else if (filter == 3) {
        // Average filter: bytes of the first pixel have no left neighbour and add only half of the
        // byte above.
        for (int first = 1; first < pixel; first++) row[first] += (byte) ((previous[first] & 0xff) >> 1);
        for (; pixel < length; pixel++) row[pixel] += (byte) (((row[pixel - 3] & 0xff) + (previous[pixel] & 0xff)) >> 1);
      } else if (filter == 4) {
        // Paeth filter: bytes of the first pixel use only the byte above, as Paeth with zero left
        // and upper-left returns above.
        for (; index < pixel; index++) row[index] += previous[index];
        for (; pixel < length; pixel++) {
          int left = pixel - 3;
          row[pixel] += (byte) paeth(row[left] & 0xff, previous[pixel] & 0xff, previous[left] & 0xff);
        }
      }
      return;
    }
    // RGBA rows step four bytes per pixel and restore the three colour bytes, taking the left
    // neighbour four bytes back; byte addition wraps modulo 256 as PNG requires.
    if (filter == 1) {
      for (; pixel < length; pixel += 4) {
        row[pixel] += row[pixel - 4];
        row[pixel + 1] += row[pixel - 3];
        row[pixel + 2] += row[pixel - 2];
      }
    } else if (filter == 2) {
      for (; index < length; index += 4) {
        row[index] += previous[index];
        row[index + 1] += previous[index + 1];
        row[index + 2] += previous[index + 2];
      }
    } else if (filter == 3) {
      for (int first = 1; first < 4; first++) row[first] += (byte) ((previous[first] & 0xff) >> 1);
      for (; pixel < length; pixel += 4) {
        for (int channel = pixel; channel < pixel + 3; channel++) {
          row[channel] += (byte) (((row[channel - 4] & 0xff) + (previous[channel] & 0xff)) >> 1);
        }
      }
    } else if (filter == 4) {
      for (; index < 4; index++) row[index] += previous[index];
      for (; pixel < length; pixel += 4) {
        for (int channel = pixel; channel < pixel + 3; channel++) {
          int left = channel - 4;
          row[channel] += (byte) paeth(row[left] & 0xff, previous[channel] & 0xff, previous[left] & 0xff);
        }
      }
    }
  }

  // Extracts an MPEG-TS segment hidden in an image: in a PNG chunk, after IEND or in the pixels,
  // in a WebP chunk, after a marker, or after a short junk prefix.
  public static byte[] unwrap(byte[] data) throws IOException {
    // Data that doesn't look like a wrapped image is returned unchanged.
    if (!wrapped(data, data.length)) return data;
    // Inputs over 12 MiB (12582912 bytes) are rejected before any parsing.
    if (data.length > 12582912) throw new IOException("Image segment too large");
    if (starts(data, data.length, PNG)) {
      // IDAT chunks are not read during the walk; their offset and length are stored in pairs
      // here, doubling the array when full.
      int[] chunks = new int[64];
      CRC32 crc = new CRC32();
      int channels = 0;
      int chunkCount = 0;
      int width = 0;
      boolean hasHeader = false;
      int videoLength = 0;
      int height = 0;
      int videoOffset = -1;
      int position = 8;
      long pixelBytes = 0L;
      // Each chunk is a 4-byte length, 4-byte type, data and 4-byte CRC, so at least 12 bytes must
      // remain.
      while (position <= data.length - 12) {
        long size = uint(data, position, false);
        // The length is compared as a long, so a value above the int range is rejected before the
        // cast.
        if (size > data.length - position - 12) throw new IOException("Truncated PNG chunk");
        int length = (int) size;
        int body = position + 8;
        int crcOffset = body + length;
        int next = crcOffset + 4;
        int type = position + 4;
        // CRC covers type and data and is checked for every chunk except IDAT.
        if (!text(data, type, "IDAT")) {
          crc.reset();
          crc.update(data, type, length + 4);
          if (crc.getValue() != uint(data, crcOffset, false)) throw new IOException("Damaged PNG chunk");
        }
        // Once a tsDa chunk has been seen, only IEND may follow.
        if (videoOffset >= 0 && !text(data, type, "IEND")) throw new IOException("Unexpected chunk after PNG video");
        if (text(data, type, "IHDR")) {
          // IHDR must be the first chunk, directly after the signature, with 13 data bytes.
          if (hasHeader || position != 8 || length != 13) throw new IOException("Invalid PNG header");
          long imageWidth = uint(data, body, false);
          long imageHeight = uint(data, position + 12, false);
          int colorType = data[position + 17] & 0xff;
          if (colorType == 2) {
            channels = 3;
          } else if (colorType == 6) {
            channels = 4;
          } else {
            channels = 0;
          }
          // Accepts 8-bit depth, colour type 2 (RGB) or 6 (RGBA), no interlace, sides up to 8192
          // and width × height × channels up to 16,777,216; 4096 × 1024 RGBA is allowed, 4096 ×
          // 2048 RGB is not.
          if (imageWidth >= 1L && imageHeight >= 1L && imageWidth <= 8192L && imageHeight <= 8192L && channels != 0
              && imageWidth * imageHeight * channels <= 16777216L && data[position + 16] == 8
              && data[position + 18] == 0 && data[position + 19] == 0 && data[position + 20] == 0) {
            width = (int) imageWidth;
            height = (int) imageHeight;
            hasHeader = true;
            position = next;
            continue;
          }
          throw new IOException("Unsupported PNG layout");
        }
        if (text(data, type, "IDAT")) {
          if (!hasHeader) throw new IOException("PNG has no header");
          int slot = chunkCount * 2;
          if (slot == chunks.length) chunks = Arrays.copyOf(chunks, chunks.length * 2);
          chunks[slot] = body;
          chunks[slot + 1] = length;
          chunkCount++;
          pixelBytes += length;
          position = next;
          continue;
        }
        if (text(data, type, "tsDa")) {
          // A tsDa chunk needs a header, some IDAT data before it and a body that passes ts; it is
          // returned when IEND is reached.
          if (!hasHeader || pixelBytes == 0L || !ts(data, body, length)) throw new IOException("Invalid PNG video chunk");
          videoLength = length;
          videoOffset = body;
          position = next;
          continue;
        }
        if (!text(data, type, "IEND")) {
          position = next;
          continue;
        }
        if (!hasHeader || length != 0) throw new IOException("Invalid PNG end");
        if (videoOffset >= 0) {
          // With a tsDa chunk, IEND must end the file exactly.
          if (next != data.length) throw new IOException("Unexpected data after PNG video");
          return Arrays.copyOfRange(data, videoOffset, videoOffset + videoLength);
        }
        // Without one, video appended after IEND is tried next, then the pixels.
        if (ts(data, next, data.length - next)) return Arrays.copyOfRange(data, next, data.length);
        if (pixelBytes != 0L) {
          int rowBytes = width * channels;
          // Each row is one filter byte plus width × channels colour bytes.
          int stride = rowBytes + 1;
          byte[] row = new byte[stride];
          byte[] previous = new byte[stride];
          // The first twelve colour bytes hold the payload marker and its length.
          byte[] prefix = new byte[12];
          // The inflater is fed one IDAT chunk at a time, only when it runs out of input.
          Inflater inflater = new Inflater();
          byte[] payload = null;
          int written = 0;
          boolean raw = false;
          int payloadLength = -1;
          int prefixLength = 12;
          int nextChunk = 0;
          int y = 0;
          try {
            while (y < height) {
              // The interrupt flag is checked every 32 rows.
              if ((y & 0x1f) == 0 && Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Image decode stopped");
              }
              int filled = 0;
              while (filled < stride) {
                int inflated = inflater.inflate(row, filled, stride - filled);
                filled += inflated;
                if (inflated > 0) continue;
                // Inflate produced nothing: a finished stream, a dictionary request or no chunks
                // left means the row can't be completed; otherwise the next chunk is supplied.
                if (inflater.finished() || inflater.needsDictionary() || nextChunk == chunkCount) {
                  throw new IOException("Truncated PNG row");
                }
                inflater.setInput(data, chunks[nextChunk * 2], chunks[nextChunk * 2 + 1]);
                nextChunk++;
              }
              byte filter = row[0];
              if ((filter & 0xff) > 4) throw new IOException("Invalid PNG row");
              // Unfiltered in place against the previous row, which starts as zeros.
              unfilter(filter, row, previous, channels, stride);
              int column = 1;
              // The first 12 colour bytes go into prefix; RGBA alpha bytes are skipped, and column
              // is left at the first unused byte of this row.
              if (written < 12) {
                if (channels == 3) {
                  int count = Math.min(12 - written, rowBytes);
                  System.arraycopy(row, 1, prefix, written, count);
                  written += count;
                  column = count + 1;
                } else {
                  for (column = 1; written < 12 && column < stride; column += 4, written += 3) {
                    prefix[written] = row[column];
                    prefix[written + 1] = row[column + 1];
                    prefix[written + 2] = row[column + 2];
                  }
                }
                if (written == 12) {
                  // KWP1: bytes 4 to 7 hold the length big-endian and bytes 8 to 11 are already
                  // the first four payload bytes of raw MPEG-TS, hence prefixLength 8.
                  if (text(prefix, 0, "KWP1")) {
                    long declared = uint(prefix, 4, false);
                    // The length must be at least eight TS packets and fit in the colour bytes
                    // left after the 8-byte header.
                    if (declared < 1504L || declared > (long) width * height * 3L - 8L) {
                      throw new IOException("No pixel video payload");
                    }
                    payloadLength = (int) declared;
                    payload = new byte[payloadLength];
                    System.arraycopy(prefix, 8, payload, 0, 4);
                    raw = true;
                    prefixLength = 8;
                  } else {
                    // Otherwise the prefix must start with TIKTIKPX, with a gzip payload whose
                    // length in bytes 8 to 11 is between 2 and 12 MiB and fits after the 12-byte
                    // header.
                    long declared = uint(prefix, 8, false);
                    if (!text(prefix, 0, "TIKTIKPX") || declared < 2L || declared > 12582912L
                        || declared > (long) width * height * 3L - 12L) {
                      throw new IOException("No pixel video payload");
                    }
                    payloadLength = (int) declared;
                    payload = new byte[payloadLength];
                  }
                }
              }
              // Until the prefix is complete, rows only rotate into previous.
              if (payload == null) {
                y++;
                byte[] swap = previous;
                previous = row;
                row = swap;
                continue;
              }
              // target counts payload bytes already stored: colour bytes consumed minus the
              // header.
              int target = written - prefixLength;
              if (channels != 3) {
                // RGBA copies three colour bytes per pixel while a whole triple fits, then the
                // last one or two bytes singly.
                while (column < stride && target + 3 <= payloadLength) {
                  payload[target] = row[column];
                  payload[target + 1] = row[column + 1];
                  payload[target + 2] = row[column + 2];
                  column += 4;
                  target += 3;
                }
                for (; column < stride && target < payloadLength; column++, target++) {
                  payload[target] = row[column];
                }
              } else {
                int count = Math.min(stride - column, payloadLength - target);
                System.arraycopy(row, column, payload, target, count);
                target += count;
              }
              written = target + prefixLength;
              // Payload not yet full: swap rows and decode the next one.
              if (target != payloadLength) {
                y++;
                byte[] swap = previous;
                previous = row;
                row = swap;
                continue;
              }
              for (; y == height - 1 && inflater.inflate(row, 0, 1) == 0 && !inflater.finished()
                  && !inflater.needsDictionary() && nextChunk < chunkCount; nextChunk++) {
                inflater.setInput(data, chunks[nextChunk * 2], chunks[nextChunk * 2 + 1]);
              }
              // A raw payload must pass ts; a gzip payload is expanded by gunzip, which checks the
              // same.
              if (raw) {
                if (!ts(payload, 0, payload.length)) throw new IOException("Image payload isn't MPEG-TS");
              } else {
                payload = gunzip(payload, 0, payloadLength);
              }
              return payload;
            }
          } catch (DataFormatException e) {
            throw new IOException("Damaged PNG pixels");
          } finally {
            // Frees the inflater's native memory on every path.
            inflater.end();
          }
          // All rows were decoded before the payload was complete.
          throw new IOException("Truncated pixel video payload");
        }
        // IEND with no video found ends the chunk walk.
        break;
      }
      throw new IOException("Incomplete PNG segment");
    }
    // WebP: walks RIFF chunks with 8-byte headers and little-endian sizes.
    if (data.length >= 12 && text(data, 0, "RIFF") && text(data, 8, "WEBP")) {
      int chunk = 12;
      while (chunk <= data.length - 8) {
        long size = uint(data, chunk + 4, true);
        if (size > data.length - chunk - 8) break;
        // An EXIF chunk whose whole body passes ts is returned as is.
        if (text(data, chunk, "EXIF")) {
          int body = chunk + 8;
          int length = (int) size;
          if (ts(data, body, length)) return Arrays.copyOfRange(data, body, length + body);
        }
        // Otherwise any chunk is tried with 1 to 187 leading bytes dropped; e.g. 5 junk bytes
        // before 1880 bytes of TS in an 1885-byte chunk match at skip 5.
        for (int skip = 1; skip < 188 && skip < size; skip++) {
          int body = chunk + 8;
          int begin = body + skip;
          int length = (int) size;
          if (ts(data, begin, length - skip)) return Arrays.copyOfRange(data, begin, body + length);
        }
        // Chunks are padded to an even length, so an odd size adds one byte.
        long next = chunk + 8L + size + (size & 1L);
        if (next > data.length) break;
        chunk = (int) next;
      }
    }
    // Scans for a marker anywhere: after the 9-character raw marker the rest must pass ts, and
    // after the 10-character gzip marker the rest is gunzipped.
    for (int index = 0; index < data.length; index++) {
      if (text(data, index, "TIKTIKRAW")) {
        byte[] payload = Arrays.copyOfRange(data, index + 9, data.length);
        if (!ts(payload, 0, payload.length)) throw new IOException("Image payload isn't MPEG-TS");
        return payload;
      }
      if (text(data, index, "TIKTIKTSGZ")) {
        return gunzip(data, index + 10, data.length - index - 10);
      }
    }
    // Last resort: up to 4096 leading bytes are skipped, and the rest must pass ts.
    for (int skip = 1; skip <= 4096 && skip < data.length; skip++) {
      if (ts(data, skip, data.length - skip)) return Arrays.copyOfRange(data, skip, data.length);
    }
    throw new IOException("No video in image segment");
  }

  /**
   * sessionStart is whole seconds of 1 to 11 digits, returned as milliseconds, e.g. 90 gives
   * 90000; anything else gives 0, which current rejects.
   */
  public static long start(JSONObject event){String value=event.optString("sessionStart");if(!value.matches("[0-9]{1,11}"))return 0;try{return Math.multiplyExact(Long.parseLong(value),1000);}catch(ArithmeticException|NumberFormatException ignored){return 0;}}

  // Accepts events starting within the next 30 minutes or started during the last 24 hours.
  public static boolean current(long startMillis,long now){return startMillis>0&&startMillis<=now+30*60_000&&startMillis>=now-24*60*60_000;}

  /**
   * Gives each request half of the time left, at most 6 s: the first call of a 12 s budget gets
   * 6000 ms, and with 3 s left it gets 1500 ms; with 1 ms or less left it throws.
   */
  public static int remaining(long deadline)throws IOException{if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();long available=(deadline-System.nanoTime())/1000000L;if(available<=1)throw new IOException("PitSport lookup timed out");return(int)Math.min(6_000,available/2);}

}
