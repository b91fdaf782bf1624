package app.dalnevia.sports;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// Per-thread capture of HTTP round trips: host, phase, status, elapsed time,
// outcome, exception class names and retry/redirect/failure counts, plus a
// one-off plain-text probe of a host whose TLS handshake got a non-TLS answer.
public abstract class HttpDiagnostics {
    public static final ThreadLocal<Capture> CURRENT = new ThreadLocal<>();
    // Hosts seen by the plain-text probe; only the first 32 are ever probed.
    public static final java.util.Set<String> probed =
        java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    // A request capture for the current thread. Opening one stacks it over any
    // enclosing capture; closing it restores that one.
    public static final class Capture implements AutoCloseable {
        public final String id = java.util.UUID.randomUUID().toString();
        public final long at = System.currentTimeMillis();
        public final java.util.ArrayList<java.util.Map<String, Object>> attempts =
            new java.util.ArrayList<>();
        public int requests, failures, retries, gatewayRetries, redirects;
        public long bytes;
        /**
         * Field initializers run before the constructor body, so this reads the enclosing capture
         * before the constructor replaces it in CURRENT.
         */
        public final Capture previous = CURRENT.get();

        public Capture() {
            CURRENT.set(this);
        }

        @Override
        public final void close() {
            // Only unwind our own frame — a mis-paired close must never clobber
            // another capture installed above it.
            if (CURRENT.get() != this) return;
            // Back to the enclosing capture when there was one, else clear the
            // thread-local.
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    public static String host(String url) {
        try {
            String host = new java.net.URI(url).getHost();
            // A missing host, or one over 253 characters, becomes "unknown". Locale.ROOT keeps the
            // lowercasing independent of the default locale.
            return host != null && host.length() <= 253 ? host.toLowerCase(Locale.ROOT) : "unknown";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    // Records one HTTP round trip into the current thread's open capture.
    public static void record(String url, String phase, int status, long startNanos, java.io.IOException error, String outcome) {
        Capture capture = CURRENT.get();
        if (capture == null) return; // no open capture on this thread
        java.util.Map<String, Object> attempt = new java.util.LinkedHashMap<>();
        attempt.put("at", System.currentTimeMillis());
        attempt.put("host", host(url));
        attempt.put("phase", phase);
        // Negative statuses and elapsed times are stored as 0. Elapsed time truncates, so
        // 2,500,000 ns gives 2 ms.
        attempt.put("httpStatus", Math.max(0, status));
        attempt.put("ms", Math.max(0, (System.nanoTime() - startNanos) / 1_000_000L));
        attempt.put("outcome", outcome);
        // Copy exception class names only.
        if (error != null) {
            java.util.ArrayList<String> causes = new java.util.ArrayList<>();
            Throwable cause = error;
            // At most six causes are kept, and a self-referencing cause ends the walk.
            for (int depth = 0; cause != null && depth < 6; depth++) {
                String name = cause.getClass().getSimpleName();
                // A name outside 1 to 80 identifier characters is stored as "Throwable". An
                // anonymous class's empty simple name is one such case.
                causes.add(name.matches("[A-Za-z0-9_$]{1,80}") ? name : "Throwable");
                if (cause.getCause() == cause) break;
                cause = cause.getCause();
            }
            attempt.put("causeClasses", causes);
        }
        // A TLS handshake that failed because the peer did not answer in TLS:
        // probe the host once with a plain HEAD request on port 443 and record
        // its address, whether that address is local, the status line and the
        // Server and Location (host only) headers, or the probe's exception class.
        int depth = 0;
        // Only the first matching SSLException within six levels counts, and the loop stops there
        // whether or not a probe runs.
        for (Throwable ssl = error; ssl != null && depth < 6; ssl = ssl.getCause(), depth++) {
            if (ssl instanceof javax.net.ssl.SSLException) {
                String msg = ssl.getMessage();
                if (msg != null && msg.contains("parse TLS packet header")) {
                    String targetHost = host(url);
                    java.util.Map<String, Object> notTls = null;
                    if (targetHost != null && !"unknown".equals(targetHost)
                            && probed.add(targetHost) && probed.size() <= 32) {
                        notTls = new java.util.LinkedHashMap<>();
                        try (java.net.Socket correlation = new java.net.Socket()) {
                            java.net.InetAddress peer = java.net.InetAddress.getByName(targetHost);
                            notTls.put("address", peer.getHostAddress());
                            boolean localOnly = peer.isSiteLocalAddress() || peer.isLoopbackAddress()
                                || peer.isLinkLocalAddress() || peer.isAnyLocalAddress();
                            notTls.put("private", localOnly);
                            // Connect and read each time out after 4 seconds. A timeout leaves
                            // probeError beside any address fields already recorded.
                            correlation.connect(new java.net.InetSocketAddress(peer, 443), 4000);
                            correlation.setSoTimeout(4000);
                            correlation.getOutputStream().write(("HEAD / HTTP/1.0\r\nHost: " + targetHost
                                + "\r\nUser-Agent: Mozilla/5.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            byte[] buffer = new byte[1024];
                            int read = 0;
                            // Reads at most 1024 bytes and stops at end of stream, so headers
                            // beyond that are never seen.
                            while (read < buffer.length) {
                                int got = correlation.getInputStream().read(buffer, read, buffer.length - read);
                                if (got <= 0) break;
                                read += got;
                            }
                            String[] lines = new String(buffer, 0, read, StandardCharsets.ISO_8859_1).split("\r?\n");
                            if (lines.length > 0) {
                                // Non-printable characters become "?". The status line is cut to
                                // 60 characters and Server to 40.
                                String statusLine = lines[0].replaceAll("[^\\x20-\\x7E]", "?");
                                notTls.put("status", statusLine.length() > 60 ? statusLine.substring(0, 60) : statusLine);
                            }
                            for (String line : lines) {
                                String lower = line.toLowerCase(Locale.ROOT);
                                // Only the host of the Location target is kept, so a relative
                                // target gives "unknown".
                                if (lower.startsWith("location:")) notTls.put("location", host(line.substring("location:".length()).trim()));
                                else if (lower.startsWith("server:")) {
                                    String server = line.substring("server:".length()).trim().replaceAll("[^\\x20-\\x7E]", "?");
                                    notTls.put("server", server.length() > 40 ? server.substring(0, 40) : server);
                                }
                            }
                        } catch (Exception probeFailure) {
                            notTls.put("probeError", probeFailure.getClass().getSimpleName());
                        }
                    }
                    if (notTls != null) attempt.put("notTls", notTls);
                    break;
                }
            }
            if (ssl.getCause() == ssl) break;
        }
        capture.requests++;
        if (error != null) capture.failures++;
        if ("retrying".equals(outcome)) {
            // Retries after 502, 503 or 504 are counted apart from other retries.
            if (status == HttpURLConnection.HTTP_BAD_GATEWAY
                || status == HttpURLConnection.HTTP_UNAVAILABLE
                || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                capture.gatewayRetries++;
            } else {
                capture.retries++;
            }
        }
        if ("redirect".equals(outcome)) capture.redirects++;
        // Keep only the last 8 attempts so a long chain can't bloat the capture.
        java.util.ArrayList<java.util.Map<String, Object>> attempts = capture.attempts;
        if (attempts.size() == 8) attempts.remove(0);
        attempts.add(attempt);
    }
}
