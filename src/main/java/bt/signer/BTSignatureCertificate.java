/*
 * Bundles a signing certificate, its private key and its chain as three final references, passed
 * from the certificate source to BTCreateVisibleSignatureWindowsStore.
 */
package bt.signer;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A signing certificate with its private key and certificate chain.
 */
public class BTSignatureCertificate {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    /**
     * May be null or empty; sign then embeds only the certificate.
     */
    private final X509Certificate[] certificateChain;

    public BTSignatureCertificate(X509Certificate certificate, PrivateKey privateKey, X509Certificate[] certificateChain) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
