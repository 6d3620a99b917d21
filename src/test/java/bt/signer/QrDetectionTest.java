/*
 * Checks QR detection on generated input. Images are built in memory, with the QR matrix of
 * QRCodeProcessor.KBIMTechStamp painted pixel by pixel. They are then either embedded in a PDF and
 * run through PdfImageDumper with PdfImageProcessor and QRCodeProcessor, or decoded directly.
 * white and draw make the images, and drawnInForm adds a page whose image can be reached only
 * through a form XObject's own resources. The PDF test checks which pages report a QR and that
 * each reported rectangle lies inside its image's bounds; the other two tests compare decoded text
 * with the encoded text.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import bt.signer.PdfImageProcessor.ImageDataDump;

class QrDetectionTest {

    /**
     * Static, so JUnit creates one directory for the whole class; the PDF and whatever processPdf
     * writes both go there.
     */
    @TempDir
    static File dir;

    /**
     * Encodes a fresh 120 by 120 matrix, quiet zone included, on each call, so every image gets
     * its own copy.
     */
    private static BitMatrix stamp() throws Exception {
        return new QRCodeWriter().encode(QRCodeProcessor.KBIMTechStamp, BarcodeFormat.QR_CODE, 120, 120);
    }

    @Test
    void stampsInFormsAndInWideImagesAreFoundWhereTheyAreDrawn() throws Exception {
        // beside the barcode, which is read first, the QR is found only on the square canvas
        BufferedImage wide = draw(white(480, 120), stamp(), 0, 0);
        // The barcode spans x 240 to 439 and y 64 to 72 of the 480 by 120 canvas, so it fits and
        // stays clear of the QR at x 0 to 119.
        draw(wide, new Code128Writer().encode("A1", BarcodeFormat.CODE_128, 200, 9), 240, 64);
        File file = new File(dir, "forms.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Page 1: the matrix 120 0 0 120 400 80 maps the unit square to 120 by 120 points at
            // (400, 80), drawn only from inside a form.
            drawnInForm(doc, LosslessFactory.createFromImage(doc, draw(white(120, 120), stamp(), 0, 0)), "120 0 0 120 400 80");
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // Page 2: the wide canvas is drawn at its pixel size, 480 by 120 points, at (100,
                // 300).
                content.drawImage(LosslessFactory.createFromImage(doc, wide), 100, 300, 480, 120);
            }
            // two adjacent tiles without a QR, which the page's own resources don't name
            drawnInForm(doc, LosslessFactory.createFromImage(doc, white(50, 50)), "50 0 0 50 100 100", "50 0 0 50 150 100");
            doc.save(file);
        }
        List<ImageDataDump> found = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()))
                .processPdf(file.getPath(), dir.toPath());
        // Only pages 1 and 2 hold a QR, so exactly two entries are expected.
        assertEquals(2, found.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i + 1, found.get(i).getPage());
            // Entries are expected in page order with 1-based page numbers; the entry's toString
            // is the failure message.
            assertTrue(found.get(i).getImage().getBounds().contains(found.get(i).getQRCodeRectangle()), found.get(i).toString());
        }
    }

    @Test
    void stampOnTransparentGroundIsDecodedAtAQuarterTurn() throws Exception {
        // A new TYPE_INT_ARGB image is all zero, that is transparent black, and only the modules
        // are made opaque. If alpha were ignored every pixel would read black, so decoding needs
        // transparent pixels to count as light.
        BufferedImage clear = draw(new BufferedImage(140, 140, BufferedImage.TYPE_INT_ARGB), stamp(), 10, 10);
        assertEquals(QRCodeProcessor.KBIMTechStamp, new QRCodeProcessor().decodeImage(clear, false, 90f).qrText);
    }

    @Test
    void bitmapLuminanceSourceFeedsTheDecoder() throws Exception {
        // BitmapLuminanceSource is an inner class, so it needs an enclosing QRCodeProcessor
        // instance.
        QRCodeProcessor.BitmapLuminanceSource source = new QRCodeProcessor().new BitmapLuminanceSource(
                draw(white(140, 140), stamp(), 10, 10));
        // ZXing's own reader and HybridBinarizer do the decoding, so only the luminance values the
        // source yields are under test.
        assertEquals(QRCodeProcessor.KBIMTechStamp,
                new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    /** A new page drawing a form that draws image with each of the given matrices. */
    private static void drawnInForm(PDDocument doc, PDImageXObject image, String... matrices) throws Exception {
        // The page is added before the form is built, so pages appear in the order of the calls.
        PDPage page = new PDPage();
        doc.addPage(page);
        PDFormXObject form = new PDFormXObject(doc);
        // The form's bounding box is the whole media box, so nothing drawn inside it is clipped by
        // the box.
        form.setBBox(page.getMediaBox());
        // Fresh resources keep the image's name in the form alone, out of the page's resources.
        form.setResources(new PDResources());
        COSName name = form.getResources().add(image);
        try (OutputStream out = form.getContentStream().createOutputStream()) {
            for (String matrix : matrices) {
                // Each placement sits in its own q ... Q pair, so one cm matrix does not compound
                // onto the next; operators are plain ASCII.
                out.write(("q " + matrix + " cm /" + name.getName() + " Do Q\n").getBytes("US-ASCII"));
            }
        }
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
            content.drawForm(form);
        }
    }

    private static BufferedImage white(int width, int height) {
        // TYPE_INT_RGB starts all black, hence the fill.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    /** Draws the black modules of matrix onto image at (left, top). */
    private static BufferedImage draw(BufferedImage image, BitMatrix matrix, int left, int top) {
        // There is no bounds check: left plus the matrix width and top plus its height must fit
        // the image, or setRGB throws ArrayIndexOutOfBoundsException.
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                if (matrix.get(x, y)) {
                    // The alpha byte FF keeps the modules opaque on ARGB images; unset pixels keep
                    // whatever the image held.
                    image.setRGB(left + x, top + y, 0xFF000000);
                }
            }
        }
        return image;
    }
}
