package bt.signer;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * What the tests share: stamped PDFs, the test PKI in the Windows store stand-in,
 * and runs of a main class in a child JVM. Its main writes a stamped sample PDF.
 */
final class TestSupport {

    /** Where the stamp image is drawn on page 1. */
    static final Rectangle2D.Float STAMP = new Rectangle2D.Float(400, 80, 120, 120);

    private TestSupport() {
    }

    /** A one-page PDF with text and, at STAMP, an image of a QR code saying qrText. */
    static File stampedPdf(File file, String qrText) throws Exception {
        // A 240x240 pixel bitmap drawn into the 120x120 point STAMP gives two pixels per point.
        BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // setRGB on a grey image converts the colour, so the modules come out as pure
                // black and white grey levels.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        try (PDDocument doc = new PDDocument()) {
            // A4 is 595x842 points. The text at y 750 stays clear of STAMP, which ends at y 200.
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDImageXObject qr = LosslessFactory.createFromImage(doc, image);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 14);
                cs.newLineAtOffset(72, 750);
                cs.showText("Drawing sheet for signing");
                cs.endText();
                cs.drawImage(qr, STAMP.x, STAMP.y, STAMP.width, STAMP.height);
            }
            doc.save(file);
        }
        return file;
    }

    /** Writes the test PKI into dir and points the Windows store stand-in of this JVM at it. */
    static void useTestStore(File dir) throws Exception {
        // TestPki.main writes windows-my.p12 and windows-root.p12 into dir. The properties are
        // reset on every call, so the last caller's dir wins in this JVM.
        stubs.TestPki.main(new String[] { dir.getPath() });
        System.setProperty("stubs.windows.my", new File(dir, "windows-my.p12").getPath());
        System.setProperty("stubs.windows.root", new File(dir, "windows-root.p12").getPath());
        // The provider is added only once per JVM, since several test classes call this.
        if (java.security.Security.getProvider("WindowsStoreStandIn") == null) {
            java.security.Security.addProvider(new stubs.WindowsStoreProvider());
        }
    }

    /** Writes config encrypted for file, as the host application does, and returns its path. */
    static String encryptedConfig(File file, org.json.JSONObject config) throws Exception {
        stubs.EncryptConfig.encrypt(config.toString(), file.getPath());
        return file.getPath();
    }

    /** Exit code and standard output of mainClass run in a child JVM with the store stand-in. */
    static Object[] runJava(String mainClass, String... args) throws Exception {
        // The child gets this JVM's java and class path. stubs/java.security is relative, so the
        // child must start in the current directory, which it inherits. Store properties that are
        // unset pass as empty.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.security.properties=stubs/java.security",
                "-Dstubs.windows.my=" + System.getProperty("stubs.windows.my", ""),
                "-Dstubs.windows.root=" + System.getProperty("stubs.windows.root", ""),
                mainClass));
        command.addAll(Arrays.asList(args));
        // stdout is read to its end before waitFor, so the child cannot block on a full pipe.
        // stderr goes straight to the test log.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Element 0 is the Integer exit code and element 1 the output.
        return new Object[] { process.waitFor(), out };
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the PDF path; args[1], if given, is the QR text.
        stampedPdf(new File(args[0]), args.length > 1 ? args[1] : QRCodeProcessor.KBIMTechStamp);
    }
}
