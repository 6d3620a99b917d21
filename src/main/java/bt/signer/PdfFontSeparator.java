package bt.signer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Finds all unique fonts (by their COSDictionary) and, for each of them, drops
 * the text-show operators that don't use that font.
 *
 * Each unique font gets its own output PDF, named using a sanitized version of its font name.
 * We:
 *  1) Log text usage for each font in a page.
 *  2) Create one page for the unique font per original page.
 *  3) Keep text-show ops for the targeted font.
 *  4) Remove the text-show ops for other fonts (BT/ET and other ops are kept).
 */
public class PdfFontSeparator {

    /**
     * Small helper class to track font info.
     * We store:
     *  - fontDict (COSDictionary) for uniqueness
     *  - fontName (the PDFont.getName())
     *  - sanitizedName (the fontName with non-alphanumeric chars replaced, for filenames)
     *  - isEmbedded (if PDFont.isEmbedded() is true)
     *  - descriptorInfo (some short info from the font descriptor, e.g. "FontName (Angle=0.00, Flags=4)")
     */
    private static class FontInfo {
        /**
         * Fonts are matched by object identity when text is filtered, so two resource names bound
         * to the same dictionary count as one font.
         */
        COSDictionary fontDict;
        String fontName;
        String sanitizedName;
        boolean isEmbedded;
        String descriptorInfo;
    }

    public static void main(String[] args) {
        File inputPdf = new File("inputfonts.pdf");
        File outDir = new File("outfonts");

        System.out.println("=== PdfFontSeparator MAIN ===");
        System.out.println("Input PDF:  " + inputPdf.getAbsolutePath());
        System.out.println("Output Dir: " + outDir.getAbsolutePath());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        try (PDDocument doc = PDDocument.load(inputPdf)) {
            System.out.println("Loaded PDF with " + doc.getNumberOfPages() + " page(s).");
            separateFonts(doc, outDir);
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("=== Finished PdfFontSeparator ===");
    }

    /**
     * The central logic:
     *  1) Find all unique fonts in the entire doc (including descriptor info).
     *  2) For each unique font:
     *     - Create a new PDF.
     *     - For each original page: create a new page that shows only that font's text.
     *     - Text usage is logged (thanks to `logTextContent`).
     *     - Save to disk.
     */
    public static void separateFonts(PDDocument originalDoc, File outDir) throws IOException {
        // 1) Gather all unique font dictionaries
        List<FontInfo> uniqueFonts = findUniqueFonts(originalDoc);
        // When there are no fonts, no output file is written.
        if (uniqueFonts.isEmpty()) {
            System.out.println("No fonts found in PDF.");
            return;
        }

        System.out.println("Found " + uniqueFonts.size() + " unique font(s). Creating separate PDFs...");
        System.out.println("--------------------------------------------------");
        
        int fontCounter = 0;
        // Each output has as many pages as the original, and every page is parsed again for each
        // font. The work therefore grows as fonts times pages.
        for (FontInfo fontInfo : uniqueFonts) {
            fontCounter++;

            System.out.println("\n--- Processing Font # " + fontCounter + ": '" + fontInfo.fontName + "' ---");
            System.out.println("    Embedded? " + fontInfo.isEmbedded);
            System.out.println("    Descriptor? " + fontInfo.descriptorInfo);

            try (PDDocument singleFontDoc = new PDDocument()) {

                int pageIndex = 0;
                for (PDPage originalPage : originalDoc.getPages()) {
                    pageIndex++;

                    // Create a brand-new page
                    PDPage newPage = new PDPage(originalPage.getMediaBox());
                    // The new page takes only the media box; crop box, rotation and other page
                    // attributes keep their defaults. Fonts and forms for this page are looked up
                    // in the resources set here, and rewritten forms are put into them.
                    newPage.setResources(PdfFontSeparatorClaudeOK.copyResources(originalPage.getResources()));
                    singleFontDoc.addPage(newPage);

                    System.out.println("  -> Creating page #" + pageIndex 
                                       + " for this font.");

                    // Parse original content
                    PDFStreamParser parser = new PDFStreamParser(originalPage);
                    parser.parse();
                    List<Object> originalTokens = parser.getTokens();

                    System.out.println("     Page #" + pageIndex 
                                       + ": " + originalTokens.size() + " tokens.");

                    // Build filtered tokens that only keep text for THIS font
                    List<Object> filteredTokens = buildTokensForSingleFont(
                            originalTokens,
                            newPage.getResources(),
                            fontInfo.fontDict,
                            pageIndex,
                            fontInfo.fontName
                    );

                    // Write them to newPage
                    writeTokensToPage(singleFontDoc, newPage, filteredTokens);
                }

                // Save the single-font PDF
                File outFile = new File(outDir,
                        String.format("font_%02d_%s.pdf", fontCounter, fontInfo.sanitizedName));
                // Example name: font_03_My_Font.pdf. The counter keeps names distinct when two
                // fonts sanitize to the same string; past 99 it simply grows to three digits.
                singleFontDoc.save(outFile);

                System.out.println(">>> Created PDF for font: " + fontInfo.fontName 
                                   + " => " + outFile.getAbsolutePath());
            }
        }
    }

    /**
     * Build a filtered token list that keeps text-show ops *only* for the target font.
     * 
     * Implementation detail:
     *  - We look for "Tf" ops; they set the current font. If it's our target font,
     *    track that fact. If not, set false.
     *  - We allow text-show ops (Tj/TJ/'/") if current font is the target.
     *  - All other operators and their operands are kept; a dropped text-show op loses its text,
     *    but ' and " keep their move to the next line.
     */
    private static List<Object> buildTokensForSingleFont(
            List<Object> originalTokens,
            PDResources pageResources,
            COSDictionary targetFontDict,
            int pageIndex,
            String targetFontName
    ) throws IOException {

        List<Object> newTokens = new ArrayList<>();

        // We'll track the "current font" as we scan this page's content stream.
        boolean currentFontIsTarget = false;
        PDFont currentFont = null;

        for (int i = 0; i < originalTokens.size(); i++) {
            Object token = originalTokens.get(i);

            if (token instanceof Operator) {
                Operator op = (Operator) token;
                String opName = op.getName();

                switch (opName) {
                    case "Tf":
                        // "font size Tf" => check the COSName just before
                        if (i >= 2) {
                            // Operands come as "name size Tf", so the name sits two tokens back.
                            // If it is missing or not a name, the previous font state stays in
                            // force.
                            Object maybeName = originalTokens.get(i - 2);
                            if (maybeName instanceof COSName) {
                                COSName fontResourceName = (COSName) maybeName;
                                PDFont font = null;
                                try {
                                    font = pageResources.getFont(fontResourceName);
                                } catch (IOException e) {
                                    System.out.println("    [Page " + pageIndex 
                                        + "] Can't get font for resource '" 
                                        + fontResourceName + "': " + e.getMessage());
                                }
                                // A font that can't be loaded counts as not the target, so its
                                // text is dropped.
                                if (font != null 
                                    && font.getCOSObject() == targetFontDict) {
                                    currentFontIsTarget = true;
                                    currentFont = font;
                                    System.out.println("    [Page " 
                                        + pageIndex + "] Switch to TARGET font: " 
                                        + targetFontName 
                                        + " (" + fontResourceName.getName() + ")");
                                } else {
                                    currentFontIsTarget = false;
                                    currentFont = font;
                                }
                            }
                        }
                        // Tf is kept whichever font it selects. Kept text always follows a Tf of
                        // the target font, so its font and size stay as in the original.
                        newTokens.add(token);
                        break;

                    // A dropped operator's text operand was already copied as a plain operand, so
                    // it is taken back out. A TJ array is a single token, so one removal is
                    // enough. If nothing is kept yet, or the last kept token is an operator, only
                    // the operator itself is dropped.
                    case "Tj":
                    case "'":
                    case "\"":
                    case "TJ":
                        // Text-show operators; dropped unless the current font is the target
                        if (currentFontIsTarget && currentFont != null) {
                            if (i >= 1) {
                                // For all four operators the text is the token just before: a
                                // string for Tj and ', an array for TJ, and the last of aw ac
                                // string for ".
                                Object textArg = originalTokens.get(i - 1);
                                // Log text content
                                logTextContent(pageIndex, targetFontName, textArg);
                                // Keep the operator (its text was kept as an operand)
                                newTokens.add(token);
                            } else {
                                // malformed, keep
                                newTokens.add(token);
                            }
                        } else if (!newTokens.isEmpty() && !(newTokens.get(newTokens.size() - 1) instanceof Operator)) {
                            // Drop the text operand kept above; ' and " still move to the next line
                            newTokens.remove(newTokens.size() - 1);
                            // Example: 0.5 1 (Hi) " becomes 0.5 Tw 1 Tc T*. This keeps the word
                            // and character spacing that " sets, as well as its line move.
                            if (opName.equals("\"")) {
                                // aw ac "  =>  aw Tw ac Tc T*
                                newTokens.add(newTokens.size() - 1, Operator.getOperator("Tw"));
                                newTokens.add(Operator.getOperator("Tc"));
                            }
                            // Tj and TJ start with T, so only ' and " reach this point. Both move
                            // to the next line before showing text.
                            if (!opName.startsWith("T")) {
                                newTokens.add(Operator.getOperator("T*"));
                            }
                        }
                        break;
                		
                    case "Do":
                        // Form XObjects: their content is filtered too, into a copy drawn in their place
                        PDXObject xObject = i >= 1 && originalTokens.get(i - 1) instanceof COSName && pageResources != null
                                ? pageResources.getXObject((COSName) originalTokens.get(i - 1)) : null;
                        // Only a name found in these resources is followed. With no resources or
                        // an unknown name, the Do is kept unchanged.
                        if (xObject instanceof PDFormXObject) {
                            PDFormXObject form = (PDFormXObject) xObject;
                            // A form without resources of its own is filtered against the page's.
                            PDResources formResources = PdfFontSeparatorClaudeOK.copyResources(
                                    form.getResources() != null ? form.getResources() : pageResources);
                            PDFStreamParser formParser = new PDFStreamParser(form);
                            formParser.parse();
                            // The filtered form replaces the entry under the same name, so every
                            // Do of that name on this page draws it. Each Do of the name filters
                            // the form again, and nested forms are handled by the recursive call.
                            pageResources.put((COSName) originalTokens.get(i - 1), PdfFontSeparatorClaudeOK.formWithTokens(form,
                                    formResources, buildTokensForSingleFont(formParser.getTokens(), formResources,
                                    targetFontDict, pageIndex, targetFontName)));
                        }
                        // Do is kept for every XObject, so images appear in every output file.
                        newTokens.add(token);
                        break;

                    default:
                        // For 'BT', 'ET', 'Td', etc. we simply keep them.
                        newTokens.add(token);
                        break;
                }

            } else {
                // Operands are kept
                newTokens.add(token);
            }
        }

        return newTokens;
    }

    /**
     * Actually write an ArrayList of PDF content operations to the given page.
     * This replaces the page's content with the new ops we want to keep.
     */
    private static void writeTokensToPage(PDDocument doc, PDPage page, List<Object> tokens) throws IOException {
        PDStream newStream = new PDStream(doc);
        try (OutputStream out = newStream.createOutputStream()) {
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(tokens);
        }
        page.setContents(newStream);
    }

    /**
     * Collect all unique fonts by their underlying COSDictionary. 
     * Also gather descriptor info for logging (embedded, flags, etc.).
     */
    private static List<FontInfo> findUniqueFonts(PDDocument doc) throws IOException {
        // results keeps fonts in the order first met: by page, then in the order getFontNames
        // returns. That order fixes the file numbers.
        Set<COSDictionary> seen = new LinkedHashSet<>();
        List<FontInfo> results = new ArrayList<>();

        int pageIndex = 0;
        // Only fonts named in each page's own resources are collected. A font used only inside a
        // form's resources gets no output file.
        for (PDPage page : doc.getPages()) {
            pageIndex++;
            PDResources resources = page.getResources();
            if (resources == null) {
                System.out.println("Page " + pageIndex + " has no resources.");
                continue;
            }
            for (COSName fontName : resources.getFontNames()) {
                PDFont font = resources.getFont(fontName);
                if (font == null) {
                    System.out.println("  [Page " + pageIndex + "] Font resource " 
                        + fontName.getName() + " => null font object?");
                    continue;
                }
                COSDictionary dict = font.getCOSObject();
                if (!seen.contains(dict)) {
                    seen.add(dict);
                    FontInfo fi = new FontInfo();
                    fi.fontDict = dict;
                    // In the sanitizing below, each run of other characters becomes one
                    // underscore, e.g. "My Font+Bold" becomes "My_Font_Bold". A name made only of
                    // such characters becomes "_", so the fallback applies only to a null or empty
                    // name.
                    fi.fontName = font.getName();
                    // sanitize the name to make a filename-friendly string
                    String sanitized = fi.fontName == null ? "" : fi.fontName.replaceAll("[^A-Za-z0-9_-]+", "_");
                    // if empty after sanitize, fallback
                    fi.sanitizedName = sanitized.isEmpty() ? "UnknownFont" : sanitized;
                    // embedded?
                    fi.isEmbedded = font.isEmbedded();
                    // descriptor
                    PDFontDescriptor descriptor = font.getFontDescriptor();
                    if (descriptor != null) {
                        fi.descriptorInfo = String.format("%s (Angle=%.2f, Flags=%d)", 
                            descriptor.getFontName(),
                            descriptor.getItalicAngle(),
                            descriptor.getFlags());
                    } else {
                        fi.descriptorInfo = "[No descriptor]";
                    }

                    System.out.println("Found a new unique font dictionary on page " 
                        + pageIndex + ": \"" + fi.fontName + "\"");
                    System.out.println("    Embedded? " + fi.isEmbedded
                        + ", Descriptor? " + fi.descriptorInfo);

                    results.add(fi);
                }
            }
        }
        return results;
    }

    /**
     * Log the text argument (COSString or COSArray of strings) in your console.
     */
    private static void logTextContent(int pageIndex, String fontName, Object textArg) {
        if (textArg instanceof COSString) {
            COSString cosStr = (COSString) textArg;
            System.out.println("    [LOG] Page " + pageIndex 
                + ", font='" + fontName + "' => TEXT: \"" + cosStr.getString() + "\"");
        } 
        else if (textArg instanceof COSArray) {
            // Possibly an array of strings/numbers in a "TJ"
            COSArray arr = (COSArray) textArg;
            StringBuilder sb = new StringBuilder();
            // Numbers in a TJ array are position adjustments, not text, so only the strings are
            // joined.
            for (int i=0; i<arr.size(); i++) {
                COSBase val = arr.get(i);
                if (val instanceof COSString) {
                    sb.append(((COSString) val).getString());
                }
                // Numbers and other entries are skipped
            }
            System.out.println("    [LOG] Page " + pageIndex
                + ", font='" + fontName + "' => TEXT (TJ array): \"" + sb.toString() + "\"");
        } 
        else {
            System.out.println("    [LOG] Page " + pageIndex
                + ", font='" + fontName + "' => Unrecognized text argument: " + textArg);
        }
    }
}
