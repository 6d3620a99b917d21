/*
 * Decodes a QR code from a BufferedImage and, for one specific text, estimates a padded rectangle
 * around the code. Each attempt flattens transparency onto white and optionally rotates the image
 * by a quarter-turn angle. It then passes the ARGB pixels through ZXing's RGBLuminanceSource,
 * HybridBinarizer and MultiFormatReader, and any exception is logged through Debug rather than
 * thrown. Decoding is retried at 0, 90, 180 and 270 degrees until some attempt yields non-empty
 * text. The inner BitmapLuminanceSource is a separate luminance source that converts pixels
 * according to the image type, and two static helpers write debug PNGs.
 */
package bt.signer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

public class QRCodeProcessor {
	
	/**
	 * Decoded text is compared with this value ignoring case; only a match triggers the
	 * bounding-rectangle computation in decodeImageAtAngle.
	 */
	public static final String KBIMTechStamp = "BIMTech Stamp";
	
	public class BitmapLuminanceSource extends LuminanceSource {

        /**
         * Grey levels 0 to 255 in row-major order, so pixel (x, y) lives at index y * width + x;
         * crop and rotateCounterClockwise index it the same way.
         */
        private final int[] luminances;

        /**
         * Builds an empty source of the given size whose zero-filled array the caller fills
         * directly, as crop and rotateCounterClockwise do.
         */
        protected BitmapLuminanceSource(int width, int height) {
            super(width, height);
            // Initialize the luminance array based on the new crop dimensions
            this.luminances = new int[getWidth() * getHeight()];
        }
        /**
         * Computes every luminance value eagerly at construction, so later getRow calls only read
         * the array.
         */
        public BitmapLuminanceSource(BufferedImage bitmap) {
            super(bitmap.getWidth(), bitmap.getHeight());

            luminances = new int[getWidth() * getHeight()];

            calculateLuminanceValues(bitmap);
        }

        protected void calculateLuminanceValues(BufferedImage bitmap) {
            WritableRaster raster = bitmap.getRaster();
            raster.getDataBuffer();
            int type = bitmap.getType();
            // Chooses a conversion by storage type; any type without a dedicated path falls back
            // to one getRGB call per pixel.
            switch (type) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
                calculateLuminanceValues24Bit(bitmap, luminances);
                break;
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_4BYTE_ABGR:
                calculateLuminanceValues32BitWithAlpha(bitmap, luminances);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
            	calculateLuminanceValuesForBinary(bitmap, luminances);
            	break;
            case BufferedImage.TYPE_BYTE_INDEXED:
            	calculateLuminanceValuesForIndexed(bitmap, luminances);
            	break;
            default:
                calculateLuminanceValuesSlow(bitmap, luminances);
            }
        }

        private void calculateLuminanceValuesForBinary(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            Raster raster = bitmap.getRaster();

            // The band 0 sample is a palette index, and the red component of that palette entry is
            // stored; with the default black-and-white palette this gives 0 or 255.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Retrieve pixel value
                    int pixel = raster.getSample(x, y, 0); // For binary images
                    luminances[y * width + x] = bitmap.getColorModel().getRed(pixel); // Grey value of the pixel's palette entry
                }
            }
        }

        private void calculateLuminanceValuesForIndexed(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            ColorModel cm = bitmap.getColorModel();
            Raster raster = bitmap.getRaster();

            for (int y = 0; y < height; y++) {
                // Passing null to getDataElements allocates a new element array for every pixel;
                // getRGB resolves the index through the palette to ARGB, and alpha is then
                // ignored.
                for (int x = 0; x < width; x++) {
                    // Get pixel index
                    Object data = raster.getDataElements(x, y, null);
                    // Get RGB value
                    int rgb = cm.getRGB(data);
                    // Convert RGB to luminance
                    luminances[y * width + x] = (19562 * ((rgb >> 16) & 0xFF) + 38550 * ((rgb >> 8) & 0xFF) + 7424 * (rgb & 0xFF)) >> 16;
                }
            }
        }


        private void calculateLuminanceValues24Bit(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();

            int[] pixels = new int[width];
            int index = 0;
            for (int y = 0; y < height; y++) {

                // Reads one row into the reused buffer; getRGB returns default ARGB whatever the
                // channel order in storage, so the BGR types share this path.
                bitmap.getRGB(0, y, width, 1, pixels, 0, width);

                for (int x = 0; x < width; x++) {
                    // The three weights sum to 65536, so shifting right by 16 scales back to
                    // 0..255; pure white gives 255 * 65536 >> 16 = 255, and pure green gives 38550
                    // * 255 >> 16 = 149.
                    int pixel = pixels[x];
                
                    // Isolate red, green, blue and calculate luminance value from them using fixed-point multiplication
                    luminances[index++] = (19562 * ((pixel >> 16) & 0xFF) + 38550 * ((pixel >> 8) & 0xFF) + 7424 * (pixel & 0xFF)) >> 16;
                }
            }
        }

       

        private void calculateLuminanceValues32BitWithAlpha(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();

            

            int[] pixels = new int[width];
            int index = 0;
            for (int y = 0; y < height; y++) {
            	bitmap.getRGB(0, y, width, 1, pixels, 0, width);
                
                for (int x = 0; x < width; x++) {
                    // Blends toward white by alpha but divides by 256 instead of 255. For example,
                    // opaque white (alpha 255, luminance 255) gives 65025 >> 8 = 254, and a fully
                    // transparent pixel gives 255 * 255 >> 8 = 254 as well.
                    int pixel = pixels[x];
                    int alpha = (pixel >> 24) & 0xFF;
                    int red = (pixel >> 16) & 0xFF;
                    int green = (pixel >> 8) & 0xFF;
                    int blue = pixel & 0xFF;

                    // Compute luminance with scaled integers to avoid floating-point operations
                    int luminance = (19562 * red + 38550 * green + 7424 * blue) >> 16;

                    // Blend luminance with white background using integer arithmetic
                    // Compute (luminance * alpha + 255 * (255 - alpha)) / 255
                    // To avoid division, use right shift by 8 (divide by 256)
                    luminances[index++] = (luminance * alpha + (255 * (255 - alpha))) >> 8;
                }
            }
        }
       

        private void calculateLuminanceValuesSlow(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();

            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Per-pixel getRGB goes through the image's color model, so it handles any
                    // type at the cost of speed.
                    int rgb = bitmap.getRGB(x, y);
                    int red = (rgb >> 16) & 0xFF;
                    int green = (rgb >> 8) & 0xFF;
                    int blue = rgb & 0xFF;
                	luminances[index++] = (19562 * red + 38550 * green + 7424 * blue) >> 16;
                }
            }
        }
        
        /**
         * The byte cast keeps only the low 8 bits, so 200 is stored as -56; readers must mask with
         * 0xFF to get 0..255 back.
         */
        public byte[] getMatrix() {
            // Convert the luminance values to byte array
            byte[] matrix = new byte[luminances.length];
            for (int i = 0; i < luminances.length; i++) {
                matrix[i] = (byte) luminances[i];
            }
            return matrix;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // Row indices outside 0..height-1 are rejected before any array access.
            if (y < 0 || y >= getHeight()) {
                throw new IllegalArgumentException("Requested row is outside the image: " + y);
            }
            int width = getWidth();
            // Reuses the caller's buffer when it is long enough, otherwise allocates one; bytes
            // past width in a longer buffer are left untouched.
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            for (int x = 0; x < width; x++) {
                row[x] = (byte) luminances[y * width + x];
            }
            return row;
        }

        @Override
        public LuminanceSource crop(int left, int top, int width, int height) {
            // Return a new BitmapLuminanceSource with the cropped dimensions and pixels
        	BitmapLuminanceSource cropped = new BitmapLuminanceSource(width, height);
        	// Copies one source row segment per output row. For example, with source width 10,
        	// left 2, top 1 and width 3, output row 0 takes source indices 12..14. A region
        	// reaching outside the source makes arraycopy throw.
        	for (int y = 0; y < height; y++) {
        		System.arraycopy(luminances, (top + y) * getWidth() + left, cropped.luminances, y * width, width);
        	}
        	return cropped;
        }

        @Override
        public LuminanceSource rotateCounterClockwise() {
            // Return a new BitmapLuminanceSource for the rotated image
            // Note: zxing expects the rotated image to have swapped dimensions
            BitmapLuminanceSource rotated = new BitmapLuminanceSource(getHeight(), getWidth());
            // Pixel (x, y) moves to row W-1-x, column y of a source that is H wide and W high. For
            // example, with W=3 and H=2, the top-right pixel (2, 0) lands at index 0, the new
            // top-left.
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    rotated.luminances[(getWidth() - 1 - x) * getHeight() + y] = luminances[y * getWidth() + x];
                }
            }
            return rotated;
        }

       
    }
    
    /**
     * Writes the image as PNG; an IOException is logged and not rethrown, so callers get no
     * failure signal.
     */
    private static void saveBitmapToFile(BufferedImage image, String filePath) {
        try {
            File outputFile = new File(filePath);
            ImageIO.write(image, "png", outputFile);
            Debug.println("Bitmap saved to: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            Debug.error("Error saving bitmap to file: " + e.getMessage());
        }
    }
    
    /**
     * Renders the binarized view that the decoder sees; getBlackMatrix can throw
     * NotFoundException, which is logged along with write errors.
     */
    private static void saveBinaryBitmap(BinaryBitmap binaryBitmap, String filePath) {
        try {
            // Convert the BinaryBitmap to a BufferedImage
            BitMatrix bitMatrix = binaryBitmap.getBlackMatrix();
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // setRGB on a TYPE_BYTE_BINARY image maps each colour to the closest of its two
            // palette entries, so pure black and white survive exactly.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int color = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF; // Black or White
                    image.setRGB(x, y, color);
                }
            }

            // Save the BufferedImage to the specified file path
            File outputFile = new File(filePath);
            ImageIO.write(image, "png", outputFile);
            Debug.println("BinaryBitmap saved as: " + outputFile.getAbsolutePath());
        } catch (IOException | NotFoundException e) {
            Debug.error("Error saving BinaryBitmap: " + e.getMessage());
        }
    }
    
    /**
     * The result is always TYPE_INT_RGB, and rotateImage copies that type, so every later step in
     * decodeImageAtAngle works on opaque RGB.
     */
    public BufferedImage removeAlphaChannel(BufferedImage imageWithAlpha) {
        // Create a new BufferedImage with no alpha channel
        BufferedImage newImage = new BufferedImage(imageWithAlpha.getWidth(), imageWithAlpha.getHeight(), BufferedImage.TYPE_INT_RGB);
        
        // Draw the original image onto the new image
        Graphics2D g = newImage.createGraphics();
        // Filling with white before drawing makes transparent or partly transparent pixels
        // composite against white instead of the zero (black) default of a new raster.
        g.setColor(Color.WHITE); // Set background color
        g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
        g.drawImage(imageWithAlpha, 0, 0, null);
        g.dispose();

        return newImage;
    }
    
    // Decode QR code for all 4 rotated images
    public QRCodeResult decodeImageAllRotations(BufferedImage originalBitmap, boolean consoleOutput) {
        // Stops at the first result with non-empty text. The 0 entry calls decodeImage, which
        // itself sweeps all four angles and sets result.angle; the other entries make single
        // attempts and do not set the angle.
        float[] rotationAngles = {0f, 90f, 180f, 270f};

        for (float angle : rotationAngles) {
            if (consoleOutput) {
                Debug.println("Trying rotation angle: " + angle + "°");
            }

            QRCodeResult result = decodeImage(originalBitmap, consoleOutput, angle);
            if (result != null && result.qrText != null && !result.qrText.isEmpty()) {
                if (consoleOutput) {
                    Debug.println("Successfully decoded QR code at " + angle + "° rotation");
                    Debug.println("QR Code Text: " + result.qrText);
                }
                return result;
            }
        }

        if (consoleOutput) {
            Debug.println("Failed to decode QR code at any rotation angle");
        }

        // Returns an empty QRCodeResult instead of null, so callers check qrText rather than the
        // reference.
        return new QRCodeResult(); // Return empty result if no QR code found
    }
    
    /**
     * A nonzero angle means one attempt at that angle with logging passed through. Zero means a
     * sweep over all four angles, recording the winning angle on the result.
     */
    public QRCodeResult decodeImage(BufferedImage originalBitmap, boolean consoleOutput, float angleDegree) {
        // If angleDegree is 0, use the rotation loop
        if (angleDegree != 0) {
            return decodeImageAtAngle(originalBitmap, consoleOutput, angleDegree);
        }

        float[] rotationAngles = {0f, 90f, 180f, 270f};
        for (float angle : rotationAngles) {
            if (consoleOutput) {
                Debug.println("Trying rotation angle: " + angle + "°");
            }

            // Logging is turned off for each attempt so the decoded text is printed once, below,
            // instead of twice.
            QRCodeResult result = decodeImageAtAngle(originalBitmap, false, angle);
            if (result != null && result.qrText != null && !result.qrText.isEmpty()) {
                if (consoleOutput) {
                    Debug.println("✓ SUCCESS: QR code decoded at " + angle + "° rotation");
                    Debug.println("QR Code Text: " + result.qrText);
                }
                result.angle = angle;
                return result;
            }
        }

        if (consoleOutput) {
            Debug.println("QR code decoding failed at all rotation angles");
        }
        return new QRCodeResult(); // Return empty result on failure
    }

    // Decode QR code at a single rotation angle
    private QRCodeResult decodeImageAtAngle(BufferedImage originalBitmap, boolean consoleOutput, float angleDegree) {
        // Returned as constructed when decoding fails or anything throws, so callers detect
        // failure through qrText.
        QRCodeResult result = new QRCodeResult();
        try {
        	
        	// The alpha flattening runs before rotation, so the rotated canvas is also opaque RGB.
        	BufferedImage bitmapToProcess = removeAlphaChannel(originalBitmap);
            // Rotate image at specified angle
           
         	
        	if(angleDegree != 0)
        	{
        		bitmapToProcess = rotateImage(bitmapToProcess, angleDegree);
        	}

            // Convert BufferedImage to RGB pixels
        	int[] rgbPixels = convertToRGB(bitmapToProcess);

            // Create LuminanceSource
            LuminanceSource source = new RGBLuminanceSource(bitmapToProcess.getWidth(), bitmapToProcess.getHeight(), rgbPixels);
            
            // Use HybridBinarizer for better handling in varying conditions
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            // decode throws NotFoundException when no code is found; the catch at the end turns
            // that into the untouched result.
            MultiFormatReader reader = new MultiFormatReader();

            // Decode QR code
            Result qrCodeResult = reader.decode(binaryBitmap);
            if (qrCodeResult != null) {
                result.qrText = qrCodeResult.getText();
                if (consoleOutput) {
                    Debug.println("QR Code Text: " + result.qrText);
                }

                // The rectangle is computed only for the stamp text; other codes return text with
                // qrCodeRect left as QRCodeResult initialises it.
                if (result.qrText.equalsIgnoreCase(KBIMTechStamp)) {
                    ResultPoint[] resultPoints = qrCodeResult.getResultPoints();
                    // At least two points are required because the fallback orientation check
                    // reads resultPoints[0] and resultPoints[1].
                    if (resultPoints.length >= 2) {
                        // Initialize min and max coordinates
                        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

                        // Loop through all result points to find bounding box
                        for (ResultPoint point : resultPoints) {
                            float x = point.getX();
                            float y = point.getY();

                            if (x < minX) minX = x;
                            if (y < minY) minY = y;
                            if (x > maxX) maxX = x;
                            if (y > maxY) maxY = y;
                        }

                        // Orientation comes from decoder metadata when present, otherwise from the
                        // direction of the first two result points.
                        int orientation = 0;

                        // Check if orientation metadata is available
                        Map<ResultMetadataType, Object> metadata = qrCodeResult.getResultMetadata();
				if (metadata != null && metadata.containsKey(ResultMetadataType.ORIENTATION)) {
				    Object orientationObj = metadata.get(ResultMetadataType.ORIENTATION);
				    if (orientationObj instanceof Integer) {
				        orientation = (Integer) orientationObj;
				        Debug.println("Orientation: " + orientation);
				    } else {
				        Debug.error("Orientation metadata is not an integer.");
				    }
				} else {
					Debug.error("Orientation metadata not found.");
				    // Fallback: Determine orientation from resultPoints
				    // Assuming resultPoints[0] is Top-Left and resultPoints[1] is Top-Right
				    ResultPoint topLeft = resultPoints[0];
				    ResultPoint topRight = resultPoints[1];

				    // For example, points (10, 10) and (10, 60) give deltaX 0 and deltaY 50, so
				    // atan2 yields 90 degrees and the orientation is 90.
				    float deltaX = topRight.getX() - topLeft.getX();
				    float deltaY = topRight.getY() - topLeft.getY();

				    double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));

				    // Determine orientation based on angle
				    if (angle >= -45 && angle <= 45) {
				        orientation = 0; // Top-Left to Top-Right is horizontal
				    } else if (angle > 45 && angle <= 135) {
				        orientation = 90; // Orientation is 90 degrees
				    } else if (angle > 135 || angle <= -135) {
				        orientation = 180; // Orientation is 180 degrees
				    } else {
				        orientation = 270; // Orientation is 270 degrees
				    }

				}

                        
                        // For quarter turns the x and y extents are swapped, then x is mirrored
                        // against the processed image's width. For example, x 100..200 and y
                        // 300..400 with width 1000 become y 100..200, then x 300..400 mirrored to
                        // 600..700.
                        if(orientation == 90 || angleDegree == 90 || angleDegree == 270)
                        {
                        	 float tempMinX = minX;
                     	    float tempMaxX = maxX;
                     	    
                     	   minX = minY;
                     	   maxX = maxY;
                     	   
                     	   minY = tempMinX;
                     	  maxY = tempMaxX;
                     	  
                     	 float tmp = maxX;
                 	    maxX = bitmapToProcess.getWidth() - minX;
                 	    minX =  bitmapToProcess.getWidth() - tmp;
                        }
                        

                       
                

                        // In float arithmetic span * 3 / 2 / 3 is half the span; for example, a
                        // span of 200 gives 100.
                        float patternCornersquareSizeWidth = (maxX - minX) *3/2 /3; //approx
                        float patternCornersquareSizeHeight = (maxY - minY) *3/2 /3; //approx
                        

                        // Add a small buffer proportional to the corner pattern size
                        float patternCornersquareSizeWidthSmall = 106.75f;
                        // The padding scales with pattern size relative to the constant; a
                        // half-span of 100 gives 100 / 106.75 * 15 ≈ 14.05.
                        float bufferX = (patternCornersquareSizeWidth / patternCornersquareSizeWidthSmall) * 15;
                        float bufferY = (patternCornersquareSizeHeight / patternCornersquareSizeWidthSmall) * 15;

                        // Moves the top-left outward by half the pattern size plus the buffer.
                        // Continuing the example, minX 300 gives 300 - 50 - 14.05 = 235.95; the
                        // int casts below truncate toward zero, so this becomes 235 and a width of
                        // 200 + 100 + 28.1 becomes 328.
                        float finalMinX = minX - (patternCornersquareSizeWidth/2) - bufferX;
                        float finalMinY = minY - (patternCornersquareSizeHeight/2) - bufferY;
                        // Adjust the QR code bounding box
                        result.qrCodeRect = new Rectangle(
                        		(int) finalMinX,
                        		(int) finalMinY,
                        	    (int) (maxX - minX + patternCornersquareSizeWidth + bufferX * 2),
                        	    (int) (maxY - minY + patternCornersquareSizeHeight + bufferY * 2)
                        );
                    }
                }
            }
        } catch (Exception ex) {
            // Every exception, including the decoder's not-found case, is only logged, and the
            // partly or wholly empty result is still returned.
            Debug.println("Error in decodeImageAtAngle: " + ex.getMessage());
        }
        return result;
    }
    
    
   // Convert BufferedImage to RGB byte array
    private byte[] convertToRGBBytes(BufferedImage bitmap) {
        // Packs three bytes per pixel in R, G, B order and drops alpha; for example, 0xFF102030
        // becomes 0x10, 0x20, 0x30.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getRGB(0, 0, width, height, pixels, 0, width);

        byte[] rgbData = new byte[width * height * 3];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            rgbData[i * 3] = (byte) ((pixel >> 16) & 0xFF);     // Red
            rgbData[i * 3 + 1] = (byte) ((pixel >> 8) & 0xFF);  // Green
            rgbData[i * 3 + 2] = (byte) (pixel & 0xFF);         // Blue
        }
        return rgbData;
    }
    
 // Convert BufferedImage to RGB int array
    private int[] convertToRGB(BufferedImage bitmap) {
        // Produces width * height row-major ARGB ints, the layout RGBLuminanceSource expects
        // together with the same width and height.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getRGB(0, 0, width, height, pixels, 0, width);

        return pixels;
    }
    
    /**
     * Rotates about the image centre onto a canvas sized to the rotated bounds, keeping the
     * source's image type.
     */
    private BufferedImage rotateImage(BufferedImage img, float angle) {
        // Convert angle to radians
        double radians = Math.toRadians(angle);

        // Calculate rotation
        double sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
        int w = img.getWidth(), h = img.getHeight();
        // For example, w=400 and h=300 at 90 degrees give cos ≈ 0 and sin = 1, so the canvas is
        // 300 by 400; floor drops the tiny floating residue of cos.
        int newWidth = (int) Math.floor(w * cos + h * sin);
        int newHeight = (int) Math.floor(h * cos + w * sin);

        // Create new rotated image
        BufferedImage rotatedImage = new BufferedImage(newWidth, newHeight, img.getType());
        Graphics2D g2d = rotatedImage.createGraphics();

        // Translate and rotate around the new center
        int x = (newWidth - w) / 2;
        int y = (newHeight - h) / 2;
        g2d.translate(x, y);
        g2d.rotate(radians, w / 2, h / 2);

        // Draw original image onto rotated image
        g2d.drawRenderedImage(img, null);
        g2d.dispose();

        return rotatedImage;
    }
    
    /**
     * A manual check that reads an image from the working directory, encodes it to PNG bytes in
     * memory, creates a processor and a temporary directory, and logs the directory path; any
     * failure is logged with its stack trace.
     */
    public static void main(String[] args) {
    	try {
    		
    		File qrCodeImageFile = new File("testqrimagefullpage2.png");
            BufferedImage qrCodeImage = ImageIO.read(qrCodeImageFile);

            // Convert the QR code image to a PNG byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(qrCodeImage, "png", baos);
            baos.toByteArray();
    		new QRCodeProcessor();
    		Path tempDir = Files.createTempDirectory("test");
    		Debug.println("Temporary directory created at: " + tempDir.toAbsolutePath());
    		
		} catch (Exception e) {
			Debug.println("Test failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

}
