package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

    /**
     * This is consulted only when validation is requested.
     */
    static boolean useNACR = true;

    private Path _tempDir;

    /**
     * The config argument is not used; every message goes to Debug.
     */
    private static void logDebug(JSONObject config, String message) {
        Debug.println("[DEBUG] " + message);
    }

    public static void main(String[] args) {

		Debug.println("Java Vendor: " + System.getProperty("java.vendor"));

		Debug.println("Java Version: " + System.getProperty("java.version"));

        Main mainApp = new Main();

        mainApp.executeMain(args);
    }

	public void executeMain(String[] args) {	
        try {
            // Handle the "list-certs" special case
            if (args.length == 1 && "--list-certs".equalsIgnoreCase(args[0])) {
                System.out.println(BTCertificateManager.listCertificatesAsJson());
                System.exit(0);
            }

            boolean toEmbeddTimeStamp = true;
            boolean toDeleteFiles = true;

            // Check argument count
            if (args.length != 1) {
                Debug.error("Invalid number of arguments. Expected one argument: [encryptedConfigFilePath]");
                System.exit(1);
            }

            String encryptedConfigFilePath = args[0];

            Debug.println("Received encrypted config file path: " + encryptedConfigFilePath);

            // Decrypt the configuration file
            String decryptedConfigJson = decryptConfigFile(encryptedConfigFilePath);

            Debug.println("Configuration file decrypted successfully.");

            // Parse the decrypted JSON configuration
            JSONObject config = new JSONObject(decryptedConfigJson);

			JSONArray result = this.runFromConfig(config, toEmbeddTimeStamp, toDeleteFiles);
			// Only the qrdetect task returns an array; signing returns null, so nothing is
			// printed.
			if (result != null) {
				System.out.println(result);
			}

        } catch (Exception e) {
            Debug.error("An error occurred: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

	
	public JSONArray runFromConfig(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles) throws Exception{
		String task = config.getString("task");
		// This is set before task dispatch because both tasks write their temp files under this
		// directory.
		_tempDir = Paths.get(config.getString("tempdir"));
		// Always false here, so validatePDF and the NACR check do nothing on this path.
		boolean toValidate = false;

		// Handle the "qrdetect" task
		if ("qrdetect".equalsIgnoreCase(task)) {
			return qrCodeDetectMain(config);
		} else if ("sign".equalsIgnoreCase(task)) {
			executeSignatureProcess(config, toEmbeddTimeStamp, toDeleteFiles, toValidate);
		} else {
			Debug.error("Invalid task specified in the config file.");
			System.exit(1);
		}
		return null;
	}

    public JSONArray qrCodeDetectMain(JSONObject config) throws Exception {
        // Extracting the documents from the config
        JSONArray documents = config.getJSONArray("documents");
		JSONArray results = new JSONArray();
		int i = 0;
		while (i < documents.length()) {
			JSONObject doc = documents.getJSONObject(i);
			String inputPdfPath = doc.getString("input");
			File inputPdf = new File(inputPdfPath);
			// A missing input is skipped and adds nothing to the results array.
			if (!inputPdf.exists()) {
				logDebug(config, "PDF file does not exist: " + inputPdfPath);
				i++;
				continue;
			}
			String originalFileName = removeExtension(inputPdfPath);
			Path tempConvertedPdf = null;
			try {
				logDebug(config, "Creating in-memory PDF/A-3b conversion for analysis only");
				// createTempFile requires the directory to exist.
				Files.createDirectories(_tempDir);
				tempConvertedPdf = Files.createTempFile(_tempDir,
						"temp_analysis_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
				try {
					config.getBoolean("toTestConversion");
				} catch (Exception e) {
					// continue regardless
				}
				PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));
				List<PdfImageProcessor.ImageDataDump> imageData = dumper.getImages(inputPdfPath,_tempDir);
				if (imageData == null || imageData.isEmpty()) {
					Debug.println("No images or QR codes found in the PDF.");
				} else {
					JSONArray imagesResult = dumper.getImagesAsArray(imageData, inputPdfPath);
					results.putAll(imagesResult);
				}
	
			} finally {
				// The temp file is removed even when image extraction throws. The exception still
				// propagates and ends the remaining documents.
				if (tempConvertedPdf != null) {
					try {
						Files.deleteIfExists(tempConvertedPdf);
						logDebug(config, "Temporary analysis file deleted: " + tempConvertedPdf);
					} catch (IOException e) {
						Debug.error("Failed to delete temporary analysis file: " + tempConvertedPdf);
					}
				}	
			}
			i++;
		}
		return results;
    
	
	}

    // Helper method to convert Rectangle2D to JSONObject
    private JSONObject rectToJson(Rectangle2D qrCodeRect) {
        JSONObject rectJson = new JSONObject();
        rectJson.put("x", qrCodeRect.getX());
        rectJson.put("y", qrCodeRect.getY());
        rectJson.put("width", qrCodeRect.getWidth());
        rectJson.put("height", qrCodeRect.getHeight());
        return rectJson;
    }

    public void executeSignatureProcess(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles, boolean toValidate) throws Exception {

        // Log the config variables after decryption
        logConfig(config);
        // Extract the requested certificate thumbprint
        String requestedThumbprint = config.getString("thumbprint");



    JSONArray documents = config.getJSONArray("documents");

    Debug.println("Processing " + documents.length() + " documents for signing");

    for (int i = 0; i < documents.length(); i++) {
        Debug.println("=== Processing file " + (i + 1) + " of " + documents.length() + " ===");

            // The certificate is looked up again for every document. If none matches, the document
            // is only logged and skipped, and no exception is raised.
            BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(requestedThumbprint);
            if (certWithKey != null) {

                // Create a new signing object for each document
                BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(certWithKey);

                String inputPdfPath = "";
                try {
                    // Fetch tsaUrl, tsaUsername, tsaPassword, and all required parameters for signing
                    JSONObject doc = documents.getJSONObject(i);
                    inputPdfPath = doc.getString("input");
                    String outputPdfPath = doc.getString("output");

                    String tsaUrl = config.getString("tsa");
                    String tsaUsername = config.getString("tsaUser");
                    String tsaPassword = config.getString("tsaPass");

                    // Common checks: file already signed, output directory check, etc.
                    File inputPdfFile = new File(inputPdfPath).getCanonicalFile();
                    File outputPdfFile = new File(outputPdfPath).getCanonicalFile();

                    boolean alreadySigned = BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(inputPdfFile);
                    if (alreadySigned) {
                        Debug.error("Error: The file is already signed: " + inputPdfPath);
                        continue;
                    }

                    // An existing directory is used as given; otherwise its parent is used. A
                    // parent that does not exist is not writable, so the document is skipped.
                    File outputDir = outputPdfFile.isDirectory() ? outputPdfFile : outputPdfFile.getParentFile();
                    if (!outputDir.canWrite()) {
                        Debug.error("Error: Access denied for output file: " + outputPdfPath);
                        continue;
                    }

                    // Both sides are canonical, so aliases such as ".." or a different spelling of
                    // the same directory still match.
                    if (inputPdfFile.getParentFile().equals(outputDir)) {
                        Debug.error("Error: The output directory cannot be the same as the input directory.");
                        // Unlike the checks above, this stops the whole batch, so the remaining
                        // documents are not processed.
                        return;
                    }

                    String originalFileName = removeExtension(inputPdfPath);
                    String originalExtension = getExtension(inputPdfPath);
                    Path signedFile;

                    // Step 1: Convert PDF to PDF/A-3b
                    Path tempConvertedPdf = processConversion(inputPdfFile, originalFileName);
                    validatePDF(tempConvertedPdf.toFile(), toValidate);

                    // Step 2: Optionally Remove Image
                    Path tempImageRemovedPdf = removeImage(tempConvertedPdf.toFile(), doc);
                    validatePDF(tempImageRemovedPdf.toFile(), toValidate);

                    // Step 3: Sign PDF
                    signedFile = signPdf(tempImageRemovedPdf.toFile(), originalFileName, config, doc, signing, toValidate);

                    // Step 3a: Configure custom trust store for ICA TSA if needed
                    Debug.println("TSA URL: " + tsaUrl);
                    Debug.println("TSA URL contains 'tsabase.ica.cz': " + tsaUrl.contains("tsabase.ica.cz"));

                    if (tsaUrl.contains("tsabase.ica.cz")) {
                        Debug.println("Gonna use CustomTrustStore truststore for ICA TSA");
                        logDebug(config, "Gonna timestamp with custom ICA truststore");
                        Debug.println("About to call CustomTrustManager.configureCustomTrustStore()");
                        // This runs per document, after signing and before the timestamp request,
                        // and only when the TSA URL contains this host.
                        CustomTrustManager.configureCustomTrustStore();
                        Debug.println("CustomTrustManager.configureCustomTrustStore() completed successfully");
                    } else {
                        Debug.println("Gonna use default truststore for TSA");
                    }

                    // Step 4: Optionally Embed Timestamp and add validation info
                    Debug.println("toEmbeddTimeStamp value: " + toEmbeddTimeStamp);

                    if (toEmbeddTimeStamp) {
                        Path timestampedFile = embedTimestamp(signedFile.toFile(), tsaUrl, tsaUsername, tsaPassword, originalFileName);
                        // These properties are set only after the first timestamp request, so they
                        // cover the OCSP/CRL lookups in addValidationInformation and every later
                        // document, but not the first timestamp.
                        applyNetworkTimeoutsAndProxy();
                        Path ltFile = addValidationInformation(timestampedFile.toFile(), originalFileName);
                        // With toDeleteFiles set, this also deletes ltFile, the copy source.
                        copyAndCleanFiles(config,ltFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                        if (toDeleteFiles) {
                            Files.deleteIfExists(timestampedFile);
                        }
                    } else {
                        // Step 5: Copy Signed File to Output Destination
                        copyAndCleanFiles(config,signedFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                    }
                    if (toDeleteFiles) {
                        // When no image was removed, tempImageRemovedPdf is the same file as
                        // tempConvertedPdf. deleteIfExists tolerates the second attempt.
                        for (Path intermediate : Arrays.asList(tempConvertedPdf, tempImageRemovedPdf, signedFile)) {
                            Files.deleteIfExists(intermediate);
                        }
                    }

                } catch (Exception e) {
                    Debug.error("Error during the signing process:" + inputPdfPath + "\n" + e.getMessage());
                    // Rethrowing ends the loop, so later documents are not processed. This
                    // document's intermediate files stay in the temp directories, because deletion
                    // happens only after a successful copy.
                    throw e;
                }
            } else {
                Debug.error("Error during the signing process - certificate not selected");
            }
        }
    }

    /**
     * Appends the original extension when the path does not end with ".pdf".
     */
    private static Path ensurePdfExtension(Path filePath, String originalExtension) {
        // The check is case-insensitive. Examples: "scan.PDF" is kept, and "out.txt" with original
        // extension ".pdf" becomes "out.txt.pdf".
        String fileName = filePath.toString();
        if (!fileName.toLowerCase().endsWith(".pdf")) {
            fileName += originalExtension; // Append original extension or default to ".pdf"
        }
        return Paths.get(fileName);
    }

    /**
     * Logs the configuration details for easier debugging.
     */
    private static void logConfig(JSONObject config) {
        // getString throws on any missing key, so all six keys are required before any document is
        // processed.
        logDebug(config, "Thumbprint: " + config.getString("thumbprint"));
        logDebug(config, "TSA URL: " + config.getString("tsa"));
        logDebug(config, "Reason: " + config.getString("reason"));
        logDebug(config, "Location: " + config.getString("location"));
        logDebug(config, "Contact: " + config.getString("contact"));
        logDebug(config, "Image Path: " + config.getString("image"));
    }

    // Helper method to remove the file extension from the filename
    private static String removeExtension(String filePath) {
        // dotIndex > 0 keeps a leading-dot name whole. ".hidden" stays ".hidden", and "a.b.pdf"
        // gives "a.b".
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");

        // Return the filename without extension
        return dotIndex > 0 ? originalFileName.substring(0, dotIndex) : originalFileName;
    }

    // Helper method to get the file extension
    private static String getExtension(String filePath) {
        // Matches removeExtension. "a.b.pdf" gives ".pdf", while ".hidden" or "noext" falls back
        // to ".pdf".
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");

        // Return the file extension, default to ".pdf" if no extension
        return dotIndex > 0 ? originalFileName.substring(dotIndex) : ".pdf";
    }

    /**
     * Processes the PDF conversion to PDF/A-3b and saves it to a temporary file.
     */
    private Path processConversion(File inputPdfFile, String originalFileName) throws Exception {
        // Temp names carry the original base name plus a random UUID, so documents with the same
        // name in one batch do not collide.
        Path tempConvertedPdf = createTempFile("converted_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
        converter.convertToPDFA3b(this._tempDir, inputPdfFile, tempConvertedPdf.toFile());
        return tempConvertedPdf;
    }

    /**
     * Validates the PDF using VeraPDF and NACR validation if enabled.
     */
    private void validatePDF(File pdfFile, boolean toValidate) throws Exception {
        if (toValidate) {
            String norma = "3b"; // PDF/A-3b conformance level
            BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(pdfFile, pdfFile);
            if (useNACR) {
                if (!BTPDFA3bNationalArchiveCZValidator.validatePDF(pdfFile, norma)) {
                    throw new Exception("Validation failed for file: " + pdfFile.getAbsolutePath());
                }
            }
            Debug.println("PDF validated successfully.");
        }
    }

    /**
     * Removes an image from the PDF if required by the configuration.
     */
    private Path removeImage(File convertedFile, JSONObject doc) throws IOException {
        // This temp file goes to the system default temp directory, not _tempDir. Removal happens
        // only when both "page" and "rect" are present; otherwise the file is deleted and the
        // input is returned unchanged.
        Path tempImageRemovedPdf = Files.createTempFile("removedimage_" + UUID.randomUUID().toString(), ".pdf");

        // Check if image should be removed
        if (doc.has("page")) {
            int page = doc.getInt("page");
            // An empty string is passed through when "imageId" is absent.
            String imageId = doc.optString("imageId", ""); // Optional imageId, default to empty string
            if (doc.has("rect")) {
                JSONObject rect = doc.getJSONObject("rect");
                float x = rect.getFloat("x");
                float y = rect.getFloat("y");
                float width = rect.getFloat("width");
                float height = rect.getFloat("height");

                // Define the rectangle to select the image to remove
                Rectangle2D.Float rectToRemove = new Rectangle2D.Float(x, y, width, height);

                RemoveImagesFromPDF.removeImageById(convertedFile, tempImageRemovedPdf.toFile(), page, imageId,rectToRemove);
                return tempImageRemovedPdf;
            }
        }

        Files.deleteIfExists(tempImageRemovedPdf);
        return convertedFile.toPath();  // No image removal needed, return the original file
    }

    /**
     * Signs the PDF using a certificate and returns the signed file, validating the signed PDF if enabled.
     */
    private Path signPdf(File pdfToSign, String originalFileName, JSONObject config, JSONObject doc, BTCreateVisibleSignatureWindowsStore signing, boolean toValidate) throws Exception {
        Debug.println("Starting PDF signing process...");

        Path signedFile = createTempFile("signed_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

        // Extract rect data from documents object
        Debug.println("Extracting rectangle data from JSON...");
        // Without a "rect" entry the signature gets an empty rectangle at 0,0.
        Rectangle2D.Double rect2D = new Rectangle2D.Double();

        if (doc.has("rect")) {
            JSONObject rect = doc.getJSONObject("rect");
            double x = rect.getDouble("x");
            double y = rect.getDouble("y");
            double width = rect.getDouble("width");
            double height = rect.getDouble("height");
            rect2D = new Rectangle2D.Double(x, y, width, height);
        }

        // Set the image file path
        String imageFile = config.getString("image");

        if (imageFile != null && !imageFile.isEmpty()) {
            File file = new File(imageFile);
            if (Files.exists(file.toPath())) {
                Debug.println("Image file exists: " + imageFile);
                signing.setImageFile(file);  // Set the image file if valid
            } else {
                Debug.println("File does not exist: " + imageFile);
            }
        } else {
            Debug.println("Invalid file path: " + imageFile);
        }

        // Default page and imageId when missing from doc
        if (!doc.has("page")) {
            doc.put("page", 1);
        }

        if (!doc.has("imageId")) {
            doc.put("imageId", 0);
        }

        // Perform the signing process, using the correct page number (1-based, so subtract 1)
        signing.signPDF(pdfToSign, signedFile.toFile(), doc.getInt("page") - 1, rect2D, "SignatureField1", config.getBoolean("toIncludeSignature"), config.getString("reason"), config.getString("location"), config.getString("contact"));

        Debug.println("PDF signing completed successfully.");
        if(toValidate) {
            Debug.println("Validation requested. Validating signed PDF...");

            // Validate the signed PDF
            validatePDF(signedFile.toFile(), toValidate);
            Debug.println("Validation completed.");
        }

        return signedFile;
    }
    /**
     * Embeds a timestamp into the signed PDF.
     */
    private Path embedTimestamp(File signedFile, String tsaUrl, String tsaUsername, String tsaPassword, String originalFileName) throws IOException, URISyntaxException {
        Path tempSignedETS = createTempFile("signed_windowstore_ETS_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        BTEmbedTimeStamp et = new BTEmbedTimeStamp(tsaUrl, tsaUsername, tsaPassword);
        et.embedTimeStamp(signedFile, tempSignedETS.toFile());
        return tempSignedETS;
    }

    /**
     * Adds validation information to the signed PDF.
     */
    private Path addValidationInformation(File timestampedFile, String originalFileName) throws IOException {
        Path tempSignedLT = createTempFile("signed_windowstore_LT_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        BTAddValidationInformationLT av = new BTAddValidationInformationLT();
        av.validateSignature(timestampedFile, tempSignedLT.toFile());
        return tempSignedLT;
    }

    /**
     * Resolves a filename to a safe name within the destination directory.
     * Removes trailing dots and sanitizes invalid Windows characters.
     */
    private static Path safeResolve(Path base, String rawName) {
        // Trailing dots and whitespace are stripped before forbidden characters are replaced. Both
        // slashes are replaced, so the result stays a single name inside base. Examples: "report.
        // " becomes "report", "a:b?" becomes "a_b_", and "..." becomes "_".
        if (rawName == null || rawName.isEmpty()) {
            throw new IllegalArgumentException("Filename cannot be null/empty");
        }
        // remove trailing dots/spaces first
        String clean = rawName.replaceAll("[\\s.]+$", "");
        // replace forbidden characters
        clean = clean.replaceAll("[<>:\"/\\\\|?*]", "_");
        if (clean.isEmpty()) {
            clean = "_";
        }
        return base.resolve(clean);
    }
    private static void copyAndCleanFiles(JSONObject config, File sourceFile, String outputPdfPath, String originalFileName, String originalExtension, boolean toDeleteFiles) throws IOException {
        File outFile = new File(outputPdfPath);
        Path outPath = outFile.toPath();

        // If the caller provided an existing directory, compose the output path from the basename.
        // sanitize basename so Windows-invalid characters are replaced
        Path destPath;
        if (Files.isDirectory(outPath)) {
            destPath = safeResolve(outPath, originalFileName);
        } else {
            destPath = outPath;
        }

        // Ensure the filename has the proper PDF extension (append original extension if missing)
        Path correctedOutputPdfPath = ensurePdfExtension(destPath, originalExtension);

        try {
            // An existing output file is overwritten.
            Files.copy(sourceFile.toPath(), correctedOutputPdfPath, StandardCopyOption.REPLACE_EXISTING);
            Debug.println("Signed and validated file at: " + correctedOutputPdfPath);
        } catch (IOException e) {
            Debug.error("Error while copying the file: " + e.getMessage());
            throw e;
        }

        // Cleanup temp file if requested
        if (toDeleteFiles && !sourceFile.delete()) {
            Debug.error("Failed to delete source file: " + sourceFile);
        }
    }

	
/**
     * Creates a new temp file in _tempDir.
     *
     * @param prefix   Prefix of the temp file name.
     * @param suffix   Suffix (eg extension) of the temp file name.
     * @return Path to the temp file.
     * @throws IOException if unable to create or access temp file.
     */
    private Path createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(_tempDir, prefix, suffix);
    }


    /**
     * Currently does nothing.
     *
     * @param tempFolder The temporary folder.
     * @throws IOException declared for callers.
     */
    private void deleteTempFolder(Path tempFolder) throws IOException {
    }

// Static salt mixed into the key derivation
private static final byte[] commonSalt = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

/**
 * The key depends on the exact path string the caller passed, not on the file's contents or
 * canonical path. A relative and an absolute path to the same file yield different keys, so the
 * config must be opened by the same path string that was used when it was encrypted. The material
 * is SHA-256 over the UTF-8 path bytes followed by the salt, then 378 further digests of the
 * previous digest, 379 in all.
 */
private static byte[] deriveKeyFromFileName(String filePath) throws Exception {
    // Convert file path to bytes
    byte[] fileNameBytes = filePath.getBytes(StandardCharsets.UTF_8);

    // Combine file name with salt
    byte[] keyMaterial = new byte[fileNameBytes.length + commonSalt.length];
    System.arraycopy(fileNameBytes, 0, keyMaterial, 0, fileNameBytes.length);
    System.arraycopy(commonSalt, 0, keyMaterial, fileNameBytes.length, commonSalt.length);

    // Hash the key material using SHA-256
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    byte[] key = sha256.digest(keyMaterial);

    // Further hashing to make the key stronger
    for (int i = 0; i < 378; i++) {
        key = sha256.digest(key);
    }

    // Only the first 16 of the 32 digest bytes are used.
    return Arrays.copyOf(key, 16); // AES-128 requires a 16-byte (128-bit) key
}

// Function to decrypt the file
public static String decryptConfigFile(String encryptedFilePath) throws Exception {
    // Read the encrypted data from the file
    byte[] fileContent = Files.readAllBytes(Paths.get(encryptedFilePath));

    // Derive the key from the file path and the common salt
    byte[] key = deriveKeyFromFileName(encryptedFilePath);

    // Extract IV (first 16 bytes)
    byte[] iv = new byte[16];
    // The file layout is a 16-byte IV followed by the ciphertext. A file shorter than 16 bytes
    // throws here, and executeMain reports it and exits with status 1. For example, a 48-byte file
    // gives 32 bytes of ciphertext, which PKCS5 padding turns into 16 to 31 bytes of JSON. A wrong
    // key or path usually fails the padding check in doFinal.
    System.arraycopy(fileContent, 0, iv, 0, 16);

    // The rest of the data is the actual encrypted content
    byte[] encryptedData = new byte[fileContent.length - 16];
    System.arraycopy(fileContent, 16, encryptedData, 0, encryptedData.length);

    // Initialize the AES cipher
    SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

    // Decrypt the data
    byte[] decryptedData = cipher.doFinal(encryptedData);

    // Convert the decrypted bytes to a string
    return new String(decryptedData, StandardCharsets.UTF_8);
}

/**
 * Applies JVM-level network timeouts and proxy settings.
 */
private static void applyNetworkTimeoutsAndProxy() {
    Debug.println("Applying network timeout and proxy settings...");
    // LDAP connect/read timeout (milliseconds)
    System.setProperty("com.sun.jndi.ldap.connect.timeout", "5000");
    System.setProperty("com.sun.jndi.ldap.read.timeout", "5000");
    System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
    System.setProperty("sun.net.client.defaultReadTimeout", "5000");
    
    // These three values are in seconds, while the four above are in milliseconds.
    System.setProperty("com.sun.security.ocsp.timeout", "5");  // 5 seconds
    System.setProperty("com.sun.security.crl.timeout", "5");  // 5 seconds
    System.setProperty("com.sun.security.crl.readtimeout", "15");  // 15 seconds

	System.setProperty("java.net.useSystemProxies", "true");
}
}
