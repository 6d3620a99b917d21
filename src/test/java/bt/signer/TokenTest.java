/*
 * Tests token signing across processes. softHsmToken runs a shell script with the hsm folder,
 * windows-my.p12, a password and the PIN, and stores the KEY=VALUE lines it prints in token. child
 * then starts this class's main in a new JVM, with SOFTHSM2_CONF in its environment and the
 * PKCS#11 library as a system property, and asserts on its exit code and output. In that JVM a
 * daemon thread types PINs from the pins queue into each password dialog while tokenChecks or
 * pinDiagGui runs. The QR test stays in process and compares the signature widget with the
 * rectangle the qrdetect task reports.
 */
package bt.signer;

import static bt.signer.WindowsTest.find;
import static bt.signer.WindowsTest.titled;
import static bt.signer.WindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * MacTokenManager on a SoftHSM2 token (stubs/softhsm-token.sh), PinDiagGUI and TestMain.
 * The token runs in child JVMs (this class's main), as SOFTHSM2_CONF must be in their environment.
 */
@Timeout(300)
class TokenTest {

    /**
     * Handed to the script as the token PIN, and also the data that signs() signs.
     */
    static final String PIN = "1234";

    @TempDir
    static File dir;

    /**
     * Filled in softHsmToken; child reads BTSIGNER_PKCS11_LIBRARY and SOFTHSM2_CONF from it.
     */
    static final Map<String, String> token = new HashMap<>(); // the script's exports

    @BeforeAll
    static void softHsmToken() throws Exception {
        // Must run first: it writes windows-my.p12, the file the script is given.
        TestSupport.useTestStore(dir);
        File out = new File(dir, "hsm.out");
        Process p = new ProcessBuilder("bash", "stubs/softhsm-token.sh", new File(dir, "hsm").getPath(),
                new File(dir, "windows-my.p12").getPath(), "changeit", PIN).redirectOutput(out)
                .redirectError(new File(dir, "hsm.err")).start();
        // Gives the script 60 seconds; on timeout the && skips exitValue, which would throw on a
        // live process. Its stderr is the failure message.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0,
                Files.readString(new File(dir, "hsm.err").toPath()));
        for (String line : Files.readAllLines(out.toPath())) {
            // Strips export and splits at the first = only, so values may contain =; every output
            // line must hold an =, or kv[1] throws.
            String[] kv = line.replace("export ", "").split("=", 2);
            token.put(kv[0], kv[1]);
        }
    }

    /** Output (and the end of the errors) of this class's main run with mode in a child JVM on the token in workDir. */
    static String child(File workDir, String mode) throws Exception {
        // The security properties path is made absolute because the child runs in workDir, where a
        // relative path would resolve differently; its temp folder is the test directory.
        List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + dir,
                "-Djava.security.properties=" + new File("stubs/java.security").getAbsolutePath(),
                "-Dstubs.windows.my=" + new File(dir, "windows-my.p12"),
                "-Dstubs.windows.root=" + new File(dir, "windows-root.p12"),
                "-Dbtsigner.pkcs11.library=" + token.get("BTSIGNER_PKCS11_LIBRARY"), TokenTest.class.getName(), mode);
        // Files are named by mode, so a second run in the same mode overwrites the first run's
        // output.
        File out = new File(dir, mode + ".out"), err = new File(dir, mode + ".err");
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectOutput(out).redirectError(err);
        builder.environment().put("SOFTHSM2_CONF", token.get("SOFTHSM2_CONF"));
        Process p = builder.start();
        // 240 seconds leaves room under the class's 300 second timeout.
        if (!p.waitFor(240, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String log = Files.readString(err.toPath());
        // The log is all of stdout, a marker, then at most the last 3000 characters of stderr.
        log = Files.readString(out.toPath()) + "\n---- errors ----\n" + log.substring(Math.max(0, log.length() - 3000));
        // destroyForcibly does not wait, so a still-living child is reported as -1 and fails with
        // the log.
        assertEquals(0, p.isAlive() ? -1 : p.exitValue(), log);
        return log;
    }

    @Test
    void pinDialogGivesTheTokenKeyAndAWrongPinFails() throws Exception {
        String log = child(dir, "token");
        // The log must start with this line, so nothing else may be printed to stdout before it.
        assertTrue(log.startsWith("token checks passed"), log);
    }

    @Test
    void pinDiagGuiPassesAllTests() throws Exception {
        // The child's working directory is work, so relative paths used in it resolve under work.
        File work = new File(dir, "pindiag");
        new File(work, "testni").mkdirs();
        TestSupport.stampedPdf(new File(work, "testni/Testik.pdf"), QRCodeProcessor.KBIMTechStamp);
        String log = child(work, "pindiag");
        assertTrue(log.contains("✓ SUCCESS: All tests passed! Multi-file signing fix verified!"), log);
        try (PDDocument doc = PDDocument.load(new File(work, "outputs/multi_test_3_Testik.pdf"))) {
            assertEquals(1, doc.getSignatureDictionaries().size());
        }
        // outputs must hold four files; the message gives how they add up.
        assertEquals(4, new File(work, "outputs").list().length, "Test 2 signed one, Test 3 three");

        // again on a signed Testik.pdf, which Main skips: nothing is signed, whatever an earlier run left in outputs
        Files.copy(new File(work, "outputs/multi_test_3_Testik.pdf").toPath(), new File(work, "testni/Testik.pdf").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        log = child(work, "pindiag");
        assertTrue(log.contains("⚠ WARNING: TestMain workflow had issues"), log);
    }

    @Test
    void detectQRAndSignFinalSignsAtTheStamp() throws Exception {
        File input = new File(dir, "in/two-pages.pdf");
        input.getParentFile().mkdirs();
        try (PDDocument doc = PDDocument.load(TestSupport.stampedPdf(input, QRCodeProcessor.KBIMTechStamp))) {
            // A blank A4 page inserted in front moves the stamp to page 2.
            doc.getPages().insertBefore(new PDPage(PDRectangle.A4), doc.getPage(0));
            doc.save(input);
        }
        File temp = new File(dir, "temp");
        temp.mkdirs();
        JSONObject qrdetect = new JSONObject().put("task", "qrdetect").put("tempdir", temp.getPath()).put("documents",
                new JSONArray().put(new JSONObject().put("input", input.getPath())));
        // runFromConfig returns an array; its first entry describes the found QR, with a 1-based
        // page number.
        JSONObject found = new Main().runFromConfig(qrdetect, false, false).getJSONObject(0);
        assertEquals(2, found.getInt("Page"));
        JSONObject qr = found.getJSONObject("QRCodeRectangle");

        // The certificate is taken from the store, as in SignTest; its SHA-1 hash selects it for
        // signing.
        X509Certificate cert = storeCertificate();
        File output = new File(dir, "out/two-pages.pdf");
        output.getParentFile().mkdirs();
        TestMain.detectQRAndSignFinal(input.getPath(), output.getPath(), temp.getPath(),
                BTCertificateManager.getSha1Hash(cert.getEncoded()), "", "", "", "Approval", "Praha", "", "", false, true);

        try (PDDocument doc = PDDocument.load(output)) {
            // Looks on page index 1 for an annotation whose own dictionary has FT Sig, that is, a
            // widget merged with its signature field.
            PDAnnotation widget = doc.getPage(1).getAnnotations().stream()
                    .filter(a -> "Sig".equals(a.getCOSObject().getNameAsString("FT"))).findFirst().orElse(null);
            assertNotNull(widget, "signature widget on page 2");
            PDRectangle r = widget.getRectangle();
            // x, y, width and height must match the detected rectangle within half a point.
            assertArrayEquals(new float[] { qr.getFloat("X"), qr.getFloat("Y"), qr.getFloat("Width"),
                qr.getFloat("Height") }, new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() },
                0.5f);
        }
    }

    static X509Certificate storeCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }

    // ---- the child JVM ----

    static final BlockingQueue<String> pins = new LinkedBlockingQueue<>();
    /**
     * Counts answered dialogs; tokenChecks asserts its totals to learn when a PIN was asked for.
     */
    static final AtomicInteger asked = new AtomicInteger();

    /** Answers each "Password Required" dialog with the next of pins ("" cancels). */
    static void answerPinDialogs() {
        // Loops until an exception; as a daemon it does not keep the JVM alive, and main ends with
        // System.exit anyway.
        Thread answerer = new Thread(() -> {
            try {
                while (true) {
                    JDialog dialog = (JDialog) window(titled("Password Required"), 600);
                    // Waits 5 seconds for a PIN; an empty queue gives null, which is typed as an
                    // empty field and answered with Cancel.
                    String pin = pins.poll(5, TimeUnit.SECONDS);
                    Thread.sleep(1000); // JOptionPane resets its value when the dialog's shown event comes
                    // Counted before answering, so asked includes cancelled and wrong PINs.
                    asked.incrementAndGet();
                    // Swing components are touched only on the event dispatch thread.
                    SwingUtilities.invokeAndWait(() -> {
                        find(dialog, JPasswordField.class, f -> true).setText(pin);
                        // Button texts come from UIManager, so they match what JOptionPane shows
                        // in the current locale.
                        String button = UIManager.getString(pin == null || pin.isEmpty()
                                ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText");
                        find(dialog, JButton.class, b -> button.equals(b.getText())).doClick();
                    });
                    // Waits for the dialog to close so the same dialog is not answered twice.
                    while (dialog.isShowing()) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // Any failure ends the answerer, and later dialogs then stay unanswered.
                e.printStackTrace();
            }
        });
        answerer.setDaemon(true);
        answerer.start();
    }

    /**
     * Signs the PIN bytes with the private key and verifies them with the certificate's public
     * key, proving the pair matches and the key is usable; SHA256withRSA needs an RSA key.
     */
    static void signs(BTSignatureCertificate cert) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(cert.getPrivateKey());
        signature.update(PIN.getBytes());
        byte[] signed = signature.sign();
        signature.initVerify(cert.getCertificate());
        signature.update(PIN.getBytes());
        assertTrue(signature.verify(signed), "the token's key signs");
    }

    /**
     * The order matters: the queue is filled just before each call that prompts. Cancel, wrong PIN
     * and right PIN make three prompts; the later calls reuse the cached PIN.
     */
    static void tokenChecks() throws Exception {
        pins.add("");
        // An empty PIN presses Cancel, and the lookup then returns null.
        assertNull(MacTokenManager.getCertificateOnToken(), "cancelled");
        pins.add("0000");
        assertThrows(IOException.class, MacTokenManager::getCertificateOnToken, "wrong PIN");
        pins.add(PIN);
        BTSignatureCertificate cert = MacTokenManager.getCertificateOnTokenInternal();
        // The token holds the same certificate as the PKCS#12 file given to the script.
        assertEquals(storeCertificate(), cert.getCertificate(), "the PKCS#12's certificate");
        // Leaf plus issuing root.
        assertEquals(2, cert.getCertificateChain().length);
        signs(cert);
        // Lower-cased, so the lookup must accept this case.
        String thumbprint = BTCertificateManager.getSha1Hash(cert.getCertificate().getEncoded()).toLowerCase();
        signs(MacTokenManager.getCertificateWithFreshSession(thumbprint));
        signs(MacTokenManager.getCertificateOnTokenInternal());
        assertEquals(3, asked.get(), "the fresh session and the next discovery take the cached PIN");

        // Drops the cache, so the next lookup prompts again.
        MacTokenManager.clearCachedPin();
        pins.add("0000");
        assertThrows(IOException.class, () -> MacTokenManager.getCertificateWithFreshSession(thumbprint), "wrong PIN");
        pins.add(PIN);
        signs(MacTokenManager.getCertificateWithFreshSession(thumbprint));
        // Prompts four and five: the wrong PIN, then the right one after it.
        assertEquals(5, asked.get(), "asked again after clearCachedPin and after the wrong PIN");
        System.out.println("token checks passed");
    }

    static void pinDiagGui() throws Exception {
        // One PIN for the single prompt expected.
        pins.add(PIN);
        PinDiagGUI.main(new String[0]);
        // Waits for a result dialog with any of these titles; frames are mapped to null and never
        // match.
        window(w -> Arrays.asList("Success", "Partial Success", "Error", "Result")
                .contains(w instanceof JDialog d ? d.getTitle() : null), 200);
        JTextArea log = find(window(titled("BTSigner PIN Diagnostic"), 1), JTextArea.class, a -> true);
        // The log is read on the event dispatch thread and printed to stdout, where child collects
        // it.
        SwingUtilities.invokeAndWait(() -> System.out.println(log.getText()));
    }

    public static void main(String[] args) {
        try {
            Class.forName(java.awt.event.MouseEvent.class.getName()); // as in WindowsTest, before any window
            answerPinDialogs();
            if ("pindiag".equals(args[0])) {
                pinDiagGui();
            } else {
                tokenChecks();
            }
            // An explicit exit, since Swing threads would otherwise keep the JVM running; 0 and 1
            // are the codes child checks.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
