/*
 * Unit tests for the PDF/A-3b helpers: the intent handler's default colour spaces and ICC
 * profiles, the long string handler, the metadata handler and the converter's font log. Most tests
 * load a one-page Helvetica file built by PdfaToolsTest.textPdf into the per-test temp directory.
 * The long string tests save a document, load it back and then run the handler on the loaded copy.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.xmpbox.xml.DomXmpParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfaHandlersTest {

    @TempDir
    Path dir;

    /** A Czech text of more than 32767 bytes, which PDFBox stores as UTF-16. */
    private static final String LONG_TEXT = "Žluťoučký kůň ".repeat(1500);

    private PDDocument loadedTextPdf(String name) throws Exception {
        // Writes a one-page Helvetica file under the given name and loads it back, so each test
        // has its own file.
        return PDDocument.load(PdfaToolsTest.textPdf(dir.resolve(name).toFile(), PDType1Font.HELVETICA));
    }

    @Test
    void intentHandlerMapsDeviceColoursThroughDefaultColourSpaces() throws Exception {
        try (PDDocument rgb = loadedTextPdf("rgb.pdf"); PDDocument cmyk = loadedTextPdf("cmyk.pdf")) {
            // Each method gets its own document, so the RGB and CMYK defaults cannot mix.
            new BTPDFA3bIntentHandler().setDefaultRGBColorSpace(rgb);
            new BTPDFA3bIntentHandler().setDefaultCMYKColorSpace(cmyk);
            // what a reader draws DeviceRGB / DeviceCMYK content in
            PDResources rgbResources = rgb.getPage(0).getResources();
            PDResources cmykResources = cmyk.getPage(0).getResources();
            // PDColorSpace.create with resources looks up DefaultRGB or DefaultCMYK in them, so an
            // ICC-based result shows that the handler installed the default on the page.
            assertTrue(PDColorSpace.create(COSName.DEVICERGB, rgbResources) instanceof PDICCBased);
            assertTrue(PDColorSpace.create(COSName.DEVICECMYK, cmykResources) instanceof PDICCBased);
        }
    }

    @Test
    void intentHandlerCopesWithPagesWithoutResourcesSelfContainedFormsAndGreyImages() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // A page without resources or content must give "Unknown" instead of failing.
            assertEquals("Unknown", BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));

            PDFormXObject form = new PDFormXObject(doc);
            form.setResources(new PDResources());
            // The form lists itself in its own resources, so the handler has to return from a walk
            // that meets this cycle.
            form.getResources().add(form);
            PDResources pageResources = new PDResources();
            pageResources.add(form);
            PDICCBased icc = BTPDFA3bIntentHandler.createICCBasedColorSpace(doc, false);
            new BTPDFA3bIntentHandler().setDefaultRGBInResources(pageResources, icc);
            // The default must also reach the nested form's resources, not only the page's.
            assertTrue(PDColorSpace.create(COSName.DEVICERGB, form.getResources()) instanceof PDICCBased);

            PDImageXObject grey = LosslessFactory.createFromImage(doc,
                    new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY));
            BTPDFA3bIntentHandler.embedICCProfileForImage(doc, grey, false);
            // After the profile is embedded, the grey image still has one colour component.
            assertEquals(1, grey.getColorSpace().getNumberOfComponents());
        }
    }

    @Test
    void contentStreamKeepsItsOperatorsWhenItsLongStringIsCut() throws Exception {
        File file = dir.resolve("longstring.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            // A 40000-byte string, followed by operators that must outlive the cut.
            String content = "BT /F1 12 Tf (" + "A".repeat(40000) + ") Tj ET 0 0 10 10 re f";
            page.setContents(new PDStream(doc, new ByteArrayInputStream(
                    content.getBytes(StandardCharsets.US_ASCII)), COSName.FLATE_DECODE));
            doc.save(file);
        }
        try (PDDocument doc = PDDocument.load(file)) {
            BTPDFA3bLongStringHandler.checkAndTruncateContentStreams(doc.getPage(0));
            PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
            parser.parse();
            List<Object> tokens = parser.getTokens();
            // Tokens are BT, /F1, 12, Tf and then the string at index 4, cut to exactly 32767
            // bytes.
            assertEquals(32767, ((COSString) tokens.get(4)).getBytes().length);
            // The rectangle fill after the string is still the last operator, so nothing after the
            // cut was lost.
            assertEquals("f", ((Operator) tokens.get(tokens.size() - 1)).getName());
        }
    }

    @Test
    void longUtf16StringsAreCutByBytesInIndirectObjectsAndAnnotations() throws Exception {
        File file = dir.resolve("outline.pdf").toFile();
        try (PDDocument doc = loadedTextPdf("outlinebase.pdf")) {
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem item = new PDOutlineItem();
            // The outline title is an indirect object and the highlight's contents sit in an
            // annotation dictionary, so both kinds of string get checked.
            item.setTitle(LONG_TEXT);
            outline.addLast(item);
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDAnnotationTextMarkup highlight = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
            highlight.setContents(LONG_TEXT);
            doc.getPage(0).getAnnotations().add(highlight);
            doc.save(file);
        }
        try (PDDocument doc = PDDocument.load(file)) {
            // Both passes run; the test does not say which one cuts which string.
            BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
            BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);
            COSDictionary item = doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getCOSObject();
            for (COSString cut : new COSString[] { (COSString) item.getDictionaryObject(COSName.TITLE),
                    (COSString) doc.getPage(0).getAnnotations().get(0).getCOSObject().getDictionaryObject(COSName.CONTENTS) }) {
                assertTrue(cut.getBytes().length <= 32767);
                // The cut falls between characters, so the remaining text is a prefix of the
                // original.
                assertTrue(LONG_TEXT.startsWith(cut.getString()), "cut text is a prefix of the original");
                // 14 characters × 1500 = 21000 characters, which is 42002 bytes as UTF-16 with its
                // 2-byte mark; after the mark, 32765 bytes hold 16382 whole characters (32764
                // bytes), 32766 bytes in total.
                assertEquals(16382, cut.getString().length());
            }
        }
    }

    @Test
    void metadataHandlerKeepsObjectMetadataAndCreatorConsistent() throws Exception {
        try (PDDocument doc = loadedTextPdf("meta.pdf")) {
            // Set before the handler runs, so the handler must carry it into the XMP.
            doc.getDocumentInformation().setCreator("Drawing App");
            PDMetadata pageMetadata = new PDMetadata(doc);
            // A minimal empty XMP packet as the page's own metadata.
            pageMetadata.importXMPMetadata("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.UTF_8));
            doc.getPage(0).setMetadata(pageMetadata);
            new BTPDFA3bMetadataHandler().setPDFA3bMetadata(doc);
            // Same COS object, so the handler keeps the page's metadata stream instead of
            // replacing it.
            assertSame(pageMetadata.getCOSObject(), doc.getPage(0).getMetadata().getCOSObject());
            // The Info creator must appear as the XMP CreatorTool, so the two stay consistent.
            assertEquals("Drawing App", new DomXmpParser().parse(doc.getDocumentCatalog().getMetadata().toByteArray())
                    .getXMPBasicSchema().getCreatorTool());
        }
    }

    @Test
    void converterReturnsTheFontEmbeddingLog() throws Exception {
        File input = PdfaToolsTest.textPdf(dir.resolve("fonts.pdf").toFile(), PDType1Font.HELVETICA);
        BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
        // convertToPDFA3b returns a log text as well as writing the output file.
        String log = converter.convertToPDFA3b(dir, input, dir.resolve("fonts-a3b.pdf").toFile());
        assertNotNull(converter.getFontEmbeddingLog());
        // The font log must report the Helvetica font as embedded.
        assertTrue(converter.getFontEmbeddingLog().contains("Embedded: true"), converter.getFontEmbeddingLog());
        // The log must not end with "null", which string concatenation produces for a null part.
        assertFalse(log.endsWith("null"), log);
    }
}
