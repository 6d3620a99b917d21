/*
 * Drives the certificate selection window end to end. Class setup writes a PKCS12 file with a CA
 * and two signers, names it in the stubs.windows.my property and sets an English default locale,
 * which is restored after all tests. Each test runs a blocking call on a pool thread, polls for
 * the showing window by its title, finds components by walking the component tree and clicks them
 * on the event dispatch thread. The signing test runs first by its Order and the cancel test
 * second.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The certificate window (BTCertificateManagerUI) on the Windows-MY stand-in holding two signers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(180)
class WindowsTest {

    /**
     * This is both the window's title and the label of the button that confirms a choice, as
     * click(frame, TITLE) relies on.
     */
    static final String TITLE = "Select Certificate";

    @TempDir
    static File dir;

    /**
     * After the setup loop this holds the last certificate made, which is Eva's, and the first
     * test verifies the signature against it.
     */
    static X509Certificate eva;
    static X509Certificate ca;
    /**
     * Read when the class loads, before twoSigners switches the default, so restoreLocale can put
     * the user's locale back.
     */
    static Locale locale = Locale.getDefault();

    @BeforeAll
    static void twoSigners() throws Exception {
        Locale.setDefault(Locale.ENGLISH); // the window's texts
        // MouseEvent's class initialization takes the AWT lock: here, before any window, it cannot deadlock
        // with the toolkit thread initializing it for a crossing event
        Class.forName(MouseEvent.class.getName());
        TestSupport.useTestStore(dir);
        String caName = "CN=Window Test CA";
        KeyPair caKeys = stubs.TestPki.newKeyPair();
        // Self-signed: subject and issuer share one name, the CA's own private key signs it, and
        // the CA flag is set.
        ca = stubs.TestPki.certificate(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), true, null, null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // Two entries make the choice matter, because signing with Jan's key would fail the verify
        // against eva in the first test.
        for (String name : new String[] { "Jan Tester", "Eva Testerova" }) {
            KeyPair keys = stubs.TestPki.newKeyPair();
            X509Certificate cert = stubs.TestPki.certificate("CN=" + name, keys.getPublic(), caName,
                    caKeys.getPrivate(), false, KeyPurposeId.id_kp_emailProtection, null);
            // Each key is stored with a chain of two certificates, the signer and then the CA,
            // which the first test expects to find inside the signature.
            store.setKeyEntry(name.toLowerCase(), keys.getPrivate(), "changeit".toCharArray(),
                    new X509Certificate[] { cert, ca });
            eva = cert;
        }
        File file = new File(dir, "two-signers.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("stubs.windows.my", file.getPath());
    }

    @AfterAll
    static void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The first showing window that test accepts, waited for up to seconds. */
    static Window window(Predicate<Window> test, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                // getWindows also lists hidden and disposed windows, so the isShowing check keeps
                // a window closed by an earlier call from being matched again.
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No such window within " + seconds + " s");
    }

    static Predicate<Window> titled(String title) {
        // Only Frame and Dialog carry a title, so any other window gives null, which title.equals
        // never accepts.
        return w -> title.equals(w instanceof Frame f ? f.getTitle() : w instanceof Dialog d ? d.getTitle() : null);
    }

    static <T> CompletableFuture<T> async(Callable<T> call) {
        // Runs the call on the common pool so the test thread stays free to find and click the
        // window the call waits on; a checked exception is wrapped and comes back from get as an
        // ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The first component of type under root that test accepts, or null. */
    static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Window window, String button) {
        // Without a button of that text, b is null and the method reference below throws
        // NullPointerException at once on the test thread.
        JButton b = find(window, JButton.class, x -> button.equals(x.getText()));
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    @Order(1)
    void signTaskWithEmptyThumbprintSignsWithTheClickedCertificate() throws Exception {
        File input = TestSupport.stampedPdf(new File(dir, "drawing.pdf"), QRCodeProcessor.KBIMTechStamp);
        File output = new File(dir, "out/drawing.pdf");
        output.getParentFile().mkdirs();
        new File(dir, "temp").mkdirs();
        // As the test's name says, the empty thumbprint is what leaves the signer to be picked in
        // the window that the lines below wait for.
        JSONObject config = new JSONObject().put("task", "sign").put("thumbprint", "").put("tsa", "").put("tsaUser", "")
                .put("tsaPass", "").put("reason", "").put("location", "").put("contact", "").put("image", "")
                .put("toIncludeSignature", true).put("tempdir", new File(dir, "temp").getPath()).put("documents",
                        new JSONArray().put(new JSONObject().put("input", input.getPath()).put("output", output.getPath())));
        CompletableFuture<JSONArray> sign = async(() -> new Main().runFromConfig(config, false, false));
        Window frame = window(titled(TITLE), 30);
        // The row is the first JPanel, in depth-first order, that has a mouse listener and
        // contains a label reading Eva Testerova.
        JPanel panel = find(frame, JPanel.class, p -> p.getMouseListeners().length > 0
                && find(p, JLabel.class, l -> "Eva Testerova".equals(l.getText())) != null);
        // A synthetic single click at (5, 5) goes straight to the panel's listeners; because it
        // and the button click below are both queued with invokeLater, the event dispatch thread
        // runs them in that order, so the row is chosen before the window is confirmed.
        SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false)));
        click(frame, TITLE);
        sign.get(120, TimeUnit.SECONDS);

        byte[] pdf = Files.readAllBytes(output.toPath());
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDSignature signature = doc.getSignatureDictionaries().get(0);
            // The signature is detached: getSignedContent gives the bytes its ByteRange covers and
            // getContents gives the CMS structure, and the two are joined here to check it.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    signature.getContents(pdf));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // Passing with Eva's certificate shows that the clicked row, not Jan's, chose the key.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(eva)));
            // A null selector matches every certificate, so chain holds every certificate embedded
            // in the CMS.
            Collection<X509CertificateHolder> chain = cms.getCertificates().getMatches(null);
            assertEquals(2, chain.size());
            assertTrue(chain.contains(new X509CertificateHolder(ca.getEncoded())), "the chain's CA");
        }
    }

    @Test
    @Order(2)
    void selectWithoutClickAsksForOneAndCancelReturnsNull() throws Exception {
        CompletableFuture<BTSignatureCertificate> select = async(BTCertificateManagerUI::selectCertificateFromUI);
        Window frame = window(titled(TITLE), 30);
        click(frame, TITLE);
        Window message = window(w -> w.getOwner() == frame, 10);
        assertEquals("Please select a certificate.", find(message, JOptionPane.class, p -> true).getMessage());
        // The first button found in the message dismisses it, and the selection window stays open,
        // so Cancel can still be clicked.
        SwingUtilities.invokeLater(() -> find(message, JButton.class, b -> true).doClick());
        click(frame, "Cancel");
        assertNull(select.get(30, TimeUnit.SECONDS));

        // the title bar's close button cancels too, and the program goes on
        CompletableFuture<BTSignatureCertificate> closed = async(BTCertificateManagerUI::selectCertificateFromUI);
        Window closing = window(titled(TITLE), 30);
        SwingUtilities.invokeLater(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
        assertNull(closed.get(30, TimeUnit.SECONDS));
    }
}
