/*
 * Makes a PDFBox document meet the PDF/A-3b font rules, and separately adds PDF/A identification
 * metadata and an sRGB-labelled output intent. detectAndEmbedFonts runs five phases in a fixed
 * order. First it records every font in page resources and in the AcroForm default resources. It
 * then swaps each font that lacks an embedded font program for a fully embedded TrueType or Type0
 * replacement, fills in a missing CIDToGIDMap, W, CIDSet and descriptor metrics on Type0 fonts,
 * and rewrites font names in field default appearances to resource keys. Finally it rechecks the
 * page fonts and throws an IOException listing what is still wrong. Replacements are cached per
 * instance by normalized name and kind.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * PDF/A-3b font embedder
 */
public class BTPDFA3bFontEmbedder {
    
    /**
     * Supplies the TTF stream for a normalized font name; a null result makes
     * createReplacementFont fall back to the classpath font.
     */
    private final BTFontResourceManager resourceManager = new BTFontResourceManager();
    /**
     * Replacement fonts keyed by normalized name, with "/Type0" appended for Type0 originals.
     * Entries are never removed, and each font here was loaded into the document being processed
     * when it was created, so later lookups return that same object.
     */
    private final Map<String, PDFont> fallbackCache = new HashMap<>();
    
    // Standard Liberation Sans font as generic fallback
    private static final String GENERIC_FALLBACK_PATH = "/fonts/LiberationSans-Regular.ttf";
    
    /**
     * Main entry point for PDF/A-3b compliant font embedding
     */
    public void detectAndEmbedFonts(PDDocument doc) throws IOException {
        // The phase order matters. The analysis is taken once, before any change, so phase 2 works
        // from the fonts as they were. Phase 3 runs after replacement, so new Type0 fonts are
        // scanned too. Phase 4 maps field appearances once fonts have their final names. Phase 5
        // reads the final state. An IOException in any phase stops the remaining phases and leaves
        // earlier changes on the document.
        Debug.println("╔══════════════════════════════════════════════════════════════════╗");
        Debug.println("║          PDF/A-3b FONT EMBEDDING PROCESS STARTED                 ║");
        Debug.println("╚══════════════════════════════════════════════════════════════════╝");
        Debug.println("[FontEmbedder] Document: " + doc.getDocumentInformation().getTitle());
        Debug.println("[FontEmbedder] Pages: " + doc.getNumberOfPages());
        Debug.println("[FontEmbedder] Current time: " + new Date());
        Debug.println("");
        
        // Phase 1: Comprehensive font analysis
        Debug.println("═══ PHASE 1: FONT ANALYSIS ═══");
        FontAnalysisResult analysis = analyzeDocumentFonts(doc);
        
        // Phase 2: Replacement of non-embedded fonts
        Debug.println("\n═══ PHASE 2: FONT REPLACEMENT ═══");
        replaceNonEmbeddedFonts(doc, analysis);
        
        // Phase 3: CID font compliance
        Debug.println("\n═══ PHASE 3: CID COMPLIANCE ═══");
        ensureCIDCompliance(doc, analysis);
        
        // Phase 4: Fix AcroForm font references
        Debug.println("\n═══ PHASE 4: ACROFORM FONTS ═══");
        fixAcroFormFonts(doc);
        
        // Phase 5: Final verification
        Debug.println("\n═══ PHASE 5: FINAL VERIFICATION ═══");
        verifyAllFontsCompliant(doc);
        
        Debug.println("\n╔══════════════════════════════════════════════════════════════════╗");
        Debug.println("║         PDF/A-3b FONT EMBEDDING PROCESS COMPLETED                ║");
        Debug.println("╚══════════════════════════════════════════════════════════════════╝");
    }
    
    /**
     * Analyze all fonts in the document
     */
    private FontAnalysisResult analyzeDocumentFonts(PDDocument doc) throws IOException {
        // Pages that share one resources object are analysed once through processedResources. The
        // AcroForm default resources are analysed on their own, with themselves as owner, so a
        // replacement for a font found there is written back into /DR as well.
        FontAnalysisResult result = new FontAnalysisResult();
        Set<PDResources> processedResources = new HashSet<>();
        
        Debug.println("Starting comprehensive font analysis...");
        
        // Analyze all pages
        Debug.println("\n  Analyzing fonts in pages:");
        // pageNum counts every page, including skipped ones, so the logged numbers match page
        // positions.
        int pageNum = 0;
        for (PDPage page : doc.getPages()) {
            pageNum++;
            PDResources resources = page.getResources();
            if (resources != null && !processedResources.contains(resources)) {
                Debug.println("\n  Page " + pageNum + ":");
                analyzeFontsInResources(resources, result);
                processedResources.add(resources);
            }
        }
        
        // Analyze AcroForm default resources
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        // The form and its /DR may each be absent; if either is null, the form is skipped.
        if (acroForm != null && acroForm.getDefaultResources() != null) {
            Debug.println("\n  Analyzing fonts in AcroForm default resources:");
            analyzeFontsInResources(acroForm.getDefaultResources(), result);
        }
        
        Debug.println("\n  Font analysis summary:");
        Debug.println("    - Total fonts found: " + result.allFonts.size());
        Debug.println("    - Non-embedded fonts: " + result.nonEmbeddedFonts.size());
        Debug.println("    - Type0 fonts: " + result.type0Fonts.size());
        
        return result;
    }
    
    /**
     * Records one FontInfo per font name in the given resources, with those resources as owner, so
     * phase 2 can put the replacement back under the same key. Fonts that PDFBox returns as null
     * are skipped here and in the final check. Embedding is judged by isFontProperlyEmbedded
     * rather than by isEmbedded alone, so a font flagged as embedded whose descriptor has no
     * FontFile stream is still marked for replacement.
     */
    private void analyzeFontsInResources(PDResources resources, FontAnalysisResult result) throws IOException {
        for (COSName fontName : resources.getFontNames()) {
            PDFont font = resources.getFont(fontName);
            if (font == null) continue;
            
            Debug.println("\n  ▶ Analyzing font resource: /" + fontName.getName());
            Debug.println("    - PDF Font Name: " + font.getName());
            Debug.println("    - Font Class: " + font.getClass().getSimpleName());
            Debug.println("    - Base Font: " + font.getCOSObject().getNameAsString(COSName.BASE_FONT));
            
            // Check that the font program is actually present, not just the flag
            Debug.println("    - Is Embedded (flag): " + font.isEmbedded());
            boolean isEmbedded = isFontProperlyEmbedded(font);
            Debug.println("    - Actually Embedded: " + isEmbedded);
            
            // Add debug for Type0 fonts
            if (font instanceof PDType0Font) {
                PDType0Font type0 = (PDType0Font) font;
                Debug.println("    - Type0 Font Details:");
                PDCIDFont descendant = type0.getDescendantFont();
                if (descendant != null) {
                    Debug.println("      - Descendant Type: " + descendant.getClass().getSimpleName());
                    Debug.println("      - CIDToGIDMap: " + descendant.getCOSObject().getItem(COSName.CID_TO_GID_MAP));
                    Debug.println("      - Has Width Array: " + (descendant.getCOSObject().getItem(COSName.W) != null));
                }
                
                PDFontDescriptor descriptor = font.getFontDescriptor();
                if (descriptor != null) {
                    Debug.println("      - Has CIDSet: " + (descriptor.getCOSObject().getItem(COSName.CID_SET) != null));
                }
            }
            
            FontInfo info = new FontInfo(fontName, font, resources);
            result.allFonts.add(info);
            
            if (!isEmbedded) {
                result.nonEmbeddedFonts.add(info);
                Debug.println("    ⚠️  MARKED FOR EMBEDDING");
            }
            
            if (font instanceof PDType0Font) {
                result.type0Fonts.add(info);
                Debug.println("    ℹ️  Type0 font - will check CID compliance");
            }
        }
    }
    
    /**
     * Replace non-embedded fonts - PDF/A-3b requires ALL fonts to be embedded
     */
    private void replaceNonEmbeddedFonts(PDDocument doc, FontAnalysisResult analysis) throws IOException {
        // For each non-embedded occurrence this looks up or creates a replacement, brings a Type0
        // replacement up to CID compliance, then puts it into the owning resources under the
        // original key. Content streams that name that key then draw with the new font.
        Debug.println("Found " + analysis.nonEmbeddedFonts.size() + " non-embedded fonts to replace");
        
        for (FontInfo fontInfo : analysis.nonEmbeddedFonts) {
            String originalName = fontInfo.font.getName();
            String normalizedName = normalizeFontName(originalName);
            
            Debug.println("\n  ▶ Replacing font: " + originalName);
            Debug.println("    - Resource name: /" + fontInfo.resourceName.getName());
            Debug.println("    - Normalized name: " + normalizedName);
            Debug.println("    - Original encoding: " + fontInfo.font.getCOSObject().getItem(COSName.ENCODING));
            
            // simple and Type0 originals of one name get replacements of their own kind
            String cacheKey = normalizedName + (fontInfo.font instanceof PDType0Font ? "/Type0" : "");
            // A cached font is reused only within this instance. A null from createReplacementFont
            // leaves the cache untouched and leads to the IOException below.
            PDFont replacement = fallbackCache.get(cacheKey);
            if (replacement == null) {
                Debug.println("    - Not in cache, creating new replacement...");
                replacement = createReplacementFont(doc, fontInfo.font, normalizedName);
                if (replacement != null) {
                    fallbackCache.put(cacheKey, replacement);
                    Debug.println("    ✓ Replacement created and cached");
                }
            } else {
                Debug.println("    - Using cached replacement");
            }
            
            // Replace in resources
            if (replacement != null) {
                Debug.println("    - Replacement font class: " + replacement.getClass().getSimpleName());
                Debug.println("    - Replacement font name: " + replacement.getName());
                
                if (replacement instanceof PDType0Font) {
                    Debug.println("    - Ensuring Type0 compliance for replacement...");
                    // This runs on every use, including cache hits; its steps keep entries that
                    // are already present, so repeat runs only log.
                    ensureType0FontCompliance((PDType0Font) replacement, doc);
                }
                
                // put replaces the entry under the same name in that resources dictionary, while
                // the text codes in the content stay as they were. The replacement's kind is
                // chosen to match: one-byte WinAnsi codes for simple originals, Identity-H for
                // Type0 ones.
                fontInfo.resources.put(fontInfo.resourceName, replacement);
                Debug.println("    ✅ Successfully replaced in resources");
            } else {
                Debug.println("    ❌ ERROR: No replacement found!");
                // Throwing ends the loop: occurrences handled earlier stay replaced, and later
                // ones keep their original font.
                throw new IOException("Unable to find replacement for font: " + originalName);
            }
        }
        
        if (analysis.nonEmbeddedFonts.isEmpty()) {
            Debug.println("No non-embedded fonts found - all fonts are already properly embedded");
        }
    }
    
    /**
     * Create replacement respecting original font's simple/Type0 nature
     */
    private PDFont createReplacementFont(PDDocument doc, PDFont oldFont, String normalizedName) throws IOException {
        // The manager's stream for the normalized name is tried first. When it returns null the
        // generic classpath TTF is used instead, so every name without its own mapping is drawn
        // with that one font.
        InputStream ttf = resourceManager.getReplacementFontStream(normalizedName);
        if (ttf == null) {
            ttf = getClass().getResourceAsStream(GENERIC_FALLBACK_PATH);
        }

        // Decide: was the original font a simple font with one-byte codes (any font but Type0)?
        boolean simpleByteEncoding = !(oldFont instanceof PDType0Font);

        PDFont newFont;
        // Type 3 fonts always count as embedded and never reach this method, so a simple original
        // here is TrueType, Type1 or similar. It becomes a TrueType font with WinAnsiEncoding, so
        // each one-byte content code is read through WinAnsi whatever encoding the original used.
        if (simpleByteEncoding) {
            // Simple byte-encoded original → PDTrueTypeFont with WinAnsiEncoding, no subsetting.
            newFont = PDTrueTypeFont.load(doc, ttf, WinAnsiEncoding.INSTANCE);
            Debug.println("      → embedded as PDTrueTypeFont (WinAnsi, full embed)");
        } else {
            // Type0 original → PDType0Font (Identity-H), full embed: the content keeps its codes, so PDFBox
            // marks no glyph as used and a subset would hold none of them.
            newFont = PDType0Font.load(doc, ttf, false);
            Debug.println("      → embedded as PDType0Font (Identity-H, full embed)");
        }

        // The new name comes from the original's name, not from the replacement TTF; for example
        // "ABCDEF+Times New Roman" becomes "TimesNewRoman-Embedded". setFontName writes it into
        // each dictionary that carries a name.
        setFontName(newFont, generateReplacementFontName(oldFont.getName()));
        return newFont;
    }

    
    /**
     * Ensure all page-level Type0 fonts meet PDF/A-3b CID requirements
     */
    private void ensureCIDCompliance(PDDocument doc, FontAnalysisResult analysis) throws IOException {
        // Check all pages for Type0 fonts
        Set<PDType0Font> allType0Fonts = new HashSet<>();
        
        // Rescans page resources rather than the analysis, so it sees the replacements put in by
        // phase 2 as well as Type0 fonts that were embedded from the start. The set drops repeated
        // font objects so that each is processed once. AcroForm default resources are not scanned
        // here.
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                for (COSName fontName : resources.getFontNames()) {
                    PDFont font = resources.getFont(fontName);
                    if (font instanceof PDType0Font) {
                        allType0Fonts.add((PDType0Font) font);
                    }
                }
            }
        }
        
        // Ensure compliance for each Type0 font
        for (PDType0Font font : allType0Fonts) {
            ensureType0FontCompliance(font, doc);
        }
    }
    
    /**
     * Complete Type0 font compliance check
     */
    private void ensureType0FontCompliance(PDType0Font font, PDDocument doc) throws IOException {
        // Steps 1 and 3 leave existing entries alone, step 2 keeps an existing W array, and step 4
        // touches only metrics that read as 0. A second run on the same font therefore makes no
        // further change and only logs.
        Debug.println("\n    📋 Ensuring Type0 compliance for: " + font.getName());
        
        // Get Registry-Ordering for logging
        PDCIDFont cidFont = font.getDescendantFont();
        if (cidFont != null && cidFont.getCIDSystemInfo() != null) {
            String registry = cidFont.getCIDSystemInfo().getRegistry();
            String ordering = cidFont.getCIDSystemInfo().getOrdering();
            Debug.println("      Registry-Ordering: " + registry + "-" + ordering);
        }
        
        // 1. CIDToGIDMap
        Debug.println("      Step 1: Checking CIDToGIDMap...");
        ensureCIDToGIDMap(font);
        
        // 2. Width array (MUST be consistent with glyph set)
        Debug.println("      Step 2: Checking width array...");
        ensureWidthArray(font);
        
        // 3. CIDSet
        Debug.println("      Step 3: Checking CIDSet...");
        ensureCIDSet(font, doc);
        
        // 4. Font descriptor completeness
        Debug.println("      Step 4: Checking font descriptor...");
        ensureFontDescriptor(font);
        
        Debug.println("      ✓ Type0 compliance check complete");
    }
    
    /**
     * Ensure CIDToGIDMap
     */
    private void ensureCIDToGIDMap(PDType0Font font) {
        // Without a descendant the step ends here; verifyFont later reports the Type0 font as
        // missing its descendant.
        PDCIDFont descendantFont = font.getDescendantFont();
        if (descendantFont == null) {
            Debug.println("        ⚠️  No descendant font found!");
            return;
        }
        
        Debug.println("        - Descendant font type: " + descendantFont.getClass().getSimpleName());
        
        COSBase existingMap = descendantFont.getCOSObject().getItem(COSName.CID_TO_GID_MAP);
        Debug.println("        - Existing CIDToGIDMap: " + existingMap);
        
        // Only an absent entry is filled; an existing stream or name is kept as is. /Identity
        // makes each CID select the glyph with the same index, which matches the W array and
        // CIDSet built later, since both are laid out by glyph index from 0.
        if (existingMap == null) {
            if (descendantFont instanceof PDCIDFontType2) {
                descendantFont.getCOSObject().setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
                Debug.println("        ✓ Set CIDToGIDMap to /Identity for TrueType-based font");
            } else if (descendantFont instanceof PDCIDFontType0) {
                // For CFF-based fonts, CIDToGIDMap is not used
                Debug.println("        ℹ️  CFF-based font - CIDToGIDMap not required");
            } else {
                Debug.println("        ⚠️  Unknown descendant font type: " + descendantFont.getClass());
            }
        } else {
            Debug.println("        ✓ CIDToGIDMap already present");
        }
    }
    
    /**
     * Ensure Width array, covering every glyph in the font
     */
    private void ensureWidthArray(PDType0Font font) throws IOException {
        // Only TrueType-based descendants get a generated W; other descendants keep whatever
        // widths they already have.
        PDCIDFont descendantFont = font.getDescendantFont();
        
        if (!(descendantFont instanceof PDCIDFontType2)) {
            Debug.println("        ℹ️  Not a TrueType-based font, skipping width array");
            return;
        }
        
        PDCIDFontType2 cidFont = (PDCIDFontType2) descendantFont;
        
        // An existing W array is kept untouched, while a W entry of any other type is overwritten
        // by the generated one.
        COSBase existingWidths = cidFont.getCOSObject().getItem(COSName.W);
        if (existingWidths != null && existingWidths instanceof COSArray) {
            COSArray widthArray = (COSArray) existingWidths;
            Debug.println("        ✓ Width array already exists with " + widthArray.size() + " entries");
            return;
        }
        
        Debug.println("        - No width array found, generating from font metrics...");
        
        // Get the actual TrueType font
        TrueTypeFont ttf = cidFont.getTrueTypeFont();
        // Without TrueType data no W is written, and the final check then reports "Width array
        // missing".
        if (ttf == null) {
            Debug.println("        ⚠️  No TrueType font data available!");
            return;
        }
        
        // Advance widths are in font units and PDF widths in thousandths of an em. For example,
        // unitsPerEm 2048 gives a scale of 0.48828125, so an advance of 1024 becomes 500. The
        // 1000f literal forces float division; integer division would give 0 for any unitsPerEm
        // above 1000.
        float scale = 1000f / ttf.getHeader().getUnitsPerEm();
        Debug.println("        - TrueType units per em: " + ttf.getHeader().getUnitsPerEm());
        Debug.println("        - Scale factor: " + scale);
        
        // Create width array in format: [0 [w0 w1 w2 ...]]
        COSArray widthArray = new COSArray();
        // Single-run form: the first element is the starting CID and the nested array holds
        // consecutive widths, so entry n belongs to CID n and, under /Identity, to glyph n. A font
        // with 0 glyphs yields [0 []].
        widthArray.add(COSInteger.get(0)); // Start CID = 0
        
        COSArray widths = new COSArray();
        int numGlyphs = ttf.getNumberOfGlyphs();
        
        Debug.println("        - Number of glyphs: " + numGlyphs);
        Debug.println("        - Sample widths (first 10):");
        
        // Ensure we include ALL glyphs in the font
        for (int gid = 0; gid < Math.min(10, numGlyphs); gid++) {
            int width = ttf.getHorizontalMetrics().getAdvanceWidth(gid);
            float scaledWidth = width * scale;
            widths.add(new COSFloat(scaledWidth));
            Debug.println("          GID " + gid + ": " + width + " -> " + scaledWidth);
        }
        
        for (int gid = 10; gid < numGlyphs; gid++) {
            int width = ttf.getHorizontalMetrics().getAdvanceWidth(gid);
            widths.add(new COSFloat(width * scale));
        }
        
        widthArray.add(widths);
        cidFont.getCOSObject().setItem(COSName.W, widthArray);
        
        Debug.println("        ✓ Generated width array with " + numGlyphs + " entries");
    }
    /**
     * CID Set generation; must reflect the glyphs in the font file
     */
    private void ensureCIDSet(PDType0Font font, PDDocument doc) throws IOException {
        // For a Type0 font this is the descendant's descriptor, so the CIDSet is attached where
        // the descendant's font file is described.
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor == null) {
            Debug.println("        ⚠️  No font descriptor found!");
            return;
        }
        
        // An existing CIDSet is kept as it is; only an absent one is generated.
        COSBase existingCIDSet = descriptor.getCOSObject().getItem(COSName.CID_SET);
        if (existingCIDSet != null) {
            Debug.println("        ✓ CIDSet already present");
            return;
        }
        
        Debug.println("        - No CIDSet found, generating...");
        COSStream cidSetStream = generateCIDSet(font, doc);
        if (cidSetStream != null) {
            descriptor.getCOSObject().setItem(COSName.CID_SET, cidSetStream);
            Debug.println("        ✓ CIDSet generated and attached");
        } else {
            Debug.println("        ⚠️  Could not generate CIDSet");
        }
    }
    
    /**
     * Sets bits 0 to n-1, where n is the glyph count of the TrueType data or the number of CFF
     * charstrings, and writes them as a compressed stream. It returns null only when the
     * descendant is null or of another type. When the descendant is supported but its font data is
     * absent, no bit is set and an empty stream is still returned and attached.
     */
    private COSStream generateCIDSet(PDType0Font font, PDDocument doc) throws IOException {
        BitSet cidSet = new BitSet();
        
        PDCIDFont descendantFont = font.getDescendantFont();
        Debug.println("          - Descendant font type: " + (descendantFont != null ? descendantFont.getClass().getSimpleName() : "null"));
        
        if (descendantFont instanceof PDCIDFontType2) {
            PDCIDFontType2 cidFont = (PDCIDFontType2) descendantFont;
            TrueTypeFont ttf = cidFont.getTrueTypeFont();
            if (ttf != null) {
                int numGlyphs = ttf.getNumberOfGlyphs();
                Debug.println("          - TrueType font with " + numGlyphs + " glyphs");
                // Mark ALL glyphs as present - this must match the actual font file
                for (int i = 0; i < numGlyphs; i++) {
                    cidSet.set(i);
                }
                Debug.println("          - Set " + numGlyphs + " bits in CIDSet");
            } else {
                Debug.println("          ⚠️  No TrueType font data available");
            }
        } else if (descendantFont instanceof PDCIDFontType0) {
            PDCIDFontType0 cidFont = (PDCIDFontType0) descendantFont;
            CFFFont cff = cidFont.getCFFFont();
            if (cff != null) {
                // The charstring count serves as the glyph count, and bits are set by position
                // from 0 upward.
                int numGlyphs = cff.getCharStringBytes().size();
                Debug.println("          - CFF font with " + numGlyphs + " glyphs");
                for (int i = 0; i < numGlyphs; i++) {
                    cidSet.set(i);
                }
                Debug.println("          - Set " + numGlyphs + " bits in CIDSet");
            } else {
                Debug.println("          ⚠️  No CFF font data available");
            }
        } else {
            Debug.println("          ⚠️  Unsupported descendant font type");
            return null;
        }
        
        byte[] cidSetBytes = toByteArray(cidSet);
        Debug.println("          - CIDSet size: " + cidSetBytes.length + " bytes");
        
        // The stream is created inside the document's object tree, so it is saved with the
        // document. FLATE_DECODE compresses the bytes and records the filter on the stream. The
        // try-with-resources close completes the data before the stream is returned.
        COSStream stream = doc.getDocument().createCOSStream();
        try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
            os.write(cidSetBytes);
        }
        return stream;
    }
    
    /**
     * Ensure font descriptor is complete
     */
    private void ensureFontDescriptor(PDType0Font font) {
        // Fills CapHeight, XHeight and StemV only where the descriptor reads 0, which is also what
        // an absent entry reads as. The values are fixed, not read from the font program, and any
        // non-zero value already present is kept.
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor == null) {
            Debug.println("        ⚠️  No font descriptor to check");
            return;
        }
        
        boolean modified = false;
        
        // Check for commonly missing values
        if (descriptor.getCapHeight() == 0) {
            descriptor.setCapHeight(716); // Common default for Latin fonts
            Debug.println("        - Set missing CapHeight to 716");
            modified = true;
        }
        
        if (descriptor.getXHeight() == 0) {
            descriptor.setXHeight(519); // Common default for Latin fonts
            Debug.println("        - Set missing XHeight to 519");
            modified = true;
        }
        
        if (descriptor.getStemV() == 0) {
            descriptor.setStemV(80); // Reasonable default
            Debug.println("        - Set missing StemV to 80");
            modified = true;
        }
        
        if (!modified) {
            Debug.println("        ✓ Font descriptor already complete");
        } else {
            Debug.println("        ✓ Font descriptor updated with missing values");
        }
    }
    
    /**
     * Needs both the form and its /DR; if either is absent, field appearances are left alone. It
     * walks the whole field tree and rewrites the default appearance of each PDVariableText field,
     * which covers text and choice fields.
     */
    private void fixAcroFormFonts(PDDocument doc) throws IOException {
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm == null) return;
        
        PDResources defaultResources = acroForm.getDefaultResources();
        if (defaultResources == null) return;
        
        // Ensure field appearances use correct fonts
        for (PDField field : acroForm.getFieldTree()) {
            if (field instanceof PDVariableText) {
                PDVariableText varText = (PDVariableText) field;
                updateFieldAppearance(varText, defaultResources);
            }
        }
    }
    
    /**
     * For each font in /DR, any "/<font name>" followed by whitespace in the DA becomes
     * "/<resource key> ". For example, with /Helv holding a font named Helvetica, "/Helvetica 12
     * Tf 0 g" becomes "/Helv 12 Tf 0 g". Pattern.quote makes characters such as '+' or '.' in the
     * name match literally. The trailing whitespace is required, so a name at the very end of the
     * DA is not rewritten.
     */
    private void updateFieldAppearance(PDVariableText field, PDResources defaultResources) throws IOException {
        String da = field.getDefaultAppearance();
        if (da == null) return;
        
        // Update font references in default appearance string
        for (COSName fontKey : defaultResources.getFontNames()) {
            PDFont font = defaultResources.getFont(fontKey);
            if (font != null) {
                String fontName = font.getName();
                da = da.replaceAll("/" + Pattern.quote(fontName) + "\\s", 
                    "/" + fontKey.getName() + " ");
            }
        }
        
        // The string is written back even when no pattern matched.
        field.setDefaultAppearance(da);
    }
    
    /**
     * Checks only fonts in page resources and counts each occurrence. Every font with issues adds
     * a header line followed by its indented issues. If any were found, the collected text is
     * thrown as an IOException after the summary is logged, which makes detectAndEmbedFonts fail.
     */
    private void verifyAllFontsCompliant(PDDocument doc) throws IOException {
        List<String> issues = new ArrayList<>();
        int totalFonts = 0;
        int compliantFonts = 0;
        
        Debug.println("Performing final verification of all fonts...\n");
        
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources == null) continue;
            
            // indexOf searches the page tree for each page to get its 1-based number.
            Debug.println("  Page " + (doc.getPages().indexOf(page) + 1) + " fonts:");
            
            for (COSName fontName : resources.getFontNames()) {
                PDFont font = resources.getFont(fontName);
                if (font == null) continue;
                totalFonts++;
                
                Debug.println("    ▶ /" + fontName.getName() + " (" + font.getName() + ")");
                Debug.println("      - Class: " + font.getClass().getSimpleName());
                Debug.println("      - Embedded: " + isFontProperlyEmbedded(font));
                
                List<String> fontIssues = verifyFont(font);
                if (fontIssues.isEmpty()) {
                    Debug.println("      ✅ COMPLIANT");
                    compliantFonts++;
                } else {
                    Debug.println("      ❌ ISSUES FOUND:");
                    for (String issue : fontIssues) {
                        Debug.println("        " + issue);
                    }
                    issues.add("Font " + fontName.getName() + " (" + font.getName() + "):");
                    issues.addAll(fontIssues);
                }
            }
        }
        
        Debug.println("\n  Summary: " + compliantFonts + "/" + totalFonts + " fonts are compliant");
        
        if (!issues.isEmpty()) {
            Debug.println("\n❌ VERIFICATION FAILED!");
            throw new IOException("Font compliance issues found:\n" + String.join("\n", issues));
        } else {
            Debug.println("\n✅ ALL FONTS ARE PDF/A-3b COMPLIANT!");
        }
    }
    
    /**
     * Returns an empty list when the font passes; each issue starts with two spaces so it nests
     * under the caller's header line. Non-Type0 fonts are checked for embedding only. A Type0 font
     * with no descriptor adds no CIDSet issue here, but the embedding check already reports it,
     * because isFontProperlyEmbedded returns false without a descriptor.
     */
    private List<String> verifyFont(PDFont font) {
        List<String> issues = new ArrayList<>();
        
        // Check embedding
        if (!isFontProperlyEmbedded(font)) {
            issues.add("  - Font is not properly embedded");
        }
        
        // Check Type0 specific requirements
        if (font instanceof PDType0Font) {
            PDType0Font type0 = (PDType0Font) font;
            PDCIDFont descendant = type0.getDescendantFont();
            
            if (descendant == null) {
                issues.add("  - Type0 font missing descendant font");
            } else {
                // Check CIDToGIDMap for TrueType-based fonts
                if (descendant instanceof PDCIDFontType2) {
                    COSBase cidToGidMap = descendant.getCOSObject().getItem(COSName.CID_TO_GID_MAP);
                    if (cidToGidMap == null) {
                        issues.add("  - CIDToGIDMap missing for TrueType-based CID font");
                    }
                }
                
                // Check Width array (generated for TrueType-based fonts; CFF-based ones may rely on /DW)
                COSBase widths = descendant.getCOSObject().getItem(COSName.W);
                // This mirrors ensureWidthArray, which only generates W for TrueType-based
                // descendants.
                if (widths == null && descendant instanceof PDCIDFontType2) {
                    issues.add("  - Width array missing");
                }
            }
            
            // Check CIDSet
            PDFontDescriptor descriptor = font.getFontDescriptor();
            if (descriptor != null) {
                COSBase cidSet = descriptor.getCOSObject().getItem(COSName.CID_SET);
                if (cidSet == null) {
                    issues.add("  - CIDSet missing");
                }
            }
        }
        
        return issues;
    }
    
    // ========== Helper Methods ==========
    
    /**
     * Check that a font is embedded and its descriptor carries a font file stream
     * (a Type 3 font carries its glyphs in its own dictionary)
     */
    private boolean isFontProperlyEmbedded(PDFont font) {
        // Type 3 is tested before the null check and always passes. Other fonts need both the
        // isEmbedded flag and a FontFile, FontFile2 or FontFile3 stream in the descriptor, and a
        // null font returns false.
        if (font instanceof PDType3Font) {
            return true;
        }
        if (font == null || !font.isEmbedded()) {
            Debug.println("        - isEmbedded flag: false");
            return false;
        }
        
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor == null) {
            Debug.println("        - Font descriptor: null");
            return false;
        }
        
        // Check if any font file stream exists
        boolean hasFile = descriptor.getFontFile() != null || 
                         descriptor.getFontFile2() != null || 
                         descriptor.getFontFile3() != null;
        
        // The log names only the first stream found, checked in the order FontFile, FontFile2,
        // FontFile3.
        if (hasFile) {
            Debug.println("        - Font file present: " + 
                (descriptor.getFontFile() != null ? "FontFile" : 
                 descriptor.getFontFile2() != null ? "FontFile2" : "FontFile3"));
        } else {
            Debug.println("        - No font file found in descriptor");
        }
        
        return hasFile;
    }
    
    /**
     * Strips a subset tag only when the seventh character is '+' and more follows. It then
     * lowercases, removes runs of whitespace, '-' and '_', and deletes every "bold", "italic" and
     * "regular". Example: "ABCDEF+Arial-BoldItalic" → "Arial-BoldItalic" → "arialbolditalic" →
     * "arial". Style variants of one family thus share one cache key and one replacement. A null
     * name throws a NullPointerException.
     */
    private String normalizeFontName(String fontName) {
        if (fontName.length() > 7 && fontName.charAt(6) == '+') {
            fontName = fontName.substring(7);
        }
        return fontName.toLowerCase()
            .replaceAll("[\\s\\-_]+", "")
            .replace("bold", "")
            .replace("italic", "")
            .replace("regular", "")
            .trim();
    }
    
    /**
     * The Arial Narrow check is case-insensitive and runs on the full name, so "ABCDEF+Arial
     * Narrow Bold" gives "ArialNarrowReplacement" with no style part. Otherwise the subset tag is
     * dropped, whitespace removed and "-Embedded" appended. Unlike normalizeFontName, case and
     * style words are kept, e.g. "Arial Bold" → "ArialBold-Embedded".
     */
    private String generateReplacementFontName(String originalName) {
        // Special handling for Arial Narrow
        if (originalName.toLowerCase().contains("arial narrow")) {
            return "ArialNarrowReplacement";
        }
        
        String baseName = originalName;
        if (baseName.length() > 7 && baseName.charAt(6) == '+') {
            baseName = baseName.substring(7);
        }
        
        return baseName.replaceAll("\\s+", "") + "-Embedded";
    }
    
    /**
     * Writes one name to the font dictionary's BaseFont, to the descriptor's FontName and a
     * BaseFont key in the descriptor dictionary, and, for Type0 fonts, to the descendant's
     * BaseFont, so the names on all these dictionaries agree.
     */
    private void setFontName(PDFont font, String name) {
        font.getCOSObject().setName(COSName.BASE_FONT, name);
        
        PDFontDescriptor descriptor = font.getFontDescriptor();
        if (descriptor != null) {
            descriptor.setFontName(name);
            descriptor.getCOSObject().setName(COSName.BASE_FONT, name);
        }
        
        if (font instanceof PDType0Font) {
            PDCIDFont descendant = ((PDType0Font) font).getDescendantFont();
            if (descendant != null) {
                descendant.getCOSObject().setName(COSName.BASE_FONT, name);
            }
        }
    }
    
    /**
     * Packs bits most significant first: bit i goes into byte i/8 under mask 1 << (7 - i%8).
     * Example: bits 0 to 9 set give length 10 and (10+7)/8 = 2 bytes, 0xFF then 0xC0. An empty
     * BitSet has length 0 and yields a zero-length array. Because length ends at the highest set
     * bit, the last byte is never zero.
     */
    private byte[] toByteArray(BitSet bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[i / 8] |= (byte) (1 << (7 - i % 8));
            }
        }
        return bytes;
    }
    
    /**
     * Add PDF/A-3b metadata and output intent
     */
    public void convertToPdfA3b(PDDocument doc, File iccProfileFile) throws IOException {
        // Metadata is written before the output intent. Any exception from either, including a
        // missing or unreadable ICC file, is logged and wrapped in an IOException. If the intent
        // fails, the metadata already set stays in place.
        try {
            // Add XMP metadata
            addPdfA3bMetadata(doc);
            
            // Add Output Intent
            addOutputIntent(doc, iccProfileFile);
            
            Debug.println("[FontEmbedder] PDF/A-3b metadata and output intent added");
        } catch (Exception e) {
            Debug.error("[FontEmbedder] Error adding PDF/A-3b metadata: " + e.getMessage());
            throw new IOException("PDF/A-3b metadata and output intent not added", e);
        }
    }
    
    /**
     * Builds an XMP packet holding only the PDF/A identification (part 3, conformance B),
     * serializes it to bytes and installs it as the catalog metadata stream. This replaces any
     * metadata stream set before; other XMP properties, such as a title, are not carried over.
     */
    private void addPdfA3bMetadata(PDDocument doc) throws Exception {
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();
        PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
        pdfaid.setPart(3);
        pdfaid.setConformance("B");
        
        // Serialize to byte array first
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new XmpSerializer().serialize(xmp, baos, true);
        
        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(baos.toByteArray());
        doc.getDocumentCatalog().setMetadata(metadata);
    }
    
    /**
     * Embeds the profile bytes read from the given file under fixed sRGB labels, so the labels
     * describe the file only when it is an sRGB profile. Each call appends another output intent
     * to the catalog. The file stream is closed by try-with-resources whether or not the intent is
     * built.
     */
    private void addOutputIntent(PDDocument doc, File iccProfileFile) throws Exception {
        try (InputStream colorProfile = new FileInputStream(iccProfileFile)) {
            PDOutputIntent intent = new PDOutputIntent(doc, colorProfile);
            intent.setInfo("sRGB IEC61966-2.1");
            intent.setOutputCondition("sRGB");
            intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
            intent.setRegistryName("http://www.color.org");
            doc.getDocumentCatalog().addOutputIntent(intent);
        }
    }
    
    // ========== Inner Classes ==========
    
    private static class FontAnalysisResult {
        /**
         * Every recorded occurrence goes into allFonts. nonEmbeddedFonts and type0Fonts hold the
         * occurrences that failed the embedding check or are Type0, and one occurrence can be in
         * both.
         */
        Set<FontInfo> allFonts = new HashSet<>();
        Set<FontInfo> nonEmbeddedFonts = new HashSet<>();
        Set<FontInfo> type0Fonts = new HashSet<>();
    }
    
    /**
     * One occurrence of a font: the key it was found under and the resources dictionary holding
     * it, so the replacement can be put back in exactly that place. There is no equals or hashCode
     * override, so each instance stays distinct in a set, and a font used under two keys or in two
     * resources objects is replaced in each.
     */
    private static class FontInfo {
        COSName resourceName;
        PDFont font;
        PDResources resources;
        
        FontInfo(COSName resourceName, PDFont font, PDResources resources) {
            this.resourceName = resourceName;
            this.font = font;
            this.resources = resources;
        }
    }
}
