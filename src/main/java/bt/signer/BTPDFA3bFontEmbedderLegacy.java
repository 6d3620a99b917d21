package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * A legacy version of the PDF/A-3b font embedder. It embeds external fonts
 * from BTFontResourceManager in place of unembedded fonts, renaming the
 * replacement font dictionaries.
 */
public class BTPDFA3bFontEmbedderLegacy {
	/**
	 * Responsible for retrieving external font streams.
	 */
	private final BTFontResourceManager resourceManager = new BTFontResourceManager();

	/**
	 * Detects unembedded fonts in the PDF document and attempts to embed them.
	 *
	 * @param doc The PDDocument to process.
	 */
	public void detectAndEmbedFonts(PDDocument doc) throws IOException {
		// Cache embedded fonts to avoid reloading the same font multiple times
		Map<String, PDFont> embeddedFontsCache = new HashMap<>();

		// Only each page's own font resources are visited; fonts in form XObjects or annotation
		// appearances are left as they are.
		for (PDPage page : doc.getPages()) {
			PDResources resources = page.getResources();
			if (resources == null) {
				continue;
			}

			Iterable<COSName> fontNames = resources.getFontNames();
			for (COSName fontName : fontNames) {
				PDFont oldFont = resources.getFont(fontName);
				if (oldFont == null) {
					continue;
				}
				// 1) If it's already embedded, skip
				if (isFontEmbedded(oldFont)) {
					Debug.println("[detectAndEmbedFonts] Font already embedded: " + oldFont.getName());
					continue;
				}

				// 2) It's unembedded, let's try embedding a substitute
				String normalized = normalizeFontName(oldFont.getName());
				Debug.println("Unembedded font detected: " + oldFont.getName() + " => normalized: " + normalized);

				// simple and Type0 fonts of one name need replacements of their own kind
				String cacheKey = normalized + (oldFont instanceof PDType0Font ? "/Type0" : "");
				// The cache lives for one call. The "/Type0" suffix keeps a simple font and a
				// Type0 font of the same name from sharing a replacement of the wrong kind.
				PDFont newFont = embeddedFontsCache.get(cacheKey);
				if (newFont == null) {
					// Load fallback from resource manager
					try (InputStream fontStream = resourceManager.getReplacementFontStream(normalized)) {
						if (fontStream == null) {
							// Not found; keep oldFont so we don't break references
							Debug.error("No fallback found for " + normalized + ". Using old font as-is.");
							newFont = oldFont;
						} else {
							// Attempt embedding
							newFont = loadReplacementFont(doc, oldFont, fontStream);
							// Check if descriptor has actual font files
							if (newFont.getFontDescriptor() == null
									|| !hasFontFile(newFont.getFontDescriptor())) {
								// embedding failed => revert
								Debug.error("Failed to embed fallback for " + normalized + ". Using old font.");
								newFont = oldFont;
							}
						}
					} catch (IOException ex) {
						Debug.error("Error embedding fallback for " + normalized
								+ ": " + ex.getMessage());
						newFont = oldFont;
					}
					// Failures are cached too, as the old font, so later fonts of that name are
					// not retried.
					embeddedFontsCache.put(cacheKey, newFont);
				}

				// 3) If it's Type0, embed CIDSet if available
				if (newFont instanceof PDType0Font t0font) {
					// Runs on every use of a cached Type0 font, each time replacing the
					// descriptor's CIDSet with a fresh stream.
					COSStream cidSetStream = generateCIDSet(t0font, doc);
					if (cidSetStream != null) {
						newFont.getFontDescriptor().getCOSObject().setItem(COSName.CID_SET, cidSetStream);
						Debug.println("CIDSet generated for " + oldFont.getName());
					}
				}

				// 4) Replace the old reference
				resources.put(fontName, newFont);
			}
		}
		Debug.println("Finished detectAndEmbedFonts().");
	}

	/**
	 * Loads the replacement font from a TrueType/OpenType stream, preserving Type0 vs. TrueType style.
	 * Also renames the font's dictionary so no duplicates.
	 *
	 * @param doc      The PDF document.
	 * @param oldFont  The original (unembedded) font.
	 * @param fontStream The byte stream for the new font.
	 * @return The new embedded PDFont.
	 */
	private PDFont loadReplacementFont(PDDocument doc, PDFont oldFont, InputStream fontStream) throws IOException {
		PDFont newFont;
		// Preserve Type0 if the old font was Type0; embedded in full, so the font file is there at once
		if (oldFont instanceof PDType0Font) {
			newFont = PDType0Font.load(doc, fontStream, false);
		} else if (oldFont instanceof PDTrueTypeFont) {
			// If old was TrueType, load it as TrueType with WinAnsi encoding
			newFont = PDTrueTypeFont.load(doc, fontStream, WinAnsiEncoding.INSTANCE);
		} else {
			// Other simple fonts have one-byte codes too: TrueType with WinAnsi encoding
			newFont = PDTrueTypeFont.load(doc, fontStream, WinAnsiEncoding.INSTANCE);
		}
		// Rename to avoid conflicts
		renameFontDictionary(newFont, oldFont.getName());
		return newFont;
	}

	/**
	 * Renames the new font's dictionary base name to avoid colliding with an existing name in the doc.
	 */
	private void renameFontDictionary(PDFont font, String oldPdfFontName) {
		String newName;
		// Special handling for "Arial Narrow"
		if (oldPdfFontName.toLowerCase().contains("arial narrow")) {
			newName = "ArialNarrowReplacement";
		} else {
			// Whitespace is removed and a suffix is added. Example: "Times New Roman" becomes
			// "TimesNewRoman-Embedded". Every Arial Narrow variant gets the one name above.
			newName = oldPdfFontName.replaceAll("\\s", "") + "-Embedded";
		}

		var fd = font.getFontDescriptor();
		if (fd != null) {
			fd.setFontName(newName);
			fd.getCOSObject().setName(COSName.BASE_FONT, newName);
		}
		font.getCOSObject().setName(COSName.BASE_FONT, newName);
		Debug.println("Renamed font dictionary from '" + oldPdfFontName + "' to '" + newName + "'");
	}

	/**
	 * Converts the PDDocument to PDF/A-3b, adding minimal XMP metadata and an sRGB OutputIntent.
	 */
	public void convertToPdfA3b(PDDocument doc, File iccProfileFile) throws IOException {
		try {
			addPdfA3bMetadata(doc);
			addOutputIntent(doc, iccProfileFile);
			Debug.println("PDF/A-3b metadata and sRGB output intent added.");
		} catch (Exception e) {
			Debug.println("Error adding PDF/A-3b info: " + e.getMessage());
			// Metadata is added first, so if the ICC file cannot be read the catalog already holds
			// the new metadata when this is thrown.
			throw new IOException("PDF/A-3b metadata and output intent not added", e);
		}
	}

	/**
	 * Adds a PDF/A-3b metadata stream to the document.
	 */
	private void addPdfA3bMetadata(PDDocument doc) throws Exception {
		XMPMetadata xmp = XMPMetadata.createXMPMetadata();
		PDFAIdentificationSchema pdfaid = xmp.createAndAddPFAIdentificationSchema();
		// Part 3 with conformance B is what identifies the file as PDF/A-3b.
		pdfaid.setPart(3);
		pdfaid.setConformance("B");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new XmpSerializer().serialize(xmp, baos, true);

		PDMetadata metadata = new PDMetadata(doc);
		metadata.importXMPMetadata(baos.toByteArray());
		doc.getDocumentCatalog().setMetadata(metadata);
	}

	/**
	 * Adds an sRGB outputIntent to the document.
	 */
	private void addOutputIntent(PDDocument doc, File iccProfileFile) throws Exception {
		// The ICC file must exist; a missing file fails here and is rethrown by convertToPdfA3b.
		try (InputStream colorProfile = new FileInputStream(iccProfileFile)) {
			PDOutputIntent intent = new PDOutputIntent(doc, colorProfile);
			intent.setInfo("sRGB ICC Profile");
			intent.setOutputCondition("sRGB");
			intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
			intent.setRegistryName("http://www.color.org");
			doc.getDocumentCatalog().addOutputIntent(intent);
		}
	}

	/**
	 * Generates a CIDSet for a Type0 font (to satisfy PDF/A requirements).
	 */
	private COSStream generateCIDSet(PDType0Font font, PDDocument doc) throws IOException {
		COSStream cidSetStream = doc.getDocument().createCOSStream();
		BitSet cidSet = new BitSet();

		// For TrueType-based CIDFonts
		if (font.getDescendantFont() instanceof PDCIDFontType2 t2) {
			TrueTypeFont ttf = t2.getTrueTypeFont();
			if (ttf != null) {
				// Each code below the glyph count is mapped through the font's CMap; CID 0 is
				// never set.
				for (int code = 0; code < ttf.getNumberOfGlyphs(); code++) {
					int cid = font.codeToCID(code);
					if (cid > 0) {
						cidSet.set(cid);
					}
				}
			}
		}
		// For CFF-based CIDFonts
		else if (font.getDescendantFont() instanceof PDCIDFontType0 t0) {
			CFFFont cff = t0.getCFFFont();
			if (cff != null) {
				List<byte[]> charStrings = cff.getCharStringBytes();
				// Every CID below the charstring count is set, including CID 0.
				for (int cid = 0; cid < charStrings.size(); cid++) {
					cidSet.set(cid);
				}
			}
		} else {
			Debug.println("Unsupported descendant font type for CIDSet: "
					+ font.getDescendantFont().getClass());
			return null;
		}

		// Flate-compress
		byte[] cidSetBytes = toByteArray(cidSet);
		try (OutputStream os = cidSetStream.createOutputStream(COSName.FLATE_DECODE)) {
			os.write(cidSetBytes);
		}
		return cidSetStream;
	}

	/**
	 * Utility for BitSet => raw bytes
	 */
	private byte[] toByteArray(BitSet bits) {
		// BitSet.length() is the highest set bit plus one, so the size rounds up. Example: bits
		// 1..9 give length 10 and 2 bytes. An empty set gives zero bytes.
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.get(i)) {
				// Most significant bit first: CID 0 is 0x80 of byte 0, and CID 9 is 0x40 of byte
				// 1.
				bytes[i / 8] |= (byte) (1 << (7 - (i % 8)));
			}
		}
		return bytes;
	}

	/**
	 * Checks if the PDFont is actually embedded (reports embedded and has a font file,
	 * or is a Type 3 font, whose glyph procedures are in its dictionary).
	 */
	private boolean isFontEmbedded(PDFont font) {
		if (!font.isEmbedded()) {
			return false;
		}
		PDFontDescriptor fd = font.getFontDescriptor();
		// A Type 3 font counts as embedded without a font file; any other font needs FontFile,
		// FontFile2 or FontFile3.
		return font instanceof PDType3Font || (fd != null && hasFontFile(fd));
	}

	/**
	 * Returns true if the descriptor has a valid embedded font stream.
	 */
	private boolean hasFontFile(PDFontDescriptor fd) {
		return (fd.getFontFile() != null ||
				fd.getFontFile2() != null ||
				fd.getFontFile3() != null);
	}

	/**
	 * Normalizes the PDF font name by stripping the "XXXXXX+" subset prefix,
	 * converting to lowercase, and replacing hyphens with spaces.
	 */
	public String normalizeFontName(String fontName) {
		// Everything up to the first '+' is dropped. Example: "ABCDEF+Arial-Bold" becomes "arial
		// bold".
		int plusIndex = fontName.indexOf('+');
		if (plusIndex != -1) {
			fontName = fontName.substring(plusIndex + 1);
		}
		return fontName.toLowerCase().replace("-", " ").trim();
	}
}
