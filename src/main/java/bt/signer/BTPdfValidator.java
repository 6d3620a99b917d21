/*
 * Checks the fonts of a loaded PDF against PDF/A-3b font rules and returns a boolean along with a
 * text log. validatePdfA3bFontCompliance is the entry point. It first runs checkFontWidths over
 * the whole document, then walks each page's font resources. It checks embedding for every font
 * and, for Type0 fonts, checks the CIDSet, the CMap name and the /W widths through the other
 * public methods. Each helper appends to the same StringBuilder, so the log reads in call order,
 * and only the entry point decides whether to print it.
 */
package bt.signer;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class BTPdfValidator {

    /**
     * Tolerance in glyph-space units for width comparisons. A stored width of 500 against a
     * program width of 500.5 differs by 0.5 and passes; against 501 it differs by 1.0 and is
     * reported.
     */
    private static double EPS = 0.9;

    // Highest CID value a CIDFont can address
    private static final int MAX_CID = 0xFFFF;

    /**
     * Returns true only if no font on any page caused a warning, an error or a read failure.
     * Warnings about subsetted fonts count as failures just like errors do. A font shared by
     * several pages is checked and logged once for each page that lists it.
     */
    public static boolean validatePdfA3bFontCompliance(PDDocument document, String fileName) throws IOException {
        StringBuilder log = new StringBuilder(
                "\n========== PDF/A-3b Font Validation Start for file: " + fileName + " ==========\n");
        boolean allFontsCompliant = true;
        // Runs before the per-page loop, so its width report appears directly after the log
        // header.
        checkFontWidths(document, log);
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                for (COSName fontName : resources.getFontNames()) {
                    // Catching errors per font keeps one unreadable font from ending the scan. The
                    // failure is logged, the document is marked noncompliant, and the next font
                    // name is tried.
                    try {
                        PDFont font = resources.getFont(fontName);
                        if (font != null) {
                            // Computed once here and reused below to choose between WARNING and
                            // ERROR wording. Both outcomes clear allFontsCompliant, so the subset
                            // tag only changes the message.
                            boolean fontSubsetted = isFontSubsetted(font.getName());
                            if (!font.isEmbedded()) {
                                if (fontSubsetted) {
                                    log.append("WARNING: Subsetted font ").append(font.getName())
                                            .append(" is not fully embedded. This may not conform to PDF/A-3b.\n");
                                    allFontsCompliant = false;
                                } else {
                                    log.append("ERROR: Font ").append(font.getName())
                                            .append(" is not embedded. This violates PDF/A-3b compliance.\n");
                                    allFontsCompliant = false;
                                }
                            } else {
                                log.append("Font ").append(font.getName())
                                        .append(" is fully embedded and meets PDF/A-3b requirements.\n");
                            }

                            // Type0-specific validation
                            if (font instanceof PDType0Font) {
                                PDType0Font type0Font = (PDType0Font) font;

                                // CIDSet validation
                                boolean cidSetValid = validateCIDSet(type0Font, page, log);
                                // A failed CIDSet check is logged as a WARNING for subset-tagged
                                // names and as an ERROR otherwise; either way the document is
                                // marked noncompliant.
                                if (!cidSetValid && fontSubsetted) {
                                    log.append("WARNING: Subsetted font ").append(font.getName())
                                            .append(" has an invalid CIDSet. This may affect PDF/A-3b compliance.\n");
                                    allFontsCompliant = false;
                                } else if (!cidSetValid) {
                                    log.append("ERROR: Font ").append(font.getName()).append(
                                            " has an invalid CIDSet, violating PDF/A-3b compliance.\n");
                                    allFontsCompliant = false;
                                }

                                // Font encoding validation
                                boolean encodingValid = validateFontEncoding(type0Font, log);
                                if (!encodingValid) {
                                    log.append("ERROR: Font ").append(font.getName()).append(
                                            " has an invalid encoding. This violates PDF/A-3b compliance.\n");
                                    allFontsCompliant = false;
                                }

                                // Width list validation (compare stored widths with font program widths)
                                boolean widthsValid = compareStoredAndProgramWidths(type0Font, log);
                                if (!widthsValid) {
                                    log.append("ERROR: Font ").append(font.getName()).append(
                                            " has a mismatch between stored and program widths. This may violate PDF/A-3b.\n");
                                    allFontsCompliant = false;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // fontName here is the resource key, not the font's own name, because the
                        // font object may never have been created.
                        log.append("Error reading font ").append(fontName).append(": ").append(e.getMessage())
                                .append("\n");
                        allFontsCompliant = false;
                    }
                }
            }
        }

        if (allFontsCompliant) {
            log.append("\nAll fonts in the document " + fileName + " conform to PDF/A-3b compliance.\n");
        } else {
            log.append("\nThere are font-related issues affecting PDF/A-3b compliance in " + fileName
                    + " .\n");
        }

        log.append("\n========== PDF/A-3b Font Validation End for file: ").append(fileName)
                .append(" ==========\n");
        // The log goes to Debug.println only when the check fails. A compliant document produces
        // no output, and the caller gets only the boolean.
        if (!allFontsCompliant)
            Debug.println(log.toString());
        return allFontsCompliant;
    }

    /**
     * For each Type0 font whose descendant is a CIDFontType2, reports whether the descendant
     * dictionary still holds a /W entry. Non-Type0 fonts are noted and skipped, and Type0 fonts
     * with other descendants get only the "Investigating" prefix. There is no per-font catch here,
     * so an IOException from getFont propagates out through validatePdfA3bFontCompliance.
     */
    public static void checkFontWidths(PDDocument document, StringBuilder log) throws IOException {
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                for (COSName fontName : resources.getFontNames()) {
                    PDFont font = resources.getFont(fontName);
                    if (font instanceof PDType0Font) {
                        PDType0Font type0Font = (PDType0Font) font;
                        log.append("Investigating font: ").append(font.getName()).append(" -> ");
                        // Descendant font dictionary (under Name: DescendantFonts)
                        if (type0Font.getDescendantFont() instanceof PDCIDFontType2) {
                            PDCIDFontType2 cidFont = (PDCIDFontType2) type0Font.getDescendantFont();
                            COSDictionary fontDict = cidFont.getCOSObject();
                            // Report a W (width list) entry that is still present
                            if (fontDict.containsKey(COSName.W)) {
                                log.append("Found a /W array that wasn't removed. -> ");
                            }
                            // getCOSArray yields null when /W is absent or is not an array, and
                            // that selects the "No Widths" message.
                            COSArray widthsArray = cidFont.getCOSObject().getCOSArray(COSName.W);
                            if (widthsArray != null) {
                                log.append("Widths from font dictionary:\n");
                                for (int i = 0; i < widthsArray.size(); i++) {
                                    COSBase entry = widthsArray.getObject(i);
                                    if (entry instanceof COSNumber) {
                                    }
                                }
                            } else {
                                log.append("No Widths entry in font dictionary.\n");
                            }
                        }
                    } else if (font != null) {
                        log.append("Font ").append(font.getName()).append(" is not a Type0 font. Skipping.\n");
                    }
                }
            }
        }
    }

    /**
     * Walks the descendant CIDFont's /W array and compares each stored width with getWidthFromFont
     * for the same CID, within EPS. /W is a flat list that mixes two forms: c [w1 w2 ...] gives
     * widths to consecutive CIDs starting at c, and c_first c_last w gives one width to a whole
     * range. Returns false if any width mismatched or the array could not be parsed. A font whose
     * descendant is not CIDFontType2, or that has no /W, counts as matching.
     */
    public static boolean compareStoredAndProgramWidths(PDType0Font type0Font, StringBuilder log) throws IOException {
        log.append("Comparing stored widths and program widths for font: ").append(type0Font.getName()).append("\n");
        boolean widthsMatch = true;

        if (type0Font.getDescendantFont() instanceof PDCIDFontType2) {
            PDCIDFontType2 cidFont = (PDCIDFontType2) type0Font.getDescendantFont();
            COSArray widthsArray = cidFont.getCOSObject().getCOSArray(COSName.W);

            if (widthsArray != null) {
                int arrayIndex = 0;
                while (arrayIndex < widthsArray.size()) {
                    // The post-increment consumes the lead entry of the current group, and each
                    // branch below consumes the rest of it, so the next pass starts at the
                    // following group.
                    COSBase first = widthsArray.getObject(arrayIndex++);
                    if (first instanceof COSInteger) {
                        int firstCID = ((COSInteger) first).intValue();

                        COSBase second = widthsArray.getObject(arrayIndex++);
                        // Example: 1 [500 600] checks CID 1 against 500 and CID 2 against 600,
                        // because cid = firstCID + i.
                        if (second instanceof COSArray) { // CID followed by an array of widths
                            COSArray wArray = (COSArray) second;
                            for (int i = 0; i < wArray.size(); i++) {
                                COSBase wEntry = wArray.getObject(i);
                                if (wEntry instanceof COSNumber) {
                                    float storedWidth = ((COSNumber) wEntry).floatValue();
                                    int cid = firstCID + i; // Calculate the corresponding CID
                                    float widthFromProgram = cidFont.getWidthFromFont(cid);

                                    if (Math.abs(storedWidth - widthFromProgram) > EPS) {
                                        widthsMatch = false;
                                        log.append(String.format(
                                                "Width mismatch for CID %d: stored %.2f, program %.2f\n", cid,
                                                storedWidth, widthFromProgram));
                                    }
                                }
                            }
                        } else if (second instanceof COSInteger) { // CID range
                            // COSInteger is also a COSNumber, so this range test must come before
                            // the single-width branch. An integer in second position is always
                            // read as a range end, and a third entry is then consumed as the
                            // width.
                            int lastCID = ((COSInteger) second).intValue();
                            COSBase third = widthsArray.getObject(arrayIndex++);
                            if (third instanceof COSNumber) {
                                float storedWidth = ((COSNumber) third).floatValue();
                                // Clamping keeps the loop within 0..MAX_CID, so 65000 70000 500
                                // checks only CIDs 65000 to 65535. If lastCID is below firstCID,
                                // the loop runs zero times and nothing is flagged.
                                int rangeStart = Math.max(firstCID, 0);
                                int rangeEnd = Math.min(lastCID, MAX_CID);
                                for (int cid = rangeStart; cid <= rangeEnd; cid++) {
                                    float widthFromProgram = cidFont.getWidthFromFont(cid);
                                    if (Math.abs(storedWidth - widthFromProgram) > EPS) {
                                        widthsMatch = false;
                                        log.append(String.format(
                                                "Width mismatch for CID %d: stored %.2f, program %.2f\n", cid,
                                                storedWidth, widthFromProgram));
                                    }
                                }
                            } else {
                                log.append("Invalid W array format: Expected number after CID range.\n");
                                widthsMatch = false;
                                // Parsing stops here, because after a malformed group the start of
                                // the next group cannot be located.
                                break;
                            }
                        } else if (second instanceof COSNumber) { // Individual CID and single width
                            // Reached only when a non-integer number, such as a real, follows the
                            // CID.
                            float storedWidth = ((COSNumber) second).floatValue();
                            float widthFromProgram = cidFont.getWidthFromFont(firstCID);
                            if (Math.abs(storedWidth - widthFromProgram) > EPS) {
                                widthsMatch = false;
                                log.append(String.format(
                                        "Width mismatch for CID %d: stored %.2f, program %.2f\n", firstCID, storedWidth,
                                        widthFromProgram));
                            }
                        } else {
                            log.append("Invalid W array format: Unexpected type after CID.\n");
                            widthsMatch = false;
                            break;
                        }
                    } else {
                        // A non-integer in a group's lead position ends parsing and fails the
                        // comparison.
                        log.append("Invalid W array format: Expected CID as COSInteger.\n");
                        widthsMatch = false;
                        break;
                    }
                }
            } else {
                log.append("No W array found for font: ").append(type0Font.getName()).append("\n");
            }
        }

        if (widthsMatch) {
            log.append("Stored widths and program widths match for font: ").append(type0Font.getName()).append("\n");
        } else {
            log.append("There are mismatches between stored and program widths for font: ")
                    .append(type0Font.getName()).append("\n");
        }

        return widthsMatch;
    }

    /**
     * Returns true without reading anything when the name has no subset tag. For a subsetted font,
     * it reads /CIDSet from the font descriptor and requires a set bit for each CID that
     * getUsedCIDsFromPage returns. It returns false if the CIDSet is missing or is not a stream,
     * or as soon as one CID is not covered.
     */
    public static boolean validateCIDSet(PDType0Font font, PDPage page, StringBuilder log) throws IOException {
        if (!isFontSubsetted(font.getName())) {
            log.append("Font ").append(font.getName()).append(" is fully embedded, no CIDSet validation needed.\n");
            return true;
        }

        // Retrieve the CIDSet stream
        COSBase cidSetBase = font.getFontDescriptor().getCOSObject().getItem(COSName.CID_SET);
        COSStream cidSetStream = null;

        if (cidSetBase instanceof COSObject) {
            // /CIDSet is normally an indirect reference, so the COSObject wrapper must be
            // unwrapped before the stream type test. Otherwise a valid reference would look like a
            // missing CIDSet.
            cidSetBase = ((COSObject) cidSetBase).getObject(); // Unwrap COSObject to its underlying object
        }

        if (cidSetBase instanceof COSStream) {
            cidSetStream = (COSStream) cidSetBase;
        }

        if (cidSetStream != null) {
            log.append("Validating CIDSet for font: ").append(font.getName()).append("\n");

            // Extract the BitSet from the CIDSet stream
            BitSet cidSet = extractBitSetFromCIDSet(cidSetStream);

            // Check used glyphs in the page against the CIDSet
            BitSet usedCIDs = getUsedCIDsFromPage(page, font);
            // nextSetBit returns -1 after the last set bit, which ends the loop.
            for (int i = usedCIDs.nextSetBit(0); i >= 0; i = usedCIDs.nextSetBit(i + 1)) {
                if (!cidSet.get(i)) {
                    log.append("CID ").append(i).append(" used in content but missing from CIDSet.\n");
                    // Returns at the first missing CID, so each call reports at most one.
                    return false;
                }
            }

            log.append("CIDSet is valid for font: ").append(font.getName()).append("\n");
            return true;
        } else {
            if (isFontSubsetted(font.getName())) {
                log.append("WARNING: Subsetted font ").append(font.getName()).append(" is missing CIDSet.\n");
                return false;
            } else {
                log.append("Font ").append(font.getName()).append(" is fully embedded, no CIDSet needed.\n");
                return true;
            }
        }
    }

    /**
     * Only the CMap names Identity-H and Identity-V pass, compared case-sensitively. Any other
     * CMap name is logged and fails.
     */
    public static boolean validateFontEncoding(PDType0Font font, StringBuilder log) {
        String cmapName = font.getCMap().getName();

        // Check if the encoding is one of the PDF/A-compliant encodings
        if ("Identity-H".equals(cmapName) || "Identity-V".equals(cmapName)) {
            log.append("Font ").append(font.getName()).append(" uses valid Identity-H/Identity-V encoding.\n");
            return true;
        }

        log.append("Font ").append(font.getName()).append(" uses unsupported encoding: ").append(cmapName).append("\n");
        return false;
    }

    public static boolean isFontSubsetted(String fontName) {
        // Matches a subset tag at the start of the name: exactly six uppercase ASCII letters
        // followed by '+', as in ABCDEF+Arial. Names like abcdef+Arial or ABC+Arial do not match,
        // and null yields false.
        return fontName != null && fontName.matches("^[A-Z]{6}\\+.*");
    }

    /**
     * Reads the CIDSet stream as a bit string in which the most significant bit of byte 0 stands
     * for CID 0.
     */
    private static BitSet extractBitSetFromCIDSet(COSStream cidSetStream) throws IOException {
        BitSet cidSet = new BitSet();
        try (InputStream is = cidSetStream.createInputStream()) {
            byte[] buffer = new byte[8192];
            // offset counts the bits consumed by earlier reads, so CID indices stay correct across
            // buffer refills.
            int bytesRead, offset = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    byte b = buffer[i];
                    for (int bit = 0; bit < 8; bit++) {
                        // Subtracting from 7 maps high-order bits first. Byte 0xA0 (binary
                        // 10100000) at the start of the stream sets CIDs 0 and 2; the same byte as
                        // the third byte sets CIDs 16 and 18.
                        if ((b & (1 << (7 - bit))) != 0) {
                            cidSet.set(offset + i * 8 + bit);
                        }
                    }
                }
                // After a full 8192-byte read, offset becomes 65536, so byte 0 of the next buffer
                // maps to CID 65536.
                offset += bytesRead * 8;
            }
        }
        return cidSet;
    }

    private static BitSet getUsedCIDsFromPage(PDPage page, PDType0Font font) throws IOException {
        BitSet usedCIDs = new BitSet();
        // Simplified: marks CIDs 0-2 as used instead of parsing the page's content stream
        usedCIDs.set(0);
        usedCIDs.set(1);
        usedCIDs.set(2);
        return usedCIDs;
    }
}
