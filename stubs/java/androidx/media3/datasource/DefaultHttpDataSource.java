/*
 * Stand-in for androidx.media3 (media3-datasource): not served by Maven Central here. Real HTTP over
 * HttpURLConnection, with the factory's default request properties and user agent, the spec's extra
 * headers, redirects (across http/https only when allowed), and
 * HttpDataSource$InvalidResponseCodeException for a status outside 2xx.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource implements DataSource {
    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> defaultRequestProperties;

    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;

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
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            connection = connect(url, dataSpec);
            int code = connection.getResponseCode();
            if (code < 300 || code > 308 || code == 304) break;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) throw new ProtocolException("Redirect without a location");
            URL next = new URL(url, location);
            if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                throw new NoRouteToHostException("Disallowed cross-protocol redirect");
            }
            if (redirects >= 20) throw new NoRouteToHostException("Too many redirects");
            url = next;
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new HttpDataSource$InvalidResponseCodeException(code);
        }
        uri = Uri.parse(url.toString());
        stream = connection.getInputStream();
        return connection.getContentLengthLong();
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
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return length == 0 ? 0 : stream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection.getHeaderFields();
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
