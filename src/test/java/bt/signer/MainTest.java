/*
 * Runs Main in-process for the qrdetect task, and as a separate JVM for --list-certs and for bad
 * invocations. A test store is set up once in the shared temp directory before any test. qrdetect
 * builds a JSON config for the given PDFs and encrypts it through TestSupport. It then passes the
 * result as Main's only argument and parses everything Main prints as one JSON array.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void testStore() throws Exception {
        TestSupport.useTestStore(dir);
    }

    private static JSONArray qrdetect(File... pdfs) throws Exception {
        JSONArray documents = new JSONArray();
        for (File pdf : pdfs) {
            documents.put(new JSONObject().put("input", pdf.getPath()));
        }
        JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", new File(dir, "temp").getPath())
                .put("documents", documents);
        // The encrypted config is named after the first PDF, so two calls with the same first file
        // write the same config file.
        String encrypted = TestSupport.encryptedConfig(new File(dir, pdfs[0].getName() + ".enc"), config);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8, the encoding used to decode the captured bytes at the end.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            new Main().executeMain(new String[] { encrypted });
        } finally {
            // Restored in finally so a failing run does not leave System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        // The whole of stdout must be one JSON array; any other printed text makes this parse
        // fail.
        return new JSONArray(printed.toString("UTF-8"));
    }

    @Test
    void qrdetectPrintsTheStampFoundInThePdf() throws Exception {
        File other = TestSupport.stampedPdf(new File(dir, "other.pdf"), "https://example.com");
        // One PDF carries a QR code with a URL, the other one with QRCodeProcessor.KBIMTechStamp.
        File stamped = TestSupport.stampedPdf(new File(dir, "stamped.pdf"), QRCodeProcessor.KBIMTechStamp);
        JSONArray found = qrdetect(other, stamped); // every document is analysed, not just the first
        // Only the stamped document is reported, on page 1, so a QR code with other content yields
        // no entry.
        assertEquals(1, found.length());
        assertEquals(stamped.getPath(), found.getJSONObject(0).getString("DocumentPath"));
        assertEquals(1, found.getJSONObject(0).getInt("Page"));
        JSONObject rect = found.getJSONObject(0).getJSONObject("QRCodeRectangle");
        // The reported rectangle must lie within TestSupport.STAMP, where the stamp was drawn.
        assertTrue(TestSupport.STAMP.contains(rect.getDouble("X"), rect.getDouble("Y"), rect.getDouble("Width"),
                rect.getDouble("Height")), rect.toString());

        // A lone document without the stamp gives an empty array rather than an error.
        assertTrue(qrdetect(other).isEmpty());
    }

    @Test
    void listCertsPrintsTheStoreCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same PKCS#12 file the stub store is read from; its first certificate is the one
        // list-certs must report.
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.windows.my"))) {
            store.load(in, stubs.TestPki.PASSWORD.toCharArray());
        }
        String thumbprint = BTCertificateManager.getSha1Hash(store.getCertificate(store.aliases().nextElement()).getEncoded());

        // runJava returns the exit code at index 0 and the printed output at index 1.
        Object[] run = TestSupport.runJava("bt.signer.Main", "--list-certs");
        assertEquals(0, run[0]);
        JSONArray certs = new JSONArray((String) run[1]);
        assertEquals(1, certs.length());
        // Both sides use getSha1Hash, so the thumbprint strings must match exactly.
        assertEquals(thumbprint, certs.getJSONObject(0).getJSONObject("thumbprint").getString("sha1"));
    }

    @Test
    void unknownTaskAndWrongArgumentCountExitWithOne() throws Exception {
        // A correctly encrypted config whose task is not known.
        String bogus = TestSupport.encryptedConfig(new File(dir, "bogus.enc"), new JSONObject().put("task", "bogus").put("tempdir", dir.getPath()));
        assertEquals(1, TestSupport.runJava("bt.signer.Main", bogus)[0]);
        // No argument at all, then two arguments: both must exit with 1 as well.
        assertEquals(1, TestSupport.runJava("bt.signer.Main")[0]);
        assertEquals(1, TestSupport.runJava("bt.signer.Main", bogus, bogus)[0]);
    }
}
