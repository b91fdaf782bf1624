/*
 * Lets a caller learn which issuer signed a server's leaf certificate. The constructor's array is
 * written during checkServerTrusted, which always throws, so the issuer can be read from that
 * array after the check fails.
 */
package app.dalnevia.sports;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Records the issuer of the server's leaf certificate, then rejects every chain. */
public final class IssuerProbeTrustManager implements X509TrustManager {
    public final String[] seen;

    public IssuerProbeTrustManager(String[] seen) {
        this.seen = seen;
    }

    @Override public final void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException { throw new CertificateException(); }

    @Override public final void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Only slot 0 is written, so the array needs at least one element. An empty chain leaves
        // the array unchanged, and the name is in RFC 2253 form.
        if (chain.length > 0) seen[0] = chain[0].getIssuerX500Principal().getName();
        throw new CertificateException("only looking");
    }

    @Override public final X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
