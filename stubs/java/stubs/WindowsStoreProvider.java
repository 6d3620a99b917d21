/*
 * Serves Windows-MY and Windows-ROOT key stores read-only from PKCS#12 files named by system
 * properties, instead of the Windows certificate store.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows certificate store (SunMSCAPI): a JCA provider serving the
 * key store types "Windows-MY" and "Windows-ROOT" from PKCS#12 files named by the
 * system properties stubs.windows.my and stubs.windows.root (password:
 * stubs.windows.password, default "changeit"). Registered through
 * stubs/java.security (-Djava.security.properties=stubs/java.security).
 */
public final class WindowsStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsStoreProvider() {
        super("WindowsStoreStandIn", "1.0", "Windows-MY and Windows-ROOT from PKCS#12 files");
        for (String type : new String[] { "Windows-MY", "Windows-ROOT" }) {
            putService(new Service(this, "KeyStore", type, StoreSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new StoreSpi("stubs.windows." + type.substring("Windows-".length()).toLowerCase());
                }
            });
        }
    }

    /** The store: the PKCS#12 file's entries, keys given out without a password as the Windows store does. */
    static final class StoreSpi extends KeyStoreSpi {

        private final String fileProperty;
        private final char[] password = System.getProperty("stubs.windows.password", "changeit").toCharArray();
        private KeyStore store;

        StoreSpi(String fileProperty) {
            this.fileProperty = fileProperty;
        }

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException {
            String file = System.getProperty(fileProperty);
            if (file == null) {
                throw new IOException("System property " + fileProperty + " names no PKCS#12 file");
            }
            try (InputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (Exception e) {
                throw new IOException("Cannot load " + file + ": " + e.getMessage(), e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] keyPassword) {
            try {
                // SunMSCAPI ignores the key password. This stub uses it when it is non-null, so a
                // password that does not match the file's password gives null here.
                return store.getKey(alias, keyPassword != null ? keyPassword : password);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] keyPassword, Certificate[] chain) {
            // The real Windows-MY store accepts added and deleted entries; every write here throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] ignored) {
            throw new UnsupportedOperationException("read-only stand-in");
        }

        private interface StoreCall<T> {
            T get() throws Exception;
        }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
