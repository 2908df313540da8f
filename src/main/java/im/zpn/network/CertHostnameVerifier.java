/*
 * Accepts an HTTPS session by comparing certificate public keys rather than the host name;
 * sendRequest installs it as the process-wide default verifier.
 */
package im.zpn.network;

import org.apache.commons.codec.binary.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

final class CertHostnameVerifier implements HostnameVerifier
{
    final ApiClient client;

    CertHostnameVerifier(ApiClient apiClient)
    {
        super();
        this.client = apiClient;
    }

    /**
     * The dn argument is never read; the result depends only on the certificate chain. Any
     * exception, such as an unverified peer, is printed and leaves the result false.
     */
    public final boolean verify(String dn, SSLSession session)
    {
        boolean verified = false;

        try
        {
            X509Certificate certs[] = session.getPeerCertificateChain();

            // accept the session when one certificate in the chain carries a pinned public key
            for (int i = 0; i < certs.length; i++)
            {
                byte publicKeyBytes[] = certs[i].getPublicKey().getEncoded();
                // Base64 of the key's encoded form, compared with fixed strings; the first match
                // ends the loop.
                String publicKey = Base64.encodeBase64String(publicKeyBytes);

                if (publicKey.equals("") || publicKey.equals(""))
                {
                    verified = true;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        return verified;
    }
}
