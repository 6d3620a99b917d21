/*
 * Scans images taken from a PDF page for a QR code and, on a hit, maps the code's pixel rectangle
 * into PDF user space. processImage stores the bitmap's pixel size in the wrapper, takes a
 * rotation hint from the image's transformation matrix, and asks the QRCodeProcessor to decode. If
 * that fails on a non-square bitmap, it retries once on a white square canvas. A hit goes to
 * buildImageDataFromQR, which shifts the rectangle back off the canvas, maps it through the matrix
 * with qrRectPixelToUser, and returns it in an ImageDataDump with the page, a rotation snapped to
 * 90 degrees and a full-image flag. A miss is recorded in qrCodeCache under the image hash.
 */
package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.util.Matrix;

/**
 * Processes images taken from a PDF document, checks them for a QR Code
 * and decodes it if found.
 * 
 * This class is intended to be used alongside the QRCodeProcessor.java
 * Class.
 */
public class PdfImageProcessor {

    /**
     * Every detection attempt goes through this decoder; the constructor rejects null so
     * tryDetectQrCode can call it without a check.
     */
    private final QRCodeProcessor qrCodeProcessor;

    /**
     * Keyed by ImageWrapper.hash; processImage only ever stores null values here, for images where
     * neither scan found a code, so a present key with a null value marks an image already scanned
     * without result.
     */
    private final Map<String, ImageDataDump> qrCodeCache = new HashMap<>();

    public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
        if (qrCodeProcessor == null) {
            throw new IllegalArgumentException("QRCodeProcessor cannot be null");
        }
        this.qrCodeProcessor = qrCodeProcessor;
    }

    /**
     * Wrapper class to hold image and its metadata.
     */
    public static class ImageWrapper {
        public BufferedImage image;
        public String hash;
        public float imageWidth;
        public float imageHeight;
        /**
         * Placement on the page in PDF units, unlike imageWidth and imageHeight, which are pixels;
         * the small-image test and the full-image check both read it.
         */
        public Rectangle2D.Float bounds;
        public Matrix transformationMatrix;
        /**
         * When true, processImage sends 0 as the angle hint instead of the rotation taken from the
         * matrix.
         */
        public boolean isRotationZeroed;
        public boolean isTransformed;

        /**
         * imageWidth, imageHeight and isRotationZeroed keep their defaults (0, 0, false) here;
         * processImage fills the two sizes from the bitmap before using them.
         */
        public ImageWrapper(BufferedImage image, String hash, Matrix transformationMatrix,
                            float imageX, float imageY, float pdfWidth, float pdfHeight) {
            this.image = image;
            this.hash = hash;
            this.transformationMatrix = transformationMatrix;
            this.bounds = new Rectangle2D.Float(imageX, imageY, pdfWidth, pdfHeight);
            this.isTransformed = false;
        }

        public void setBounds(Rectangle2D.Float bounds) {
            this.bounds = bounds;
        }

        public Rectangle2D.Float getBounds() {
            return bounds;
        }
    }

    /**
     * As a non-static inner class, each instance belongs to an enclosing PdfImageProcessor and can
     * only be created through one.
     */
    public class ImageDataDump {
        private final ImageWrapper image;
        /**
         * When built by buildImageDataFromQR this is in PDF user space, not image pixels.
         */
        private Rectangle2D qrCodeRectangle;
        private final int page;
        /**
         * Matrix rotation plus page rotation, reduced modulo 360 and snapped to a multiple of 90.
         */
        private final float angle;
        private final boolean isFullImage;
        /**
         * buildImageDataFromQR stores the srcPdf argument here.
         */
        private String imageIdentifier;

        public ImageDataDump(ImageWrapper image, Rectangle2D qrCodeRectangle, int page, float angle,
                boolean isFullImage, String imageIdentifier) {
            if (image == null || qrCodeRectangle == null) {
                throw new IllegalArgumentException("Image and QR Code Rectangle cannot be null");
            }
            // Page numbers are 1-based; zero or negative pages are rejected.
            if (page <= 0) {
                throw new IllegalArgumentException("Page number must be greater than zero");
            }
            this.image = image;
            this.qrCodeRectangle = qrCodeRectangle;
            this.page = page;
            this.angle = angle;
            this.isFullImage = isFullImage;
            this.imageIdentifier = imageIdentifier;
        }

        public ImageWrapper getImage() {
            return image;
        }

        public Rectangle2D getQRCodeRectangle() {
            return qrCodeRectangle;
        }

        public int getPage() {
            return page;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isFullImage() {
            return isFullImage;
        }

        public String getImageIdentifier() {
            return imageIdentifier;
        }

        public void setImageIdentifier(String imageIdentifier) {
            this.imageIdentifier = imageIdentifier;
        }

        /**
         * Rejects null so the constructor's non-null rule still holds after updates.
         */
        public void setQRCodeRectangle(Rectangle2D qrCodeRectangle) {
            if (qrCodeRectangle == null) {
                throw new IllegalArgumentException("QR Code Rectangle cannot be null");
            }
            this.qrCodeRectangle = qrCodeRectangle;
        }

        @Override
        public String toString() {
            // ImageWrapper does not override toString, so the image part prints as its class name
            // and hash code rather than its fields.
            return new StringBuilder("ImageDataDump{")
                    .append("image=").append(image)
                    .append(", qrCodeRectangle=").append(qrCodeRectangle)
                    .append(", page=").append(page)
                    .append(", angle=").append(angle)
                    .append(", isFullImage=").append(isFullImage)
                    .append(", imageIdentifier='").append(imageIdentifier).append('\'')
                    .append('}')
                    .toString();
        }
    }

    /**
     * Represents the decomposed scale, shear, and rotation from an affine matrix.
     */
    public static class MatrixComponents {
        /**
         * decomposeMatrix always sets shear to 0 and rotationAngleDegrees to a value in [0, 360).
         */
        public double scaleX;
        public double scaleY;
        public double shear;
        public double rotationAngleDegrees;

        public MatrixComponents(double scaleX, double scaleY, double shear, double rotationAngleDegrees) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.shear = shear;
            this.rotationAngleDegrees = rotationAngleDegrees;
        }
    }

    // ===========================
    //  Main Processing Methods
    // ===========================

    public ImageDataDump processImage(ImageWrapper imageWrapper, int pageRotation, int currentPage, int pageHeight, String srcPdf) {
        // Any exception during scanning is logged and ends in the same null return as a miss or a
        // skipped image.
        try {
            // Skip overly small images
            if (imageWrapper.bounds.width < 10) {
                // This return comes before the cache write, so images narrower than 10 PDF units
                // leave no entry in qrCodeCache.
                return null;
            }
            String imageHash = imageWrapper.hash;
            BufferedImage originalBitmap = imageWrapper.image;

            // Stored on the wrapper because isNonUniform and buildImageDataFromQR read these pixel
            // sizes later.
            imageWrapper.imageWidth = originalBitmap.getWidth();
            imageWrapper.imageHeight = originalBitmap.getHeight();

            if (imageWrapper.transformationMatrix == null) {
                Debug.println("Warning: transformationMatrix is null. Assigning identity matrix.");
                // The PDFBox no-argument Matrix is the identity, so decomposition gives rotation 0
                // and the pixel-to-user mapping lands in the unit square.
                imageWrapper.transformationMatrix = new Matrix();
            }

            // Decompose matrix to extract rotation
            MatrixComponents components = decomposeMatrix(imageWrapper.transformationMatrix);
            Debug.printf("ScaleX: %.2f, ScaleY: %.2f, Rotation: %.2f%n",
                    components.scaleX, components.scaleY, components.rotationAngleDegrees);

            // For a 90-degree counterclockwise matrix (a = 0, b = 1), decomposeMatrix returns 270,
            // which becomes the hint.
            float angleHint = (float) components.rotationAngleDegrees;
            if (imageWrapper.isRotationZeroed) {
                angleHint = 0f;
            }

            // Attempt QR detection
            QRCodeResult qrDetectionResult = tryDetectQrCode(originalBitmap,
                    (int) imageWrapper.imageWidth, (int) imageWrapper.imageHeight, angleHint);

            // Records whether the rectangle came from the padded canvas, so buildImageDataFromQR
            // can undo the centering offset.
            boolean convertedToUniform = false;

            // If no QR found and image is not uniform, try making it square and re-scan
            if (!qrDetectionResult.isQrCodeFound && isNonUniform(imageWrapper)) {
                // Only reached when the first scan missed and the pixel width differs from the
                // height; the same angle hint is reused.
                BufferedImage uniformImage = stretchToSquare(originalBitmap);
                qrDetectionResult = tryDetectQrCode(uniformImage,
                        uniformImage.getWidth(),
                        uniformImage.getHeight(),
                        angleHint);
                convertedToUniform = true;
            }

            // QR found
            if (qrDetectionResult.isQrCodeFound) {
                // The hit is returned without adding an entry to qrCodeCache.
                return buildImageDataFromQR(qrDetectionResult, imageWrapper, convertedToUniform, currentPage, pageRotation, pageHeight, srcPdf);
            }
            // Cache that no QR was found
            qrCodeCache.put(imageHash, null);
        } catch (Exception e) {
            Debug.error("Error processing image: " + e.getMessage());
        }
        return null;
    }

    /**
     * Makes a non-uniform image square by placing it in a larger white canvas.
     */
    private BufferedImage stretchToSquare(BufferedImage originalImage) {
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();
        // For a 300x200 bitmap the canvas is 300x300, with the image drawn at (0, 50).
        int squareSize = Math.max(originalWidth, originalHeight);

        // Create a new square BufferedImage
        BufferedImage squareImage = new BufferedImage(squareSize, squareSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = squareImage.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, squareSize, squareSize);

        // Center the original image
        int posX = (squareSize - originalWidth) / 2;
        int posY = (squareSize - originalHeight) / 2;

        graphics.drawImage(originalImage, posX, posY, null);
        graphics.dispose();

        return squareImage;
    }

    private boolean isNonUniform(ImageWrapper imageWrapper) {
        // Both values hold whole pixel counts, so the exact float comparison is reliable.
        return imageWrapper.imageWidth != imageWrapper.imageHeight;
    }

    /**
     * Attempt to decode QR code from the given BufferedImage.
     */
    private QRCodeResult tryDetectQrCode(BufferedImage image, int width, int height, float angleHint) {
        // isQrCodeFound is recomputed here from both the text and the rectangle, replacing
        // whatever decodeImage set.
        QRCodeResult result = qrCodeProcessor.decodeImage(image, false, angleHint);
        result.isQrCodeFound = (result.qrText != null && result.qrCodeRect != null);
        return result;
    }

    /**
     * Build ImageDataDump from QR detection result.
     */
    private ImageDataDump buildImageDataFromQR(QRCodeResult qrDetectionResult,
                                              ImageWrapper imageWrapper,
                                              boolean convertedToUniform,
                                              int currentPage, int pageRotation, int pageHeight, String srcPdf) {
        // Decompose
        MatrixComponents comp = decomposeMatrix(imageWrapper.transformationMatrix);

        // The PDF page’s rotation is also relevant
        float combinedRotCW = ((float) comp.rotationAngleDegrees + pageRotation) % 360f;
        combinedRotCW = Math.round(combinedRotCW / 90f) * 90f; // snap to nearest 90

        // A QR found on the square canvas: back from the canvas into the image's pixel space
        if (convertedToUniform) {
            // Mirrors stretchToSquare's centering: a 300x200 image was drawn at (0, 50), so the
            // rectangle moves by (0, -50); integer division truncates the same way in both places.
            int squareSize = (int) Math.max(imageWrapper.imageWidth, imageWrapper.imageHeight);
            qrDetectionResult.qrCodeRect.translate(-(squareSize - (int) imageWrapper.imageWidth) / 2,
                    -(squareSize - (int) imageWrapper.imageHeight) / 2);
        }

        // Convert QR Rect from top-left pixel space to PDF "user" space
        Rectangle2D qrRectPdfSpace = qrRectPixelToUser(
                qrDetectionResult.qrCodeRect,
                imageWrapper.imageWidth,
                imageWrapper.imageHeight,
                imageWrapper.transformationMatrix
        );

        // Determine if it covers almost the entire image
        boolean isFullImage = determineIfFullImageQrCode(qrRectPdfSpace, imageWrapper.bounds);

        // Return
        return new ImageDataDump(imageWrapper, qrRectPdfSpace, currentPage, 
                                 combinedRotCW, isFullImage, srcPdf);
    }

    /**
     * PDF draws every image into the unit square of its CTM with pixel row 0 at the top, so
     * corners are normalized by pixel size, Y is flipped, the four corners are transformed, and
     * their axis-aligned box is returned. Example: a 100x100 image, CTM scale 200 and translate
     * (50, 50), and qrPx (10, 20, 30, 30) give x 0.1 to 0.4 and y 0.8 to 0.5, mapping to (70, 150,
     * 60, 60).
     */
    public static Rectangle2D qrRectPixelToUser(
            Rectangle            qrPx,          // pixel rect, origin = top-left
            float                imgWidthPx,    // image width in pixels
            float                imgHeightPx,   // image height in pixels
            Matrix ctm   // the 3×3 image CTM from PDFBox
    ) {
        /* 1. normalised image coords (0-1, origin = top-left) */
        double x0 =        qrPx.getMinX()  / imgWidthPx;
        // Pixel y grows downward and image space y grows upward, so y0 is the top edge and y1 the
        // bottom, with y1 below y0.
        double y0 = 1.0 -  qrPx.getMinY()  / imgHeightPx;   // flip Y
        double x1 =        qrPx.getMaxX()  / imgWidthPx;
        double y1 = 1.0 -  qrPx.getMaxY()  / imgHeightPx;

        /* 2. build an AWT AffineTransform with the same numbers */
        AffineTransform ctmAT =
                new AffineTransform(
                        ctm.getScaleX(), ctm.getShearY(),
                        ctm.getShearX(), ctm.getScaleY(),
                        ctm.getTranslateX(), ctm.getTranslateY());

        /* 3. transform the four corners */
        Point2D p00 = ctmAT.transform(new Point2D.Double(x0, y0), null);
        // All four corners are needed because under rotation or shear any of them can be the
        // extreme; AffineTransform takes (m00, m10, m01, m11, m02, m12), which matches PDFBox's a,
        // b, c, d, e, f in that order.
        Point2D p10 = ctmAT.transform(new Point2D.Double(x1, y0), null);
        Point2D p11 = ctmAT.transform(new Point2D.Double(x1, y1), null);
        Point2D p01 = ctmAT.transform(new Point2D.Double(x0, y1), null);

        /* 4. bounding box → return as Rectangle2D */
        double minX = Stream.of(p00,p10,p11,p01)
                .mapToDouble(Point2D::getX).min().getAsDouble();
        double maxX = Stream.of(p00,p10,p11,p01)
                .mapToDouble(Point2D::getX).max().getAsDouble();
        double minY = Stream.of(p00,p10,p11,p01)
                .mapToDouble(Point2D::getY).min().getAsDouble();
        double maxY = Stream.of(p00,p10,p11,p01)
                .mapToDouble(Point2D::getY).max().getAsDouble();

        // getAsDouble cannot fail since each stream has four points; a rotated rectangle yields a
        // box larger than the code itself.
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Decompose the Matrix to get approximate scale and rotation.
     */
    private MatrixComponents decomposeMatrix(Matrix matrix) {
        float m00 = matrix.getScaleX();
        float m10 = matrix.getShearY();
        float m01 = matrix.getShearX();
        float m11 = matrix.getScaleY();

        // Each scale is the length of one matrix column; a = 3, b = 4 gives scaleX 5.
        float scaleX = (float) Math.hypot(m00, m10);
        float scaleY = (float) Math.hypot(m01, m11);

        // Raw rotation from the PDF matrix
        double rotRadCW = Math.atan2(-m10, m00);

        // Convert to degrees and normalize to [0..360)
        double rotDegCW = Math.toDegrees(rotRadCW);
        // atan2 returns values in (-180, 180], so adding 360 to negatives gives [0, 360); -90
        // becomes 270.
        if (rotDegCW < 0) {
            rotDegCW += 360.0;
        }

        // Just pass back 0 for shear
        double shearAngle = 0.0;
        return new MatrixComponents(scaleX, scaleY, shearAngle, rotDegCW);
    }

    /**
     * Checks if the QR code rectangle covers at least 95% of the image bounds.
     */
    private boolean determineIfFullImageQrCode(Rectangle2D qrCodeRect, Rectangle2D bounds) {
        // Both areas are in PDF units: the rectangle comes from qrRectPixelToUser and bounds from
        // the wrapper. For 100x100 bounds, a 98x98 code gives 0.9604 (true) and a 97x97 one gives
        // 0.9409 (false).
        double qrArea = qrCodeRect.getWidth() * qrCodeRect.getHeight();
        double imageArea = bounds.getWidth() * bounds.getHeight();
        return (qrArea / imageArea) >= 0.95;
    }

    private String getImageHash(byte[] imageBytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(imageBytes);

        StringBuilder hashString = new StringBuilder();
        for (byte hashByte : hashBytes) {
            // %02x on a Byte prints negative values as unsigned, so -1 becomes ff and each byte
            // gives exactly two characters, 64 for a SHA-256 digest.
            hashString.append(String.format("%02x", hashByte));
        }
        return hashString.toString();
    }

    // ===========================
    //  MAIN METHOD FOR TESTING
    // ===========================

    /**
     * This main method provides a basic test run of the class.
     */
    public static void main(String[] args) throws Exception {
        // Builds a processor and a matrix without scanning any image; a failure, for example in
        // the QRCodeProcessor constructor, is printed instead of thrown.
        try {
            QRCodeProcessor qrCodeProcessor = new QRCodeProcessor();
            new PdfImageProcessor(qrCodeProcessor);

            // The six arguments are a, b, c, d, e, f, so this is the identity matrix.
            new Matrix(1.0f, 0f, 0f, 1f, 0f, 0f); // No rotation
        } catch (Exception e) {
            Debug.println("An error occurred during testing: " + e.getMessage());
        }
    }
}
