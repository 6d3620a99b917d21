package bt.signer;

import com.github.romankh3.image.comparison.ImageComparison;
import com.github.romankh3.image.comparison.model.ImageComparisonResult;
import com.github.romankh3.image.comparison.model.ImageComparisonState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.xmpbox.type.BadFieldValueException;

/**
 * Class responsible for converting a PDF document to PDF/A-3b compliant format (ISO 19005-3).
 * PDF/A-3b is a special format for long-term preservation of electronic documents.
 */
public class BTPDFToPDFA3bConverterLegacy {
	
	/**
	 * This is null until convertToPDFA3b has run past font embedding, and then holds the font
	 * analysis of the modified document.
	 */
	private String embeddFontLog;

	private boolean _validateCompliance = true;
	
	public BTPDFToPDFA3bConverterLegacy() {
		
	}
	
    public String getFontEmbeddingLog() {
    	return embeddFontLog;
    }
	
    /**
     * Converts the input PDF file to PDF/A-3b compliant format.
     * This method orchestrates the entire conversion process, including font embedding,
     * metadata setup, and color profile assignment.
     * 
     * @param inputFile The input PDF file to convert
     * @param outputFile The output PDF file to create
     * @return A log string containing information about the font embedding process
     * @throws Exception If any error occurs during conversion
     */
    public String convertToPDFA3b(Path tempdir, File inputFile, File outputFile) throws Exception {
    	
        try (PDDocument doc = PDDocument.load(inputFile)) {
        		
        	//Analyze the fonts of the original pdf (debugging)
        	BTPdfFontAnalyzer fontAnalyzer = new BTPdfFontAnalyzer();
        	// This analysis is taken before any change, so the returned log holds the fonts of the
        	// input followed by those after embedding.
        	String analyzedString = fontAnalyzer.analyzeFonts(doc);
        	
        	// Annotations are processed before the long-string truncation, so removed annotations
        	// are never truncated.
        	processAnnotations(doc);
        	
            // Font embedding process
            BTPDFA3bFontEmbedder embedder = new BTPDFA3bFontEmbedder();
            embedder.detectAndEmbedFonts(doc);
            embeddFontLog = fontAnalyzer.analyzeFonts(doc);
            
            // Disable interpolation on all images
            disableImageInterpolation(doc); 
            
            // Set PDF/A-3b metadata
            BTPDFA3bMetadataHandlerLegacy metadataHandler = new BTPDFA3bMetadataHandlerLegacy();
            metadataHandler.setPDFA3bMetadata(doc); 
            
            // Ensure AcroForm dictionary exists (required for PDF/A-3b compliance)
            ensureAcroFormExists(doc);
            
            // Truncate overly long strings (required for PDF/A compliance)
			BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
			BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
			BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);
            
            // Handle color spaces and output intent
            BTPDFA3bIntentHandler intentHandler = new BTPDFA3bIntentHandler();
            // Whether the document uses DeviceCMYK picks the default color space. The output
            // intent is set in both branches with that same flag.
            boolean isCmyk = intentHandler.usesDeviceCMYK(doc);
            if (isCmyk) {
                intentHandler.setDefaultCMYKColorSpace(doc);
                intentHandler.setOutputIntent(doc, isCmyk);
            } else {
                intentHandler.setDefaultRGBColorSpace(doc);
                intentHandler.setOutputIntent(doc, isCmyk);
            }
            
            // Ensure optional content properties have names (required for PDF/A-3b compliance)
            this.ensureOptionalContentHasName(doc);
            
            // Save the PDF document in PDF/A-3b format
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // The file must be written before validation, because the metadata validator is
                // built from the output path rather than from the in-memory document.
                doc.save(fos);
            }
            
            if (this._validateCompliance == true)
                validate(doc, outputFile);
            
            // The document is closed before the image comparison because the comparison reloads
            // both files from disk. The enclosing try-with-resources still calls close again when
            // the block exits.
            doc.close();
            
            //Compare pdf as image at 144 dpi
            double difference = comparePDFAsImagesWithTolerance(tempdir, inputFile, outputFile, 144, 0.01);
            
            // The difference is that per-page average. For example, 3 pages at 0%, 0.5% and 3.1%
            // give 3.6 / 3 = 1.2, which triggers the analysis copy.
            if (difference > 1) {
            	
            	// Determine the directory for storing analysis files (one level above temp folder)
                Path targetDir = tempdir;
                // For example, a tempdir of "work/MyTemp/job1" has the parent "MyTemp", whose
                // lowercase name ends in "temp", so the warnings folder goes into "work/MyTemp".
                // Any other parent keeps the folder inside tempdir.
                Path parentDir = tempdir.getParent();
                if (parentDir != null) {
                    String parentName = parentDir.getFileName().toString().toLowerCase();
                    if (parentName.endsWith("temp")) {
                        targetDir = parentDir;
                    }
                }
                
                // Create analysis directory
                targetDir = targetDir.resolve("pdf_analyze_warnings");
                Files.createDirectories(targetDir);
                
                // Copy converted PDF to analysis directory
                String cleanedPdfName = cleanupFileName(outputFile.getName());
                Path convertedPdfTarget = targetDir.resolve(cleanedPdfName);
                // REPLACE_EXISTING lets a later conversion with the same cleaned name overwrite
                // the earlier copy.
                Files.copy(outputFile.toPath(), convertedPdfTarget, StandardCopyOption.REPLACE_EXISTING);
                
                // Find and copy difference image if it exists
                String inputPdfName = inputFile.getName();
                // This uses the same stem rule as comparePDFAsImagesWithTolerance, so both sides
                // arrive at the same diff file name. ".PDF" in any case is stripped too.
                if (inputPdfName.toLowerCase().endsWith(".pdf")) {
                    inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4);
                }
                
                File combinedDiffFile = new File(tempdir.toFile(), inputPdfName + "_combined_diff.png");
                // The diff image is written there only when at least one page passed the
                // thresholds. Without it the PDF is still copied, but nothing is logged.
                if (combinedDiffFile.exists()) {
                    String cleanedDiffName = cleanupCombinedDiffFileName(combinedDiffFile.getName());
                    Path combinedDiffTarget = targetDir.resolve(cleanedDiffName);
                    Files.copy(combinedDiffFile.toPath(), combinedDiffTarget, StandardCopyOption.REPLACE_EXISTING);
                    Debug.error("Difference too large (" + difference + "%). Copied PDF to : " + convertedPdfTarget + " and diff image to: " + combinedDiffTarget);
                }
            }
            
            String log = analyzedString + embeddFontLog;
            
            Debug.println("PDF saved as PDF/A-3b compliant file: " + outputFile.getAbsolutePath());
            
            return log;
        }
    }
    
    /**
     * The prefix is removed only at the start of the name. Every GUID-like match is removed, and
     * its last group accepts twelve or more hex digits. For example,
     * "temp_analysis_report_123e4567-e89b-12d3-a456-426614174000.pdf" becomes "report.pdf".
     */
    private static String cleanupFileName(String originalName) {
        // Remove temp_analysis_ prefix
        String cleaned = originalName.replaceFirst("^temp_analysis_", "");
        
        // Remove GUID patterns preceded by an underscore
        cleaned = cleaned.replaceAll("_[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12,}", "");
        
        return cleaned;
    }
    
    /**
     * Order matters here: the GUID in front of "_combined_diff" is removed first. So
     * "temp_analysis_report_<guid>_combined_diff.png" becomes "report_diff.png".
     */
    private static String cleanupCombinedDiffFileName(String originalName) {
        // First apply the same cleanup
        String cleaned = cleanupFileName(originalName);
        
        // Replace _combined_diff with _diff
        cleaned = cleaned.replace("_combined_diff", "_diff");
        
        return cleaned;
    }
    
    /**
     * Validates the generated PDF/A-3b document.
     * Checks font compliance and metadata correctness.
     * 
     * @param doc The PDF document to validate
     * @param outputFile The output file being validated (used for logging)
     */
    private void validate(PDDocument doc, File outputFile) {
		// Both checked exceptions are printed and swallowed, so a failed validation never stops
		// the conversion. Non-compliant fonts are only logged.
		try {
	        // Validate font compliance
	        boolean isCompliant = BTPdfValidator.validatePdfA3bFontCompliance(doc, outputFile.getName());
	        if (!isCompliant) {
	        	Debug.println(outputFile.getName() + " marked as non valid in BTPdfValidator");
	        }

	        // Validate and correct metadata
	        BTPDFA3bMetadataValidator validator = new BTPDFA3bMetadataValidator(outputFile.getAbsolutePath());
	        validator.validateAndCorrect(true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadFieldValueException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Compares two PDFs (original vs converted) using ImageComparison.
	 * 
	 * @param inputPDF The original PDF
	 * @param outputPDF The converted PDF
	 * @param dpi Rendering DPI (e.g., 144 for good quality)
	 * @param tolerance Pixel tolerance level passed to ImageComparison
	 * @return The average difference per page in percent
	 * @throws IOException if an error occurs
	 */
	public double comparePDFAsImagesWithTolerance(Path tempdir, File inputPDF, File outputPDF, int dpi, double tolerance) throws IOException {
	    List<BufferedImage> diffImages = new ArrayList<>();
	    double averageDiff;
	    
	    
	    try (PDDocument inputDoc = PDDocument.load(inputPDF);
	         PDDocument outputDoc = PDDocument.load(outputPDF)) {
	         
	        // The lenient renderers keep a page with an invalid cm matrix from aborting the whole
	        // comparison.
	        PDFRenderer inputRenderer = new LenientPdfRenderer(inputDoc);
	        PDFRenderer outputRenderer = new LenientPdfRenderer(outputDoc);
	        
	        // Pages beyond the shorter document are never compared, so an added or dropped page
	        // does not show up in the result.
	        int numPages = Math.min(inputDoc.getNumberOfPages(), outputDoc.getNumberOfPages());
	        double totalDiff = 0;
	        
	        for (int i = 0; i < numPages; i++) {
	            BufferedImage imgInput = inputRenderer.renderImageWithDPI(i, dpi);
	            BufferedImage imgOutput = outputRenderer.renderImageWithDPI(i, dpi);
	            	            
	            
	            // Compare by excluding black/white pixels. The function returns a % of difference, so 1.5 = 1.5% of pixels are different
	            double diffIgnoringBW = compareImagesIgnoringBlackWhite(imgInput, imgOutput, 30);
	            totalDiff += diffIgnoringBW;
	            
	            ImageComparison comparison = new ImageComparison(imgInput, imgOutput);
	            comparison.setPixelToleranceLevel(tolerance);
	            ImageComparisonResult result = comparison.compareImages();
	            
	            double diffPercentage = result.getDifferencePercent();           
	            
	            // This only decides whether a page's diff image is kept, and all three tests must
	            // hold. The ImageComparison percentage never enters the returned average.
	            if (diffIgnoringBW > 6 && diffPercentage > 1 && result.getImageComparisonState() != ImageComparisonState.MATCH) {
	                BufferedImage diffImage = result.getResult();
	                diffImages.add(diffImage);	               
	            }
	        }
	        
	        BufferedImage combinedDiff = null;
	        File combinedDiffFile = null;
	        // Create and save combined difference image if there are any differences
	        if (!diffImages.isEmpty()) {
	        	
	            int maxWidth = 0;
	            int totalHeight = 0;
	            
	            // Calculate dimensions for combined image
	            for (BufferedImage img : diffImages) {
	                maxWidth = Math.max(maxWidth, img.getWidth());
	                totalHeight += img.getHeight();
	            }
	            
	            // Create a new image to hold all difference images
	            combinedDiff = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
	            Graphics2D g2d = combinedDiff.createGraphics();
	            
	            // Fill background with white
	            g2d.setColor(Color.WHITE);
	            g2d.fillRect(0, 0, maxWidth, totalHeight);
	            
	            // Draw each difference image
	            int currentY = 0;            
	            for (BufferedImage img : diffImages) {
	                // Create new image with correct dimensions
	                BufferedImage rgbImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
	                // Each diff image is first redrawn into TYPE_INT_RGB, so the combined image
	                // receives plain RGB pixels. Narrower pages end up left-aligned on the white
	                // background.
	                Graphics2D gDiff = rgbImg.createGraphics();
	                gDiff.drawImage(img, 0, 0, null);
	                gDiff.dispose();
	                
	                // Draw the RGB image to the combined image
	                g2d.drawImage(rgbImg, 0, currentY, null);
	                currentY += rgbImg.getHeight();	               
	            }
	            
	            g2d.dispose();
		            
	            // Save combined difference image
	            String inputPdfName = inputPDF.getName();
	            if (inputPdfName.toLowerCase().endsWith(".pdf")) {
	                inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4); // Remove .pdf extension
	            }
	            // The caller rebuilds this name from the input file name as "<name without
	            // .pdf>_combined_diff.png", so the two must match. An existing file with that name
	            // is overwritten.
	            combinedDiffFile = new File(tempdir.toFile(), inputPdfName + "_combined_diff.png");
	            ImageIO.write(combinedDiff, "png", combinedDiffFile);
	            
	            Debug.println("Pdf difference: " + totalDiff + "% with diff image: " + combinedDiffFile.getPath() );
	        }
	        
	        // This averages the black/white-ignoring percentage over the compared pages, including
	        // pages without differences. With zero compared pages this is 0.0 / 0, which gives
	        // NaN, and NaN never passes the "> 1" check of the caller.
	        averageDiff = totalDiff / numPages;	 
	    }
	    
	    return averageDiff;
	}
	
	/**
	 * Compares two images while excluding pure black and white pixels from the comparison.
	 * This reduces false positives when pure black/white pixels may vary slightly due to PDF conversion.
	 * 
	 * @param img1 The first image to compare
	 * @param img2 The second image to compare
	 * @param tolerance The color distance tolerance (0-255)
	 * @return The percentage of different pixels (0-100)
	 */
	private static double compareImagesIgnoringBlackWhite(BufferedImage img1, BufferedImage img2, double tolerance) {
	    // When the two renderings differ in size, only the overlapping area is compared. Extra
	    // rows or columns on either side are ignored.
	    int width = Math.min(img1.getWidth(), img2.getWidth());
	    int height = Math.min(img1.getHeight(), img2.getHeight());
	    int numDifferent = 0;
	    int numRelevant = 0; // Pixels that are not pure black or white
	    // With tolerance 30 the limit is a squared RGB distance of 900. (100,100,100) against
	    // (115,115,115) gives 675 and counts as equal; against (120,120,120) it gives 1200 and
	    // counts as different.
	    double toleranceSquared = tolerance * tolerance; // Pre-calculate for optimization
	    
	    for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            int rgb1 = img1.getRGB(x, y) & 0xFFFFFF; // Mask out alpha channel
	            int rgb2 = img2.getRGB(x, y) & 0xFFFFFF;
	            
	            // Skip pixels that are pure black or pure white in either image
	            if (isPureBlackOrWhite(rgb1) || isPureBlackOrWhite(rgb2)) {
	                // A pixel that is pure black or white in either image is skipped. Content that
	                // turns fully white or black on one side is therefore not counted as a
	                // difference.
	                continue;
	            }
	            
	            numRelevant++;
	            
	            // Only compare pixels that are not pure black or white
	            if (!arePixelsSimilar(rgb1, rgb2, toleranceSquared)) {
	                numDifferent++;
	            }
	        }
	    }
	    
	    // Handle edge case where all pixels might be pure black/white
	    if (numRelevant == 0) {
	        // A page made only of pure black and white pixels therefore adds 0 to the average.
	        return 0.0;
	    }
	    
	    return (numDifferent * 100.0) / numRelevant;
	}

	/**
	 * Creates a difference image highlighting differences between two images,
	 * while ignoring pure black and white pixels.
	 * 
	 * @param img1 The first image
	 * @param img2 The second image
	 * @param tolerance The color distance tolerance
	 * @return A BufferedImage showing only the differences
	 */
	private static BufferedImage createDiffImageIgnoringBlackWhite(BufferedImage img1, BufferedImage img2, double tolerance) {
	    int width = Math.min(img1.getWidth(), img2.getWidth());
	    int height = Math.min(img1.getHeight(), img2.getHeight());
	    // The diff image covers only the overlapping area of both images.
	    BufferedImage diffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    double toleranceSquared = tolerance * tolerance;
	    
	    // Create a red difference highlight for significant differences
	    int diffColor = 0xFF0000; // Red for differences
	    
	    for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            // Remove alpha channel
	            int rgb1 = img1.getRGB(x, y) & 0xFFFFFF;
	            int rgb2 = img2.getRGB(x, y) & 0xFFFFFF;
	            
	            if (isPureBlackOrWhite(rgb1) || isPureBlackOrWhite(rgb2)) {
	                // If either pixel is pure black or white, copy the pixel value
	                diffImage.setRGB(x, y, rgb1);
	            } else if (!arePixelsSimilar(rgb1, rgb2, toleranceSquared)) {
	                // If pixels are different and not pure black/white, mark in red
	                diffImage.setRGB(x, y, diffColor);
	            } else {
	                // If pixels are similar, copy from either image
	                diffImage.setRGB(x, y, rgb1);
	            }
	        }
	    }
	    
	    return diffImage;
	}

	/**
	 * Optimized method to check if two pixels are similar within a given tolerance.
	 */
	private static boolean arePixelsSimilar(int rgb1, int rgb2, double toleranceSquared) {
	    // Extract RGB values using bit operations
	    int r1 = (rgb1 >> 16) & 0xFF;
	    int g1 = (rgb1 >> 8) & 0xFF;
	    int b1 = rgb1 & 0xFF;
	    
	    int r2 = (rgb2 >> 16) & 0xFF;
	    int g2 = (rgb2 >> 8) & 0xFF;
	    int b2 = rgb2 & 0xFF;
	    
	    // Calculate color distance
	    int diffR = r1 - r2;
	    int diffG = g1 - g2;
	    int diffB = b1 - b2;
	    
	    // Calculate squared distance (avoid sqrt for performance)
	    int distanceSquared = diffR * diffR + diffG * diffG + diffB * diffB;
	    
	    // The squared distance is at most 3 × 255² = 195075, which fits in an int.
	    return distanceSquared <= toleranceSquared;
	}

	/**
	 * Check if a pixel is pure black or pure white.
	 */
	private static boolean isPureBlackOrWhite(int rgb) {
	    // Only these exact values match, so 0xFEFEFE or 0x010101 still count as relevant pixels.
	    return rgb == 0x000000 || rgb == 0xFFFFFF;
	}
	
	/**
	 * Ensures the image is in RGB format
	 */
	private BufferedImage ensureRgbFormat(BufferedImage image) {
	    // An image that is already TYPE_INT_RGB is returned as is, not copied.
	    if (image.getType() == BufferedImage.TYPE_INT_RGB) {
	        return image;
	    }
	    
	    BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = rgbImage.createGraphics();
	    // A new TYPE_INT_RGB image starts black, so it is filled white first. Transparent areas of
	    // the source then come out white instead of black.
	    g.setColor(Color.WHITE);
	    g.fillRect(0, 0, image.getWidth(), image.getHeight());
	    g.drawImage(image, 0, 0, null);
	    g.dispose();
	    return rgbImage;
	}
	
	/**
	 * Configures the renderer for better performance
	 */
	private void configureRenderer(PDFRenderer renderer) {
	    try {
	        // Try to enable subsampling for large images
	        Field subsamplingField = PDFRenderer.class.getDeclaredField("subsamplingAllowed");
	        // This sets a private field through reflection. If the field is missing or cannot be
	        // set, the exception is ignored and the renderer keeps its setting.
	        subsamplingField.setAccessible(true);
	        subsamplingField.set(renderer, true);
	    } catch (Exception e) {
	        // Ignore if we can't set this
	    }
	}
	
	/**
	 * The strategies are tried in order and the first image produced is returned. The result may
	 * differ in size or resolution from the request, and null comes back only when even the
	 * placeholder image cannot be built.
	 */
	private BufferedImage tryMultipleRenderingStrategies(PDFRenderer renderer, PDDocument doc, int pageIndex, int dpi) {
	    Exception lastException = null;
	    
	    // Strategy 1: Standard rendering
	    try {
	        return renderer.renderImageWithDPI(pageIndex, dpi);
	    } catch (Exception e) {
	        lastException = e;
	        Debug.warn("Standard rendering failed for page " + (pageIndex + 1) + ": " + e.getMessage());
	    }
	    
	    // Strategy 2: Lower DPI rendering
	    try {
	        // This halves the DPI with a floor of 72, so 144 gives 72 and 100 gives 72 rather than
	        // 50.
	        return renderer.renderImageWithDPI(pageIndex, Math.max(72, dpi / 2));
	    } catch (Exception e) {
	        Debug.warn("Lower DPI rendering failed for page " + (pageIndex + 1) + ": " + e.getMessage());
	    }
	    
	    // Strategy 3: Try with different rendering hints
	    try {
	        // Disable anti-aliasing
	        Field field = PDFRenderer.class.getDeclaredField("renderingHints");
	        field.setAccessible(true);
	        RenderingHints hints = (RenderingHints) field.get(renderer);
	        if (hints != null) {
	            RenderingHints noAaHints = (RenderingHints) hints.clone();
	            noAaHints.put(RenderingHints.KEY_ANTIALIASING, 
	                         RenderingHints.VALUE_ANTIALIAS_OFF);
	            noAaHints.put(RenderingHints.KEY_INTERPOLATION, 
	                         RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	            // The changed hints are stored in the renderer itself, so they also apply to every
	            // later page rendered with it. If the field holds null, the page is simply
	            // rendered again unchanged.
	            field.set(renderer, noAaHints);
	        }
	        return renderer.renderImageWithDPI(pageIndex, dpi);
	    } catch (Exception e) {
	        Debug.warn("No anti-aliasing rendering failed for page " + (pageIndex + 1));
	    }
	    
	    // Strategy 4: Try to extract image directly if it's an image-only page
	    try {
	        PDPage page = doc.getPage(pageIndex);
	        PDResources resources = page.getResources();
	        
	        // Look for image XObjects
	        for (COSName xObjectName : resources.getXObjectNames()) {
	            PDXObject xObject = resources.getXObject(xObjectName);
	            if (xObject instanceof PDImageXObject) {
	                PDImageXObject image = (PDImageXObject) xObject;
	                // This returns the first image XObject on the page at its own pixel size, not
	                // at the requested DPI.
	                return image.getImage();
	            }
	        }
	    } catch (Exception e) {
	        Debug.warn("Image extraction failed for page " + (pageIndex + 1));
	    }
	    
	    // Strategy 5: Create a blank image with error message
	    try {
	        PDPage page = doc.getPage(pageIndex);
	        PDRectangle cropBox = page.getCropBox();
	        // Points convert to pixels at 72 points per inch, so a 612-point wide crop box at 144
	        // DPI gives 1224 pixels. Both sides are raised to at least 100.
	        int width = (int) Math.ceil(cropBox.getWidth() * dpi / 72f);
	        int height = (int) Math.ceil(cropBox.getHeight() * dpi / 72f);
	        
	        BufferedImage blankImage = new BufferedImage(
	            Math.max(100, width), 
	            Math.max(100, height), 
	            BufferedImage.TYPE_INT_RGB
	        );
	        
	        Graphics2D g = blankImage.createGraphics();
	        g.setColor(Color.WHITE);
	        g.fillRect(0, 0, blankImage.getWidth(), blankImage.getHeight());
	        g.setColor(Color.RED);
	        g.drawString("Rendering failed for page " + (pageIndex + 1), 10, 20);
	        g.dispose();
	        
	        return blankImage;
	    } catch (Exception e) {
	        Debug.error("Failed to create fallback image for page " + (pageIndex + 1));
	    }
	    
	    // If all strategies fail, log the last exception
	    if (lastException != null) {
	        // lastException only ever holds the error from the first strategy.
	        Debug.error("All rendering strategies failed for page " + (pageIndex + 1) + 
	                          ". Last error: " + lastException.getMessage());
	    }
	    
	    return null;
	}
	
	/**
	 * Resizes an image to the specified dimensions
	 */
	private BufferedImage resizeImage(BufferedImage original, int targetWidth, int targetHeight) {
	    // The copy keeps the source type, and for TYPE_CUSTOM images this constructor throws
	    // IllegalArgumentException. The aspect ratio is not preserved.
	    BufferedImage resized = new BufferedImage(targetWidth, targetHeight, original.getType());
	    Graphics2D g = resized.createGraphics();
	    g.drawImage(original, 0, 0, targetWidth, targetHeight, null);
	    g.dispose();
	    return resized;
	}
	
	/**
	 * The list must not be empty; with no images the width and height stay 0 and creating the
	 * BufferedImage throws IllegalArgumentException. Images are drawn as they are onto an ARGB
	 * canvas, without the RGB conversion used in comparePDFAsImagesWithTolerance.
	 */
	private void createCombinedDiffImage(List<BufferedImage> diffImages, Path tempdir, File inputPDF, double totalDiff) throws IOException {
	   
	    
	    int maxWidth = 0;
        int totalHeight = 0;
        
        // Calculate dimensions for combined image
        for (BufferedImage img : diffImages) {
            maxWidth = Math.max(maxWidth, img.getWidth());
            totalHeight += img.getHeight();
        }
        
        // Create a new image to hold all difference images
        BufferedImage combinedDiff = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedDiff.createGraphics();
        
        // Fill background with white
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, maxWidth, totalHeight);
        
        // Draw each difference image
        int currentY = 0;
        for (BufferedImage img : diffImages) {
            g2d.drawImage(img, 0, currentY, null);
            currentY += img.getHeight();
        }
        
        g2d.dispose();
	    
	    // Save combined difference image
	    String inputPdfName = inputPDF.getName();
	    if (inputPdfName.toLowerCase().endsWith(".pdf")) {
	        inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4); // Remove .pdf extension
	    }
	    File combinedDiffFile = new File(tempdir.toFile(), inputPdfName + "_combined_diff.png");
	    ImageIO.write(combinedDiff, "png", combinedDiffFile);
	    
	    Debug.error("Pdf difference: " + totalDiff + "% with diff image: " + combinedDiffFile.getPath() );
	}
	
	/**
	 * Custom PDFRenderer that leniently ignores invalid matrix operations.
	 */
	private static class LenientPdfRenderer extends PDFRenderer {
	    public LenientPdfRenderer(PDDocument document) {
	        super(document);
	    }

	    @Override
	    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
	        return new LenientPageDrawer(parameters);
	    }
	}

	/**
	 * Custom PageDrawer that leniently ignores invalid matrix operations.
	 */
	private static class LenientPageDrawer extends PageDrawer {
	    public LenientPageDrawer(PageDrawerParameters parameters) throws IOException {
	        super(parameters);
	    }

	    @Override
	    public void processOperator(Operator operator, List<COSBase> operands) throws IOException {
	        // Detect the cm operator (concat matrix)
	        if ("cm".equals(operator.getName())) {
	            // Only an IllegalArgumentException from the cm operator is swallowed. Other
	            // operators and other exception types still propagate.
	            try {
	                super.processOperator(operator, operands);
	            } catch (IllegalArgumentException e) {
	                // Ignore transforms with invalid values (such as 0,0,0,0,0,0)
	                Debug.error("Warning: ignoring invalid matrix transform: " + e.getMessage());
	            }
	        } else {
	            super.processOperator(operator, operands);
	        }
	    }
	}

	/**
	 * Ensures the document has an AcroForm dictionary.
	 * Creates one if it doesn't exist, which is required for PDF/A-3b compliance.
	 * 
	 * @param doc The PDF document to check
	 */
	private void ensureAcroFormExists(PDDocument doc) {
	    PDDocumentCatalog catalog = doc.getDocumentCatalog();
	    PDAcroForm acroForm = catalog.getAcroForm();
	    // An existing AcroForm is left untouched; only a missing one is replaced by an empty form.
	    if (acroForm == null) {
	        // Create a new AcroForm if it does not exist
	        acroForm = new PDAcroForm(doc);
	        catalog.setAcroForm(acroForm);
	    }
	}
	
	/**
	 * Disables interpolation for all the images in the resources.
	 * This modifies the PDF document structure.
	 * 
	 * @param resources The PDF resources to process
	 * @throws IOException If an I/O error occurs
	 */
	private void disableImageInterpolationInResources(PDResources resources) throws IOException {
	    // Process XObjects (images and form XObjects)
	    for (COSName xObjectName : resources.getXObjectNames()) {
	        PDXObject xObject = resources.getXObject(xObjectName);
	        // A null result from getXObject fails every instanceof test and is skipped without a
	        // log entry.
	        if (xObject instanceof PDImageXObject) {
	            // The key is written even when absent, so every image reached ends up with an
	            // explicit Interpolate false.
	            PDImageXObject image = (PDImageXObject) xObject;
	            // Set the Interpolate flag to false
	            image.getCOSObject().setBoolean(COSName.INTERPOLATE, false);
	        } else if (xObject instanceof PDFormXObject) {
	            PDFormXObject form = (PDFormXObject) xObject;
	            // Recursively process the form's XObjects
	            PDResources formResources = form.getResources();
	            if (formResources != null) {
	                // Forms nested inside forms are reached through this recursion, and images
	                // inside tiling patterns are reached the same way below.
	                disableImageInterpolationInResources(formResources);
	            }
	        } else if (xObject instanceof PDXObject) {
	            // Handle other types of PDXObjects if necessary
	         	Debug.println("Encountered unknown PDXObject type: " + xObject.getClass().getName());
	        }
	    }

	    // Process patterns (e.g., tiling patterns)
	    for (COSName patternName : resources.getPatternNames()) {
	        PDAbstractPattern pattern = resources.getPattern(patternName);
	        if (pattern instanceof PDTilingPattern) {
	            PDTilingPattern tilingPattern = (PDTilingPattern) pattern;
	            // Get the resources associated with the tiling pattern
	            PDResources patternResources = tilingPattern.getResources();
	            if (patternResources != null) {
	                // Recursively process the pattern's resources
	                disableImageInterpolationInResources(patternResources);
	            }
	        } else if (pattern instanceof PDShadingPattern) {
	            // If necessary, handle PDShadingPattern (although images do not usually reside there)
	        	Debug.println("Encountered a PDShadingPattern");
	        }
	    }
	}

	/**
	 * Disables image interpolation across the entire PDF document.
	 * 
	 * @param document The PDF document to process
	 * @throws IOException If an I/O error occurs
	 */
	private void disableImageInterpolation(PDDocument document) throws IOException {
	    for (PDPage page : document.getPages()) {
	        // Only resources reachable from the page resources are visited.
	        PDResources resources = page.getResources();
	        if (resources != null) {
	            disableImageInterpolationInResources(resources);
	        }
	    }
	}

	private void ensureOptionalContentHasName(PDDocument doc) throws IOException {
	    PDDocumentCatalog catalog = doc.getDocumentCatalog();
	    PDOptionalContentProperties ocProperties = catalog.getOCProperties();

	    if (ocProperties != null) {
	        COSDictionary ocPropertiesDict = ocProperties.getCOSObject();
	        
	        // Treat the 'D' dictionary (Default Configuration)
	        COSDictionary defaultConfigDict = (COSDictionary) ocPropertiesDict.getDictionaryObject(COSName.D);
	        if (defaultConfigDict != null) {
	            // Existing non-empty names are kept; only a missing or empty name is filled in.
	            if (!defaultConfigDict.containsKey(COSName.NAME) || defaultConfigDict.getString(COSName.NAME).isEmpty()) {
	                defaultConfigDict.setString(COSName.NAME, "Default Configuration");
	            }
	        }

	        // Treat the 'Configs' array of configuration dictionaries
	        COSArray configsArray = (COSArray) ocPropertiesDict.getDictionaryObject(COSName.getPDFName("Configs"));
	        if (configsArray != null) {
	            for (COSBase configBase : configsArray) {
	                if (configBase instanceof COSDictionary) {
	                    COSDictionary configDict = (COSDictionary) configBase;
	                    if (!configDict.containsKey(COSName.NAME) || configDict.getString(COSName.NAME).isEmpty()) {
	                        configDict.setString(COSName.NAME, "Optional Content Configuration");
	                    }
	                }
	            }
	        }
	    }

	    // Treat all the Content Groups (OCGs) found elsewhere
	    COSDocument cosDoc = doc.getDocument();
	    // Every object in the file is scanned, so optional content groups are named even when the
	    // catalog has no OCProperties.
	    for (COSObject cosObject : cosDoc.getObjects()) {
	        COSBase baseObject = cosObject.getObject();
	        if (baseObject instanceof COSDictionary) {
	            COSDictionary dict = (COSDictionary) baseObject;
	            COSName type = dict.getCOSName(COSName.TYPE);
	            if (COSName.OCG.equals(type)) {
	                if (!dict.containsKey(COSName.NAME) || dict.getString(COSName.NAME).isEmpty()) {
	                    dict.setString(COSName.NAME, "Optional Content Group");
	                }
	            }
	        }
	    }
	}
	
	/**
     * Process annotations in the PDF document.
     * <p>
     * This method filters out the annotation types PDF/A-3b does not allow (3D, Sound, Screen, Movie).
     * For the {@link PDAnnotationLink} annotations, their actions are removed,
     * and their flags are adjusted to ensure they are printable and visible.
     * </p>
     * 
     * @param doc the PDF document
     * @throws IOException If there is an error processing the annotations
     */
    private void processAnnotations(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annotations = page.getAnnotations();
            
            // Use an iterator to safely remove annotations while iterating
            Iterator<PDAnnotation> iterator = annotations.iterator();
            while (iterator.hasNext()) {
                PDAnnotation annotation = iterator.next();
                // Links are tested first, so a link annotation is never removed even if its
                // subtype is in the forbidden set. Its action is cleared and its flags are forced
                // so that it is printed and shown.
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink linkAnnotation = (PDAnnotationLink) annotation;
                    linkAnnotation.setAction(null);
                    
                    // Set annotation flags to comply with PDF/A-3b standards
                    annotation.setPrinted(true);
                    annotation.setHidden(false);
                    annotation.setInvisible(false);
                    annotation.setNoView(false);
                } else if (BTPDFA3bMetadataValidator.FORBIDDEN_ANNOTATION_SUBTYPES.contains(annotation.getSubtype())) {
                    // Remove the annotation types PDF/A-3b does not allow
                    iterator.remove();
                }
            }
            
            // Update the page with the modified annotations list
            page.setAnnotations(new ArrayList<>(annotations)); // a copy, so that the removals reach the page
        }
    }
}
