package bt.signer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

// ==============================
// CUSTOM IMAGE EXTRACTOR
// ==============================

public class PDFImageExtractorEngine extends PDFGraphicsStreamEngine 
implements AutoCloseable {

	/**
	 * One entry per image XObject reached through Do, images inside forms included. bounds is the
	 * image's axis-aligned box in user space, and imageCounter is the number passed to
	 * processImage.
	 */
	public class TileMetadata {
		public COSName imageCOSName;
		public Rectangle2D.Float bounds;
	    public int pageNumber;
	    public int imageCounter;

	    public TileMetadata(COSName imageCOSName, Rectangle2D.Float  bounds, int pageNumber, int imageCounter) {
	        this.imageCOSName = imageCOSName;
	        this.bounds = bounds;
	        this.pageNumber = pageNumber;
	        this.imageCounter = imageCounter;
	    }
	}

	private final List<TileMetadata> tileCache;
	public List<TileMetadata> getTileCache() {
	    // This is a shallow copy. Callers can't add or remove entries, but the TileMetadata
	    // objects are the cached ones.
	    return new ArrayList<>(tileCache);
	}

	
	
	// --------------------------
	// Image Processing
	// --------------------------

	private final PdfImageProcessor imageProcessor;

	// Rendering context
	private final int pageNumber;
	private final int pageRotation;
	private final int pageCropHeight;
	private int imageCounter;

	private boolean isRotationZeroed;

	private Point2D.Float currentPoint = null;

	private final List<PdfImageProcessor.ImageDataDump> imageDataDumps = new ArrayList<>();

	private boolean qrCodeAlreadyFound = false; 
	
	

	/**
	 * Constructor
	 */
	public PDFImageExtractorEngine(PDPage page, PdfImageProcessor imageProcessor, 
			Path tempDirPath, 
			int pageNumber,
			int pageCropHeight, 
			int pageRotation) throws IOException {
		super(page);

		this.tileCache = new ArrayList<TileMetadata>();

		this.qrCodeAlreadyFound = false;

		this.imageProcessor = imageProcessor;

		this.pageNumber = pageNumber;
		this.pageRotation = pageRotation;
		this.pageCropHeight = pageCropHeight;

		this.imageCounter = 0;
	}

	
    @Override
    public void close() {
    }
	

	private final List<File> tempFiles = new ArrayList<>();

	/**
	 * Returns the extracted image data
	 */
	public List<PdfImageProcessor.ImageDataDump> getImageDataDumps() {
		// Returns the live list, not a copy. It holds at most one entry, because the first
		// non-null result sets qrCodeAlreadyFound and every later image is skipped.
		return imageDataDumps;
	}
	
	@Override
	public void processOperator(Operator operator, List arguments) throws IOException {
		// Once a result is found, every operator is ignored, graphics-state ones included.
		// processImage returns early from then on too, so the stale state is never read.
		if(qrCodeAlreadyFound)
			return;
		
		String operation = operator.getName();
		//check for operation "drawing an image"
		if ("Do".equals(operation)) {
			// Do takes exactly one name operand. This branch lies outside the try below, so a
			// missing or non-name operand throws out of this method.
			COSName objectName = (COSName) arguments.get(0);

			PDXObject xObject = getResources().getXObject(objectName);
			
			if (xObject instanceof PDImageXObject) {
				imageCounter++;
				processImage((PDImageXObject) xObject, objectName, pageNumber, pageRotation, pageCropHeight, imageCounter);
				
				if(qrCodeAlreadyFound)
					return;
				
			} else {
				// forms are processed by super, so images drawn inside them are reached too;
				// the counter goes on with the page's own images, as RemoveImagesFromPDF counts them
				int pageImageCounter = imageCounter;
				super.processOperator(operator, arguments);
				// Example: page image A, then a form drawing two images, then page image B. A gets
				// 1 and the form's images get 2 and 3. The counter is then restored, so B gets 2.
				imageCounter = pageImageCounter;
			}
		} else {
			// Every other operator goes through super so that the CTM and graphics state stay
			// current for the images that follow. A failure in one of them does not end the scan.
			try {
				// Call super => triggers moveTo, curveTo, fillPath, etc. in our overrides
				super.processOperator(operator, arguments);
			} catch (Exception e) {
				// errors of other operators are ignored
			}
		}
	}
	

	/**
	 * Generates a unique identifier for the given image based on its characteristics and contextual information.
	 *
	 * <p>The identifier is constructed using the following properties:
	 * <ul>
	 *   <li>Page number</li>
	 *   <li>Image dimensions (width and height)</li>
	 *   <li>Bits per component</li>
	 *   <li>Image counter</li>
	 * </ul>
	 * This identifier is useful for uniquely tagging images within the PDF for processing or debugging purposes.</p>
	 *
	 * @param image the {@link PDImageXObject} representing the image
	 * @param pageNumber the number of the page in the PDF document where the image appears
	 * @param imageCounter a unique counter for the image on the given page
	 * @return the unique image identifier as a string
	 */
	static String generateImageIdentifier(PDImageXObject image, int pageNumber, int imageCounter) {
	    int width = image.getWidth();
	    int height = image.getHeight();
	    int bitsPerComponent = image.getBitsPerComponent();

	    // Debugging information

	    Debug.println("Generating image identifier... Page Number: " + pageNumber 
	                       + ", Image Width: " + width 
	                       + ", Image Height: " + height 
	                       + ", Image Counter: " + imageCounter 
	                       + ", Bits Per Component: " + bitsPerComponent);
	    

	    // Construct the unique identifier

	    return String.format("Page%d_Size(%dx%d)_BitsPerComponent(%d)_ImageCounter(%d)",
	                                    pageNumber,
	                                    width,
	                                    height,
	                                    image.getBitsPerComponent(),
	                                    imageCounter);
	}


 
	
	
	public static String generateFastImageIdentifier(BufferedImage image) {
	    int width = image.getWidth();
	    int height = image.getHeight();
	    
	    // 1. Compute a checksum using a subset of pixel data for performance.
	    CRC32 crc = new CRC32();
	    // Pixels are read row by row from the top-left corner. Example: a 300x200 image hashes
	    // rows 0 to 2 and the first 100 pixels of row 3. Two images of equal size that differ only
	    // below that point get the same identifier. A zero-area image hashes no pixels at all.
	    int sampleSize = Math.min(1000, width * height); // hash up to 1000 pixels
	    for (int i = 0; i < sampleSize; i++) {
	        int x = i % width;
	        int y = (i / width) % height;
	        int rgb = image.getRGB(x, y);
	        // Only the red, green and blue bytes are fed in and alpha is dropped, so images that
	        // differ only in transparency hash alike.
	        crc.update((rgb >> 16) & 0xFF);
	        crc.update((rgb >> 8) & 0xFF);
	        crc.update(rgb & 0xFF);
	    }
	    // The result looks like 300x200_ followed by the CRC in lowercase hex, without leading
	    // zeros.
	    long checksum = crc.getValue();
	    
	    // 2. Combine dimensions and checksum into a hexadecimal string.
	    return width + "x" + height + "_" + Long.toHexString(checksum);
	}

	
	
	
	
	/**
	 * Processes an image within the PDF: calculates its bounds, wraps it and passes it
	 * to the image processor. Stops further processing once a result is found.
	 *
	 * @param image              the image object in the PDF
	 * @param objectName         the name of the object associated with the image
	 * @param page               the page number containing the image
	 * @param pageRotation       the rotation of the page in degrees
	 * @param documentHeight     the crop height of the page
	 * @param iCounter           the counter for the number of images processed
	 * @throws IOException       if an I/O error occurs during image processing
	 */
	private void processImage(PDImageXObject image, COSName objectName, int page,
			int pageRotation, int documentHeight, int iCounter) throws IOException {
		
		if (qrCodeAlreadyFound)
			return;
		

		// Calculate the image bounding box
		Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();					

		// The bounds are taken from the CTM in force at the Do, where the image fills the unit
		// square of its own space.
		Rectangle2D.Float imagePdfBounds = getImageBBoxFromCTM(image, ctm);
		
		// The tile is recorded before the processor runs, so the cache lists every image up to and
		// including the one that gives a result.
		tileCache.add(new TileMetadata(objectName, imagePdfBounds, page, iCounter));
		
		String hash = generateFastImageIdentifier(image.getImage());

		// Wrap the image with the bounding box and rotation flag
		PdfImageProcessor.ImageWrapper imgWrapper = new PdfImageProcessor.ImageWrapper(image.getImage(),
				hash, ctm, imagePdfBounds.x, imagePdfBounds.y, imagePdfBounds.width, imagePdfBounds.height);


		imgWrapper.isRotationZeroed = this.isRotationZeroed;
		
		

		//Create a unique image identifier
        String imageId = generateImageIdentifier(image, page, iCounter);
 
		PdfImageProcessor.ImageDataDump imageData
			= imageProcessor.processImage(imgWrapper, pageRotation, page, documentHeight, null);
		
		if (imageData != null) {
			
			if(imageData.isFullImage()) {
				imageData.setImageIdentifier(imageId);				
			}
	             
			imageDataDumps.add(imageData);
			// The first non-null result ends the work for this engine: later images are neither
			// cached nor processed.
			qrCodeAlreadyFound = true;
		}
	        
	}
		

	// HELPER METHOD: Calculates the axis-aligned bounding box
	private Rectangle2D.Float getImageBBoxFromCTM(PDImageXObject image, Matrix ctm) {
	    // Calculate the four corners in user space
	    float[] xs = new float[4];
	    float[] ys = new float[4];

	    // corners of the unit square; the CTM maps it onto the placed image
	    float[][] unit = {
	            {0, 0},
	            {1, 0},
	            {1, 1},
	            {0, 1}
	    };

	    // All four corners are needed because under rotation or shear any of them can be the
	    // extreme. For a matrix [a b c d e f] the map is x' = a*ux + c*uy + e and y' = b*ux + d*uy
	    // + f.
	    for (int i = 0; i < 4; i++) {
	        float ux = unit[i][0];
	        float uy = unit[i][1];

	        // Transform each corner using the CTM.
	        xs[i] = ctm.getScaleX() * ux + ctm.getShearX() * uy + ctm.getTranslateX();
	        ys[i] = ctm.getShearY() * ux + ctm.getScaleY() * uy + ctm.getTranslateY();
	    }

	    // Track the min x and max x, min y and max y coordinates from the four corners

	    float minX = xs[0], maxX = xs[0];

	    float minY = ys[0], maxY = ys[0];

	    for (int i = 1; i < 4; i++) {
	        if (xs[i] < minX) 
	        	minX = xs[i];
	        if (xs[i] > maxX)
	        	maxX = xs[i];
	        if (ys[i] < minY)
	        	minY = ys[i];
	        if (ys[i] > maxY)
	        	maxY = ys[i];
	    }

	    // Example: scale 100 by 50 moved to (20, 30) gives (20, 30, 100, 50). A vertical flip with
	    // scaleY -50 and translateY 80 maps y to 80 and 30. Min and max still give the same box,
	    // with a positive height.
	    Rectangle2D.Float bbox = new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);

	    return bbox;
	}


	@Override
	public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException {
		// This method is invoked when the PDF content stream calls re (appendRectangle).
		// No need to store anything here. bBox obtained from CTM.
	}

	@Override
	public void drawImage(PDImage pdImage) throws IOException {
		// Called by PDFBox when we draw an image
		// For images embedded with /Do (i.e. COSName-based), we handle them in processOperator()
	}

	@Override
	public void clip(int windingRule) throws IOException {
		// Called after a clip operation
	}

	@Override
	public void moveTo(float x, float y) throws IOException {
		// Called by PDFBox when user calls moveTo
		currentPoint = new Point2D.Float(x, y);
	}

	@Override
	public void lineTo(float x, float y) throws IOException {
		// Called by PDFBox
	}

	@Override
	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
		// Called by PDFBox for cubic Bezier curves
		if (currentPoint == null)
			moveTo(0f, 0f);
			
		currentPoint = new Point2D.Float(x3, y3);
	}

	@Override
	public Point2D getCurrentPoint() throws IOException {
		// The current point is not reported
		return null;
	}

	@Override
	public void closePath() throws IOException {
		// Called by PDFBox to close the current path
	}

	@Override
	public void endPath() throws IOException {
		// Called by PDFBox when path is ended
	}

	@Override
	public void strokePath() throws IOException {
		// Called by PDFBox when path is stroked
	}

	@Override
	public void fillPath(int windingRule) throws IOException {
		// Called by PDFBox
	}

	@Override
	public void fillAndStrokePath(int windingRule) throws IOException {
		// Called by PDFBox
	}

	@Override
	public void shadingFill(COSName shadingName) throws IOException {
		// Called by PDFBox
	}
	
	

}
