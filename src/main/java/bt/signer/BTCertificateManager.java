/*
 * Finds signing certificates and their private keys in the operating system's certificate stores,
 * and describes certificates as JSON. Listing goes through listCertificatesAsJson. It fills a
 * shared list and a set of thumbprints, either from the macOS security tool or from the Windows-MY
 * store, so that each certificate appears once, then converts each one to JSON. Lookup by
 * thumbprint on macOS hands off to MacTokenManager. Elsewhere an empty thumbprint opens a
 * selection UI; otherwise the lookup walks several keystores twice, first taking keys without a
 * PIN and then prompting for one. Thumbprints are always the hex SHA-1 of the DER encoding,
 * compared case-insensitively.
 */
package bt.signer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.pdfbox.util.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

public class BTCertificateManager {

    /**
     * Read first by isCertificateValidForSigning. It starts as true and nothing here reassigns it,
     * so that method accepts every certificate and listings include expired or non-signing ones.
     */
    private static boolean skipValidation = true;

	// Helper method for logging
    private static void log(String message) {
        Debug.println(message);
    }

    /**
     * Logs each certificate's identity, its validity window and the results of the two usage
     * checks, which shows how each certificate would fare in isCertificateValidForSigning once
     * skipValidation is false.
     */
    private static void debugDumpCertificates(List<X509Certificate> certificates) {
        log("Dumping all detected certificates:");
        for (X509Certificate cert : certificates) {
            log("---------------------------------------");
            log("Subject: " + cert.getSubjectX500Principal());
            log("Issuer: " + cert.getIssuerX500Principal());
            log("Not Before: " + cert.getNotBefore());
            log("Not After: " + cert.getNotAfter());
            log("Serial Number: " + cert.getSerialNumber());
            log("Has DigitalSignature Usage: " + hasDigitalSignatureUsage(cert));
            log("Has Signing-related EKU: " + hasSigningRelatedEKU(cert));
            log("---------------------------------------");
        }
    }

    /**
     * Short form used by the listing: subject and issuer as the RFC 2253 strings from getName(), a
     * thumbprint object holding only the SHA-1 hex, and one validityPeriod string made of two
     * ISO-8601 instants joined by " to ".
     */
    public static JSONObject certificateToJson(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();

        // Add Subject and Issuer
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());

        // Add Thumbprint
        json.put("thumbprint", getThumbprintJson(cert));

        // Add Validity Period
        json.put("validityPeriod", cert.getNotBefore().toInstant().toString() + " to " + cert.getNotAfter().toInstant().toString());

        return json;
    }

    /**
     * The signing certificates the machine offers (macOS keychain, elsewhere the
     * "Windows-MY" store), one per thumbprint, as JSON of certificateToJson.
     */
    public static JSONArray listCertificatesAsJson() throws Exception {
        // The list and the set are shared by the loaders. The set records every thumbprint already
        // seen, so a certificate offered by two stores, or twice by one store, is added only once.
        List<X509Certificate> certificates = new ArrayList<>();
        Set<String> uniqueThumbprints = new HashSet<>();
        // An os.name containing "mac" in any case selects the keychain path; every other system is
        // treated as having a Windows-MY store.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            loadCertificatesFromMacKeychain(certificates, uniqueThumbprints);
        } else {
            // The explicit SunMSCAPI provider runs first, then whatever provider the JVM resolves
            // for Windows-MY. Because the thumbprint set is shared, the second call adds only
            // certificates the first did not. A load failure in either call is logged inside
            // loadCertificatesFromProvider and does not stop the other.
            loadCertificatesFromProvider("Windows-MY", "SunMSCAPI", certificates, uniqueThumbprints);
            loadCertificatesFromProvider("Windows-MY", null, certificates, uniqueThumbprints);
        }
        // The dump runs before conversion, so the log shows every accepted certificate even if
        // certificateToJson then throws for one of them.
        debugDumpCertificates(certificates);
        JSONArray result = new JSONArray();
        for (X509Certificate cert : certificates) {
            result.put(certificateToJson(cert));
        }
        return result;
    }

    /**
     * Long form: the serial number in decimal, validity bounds as separate ISO-8601 fields, the
     * public key algorithm with its Base64 X.509 encoding, key usage, extended key usage, the
     * signature algorithm name and the Base64 signature bytes.
     */
    public static JSONObject certificateToJsonLong(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();

        // Add Subject and Issuer
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());

        // Add Serial Number
        json.put("serialNumber", cert.getSerialNumber().toString());

        // Add Validity Period
        JSONObject validity = new JSONObject();
        validity.put("notBefore", cert.getNotBefore().toInstant().toString());
        validity.put("notAfter", cert.getNotAfter().toInstant().toString());
        json.put("validity", validity);

        // Add Public Key Info
        JSONObject publicKey = new JSONObject();
        publicKey.put("algorithm", cert.getPublicKey().getAlgorithm());
        publicKey.put("encoded", Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
        json.put("publicKey", publicKey);

        // Add Key Usage
        json.put("keyUsage", cert.getKeyUsage());

        // Add Extended Key Usage (EKU)
        json.put("extendedKeyUsage", cert.getExtendedKeyUsage());

        // Add Thumbprint (SHA-1 only)
        json.put("thumbprint", getThumbprintJson(cert));

        // Add Signature Algorithm and Signature
        json.put("signatureAlgorithm", cert.getSigAlgName());
        json.put("signature", Base64.getEncoder().encodeToString(cert.getSignature()));

        return json;
    }

    /**
     * Both JSON forms use this, so both emit the thumbprint in the same nested shape, under
     * "sha1".
     */
    private static JSONObject getThumbprintJson(X509Certificate cert) throws Exception {
        JSONObject thumbprint = new JSONObject();
        thumbprint.put("sha1", getSha1Hash(cert.getEncoded()));
        return thumbprint;
    }

    /**
     * Requires all four of: a private key, validity at the current time, the digitalSignature bit
     * and one of the three EKU OIDs. hasPrivateKey is fixed to true, so the key itself is never
     * checked.
     */
    private static boolean isCertificateValidForSigning(X509Certificate cert) {
        if (skipValidation) {
            return true;
        }
        // Private key availability is assumed
        boolean hasPrivateKey = true;

        if (hasPrivateKey && isCurrentlyValid(cert) && hasDigitalSignatureUsage(cert) && hasSigningRelatedEKU(cert)) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 of the key-usage array is the RFC 5280 digitalSignature bit. A null array (extension
     * absent) or an empty one counts as not permitted.
     */
    private static boolean hasDigitalSignatureUsage(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage.length > 0 && keyUsage[0];
    }

    /**
     * Accepts a certificate whose extended key usage lists any one of the three OIDs below. With
     * no EKU extension the list is null and the result is false; a parse failure of the extension
     * is also treated as false.
     */
    private static boolean hasSigningRelatedEKU(X509Certificate cert) {
        try {
            List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
            return extendedKeyUsage != null && (
                    extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3") || // Code Signing
                            extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4") || // Email Protection
                            extendedKeyUsage.contains("1.3.6.1.4.1.311.10.3.12") // Document Signing
            );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * checkValidity compares against the current time and throws for certificates that have
     * expired or are not yet valid; any exception becomes false.
     */
    private static boolean isCurrentlyValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static long getExpirationDate(X509Certificate cert) {
        return cert.getNotAfter().getTime();
    }

    /**
     * Resolves a thumbprint to a certificate, its private key and its chain, throwing if none can
     * be produced.
     */
    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {
        if(System.getProperty("os.name").toLowerCase().contains("mac")) {
            try {
                Debug.println("[MAC] Discovery: getCertificateOnTokenInternal()...");
                // Called only for its effects before the real lookup; its failure or cancellation
                // is logged and ignored, and the fresh-session call below alone decides the
                // result.
                MacTokenManager.getCertificateOnTokenInternal();
            } catch(Exception e) {
                Debug.println("[MAC] Discovery failed or user canceled: " + e.getMessage());
            }

            // Now retrieve the certificate in a fresh session
            Debug.println("[MAC] Fresh session: getCertificateWithFreshSession(" + thumbprint + ")...");
            return MacTokenManager.getCertificateWithFreshSession(thumbprint);
        } else {
            // Windows or other environment logic below
            Debug.println("Attempting to retrieve certificate for thumbprint: " + thumbprint);

            // thumbprint must be non-null here, since isEmpty would throw. An empty value skips
            // every keystore and lets the user pick a certificate instead.
            if (thumbprint.isEmpty()) {
                Debug.println("[DEBUG] Thumbprint is empty. Launching UI for certificate selection.");
                return BTCertificateManagerUI.selectCertificateFromUI();
            }

            // === macOS-specific section ===
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                Debug.println("[INFO] Detected macOS. Using macOS Keychain for certificate retrieval.");
                Debug.println("[DEBUG] Loading macOS Keychain keystore...");
                KeyStore keyStore = KeyStore.getInstance("KeychainStore");
                keyStore.load(null, null);
                Debug.println("[DEBUG] macOS Keychain keystore loaded successfully.");

                Enumeration<String> aliases = keyStore.aliases();
                Debug.println("[DEBUG] Listing all certificate aliases in the keystore...");

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Debug.println("[DEBUG] Found alias: " + alias);

                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    if (certificate == null) {
                        Debug.println("[DEBUG] No certificate found for alias: " + alias);
                        continue;
                    }

                    Debug.println("[DEBUG] Certificate details for alias: " + alias);
                    Debug.println("  Subject: " + certificate.getSubjectX500Principal().getName());
                    Debug.println("  Issuer: " + certificate.getIssuerX500Principal().getName());
                    Debug.println("[DEBUG] Calculating SHA-1 thumbprint for alias: " + alias);
                    String certThumbprint = getSha1Hash(certificate.getEncoded());
                    Debug.println("  Thumbprint: " + certThumbprint);

                    // Compare thumbprints ignoring case
                    if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                        Debug.println("[INFO] Matching certificate found in macOS Keychain for thumbprint: " + thumbprint);
                        Debug.println("[DEBUG] Attempting to retrieve private key for alias: " + alias);

                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                        if (privateKey == null) {
                            Debug.println("[ERROR] Private key not found for alias: " + alias);
                            throw new Exception("Private key not found for the matching certificate alias: " + alias);
                        }

                        Debug.println("[DEBUG] Private key retrieved successfully for alias: " + alias);
                        Debug.println("[DEBUG] Attempting to retrieve certificate chain for alias: " + alias);

                        Certificate[] chain = keyStore.getCertificateChain(alias);
                        if (chain != null) {
                            Debug.println("[DEBUG] Certificate chain retrieved for alias: " + alias);
                            for (int i = 0; i < chain.length; i++) {
                                Debug.println("  Chain Certificate " + (i + 1) + ": " + ((X509Certificate) chain[i]).getSubjectX500Principal().getName());
                            }
                        } else {
                            Debug.println("[DEBUG] No certificate chain found for alias: " + alias);
                        }

                        // Convert chain to X509Certificate[] if available
                        X509Certificate[] certificateChain = (chain != null) ?
                                Arrays.copyOf(chain, chain.length, X509Certificate[].class) :
                                new X509Certificate[]{certificate};

                        Debug.println("[INFO] Returning BTSignatureCertificate for thumbprint: " + thumbprint);
                        return new BTSignatureCertificate(certificate, privateKey, certificateChain);
                    }
                }
            }
            // === End of macOS-specific section ===

            Debug.println("[INFO] Falling back to default providers for certificate retrieval.");

            // Try all providers first without password/PIN
            BTSignatureCertificate cert = tryAllProviders(thumbprint, false);
            if (cert != null) {
                return cert;
            }

            // Reached only when no keystore gave a key without credentials. The second round
            // prompts for a PIN for each matching alias, and a cancelled prompt just leaves that
            // alias without a key.
            Debug.println("Private key not obtained in first round. Trying with password/PIN protection...");

            // Try all providers again with password/PIN protection
            cert = tryAllProviders(thumbprint, true);
            if (cert != null) {
                return cert;
            }

            // Both rounds returned null: no store had this thumbprint with an accessible key and a
            // non-empty chain.
            throw new Exception("Certificate not found or private key inaccessible for thumbprint: " + thumbprint);
        }
    }


    /**
     * Reuses providedCertificate only when its SHA-1 matches thumbprint, ignoring case. A
     * mismatch, a null argument or an error while hashing falls through to the full lookup, which
     * may prompt for a PIN or open the UI.
     */
    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint,
                                                                    BTSignatureCertificate providedCertificate) throws Exception {
        if (providedCertificate != null) {
            try {
                String providedThumbprint = getSha1Hash(providedCertificate.getCertificate().getEncoded());
                if (thumbprint.equalsIgnoreCase(providedThumbprint)) {
                    Debug.println("Using provided certificate for thumbprint: " + thumbprint);
                    return providedCertificate;
                }
            } catch (Exception e) {
                Debug.println("Error validating provided certificate: " + e.getMessage());
            }
        }
        return getCertificateByThumbprint(thumbprint);
    }

    /**
     * Tries four keystores in a fixed order and returns the first hit. Each attempt sits in its
     * own try, so a failure is logged and the next store is tried. A failure can be a store that
     * can't be created or loaded, or a match whose chain is missing, for which
     * tryGetCertificateFromKeystore throws. Null means no store produced a result.
     */
    private static BTSignatureCertificate tryAllProviders(String thumbprint, boolean usePasswordProtection) throws Exception {
        // First attempt: Try SunMSCAPI keystore (Windows default)
        try {
            Debug.println("Trying SunMSCAPI keystore...");
            // Naming the provider makes getInstance throw where SunMSCAPI is not installed, which
            // the catch turns into a move to the PKCS#11 attempt.
            KeyStore sunMSCAPIKeyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            sunMSCAPIKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(sunMSCAPIKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
            Debug.error("Error loading SunMSCAPI keystore: " + e.getMessage());
        }

        // Second attempt: Try PKCS#11 keystore
        try {
            Debug.println("Trying PKCS#11 keystore...");
            // getPKCS11KeyStore returns null on any failure, which the check below relies on
            // before loading.
            KeyStore pkcs11KeyStore = getPKCS11KeyStore();

            if (pkcs11KeyStore != null) {
                pkcs11KeyStore.load(null, null);
                BTSignatureCertificate cert = tryGetCertificateFromKeystore(pkcs11KeyStore, thumbprint, usePasswordProtection);
                if (cert != null) {
                    return cert;
                }
            }
        } catch (Exception e) {
            Debug.error("Error loading PKCS#11 keystore: " + e.getMessage());
        }

        // Third attempt: Try default Windows-MY keystore
        try {
            Debug.println("Trying default Windows-MY keystore...");
            KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
            windowsKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(windowsKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
            Debug.error("Error loading default Windows-MY keystore: " + e.getMessage());
        }

        // Fourth attempt: Add Bouncy Castle provider and try with additional keystore
        try {
            Debug.println("Trying Bouncy Castle keystore...");
            // Security.addProvider returns -1 without adding anything when a provider of the same
            // name is already installed, so repeated rounds do not stack BC providers.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore bcKeyStore = KeyStore.getInstance("PKCS12", "BC");
            bcKeyStore.load(null, null);
            BTSignatureCertificate cert = tryGetCertificateFromKeystore(bcKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
            Debug.error("Error loading Bouncy Castle keystore: " + e.getMessage());
        }

        // No certificate found
        return null;
    }

    private static String createTemporaryConfigFile(String pkcs11LibraryPath) throws Exception {
        String tempFilePath = System.getProperty("java.io.tmpdir") + "pkcs11.cfg";

        try (PrintWriter configWriter = new PrintWriter(new FileWriter(tempFilePath))) {
            configWriter.println("name = SmartCard");
            configWriter.println("library = " + pkcs11LibraryPath);
            configWriter.println("slotListIndex = 0");
        }

        return tempFilePath;
    }

    /**
     * Writes a minimal SunPKCS11 configuration naming the library to a temp file removed at JVM
     * exit, then builds the provider from that file's path and loads the store. Any failure, such
     * as the library or the provider class being unavailable, is logged and yields null.
     */
    public static KeyStore getPKCS11KeyStore() {
        try {
            // Define the configuration for PKCS#11
            String pkcs11LibraryPath = "C:\\Windows\\System32\\eopproxyp11.dll";
            String config = "name = SmartCard\n" +
                    "library = " + pkcs11LibraryPath + "\n";
            File tempConfigFile = File.createTempFile("pkcs11", ".cfg");
            tempConfigFile.deleteOnExit();
            try (FileWriter writer = new FileWriter(tempConfigFile)) {
                writer.write(config);
            }

            // Load the PKCS#11 provider dynamically
            Provider pkcs11Provider = (Provider) Class.forName("sun.security.pkcs11.SunPKCS11")
                    .getConstructor(String.class)
                    .newInstance(tempConfigFile.getAbsolutePath());

            Security.addProvider(pkcs11Provider);
            KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
            keyStore.load(null, null);

            return keyStore;
        } catch (Exception e) {
            Debug.error("Error initializing PKCS#11 keystore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Scans every alias, hashing each X.509 certificate to find the thumbprint. With
     * usePasswordProtection false it tries getKey with a null password only; with true it only
     * prompts, so each round uses exactly one method. A match without a key is logged and the scan
     * continues, which lets a later alias holding the same certificate still succeed.
     */
    private static BTSignatureCertificate tryGetCertificateFromKeystore(KeyStore keyStore, String thumbprint,
                                                                        boolean usePasswordProtection) throws Exception {
        Debug.println("Searching for certificate in keystore...");
        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);

            if (cert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) cert;
                String certThumbprint = getSha1Hash(x509Cert.getEncoded());

                if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                    Debug.println("Matching certificate found for thumbprint: " + thumbprint);

                    PrivateKey privateKey = null;

                    // Attempt to get the key without password/PIN
                    if (!usePasswordProtection) {
                        try {
                            // A null result and an exception both leave privateKey null, and this
                            // alias then ends with the not-available log.
                            privateKey = (PrivateKey) keyStore.getKey(alias, null);
                            if (privateKey != null) {
                                Debug.println("Private key retrieved using getKey() without password/PIN.");
                            } else {
                                Debug.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                            Debug.error("Error retrieving key using getKey(): " + e.getMessage());
                        }
                    }

                    // If no key found, try with password/PIN
                    if (privateKey == null && usePasswordProtection) {
                        try {
                            // getPasswordFromGui throws on cancel. The catch here absorbs that,
                            // leaving the key null, so scanning carries on to the remaining
                            // aliases.
                            char[] password = getPasswordFromGui(alias);
                            privateKey = (PrivateKey) keyStore.getKey(alias, password);
                            if (privateKey != null) {
                                Debug.println("Private key retrieved using getKey() with password/PIN.");
                            } else {
                                Debug.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                            Debug.error("Error retrieving key using getKey() with password/PIN: " + e.getMessage());
                        }
                    }

                    // Check if the private key was found
                    if (privateKey != null) {
                        Certificate[] certChain = keyStore.getCertificateChain(alias);
                        // A key with a missing or empty chain is an error rather than a skip: the
                        // exception leaves this method, and tryAllProviders logs it and moves on
                        // to the next store.
                        if (certChain != null && certChain.length > 0) {
                            Debug.println("Private key and certificate chain found.");
                            X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
                            for (int i = 0; i < certChain.length; i++) {
                                // Each chain element must be X.509. Any other type throws
                                // ClassCastException, which tryAllProviders also catches.
                                x509CertChain[i] = (X509Certificate) certChain[i];
                            }
                            return new BTSignatureCertificate(x509Cert, privateKey, x509CertChain);
                        } else {
                            throw new Exception("Certificate chain not found for thumbprint: " + thumbprint);
                        }
                    } else {
                        Debug.println("Private key not available for alias: " + alias);
                    }
                }
            }
        }

        Debug.println("No matching certificate found in the current keystore.");
        return null;
    }

    /**
     * Adds to the shared list each X.509 certificate of the store whose thumbprint is new and that
     * passes isCertificateValidForSigning. The thumbprint is recorded before the signing check, so
     * a rejected certificate also blocks later copies of itself. For example, aliases A and B
     * holding the same certificate give one entry. A null provider means the JVM picks the
     * provider for keyStoreType; any failure is logged and leaves entries already added in place.
     */
    private static void loadCertificatesFromProvider(String keyStoreType, String provider,
                                                     List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
        try {
            KeyStore keyStore = (provider != null) ? KeyStore.getInstance(keyStoreType, provider) : KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    String thumbprint = getSha1Hash(x509Cert.getEncoded());
                    if (uniqueThumbprints.add(thumbprint) && isCertificateValidForSigning(x509Cert)) {
                        allCertificates.add(x509Cert);
                    }
                }
            }
        } catch (Exception e) {
            Debug.error("Error loading certificates from provider " + keyStoreType + (provider != null ? " with provider " + provider : "") + ": " + e.getMessage());
        }
    }

    /**
     * Runs the macOS security tool, which prints each certificate it finds as PEM, and parses that
     * output as a stream of concatenated certificates. Duplicates and filtering follow the same
     * rules as loadCertificatesFromProvider, with each decision logged.
     */
    private static void loadCertificatesFromMacKeychain(List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
        try {
            Debug.println("[INFO] Starting to load certificates from macOS Keychain.");

            // Execute the 'security find-certificate -a -p' command to retrieve all certificates
            Debug.println("[INFO] Executing 'security find-certificate -a -p' command...");

            ProcessBuilder pb = new ProcessBuilder("security", "find-certificate", "-a", "-p");
            Process process = pb.start();

            // Read the output stream of the process
            InputStream inputStream = process.getInputStream();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // The whole of stdout is read here before waitFor, so the tool is not left blocked on
            // a full pipe. A parse error or a missing tool lands in the catch, and nothing more is
            // added.
            Collection<? extends Certificate> certs = certFactory.generateCertificates(inputStream);
            Debug.println("[INFO] Retrieved certificates. Processing begins.");

            // Iterate over each certificate
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    String thumbprint = getSha1Hash(x509Cert.getEncoded());
                    if (uniqueThumbprints.add(thumbprint)) {
                        if (isCertificateValidForSigning(x509Cert)) {
                            allCertificates.add(x509Cert);
                            Debug.println("[INFO] Valid certificate added with thumbprint: " + thumbprint);
                        } else {
                            Debug.println("[WARN] Certificate with thumbprint " + thumbprint + " is not valid for signing.");
                        }
                    } else {
                        Debug.println("[WARN] Duplicate certificate with thumbprint " + thumbprint + " skipped.");
                    }
                }
            }

            // Wait for the process to complete
            process.waitFor();
            Debug.println("[INFO] Certificate processing completed.");
        } catch (Exception e) {
            Debug.error("[ERROR] Error accessing macOS Keychain: " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    /**
     * Shows a modal OK/Cancel dialog with a masked field and returns what was typed, possibly an
     * empty array. Any choice other than OK, including closing the dialog, throws a
     * RuntimeException that callers treat as no key.
     */
    static char[] getPasswordFromGui(String alias) {
        JPasswordField pf = new JPasswordField();
        Object[] message = {"Enter password or PIN for the private key:", "(alias: " + alias + ")", pf};
        int option = JOptionPane.showConfirmDialog(null, message, "Password Required", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            return pf.getPassword();
        } else {
            throw new RuntimeException("Password input canceled by the user.");
        }
    }

    /**
     * SHA-1 gives 20 bytes, so the result is 40 hex characters. Callers compare it with
     * equalsIgnoreCase, so the letter case it comes in does not affect matching.
     */
    public static String getSha1Hash(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Hex.getString(md.digest(content));
    }

    /**
     * Sets the default locale to Czech and sets the file.encoding property, logging each value; it
     * does nothing else.
     */
    public static void main(String[] args) throws Exception {
        Locale.setDefault(new Locale("cs", "CZ"));
        Debug.println("Locale set to: " + Locale.getDefault());
        System.setProperty("file.encoding", "UTF-8");
        Debug.println("Default Charset: " + System.getProperty("file.encoding"));
    }
}
