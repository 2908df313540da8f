/*
 * Wraps the platform's default X509 trust manager and passes every check to it; sendRequest
 * installs it in the TLS context.
 */
package im.zpn.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager
{
    final ApiClient client;
    // The platform's own trust manager: certificates are checked against the device's trusted roots.
    final X509TrustManager platform;

    public TrustAllManager(ApiClient apiClient) throws GeneralSecurityException
    {
        super();
        this.client = apiClient;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust store. The first
        // manager returned is cast to X509TrustManager, and any other type would throw
        // ClassCastException.
        factory.init((KeyStore) null);
        this.platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        platform.checkClientTrusted(chain, authType);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A chain the platform rejects raises CertificateException, which fails the handshake.
        platform.checkServerTrusted(chain, authType);
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
        return platform.getAcceptedIssuers();
    }
}
