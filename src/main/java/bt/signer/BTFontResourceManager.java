/*
 * Maps font names found in PDF documents to font files bundled on the classpath, and opens the
 * chosen file as a stream. Two static tables are filled once when the class loads and are only
 * read afterwards: one holds exact names, the other lowercase, space-free keys. The static block
 * also probes every listed path and reports missing ones without stopping.
 * getReplacementFontStream tries, in order, a stack-based check for the name ArialMT, an exact
 * table hit, keyword rules on the lowercased name, an exact hit on the normalized name, and a
 * substring search over the normalized keys. If nothing matches, or the chosen file cannot be
 * opened, it falls back to getDefaultFontStream, which tries the default path and then a file
 * inside the PDFBox jar.
 */
package bt.signer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BTFontResourceManager {
    
    // Map of font names to font resource paths
    private static final Map<String, String> FONT_MAPPINGS = new HashMap<>();
    
    // Secondary mappings for normalized font names
    private static final Map<String, String> NORMALIZED_MAPPINGS = new HashMap<>();
    
    // Default font
    private static final String DEFAULT_FONT = "/fonts/Arimo-Regular.ttf";
    
    // Font paths - Arial variants
    private static final String ARIAL_FONT = "/fonts/Arimo-Regular.ttf";
    /**
     * ARIAL_FONT holds the same path as DEFAULT_FONT, so a plain Arial match and the fallback open
     * the same file.
     */
    private static final String ARIAL_BOLD_FONT = "/fonts/Arimo-Bold.ttf";
    private static final String ARIAL_ITALIC_FONT = "/fonts/Arimo-Italic.ttf";
    private static final String ARIAL_BOLD_ITALIC_FONT = "/fonts/Arimo-BoldItalic.ttf";
    /**
     * The narrow constants reuse only two files: regular, italic and light narrow share one, and
     * bold, bold italic and medium narrow share the other.
     */
    private static final String ARIAL_NARROW_FONT = "/fonts/LiberationSansNarrow-Regular.ttf";
    private static final String ARIAL_NARROW_BOLD_FONT = "/fonts/LiberationSansNarrow-Bold.ttf";
    private static final String ARIAL_NARROW_ITALIC_FONT = "/fonts/LiberationSansNarrow-Regular.ttf";
    private static final String ARIAL_NARROW_BOLD_ITALIC_FONT = "/fonts/LiberationSansNarrow-Bold.ttf";
    private static final String ARIAL_NARROW_LIGHT_FONT = "/fonts/LiberationSansNarrow-Regular.ttf";
    private static final String ARIAL_NARROW_MEDIUM_FONT = "/fonts/LiberationSansNarrow-Bold.ttf";
    
    // Calibri font variants
    private static final String CALIBRI_FONT = "/fonts/Carlito-Regular.ttf";
    private static final String CALIBRI_BOLD_FONT = "/fonts/Carlito-Bold.ttf";
    private static final String CALIBRI_ITALIC_FONT = "/fonts/Carlito-Italic.ttf";
    private static final String CALIBRI_BOLD_ITALIC_FONT = "/fonts/Carlito-BoldItalic.ttf";
    /**
     * Light and medium Calibri have no files of their own; light shares the regular path and
     * medium the bold path.
     */
    private static final String CALIBRI_LIGHT_FONT = "/fonts/Carlito-Regular.ttf";
    private static final String CALIBRI_MEDIUM_FONT = "/fonts/Carlito-Bold.ttf";
    
    // Font paths - Other common fonts
    private static final String HELVETICA_FONT = "/fonts/NimbusSanL-Reg.otf";
    /**
     * Unlike the other families, the Helvetica replacements are .otf files, but every path is
     * loaded the same way, as a classpath resource.
     */
    private static final String HELVETICA_BOLD_FONT = "/fonts/NimbusSanL-Bol.otf";
    private static final String HELVETICA_ITALIC_FONT = "/fonts/NimbusSanL-RegIta.otf";
    private static final String HELVETICA_BOLD_ITALIC_FONT = "/fonts/NimbusSanL-BolIta.otf";
    private static final String TIMES_FONT = "/fonts/Tinos-Regular.ttf";
    private static final String TIMES_BOLD_FONT = "/fonts/Tinos-Bold.ttf";
    private static final String TIMES_ITALIC_FONT = "/fonts/Tinos-Italic.ttf";
    private static final String TIMES_BOLD_ITALIC_FONT = "/fonts/Tinos-BoldItalic.ttf";
    /**
     * The monospace set serves both the Courier names in the tables and any name whose lowercase
     * form contains courier or mono.
     */
    private static final String MONOSPACE_FONT = "/fonts/Cousine-Regular.ttf";
    private static final String MONOSPACE_BOLD_FONT = "/fonts/Cousine-Bold.ttf";
    private static final String MONOSPACE_ITALIC_FONT = "/fonts/Cousine-Italic.ttf";
    private static final String MONOSPACE_BOLD_ITALIC_FONT = "/fonts/Cousine-BoldItalic.ttf";
    
    // Symbol fonts
    private static final String SYMBOL_FONT = "/fonts/NotoSansSymbols-Regular.ttf";
    /**
     * Wingdings and Webdings go to this second symbol file, while Symbol and ZapfDingbats use
     * SYMBOL_FONT, both in the tables and in the keyword rules.
     */
    private static final String EXTENDED_SYMBOL_FONT = "/fonts/Symbola.ttf";
    
    static {
        // Primary Arial mappings
        FONT_MAPPINGS.put("Arial", ARIAL_FONT);
        // Keys here are case-sensitive and matched with equals, so each spelling a PDF may use,
        // such as ArialMT or Arial-BoldMT, needs its own entry.
        FONT_MAPPINGS.put("ArialMT", ARIAL_FONT);
        FONT_MAPPINGS.put("Arial-Regular", ARIAL_FONT);
        FONT_MAPPINGS.put("Arial Bold", ARIAL_BOLD_FONT);
        FONT_MAPPINGS.put("Arial-Bold", ARIAL_BOLD_FONT);
        FONT_MAPPINGS.put("Arial-BoldMT", ARIAL_BOLD_FONT);
        FONT_MAPPINGS.put("Arial Italic", ARIAL_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial-Italic", ARIAL_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial-ItalicMT", ARIAL_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial Bold Italic", ARIAL_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial-BoldItalic", ARIAL_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial-BoldItalicMT", ARIAL_BOLD_ITALIC_FONT);
        
        // Helvetica mappings
        FONT_MAPPINGS.put("Helvetica", HELVETICA_FONT);
        FONT_MAPPINGS.put("Helvetica-Regular", HELVETICA_FONT);
        FONT_MAPPINGS.put("Helvetica Bold", HELVETICA_BOLD_FONT);
        FONT_MAPPINGS.put("Helvetica-Bold", HELVETICA_BOLD_FONT);
        FONT_MAPPINGS.put("Helvetica Italic", HELVETICA_ITALIC_FONT);
        FONT_MAPPINGS.put("Helvetica-Italic", HELVETICA_ITALIC_FONT);
        FONT_MAPPINGS.put("Helvetica Bold Italic", HELVETICA_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Helvetica-BoldItalic", HELVETICA_BOLD_ITALIC_FONT);
        
        // Arial Narrow mappings
        FONT_MAPPINGS.put("Arial Narrow", ARIAL_NARROW_FONT);
        FONT_MAPPINGS.put("Arial-Narrow", ARIAL_NARROW_FONT);
        FONT_MAPPINGS.put("ArialNarrow", ARIAL_NARROW_FONT);
        FONT_MAPPINGS.put("ArialMT-Narrow", ARIAL_NARROW_FONT);
        // Condensed names count as narrow, which agrees with the narrow-or-condensed test in the
        // keyword rules.
        FONT_MAPPINGS.put("Arial Condensed", ARIAL_NARROW_FONT);
        FONT_MAPPINGS.put("Arial-Condensed", ARIAL_NARROW_FONT);
        FONT_MAPPINGS.put("Arial Narrow Bold", ARIAL_NARROW_BOLD_FONT);
        FONT_MAPPINGS.put("Arial-Narrow-Bold", ARIAL_NARROW_BOLD_FONT);
        FONT_MAPPINGS.put("ArialNarrowBold", ARIAL_NARROW_BOLD_FONT);
        FONT_MAPPINGS.put("Arial Condensed Bold", ARIAL_NARROW_BOLD_FONT);
        FONT_MAPPINGS.put("Arial Narrow Italic", ARIAL_NARROW_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial-Narrow-Italic", ARIAL_NARROW_ITALIC_FONT);
        FONT_MAPPINGS.put("ArialNarrowItalic", ARIAL_NARROW_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial Narrow Bold Italic", ARIAL_NARROW_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("ArialNarrowBoldItalic", ARIAL_NARROW_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Arial Narrow Medium", ARIAL_NARROW_MEDIUM_FONT);
        FONT_MAPPINGS.put("Arial-Narrow-Medium", ARIAL_NARROW_MEDIUM_FONT);
        FONT_MAPPINGS.put("ArialNarrowMedium", ARIAL_NARROW_MEDIUM_FONT);
        FONT_MAPPINGS.put("Arial Narrow Light", ARIAL_NARROW_LIGHT_FONT);
        FONT_MAPPINGS.put("Arial-Narrow-Light", ARIAL_NARROW_LIGHT_FONT);
        FONT_MAPPINGS.put("ArialNarrowLight", ARIAL_NARROW_LIGHT_FONT);
        
        // Calibri mappings
        FONT_MAPPINGS.put("Calibri", CALIBRI_FONT);
        FONT_MAPPINGS.put("Calibri-Regular", CALIBRI_FONT);
        FONT_MAPPINGS.put("Calibri Bold", CALIBRI_BOLD_FONT);
        FONT_MAPPINGS.put("Calibri-Bold", CALIBRI_BOLD_FONT);
        FONT_MAPPINGS.put("Calibri Italic", CALIBRI_ITALIC_FONT);
        FONT_MAPPINGS.put("Calibri-Italic", CALIBRI_ITALIC_FONT);
        FONT_MAPPINGS.put("Calibri Bold Italic", CALIBRI_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Calibri-BoldItalic", CALIBRI_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Calibri Light", CALIBRI_LIGHT_FONT);
        FONT_MAPPINGS.put("Calibri-Light", CALIBRI_LIGHT_FONT);
        FONT_MAPPINGS.put("CalibriaLight", CALIBRI_LIGHT_FONT);
        FONT_MAPPINGS.put("Calibri Medium", CALIBRI_MEDIUM_FONT);
        FONT_MAPPINGS.put("Calibri-Medium", CALIBRI_MEDIUM_FONT);
        
        // Times mappings
        FONT_MAPPINGS.put("Times", TIMES_FONT);
        FONT_MAPPINGS.put("Times New Roman", TIMES_FONT);
        FONT_MAPPINGS.put("TimesNewRoman", TIMES_FONT);
        // PostScript-style names such as TimesNewRomanPSMT are listed here because this table is
        // consulted before normalization strips ps and mt.
        FONT_MAPPINGS.put("TimesNewRomanPSMT", TIMES_FONT);
        FONT_MAPPINGS.put("Times Bold", TIMES_BOLD_FONT);
        FONT_MAPPINGS.put("Times-Bold", TIMES_BOLD_FONT);
        FONT_MAPPINGS.put("Times New Roman Bold", TIMES_BOLD_FONT);
        FONT_MAPPINGS.put("Times Italic", TIMES_ITALIC_FONT);
        FONT_MAPPINGS.put("Times-Italic", TIMES_ITALIC_FONT);
        FONT_MAPPINGS.put("Times New Roman Italic", TIMES_ITALIC_FONT);
        FONT_MAPPINGS.put("Times Bold Italic", TIMES_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Times New Roman Bold Italic", TIMES_BOLD_ITALIC_FONT);
        
        // Courier/Monospace mappings
        FONT_MAPPINGS.put("Courier", MONOSPACE_FONT);
        FONT_MAPPINGS.put("Courier New", MONOSPACE_FONT);
        FONT_MAPPINGS.put("CourierNew", MONOSPACE_FONT);
        FONT_MAPPINGS.put("Courier Bold", MONOSPACE_BOLD_FONT);
        FONT_MAPPINGS.put("Courier-Bold", MONOSPACE_BOLD_FONT);
        FONT_MAPPINGS.put("Courier New Bold", MONOSPACE_BOLD_FONT);
        FONT_MAPPINGS.put("Courier Italic", MONOSPACE_ITALIC_FONT);
        FONT_MAPPINGS.put("Courier-Italic", MONOSPACE_ITALIC_FONT);
        FONT_MAPPINGS.put("Courier New Italic", MONOSPACE_ITALIC_FONT);
        FONT_MAPPINGS.put("Courier Bold Italic", MONOSPACE_BOLD_ITALIC_FONT);
        FONT_MAPPINGS.put("Courier New Bold Italic", MONOSPACE_BOLD_ITALIC_FONT);
        
        // Symbol fonts
        FONT_MAPPINGS.put("Symbol", SYMBOL_FONT);
        FONT_MAPPINGS.put("ZapfDingbats", SYMBOL_FONT);
        FONT_MAPPINGS.put("Wingdings", EXTENDED_SYMBOL_FONT);
        FONT_MAPPINGS.put("Webdings", EXTENDED_SYMBOL_FONT);
        
        // Normalized mappings (lowercase, no spaces) - for better matching
        NORMALIZED_MAPPINGS.put("arial", ARIAL_FONT);
        // Keys are lowercase with no spaces, dashes or underscores, the form normalizeFontName
        // returns; a key in any other form can never be matched by either normalized stage.
        NORMALIZED_MAPPINGS.put("arialbold", ARIAL_BOLD_FONT);
        NORMALIZED_MAPPINGS.put("arialitalic", ARIAL_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("arialbolditalic", ARIAL_BOLD_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrow", ARIAL_NARROW_FONT);
        NORMALIZED_MAPPINGS.put("arialcondensed", ARIAL_NARROW_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrowbold", ARIAL_NARROW_BOLD_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrowitalic", ARIAL_NARROW_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrowbolditalic", ARIAL_NARROW_BOLD_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrowmedium", ARIAL_NARROW_MEDIUM_FONT);
        NORMALIZED_MAPPINGS.put("arialnarrowlight", ARIAL_NARROW_LIGHT_FONT);
        NORMALIZED_MAPPINGS.put("calibri", CALIBRI_FONT);
        NORMALIZED_MAPPINGS.put("calibribold", CALIBRI_BOLD_FONT);
        NORMALIZED_MAPPINGS.put("calibriitalic", CALIBRI_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("calibribolditalic", CALIBRI_BOLD_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("calibrilight", CALIBRI_LIGHT_FONT);
        NORMALIZED_MAPPINGS.put("calibrimedium", CALIBRI_MEDIUM_FONT);
        NORMALIZED_MAPPINGS.put("times", TIMES_FONT);
        NORMALIZED_MAPPINGS.put("timesnewroman", TIMES_FONT);
        NORMALIZED_MAPPINGS.put("timesbold", TIMES_BOLD_FONT);
        NORMALIZED_MAPPINGS.put("timesitalic", TIMES_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("timesbolditalic", TIMES_BOLD_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("courier", MONOSPACE_FONT);
        NORMALIZED_MAPPINGS.put("couriernew", MONOSPACE_FONT);
        NORMALIZED_MAPPINGS.put("courierbold", MONOSPACE_BOLD_FONT);
        NORMALIZED_MAPPINGS.put("courieritalic", MONOSPACE_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("courierbolditalic", MONOSPACE_BOLD_ITALIC_FONT);
        NORMALIZED_MAPPINGS.put("symbol", SYMBOL_FONT);
        NORMALIZED_MAPPINGS.put("zapfdingbats", SYMBOL_FONT);
        NORMALIZED_MAPPINGS.put("wingdings", EXTENDED_SYMBOL_FONT);
        NORMALIZED_MAPPINGS.put("webdings", EXTENDED_SYMBOL_FONT);
        
        // Check if all resources exist
        checkFontResources();
    }
    
    /**
     * Get an input stream for the replacement font for a PDF font
     * @param pdfFontName Original PDF font name
     * @return Input stream for the replacement font, or the default font stream if none can be loaded
     */
    public InputStream getReplacementFontStream(String pdfFontName) {
        // Null and empty names skip all matching and go straight to the default-font lookup
        // instead of raising an exception.
        if (pdfFontName == null || pdfFontName.isEmpty()) {
            Debug.error("Empty font name provided");
            return getDefaultFontStream();
        }
        
        Debug.println("Finding replacement for font: '" + pdfFontName + "'");
        
        // Only the exact name ArialMT triggers this check: each frame of the current thread's
        // stack is turned into text with toString, and the first frame containing for Arial Narrow
        // or for Calibri Light decides the file.
        if (pdfFontName.equals("ArialMT")) {
            // Check stack
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (StackTraceElement element : stack) {
                String stackStr = element.toString();
                if (stackStr.contains("for Arial Narrow")) {
                    Debug.println("Intercepted PDFBox fallback for Arial Narrow");
                    // These returns bypass the resource check further down, so if the narrow or
                    // Carlito file is absent the caller gets null here instead of the default
                    // stream.
                    return getClass().getResourceAsStream("/fonts/LiberationSansNarrow-Regular.ttf");
                } else if (stackStr.contains("for Calibri Light")) {
                    Debug.println("Intercepted PDFBox fallback for Calibri Light");
                    return getClass().getResourceAsStream("/fonts/Carlito-Regular.ttf");
                }
            }
        }
        
        // Exact name lookup
        String fontPath = FONT_MAPPINGS.get(pdfFontName);
        
        // An exact hit skips every later stage, since each following block runs only while
        // fontPath is still null.
        if (fontPath != null) {
            Debug.println("Found exact match for: " + pdfFontName);
        }
        
        // If no match, try more detailed pattern matching
        if (fontPath == null) {
            // Keyword rules run on the lowercased raw name, so subset prefixes and punctuation do
            // not hide the family; for example, ABCDEF+Arial,Bold contains arial and bold and
            // resolves to ARIAL_BOLD_FONT.
            String lowerName = pdfFontName.toLowerCase();
            
            // Families are tested in a fixed order, so a name containing both arial and times
            // resolves as Arial; every branch assigns a path, so a name with any of these keywords
            // never reaches the normalized stages.
            if (lowerName.contains("arial")) {
                if (lowerName.contains("narrow") || lowerName.contains("condensed")) {
                    // Narrow variants
                    if (lowerName.contains("bold") && lowerName.contains("italic")) {
                        // Bold plus italic is tested before bold alone, but for narrow names both
                        // cases pick the narrow bold file, so a bold italic narrow name opens the
                        // same resource as a bold one.
                        fontPath = ARIAL_NARROW_BOLD_FONT;
                    } else if (lowerName.contains("bold")) {
                        fontPath = ARIAL_NARROW_BOLD_FONT;
                    } else if (lowerName.contains("italic")) {
                        fontPath = ARIAL_NARROW_ITALIC_FONT;
                    } else if (lowerName.contains("light")) {
                        fontPath = ARIAL_NARROW_LIGHT_FONT;
                    } else if (lowerName.contains("medium")) {
                        fontPath = ARIAL_NARROW_MEDIUM_FONT;
                    } else {
                        fontPath = ARIAL_NARROW_FONT;
                    }
                    Debug.println("Special handling for Arial Narrow/Condensed: " + fontPath);
                } else {
                    // Regular Arial variants
                    if (lowerName.contains("bold") && lowerName.contains("italic")) {
                        fontPath = ARIAL_BOLD_ITALIC_FONT;
                    } else if (lowerName.contains("bold")) {
                        fontPath = ARIAL_BOLD_FONT;
                    } else if (lowerName.contains("italic")) {
                        fontPath = ARIAL_ITALIC_FONT;
                    } else {
                        fontPath = ARIAL_FONT;
                    }
                    Debug.println("Special handling for Arial: " + fontPath);
                }
            } else if (lowerName.contains("calibri")) {
                // Calibri variants
                if (lowerName.contains("bold") && lowerName.contains("italic")) {
                    // For Calibri, light and medium are checked only after bold and italic, so a
                    // name such as Calibri Bold Light resolves to the bold file.
                    fontPath = CALIBRI_BOLD_ITALIC_FONT;
                } else if (lowerName.contains("bold")) {
                    fontPath = CALIBRI_BOLD_FONT;
                } else if (lowerName.contains("italic")) {
                    fontPath = CALIBRI_ITALIC_FONT;
                } else if (lowerName.contains("light")) {
                    fontPath = CALIBRI_LIGHT_FONT;
                } else if (lowerName.contains("medium")) {
                    fontPath = CALIBRI_MEDIUM_FONT;
                } else {
                    fontPath = CALIBRI_FONT;
                }
                Debug.println("Special handling for Calibri: " + fontPath);
            } else if (lowerName.contains("times") || lowerName.contains("roman")) {
                // Times variants
                if (lowerName.contains("bold") && lowerName.contains("italic")) {
                    // The word roman alone is enough to choose Times, so any name containing
                    // roman, not only Times New Roman, lands in this branch.
                    fontPath = TIMES_BOLD_ITALIC_FONT;
                } else if (lowerName.contains("bold")) {
                    fontPath = TIMES_BOLD_FONT;
                } else if (lowerName.contains("italic")) {
                    fontPath = TIMES_ITALIC_FONT;
                } else {
                    fontPath = TIMES_FONT;
                }
                Debug.println("Special handling for Times: " + fontPath);
            } else if (lowerName.contains("courier") || lowerName.contains("mono")) {
                // Monospace variants
                if (lowerName.contains("bold") && lowerName.contains("italic")) {
                    // The mono test claims any name containing mono, whatever its family, along
                    // with all Courier names.
                    fontPath = MONOSPACE_BOLD_ITALIC_FONT;
                } else if (lowerName.contains("bold")) {
                    fontPath = MONOSPACE_BOLD_FONT;
                } else if (lowerName.contains("italic")) {
                    fontPath = MONOSPACE_ITALIC_FONT;
                } else {
                    fontPath = MONOSPACE_FONT;
                }
                Debug.println("Special handling for Courier/Monospace: " + fontPath);
            } else if (lowerName.contains("symbol") || lowerName.contains("ding") ||
                      lowerName.contains("webding") || lowerName.contains("wingding")) {
                // Symbol fonts
                fontPath = lowerName.contains("wingding") || lowerName.contains("webding") ? EXTENDED_SYMBOL_FONT : SYMBOL_FONT;
                // The ding test already covers wingding and webding, so the inner choice alone
                // separates them: those two take EXTENDED_SYMBOL_FONT, and every other name in
                // this branch, such as a ZapfDingbats variant, takes SYMBOL_FONT.
                Debug.println("Special handling for Symbol font: " + fontPath);
            }
        }
        
        // Normalize name and check
        if (fontPath == null) {
            // This stage is reached only when no keyword matched, so it serves names whose keyword
            // is split by separators: Cour-ier contains none of the keywords, but it normalizes to
            // courier and hits MONOSPACE_FONT.
            String normalizedName = normalizeFontName(pdfFontName);
            fontPath = NORMALIZED_MAPPINGS.get(normalizedName);
            
            if (fontPath != null) {
                Debug.println("Found normalized match: " + normalizedName);
            }
        }
        
        // Partial matching
        if (fontPath == null) {
            // normalizeFontName is run again here; apart from another debug line it has no side
            // effect, so the result equals the one from the previous stage.
            String normalizedName = normalizeFontName(pdfFontName);
            // HashMap iteration order is unspecified, so when several keys occur in the name, the
            // one taken depends on that order and not on key length; for example,
            // courierbolditalicx contains courier, courierbold and courierbolditalic, which point
            // to three different files.
            for (Map.Entry<String, String> entry : NORMALIZED_MAPPINGS.entrySet()) {
                if (normalizedName.contains(entry.getKey())) {
                    fontPath = entry.getValue();
                    Debug.println("Using partial match: " + entry.getKey() + " for " + normalizedName);
                    break;
                }
            }
        }
        
        // If we found a match, use it
        if (fontPath != null) {
            // The paths start with a slash, so Class.getResourceAsStream resolves them from the
            // classpath root rather than from the bt.signer package; a null result means the file
            // is not packaged.
            InputStream stream = getClass().getResourceAsStream(fontPath);
            // On success the open stream goes to the caller, who must close it, since this method
            // keeps no reference to it.
            if (stream != null) {
                Debug.println("Successfully loaded font: " + fontPath + " for " + pdfFontName);
                return stream;
            } else {
                Debug.error("Font resource not found: " + fontPath);
            }
        } else {
            // Both this branch and the failed-load branch end in the default font below, so an
            // unknown name and a missing mapped file look the same to the caller.
            Debug.println("No replacement font available for " + pdfFontName);
        }
        
        // Return default font as fallback
        return getDefaultFontStream();
    }
    
    /**
     * Normalize a font name for better matching
     */
    private String normalizeFontName(String fontName) {
        // Remove any subset prefix (ABCDEF+)
        int plusIndex = fontName.indexOf('+');
        // Only the text after the first plus sign is kept, so ABCDEF+Arial-BoldMT becomes
        // Arial-BoldMT.
        if (plusIndex != -1) {
            fontName = fontName.substring(plusIndex + 1);
        }
                
        // Convert to lowercase and turn separators into spaces
        String normalized = fontName.toLowerCase();
        // Dashes and underscores become spaces, and all spaces are dropped at the end, so
        // Arial-Bold, Arial_Bold and Arial Bold all collapse to arialbold.
        normalized = normalized.replace('-', ' ');
        normalized = normalized.replace('_', ' ');
        normalized = normalized.trim();
        
        // Remove common suffixes
        normalized = normalized.replace("mt", "");
        // These removals apply anywhere in the string, not only at its end; continuing the
        // example, arial boldmt loses mt and becomes arial bold.
        normalized = normalized.replace("ps", "");
        normalized = normalized.replace("truetype", "");
        
        // Remove spaces
        String noSpaces = normalized.replaceAll("\\s+", "");
        
        // The log shows fontName after the prefix was cut, together with the spaced form, but only
        // the space-free form is returned, so Arial-BoldMT ends as arialbold.
        Debug.println("Normalized '" + fontName + "' to '" + normalized + "' and '" + noSpaces + "'");
        return noSpaces;
    }
    
    /**
     * Check if all font resources exist
     */
    private static void checkFontResources() {
        // This is called once from the static block after both tables are filled; an earlier call
        // would make these loops see empty maps. Missing files are only reported and stay in the
        // tables, so a lookup can still choose a path that then fails to open.
        for (Map.Entry<String, String> entry : FONT_MAPPINGS.entrySet()) {
            checkFontResource(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : NORMALIZED_MAPPINGS.entrySet()) {
            checkFontResource(entry.getKey(), entry.getValue());
        }
        // The default path is checked under the label DEFAULT, so its report can be told apart
        // from table entries that share the same path.
        checkFontResource("DEFAULT", DEFAULT_FONT);
    }
    
    /**
     * Check if a specific font resource exists
     */
    private static void checkFontResource(String fontName, String fontPath) {
        // Opening the stream serves as the existence test; it is closed at once and nothing is
        // cached, so every later lookup opens the file again.
        InputStream stream = BTFontResourceManager.class.getResourceAsStream(fontPath);
        if (stream == null) {
            Debug.error("Font resource not found for " + fontName + ": " + fontPath);
        } else {
            // Close the stream immediately - we're just checking if it exists
            try {
                stream.close();
            } catch (Exception e) {
                // A close failure is reported but changes nothing else, since the resource was
                // already found.
                Debug.error("Failed to close font resource stream for " + fontName);
            }
        }
    }
    
    /**
     * Get the default font stream
     */
    private InputStream getDefaultFontStream() {
        // First try the specified default font
        InputStream stream = getClass().getResourceAsStream(DEFAULT_FONT);
        
        // A null here means the default file is not on the classpath; the next attempt reads
        // LiberationSans-Regular from the PDFBox jar's own resources.
        if (stream == null) {
            Debug.error("Default font not found: " + DEFAULT_FONT);
            
            // As last resort, try built-in fonts from PDFBox
            stream = getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf");
            
            if (stream == null) {
                Debug.error("PDFBox default font not found. Font embedding will fail.");
            } else {
                Debug.println("Using PDFBox default font as last resort");
            }
        }
        
        // This may return null when neither file is present, and getReplacementFontStream passes
        // that null on to its caller unchanged.
        return stream;
    }
}
