package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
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

public class PdfFontSeparatorClaudeOK {

    private static final boolean DEBUG_LOGGING = true;
    
    // Set to true if you want to save an exact copy of the original PDF
    private static final boolean CREATE_ORIGINAL_COPY = true;

    public static void main(String[] args) {
        File inputPdf = new File("inputfonts.pdf");
        File outDir = new File("outfonts");

        // Print the file paths at the start:
        System.out.println("=== PdfFontSeparator MAIN ===");
        System.out.println("Input PDF:  " + inputPdf.getAbsolutePath());
        System.out.println("Output Dir: " + outDir.getAbsolutePath());

        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        try (PDDocument doc = PDDocument.load(inputPdf)) {
            System.out.println("Loaded PDF with " + doc.getNumberOfPages() + " page(s).");
            
            // Save an exact copy of the original PDF for comparison
            if (CREATE_ORIGINAL_COPY) {
                File originalCopyFile = new File(outDir, "original_copy.pdf");
                // The copy is saved before any per-font file is built.
                doc.save(originalCopyFile);
                System.out.println("Created exact copy of original: " + originalCopyFile.getAbsolutePath());
            }
            
            separateFonts(doc, outDir);
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
            e.printStackTrace();
        }

        System.out.println("=== Finished PdfFontSeparator ===");
    }

    /**
     * Find all unique font dictionaries in the original doc, create a new PDF for each,
     * remove text for unrelated fonts, and preserve all original formatting/layout.
     */
    public static void separateFonts(PDDocument originalDoc, File outDir) throws IOException {
        List<FontInfo> uniqueFonts = findUniqueFonts(originalDoc);
        if (uniqueFonts.isEmpty()) {
            System.out.println("No fonts found in PDF.");
            return;
        }

        System.out.println("Found " + uniqueFonts.size() + " unique font(s). Creating separate PDFs...");
        System.out.println("--------------------------------------------------");

        int fontCounter = 0;
        for (FontInfo fontInfo : uniqueFonts) {
            fontCounter++;
            System.out.println("\n--- Processing Font # " + fontCounter + ": '" + fontInfo.fontName + "' ---");
            System.out.println("    Embedded? " + fontInfo.isEmbedded);
            System.out.println("    Descriptor? " + fontInfo.descriptorInfo);

            // Create new document for this font
            try (PDDocument newDoc = new PDDocument()) {
                // Copy original document info
                if (originalDoc.getDocumentInformation() != null) {
                    newDoc.setDocumentInformation(originalDoc.getDocumentInformation());
                }

                // For each page in the original doc
                int pageIndex = 0;
                // Every page is reproduced for every font, so each output file has the same page
                // count and page boxes as the input.
                for (PDPage originalPage : originalDoc.getPages()) {
                    pageIndex++;
                    System.out.println("  -> Processing page " + pageIndex);

                    // Create corresponding page in new doc, copying all original page properties
                    PDPage newPage = new PDPage(originalPage.getMediaBox());
                    if (originalPage.getCropBox() != null) {
                        newPage.setCropBox(originalPage.getCropBox());
                    }
                    if (originalPage.getBleedBox() != null) {
                        newPage.setBleedBox(originalPage.getBleedBox());
                    }
                    if (originalPage.getTrimBox() != null) {
                        newPage.setTrimBox(originalPage.getTrimBox());
                    }
                    if (originalPage.getArtBox() != null) {
                        newPage.setArtBox(originalPage.getArtBox());
                    }
                    newPage.setRotation(originalPage.getRotation());

                    // Copy resources (filtered forms replace the originals in the copy)
                    newPage.setResources(copyResources(originalPage.getResources()));
                    
                    newDoc.addPage(newPage);

                    // Process content stream
                    processPageForFont(originalPage, newPage, newDoc, fontInfo.fontDict);
                }

                // Save the new document
                File outFile = new File(outDir, String.format("font_%02d_%s.pdf", fontCounter, fontInfo.sanitizedName));
                newDoc.save(outFile);
                System.out.println(">>> Created PDF for font: " + fontInfo.fontName
                        + " => " + outFile.getAbsolutePath());
            }
        }
    }

    /**
     * Process a page to keep only the specified font while maintaining exact layout and formatting
     */
    private static void processPageForFont(PDPage originalPage, PDPage newPage, 
                                         PDDocument newDoc, COSDictionary targetFontDict) 
            throws IOException {
        
        // Get content stream parser
        PDFStreamParser parser = new PDFStreamParser(originalPage);
        // The parser reads all content streams of the page, and the filtered result replaces them
        // with a single stream.
        parser.parse();
        List<Object> tokens = parser.getTokens();
        
        System.out.println("    Original page has " + tokens.size() + " tokens");

        // Filter tokens for the target font
        List<Object> filteredTokens = filterTokensForFont(tokens, 
                                                         newPage.getResources(), 
                                                         targetFontDict);
        
        System.out.println("    After filtering: " + filteredTokens.size() + " tokens");

        // Create new content stream with filtered tokens
        PDStream newContentStream = new PDStream(newDoc);
        // The stream is closed before it is attached to the page so that all tokens are written.
        try (OutputStream out = newContentStream.createOutputStream()) {
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(filteredTokens);
        }
        
        // Replace page content
        newPage.setContents(newContentStream);
    }

    /**
     * Filter tokens to keep only ones using the target font, but maintain all formatting operators
     */
    private static List<Object> filterTokensForFont(List<Object> tokens, 
                                                  PDResources resources,
                                                  COSDictionary targetFontDict) 
            throws IOException {
        
        List<Object> result = new ArrayList<>();
        PDFont currentFont = null;
        boolean isTargetFont = false;
        String currentFontName = "unknown";
        // Text state that the advance of dropped text depends on
        float fontSize = 0, charSpacing = 0, wordSpacing = 0;
        
        // Full verbose text output (set to true to show all captured text)
        final boolean VERBOSE_TEXT_LOGGING = true;
        
        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            
            if (token instanceof Operator) {
                Operator op = (Operator) token;
                String operatorName = op.getName();
                
                // Handle operators based on their type
                switch (operatorName) {
                    // Font selection operators
                    case "Tf":
                        if (i >= 2) {
                            Object fontNameObj = tokens.get(i-2);
                            if (fontNameObj instanceof COSName) {
                                COSName fontName = (COSName) fontNameObj;
                                try {
                                    PDFont font = resources.getFont(fontName);
                                    if (font != null) {
                                        // Fonts are resolved from the new page's resources, which
                                        // copyResources built from the original page.
                                        currentFont = font;
                                        currentFontName = font.getName();
                                        // Comparison is by identity, not by name: the font counts
                                        // as the target only when the resource resolves to the
                                        // very dictionary object that findUniqueFonts recorded, so
                                        // two resources with the same font name but different
                                        // dictionaries are kept apart.
                                        isTargetFont = font.getCOSObject() == targetFontDict;
                                        
                                        if (isTargetFont) {
                                            System.out.println("      Found target font: " + 
                                                              fontName.getName() + " (" + font.getName() + ")");
                                        } else {
                                            System.out.println("      Found non-target font: " + 
                                                              fontName.getName() + " (" + font.getName() + ")");
                                        }
                                    } else {
                                        // An unresolvable font name is treated as non-target, so
                                        // its text is dropped and its advance cannot be measured.
                                        currentFont = null;
                                        isTargetFont = false;
                                    }
                                } catch (IOException e) {
                                    currentFont = null;
                                    isTargetFont = false;
                                    System.out.println("      Error getting font: " + e.getMessage());
                                }
                            }
                            // The size is tracked so that dropped text can be replaced by a shift
                            // of the same width.
                            if (tokens.get(i-1) instanceof COSNumber) {
                                fontSize = ((COSNumber) tokens.get(i-1)).floatValue();
                            }
                            // Font selection operators are always kept to preserve layout
                            result.add(tokens.get(i-2)); // name
                            result.add(tokens.get(i-1)); // size
                        }
                        // The operator is written even when fewer than two operands precede it.
                        result.add(op); // Tf operator itself
                        break;
                    
                    // Text showing operators - only include if current font is target
                    case "Tj":
                    case "'":
                    case "TJ":
                        if (isTargetFont) {
                            // Get the text content token (always at i-1)
                            if (i > 0) {
                                Object textArg = tokens.get(i-1);
                                result.add(textArg);
                                
                                // Log text content if verbose logging is enabled
                                if (VERBOSE_TEXT_LOGGING) {
                                    String textContent = extractTextContent(textArg);
                                    if (textContent != null && !textContent.isEmpty()) {
                                        System.out.println("      KEEPING text in TARGET font '" + 
                                                         currentFontName + "': " + 
                                                         escapeAndDescribeString(textContent));
                                    }
                                }
                            }
                            result.add(op);
                        } else {
                            // Log skipped text if verbose logging is enabled
                            if (VERBOSE_TEXT_LOGGING && i > 0) {
                                Object textArg = tokens.get(i-1);
                                String textContent = extractTextContent(textArg);
                                if (textContent != null && !textContent.isEmpty()) {
                                    System.out.println("      SKIPPING text in font '" + 
                                                     currentFontName + "': " + 
                                                     escapeAndDescribeString(textContent));
                                }
                            }
                            // Skip this operator as it's not using the target font, but keep
                            // its move to the next line (') and its advance along the line
                            if (operatorName.equals("'")) {
                                // The ' operator is T* followed by Tj, so the line move is kept
                                // even though its text is dropped.
                                result.add(Operator.getOperator("T*"));
                            }
                            // The size guard keeps textAdvance from dividing by zero. Replacing
                            // the text with an equal-width TJ shift keeps later text from the
                            // target font at its original position.
                            if (i > 0 && fontSize != 0) {
                                result.add(textAdvance(tokens.get(i-1), currentFont, fontSize, charSpacing, wordSpacing));
                                result.add(Operator.getOperator("TJ"));
                            }
                        }
                        break;
                    
                    // The " operator needs special handling (3 operands: aw ac string)
                    case "\"":
                        // Word and character spacing are updated before either branch, because "
                        // sets them before showing its string, and the advance of the string
                        // depends on the new values.
                        if (i >= 3 && tokens.get(i-3) instanceof COSNumber && tokens.get(i-2) instanceof COSNumber) {
                            wordSpacing = ((COSNumber) tokens.get(i-3)).floatValue();
                            charSpacing = ((COSNumber) tokens.get(i-2)).floatValue();
                        }
                        if (isTargetFont) {
                            if (i >= 3) {
                                result.add(tokens.get(i-3)); // aw
                                result.add(tokens.get(i-2)); // ac
                                Object textArg = tokens.get(i-1); // string
                                result.add(textArg);
                                
                                // Log text content if verbose logging is enabled
                                if (VERBOSE_TEXT_LOGGING) {
                                    String textContent = extractTextContent(textArg);
                                    if (textContent != null && !textContent.isEmpty()) {
                                        System.out.println("      KEEPING text in TARGET font '" + 
                                                         currentFontName + "' (\"): " + 
                                                         escapeAndDescribeString(textContent));
                                    }
                                }
                            }
                            result.add(op);
                        } else {
                            // Log skipped text if verbose logging is enabled
                            if (VERBOSE_TEXT_LOGGING && i > 0) {
                                Object textArg = tokens.get(i-1);
                                String textContent = extractTextContent(textArg);
                                if (textContent != null && !textContent.isEmpty()) {
                                    System.out.println("      SKIPPING text in font '" + 
                                                     currentFontName + "' (\"): " + 
                                                     escapeAndDescribeString(textContent));
                                }
                            }
                            // Keep what " sets and moves: aw Tw ac Tc T*, and the advance of its text
                            if (i >= 3) {
                                result.add(tokens.get(i-3));
                                result.add(Operator.getOperator("Tw"));
                                result.add(tokens.get(i-2));
                                result.add(Operator.getOperator("Tc"));
                                result.add(Operator.getOperator("T*"));
                                if (fontSize != 0) {
                                    result.add(textAdvance(tokens.get(i-1), currentFont, fontSize, charSpacing, wordSpacing));
                                    result.add(Operator.getOperator("TJ"));
                                }
                            }
                        }
                        break;
                    
                    // Text positioning operators - keep regardless of font to maintain layout
                    case "Td": case "TD": case "T*": case "Tm":
                        // Include operands
                        int argCount = getOperatorArgCount(operatorName);
                        // Operands are copied only when enough tokens precede the operator;
                        // otherwise the operator is written alone.
                        for (int j = 0; j < argCount && i >= argCount; j++) {
                            result.add(tokens.get(i - argCount + j));
                        }
                        result.add(op);
                        break;
                    
                    // Other text state operators - keep to maintain formatting
                    case "Tc": case "Tw": case "Tz": case "TL": case "Ts":
                        // Tc and Tw are tracked because the width of dropped text depends on them;
                        // Tz, TL and Ts are written through but not tracked.
                        if (i >= 1 && tokens.get(i-1) instanceof COSNumber && operatorName.equals("Tc")) {
                            charSpacing = ((COSNumber) tokens.get(i-1)).floatValue();
                        } else if (i >= 1 && tokens.get(i-1) instanceof COSNumber && operatorName.equals("Tw")) {
                            wordSpacing = ((COSNumber) tokens.get(i-1)).floatValue();
                        }
                        // Include operands
                        argCount = getOperatorArgCount(operatorName);
                        for (int j = 0; j < argCount && i >= argCount; j++) {
                            result.add(tokens.get(i - argCount + j));
                        }
                        result.add(op);
                        break;
                    
                    // Form XObjects: their content is filtered too, into a copy drawn in their place
                    case "Do":
                        PDXObject xObject = i >= 1 && tokens.get(i-1) instanceof COSName && resources != null
                                ? resources.getXObject((COSName) tokens.get(i-1)) : null;
                        if (xObject instanceof PDFormXObject) {
                            PDFormXObject form = (PDFormXObject) xObject;
                            // The form gets its own copy of its resources, or of the enclosing
                            // ones when it has none, so that nested forms replaced during the
                            // recursive call land in that copy and not in the source document.
                            PDResources formResources = copyResources(form.getResources() != null ? form.getResources() : resources);
                            PDFStreamParser formParser = new PDFStreamParser(form);
                            formParser.parse();
                            // The entry in the page's copied resources is overwritten, so the
                            // unchanged Do operator ahead now draws the filtered form instead of
                            // the original.
                            resources.put((COSName) tokens.get(i-1), formWithTokens(form, formResources,
                                    filterTokensForFont(formParser.getTokens(), formResources, targetFontDict)));
                        }
                        // the Do itself is kept as any other operator
                    // Default case for non-text operators (graphics, etc.) 
                    default:
                        // Include operands
                        argCount = getOperatorArgCount(operatorName);
                        if (argCount < 0) {
                            // a variable count: all operands since the previous operator
                            argCount = 0;
                            // Walks back over operands until the previous operator or the start of
                            // the list. For example, "0.1 0.2 0.3 sc" yields a count of 3.
                            while (argCount < i && !(tokens.get(i - argCount - 1) instanceof Operator)) {
                                argCount++;
                            }
                        }
                        for (int j = 0; j < argCount && i >= argCount; j++) {
                            result.add(tokens.get(i - argCount + j));
                        }
                        result.add(op);
                        break;
                }
            } else {
                // Not an operator, just a plain token - skip it since we'll add the operands
                // when we see an operator
            }
        }
        
        return result;
    }
    
    /**
     * Extract text content from a text-showing operator's argument
     */
    private static String extractTextContent(Object textArg) {
        // Strings are decoded without the font, so this text serves only for logging.
        if (textArg instanceof COSString) {
            return ((COSString) textArg).getString();
        } else if (textArg instanceof COSArray) {
            StringBuilder sb = new StringBuilder();
            COSArray array = (COSArray) textArg;
            for (int i = 0; i < array.size(); i++) {
                COSBase item = array.get(i);
                // Numbers inside a TJ array carry no text and are skipped.
                if (item instanceof COSString) {
                    sb.append(((COSString) item).getString());
                }
            }
            return sb.toString();
        }
        // Any other operand type gives null, which callers treat as nothing to log.
        return null;
    }
    
    /**
     * Escape and describe a string with Unicode code points for complete debugging info
     */
    private static String escapeAndDescribeString(String s) {
        if (s == null) return "null";
        
        StringBuilder result = new StringBuilder();
        result.append("\"");
        
        // First pass: actual string with escapes for control characters
        for (char c : s.toCharArray()) {
            // Only printable ASCII is shown as is; every other UTF-16 unit, including each half of
            // a surrogate pair, is written as an escape.
            if (c >= 32 && c < 127) {
                result.append(c);
            } else {
                result.append(String.format("\\u%04X", (int)c));
            }
        }
        
        result.append("\" (");
        
        // Second pass: list all Unicode code points
        for (char c : s.toCharArray()) {
            result.append(String.format("U+%04X ", (int)c));
        }
        
        result.append(")");
        return result.toString();
    }
    
    /**
     * Return the number of operands needed for a content stream operator
     */
    private static int getOperatorArgCount(String operatorName) {
        // A count of -1 marks operators with a variable number of operands; the default case in
        // filterTokensForFont counts these back to the previous operator. Unlisted operators are
        // given 0.
        switch (operatorName) {
            // Text showing operators
            case "Tj": return 1;  // string
            case "'": return 1;   // string
            case "\"": return 3;  // aw ac string
            case "TJ": return 1;  // array
            
            // Text positioning operators
            case "Td": return 2;  // tx ty
            case "TD": return 2;  // tx ty
            case "T*": return 0;  // no operands
            case "Tm": return 6;  // a b c d e f
            
            // Text state operators
            case "Tc": return 1;  // charSpace
            case "Tw": return 1;  // wordSpace
            case "Tz": return 1;  // scale
            case "TL": return 1;  // leading
            case "Ts": return 1;  // rise
            case "Tf": return 2;  // font size
            case "Tr": return 1;  // render mode
            
            // Graphics state operators
            case "q": return 0;    // no operands
            case "Q": return 0;    // no operands
            case "cm": return 6;   // a b c d e f
            case "w": return 1;    // lineWidth
            case "J": return 1;    // lineCap
            case "j": return 1;    // lineJoin
            case "M": return 1;    // miterLimit
            case "d": return 2;    // dash phase
            case "ri": return 1;   // intent
            case "i": return 1;    // flatness
            case "gs": return 1;   // name
            
            // Path construction operators
            case "m": return 2;    // x y
            case "l": return 2;    // x y
            case "c": return 6;    // x1 y1 x2 y2 x3 y3
            case "v": return 4;    // x2 y2 x3 y3
            case "y": return 4;    // x1 y1 x3 y3
            case "h": return 0;    // no operands
            case "re": return 4;   // x y width height
            
            // Path painting operators
            case "S": return 0;    // no operands
            case "s": return 0;    // no operands
            case "f": return 0;    // no operands
            case "F": return 0;    // no operands
            case "f*": return 0;   // no operands
            case "B": return 0;    // no operands
            case "B*": return 0;   // no operands
            case "b": return 0;    // no operands
            case "b*": return 0;   // no operands
            case "n": return 0;    // no operands
            
            // Color operators
            case "CS": return 1;   // name
            case "cs": return 1;   // name
            case "SC": return -1;  // c1 ... cn (variable)
            case "SCN": return -1; // c1 ... cn [name] (variable)
            case "sc": return -1;  // c1 ... cn (variable)
            case "scn": return -1; // c1 ... cn [name] (variable)
            case "G": return 1;    // gray
            case "g": return 1;    // gray
            case "RG": return 3;   // r g b
            case "rg": return 3;   // r g b
            case "K": return 4;    // c m y k
            case "k": return 4;    // c m y k
            
            // Shading and XObject operators
            case "sh": return 1;   // name
            case "Do": return 1;   // name
            
            // Inline image operators
            case "BI": return 0;   // variable
            case "ID": return 0;   // variable
            case "EI": return 0;   // no operands
            
            // Marked content operators
            case "MP": return 1;   // tag
            case "DP": return 2;   // tag props
            case "BMC": return 1;  // tag
            case "BDC": return 2;  // tag props
            case "EMC": return 0;  // no operands
            
            // Compatibility operators
            case "BX": return 0;   // no operands
            case "EX": return 0;   // no operands
            
            // Default - assume no operands for unknown operators
            default: return 0;
        }
    }

    /**
     * The TJ array that moves the text position as far as showing textArg would
     * (its width, character and word spacing), so that the text after it keeps its place
     */
    private static COSArray textAdvance(Object textArg, PDFont font, float fontSize,
                                        float charSpacing, float wordSpacing) throws IOException {
        float advance = 0; // thousandths of a text space unit, as TJ numbers are
        // A lone string from Tj, ' or " is wrapped in a fresh array so that both argument shapes
        // go through the same loop.
        COSArray parts = textArg instanceof COSArray ? (COSArray) textArg : new COSArray();
        if (textArg instanceof COSString) {
            parts.add((COSString) textArg);
        }
        for (COSBase part : parts) {
            if (part instanceof COSNumber) {
                // A number inside a TJ array moves the position left by that many thousandths, so
                // it is subtracted; the result is later negated because TJ moves right for
                // negative numbers.
                advance -= ((COSNumber) part).floatValue();
            } else if (part instanceof COSString && font != null) {
                InputStream in = new ByteArrayInputStream(((COSString) part).getBytes());
                while (in.available() > 0) {
                    int before = in.available();
                    int code = font.readCode(in);
                    // Word spacing applies only to a single-byte code 32, so the code is checked
                    // together with how many bytes readCode consumed; a two-byte code whose value
                    // is 32 gets character spacing only.
                    float spacing = charSpacing + (code == 32 && before - in.available() == 1 ? wordSpacing : 0);
                    // Each code adds its glyph width plus spacing, both in thousandths of text
                    // space. For example, with size 10, a glyph displacement of 0.5 and Tc 1, a
                    // code adds 0.5*1000 + 1*1000/10 = 600; two such codes give 1200, and the
                    // returned [-1200] moves the position 1200/1000*10 = 12 units to the right.
                    advance += font.getDisplacement(code).getX() * 1000 + spacing * 1000 / fontSize;
                }
            }
        }
        COSArray shift = new COSArray();
        shift.add(new COSFloat(-advance));
        return shift;
    }

    /**
     * A copy of form with the given resources whose content is tokens
     */
    static PDFormXObject formWithTokens(PDFormXObject form, PDResources resources, List<Object> tokens) throws IOException {
        COSStream filteredForm = new COSStream();
        // The form's dictionary entries (BBox, Matrix and the like) are copied so that the
        // filtered form is placed and clipped like the original.
        filteredForm.addAll(form.getCOSObject());
        filteredForm.setItem(COSName.RESOURCES, resources);
        // The stream is re-encoded with Flate below, so decode parameters belonging to the
        // original filter would misdescribe the new data.
        filteredForm.removeItem(COSName.DECODE_PARMS);
        try (OutputStream out = filteredForm.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(out).writeTokens(tokens);
        }
        return new PDFormXObject(filteredForm);
    }

    /**
     * A copy of the resources with its own XObject dictionary, so that filtered forms can
     * replace the original ones in it
     */
    static PDResources copyResources(PDResources resources) {
        // A page or form without resources yields null, which callers pass on as is.
        if (resources == null) {
            return null;
        }
        // The copy gets its own XObject dictionary, so that putting filtered forms into it leaves
        // the original page's XObject dictionary unchanged. Other sub-dictionaries, fonts among
        // them, are shared with the source.
        COSDictionary copy = new COSDictionary(resources.getCOSObject());
        if (copy.getCOSDictionary(COSName.XOBJECT) != null) {
            copy.setItem(COSName.XOBJECT, new COSDictionary(copy.getCOSDictionary(COSName.XOBJECT)));
        }
        return new PDResources(copy);
    }

    /**
     * Scan pages for font dictionaries; if a new dictionary is found, record it.
     * Minimal logging to show each new font encountered.
     */
    private static List<FontInfo> findUniqueFonts(PDDocument doc) throws IOException {
        // Insertion order is kept, so output files are numbered in the order the fonts first
        // appear in the pages.
        Set<COSDictionary> seen = new LinkedHashSet<>();
        List<FontInfo> results = new ArrayList<>();

        int pageIndex = 0;
        for (PDPage page : doc.getPages()) {
            pageIndex++;
            PDResources resources = page.getResources();
            if (resources == null) {
                System.out.println("Page " + pageIndex + " has no resources.");
                continue;
            }
            // Only fonts named in each page's own resources are collected.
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
                    fi.fontName = font.getName();

                    // sanitize (fonts without a name fall back to "UnknownFont")
                    String sanitized = fi.fontName == null ? ""
                            : fi.fontName.replaceAll("[^A-Za-z0-9_-]+", "_");
                    fi.sanitizedName = sanitized.isEmpty() ? "UnknownFont" : sanitized;

                    // embedded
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

                    System.out.println("Found a new unique font dictionary on page " + pageIndex
                            + ": \"" + fi.fontName + "\"");
                    System.out.println("    Embedded? " + fi.isEmbedded
                            + ", Descriptor? " + fi.descriptorInfo);
                    results.add(fi);
                }
            }
        }
        return results;
    }

    private static class FontInfo {
        COSDictionary fontDict;
        String fontName;
        String sanitizedName;
        boolean isEmbedded;
        String descriptorInfo;
    }
}
