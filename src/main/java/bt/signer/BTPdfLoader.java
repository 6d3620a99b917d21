/*
 * Static helpers that open a PDF with PDFBox from a path or a File. The private constructor
 * prevents instances, and the caller closes the returned document.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class BTPdfLoader {

	private BTPdfLoader() {
	}

	public static PDDocument loadPDF(String filename) throws IOException {
		return loadPDF(new File(filename));
	}

	public static PDDocument loadPDF(File file) throws IOException {
		return PDDocument.load(file);
	}
}
