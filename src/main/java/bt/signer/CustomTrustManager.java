/*
 * Installs process-wide TLS trust. configureCustomTrustStore builds one trust manager from the JDK
 * defaults and one from Windows-ROOT, then combines them so that a chain passes when either one
 * accepts it. The result becomes the default for both SSLContext and HttpsURLConnection. It has to
 * run before connections are opened, such as the TSA request of BTEmbedTimeStamp. On any failure,
 * including a platform without that store, nothing is changed.
 */
package bt.signer;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for TLS connections (the ICA TSA): the JDK's default trust store plus the
 * root certificates of the operating system's store "Windows-ROOT".
 */
public class CustomTrustManager {

    private CustomTrustManager() {
    }

    public static void configureCustomTrustStore() {
        try {
            KeyStore rootStore = KeyStore.getInstance("Windows-ROOT");
            // The operating system store is loaded without a stream or password.
            rootStore.load(null, null);
            // A null key store makes the factory use the JDK's default trust store.
            X509TrustManager defaultTrust = trustManagerOf(null);
            X509TrustManager rootTrust = trustManagerOf(rootStore);

            X509TrustManager combined = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // The default store is tried first; only when it rejects the chain is the
                        // root store asked, and then the root store's exception is the one thrown.
                        defaultTrust.checkClientTrusted(chain, authType);
                    } catch (CertificateException e) {
                        rootTrust.checkClientTrusted(chain, authType);
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        defaultTrust.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        rootTrust.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // The union of both issuer lists; a certificate present in both appears twice.
                    return Stream.concat(Arrays.stream(defaultTrust.getAcceptedIssuers()),
                            Arrays.stream(rootTrust.getAcceptedIssuers())).toArray(X509Certificate[]::new);
                }
            };

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { combined }, null);
            SSLContext.setDefault(context);
            // Setting the default SSLContext does not replace a socket factory HttpsURLConnection
            // may already hold, so that factory is set explicitly too.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            Debug.println("Trust store: JDK defaults plus " + rootStore.size() + " Windows-ROOT certificate(s)");
        } catch (Exception e) {
            Debug.error("Windows-ROOT store not used, keeping the default trust store: " + e.getMessage());
        }
    }

    private static X509TrustManager trustManagerOf(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first X509TrustManager the factory offers is used.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
}
