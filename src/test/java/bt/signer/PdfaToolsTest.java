/*
 * Integration tests for the PDF/A-3b tools against a plain Helvetica PDF and its converted copy,
 * both built once before all tests. A local stub of the national archive validator runs on a free
 * port, and nacr.validator.url points at it. Tests cover the online validator, font compliance,
 * the metadata validator, the legacy converter, the simple font handler and the two font
 * separators. textPdf is package-private because PdfaHandlersTest builds its inputs with it.
 * Static files are shared by all tests; the ones that change a file make their own first.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.NacrValidatorServer;

class PdfaToolsTest {

    @TempDir
    static Path dir;
    static HttpServer nacr;
    static File plain;
    static File converted;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        nacr = NacrValidatorServer.start(0);
        // read once, when BTPDFA3bNationalArchiveCZValidator is first loaded
        System.setProperty("nacr.validator.url",
                "http://127.0.0.1:" + nacr.getAddress().getPort() + "/validatorPDF/");
        plain = textPdf(dir.resolve("plain.pdf").toFile(), PDType1Font.HELVETICA);
        converted = dir.resolve("converted.pdf").toFile();
        // Converted once and only read by the tests; the validator test writes a log next to it.
        new BTPDFToPDFA3bConverter().convertToPDFA3b(dir, plain, converted);
    }

    @AfterAll
    static void tearDown() {
        // Stops the stub server at once, without a delay.
        nacr.stop(0);
    }

    @Test
    void nacrValidatorAcceptsConvertedPdfRejectsPlainOneAndWritesLog() throws Exception {
        assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(converted, "3b"));
        assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(plain, "3b"));
        // The log goes next to the PDF as <name>.nacr.log.html, e.g. plain.pdf gives
        // plain.nacr.log.html.
        assertTrue(Files.readString(dir.resolve("plain.nacr.log.html")).contains("Validation Error"));
        assertTrue(Files.readString(dir.resolve("converted.nacr.log.html")).contains("Validation Successful"));
    }

    @Test
    void fontComplianceCheckPassesConvertedPdfAndFailsPlainHelvetica() throws Exception {
        try (PDDocument ok = PDDocument.load(converted); PDDocument bad = PDDocument.load(plain)) {
            // The converted file must pass, and the plain file, whose Helvetica is not embedded,
            // must fail.
            assertTrue(BTPdfValidator.validatePdfA3bFontCompliance(ok, converted.getName()));
            assertFalse(BTPdfValidator.validatePdfA3bFontCompliance(bad, plain.getName()));
        }
    }

    @Test
    void metadataValidatorAddsPdfaIdentificationAndOutputIntent() throws Exception {
        File file = textPdf(dir.resolve("nometadata.pdf").toFile(), PDType1Font.HELVETICA);
        // validateAndCorrect rewrites the file at the given path, which is why the same file is
        // loaded and checked afterwards.
        new BTPDFA3bMetadataValidator(file.getPath()).validateAndCorrect(true);
        try (PDDocument doc = PDDocument.load(file)) {
            assertPdfA3bIdentified(doc);
        }
    }

    @Test
    void metadataValidatorScalesOversizedPageWithItsContentAndKeepsNotes() throws Exception {
        File file = dir.resolve("oversized.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // A 40000-unit square page, which the validator is expected to shrink.
            PDPage page = new PDPage(new PDRectangle(40000, 40000));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(21000, 21000, 18000, 18000); // the upper right quarter, compressed
                content.fill();
            }
            PDAnnotationText note = new PDAnnotationText();
            note.setRectangle(new PDRectangle(100, 100, 500, 500));
            note.setContents("A reviewer's note");
            // A text annotation retyped as Movie; only the note may remain afterwards.
            PDAnnotation movie = new PDAnnotationText();
            movie.getCOSObject().setName(COSName.SUBTYPE, "Movie");
            page.setAnnotations(List.of(note, movie));
            doc.save(file);
        }
        new BTPDFA3bMetadataValidator(file.getPath()).validateAndCorrect(true);
        try (PDDocument doc = PDDocument.load(file)) {
            BufferedImage image = new PDFRenderer(doc).renderImage(0, 0.005f); // 100 x 100
            // With the page halved to 20000 units, which the 100 × 100 render implies, the
            // rectangle covers about pixels 52–97 across and 2–47 down, so (75, 25) must be opaque
            // black. Unscaled content would lie beyond the page and render white.
            assertEquals(0xff000000, image.getRGB(75, 25));
            List<PDAnnotation> annotations = doc.getPage(0).getAnnotations();
            assertEquals(1, annotations.size());
            // The remaining annotation is the note, with its text unchanged.
            assertEquals("A reviewer's note", annotations.get(0).getContents());
        }
    }

    @Test
    void legacyConverterIdentifiesPdfaAndEmbedsFonts() throws Exception {
        File out = dir.resolve("legacy.pdf").toFile();
        // Writes a new file from the shared plain PDF and leaves the input as it was.
        new BTPDFToPDFA3bConverterLegacy().convertToPDFA3b(dir, plain, out);
        try (PDDocument doc = PDDocument.load(out)) {
            assertPdfA3bIdentified(doc);
            assertFontsEmbedded(doc);
        }
    }

    @Test
    void simpleFontEmbeddingHandlerEmbedsStandardFont() throws Exception {
        try (PDDocument doc = PDDocument.load(textPdf(dir.resolve("helvetica.pdf").toFile(), PDType1Font.HELVETICA))) {
            // Checked in memory, without saving.
            new BTSimpleFontEmbeddingHandler().detectAndEmbedFonts(doc);
            assertFontsEmbedded(doc);
        }
    }

    @Test
    void fontSeparatorWritesOnePdfPerFont() throws Exception {
        // createDirectory fails on an existing path, so each output directory is new inside the
        // shared temp directory.
        File outDir = Files.createDirectory(dir.resolve("outfonts")).toFile();
        File twoFonts = textPdf(dir.resolve("twofonts.pdf").toFile(), PDType1Font.HELVETICA, PDType1Font.TIMES_ROMAN);
        try (PDDocument doc = PDDocument.load(twoFonts)) {
            PdfFontSeparator.separateFonts(doc, outDir);
        }
        File[] outputs = outDir.listFiles((d, name) -> name.endsWith(".pdf"));
        // Helvetica and Times give exactly two files.
        assertEquals(2, outputs.length);
        for (File output : outputs) {
            try (PDDocument doc = PDDocument.load(output)) {
                // Each file keeps a single line of text, the one in its own font.
                assertEquals(1, new PDFTextStripper().getText(doc).trim().lines().count(), output.getName());
            }
        }
    }

    @Test
    void fontSeparatorsKeepOperandsAndFormsApartAndClaudeOkKeepsTheLayout() throws Exception {
        File mixed = mixedFontsPdf(dir.resolve("mixed.pdf").toFile());
        // Tool 0 is PdfFontSeparator and tool 1 the other separator, each run on a fresh load of
        // the same file into its own directory.
        for (int tool = 0; tool < 2; tool++) {
            File outDir = Files.createDirectory(dir.resolve("mixedfonts" + tool)).toFile();
            Set<String> expected;
            try (PDDocument doc = PDDocument.load(mixed)) {
                expected = glyphs(doc, tool == 1); // PdfFontSeparator keeps the lines, not the places along them
                if (tool == 0) {
                    PdfFontSeparator.separateFonts(doc, outDir);
                } else {
                    PdfFontSeparatorClaudeOK.separateFonts(doc, outDir);
                }
            }
            for (File output : outDir.listFiles()) {
                // Turns e.g. font_1_Helvetica.pdf into "Helvetica|", the prefix of that font's
                // glyph keys; a name not matching the pattern keeps no "|" and fails the check.
                String font = output.getName().replaceAll("font_\\d+_(.*)\\.pdf", "$1|");
                try (PDDocument doc = PDDocument.load(output)) {
                    // Checks the page's own content stream, not the form's.
                    assertOperandCounts(doc);
                    Set<String> shown = glyphs(doc, tool == 1);
                    // A file that shows no text at all fails here.
                    assertFalse(shown.isEmpty(), output.getName());
                    for (String glyph : shown) {
                        // Every glyph shown must come from the file's font and appear in the
                        // original on the same line, and for tool 1 at the same x too.
                        assertTrue(glyph.startsWith(font) && expected.contains(glyph), output.getName() + ": " + glyph);
                    }
                }
            }
        }
    }

    /** Helvetica (F1) and Times (F2) text: on one line, after a ', with an RGB colour, a marked point and a form. */
    private static File mixedFontsPdf(File file) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDResources resources = new PDResources();
            // The form gets these same resources, so they also list the form itself; its content
            // never calls Do, so drawing it does not recurse.
            resources.put(COSName.getPDFName("F1"), PDType1Font.HELVETICA);
            resources.put(COSName.getPDFName("F2"), PDType1Font.TIMES_ROMAN);
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(page.getMediaBox());
            form.setResources(resources);
            try (OutputStream out = form.getContentStream().createOutputStream()) {
                // The form shows Helvetica at y 400 and Times 20 units lower.
                out.write("BT /F1 12 Tf 72 400 Td (Helvetica form) Tj /F2 12 Tf 0 -20 Td (Times form) Tj ET".getBytes("US-ASCII"));
            }
            resources.put(COSName.getPDFName("Fm"), form);
            page.setResources(resources);
            PDStream content = new PDStream(doc);
            try (OutputStream out = content.createOutputStream()) {
                out.write(("/DeviceRGB cs 0 0.5 0 sc /Tag MP BT 14 TL /F2 14 Tf 72 700 Td (Times) Tj (Times next) ' "
                        + "/F1 14 Tf (Helvetica) ' /F2 14 Tf ( Times) Tj /F1 14 Tf ( Helvetica) Tj ET /Fm Do").getBytes("US-ASCII"));
            }
            page.setContents(content);
            doc.save(file);
        }
        return file;
    }

    /** Font, character and place (with or without x) of each glyph shown, forms included. */
    private static Set<String> glyphs(PDDocument doc, boolean withX) throws Exception {
        Set<String> glyphs = new HashSet<>();
        new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                // Key is font|text|rounded y, with |rounded x added only when asked, so the same
                // glyph at another place counts as different.
                glyphs.add(text.getFont().getName() + "|" + text.getUnicode() + "|" + Math.round(text.getY())
                        + (withX ? "|" + Math.round(text.getX()) : ""));
            }
        }.getText(doc);
        return glyphs;
    }

    /** Each operator of the page's content has as many operands as it takes. */
    private static void assertOperandCounts(PDDocument doc) throws Exception {
        // Operators missing from the map, such as BT and ET, must have no operands; sc takes three
        // because the colour space is DeviceRGB.
        Map<String, Integer> takes = Map.of("cs", 1, "sc", 3, "MP", 1, "TL", 1, "Tf", 2, "Td", 2, "Tj", 1, "'", 1, "TJ", 1, "Do", 1);
        PDFStreamParser parser = new PDFStreamParser(doc.getPage(0));
        parser.parse();
        int operands = 0;
        for (Object token : parser.getTokens()) {
            if (token instanceof Operator) {
                // The count restarts at each operator, so an operator dropped without its
                // operands, or operands left behind, gives the next operator a wrong count.
                assertEquals(takes.getOrDefault(((Operator) token).getName(), 0), operands, ((Operator) token).getName());
                operands = 0;
            } else {
                operands++;
            }
        }
    }

    /** One page with a line of text in each of the given (non-embedded) fonts. */
    static File textPdf(File file, PDFont... fonts) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // Lines start at y 700 and move 30 down for each further font.
                float y = 700;
                for (PDFont font : fonts) {
                    content.beginText();
                    content.setFont(font, 14);
                    content.newLineAtOffset(72, y);
                    // Each line names its font, so extracted text shows which font drew it.
                    content.showText("PDF/A test in " + font.getName());
                    content.endText();
                    y -= 30;
                }
            }
            doc.save(file);
        }
        return file;
    }

    private static void assertPdfA3bIdentified(PDDocument doc) throws Exception {
        PDMetadata metadata = doc.getDocumentCatalog().getMetadata();
        assertNotNull(metadata, "XMP metadata");
        // Parses the catalogue's XMP and reads its pdfaid part and conformance.
        PDFAIdentificationSchema id = new DomXmpParser().parse(metadata.toByteArray()).getPDFIdentificationSchema();
        assertNotNull(id, "pdfaid schema");
        assertEquals(3, id.getPart());
        assertEquals("B", id.getConformance());
        assertFalse(doc.getDocumentCatalog().getOutputIntents().isEmpty(), "OutputIntent");
    }

    private static void assertFontsEmbedded(PDDocument doc) throws Exception {
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            for (COSName name : resources.getFontNames()) {
                PDFontDescriptor descriptor = resources.getFont(name).getFontDescriptor();
                // Any one of FontFile, FontFile2 or FontFile3 counts as embedded; a font without a
                // descriptor fails.
                assertTrue(descriptor != null && (descriptor.getFontFile() != null
                        || descriptor.getFontFile2() != null || descriptor.getFontFile3() != null),
                        "font " + name.getName() + " has no embedded font file");
            }
        }
    }
}
