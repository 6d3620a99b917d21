/*
 * Builds a text report with one line per font resource on every page of a PDF. analyzeFonts walks
 * the pages and their font dictionaries. For each font, buildFontLogString collects the name,
 * PDFBox class, embedding state, a subset guess and the encoding, using the two private helpers.
 */
package bt.signer;

import java.io.IOException;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class BTPdfFontAnalyzer {

    /**
     * A font used on several pages appears once for each page. Pages with no resources add
     * nothing, so a PDF without fonts returns an empty string.
     */
    public String analyzeFonts(PDDocument document) throws IOException {
        StringBuilder log = new StringBuilder();
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                for (COSName fontName : resources.getFontNames()) {
                    PDFont font = resources.getFont(fontName);
                    if (font != null) {
                        log.append(buildFontLogString(font)).append("\n");
                    }
                }
            }
        }
        return log.toString();
    }

    private String buildFontLogString(PDFont font) throws IOException {
        String fontName = font.getName();
        String fontType = font.getClass().getSimpleName();
        boolean isEmbedded = font.isEmbedded();
        boolean isSubsetted = isFontSubsetted(font);
        String encoding = getFontEncoding(font);
        // isStandard14 exists only on Type1 fonts, so every other font type gets N/A.
        String standard14 = (font instanceof PDType1Font) ? String.valueOf(((PDType1Font) font).isStandard14()) : "N/A";
        return String.format("AFont: %s, Type: %s, Embedded: %s, Subsetted: %s, Encoding: %s, Standard14: %s",
                fontName, fontType, isEmbedded, isSubsetted, encoding, standard14);
    }

    /**
     * Any '+' in the name counts, so this test is looser than a check for a six-letter subset tag.
     */
    private boolean isFontSubsetted(PDFont font) {
        return font.getName() != null && font.getName().contains("+");
    }

    /**
     * Type1 and TrueType fonts report the class name of their Encoding, such as WinAnsiEncoding.
     * Type0 fonts report their CMap name instead. Any other font class falls through to the fixed
     * text.
     */
    private String getFontEncoding(PDFont font) {
        if (font instanceof PDType1Font) {
            return ((PDType1Font) font).getEncoding().getClass().getSimpleName();
        } else if (font instanceof PDTrueTypeFont) {
            return ((PDTrueTypeFont) font).getEncoding().getClass().getSimpleName();
        } else if (font instanceof PDType0Font) {
            return ((PDType0Font) font).getCMap().getName();
        }
        return "Unknown Encoding";
    }
}
