/*
 * Makes RSA-2048 key pairs and X.509 v3 certificates signed with SHA256withRSA, valid from one day
 * before to 365 days after creation, and saves them in PKCS12 files locked with PASSWORD. The main
 * method chains one signer to a fresh self-signed root.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for a certification authority: makes the test certificates that the
 * Windows certificate store stand-in, the TSA stand-in and the SoftHSM2 token hold.
 * Run as a program it writes, into the given folder, windows-my.p12 (a signer's key
 * with its chain) and windows-root.p12 (the CA as a trusted root), password "changeit".
 */
public final class TestPki {

    public static final String PASSWORD = "changeit";

    private TestPki() {
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for subject/key, signed by issuer/issuerKey (self-signed when
     * they are the subject's own); purpose and dnsName may be null.
     */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
            boolean ca, KeyPurposeId purpose, String dnsName) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now).multiply(BigInteger.valueOf(1000)).add(BigInteger.valueOf((long) (Math.random() * 1000))),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        if (purpose != null) {
            builder.addExtension(Extension.extendedKeyUsage, purpose == KeyPurposeId.id_kp_timeStamping,
                    new ExtendedKeyUsage(purpose));
        }
        if (dnsName != null) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    public static void writeKeyStore(File file, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, key, PASSWORD.toCharArray(), chain);
        save(store, file);
    }

    public static void writeTrustStore(File file, X509Certificate... certificates) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (X509Certificate certificate : certificates) {
            store.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
        }
        save(store, file);
    }

    private static void save(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();
        KeyPair caKeys = newKeyPair();
        String caName = "CN=BTSigner Test CA,O=BTSigner Test,C=CZ";
        X509Certificate ca = certificate(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), true, null, null);
        KeyPair signerKeys = newKeyPair();
        X509Certificate signer = certificate("CN=Jan Tester,O=BTSigner Test,C=CZ", signerKeys.getPublic(), caName,
                caKeys.getPrivate(), false, KeyPurposeId.id_kp_emailProtection, null);
        writeKeyStore(new File(dir, "windows-my.p12"), "jan tester", signerKeys.getPrivate(), signer, ca);
        writeTrustStore(new File(dir, "windows-root.p12"), ca);
        System.out.println("Wrote " + new File(dir, "windows-my.p12") + " and " + new File(dir, "windows-root.p12"));
    }
}
