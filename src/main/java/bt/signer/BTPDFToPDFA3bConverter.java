/*
 * Converts a PDF to PDF/A-3b with PDFBox and can check how much the result differs visually from
 * the input. convertToPDFA3b loads the file once and works on it in order: font analysis, font
 * embedding, metadata, a CMYK or RGB output intent with a matching default color space, and page
 * metadata. It then saves the document and, depending on two boolean flags, validates the saved
 * file and compares both files as rendered images. The comparison averages a per-page percentage
 * of differing pixels, ignoring pure black and white, and writes one stacked PNG of the library
 * diff images into the temp directory. When that average exceeds 1%, the converted PDF and that
 * PNG are copied into a warnings folder under cleaned names.
 */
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.xmpbox.type.BadFieldValueException;

public class BTPDFToPDFA3bConverter {

	/**
	 * Holds the font analysis taken after embedding. getFontEmbeddingLog returns null until a
	 * conversion has reached that step.
	 */
	private String embeddFontLog;

	/**
	 * When true, convertToPDFA3b runs validate on the saved output file.
	 */
	private boolean _validateCompliance = false; 
	/**
	 * When true, convertToPDFA3b renders the input and output files and compares them after the
	 * document is closed.
	 */
	private boolean _validateGraphics = false;

	public String getFontEmbeddingLog() {
		return embeddFontLog;
	}

	public BTPDFToPDFA3bConverter() {}

	/*
	 * Converts the input PDF to PDF/A-3b format and saves to outputPDF.
	 * Returns a string with font analysis and conversion log.
	 */
	public String convertToPDFA3b(Path tempDir, File inputPDF, File outputPDF) throws Exception {
		Debug.println("Starting PDF/A-3b conversion for: " + inputPDF.getAbsolutePath());
		// The loaded document is changed in memory by every step below and written to disk only
		// once, at step 4.
		try (PDDocument document = PDDocument.load(inputPDF)) {
			Debug.println("PDF loaded successfully.");

			// 1. Analyze embedded fonts
			Debug.println("Analyzing fonts...");
			BTPdfFontAnalyzer embeddingAnalyzer = new BTPdfFontAnalyzer();
			// This analysis runs before any embedding, so it records the fonts as they were in the
			// input; it forms the first half of the returned log.
			String originalEmbedding = embeddingAnalyzer.analyzeFonts(document);
			Debug.println("Font analysis completed.");

			// 2. Embed unembedded fonts
			Debug.println("Embedding unembedded fonts...");
			BTPDFA3bFontEmbedder fontEmbedder = new BTPDFA3bFontEmbedder();
			fontEmbedder.detectAndEmbedFonts(document);
			// Analyzing again after embedding records the changed font state; the text is stored
			// in the field and also appended to the returned log.
			embeddFontLog = embeddingAnalyzer.analyzeFonts(document);
			Debug.println("Font embedding completed.");

			// 3. Set PDF/A-3b metadata
			Debug.println("Setting PDF/A-3b metadata...");
			BTPDFA3bMetadataHandler metadataHandler = new BTPDFA3bMetadataHandler();
			metadataHandler.setPDFA3bMetadata(document);
			Debug.println("Metadata set.");

			// 3.1 Set output intent and color space
			BTPDFA3bIntentHandler intentHandler = new BTPDFA3bIntentHandler();
			Debug.println("Checking if document uses DeviceCMYK...");
			// One flag drives both calls in each branch, so the default color space and the output
			// intent always match, either both CMYK or both RGB.
			boolean usesCMYK = intentHandler.usesDeviceCMYK(document);
			Debug.println("DeviceCMYK usage: " + usesCMYK);
			if (usesCMYK) {
				Debug.println("Setting default CMYK color space and output intent...");
				intentHandler.setDefaultCMYKColorSpace(document);
				intentHandler.setOutputIntent(document, true);
			} else {
				Debug.println("Setting default RGB color space and output intent...");
				intentHandler.setDefaultRGBColorSpace(document);
				intentHandler.setOutputIntent(document, false);
			}
			Debug.println("Color space and intent set.");

			// 3.2 Propagate metadata to all pages
			Debug.println("Propagating metadata to all pages...");
			// This must run after setPDFA3bMetadata, because it copies the catalog metadata and
			// does nothing when the catalog has none.
			propagateMetadataToPages(document);
			Debug.println("Metadata propagated.");

			// 4. Save the PDF/A-3b compliant file
			Debug.println("Saving the PDF/A-3b compliant file...");
			try (FileOutputStream outputStream = new FileOutputStream(outputPDF)) {
				// Saving happens before validation and comparison, because both of those read
				// outputPDF from disk rather than from the in-memory document.
				document.save(outputStream);
			}
			Debug.println("File saved to: " + outputPDF.getAbsolutePath());

			// 5. Validate the converted PDF/A-3b file
			if (_validateCompliance) { 
				Debug.println("Validating PDF/A-3b compliance...");
				validate(document, outputPDF);
				Debug.println("Validation complete.");
			}
	
			// Closing here releases the loaded input before comparePDFAsImagesWithTolerance loads
			// both files again from disk.
			document.close();  // ensure all resources are released
			Debug.println("PDF document closed.");
			
			if (_validateGraphics) { 
				Debug.println("Comparing visual difference with original PDF...");
				// The call renders at 144 DPI and passes 0.01 as the library's pixel tolerance.
				// The value returned is the average black/white-ignoring percentage, not the
				// library's percentage.
				double diff = comparePDFAsImagesWithTolerance(tempDir, inputPDF, outputPDF, 144, 0.01);
				Debug.println("Visual comparison complete. Difference = " + diff + "%");

				//  if an ERROR occurs, we want to know the details
				if (diff > 1.0) {
					Debug.error("Visual difference exceeds threshold: " + diff + "%. Preparing debug copies...");
					
					// 1. ensure that the output directory is properly in 'pdf_analyze_warnings'
					Path destinationDirectory = tempDir;
					Path parentDir = tempDir.getParent();
					// Example: for a tempDir of ".../Temp/job42", the parent ends with "temp" when
					// compared in lower case, so warnings go to ".../Temp/pdf_analyze_warnings";
					// otherwise they go to ".../job42/pdf_analyze_warnings".
					if (parentDir != null && parentDir.getFileName().toString().toLowerCase().endsWith("temp")) {
						destinationDirectory = parentDir;
					}
					destinationDirectory = destinationDirectory.resolve("pdf_analyze_warnings");
					// createDirectories succeeds when the folder already exists, so repeated
					// failures reuse the same folder.
					Files.createDirectories(destinationDirectory);
					Debug.println("Created warning output dir: " + destinationDirectory);

					// 2. copy converted PDF - remove the 'temp_analysis_' prefix and the UUID suffix
					String cleanedPdfName = cleanupFileName(outputPDF.getName());
					Path destConverted = destinationDirectory.resolve(cleanedPdfName);
					// REPLACE_EXISTING means a later failure with the same cleaned name overwrites
					// the earlier copy.
					Files.copy(outputPDF.toPath(), destConverted, StandardCopyOption.REPLACE_EXISTING);
					Debug.println("Copied converted PDF to: " + destConverted);

					// 3. copy diff image if it exists
					String inputPdfName = inputPDF.getName();
					// The ".pdf" check ignores case, so "Report.PDF" becomes "Report". This gives
					// the same base name that comparePDFAsImagesWithTolerance used when it wrote
					// the diff PNG.
					if (inputPdfName.toLowerCase().endsWith(".pdf")) {
						inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4);
					}

					File combinedDiffImageFile = new File(tempDir.toFile(), inputPdfName + "_combined_diff.png");

					// The PNG exists only when at least one page passed all the per-page
					// thresholds in the comparison. A high average alone does not create it.
					if (combinedDiffImageFile.exists()) {
						// 4. apply same cleanup for diff image - also replace '_combined_diff' with '_diff'
						String cleanedDiffName = cleanupCombinedDiffFileName(combinedDiffImageFile.getName());
						Path destDiff = destinationDirectory.resolve(cleanedDiffName);
						Files.copy(combinedDiffImageFile.toPath(), destDiff, StandardCopyOption.REPLACE_EXISTING);
						Debug.error("Copied diff image to: " + destDiff);
					} else {
						Debug.println("No diff image found.");
					}
				}
			}
			
			// The log combines the analysis from before embedding with the analysis from after it.
			String result = originalEmbedding + embeddFontLog;
			Debug.println("PDF/A-3b conversion completed successfully for: " + inputPDF.getAbsolutePath());
			return result;
		} catch (Exception e) {
			Debug.error("PDF/A-3b conversion failed for: " + inputPDF.getAbsolutePath(), e);
			// The exception is logged with the input path and then rethrown unchanged, so callers
			// still see the original failure.
			throw e;
		}
	}

	// Copies input and output PDFs to a timestamped temp directory for investigation of violations
	private void copyToTempForInvestigation(File inputPDF, File outputPDF) {
		// Get timestamp and create a temp directory
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The directory is named from a yyyyMMdd_HHmmss timestamp and the input name with a
		// trailing lower-case ".pdf" removed. It is placed under the directory named by the
		// ProgramData environment variable.
		File tempDir = new File(System.getenv("ProgramData"), "ExampleCorp/temp/" + timestamp + "_" + inputPDF.getName().replaceAll("\\.pdf$", ""));
		// mkdirs also returns false when the directory already exists, for example when the same
		// input is handled twice in one second. In that case nothing is copied.
		if (!tempDir.mkdirs()) {
			Debug.error("Failed to create temp directory: " + tempDir.getAbsolutePath());
			return;
		}

		// Copy input PDF
		try {
			File inputCopy = new File(tempDir, "input.pdf");
			Files.copy(inputPDF.toPath(), inputCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Debug.info("Copied input PDF to: " + inputCopy.getAbsolutePath());
		} catch (IOException ex) {
			Debug.error("Failed to copy input file to temp", ex);
		}

		// Copy output PDF if it exists
		if (outputPDF.exists()) {
			try {
				File outputCopy = new File(tempDir, "output.pdf");
				Files.copy(outputPDF.toPath(), outputCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Debug.info("Copied output PDF to: " + outputCopy.getAbsolutePath());
			} catch (IOException ex) {
				Debug.error("Failed to copy output file to temp", ex);
			}
		} else {
			Debug.info("Output file does not exist; nothing to copy.");
		}
	}

	private void propagateMetadataToPages(PDDocument document) {
		PDDocumentCatalog catalog = document.getDocumentCatalog();
		PDMetadata docMetadata = catalog.getMetadata();
		
		if (docMetadata == null) {
			return;
		}

		// Only pages without their own metadata get one. Every such page then points to the same
		// catalog metadata object rather than a copy, and existing page metadata is left alone.
		for (PDPage page : document.getPages()) {
			if (page.getMetadata() == null) {
				page.setMetadata(docMetadata);
			}
		}
	}
	
	/**
	 * Example: "temp_analysis_report_123e4567-e89b-12d3-a456-426614174000.pdf" becomes
	 * "report.pdf". Names without the prefix or the dashed hex pattern pass through unchanged.
	 */
	private static String cleanupFileName(String name) {
		// remove 'temp_analysis_' prefix and any UUID suffix (long hex string with dashes)
		String cleaned = name;

		// remove the prefix if present;
		cleaned = cleaned.replaceFirst("^temp_analysis_", "");

		// remove the UUID pattern - 32 hex characters with 4 dashes (8-4-4-4-12 format);
		cleaned = cleaned.replaceAll("_[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12,}", "");

		return cleaned;
	}

	/**
	 * Example: "temp_analysis_report_<dashed hex>_combined_diff.png" first loses the prefix and
	 * the hex part, giving "report_combined_diff.png", and then becomes "report_diff.png".
	 */
	private static String cleanupCombinedDiffFileName(String name) {
		// remove 'temp_analysis_' prefix and any UUID suffix (long hex string with dashes)
		String cleaned = cleanupFileName(name);

		// replace '_combined_diff' with '_diff'
		cleaned = cleaned.replace("_combined_diff", "_diff");

		return cleaned;
	}

	private void validate(PDDocument document, File outputPDF) {
		try {
			// The result is only logged. A false result neither stops the conversion nor triggers
			// the metadata step below.
			boolean isValid = BTPdfValidator.validatePdfA3bFontCompliance(document, outputPDF.getName());
			if (!isValid) {
				Debug.println(outputPDF.getName() + " marked as non valid in BTPdfValidator");
			}
			
			// validate and correct metadata
			BTPDFA3bMetadataValidator validator = new BTPDFA3bMetadataValidator(outputPDF.getAbsolutePath());
			
			// (true) applies corrections
			validator.validateAndCorrect(true); 
			
		} catch (IOException e) {
			// Both handled exception types are printed and swallowed, so a validation failure
			// never makes convertToPDFA3b fail.
			e.printStackTrace();
		} catch (BadFieldValueException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Compares two PDF files as images with tolerance and remove black/white pixels impact on compare
	 * Returns the average difference percentage across all pages
	 */
	public double comparePDFAsImagesWithTolerance(Path tempDir, File originalPDF, File outputPDF, int dpi, double tolerance) throws IOException {
		Debug.println("Starting image-based PDF comparison:");
		Debug.println("Input PDF: " + originalPDF.getAbsolutePath());
		Debug.println("Output PDF: " + outputPDF.getAbsolutePath());
		Debug.println("DPI: " + dpi + ", Tolerance: " + tolerance);

		List<BufferedImage> diffImages = new ArrayList<>();
		double totalDiff = 0;
		int pagesToCompare;

		try (PDDocument origDoc = PDDocument.load(originalPDF);
				PDDocument outputDoc = PDDocument.load(outputPDF)) {

			int origPages = origDoc.getNumberOfPages();
			int currPages = outputDoc.getNumberOfPages();
			// Only the first min(input, output) pages are compared. Extra pages in either file are
			// ignored.
			pagesToCompare = Math.min(origPages, currPages);

			Debug.println("Input pages: " + origPages + ", Output pages: " + currPages + ", Comparing: " + pagesToCompare + " page(s)");

			// Both renderers skip 'cm' operators that throw IllegalArgumentException, so a page
			// with a bad transform still renders.
			PDFRenderer origRenderer = new LenientPdfRenderer(origDoc);
			PDFRenderer currRenderer = new LenientPdfRenderer(outputDoc);

			for (int i = 0; i < pagesToCompare; i++) {
				Debug.println("Comparing page " + (i + 1) + "/" + pagesToCompare);

				try {
					// render the images
					BufferedImage imgOrig = origRenderer.renderImageWithDPI(i, dpi);
					BufferedImage imgCurr = currRenderer.renderImageWithDPI(i, dpi);

					// calculate raw difference while ignoring black/white pixels
					double rawDiff = compareImagesIgnoringBlackWhite(imgOrig, imgCurr, 30.0);
					// A page that throws below adds nothing to totalDiff but still counts in
					// pagesToCompare when the average is computed.
					totalDiff += rawDiff;

					// pixel comparison with the given tolerance
					ImageComparison comparison = new ImageComparison(imgOrig, imgCurr);
					comparison.setPixelToleranceLevel(tolerance);
					ImageComparisonResult comparisonResult = comparison.compareImages();
					double diffPercentage = comparisonResult.getDifferencePercent();

					// keep the diff image only when both measures exceed their thresholds
					if (rawDiff > 6.0 && diffPercentage > 1.0
							&& comparisonResult.getImageComparisonState() != ImageComparisonState.MATCH) {
						BufferedImage diffImage = comparisonResult.getResult();
						diffImages.add(diffImage);
						Debug.println("Page " + i + " diff exceeds threshold: " + diffPercentage + "% (raw diff: " + rawDiff + ")");
					}
				} catch (Exception e) {
					Debug.error("Failed to compare page " + i + ": " + e.getMessage(), e);
				}
			}

			// create combined diff image if differences were found
			if (!diffImages.isEmpty()) {
				Debug.println("Generating combined diff image...");

				// Diff images are stacked top to bottom. Two A4 pages at 144 DPI (1190x1684 each)
				// give a 1190x3368 canvas, and narrower pages leave white space on the right.
				int totalHeight = 0;
				int maxWidth = 0;
				for (BufferedImage img : diffImages) {
					maxWidth = Math.max(maxWidth, img.getWidth());
					totalHeight += img.getHeight();
				}

				BufferedImage combinedDiff = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d = combinedDiff.createGraphics();
				g2d.setColor(Color.WHITE);
				g2d.fillRect(0, 0, maxWidth, totalHeight);

				int yOffset = 0;
				for (BufferedImage img : diffImages) {
					// Each diff image is first drawn into a TYPE_INT_RGB buffer and then placed at
					// the running y offset, so the saved PNG has no alpha channel.
					BufferedImage rgbImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = rgbImage.createGraphics();
					g.drawImage(img, 0, 0, null);
					g.dispose();

					g2d.drawImage(rgbImage, 0, yOffset, null);
					yOffset += rgbImage.getHeight();
				}

				g2d.dispose();

				// save the combined diff image
				String inputPdfName = originalPDF.getName();
				if (inputPdfName.toLowerCase().endsWith(".pdf")) {
					inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4);
				}

				// This file name is the one convertToPDFA3b later looks for; an existing file with
				// the same name is overwritten.
				File combinedDiffFile = new File(tempDir.toFile(), inputPdfName + "_combined_diff.png");
				ImageIO.write(combinedDiff, "png", combinedDiffFile);
				Debug.println("Combined diff image saved: " + combinedDiffFile.getAbsolutePath());
			} else {
				Debug.println("No significant differences found above thresholds.");
			}
		}

		// With zero comparable pages the average is 0, which stays below every threshold used by
		// the caller.
		double avgDiff = pagesToCompare > 0 ? (totalDiff / pagesToCompare) : 0;
		Debug.println("Average image diff across pages: " + avgDiff + "%");
		return avgDiff;
	}

	/**
	 * Overriding createPageDrawer makes every page this renderer draws use LenientPageDrawer.
	 */
	private static class LenientPdfRenderer extends PDFRenderer {
	    public LenientPdfRenderer(PDDocument document) {
	        super(document);
	    }

	    @Override
	    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
	        // page drawer that tolerates invalid matrix transforms
	        return new LenientPageDrawer(parameters);
	    }
	}
	
	private static class LenientPageDrawer extends PageDrawer {
	    public LenientPageDrawer(PageDrawerParameters parameters) throws IOException {
	        super(parameters);
	    }

	    /**
	     * Only IllegalArgumentException from 'cm' is swallowed. Other operators, and other
	     * exception types from 'cm', still propagate and fail the page render.
	     */
	    @Override
	    public void processOperator(Operator operator, List<COSBase> operands)
	            throws IOException {
	        // For the 'cm' operator (matrix transform) catch IllegalArgumentException and ignore it
	        if ("cm".equals(operator.getName())) {
	            try {
	                super.processOperator(operator, operands);
	            } catch (IllegalArgumentException e) {
	                // Keeps rendering from failing on invalid 'cm' transformations;
	            	// the invalid operator is skipped and rendering continues.
	                Debug.error("Warning: ignoring invalid matrix transform: " + e.getMessage());
	                return;
	            }
	        } else {
	            super.processOperator(operator, operands);
	        }
	    }
	}

	/*
	 * Compares two images pixel by pixel with specified tolerance while ignoring black/white pixels.
	 * Returns the percentage of different pixels within relevant (non black/white) pixels.
	 */
	private static double compareImagesIgnoringBlackWhite(BufferedImage img1, BufferedImage img2, double tolerance) {
	    // Only the overlapping area is compared, so extra width or height in either image is
	    // ignored.
	    int width = Math.min(img1.getWidth(), img2.getWidth());
	    int height = Math.min(img1.getHeight(), img2.getHeight());

	    int differentPixels = 0;
	    int relevantPixels = 0; // Count only non black/white pixels
	    double toleranceSquared = tolerance * tolerance;

	    for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            // Masking with 0xFFFFFF drops the alpha byte, which isPureBlackOrWhite and
	            // arePixelsSimilar require.
	            int rgb1 = img1.getRGB(x, y) & 0xFFFFFF;
	            int rgb2 = img2.getRGB(x, y) & 0xFFFFFF;

	            // Skip if either pixel is pure black or pure white
	            if (isPureBlackOrWhite(rgb1) || isPureBlackOrWhite(rgb2)) {
	                continue;
	            }

	            relevantPixels++;

	            if (!arePixelsSimilar(rgb1, rgb2, toleranceSquared)) {
	                differentPixels++;
	            }
	        }
	    }

	    // If no relevant pixels were found, return 0
	    if (relevantPixels == 0) {
	        // An image made only of black and white pixels scores 0%, even if the two images
	        // differ.
	        return 0.0;
	    }

	    // Example: 1,000 relevant pixels with 25 of them different gives 2.5%.
	    return (differentPixels * 100.0) / relevantPixels;
	}

	/*
	 * Creates a diff image by comparing two images pixel by pixel.
	 * Differing pixels are marked red; all other pixels keep the exact color from img1.
	 */
	private static BufferedImage createDiffImageIgnoringBlackWhite(BufferedImage img1, BufferedImage img2, double tolerance) {
	    // The output covers only the overlap of the two images.
	    int width = Math.min(img1.getWidth(), img2.getWidth());
	    int height = Math.min(img1.getHeight(), img2.getHeight());
	    BufferedImage diffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	    double toleranceSquared = tolerance * tolerance;
	    final int DIFF_COLOR = 0xFF0000;

	    for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	            int rgb1 = img1.getRGB(x, y) & 0xFFFFFF;
	            int rgb2 = img2.getRGB(x, y) & 0xFFFFFF;

	            // Pixels that are black or white in either image are copied from img1 and are
	            // never marked red.
	            if (isPureBlackOrWhite(rgb1) || isPureBlackOrWhite(rgb2)) {
	                diffImage.setRGB(x, y, rgb1);
	                continue;
	            }

	            if (!arePixelsSimilar(rgb1, rgb2, toleranceSquared)) {
	                diffImage.setRGB(x, y, DIFF_COLOR);
	            } else {
	            	//- keep the original color exactly (no alpha blending);
	                diffImage.setRGB(x, y, rgb1);
	            }
	        }
	    }
	    return diffImage;
	}
	
	/*
	 * Check if two pixels are similar within tolerance.
	 */
	private static boolean arePixelsSimilar(int rgb1, int rgb2, double toleranceSquared) {
	    // Extract RGB components
	    int r1 = (rgb1 >> 16) & 0xFF;
	    int g1 = (rgb1 >> 8) & 0xFF;
	    int b1 = rgb1 & 0xFF;

	    int r2 = (rgb2 >> 16) & 0xFF;
	    int g2 = (rgb2 >> 8) & 0xFF;
	    int b2 = rgb2 & 0xFF;

	    // Calculate color difference using Euclidean distance in RGB space
	    int diffR = r1 - r2;
	    int diffG = g1 - g2;
	    int diffB = b1 - b2;

	    // Using squared values to avoid expensive square root calculation
	    int distanceSquared = (diffR * diffR) + (diffG * diffG) + (diffB * diffB);

	    return distanceSquared <= toleranceSquared;
	}

	/*
	 * Check if pixel is pure black or pure white.
	 */
	private static boolean isPureBlackOrWhite(int rgb) {
	    return rgb == 0x000000 || rgb == 0xFFFFFF;
	}
	
	/*
	 * Ensures RGB format for diff image.
	 */
	private BufferedImage ensureRgbFormat(BufferedImage original) {
	    // An image that is already TYPE_INT_RGB is returned as the same instance, not a copy.
	    if (original.getType() == BufferedImage.TYPE_INT_RGB) {
	        return original;
	    }
	    
	    BufferedImage rgbImage = new BufferedImage(
	        original.getWidth(),
	        original.getHeight(),
	        BufferedImage.TYPE_INT_RGB
	    );
	    
	    Graphics2D g2d = rgbImage.createGraphics();
	    // Filling with white before drawing means transparent areas of the source end up white
	    // rather than black.
	    g2d.setColor(Color.WHITE);
	    g2d.fillRect(0, 0, original.getWidth(), original.getHeight());
	    g2d.drawImage(original, 0, 0, null);
	    g2d.dispose();
	    
	    return rgbImage;
	}
	
	/*
	 * Enables subsampling on the PDFRenderer via reflection; failures are ignored.
	 */
	private void configureRenderer(PDFRenderer renderer) {
	    try {
	        Field field = PDFRenderer.class.getDeclaredField("subsamplingAllowed");
	        field.setAccessible(true);
	        field.set(renderer, true);
	    } catch (Exception e) {
	    }
	}
	
	/*
	 * Attempts multiple rendering strategies with fallbacks for problematic pages.
	 */
	private BufferedImage tryMultipleRenderingStrategies(PDFRenderer renderer, PDDocument document, int page, int dpi) {
	    Exception lastException = null;
	    
	    try {
	        return renderer.renderImageWithDPI(page, dpi);
	    } catch (Exception e) {
	        lastException = e;
	        Debug.warn("Standard rendering failed for page " + (page + 1) + ": " + e.getMessage());
	    }
	    
	    try {
	        // Half the DPI, with a floor of 72: 144 gives 72, and 100 gives 50, which is raised to
	        // 72.
	        return renderer.renderImageWithDPI(page, Math.max(72, dpi / 2));
	    } catch (Exception e) {
	        Debug.warn("Lower DPI rendering failed for page " + (page + 1) + ": " + e.getMessage());
	    }
	    
	    try {
	        Field field = PDFRenderer.class.getDeclaredField("renderingHints");
	        field.setAccessible(true);
	        RenderingHints hints = (RenderingHints) field.get(renderer);
	        
	        if (hints != null) {
	            RenderingHints noAntiAliasing = (RenderingHints) hints.clone();
	            noAntiAliasing.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	            noAntiAliasing.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	            
	            // This replaces the renderer's hints for all later calls, not just this page. If
	            // the field is null, the page is rendered again with the hints unchanged.
	            field.set(renderer, noAntiAliasing);
	        }
	        return renderer.renderImageWithDPI(page, dpi);
	    } catch (Exception e) {
	        Debug.warn("No anti-aliasing rendering failed for page " + (page + 1));
	    }
	    
	    try {
	        PDPage pdPage = document.getPage(page);
	        PDResources resources = pdPage.getResources();
	        
	        for (COSName xObjectName : resources.getXObjectNames()) {
	            PDXObject xObject = resources.getXObject(xObjectName);
	            if (xObject instanceof PDImageXObject) {
	                PDImageXObject image = (PDImageXObject) xObject;
	                // Returns the first image XObject in the page resources at its own pixel size,
	                // not the page's rendered size.
	                return image.getImage();
	            }
	        }
	    } catch (Exception e) {
	        Debug.warn("Image extraction failed for page " + (page + 1));
	    }
	    
	    try {
	        PDRectangle cropBox = document.getPage(page).getCropBox();
	        // Points are converted to pixels at dpi/72. An A4 crop box (595x842 pt) at 144 DPI
	        // gives 1190x1684, and both sides are raised to at least 100.
	        int width = (int) Math.ceil(cropBox.getWidth() * dpi / 72f);
	        int height = (int) Math.ceil(cropBox.getHeight() * dpi / 72f);
	        
	        BufferedImage blankImage = new BufferedImage(Math.max(100, width), Math.max(100, height), BufferedImage.TYPE_INT_RGB);
	        Graphics2D g2d = blankImage.createGraphics();
	        g2d.setColor(Color.WHITE);
	        g2d.fillRect(0, 0, blankImage.getWidth(), blankImage.getHeight());
	        g2d.setColor(Color.RED);
	        g2d.drawString("Rendering failed for page " + (page + 1), 10, 20);
	        g2d.dispose();
	        
	        return blankImage;
	    } catch (Exception e) {
	        Debug.error("Failed to create fallback image for page " + (page + 1));
	    }
	    
	    if (lastException != null) {
	        Debug.error("All rendering strategies failed for page " + (page + 1) + ". Last error: " + lastException.getMessage());
	    }
	    
	    return null;
	}
	
	private BufferedImage resizeImage(BufferedImage original, int newWidth, int newHeight) {
	    // The copy keeps the source's image type, so a source of TYPE_CUSTOM makes this
	    // constructor throw.
	    BufferedImage resized = new BufferedImage(newWidth, newHeight, original.getType());
	    Graphics2D g2d = resized.createGraphics();
	    g2d.drawImage(original, 0, 0, newWidth, newHeight, null);
	    g2d.dispose();
	    return resized;
	}
	
	/*
	 * Creates a combined diff image from all differences.
	 */
	private void createCombinedDiffImage(List<BufferedImage> diffImages, Path tempDir, File input, double totalDiff) throws IOException {
	    int maxWidth = 0;
	    int totalHeight = 0;
	    
	    for (BufferedImage img : diffImages) {
	        maxWidth = Math.max(maxWidth, img.getWidth());
	        totalHeight += img.getHeight();
	    }

	    // Unlike the stacking in comparePDFAsImagesWithTolerance, this canvas keeps an alpha
	    // channel, and the images are drawn directly without an RGB copy.
	    BufferedImage combinedDiff = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = combinedDiff.createGraphics();

	    g2d.setColor(Color.WHITE);
	    g2d.fillRect(0, 0, maxWidth, totalHeight);

	    int yOffset = 0;
	    for (BufferedImage img : diffImages) {
	        g2d.drawImage(img, 0, yOffset, null);
	        yOffset += img.getHeight();
	    }

	    g2d.dispose();

	    String inputPdfName = input.getName();
	    if (inputPdfName.toLowerCase().endsWith(".pdf")) {
	        inputPdfName = inputPdfName.substring(0, inputPdfName.length() - 4);
	    }

	    // It writes the same file name that comparePDFAsImagesWithTolerance writes, so each one
	    // overwrites the other's output.
	    File combinedDiffFile = new File(tempDir.toFile(), inputPdfName + "_combined_diff.png");
	    ImageIO.write(combinedDiff, "png", combinedDiffFile);

	    Debug.error("Pdf difference: " + totalDiff + "% with diff image: " + combinedDiffFile.getPath());
	}
}
