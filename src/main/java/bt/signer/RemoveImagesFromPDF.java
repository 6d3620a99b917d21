/*
 * Rewrites a page's content stream without selected image drawings. removeImageById parses the
 * page into tokens and replays q, Q and cm to track the transformation matrix. At each image Do it
 * decides, by identifier or by placement, whether to drop it. Kept tokens go into a new
 * Flate-compressed stream that replaces the page contents, while resources and image objects stay.
 * Only Do operators in the page's own stream are examined; images inside form XObjects are neither
 * counted nor removed.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

/**
 * Removes the drawing of the stamp image from a page: the image drawn under the
 * identifier that qrdetect reports, or, without one, the image placed over the
 * centre of the given rectangle and not much larger than it.
 */
public class RemoveImagesFromPDF {

    private RemoveImagesFromPDF() {
    }

    /**
     * @param inFile  the PDF to read
     * @param outFile the PDF to write
     * @param page    the page, 1-based
     * @param imageId the Identificator of qrdetect, or empty to select by rect
     * @param rect    the stamp's rectangle in PDF user space
     */
    public static void removeImageById(File inFile, File outFile, int page, String imageId, Rectangle2D.Float rect) throws IOException {
        try (PDDocument doc = PDDocument.load(inFile)) {
            PDPage pdPage = doc.getPage(page - 1);
            PDFStreamParser parser = new PDFStreamParser(pdPage);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<Object> kept = new ArrayList<>();
            List<Object> operands = new ArrayList<>();
            // Holds the matrices saved by q; a Q on an empty stack leaves ctm unchanged.
            Deque<Matrix> stack = new ArrayDeque<>();
            Matrix ctm = new Matrix();
            // 1-based count of every image Do on the page, removed or not; it goes into the
            // identifier.
            int imageCounter = 0;
            int removed = 0;

            for (Object token : tokens) {
                if (!(token instanceof Operator)) {
                    operands.add(token);
                    continue;
                }
                String op = ((Operator) token).getName();
                boolean remove = false;
                if ("q".equals(op)) {
                    stack.push(ctm.clone());
                } else if ("Q".equals(op)) {
                    if (!stack.isEmpty()) {
                        ctm = stack.pop();
                    }
                } else if ("cm".equals(op) && operands.size() == 6) {
                    COSArray values = new COSArray();
                    for (Object operand : operands) {
                        values.add((COSNumber) operand);
                    }
                    // The new matrix premultiplies the current one, as cm does in PDF.
                    ctm = Matrix.createMatrix(values).multiply(ctm);
                } else if ("Do".equals(op) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                    PDXObject xObject = pdPage.getResources().getXObject((COSName) operands.get(0));
                    if (xObject instanceof PDImageXObject) {
                        imageCounter++;
                        PDImageXObject image = (PDImageXObject) xObject;
                        String id = PDFImageExtractorEngine.generateImageIdentifier(image, page, imageCounter);
                        // Images are painted into the unit square, so mapping (0,0,1,1) through
                        // the ctm yields their page bounds. For example, cm 100 0 0 50 200 300
                        // gives x 200–300 and y 300–350.
                        Rectangle2D bounds = ctm.createAffineTransform().createTransformedShape(
                                new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
                        // With an identifier the geometry is ignored and rect is not read.
                        if (imageId != null && !imageId.isEmpty()) {
                            remove = imageId.equals(id);
                        } else {
                            // Example: a 100×40 rect centred at (250, 320) lies inside the bounds
                            // above, and 100 ≤ 200 and 50 ≤ 80 hold, so that image is removed.
                            remove = bounds.contains(rect.getCenterX(), rect.getCenterY())
                                    && bounds.getWidth() <= 2 * rect.getWidth()
                                    && bounds.getHeight() <= 2 * rect.getHeight();
                        }
                        if (remove) {
                            Debug.println("Removing image " + id + " at " + bounds);
                            removed++;
                        }
                    }
                }
                // A removed Do is dropped along with its name operand; the surrounding q, cm and Q
                // stay.
                if (!remove) {
                    kept.addAll(operands);
                    kept.add(token);
                }
                operands.clear();
            }
            // Operands left over without an operator at the end are kept.
            kept.addAll(operands);

            PDStream contents = new PDStream(doc);
            try (OutputStream out = contents.createOutputStream(COSName.FLATE_DECODE)) {
                new ContentStreamWriter(out).writeTokens(kept);
            }
            // All of the page's content streams are replaced by this single new one.
            pdPage.setContents(contents);
            // Saves the whole document anew rather than incrementally.
            doc.save(outFile);
            Debug.println("Removed " + removed + " image(s) from page " + page);
        }
    }
}
