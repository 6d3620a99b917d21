/*
 * Checks that each font embedder turns non-embedded fonts into embedded TrueType programs without
 * losing the text drawn in them. It also covers the font analyzer with a bare Type3 font, the
 * stored-width check and the PDF/A-3b conversion failure. unembeddedFonts draws one line per font,
 * then strips or alters each font dictionary and reloads the file. Each embedder runs on such a
 * document, and assertEmbeddedWithText saves and reloads the result before checking it.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FontEmbeddingTest {

    /**
     * Line i is drawn in fonts[i], and every line must come back from text extraction, so a
     * replacement font with a wrong encoding or glyph mapping shows up as a missing line.
     */
    private static final String[] LINES = { "Alpha line", "Beta line", "Gamma line" };

    @Test
    void embedderReplacesEachFontKeepingItsText() throws Exception {
        try (PDDocument doc = unembeddedFonts()) {
            // The embedder changes the loaded document in place; the assertions look at it only
            // after a save and reload.
            new BTPDFA3bFontEmbedder().detectAndEmbedFonts(doc);
            assertEmbeddedWithText(doc);
        }
    }

    @Test
    void legacyEmbedderAndSimpleHandlerReplaceEachFontKeepingItsText() throws Exception {
        try (PDDocument doc = unembeddedFonts()) {
            new BTPDFA3bFontEmbedderLegacy().detectAndEmbedFonts(doc);
            assertEmbeddedWithText(doc);
        }
        // Each handler gets its own freshly built document, so fonts embedded by the first run
        // cannot make the second run pass.
        try (PDDocument doc = unembeddedFonts()) {
            new BTSimpleFontEmbeddingHandler().detectAndEmbedFonts(doc);
            assertEmbeddedWithText(doc);
        }
    }

    @Test
    void fontAnalyzerAndSimpleHandlerTakeType3FontWithoutName() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // A hand-built Type3 font with no /Name, no /FontBBox and only empty /Encoding and
            // /CharProcs dictionaries; the test passes if neither the analyzer nor the handler
            // throws on it.
            COSDictionary type3 = new COSDictionary();
            type3.setItem(COSName.TYPE, COSName.FONT);
            type3.setItem(COSName.SUBTYPE, COSName.TYPE3);
            type3.setItem(COSName.ENCODING, new COSDictionary());
            type3.setItem(COSName.CHAR_PROCS, new COSDictionary());
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("T3"), PDFontFactory.createFont(type3));
            PDPage page = new PDPage();
            page.setResources(resources);
            doc.addPage(page);
            // The analyzer's report must name the PDFBox class of the font.
            assertTrue(new BTPdfFontAnalyzer().analyzeFonts(doc).contains("PDType3Font"));
            new BTSimpleFontEmbeddingHandler().detectAndEmbedFonts(doc);
        }
    }

    @Test
    void widthCheckComparesStoredWidthsWithFontProgram() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // Loaded with embedSubset false, so the stored /W widths come from the full font
            // program and the check must agree with them.
            PDType0Font font = PDType0Font.load(doc, arimo(), false);
            assertTrue(BTPdfValidator.compareStoredAndProgramWidths(font, new StringBuilder()));
            // Builds /W [36 [1]], which gives CID 36 a width of 1; the test expects this to differ
            // from the program's width for that glyph.
            COSArray widths = new COSArray();
            widths.add(COSInteger.get(36));
            COSArray width = new COSArray();
            width.add(COSInteger.get(1));
            widths.add(width);
            font.getDescendantFont().getCOSObject().setItem(COSName.W, widths);
            // A new font object is built from the same dictionary because the one created earlier
            // may keep the widths it read before /W was replaced.
            PDType0Font reread = (PDType0Font) PDFontFactory.createFont(font.getCOSObject());
            assertFalse(BTPdfValidator.compareStoredAndProgramWidths(reread, new StringBuilder()));
        }
    }

    @Test
    void pdfA3bMetadataFailureIsRaised(@TempDir Path dir) throws Exception {
        // The profile file is never created in the temp directory, so both embedders'
        // convertToPdfA3b must end with an IOException instead of returning.
        File noProfile = dir.resolve("missing.icc").toFile();
        try (PDDocument doc = new PDDocument()) {
            assertThrows(IOException.class, () -> new BTPDFA3bFontEmbedder().convertToPdfA3b(doc, noProfile));
            assertThrows(IOException.class, () -> new BTPDFA3bFontEmbedderLegacy().convertToPdfA3b(doc, noProfile));
        }
    }

    private static InputStream arimo() {
        // A fresh stream on each call, since every PDType0Font.load reads its stream to the end.
        return BTFontResourceManager.class.getResourceAsStream("/fonts/Arimo-Regular.ttf");
    }

    /** A line in each of: "Arimo-Bold" (WinAnsi), Arimo (Type0, Identity-H), Times-Roman without /Encoding; none embedded. */
    private static PDDocument unembeddedFonts() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        // Arimo is loaded with embedSubset false, so its whole program is embedded here and
        // removed after the reload.
        PDFont[] fonts = { PDType1Font.HELVETICA, PDType0Font.load(doc, arimo(), false), PDType1Font.TIMES_ROMAN };
        try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
            for (int i = 0; i < fonts.length; i++) {
                content.beginText();
                content.setFont(fonts[i], 14);
                content.newLineAtOffset(72, 700 - 30 * i);
                content.showText(LINES[i]);
                content.endText();
            }
        }
        // The reload gives fresh font objects; editing before it would change the shared
        // PDType1Font.HELVETICA and TIMES_ROMAN constants for every other test.
        doc = reload(doc);
        PDResources resources = doc.getPage(0).getResources();
        for (COSName name : resources.getFontNames()) {
            PDFont font = resources.getFont(name);
            // Arimo loses its FontFile2 and becomes non-embedded, Helvetica is renamed to the
            // non-standard Arimo-Bold, and Times keeps its name but loses /Encoding.
            if (font instanceof PDType0Font) {
                font.getFontDescriptor().getCOSObject().removeItem(COSName.FONT_FILE2);
            } else if (font.getName().equals("Helvetica")) {
                font.getCOSObject().setName(COSName.BASE_FONT, "Arimo-Bold");
            } else {
                font.getCOSObject().removeItem(COSName.ENCODING);
            }
        }
        // A second reload makes the edited dictionaries be parsed again, as they would be from a
        // file.
        return reload(doc);
    }

    private static PDDocument reload(PDDocument doc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        doc.save(bytes);
        // Closes the given document, so callers must go on with the returned one only.
        doc.close();
        return PDDocument.load(bytes.toByteArray());
    }

    private static void assertEmbeddedWithText(PDDocument processed) throws Exception {
        // Checking a reloaded copy tests what was written, not objects still held in memory.
        try (PDDocument doc = reload(processed)) {
            String text = new PDFTextStripper().getText(doc);
            for (String line : LINES) {
                assertTrue(text.contains(line), line + " in: " + text);
            }
            PDResources resources = doc.getPage(0).getResources();
            for (COSName name : resources.getFontNames()) {
                // Only FontFile2 counts here, so every replaced font must end up as an embedded
                // TrueType program.
                assertNotNull(resources.getFont(name).getFontDescriptor().getFontFile2(), name.getName());
            }
        }
    }
}
