package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.json.JSONArray;
import org.json.JSONObject;

import bt.signer.PDFImageExtractorEngine.TileMetadata;
import bt.signer.PdfImageProcessor.ImageDataDump;
import bt.signer.PdfImageProcessor.ImageWrapper;

/**
 * Extracts the images of a PDF document page by page and collects their QR code
 * detection results. On pages where no QR code is found, contiguous image tiles
 * are merged into one image, which is searched for a QR code as well.
 */
public class PdfImageDumper {

    private final PdfImageProcessor imageProcessor;

    /**
     * Creates a dumper that uses the given image processor.
     */
    public PdfImageDumper(PdfImageProcessor imageProcessor) {
        this.imageProcessor = imageProcessor;
    }

    /**
     * This is the same as processPdf with the same arguments.
     */
    public List<ImageDataDump> getImages(String inputPdfPath, Path tempdir) throws IOException {
        return processPdf(inputPdfPath, tempdir);
    }

    /**
     * Each dump becomes one JSON object, with the given path added as DocumentPath.
     */
    public JSONArray getImagesAsArray(List<ImageDataDump> imageDataDumps, String inputPdfPath) throws IOException {

        JSONArray jsonArray = new JSONArray();
        for (ImageDataDump dump : imageDataDumps) {
            JSONObject jsonObject = serializeToJson(dump);
            jsonObject.put("DocumentPath", inputPdfPath);
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }


    /**
     * This returns the same-sized tiles that touch at least one other such tile. Fewer than two
     * tiles, or no contiguous pair, gives an empty list.
     */
    private List<TileMetadata> detectTilesFromCache(List<TileMetadata> tileCache) {
		if (tileCache.size() < 2) {
			return new ArrayList<>();
		}
	
		// Take the first tile as a reference
		TileMetadata firstTile = tileCache.get(0);
		float refWidth = firstTile.bounds.width;
		float refHeight = firstTile.bounds.height;
	
		// Find tiles with the same dimensions
		List<TileMetadata> candidateTiles = new ArrayList<>();
		for (TileMetadata tile : tileCache) {
			// Only tiles within 1 PDF unit of the first tile's width and height are kept. If the
			// first tile has an odd size, the other tiles are dropped even when they match each
			// other.
			if (Math.abs(tile.bounds.width - refWidth) < 1.0f && Math.abs(tile.bounds.height - refHeight) < 1.0f) {
				candidateTiles.add(tile);
			}
		}
	
		if (candidateTiles.size() < 2) {
			return new ArrayList<>();
		}
	
		// Check for contiguity in X or Y using a depth-first search
		List<TileMetadata> contiguousTiles = new ArrayList<>();
		boolean[][] adjacencyMatrix = new boolean[candidateTiles.size()][candidateTiles.size()];
	
		// Build adjacency matrix
		for (int i = 0; i < candidateTiles.size(); i++) {
			for (int j = i + 1; j < candidateTiles.size(); j++) {
				if (areTilesAdjacent(candidateTiles.get(i), candidateTiles.get(j))) {
					adjacencyMatrix[i][j] = true;
					adjacencyMatrix[j][i] = true;
				}
			}
		}
	
		// Explore clusters of contiguous tiles
		boolean[] visited = new boolean[candidateTiles.size()];
		for (int i = 0; i < candidateTiles.size(); i++) {
			if (!visited[i]) {
				List<TileMetadata> cluster = new ArrayList<>();
				exploreCluster(i, candidateTiles, adjacencyMatrix, visited, cluster);
				if (cluster.size() > 1) {
					// Every cluster of two or more tiles is flattened into one list, so separate
					// clusters on a page end up merged into the same image.
					contiguousTiles.addAll(cluster);
				}
			}
		}
	
		return contiguousTiles;
	}

	/**
	 * Two tiles are adjacent when facing edges lie less than 2 units apart and they overlap
	 * strictly on the other axis. Tiles that only touch at a corner do not count.
	 */
	private boolean areTilesAdjacent(TileMetadata tileA, TileMetadata tileB) {
		Rectangle2D.Float boundsA = tileA.bounds;
		Rectangle2D.Float boundsB = tileB.bounds;
	
		// Check adjacency in X (side by side, overlapping in Y) or in Y (stacked, overlapping in X)
		boolean horizontallyAdjacent = (Math.abs(boundsA.getMaxX() - boundsB.getMinX()) < 2.0 || Math.abs(boundsB.getMaxX() - boundsA.getMinX()) < 2.0)
				&& boundsA.getMinY() < boundsB.getMaxY() && boundsB.getMinY() < boundsA.getMaxY();
		boolean verticallyAdjacent = (Math.abs(boundsA.getMaxY() - boundsB.getMinY()) < 2.0 || Math.abs(boundsB.getMaxY() - boundsA.getMinY()) < 2.0)
				&& boundsA.getMinX() < boundsB.getMaxX() && boundsB.getMinX() < boundsA.getMaxX();
	
		return horizontallyAdjacent || verticallyAdjacent;
	}

	/**
	 * This recursive depth-first walk marks tiles visited before descending, so each tile joins
	 * exactly one cluster. The recursion can go as deep as the number of candidates.
	 */
	private void exploreCluster(int index, List<TileMetadata> candidates, boolean[][] adjacencyMatrix, boolean[] visited, List<TileMetadata> cluster) {
		visited[index] = true;
		cluster.add(candidates.get(index));
	
		// adjacencyMatrix is square, with one row per candidate, so its length equals
		// candidates.size().
		for (int i = 0; i < adjacencyMatrix.length; i++) {
			if (adjacencyMatrix[index][i] && !visited[i]) {
				exploreCluster(i, candidates, adjacencyMatrix, visited, cluster);
			}
		}
	}

	private PDImageXObject getImageForTile(PDDocument document, TileMetadata tile) throws IOException {
		// pageNumber is 1-based, while getPage takes a 0-based index.
		PDPage page = document.getPage(tile.pageNumber - 1);
		PDResources resources = page.getResources();
	
		// Retrieve the XObject by COSName
		PDXObject xObject = resources.getXObject(tile.imageCOSName);
		if (xObject == null) {
			Debug.error("Missing XObject for: " + tile.imageCOSName);
			return null;
		}
	
		// A non-image XObject, such as a form, yields null just as a missing one does. The caller
		// skips such tiles.
		if (xObject instanceof PDImageXObject) {
			return (PDImageXObject) xObject;
		}
	
		return null;
	}

	public BufferedImage mergeTilesFromCache(PDDocument document, List<TileMetadata> tileCache) throws IOException {
		// Variables to track the overall bounds and scaling factors
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
	
		// Scaling factors
		float scaleX = 1.0f;
		float scaleY = 1.0f;
	
		// Cache decoded tile images for reuse
		Map<TileMetadata, BufferedImage> tileImageMap = new HashMap<>();
	
		// Calculate the composite bounds and determine scaling factors
		for (TileMetadata tile : tileCache) {
			// Images are decoded once here and reused when drawing, so each tile is decoded a
			// single time.
			PDImageXObject pdImage = getImageForTile(document, tile); // Retrieve image dynamically
			if (pdImage == null) {
				continue; // Skip tiles where the image could not be retrieved
			}
	
			// Cache the image for later use
			BufferedImage tileImage = pdImage.getImage();
			tileImageMap.put(tile, tileImage);
	
			// Compute scaling factors between PDF units and pixels
			float realWidth = tileImage.getWidth();
			float realHeight = tileImage.getHeight();
	
			// Update bounds
			minX = Math.min(minX, tile.bounds.x);
			minY = Math.min(minY, tile.bounds.y);
			maxX = Math.max(maxX, tile.bounds.x + tile.bounds.width);
			maxY = Math.max(maxY, tile.bounds.y + tile.bounds.height);
	
			// Scale factors end up taken from the last processed tile
			scaleX = realWidth / tile.bounds.width;
			scaleY = realHeight / tile.bounds.height;
		}
	
		// Without any decoded tile the bounds would still hold the MAX_VALUE sentinels, so the
		// method returns null here instead.
		if (tileImageMap.isEmpty()) {
			return null; // no tile image could be retrieved, there is nothing to merge
		}
	
		// Calculate the width and height of the merged image in pixels
		int width = (int) (Math.round(maxX - minX) * scaleX);
		int height = (int) (Math.round(maxY - minY) * scaleY);
	
		// Create the merged image
		BufferedImage mergedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = mergedImage.createGraphics();
	
		// Fill the image with a white background
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, width, height);
	
		// Draw each tile at its transformed position
		for (TileMetadata tile : tileCache) {
			BufferedImage tileImage = tileImageMap.get(tile);
			if (tileImage == null) {
				continue; // Skip tiles without a cached image
			}
	
			// Map PDF user space coordinates to image coordinates
			int x = (int) (Math.round(tile.bounds.x - minX) * scaleX); // X offset in pixels
			// PDF y grows upward and image y grows downward, so the offset is measured from the
			// top edge maxY. For example, with maxY 500, a tile at y 400 and height 100 lands at
			// row 0. Unlike x, the y offset is not rounded before scaling.
			int y = (int) ((maxY - tile.bounds.y - tile.bounds.height) * scaleY); // Y offset in pixels, inverted
	
			// Draw the tile image
			g2d.drawImage(tileImage, x, y, null);
		}
	
		g2d.dispose();
		return mergedImage;
	}

	/**
	 * This returns the smallest rectangle enclosing all tile bounds. An empty list yields a
	 * zero-sized rectangle at 0,0.
	 */
	private Rectangle2D computeCompositeBounds(List<TileMetadata> tiles) {
		
		if (tiles.isEmpty()) {
			return new Rectangle2D.Float();
		}
	
		// This copies the first tile's bounds, because add() enlarges the composite in place and
		// would otherwise change that tile's own rectangle.
		Rectangle2D.Float composite = new Rectangle2D.Float(tiles.get(0).bounds.x, tiles.get(0).bounds.y, tiles.get(0).bounds.width, tiles.get(0).bounds.height);
	
		for (int i = 1; i < tiles.size(); i++) {
			composite.add(tiles.get(i).bounds);
		}
	
		return composite;
	}
	

    /**
     * Maps a rectangle given as fractions of the bounds onto the given PDF bounds.
     */
    public static Rectangle2D calculateRectToPdf(Rectangle2D imageRectPercentOfPage, Rectangle2D pdfPageBounds) {

        // The fractions are scaled by the bounds' size and offset from its origin. For example,
        // (0.25, 0.5, 0.1, 0.1) on bounds (100, 200, 400, 300) gives (200, 350, 40, 30).
        double scaleX = pdfPageBounds.getWidth();
        double scaleY = pdfPageBounds.getHeight();

        double pdfX = pdfPageBounds.getX() + imageRectPercentOfPage.getX() * scaleX;
        double pdfY = pdfPageBounds.getY() + imageRectPercentOfPage.getY() * scaleY;
        double pdfWidth = imageRectPercentOfPage.getWidth() * scaleX;
        double pdfHeight = imageRectPercentOfPage.getHeight() * scaleY;

        return new Rectangle2D.Double(pdfX, pdfY, pdfWidth, pdfHeight);
    }

    public List<ImageDataDump> processPdf(String inputPdfPath, Path tempDir) throws IOException {

        List<ImageDataDump> allImageData = new ArrayList<>();

        try (PDDocument document = PDDocument.load(new File(inputPdfPath))) {
            int pageNumber = 0;
            
            // The PDFBox logger is raised to SEVERE for the page loop, which silences its
            // lower-level messages while pages are parsed.
            Logger.getLogger("org.apache.pdfbox").setLevel(Level.SEVERE);

            for (PDPage page : document.getPages()) {
                pageNumber++;
                int pageCropHeight = (int) page.getCropBox().getHeight();

                // Create a PDFImageExtractorEngine for each page
                PDFImageExtractorEngine extractor = new PDFImageExtractorEngine(page, imageProcessor, tempDir, pageNumber, pageCropHeight, page.getRotation());

                // Process the current page
                extractor.processPage(page);

                List<ImageDataDump> pageImageData = extractor.getImageDataDumps();
                // Every dump from the extractor is kept, whether or not it contains a QR code.
                allImageData.addAll(pageImageData);

                // Process tiles for the current page if no QR code was found
                if (pageImageData.isEmpty() || pageImageData.stream().noneMatch(dump -> dump.getQRCodeRectangle() != null)) {

                    Debug.println("No QR Codes found on page " + pageNumber + ". Attempting tile detection and merging...");

                    // Access the cached tiles for the current page
                    List<TileMetadata> tileCache = extractor.getTileCache();

                    // Detect and merge tiles(it returns only contiguous tiles)
                    List<TileMetadata> tilesToMerge = detectTilesFromCache(tileCache);
                    // The result is null when there are no contiguous tiles or none of their
                    // images could be retrieved.
                    BufferedImage mergedImage = tilesToMerge.isEmpty() ? null : mergeTilesFromCache(document, tilesToMerge);
                    if (mergedImage != null) {
                        String hash = PDFImageExtractorEngine.generateFastImageIdentifier(mergedImage);
                        // The merged image is passed without a transformation matrix
                        Matrix transformationMatrix = null;
                        // The merged image has no transformation matrix. Its bounds are its own
                        // pixel extent starting at 0,0.
                        ImageWrapper mergedWrapper = new ImageWrapper(mergedImage, hash, transformationMatrix,
                                0.0f, 0.0f, mergedImage.getWidth(), mergedImage.getHeight());

                        // Process merged image for QR code detection
                        ImageDataDump mergedDataDump = imageProcessor.processImage(mergedWrapper, page.getRotation(), pageNumber, pageCropHeight, null);

                        if (mergedDataDump != null && mergedDataDump.getQRCodeRectangle() != null) {
                            // Find Composite bounds of merged images in PDF coordinates
                            Rectangle2D compositeBounds = computeCompositeBounds(tilesToMerge);

                            // Map QR Code Rectangle from merged images to PDF coordinates
                            Rectangle2D qrRelativeRect = mergedDataDump.getQRCodeRectangle();

                            // The QR rectangle from the merged image is taken as fractions and
                            // mapped onto the union of all tiles passed for merging.
                            Rectangle2D newRect = calculateRectToPdf(qrRelativeRect, compositeBounds);

                            mergedDataDump.setQRCodeRectangle(newRect);

                            Debug.println("QR Code found in merged tiles on page " + pageNumber);
                            // The merged dump is added after the page's own dumps, with its QR
                            // rectangle already in PDF coordinates.
                            allImageData.add(mergedDataDump);
                        } else {
                            Debug.println("No QR Code detected in merged tiles on page " + pageNumber);
                        }
                    } else {
                        Debug.println("No tiles detected on page " + pageNumber);
                    }
                } else {
                    Debug.println("QR Code(s) found on page " + pageNumber);
                    continue;
                }

                // Close the extractor for the current page if it holds resources
                extractor.close();
            }
            // PDFBox logging is set to ALL when the try block completes normally.
            Logger.getLogger("org.apache.pdfbox").setLevel(Level.ALL);
        }

        return allImageData;
    }

    public static JSONObject serializeToJson(ImageDataDump dump) {
        JSONObject result = new JSONObject();

        // Serialize Image
        ImageWrapper image = dump.getImage();
        if (image != null) {
            JSONObject imageJson = new JSONObject();
            imageJson.put("ImagePath", "");
            imageJson.put("ImageWidth", image.imageWidth);
            imageJson.put("ImageHeight", image.imageHeight);

            // Serialize Bounds
            Rectangle2D.Float bounds = image.getBounds();
            if (bounds != null) {
                JSONObject boundsJson = new JSONObject();
                boundsJson.put("X", bounds.getX());
                boundsJson.put("Y", bounds.getY());
                boundsJson.put("Width", bounds.getWidth());
                boundsJson.put("Height", bounds.getHeight());
                imageJson.put("Bounds", boundsJson);
            }

            result.put("Image", imageJson);
        }

        // Serialize QR Code Rectangle
        Rectangle2D qrCodeRect = dump.getQRCodeRectangle();
        if (qrCodeRect != null) {
            JSONObject qrCodeRectJson = new JSONObject();
            qrCodeRectJson.put("X", qrCodeRect.getX());
            qrCodeRectJson.put("Y", qrCodeRect.getY());
            qrCodeRectJson.put("Width", qrCodeRect.getWidth());
            qrCodeRectJson.put("Height", qrCodeRect.getHeight());
            result.put("QRCodeRectangle", qrCodeRectJson);
        }

        // Serialize Other Fields
        result.put("Page", dump.getPage());
        result.put("Angle", dump.getAngle());
        result.put("IsFullImage", dump.isFullImage());
        result.put("Identificator", dump.getImageIdentifier());

        return result;
    }

   public static void main2(String[] args) {
        try {

            String directoryPath = "c:\\Projects\\sample-tools\\signer\\tests\\qr\\"; 
            File directory = new File(directoryPath);
  
            if (!directory.isDirectory()) {
                Debug.error("Invalid directory: " + directoryPath);
                return;
            }
  
            PdfImageProcessor imageProcessor = new PdfImageProcessor(new QRCodeProcessor());
            PdfImageDumper dumper = new PdfImageDumper(imageProcessor);
  
            // Get all PDF files in the directory
            File[] files = directory.listFiles((dir, name) -> name.endsWith(".pdf"));
            if (files == null || files.length == 0) {
                Debug.println("No PDF files found in directory: " + directoryPath);
                return;
            }
  
            // Process each PDF file
            for (File file : files) {
                String pdfPath = file.getAbsolutePath();
                Debug.println("\n\nProcessing file: " + pdfPath);
  
                List<ImageDataDump> dumps = dumper.processPdf(pdfPath, Files.createTempDirectory("test"));
                for (ImageDataDump dump : dumps) {
                    Debug.println("Page: " + dump.getPage());
                    Debug.println("Image ID: " + dump.getImageIdentifier());
                    Debug.println("Bounds: " + dump.getImage().bounds);
                    Debug.println("QRCodeRect: " + dump.getQRCodeRectangle());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void main(String[] args) {
        try {
            Debug.println("Test PDFImage Dumper");
            // The relative path is resolved against the working directory.
            String pdfPath = "Pokus_QR.pdf";

            PdfImageProcessor imageProcessor = new PdfImageProcessor(new QRCodeProcessor());
            PdfImageDumper dumper = new PdfImageDumper(imageProcessor);

            List<ImageDataDump> dumps = dumper.processPdf(pdfPath, Files.createTempDirectory("test"));
            for (ImageDataDump dump : dumps) {
                Debug.println("Page: " + dump.getPage());
                Debug.println("Image ID: " + dump.getImageIdentifier());
                Debug.println("Bounds: " + dump.getImage().bounds);
                Debug.println("QRCodeRect: " + dump.getQRCodeRectangle());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
