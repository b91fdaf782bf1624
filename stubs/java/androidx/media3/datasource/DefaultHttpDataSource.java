/*
 * Stand-in for androidx.media3 (media3-datasource): not served by Maven Central here. Real HTTP over
 * HttpURLConnection, with the factory's default request properties and user agent, the spec's extra
 * headers and byte range, redirects (across http/https only when allowed), and
 * HttpDataSource$InvalidResponseCodeException for a status outside 2xx.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource implements DataSource {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> defaultRequestProperties;

    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs,
            boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = new HashMap<>(defaultRequestProperties);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        bytesRead = 0;
        URL url = new URL(dataSpec.uri.toString());
        HttpURLConnection made = null;
        for (int redirects = 0; ; redirects++) {
            made = connect(url, dataSpec);
            int code = made.getResponseCode();
            if (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = made.getHeaderField("Location");
                made.disconnect();
                if (location == null) throw new ProtocolException("Redirect without a location");
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                    throw new NoRouteToHostException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to " + next.getProtocol() + ")");
                }
                if (redirects >= MAX_REDIRECTS) throw new NoRouteToHostException("Too many redirects: " + redirects);
                url = next;
                continue;
            }
            if (code < 200 || code > 299) {
                byte[] body = new byte[0];
                InputStream error = made.getErrorStream();
                if (error != null) {
                    try {
                        body = readAll(error);
                    } catch (IOException ignored) {
                    }
                }
                Map<String, List<String>> headers = made.getHeaderFields();
                String message = made.getResponseMessage();
                made.disconnect();
                throw new HttpDataSource$InvalidResponseCodeException(code, message, headers, body);
            }
            break;
        }
        connection = made;
        uri = Uri.parse(url.toString());
        stream = made.getInputStream();
        long contentLength = made.getContentLengthLong();
        bytesToRead = dataSpec.length != -1 ? dataSpec.length : contentLength;
        return bytesToRead;
    }

    private HttpURLConnection connect(URL url, DataSpec dataSpec) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> header : defaultRequestProperties.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        if (dataSpec.position != 0 || dataSpec.length != -1) {
            String range = "bytes=" + dataSpec.position + "-" + (dataSpec.length != -1 ? dataSpec.position + dataSpec.length - 1 : "");
            c.setRequestProperty("Range", range);
        }
        c.connect();
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesToRead != -1) {
            long left = bytesToRead - bytesRead;
            if (left <= 0) return -1;
            length = (int) Math.min(length, left);
        }
        int n = stream.read(buffer, offset, length);
        if (n == -1) return -1;
        bytesRead += n;
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } finally {
            stream = null;
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;
        private final HashMap<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        /** Replaces the default request properties with these. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects,
                    defaultRequestProperties);
        }
    }
}
