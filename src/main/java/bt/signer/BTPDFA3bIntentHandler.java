package bt.signer;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/**
 * Color handling for PDF/A-3b documents.
 * It checks color usage, overwrites the document's default color spaces with ICC-based ones
 * and sets the document's OutputIntent.
 */

public class BTPDFA3bIntentHandler
       {
    /**
     * All profile loading resolves these paths from the classpath root. Each method throws when
     * the resource is absent.
     */
    private static final String ICC_RGB_PROFILE_RESOURCE = "/sRGB2014.icc";
    private static final String ICC_CMYK_PROFILE_RESOURCE = "/USWebCoatedSWOP.icc";

           
 // --------------------------------------------------------------
 // ////////////////////////////
 // FUNCTION's [static]
 // ////////////////////////////
 // --------------------------------------------------------------
    
           
           
           
           
    public static String determinePrimaryColorSpaceAsRGB(PDDocument document) throws IOException {
    	// Get document-level OutputIntents
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        List<PDOutputIntent> outputIntents = catalog.getOutputIntents();

        // Check for OutputIntent to determine color space
        if (!outputIntents.isEmpty()) {
            for (PDOutputIntent intent : outputIntents) {
                COSStream destOutputProfile = intent.getDestOutputIntent();
                // Intents without a destination profile are skipped. The first intent that has one
                // decides the result, and any later intents are ignored.
                if (destOutputProfile != null) {
                    // Read the ICC profile from the OutputIntent
                    ICC_Profile iccProfile;
                    try (InputStream profileStream = destOutputProfile.createInputStream()) {
                        // ICC_Profile.getInstance throws IllegalArgumentException for data that is
                        // not a valid profile; it is not caught here.
                        iccProfile = ICC_Profile.getInstance(profileStream);
                    }
                    
					int numComponents = iccProfile.getNumComponents();

                    // Determine the color space based on the number of components
                    if (numComponents == 3) {
                        return "RGB"; // RGB color space
                    } else if (numComponents == 4) {
                        return "CMYK"; // CMYK color space
                    } else {
                        // For example, a gray output profile yields "Other Color Space: 1
                        // components".
                        return "Other Color Space: " + numComponents + " components";
                    }
                }
            }
        }

        // Fallback: If no OutputIntent is found, try to guess the color space
        return guessPrimaryColorSpace(document);
    }

    /**
     * Guesses the primary color space of the document by analyzing its content.
     *
     * @param document The PDF document.
     * @return The guessed color space ("CMYK", "RGB", "Gray", or "Unknown").
     * @throws IOException If an error occurs while reading the document.
     */
    private static String guessPrimaryColorSpace(PDDocument document) throws IOException {
        int cmykCount = 0;
        int rgbCount = 0;
        int grayCount = 0;

        // Analyze resources for each page
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }

            // Check ColorSpace Dictionary
            for (COSName colorSpaceName : resources.getColorSpaceNames()) {
                PDColorSpace colorSpace = resources.getColorSpace(colorSpaceName);
                if (colorSpace instanceof PDDeviceCMYK) {
                    cmykCount++;
                } else if (colorSpace instanceof PDDeviceRGB) {
                    rgbCount++;
                } else if (colorSpace instanceof PDDeviceGray) {
                    grayCount++;
                }
            }

            // Check Image XObjects
            for (COSName xObjectName : resources.getXObjectNames()) {
                PDXObject xObject = resources.getXObject(xObjectName);
                if (xObject instanceof PDImageXObject) {
                    PDImageXObject image = (PDImageXObject) xObject;
                    PDColorSpace colorSpace = image.getColorSpace();
                    if (colorSpace instanceof PDDeviceCMYK) {
                        cmykCount++;
                    } else if (colorSpace instanceof PDDeviceRGB) {
                        rgbCount++;
                    } else if (colorSpace instanceof PDDeviceGray) {
                        grayCount++;
                    }
                }
            }
        }

        // Determine the dominant color space
        if (cmykCount > rgbCount && cmykCount > grayCount) {
            return "CMYK";
        } else if (rgbCount > cmykCount && rgbCount > grayCount) {
            return "RGB";
        } else if (grayCount > cmykCount && grayCount > rgbCount) {
            return "Gray";
        } else {
            return "Unknown";
        }
    }

           
           
           
           
    /**
     * Creates an ICC-based color space for the given document.
     *
     * @param doc the document to which the ICC color space is associated
     * @param isCMYK if true, creates a CMYK-based ICC color space; otherwise, creates an RGB-based one
     * @return a PDICCBased object representing the ICC color space
     * @throws IOException if the ICC profile resource cannot be read
     */
    public static PDICCBased createICCBasedColorSpace(PDDocument doc, boolean isCMYK) throws IOException {
        // Use resource-based paths for the ICC profiles
        String iccProfilePath = isCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        try (InputStream iccProfile = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfilePath)) {
            if (iccProfile == null) {
                throw new IllegalArgumentException("ICC profile not found in resources: " + iccProfilePath);
            }

            // Create a PDStream for the ICC profile
            PDStream iccStream = new PDStream(doc, iccProfile);

            // Set the number of components (N) in the COSStream
            COSStream cosStream = iccStream.getCOSObject();
            // /N must match the profile's channel count: 3 for RGB, 4 for CMYK.
            cosStream.setInt(COSName.N, isCMYK ? 4 : 3);  // 4 for CMYK, 3 for RGB

            // Create a COSArray with ICCBased and the stream reference
            COSArray iccArray = new COSArray();
            iccArray.add(COSName.ICCBASED);
            iccArray.add(cosStream);

            // Create and return the PDICCBased object using the COSArray
            return PDICCBased.create(iccArray, new PDResources());
        }
    }

    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }
    
    
    

    
    
    
    
    
    

    /**
     * Sets the default RGB color space (or ICC-based RGB profile) for the given document.
     *
     * @param doc the document to modify
     * @throws IOException if an error occurs while reading the ICC profile or processing the document
     */
    public void setDefaultRGBColorSpace(PDDocument doc) throws IOException {

        String iccProfilePathRGB = ICC_RGB_PROFILE_RESOURCE;

        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfilePathRGB)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("RGB ICC profile not found in resources: " + iccProfilePathRGB);
            }

            // Create the ICC array for RGB
            COSArray iccArray = createICCArray(doc, colorProfile, false);  // false indicates RGB
            // One instance is shared by the pages, annotations and form resources, so all of them
            // refer to the same profile stream.
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());


            // Check components
            checkICCProfileComponents(iccBased, true);  // true indicates RGB

            // Set DefaultRGB in the page resources
            updatePageResources(doc, COSName.DEFAULT_RGB, iccBased);

            // Handle annotations and form fields
            setRGBColorSpaceForAnnotations(doc, iccBased);
            // Nothing is added when the AcroForm has no default resources; none are created here.
            setRGBColorSpaceForFormFields(doc, iccBased);
        }
    }

    /**
     * Sets the default CMYK color space (or ICC-based CMYK profile) for the specified document.
     * This method loads a CMYK ICC profile, creates the corresponding color space, and applies it
     * to the document's page resources.
     *
     * @param doc The document to which the CMYK color space should be applied.
     * @throws IOException If an error occurs while reading the ICC profile or processing the document.
     */
    public void setDefaultCMYKColorSpace(PDDocument doc) throws IOException {
        // Define the path to the CMYK ICC profile resource
        String iccProfilePathCMYK = ICC_CMYK_PROFILE_RESOURCE;

        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfilePathCMYK)) {
            // Validate that the ICC profile resource exists
            if (colorProfile == null) {
                throw new IllegalArgumentException("CMYK ICC profile not found in resources: " + iccProfilePathCMYK);
            }

            // Create the ICC array using the loaded color profile
            COSArray iccArray = createICCArray(doc, colorProfile, true);  // true indicates CMYK

            // Create a PDICCBased color space from the ICC array
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());


            // Check components
            checkICCProfileComponents(iccBased, false);  // false indicates CMYK

            // Update the page resources with the CMYK color space under DefaultCMYK
            updatePageResources(doc, COSName.DEFAULT_CMYK, iccBased);
        }
    }

    /**
     * Verifies that the number of components in the specified ICC-based color profile
     * matches the expected value based on the provided document mode (RGB or CMYK).
     *
     * @param iccBased The ICC-based color space to check.
     * @param isRGB If true, expects 3 components (RGB); otherwise, expects 4 components (CMYK).
     * @throws IllegalArgumentException If the number of components does not match the expected value.
     */
    public void checkICCProfileComponents(PDICCBased iccBased, boolean isRGB) {
        int expectedComponents = isRGB ? 3 : 4;

        // Compare the actual number of components in the ICC profile with the expected value.
        if (iccBased.getNumberOfComponents() != expectedComponents) {
            // The message states only the expected count, not the one found.
            throw new IllegalArgumentException("ICC Profile does not match expected component count: " + expectedComponents);
        }
    }

    /**
     * Applies the specified ICC-based RGB color space to all annotations in the document,
     * ensuring that their appearance streams map DeviceRGB through DefaultRGB.
     *
     * @param doc The document to process.
     * @param iccBased The ICC-based RGB color space to apply.
     * @throws IOException If an error occurs while accessing or modifying annotations.
     */
    public void setRGBColorSpaceForAnnotations(PDDocument doc, PDICCBased iccBased) throws IOException {
        // Iterate over each page in the document.
        for (PDPage page : doc.getPages()) {
            // Retrieve the list of annotations present on the current page.
            for (PDAnnotation annot : page.getAnnotations()) {
                // Get the appearance dictionary of the current annotation.
                PDAppearanceDictionary appearanceDictionary = annot.getAppearance();
                if (appearanceDictionary != null) {
                    // Retrieve the normal appearance stream (N stream).
                    PDAppearanceStream appearanceStream = getAppearanceStream(appearanceDictionary);
                    // Only a single normal appearance stream is handled. A normal appearance split
                    // into states, such as the on and off states of a check box, yields null and
                    // is skipped.
                    if (appearanceStream != null) {
                        // Ensure that resources exist for the appearance stream.
                        PDResources resources = ensureResourcesExist(appearanceStream);
                        // Set the DefaultRGB color space key to point to our ICC-based RGB profile.
                        resources.put(COSName.DEFAULT_RGB, iccBased);
                    }
                }
            }
        }
    }

    /**
     * Applies the specified ICC-based RGB color space to all form fields in the document,
     * ensuring that their default resources map DeviceRGB through DefaultRGB.
     *
     * @param doc The document to process.
     * @param iccBased The ICC-based RGB color space to apply.
     * @throws IOException If an error occurs while accessing or modifying form fields.
     */
    public void setRGBColorSpaceForFormFields(PDDocument doc, PDICCBased iccBased) throws IOException {
        // Retrieve the AcroForm from the document catalog.
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm != null) {
            // Get the default resources of the AcroForm.
            PDResources resources = acroForm.getDefaultResources();
            if (resources != null) {
                // Map the DeviceRGB color space to our ICC-based RGB profile.
                resources.put(COSName.DEFAULT_RGB, iccBased);
            }
        }
    }

    // --------------------------------------------------------------
    // ### Sets the Document Outputintent to RGB or CMYK ###
    // Replaces any existing OutputIntents with a single one for the chosen profile.
    public void setOutputIntent(PDDocument doc, boolean isCmyk) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();

        // setOutputIntents expects List<PDOutputIntent>, not COSArray
        catalog.setOutputIntents(new ArrayList<PDOutputIntent>());

        String iccProfilePath = isCmyk ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

        // Pre-validate ICC profile/component count (before reusing a stream)
        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfilePath)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("ICC profile not found: " + iccProfilePath);
            }

            COSArray iccArray = createICCArray(doc, colorProfile, isCmyk);
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources()); // non-null

            int expected = isCmyk ? 4 : 3;
            if (iccBased.getNumberOfComponents() != expected) {
                throw new IllegalArgumentException(
                    "ICC /N mismatch. Expected " + expected + " got " + iccBased.getNumberOfComponents());
            }
        }

        // Open a fresh stream, the first one has been consumed
        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfilePath)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("ICC profile not found for OutputIntent: " + iccProfilePath);
            }

            PDOutputIntent oi = new PDOutputIntent(doc, colorProfile);

            // With the current CMYK constant this test always holds for CMYK. The generic branch
            // below only applies if the constant names a profile without "swop" in it.
            if (isCmyk && ICC_CMYK_PROFILE_RESOURCE.toLowerCase(Locale.ROOT).contains("swop")) {
                oi.setInfo("US Web Coated (SWOP) v2");
                oi.setOutputConditionIdentifier("US Web Coated (SWOP) v2");
                oi.setOutputCondition("US Web Coated (SWOP) v2");
                oi.setRegistryName("http://www.color.org");
            } else if (!isCmyk) {
                oi.setInfo("sRGB IEC61966-2.1");
                oi.setOutputConditionIdentifier("sRGB IEC61966-2.1");
                oi.setOutputCondition("sRGB IEC61966-2.1");
                oi.setRegistryName("http://www.color.org");
            } else {
                oi.setInfo("CMYK ICC Profile");
                oi.setOutputConditionIdentifier("CMYK ICC Profile");
                oi.setOutputCondition("CMYK ICC Profile");
                oi.setRegistryName("http://www.color.org");
            }

            // Because the list was cleared first, the catalog ends with exactly one OutputIntent.
            catalog.addOutputIntent(oi);
        }
    }

    /**
    * Helper function that creates a COSArray containing an ICCBased color space
    * built from the given ICC profile stream.
    * 
	* @param doc          the document the ICC stream is created in
	* @param colorProfile the ICC profile data
	* @param isCmyk       true for a 4-component (CMYK) profile, false for a 3-component (RGB) one
	* @return the [/ICCBased stream] array
	* @throws IOException if the profile cannot be read
	*/
    public COSArray createICCArray(PDDocument doc, InputStream colorProfile, boolean isCmyk) throws IOException {
        // Create a PDStream for the ICC profile
        PDStream iccStream = new PDStream(doc, colorProfile);

        // Set the number of components (N) in the COSStream
        COSStream cosStream = iccStream.getCOSObject();
        // /N is written from the flag, not read from the profile, so a profile with a different
        // channel count still gets this value.
        cosStream.setInt(COSName.N, isCmyk ? 4 : 3);  // 4 for CMYK, 3 for RGB

        COSArray iccArray = new COSArray();
        iccArray.add(COSName.ICCBASED);
        iccArray.add(cosStream);  // The stream has N inside now

        return iccArray;
    }

    
    // --------------------------------------------------------------
    /**
     * Sets the DefaultRGB resource entry in the given resources to use an ICC-based color space.
     *
     * @param resources The PDResources where the DefaultRGB resource is set.
     * @param iccBased The ICC-based RGB color space to apply.
     */
     public void setDefaultRGBInResources(PDResources resources, PDICCBased iccBased) throws IOException {
        // Null resources are ignored, so callers may pass a form's or pattern's resources without
        // checking them.
        if (resources == null) {
            return; // Exit early if resources are null
        }
        // The identity check only works because put stores the profile's own array in the
        // ColorSpace dictionary. Reaching the same dictionary a second time finds its own profile
        // and stops, which ends the recursion through self-referencing form XObjects.
        if (isMappedTo(resources, COSName.DEFAULT_RGB, iccBased)) {
            return; // Already visited, e.g. a form XObject whose resources contain itself
        }

        // Set DefaultRGB in the current resources
        resources.put(COSName.DEFAULT_RGB, iccBased);

        // Process XObjects (e.g., Form XObjects)
        processXObjects(resources, iccBased);

        // Process Patterns (e.g., Tiling Patterns)
        processPatterns(resources, iccBased);

        // Process Shadings
        processShading(resources, iccBased);
    }

    /**
     * Checks if the given document contains any content using the DeviceCMYK color space.
     *
     * @param document The document to inspect.
     * @return true if DeviceCMYK is found; otherwise, false.
     * @throws IOException If an error occurs during processing.
     */
    public boolean usesDeviceCMYK(PDDocument document) throws IOException {
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resourcesUseDeviceCMYK(resources)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a resource dictionary for usage of the DeviceCMYK color space.
     * This method handles nested XObjects, color spaces, and patterns.
     * It uses identity sets to avoid infinite recursion and limits recursion depth.
     *
     * @param resources The resources to be inspected.
     * @return true if DeviceCMYK is used within these resources; otherwise, false.
     * @throws IOException If an error occurs while processing.
     */
    public boolean resourcesUseDeviceCMYK(PDResources resources) throws IOException {
        if (resources == null) {
            return false;
        }
        // Depth grows by one per nesting level. The page resources are at 0, a form XObject or
        // tiling pattern inside them is at 1, and a form inside that form is at 2. Resources
        // deeper than 64 are reported as not using CMYK rather than raising an error.
        final int MAX_DEPTH = 64;
        // Identity sets track object instances, not content. Two distinct dictionaries with equal
        // entries are each checked, while one dictionary shared by several pages or forms is
        // checked once.
        Set<COSBase> seenResources = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<COSBase> seenXObjects  = Collections.newSetFromMap(new IdentityHashMap<>());
        return resourcesUseDeviceCMYK(resources, seenResources, seenXObjects, 0, MAX_DEPTH);
    }

    /**
     * Internal helper to check resources recursively for DeviceCMYK usage.
     * Tracks visited resources and XObjects to prevent infinite loops.
     *
     * @param resources     The resources to inspect.
     * @param seenResources Set of already-visited resource dictionaries.
     * @param seenXObjects  Set of already-visited XObjects.
     * @param depth         Current recursion depth.
     * @param maxDepth      Maximum allowed recursion depth.
     * @return true if DeviceCMYK is found; otherwise, false.
     * @throws IOException If an error occurs while processing.
     */
    private boolean resourcesUseDeviceCMYK(PDResources resources, Set<COSBase> seenResources,
                                           Set<COSBase> seenXObjects, int depth, int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }
        if (depth > maxDepth) {
            // Avoid excessively deep recursion
            return false;
        }
        COSBase resKey = resources.getCOSObject();
        // Revisits return false without rechecking. Any earlier visit that found DeviceCMYK would
        // already have ended the whole search, so a second path to the same dictionary cannot
        // change the result. The depth check runs before this add, so a dictionary cut off by
        // depth is not marked as seen.
        if (!seenResources.add(resKey)) {
            // Already processed this resource dictionary
            return false;
        }
        // Check if this dictionary uses DeviceCMYK directly
        if (checkColorSpacesForDeviceCMYK(resources)) {
            return true;
        }
        // Check patterns
        if (checkPatternsForDeviceCMYK(resources, seenResources, seenXObjects, depth + 1, maxDepth)) {
            return true;
        }
        // Check XObjects
        return checkXObjectsForDeviceCMYK(resources, seenResources, seenXObjects, depth + 1, maxDepth);
    }

    /**
     * Iterates over XObjects within the given resources to check for DeviceCMYK usage.
     * Handles both PDImageXObject and PDFormXObject types. Tracks visited objects to avoid cycles.
     *
     * @param resources     The resources containing XObjects.
     * @param seenResources Set of visited resource dictionaries.
     * @param seenXObjects  Set of visited XObjects.
     * @param depth         Current recursion depth.
     * @param maxDepth      Maximum recursion depth.
     * @return True if DeviceCMYK is found in any XObject's resources; otherwise false.
     * @throws IOException If an error occurs while accessing or processing objects.
     */
    private boolean checkXObjectsForDeviceCMYK(PDResources resources,
                                               Set<COSBase> seenResources,
                                               Set<COSBase> seenXObjects,
                                               int depth,
                                               int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }
        // Iterate over all XObject names in the resources
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xo;
            try {
                // An XObject that cannot be loaded is skipped and counted as not CMYK, so one
                // broken object does not abort the whole scan.
                xo = resources.getXObject(name);
            } catch (IOException e) {
                // Skip the object if it cannot be retrieved
                continue;
            }
            if (xo == null) {
                continue;
            }
            COSBase xKey = xo.getCOSObject();
            if (!seenXObjects.add(xKey)) {
                // Already processed this XObject
                continue;
            }
            if (xo instanceof PDImageXObject) {
                PDImageXObject img = (PDImageXObject) xo;
                PDColorSpace cs = null;
                try {
                    // An unreadable image color space leaves cs null, which isDeviceCMYK reports
                    // as false.
                    cs = img.getColorSpace();
                } catch (IOException e) {
                    // If getting the color space fails, the image is treated as not CMYK
                }
                if (isDeviceCMYK(cs)) {
                    return true;
                }
            } else if (xo instanceof PDFormXObject) {
                PDFormXObject form = (PDFormXObject) xo;
                PDResources child = form.getResources();
                // Avoid trivial self-reference loops
                if (child == null || child.getCOSObject() == resources.getCOSObject()) {
                    continue;
                }
                // Recursively check child resources
                if (resourcesUseDeviceCMYK(child, seenResources, seenXObjects, depth, maxDepth)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks patterns within the given resources for DeviceCMYK usage.
     * Tiling patterns have their resources checked recursively; shading patterns
     * have the color space of their shading checked.
     *
     * @param resources     The resources containing patterns.
     * @param seenResources Set of visited resource dictionaries.
     * @param seenXObjects  Set of visited XObjects.
     * @param depth         Current recursion depth.
     * @param maxDepth      Maximum recursion depth.
     * @return True if DeviceCMYK is found in any pattern; otherwise false.
     * @throws IOException If an error occurs while accessing or processing the patterns.
     */
    private boolean checkPatternsForDeviceCMYK(PDResources resources,
                                               Set<COSBase> seenResources,
                                               Set<COSBase> seenXObjects,
                                               int depth,
                                               int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern) {
                PDResources patternResources = ((PDTilingPattern) pattern).getResources();
                if (patternResources != null
                        && resourcesUseDeviceCMYK(patternResources, seenResources, seenXObjects, depth, maxDepth)) {
                    return true;
                }
            } else if (pattern instanceof PDShadingPattern) {
                PDShading shading = ((PDShadingPattern) pattern).getShading();
                // Only the shading's own color space is checked; shading patterns carry no
                // resources to recurse into.
                if (shading != null && isDeviceCMYK(shading.getColorSpace())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the tiling patterns of the given resources for DeviceCMYK usage.
     * Each pattern's resources are inspected with a fresh traversal.
     *
     * @param resources The resource dictionary to inspect for patterns
     * @return True if DeviceCMYK is found in the resources of any tiling pattern
     * @throws IOException If an error occurs while accessing or processing the pattern resources
     */
    private boolean checkPatternsForDeviceCMYK(PDResources resources) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern && resourcesUseDeviceCMYK(((PDTilingPattern) pattern).getResources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a PDColorSpace is DeviceCMYK or ICCBased with 4 (CMYK) components.
     *
     * @param cs            The color space to check.
     * @return              True if the color space qualifies as DeviceCMYK; otherwise false.
     */
    private boolean isDeviceCMYK(PDColorSpace cs) throws IOException {
        if (cs == null) {
            return false;
        }
        if (cs instanceof PDDeviceCMYK) {
            return true;
        }
        if (cs instanceof PDICCBased) {
            PDICCBased icc = (PDICCBased) cs;
            // A 4-component ICC space counts as CMYK too, so this reports CMYK-like use in
            // general, not only the literal DeviceCMYK.
            if (icc.getNumberOfComponents() == 4) {
                return true;
            }
            // A 3-component ICC space whose alternate is CMYK is also treated as CMYK.
            PDColorSpace alt = icc.getAlternateColorSpace();
            if (alt instanceof PDDeviceCMYK) {
                return true;
            }
            if (alt instanceof PDICCBased && ((PDICCBased) alt).getNumberOfComponents() == 4) {
                return true;
            }
        }
        try {
            // Name comparison is the last resort for other color space types. Any exception while
            // reading the name means "not CMYK".
            return "DeviceCMYK".equals(cs.getName());
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Updates all pages in the document by setting the specified color space in their resources.
     *
     * @param doc The PDDocument to update.
     * @param colorSpaceName The color space name to apply (DEFAULT_RGB or DEFAULT_CMYK).
     * @param iccBased The ICC-based color profile.
     */
    private void updatePageResources(PDDocument doc, COSName colorSpaceName, PDICCBased iccBased) throws IOException {
        for (PDPage page : doc.getPages()) {
            // Pages without resources get a new dictionary, so every page ends up with the entry.
            PDResources resources = ensureResourcesExist(page);
            resources.put(colorSpaceName, iccBased);
        }
    }

    /**
     * Ensures that a PDResources object exists for the given PDPage.
     *
     * @param page the PDPage to check or modify
     * @return the existing or newly created PDResources
     */
    private PDResources ensureResourcesExist(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    /**
     * Ensures that a PDResources object exists for the given PDAppearanceStream.
     *
     * @param appearanceStream the PDAppearanceStream to check or modify
     * @return the existing or newly created PDResources
     */
    private PDResources ensureResourcesExist(PDAppearanceStream appearanceStream) {
        PDResources resources = appearanceStream.getResources();
        if (resources == null) {
            resources = new PDResources();
            appearanceStream.setResources(resources);
        }
        return resources;
    }

    private void processXObjects(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            // Only form XObjects are entered; images keep their color spaces here. Recursion ends
            // through the isMappedTo check in setDefaultRGBInResources.
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                PDResources xObjectResources = formXObject.getResources();
                if (xObjectResources != null) {
                    setDefaultRGBInResources(xObjectResources, iccBased); // Recursive call
                }
            }
        }
    }

    /**
     * Checks if the provided PDColorSpace is a Device color space compatible with the ICC-based color space.
     * Verifies whether the given color space is DeviceRGB or DeviceCMYK based on the target color profile.
     *
     * @param colorSpace The color space to check.
     * @param isRGB      If true, checks for DeviceRGB; otherwise, checks for DeviceCMYK.
     * @return true if the color space matches the specified device type; false otherwise.
     */
    private boolean isDeviceColorSpace(PDColorSpace colorSpace, boolean isRGB) throws IOException {
        // Every space other than the matching Device space returns false, including ICC-based,
        // gray and indexed spaces.
        if (colorSpace instanceof PDDeviceRGB && isRGB) {
            return true;
        } else if (colorSpace instanceof PDDeviceCMYK && !isRGB) {
            return true;
        }
        return false;
    }

    private void processPatterns(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            // Only tiling patterns carry resources; shading patterns are left as they are.
            if (pattern instanceof PDTilingPattern) {
                PDResources patternResources = ((PDTilingPattern) pattern).getResources();
                if (patternResources != null) {
                    replaceColorSpacesInResources(
                        patternResources,
                        iccBased,
                        iccBased.getNumberOfComponents() == 3 // Determine RGB or CMYK
                    );
                }
            }
        }
    }

    /**
     * Whether the resources already map colorSpaceName to this ICC-based profile.
     */
    private static boolean isMappedTo(PDResources resources, COSName colorSpaceName, PDICCBased iccBased) {
        // A ColorSpace entry that is absent or not a dictionary counts as unmapped.
        COSDictionary colorSpaces = resources.getCOSObject().getCOSDictionary(COSName.COLORSPACE);
        return colorSpaces != null && colorSpaces.getDictionaryObject(colorSpaceName) == iccBased.getCOSObject();
    }

    /**
     * Replaces color spaces in the given PDResources with an ICC-based profile.
     * Maps DeviceRGB or DeviceCMYK to the profile (via DefaultRGB or DefaultCMYK) depending on the `isRGB` flag.
     *
     * @param resources  The PDResources to process.
     * @param iccBased   The ICC-based color space to apply.
     * @param isRGB      True if processing RGB; false if processing CMYK.
     * @throws IOException If an error occurs during processing.
     */
    private void replaceColorSpacesInResources(PDResources resources, PDICCBased iccBased, boolean isRGB) throws IOException {
        // Form XObjects without resources pass null here, which ends that branch.
        if (resources == null) {
            return;
        }
        // Map DeviceRGB or DeviceCMYK to the ICC profile
        COSName deviceColorSpace = isRGB ? COSName.DEFAULT_RGB : COSName.DEFAULT_CMYK;
        if (isMappedTo(resources, deviceColorSpace, iccBased)) {
            return; // Already visited, e.g. a form XObject whose resources contain itself
        }
        // The mapping is set before descending, so a cycle that leads back to this dictionary is
        // stopped by the isMappedTo check above.
        resources.put(deviceColorSpace, iccBased);
        // Process XObjects
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                replaceColorSpacesInResources(formXObject.getResources(), iccBased, isRGB);
            } else if (xObject instanceof PDImageXObject) {
                PDImageXObject imageXObject = (PDImageXObject) xObject;
                // An IOException from reading the image's color space is not caught; it aborts the
                // whole replacement.
                PDColorSpace imageColorSpace = imageXObject.getColorSpace();
                // Only an exact Device match of the current mode is replaced; ICC-based and other
                // images keep their color space.
                if (isDeviceColorSpace(imageColorSpace, isRGB)) {
                    imageXObject.setColorSpace(iccBased);
                }
            }
        }
        // Process Patterns
        processPatterns(resources, iccBased);

        // Process Shadings
        processShading(resources, iccBased);
    }

    /**
     * Processes shading color spaces by replacing Device color spaces with the ICC-based color space.
     *
     * @param resources The PDResources containing shading information.
     * @param iccBased The ICC-based color space to apply.
     * @throws IOException If an error occurs during processing.
     */
    private void processShading(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName shadingName : resources.getShadingNames()) {
            PDShading shading = resources.getShading(shadingName);
            if (shading != null) {
                PDColorSpace shadingColorSpace = shading.getColorSpace();
                // With a 3-component profile only DeviceRGB shadings are replaced, otherwise only
                // DeviceCMYK ones.
                if (isDeviceColorSpace(shadingColorSpace, iccBased.getNumberOfComponents() == 3)) {
                    shading.setColorSpace(iccBased);
                }
            }
        }
    }

    private boolean checkColorSpacesForDeviceCMYK(PDResources resources) throws IOException {
    	if (resources == null) {
    		return false;
    	}
        for (COSName colorSpaceName : resources.getColorSpaceNames()) {
            PDColorSpace cs = resources.getColorSpace(colorSpaceName);
            if (isDeviceCMYK(cs)) {
                return true;
            }
        }
        return false;
    }

    private PDAppearanceStream getAppearanceStream(PDAppearanceDictionary appearanceDictionary) {
        PDAppearanceEntry appearanceEntry = appearanceDictionary.getNormalAppearance();
        // The normal appearance is only usable when it is a single stream rather than a dictionary
        // of states.
        if (appearanceEntry != null && appearanceEntry.isStream()) {
            return appearanceEntry.getAppearanceStream();
        }
        return null;
    }

    /**
     * Performs the business logic for embedding the ICC color profile into the specified image.
     *
     * @param doc The document to which the ICC profile will be applied.
     * @param image The image to embed the ICC profile into.
     * @param isDocumentCMYK Whether the document is CMYK-based.
     * @throws IOException If an error occurs while processing the ICC profile.
     */
    public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isDocumentCMYK) throws IOException {
        // Retrieve the color space of the image
        PDColorSpace colorSpace = image.getColorSpace();

        // Determine if the image is CMYK based
        boolean isImageCMYK = (colorSpace instanceof PDDeviceCMYK) ||
                             ((colorSpace instanceof PDICCBased) && ((PDICCBased) colorSpace).getNumberOfComponents() == 4);

        // If the image is ICC-based and matches the document's color mode, skip re-embedding the profile
        if (colorSpace instanceof PDICCBased && isImageCMYK == isDocumentCMYK) {
            Debug.println("Image ICC profile matches the document's ICC profile. Skipping embedding.");
            return;
        }

        // An RGB or CMYK profile fits only image data with as many components (not grey or indexed images)
        if (colorSpace.getNumberOfComponents() != (isImageCMYK ? 4 : 3)) {
            return;
        }

        // Determine the appropriate ICC profile resource path based on the image's color space
        String iccProfilePath = isImageCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

        try (InputStream iccProfileStream = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfilePath)) {
            if (iccProfileStream == null) {
                throw new IOException((isImageCMYK ? "CMYK" : "RGB") + " ICC profile not found in resources!");
            }

            // Create a PDStream for the ICC profile
            PDStream iccStream = new PDStream(doc, iccProfileStream);

            // Set the number of components (/N) in the ICC profile stream
            COSStream cosStream = iccStream.getCOSObject();
            cosStream.setInt(COSName.N, isImageCMYK ? 4 : 3); // 4 for CMYK, 3 for RGB

            // Create a COSArray with ICCBased and the stream reference
            COSArray iccArray = new COSArray();
            iccArray.add(COSName.ICCBASED);
            iccArray.add(cosStream);

            // Create the PDICCBased color space object
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());

            // Assign the ICC-based color space to the image
            image.setColorSpace(iccBased);
            Debug.println("Assigned ICC-based color space: " + iccBased);
            Debug.println("Number of components: " + iccBased.getNumberOfComponents());
            Debug.println("Alternate color space: " + iccBased.getAlternateColorSpace());

            // Verify the assigned color space for debugging
            PDColorSpace assignedColorSpace = image.getColorSpace();
            if (assignedColorSpace instanceof PDICCBased) {
                PDICCBased iccColorSpace = (PDICCBased) assignedColorSpace;
                Debug.println("Newly assigned ICC-based color space:");
                Debug.println("  - Number of components: " + iccColorSpace.getNumberOfComponents());
                Debug.println("  - Is this color space CMYK? " + (iccColorSpace.getNumberOfComponents() == 4));
                Debug.println("  - Is this color space RGB? " + (iccColorSpace.getNumberOfComponents() == 3));
            } else if (assignedColorSpace instanceof PDDeviceRGB) {
                Debug.println("Assigned DeviceRGB color space.");
            } else if (assignedColorSpace instanceof PDDeviceCMYK) {
                Debug.println("Assigned DeviceCMYK color space.");
            } else {
                Debug.println("Assigned color space: " + assignedColorSpace.getClass().getSimpleName());
            }

        } catch (IOException e) {
            // Every IOException from the block is wrapped, including the not-found one thrown
            // above. A missing CMYK profile therefore surfaces as "Error embedding ICC profile:
            // CMYK ICC profile not found in resources!".
            throw new IOException("Error embedding ICC profile: " + e.getMessage(), e);
        }
    }
    
    

    
    
    
    
}
