/*
 * Exercises the sign task and its helpers against local servers. standIns writes the test PKI,
 * takes the signer certificate from the Windows-MY key store and starts a TSA stub on a free port;
 * signConfig then builds the JSON job Main reads, aimed at that port. One test runs Main in a
 * child JVM on an encrypted config and inspects the output's PDF/A metadata, DSS, CMS signature,
 * timestamp and widget. The others call runFromConfig in process for failures, check
 * CustomTrustManager against a local HTTPS server, and remove images by identifier and by
 * rectangle.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class SignTest {

    @TempDir
    static File dir;

    /**
     * Started once in standIns and stopped in stopTsa; its port is read back wherever a config is
     * built.
     */
    static HttpServer tsa;
    static X509Certificate signer;

    @BeforeAll
    static void standIns() throws Exception {
        // Must come first: the Windows-MY lookup below works only after the test store has been
        // set up and the provider registered.
        TestSupport.useTestStore(dir);
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        // The first alias is taken as the signer, so the test store is expected to hold the
        // signing certificate first.
        signer = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        // Port 0 lets the system pick a free port; signConfig reads the real one from getAddress,
        // and the stub takes the user and password given here.
        tsa = stubs.TsaServer.start(0, "tsauser", "secret");
        // The error test relies on in and out being distinct folders.
        new File(dir, "in").mkdirs();
        new File(dir, "out").mkdirs();
    }

    @AfterAll
    static void stopTsa() {
        tsa.stop(0);
    }

    /**
     * One document on page 1 with the signature box at (414, 94.5), 91.5 points square, so its
     * upper right corner is (505.5, 186). Only thumbprint and tsaPass vary, and the tempdir path
     * is created by callers, not here.
     */
    static JSONObject signConfig(File input, File output, String thumbprint, String tsaPass) throws Exception {
        JSONObject doc = new JSONObject().put("input", input.getPath()).put("output", output.getPath()).put("page", 1)
                .put("rect", new JSONObject().put("x", 414).put("y", 94.5).put("width", 91.5).put("height", 91.5));
        return new JSONObject().put("task", "sign").put("thumbprint", thumbprint)
                .put("tsa", "http://127.0.0.1:" + tsa.getAddress().getPort() + "/").put("tsaUser", "tsauser")
                .put("tsaPass", tsaPass).put("reason", "Approval").put("location", "Praha").put("contact", "jan@example.com")
                .put("image", "").put("toIncludeSignature", true).put("tempdir", new File(dir, "temp").getPath())
                .put("documents", new JSONArray().put(doc));
    }

    /**
     * Hashes the DER encoding of the signer certificate; the result is the key the config uses to
     * select it.
     */
    static String thumbprint() throws Exception {
        return BTCertificateManager.getSha1Hash(signer.getEncoded());
    }

    /**
     * Counts every Do operator in the page's own content stream, forms as well as images, as a
     * measure of how many XObjects are drawn.
     */
    private static long imageDrawings(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        return parser.getTokens().stream().filter(t -> t instanceof Operator && "Do".equals(((Operator) t).getName())).count();
    }

    @Test
    void signTaskWritesATimestampedPdfaWithValidationData() throws Exception {
        File input = TestSupport.stampedPdf(new File(dir, "in/drawing.pdf"), QRCodeProcessor.KBIMTechStamp);
        File output = new File(dir, "out/drawing.pdf");
        new File(dir, "temp").mkdirs();
        // The config is written encrypted and only its path goes to the child JVM.
        String config = TestSupport.encryptedConfig(new File(dir, "sign.enc"), signConfig(input, output, thumbprint(), "secret"));
        // Element 0 of runJava's result is the child's exit code.
        assertEquals(0, TestSupport.runJava("bt.signer.Main", config)[0]);

        // The raw bytes are kept because getSignedContent and getContents cut the signed ranges
        // and the signature out of the original file.
        byte[] pdf = Files.readAllBytes(output.toPath());
        try (PDDocument doc = PDDocument.load(pdf)) {
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), "UTF-8");
            // A loose check: the XMP must name pdfaid:part and contain a 3 somewhere.
            assertTrue(xmp.contains("pdfaid:part") && xmp.contains("3"), xmp);
            assertFalse(doc.getDocumentCatalog().getOutputIntents().isEmpty());
            assertNotNull(doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS")));

            List<PDSignature> signatures = doc.getSignatureDictionaries();
            assertEquals(1, signatures.size());
            PDSignature signature = signatures.get(0);
            // The CMS is detached, so the signed content is supplied from the byte ranges of the
            // file.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                    signature.getContents(pdf));
            SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
            // The signer is verified with the certificate from the store, tying the signature to
            // the thumbprint in the config.
            assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));

            // The timestamp is the first value of the signatureTimeStampToken unsigned attribute,
            // re-parsed as CMS.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(signerInfo.getUnsignedAttributes()
                    .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)
                    .toASN1Primitive().getEncoded()));
            // The TSA certificate is picked from the token's own certificates by the token's
            // signer identifier.
            X509CertificateHolder tsaCert = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID())
                    .iterator().next();
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
            // The timestamp must cover the signature value itself, hashed with SHA-256, not the
            // document.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signerInfo.getSignature()),
                    token.getTimeStampInfo().getMessageImprintDigest());

            // The stamp image that stampedPdf draws on page 1 is no longer drawn there.
            assertEquals(0, imageDrawings(doc.getPage(0)));
            PDField field = doc.getDocumentCatalog().getAcroForm().getField("SignatureField1");
            PDRectangle widget = field.getWidgets().get(0).getRectangle();
            // The widget matches the config rectangle: 414 + 91.5 = 505.5 and 94.5 + 91.5 = 186,
            // within 0.01.
            assertArrayEquals(new float[] { 414, 94.5f, 505.5f, 186 },
                    new float[] { widget.getLowerLeftX(), widget.getLowerLeftY(), widget.getUpperRightX(), widget.getUpperRightY() },
                    0.01f);
        }
    }

    @Test
    void signTaskErrorPaths() throws Exception {
        File input = TestSupport.stampedPdf(new File(dir, "in/errors.pdf"), QRCodeProcessor.KBIMTechStamp);
        File output = new File(dir, "out/errors.pdf");
        new File(dir, "temp").mkdirs();

        // the certificate is unknown
        assertThrows(Exception.class, () -> new Main().runFromConfig(signConfig(input, output, "00", "secret"), true, true));
        // the TSA refuses the password
        assertThrows(java.io.IOException.class,
                () -> new Main().runFromConfig(signConfig(input, output, thumbprint(), "wrong"), true, true));
        // the output folder is the input folder
        File beside = new File(dir, "in/errors_signed.pdf");
        // With the output in the input's folder the run returns without throwing, and no file is
        // written.
        new Main().runFromConfig(signConfig(input, beside, thumbprint(), "secret"), false, true);
        assertFalse(beside.exists());
        // Passing the folder itself as output must also leave the input unsigned.
        new Main().runFromConfig(signConfig(input, input.getParentFile(), thumbprint(), "secret"), false, true);
        assertFalse(BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(input), "the input is not overwritten");
        // the input is signed already
        new Main().runFromConfig(signConfig(input, output, thumbprint(), "secret"), false, true);
        assertTrue(output.exists());
        File again = new File(dir, "signed-again.pdf");
        // A signed input is skipped, so no second file appears.
        new Main().runFromConfig(signConfig(output, again, thumbprint(), "secret"), false, true);
        assertFalse(again.exists());
    }

    @Test
    void customTrustStoreAddsTheWindowsRootCertificates() throws Exception {
        // A self-signed root, plus a localhost server certificate issued by it with the serverAuth
        // purpose; the server store holds key, leaf and root, and the trust store holds the root
        // only.
        KeyPair caKeys = stubs.TestPki.newKeyPair();
        X509Certificate ca = stubs.TestPki.certificate("CN=Local Root", caKeys.getPublic(), "CN=Local Root",
                caKeys.getPrivate(), true, null, null);
        KeyPair serverKeys = stubs.TestPki.newKeyPair();
        X509Certificate server = stubs.TestPki.certificate("CN=localhost", serverKeys.getPublic(), "CN=Local Root",
                caKeys.getPrivate(), false, KeyPurposeId.id_kp_serverAuth, "localhost");
        File serverStore = new File(dir, "tls.p12");
        stubs.TestPki.writeKeyStore(serverStore, "tls", serverKeys.getPrivate(), server, ca);
        File rootStore = new File(dir, "tls-root.p12");
        stubs.TestPki.writeTrustStore(rootStore, ca);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(serverStore)) {
            keys.load(in, stubs.TestPki.PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, stubs.TestPki.PASSWORD.toCharArray());
        // Null trust managers are enough here: the server does not check client certificates.
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        // Answers every path with 200 and a two-byte body, whose length matches the header.
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        https.start();
        // Saved so that the finally block restores the value useTestStore set for the other tests.
        String root = System.getProperty("stubs.windows.root");
        System.setProperty("stubs.windows.root", rootStore.getPath());
        try {
            URL url = new URL("https://localhost:" + https.getAddress().getPort() + "/");
            // The JVM's default trust does not include Local Root, so the handshake fails first.
            assertThrows(javax.net.ssl.SSLException.class, () -> url.openStream().close());
            // After this call the test expects the root from the store named by stubs.windows.root
            // to be trusted, so the same URL answers 200.
            CustomTrustManager.configureCustomTrustStore();
            assertEquals(200, ((HttpsURLConnection) url.openConnection()).getResponseCode());
        } finally {
            System.setProperty("stubs.windows.root", root);
            https.stop(0);
        }
    }

    @Test
    void removeImageByIdentifierAndByRect() throws Exception {
        // The stamp sits at (400, 80), 120 points square, as TestSupport.STAMP says.
        File stamped = TestSupport.stampedPdf(new File(dir, "images.pdf"), QRCodeProcessor.KBIMTechStamp);
        // a page-wide scan drawn over the stamp: it holds the stamp's centre, but is far larger
        try (PDDocument doc = PDDocument.load(stamped)) {
            // Appends after the stamp, uncompressed; the 60 by 80 grey image is stretched over the
            // whole 595 by 842 page.
            try (PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0), PDPageContentStream.AppendMode.APPEND, false)) {
                cs.drawImage(LosslessFactory.createFromImage(doc, new java.awt.image.BufferedImage(60, 80,
                        java.awt.image.BufferedImage.TYPE_BYTE_GRAY)), 0, 0, 595, 842);
            }
            doc.save(stamped);
        }
        // The rectangle lies inside the stamp, and its centre at (459.75, 140.25) is also covered
        // by the scan.
        java.awt.geom.Rectangle2D.Float rect = new java.awt.geom.Rectangle2D.Float(414, 94.5f, 91.5f, 91.5f);

        File byRect = new File(dir, "by-rect.pdf");
        // An empty identifier selects by the rectangle alone.
        RemoveImagesFromPDF.removeImageById(stamped, byRect, 1, "", rect);
        File byId = new File(dir, "by-id.pdf");
        // The identifier names the 60 by 80, 8-bit image counted second on page 1, which is the
        // scan.
        RemoveImagesFromPDF.removeImageById(stamped, byId, 1, "Page1_Size(60x80)_BitsPerComponent(8)_ImageCounter(2)", rect);
        try (PDDocument rectDoc = PDDocument.load(byRect); PDDocument idDoc = PDDocument.load(byId)) {
            // Each result keeps exactly one of the two drawings.
            assertEquals(1, imageDrawings(rectDoc.getPage(0)));
            assertEquals(1, imageDrawings(idDoc.getPage(0)));
            // by rect the stamp went, by identifier the scan
            assertEquals(1, new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()))
                    .getImages(byId.getPath(), dir.toPath()).size());
            assertTrue(new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()))
                    .getImages(byRect.getPath(), dir.toPath()).isEmpty());
        }
    }
}
