package bt.signer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

public class BTSimpleFontEmbeddingHandler {

	/**
	 * The log accumulates across every call on this instance, and getLog returns all of it.
	 */
	private StringBuilder log = new StringBuilder();

	public BTSimpleFontEmbeddingHandler() {
	}

	/**
	 * Replaces each non-embedded font with an embedded one under the same resource name, so
	 * content that uses that name draws with the new font. A font whose replacement fails stays in
	 * place and is only logged.
	 */
	public void detectAndEmbedFonts(PDDocument document) throws IOException {
		for (PDPage page : document.getPages()) {
			PDResources resources = page.getResources();
			if (resources != null) {
				// Names are collected during the loop and removed after it, so removal never
				// changes the resources while getFontNames is being iterated.
				List<COSName> fontsToRemove = new ArrayList<>();  // List to store fonts that need to be removed

				for (COSName fontName : resources.getFontNames()) {
					PDFont font = resources.getFont(fontName);
					if (font != null) {
						if (!font.isEmbedded()) {
							log.append("Unembedded font detected: ").append(font.getName()).append("\n");
							try {
								// Replace the unembedded font with an embedded version
								embedReplacementFont(document, fontName, font, resources);
								fontsToRemove.add(fontName);  // Mark this font for removal after replacement
							} catch (IOException e) {
								log.append("Error embedding font ").append(font.getName()).append(": ")
										.append(e.getMessage()).append("\n");
							}
						} else if (isFontSubsetted(font)) {
							log.append("Subsetted font detected: ").append(font.getName()).append(", ");
						}
					}
				}

				// After replacing fonts, remove old font entries from the resources dictionary
				for (COSName fontName : fontsToRemove) {
					removeOldFontData(resources, fontName);
				}
			}
		}
		log.append("Document fonts optimized.\n");
	}

	// Check if the font is subsetted based on its name
	private boolean isFontSubsetted(PDFont font) {
		// Any '+' in the name counts as subsetted here, unlike BTPdfValidator's six-capitals rule.
		return font.getName() != null && font.getName().contains("+");
	}

	// Embed and replace non-embedded fonts with a replacement font
	private void embedReplacementFont(PDDocument document, COSName fontName, PDFont font, PDResources resources)
			throws IOException {
		BTFontResourceManager fontmanager = new BTFontResourceManager();
		String originalFontName = font.getName();
		log.append("Looking for replacement font for: ").append(originalFontName).append("\n");

		try (InputStream fontStream = fontmanager.getReplacementFontStream(originalFontName)) {
			// A null stream becomes a FileNotFoundException so it is logged as a missing file.
			// Type0 replacements load with subsetting off, so the whole font program is embedded.
			if (fontStream != null) {
				// simple fonts keep their one-byte codes, Type0 fonts their two-byte ones
				PDFont newFont = font instanceof PDType0Font ? PDType0Font.load(document, fontStream, false)
						: PDTrueTypeFont.load(document, fontStream, WinAnsiEncoding.INSTANCE);
				resources.put(fontName, newFont);  // Replace with the new embedded font
				log.append("Replaced font ").append(originalFontName).append(" with embedded font.\n");
			} else {
				throw new FileNotFoundException("Replacement font stream for " + originalFontName + " is null");
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch; Java rejects the reverse order
			// because FileNotFoundException is an IOException. Both catches rethrow, so the caller
			// never marks the font for removal.
			log.append("Replacement font file not found for ").append(originalFontName).append(": ")
					.append(e.getMessage()).append("\n");
			throw e;
		} catch (IOException e) {
			log.append("Error embedding replacement font for ").append(originalFontName).append(": ")
					.append(e.getMessage()).append("\n");
			throw e;
		}
	}

	// Remove old font data after replacement
	private void removeOldFontData(PDResources resources, COSName fontName) {
		COSDictionary resourceDict = resources.getCOSObject();
		resourceDict.removeItem(fontName);  // Remove the old font from the resources dictionary
		log.append("Removed old font data for: ").append(fontName.getName()).append("\n");
	}

	public String getLog() {
		return log.toString();
	}

}
