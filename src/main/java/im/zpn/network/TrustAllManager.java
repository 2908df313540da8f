package im.zpn.network;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager
{
    final ApiClient client;

    public TrustAllManager(ApiClient apiClient)
    {
        super();
        this.client = apiClient;
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
