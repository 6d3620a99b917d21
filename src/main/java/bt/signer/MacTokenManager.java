package bt.signer;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Certificates and keys of a PKCS#11 token (smart card, USB token) through SunPKCS11.
 * The PIN is asked for once and kept, so that each signature can run in a fresh
 * session of the token.
 */
public class MacTokenManager {

    private static final String LIBRARY_PROPERTY = "btsigner.pkcs11.library";

    // the usual PKCS#11 libraries of tokens on macOS
    private static final String[] MAC_LIBRARIES = {
            "/usr/local/lib/libaetpkss.dylib",
            "/usr/local/lib/libeTPkcs11.dylib",
            "/Library/OpenSC/lib/opensc-pkcs11.so",
            "/usr/local/lib/opensc-pkcs11.so",
            "/usr/local/lib/libcastle.1.0.0.dylib"
    };

    private static char[] cachedPin;

    // the provider of the last login, to log the token out with
    private static AuthProvider lastProvider;

    private MacTokenManager() {
    }

    /**
     * The first certificate with a private key on the token, or null when the user
     * cancels the PIN dialog or no library, token or key is found.
     */
    public static BTSignatureCertificate getCertificateOnToken() throws Exception {
        try {
            return getCertificateOnTokenInternal();
        } catch (IOException e) {
            throw e; // login failed
        } catch (Exception e) {
            Debug.error("[MAC] No certificate obtained from the token: " + e.getMessage());
            return null;
        }
    }

    public static BTSignatureCertificate getCertificateOnTokenInternal() throws Exception {
        return getCertificateWithFreshSession(null);
    }

    public static BTSignatureCertificate getCertificateWithFreshSession(String thumbprint) throws Exception {
        Provider provider = createProvider();
        // cache the PIN only once the token accepted it, so a mistyped PIN is asked again
        char[] pin = cachedPin != null ? cachedPin : BTCertificateManager.getPasswordFromGui(provider.getName());
        KeyStore keyStore = login(provider, pin);
        cachedPin = pin;
        return findKeyEntry(keyStore, thumbprint);
    }

    /**
     * Forgets the PIN and logs the token out, so that the next session checks the PIN
     * asked for (the login of one session holds for all sessions of the library).
     */
    public static void clearCachedPin() {
        if (cachedPin != null) {
            Arrays.fill(cachedPin, ' ');
        }
        cachedPin = null;
        if (lastProvider != null) {
            try {
                lastProvider.logout();
            } catch (Exception e) {
                Debug.warn("[MAC] Token logout failed: " + e.getMessage());
            }
            lastProvider = null;
        }
    }

    // a new SunPKCS11 instance, i.e. a fresh session of the token, registered for signing
    private static Provider createProvider() {
        String library = System.getProperty(LIBRARY_PROPERTY);
        if (library == null) {
            library = Arrays.stream(MAC_LIBRARIES).filter(path -> new File(path).exists()).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No PKCS#11 library found; set -D" + LIBRARY_PROPERTY));
        }
        Debug.println("[MAC] PKCS#11 library: " + library);
        Provider provider = Security.getProvider("SunPKCS11").configure("--name=BTSignerToken\nlibrary=" + library + "\n");
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        return provider;
    }

    private static KeyStore login(Provider provider, char[] pin) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, pin);
        lastProvider = (AuthProvider) provider;
        return keyStore;
    }

    // the first entry with a private key, or the one of the given SHA-1 thumbprint
    private static BTSignatureCertificate findKeyEntry(KeyStore keyStore, String thumbprint) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            if (keyStore.isKeyEntry(alias) && cert != null && (thumbprint == null
                    || thumbprint.equalsIgnoreCase(BTCertificateManager.getSha1Hash(cert.getEncoded())))) {
                return toSignatureCertificate(keyStore, alias);
            }
        }
        throw new KeyStoreException("No certificate with a private key on the token"
                + (thumbprint != null ? " for thumbprint: " + thumbprint : ""));
    }

    private static BTSignatureCertificate toSignatureCertificate(KeyStore keyStore, String alias) throws Exception {
        Key key = keyStore.getKey(alias, null);
        Certificate[] chain = keyStore.getCertificateChain(alias);
        X509Certificate[] x509Chain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        Debug.println("[MAC] Token certificate: " + x509Chain[0].getSubjectX500Principal());
        return new BTSignatureCertificate(x509Chain[0], (PrivateKey) key, x509Chain);
    }
}
