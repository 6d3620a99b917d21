/*
 * Loads a PDF from a file path, edits it in memory toward PDF/A-3b, and writes it back over the
 * same path when correction is on. The edits shrink oversized pages through UserUnit and a
 * wrapping form XObject, and clamp large text-object cm operands. They also fix annotation flags
 * and appearances, name optional content configurations and groups, and turn off image
 * interpolation. XMP metadata is then checked or rebuilt, and long strings are handed to a
 * separate handler. validateAndCorrect is the only entry point; the steps share the document and
 * xmpMetadata fields, so the XMP parse must run before the Dublin Core and identification-schema
 * steps.
 */
package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.util.Matrix;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * One instance handles one file path; each validateAndCorrect call reloads the file, so state from
 * an earlier call is replaced.
 */
public class BTPDFA3bMetadataValidator {
    /**
     * Used as both the source read by loadDocument and the destination overwritten by
     * saveDocument.
     */
    private String filePath;
    /**
     * Open only between loadDocument and closeDocument; every private step assumes it is non-null.
     */
    private PDDocument document;
    /**
     * Parsed or freshly created XMP model; it stays null when the metadata is missing or
     * unreadable and correction is off, and the later XMP steps then do nothing.
     */
    private XMPMetadata xmpMetadata;
    /**
     * Information dictionary captured when the document is loaded.
     */
    private PDDocumentInformation docInfo;
    /**
     * Gates only the default-metadata and identification-schema repairs and the final save; the
     * page, annotation and resource edits are made either way but are discarded unless saved.
     */
    private boolean correctionEnabled;
    /**
     * Shared bound for page coordinates in scalePageIfTooLarge and for text-matrix operands in
     * processTextMatrix.
     */
    private static final float RANGE_LIMIT = 32767.0F;
    // annotation types PDF/A-3b does not allow
    static final List<String> FORBIDDEN_ANNOTATION_SUBTYPES = Arrays.asList("3D", "Sound", "Screen", "Movie");

    /**
     * Only stores the path; nothing is opened until validateAndCorrect runs.
     */
    public BTPDFA3bMetadataValidator(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Runs every step in a fixed order on a freshly loaded document. The finally block closes the
     * document even when a step throws, but loadDocument sits outside the try, so a load failure
     * leaves nothing to close. A missing sRGB profile or a parse error in a content stream
     * propagates out of here.
     */
    public void validateAndCorrect(boolean enableCorrection) throws IOException, BadFieldValueException {
        this.correctionEnabled = enableCorrection;
        loadDocument();
        try {
            // Runs first, so annotation rectangles are already rescaled before sanitizeAnnotations
            // touches the same annotations.
            normalizePageGeometry(document);
            sanitizeAnnotations(document);
            ensureOptionalContentHasName(document);
            disableImageInterpolation(document);
            // Must precede the next two calls, which read xmpMetadata and return early when it is
            // null.
            validateXMPMetadata();
            removeDublinCoreSchema();
            validateMandatoryFields();

            truncateLongStrings();

            // Without correction the in-memory edits above are simply dropped when the document
            // closes.
            if (correctionEnabled) {
                saveDocument();
            }
        } finally {
            closeDocument();
        }
    }

    /**
     * Delegates all string length checks, in the order form fields, annotations, then remaining
     * document strings, on the still-open document.
     */
    private void truncateLongStrings() throws IOException{
        BTPDFA3bLongStringHandler.checkAndTruncateFormFields(document);
        BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(document);
        BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(document);
    }

    /**
     * Gives a Name to the default optional content configuration, to each entry of the Configs
     * array, and to each OCG dictionary found in the document, whenever the Name is absent or
     * empty. An existing non-empty name is kept.
     */
    private void ensureOptionalContentHasName(PDDocument doc) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDOptionalContentProperties ocProperties = catalog.getOCProperties();

        if (ocProperties != null) {
            COSDictionary ocPropertiesDict = ocProperties.getCOSObject();
            COSDictionary defaultConfigDict = (COSDictionary) ocPropertiesDict.getDictionaryObject(COSName.D);

            if (defaultConfigDict != null) {
                if (!defaultConfigDict.containsKey(COSName.NAME) || defaultConfigDict.getString(COSName.NAME).isEmpty()) {
                    defaultConfigDict.setString(COSName.NAME, "Default Configuration"); // Add a name
                }
            }
            // Configs entries that are not dictionaries are skipped.
            COSArray configsArray = (COSArray) ocPropertiesDict.getDictionaryObject(COSName.getPDFName("Configs"));
            if (configsArray != null) {
                for (COSBase configBase : configsArray) {
                    if (configBase instanceof COSDictionary) {
                        COSDictionary configDict = (COSDictionary) configBase;
                        if (!configDict.containsKey(COSName.NAME) || configDict.getString(COSName.NAME).isEmpty()) {
                            configDict.setString(COSName.NAME, "Optional Content Configuration"); // Add a name
                        }
                    }
                }
            }
        }

        COSDocument cosDoc = doc.getDocument();

        // This scan walks the document's object pool rather than following the catalog, so OCGs
        // not listed in any configuration are named too.
        for (COSObject cosObject : cosDoc.getObjects()) {
            COSBase baseObject = cosObject.getObject();

            if (baseObject instanceof COSDictionary) {
                COSDictionary dict = (COSDictionary) baseObject;
                COSName type = dict.getCOSName(COSName.TYPE);
                if (COSName.OCG.equals(type)) {
                    if (!dict.containsKey(COSName.NAME) || dict.getString(COSName.NAME).isEmpty()) {
                        dict.setString(COSName.NAME, "Optional Content Group");
                    }
                }
            }
        }
    }

    /**
     * Applies the annotation rules page by page, then runs a second pass over the AcroForm field
     * tree so that field widgets get the same print flag and appearance treatment. When the
     * document has no AcroForm, an empty one is created and attached, so a saved file always
     * carries one.
     */
    private void sanitizeAnnotations(PDDocument doc) throws IOException {
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();

        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annotations = page.getAnnotations();
            Iterator<PDAnnotation> iterator = annotations.iterator();

            while (iterator.hasNext()) {
                PDAnnotation annotation = iterator.next();
                // Enforce PDF/A-3b requirements
                annotation.setPrinted(true);
                annotation.setHidden(false);
                annotation.setInvisible(false);
                annotation.setNoView(false);

                // Ensure the print flag is set (value 4)
                COSDictionary annDict = annotation.getCOSObject();
                // A missing F entry is read as 0, so for example 0 becomes 4 and 2 (hidden)
                // becomes 6 before the clears above are taken into account.
                int flags = annDict.getInt(COSName.F, 0);
                flags |= 4; // Set print bit
                annDict.setInt(COSName.F, flags);

                // Links keep their rectangle but lose any action; widgets get an appearance; only
                // the remaining types are checked against the forbidden list.
                if (annotation instanceof PDAnnotationLink) {
                    ((PDAnnotationLink) annotation).setAction(null); // Remove any action
                } else if (annotation instanceof PDAnnotationWidget) {
                    // Ensure widget has an appearance stream
                    PDAnnotationWidget widget = (PDAnnotationWidget) annotation;
                    widget.setPrinted(true);
                    // Generate minimal appearance if missing
                    try {
                        // Appearance generation is attempted only when there is no appearance
                        // dictionary or no normal appearance, so existing appearances are left
                        // untouched.
                        if (widget.getAppearance() == null || widget.getAppearance().getNormalAppearance() == null) {
                            widget.constructAppearances();
                            // If still fails, create empty dict
                            if (widget.getAppearance() == null) {
                                // Fallback: an AP dictionary whose N entry is an empty dictionary,
                                // used when generation left no appearance at all.
                                COSDictionary ap = new COSDictionary();
                                ap.setItem(COSName.N, new COSDictionary());
                                widget.getCOSObject().setItem(COSName.AP, ap);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from appearance generation is logged and the loop moves
                        // on, so one bad widget does not stop the other annotations or pages.
                        Debug.warn("Failed to build appearance for widget on page: " + page);
                    }
                } else if (FORBIDDEN_ANNOTATION_SUBTYPES.contains(annotation.getSubtype())) {
                    // Remove the annotation types PDF/A-3b does not allow
                    iterator.remove();
                }
            }
            page.setAnnotations(new ArrayList<>(annotations)); // a copy, so that the removals reach the page
        }

        // Ensure field widgets are printed and have appearances
        if (acroForm == null) {
            // Creating the form here means the field loop below always has an object to iterate,
            // even if it has no fields.
            acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
        }

        if (acroForm.getFields() != null) {
            // getFieldTree visits nested fields as well as top-level ones, and each field may have
            // several widgets.
            for (PDField field : acroForm.getFieldTree()) {
                for(PDAnnotationWidget widget: field.getWidgets()) {
                    widget.setPrinted(true);
                    try {
                        if (widget.getAppearance() == null || widget.getAppearance().getNormalAppearance() == null) {
                            widget.constructAppearances();
                        }
                    } catch (Exception e) {
                        Debug.warn("Failed to build appearance for field: " + field.getFullyQualifiedName());
                    }
                }
            }
        }
    }

    /**
     * Entry point for one page's resources: fresh identity sets are made per call, so sharing is
     * detected within a page but objects shared across pages are visited again, which only repeats
     * the same flag setting.
     */
    private void disableImageInterpolationInResources(PDResources resources) throws IOException {
        // Identity-based sets compare the underlying COS objects by reference, so two distinct but
        // equal-looking dictionaries are still both visited.
        Set<COSBase> seenResources = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<COSBase> seenXObjects = Collections.newSetFromMap(new IdentityHashMap<>());
        // The depth test is depth > maxDepth, so levels 0 through 64 are processed and a 66th
        // nested level is silently skipped.
        final int MAX_DEPTH = 64; // Prevent StackOverflow from deeply nested or malicious structures
        disableImageInterpolationInResources(resources, seenResources, seenXObjects, 0, MAX_DEPTH);
    }

    /**
     * Recursive walk: images get Interpolate false, form XObjects and tiling patterns are
     * descended into with depth + 1. A resource dictionary already in seenResources stops the
     * walk, which ends cycles such as a form whose resources reach back to itself.
     */
    private void disableImageInterpolationInResources(PDResources resources, Set<COSBase> seenResources,
                                                      Set<COSBase> seenXObjects, int depth, int maxDepth) throws IOException {
        if (resources == null) {
            return;
        }
        if (depth > maxDepth) {
            return;
        }

        COSBase resKey = resources.getCOSObject();
        if (!seenResources.add(resKey)) {
            return;
        }

        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject;
            // An XObject that fails to load is skipped instead of aborting the whole page.
            try {
                xObject = resources.getXObject(xObjectName);
            } catch (IOException e) {
                continue;
            }

            if (xObject == null) {
                continue;
            }

            COSBase xKey = xObject.getCOSObject();
            // An XObject reachable under two names or from two forms is processed only once.
            if (!seenXObjects.add(xKey)) {
                continue;
            }

            if (xObject instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) xObject;
                // Writes the flag directly into the image stream dictionary, replacing any
                // existing true value.
                image.getCOSObject().setBoolean(COSName.INTERPOLATE, false);
            } else if (xObject instanceof PDFormXObject) {
                PDFormXObject form = (PDFormXObject) xObject;
                PDResources childRes = form.getResources();
                // A form that shares the dictionary it was found in is not re-entered;
                // seenResources would stop it too, this check just avoids the call.
                if (childRes != null && childRes.getCOSObject() != resources.getCOSObject()) {
                    disableImageInterpolationInResources(childRes, seenResources, seenXObjects, depth + 1, maxDepth);
                }
            } else {
                Debug.println("Encountered unknown PDXObject type: " + xObject.getClass().getName());
            }
        }
        // Unlike getXObject above, a failing getPattern is not caught here and aborts the walk
        // with an IOException.
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            // Only tiling patterns carry their own resources; shading patterns have no resources
            // to descend into and are only logged.
            if (pattern instanceof PDTilingPattern) {
                PDResources patternResources = ((PDTilingPattern) pattern).getResources();
                if (patternResources != null) {
                    disableImageInterpolationInResources(patternResources, seenResources, seenXObjects, depth + 1, maxDepth);
                }
            } else if (pattern instanceof PDShadingPattern) {
                Debug.println("Encountered a PDShadingPattern");
            }
        }

    }

    /**
     * Pages without a resource dictionary are skipped; each page's walk is independent.
     */
    private void disableImageInterpolation(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            PDResources resources = page.getResources();
            if (resources != null) {
                disableImageInterpolationInResources(resources);
            }
        }
    }

    /**
     * Divides all four values by the scale; for s = 2, a rectangle at 0 0 with width 60000 and
     * height 40000 becomes width 30000 and height 20000 at 0 0.
     */
    private PDRectangle scaleRect(PDRectangle r, float s) {
        return new PDRectangle(
                r.getLowerLeftX() / s,
                r.getLowerLeftY() / s,
                r.getWidth() / s,
                r.getHeight() / s);
    }

    /**
     * Appends the decoded content bytes to out in order. A single stream is copied whole, and an
     * array has each stream element copied one after another. Array elements that are not streams
     * are skipped.
     */
    private void copyContentToFormStream(COSBase contents, OutputStream out) throws IOException {
        if (contents instanceof COSStream) {
            // createInputStream yields the decoded bytes, so the copy holds the same operators
            // regardless of the source filters.
            try (InputStream in = ((COSStream) contents).createInputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        } else if (contents instanceof COSArray) {
            for (COSBase item : (COSArray) contents) {
                if (item instanceof COSStream) {
                    copyContentToFormStream(item, out);
                }
            }
        } else {
            throw new IOException("Unsupported page content type: " + contents.getClass().getSimpleName());
        }
    }

    private COSBase getPageContents(PDPage page) {
        return page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
    }

    /**
     * Builds a form XObject holding the page's current content, drawn in the page's original,
     * unscaled coordinates. It must be called after the boxes and UserUnit are updated but before
     * the page content is overwritten, since it reads both.
     */
    private PDFormXObject wrapPageContentInForm(PDPage page) throws IOException {
        PDFormXObject form = new PDFormXObject(document);

        COSBase contents = getPageContents(page);
        // The content is read from the page before scalePageIfTooLarge replaces it, so the form
        // keeps the only copy of the original drawing operators.
        try (OutputStream out = form.getStream().createOutputStream()) {
            copyContentToFormStream(contents, out);
        }
        // The form shares the page's resource object so its names keep resolving; an empty
        // dictionary is used when the page has none.
        form.setResources(page.getResources() != null ? page.getResources() : new PDResources());
        PDRectangle mediaBox = page.getMediaBox();
        if (mediaBox == null) {
            throw new IOException("Page is missing MediaBox.");
        }
        // The content keeps its original coordinates: undo the media box scaling by the user unit
        float unit = page.getUserUnit();
        // Trace: a 60000 by 40000 media box is scaled by 2 to 30000 by 20000 with UserUnit 2, and
        // multiplying back gives a 60000 by 40000 BBox matching the original content.
        form.setBBox(new PDRectangle(
                mediaBox.getLowerLeftX() * unit,
                mediaBox.getLowerLeftY() * unit,
                mediaBox.getWidth() * unit,
                mediaBox.getHeight() * unit));
        // FormType 1 is the only form type value the PDF format defines.
        form.setFormType(1);
        return form;
    }

    /**
     * When the upper-right media box corner exceeds RANGE_LIMIT in either axis, picks an integer
     * scale and stores it in UserUnit so the physical size stays the same. It then divides every
     * present page box and every annotation rectangle by it. The old content is wrapped in a form
     * drawn under a 1/scale transform.
     */
    private void scalePageIfTooLarge(PDPage page) throws IOException {
        PDRectangle mediaBox = page.getMediaBox();

        // Only the upper-right corner is measured; the lower-left corner does not enter the
        // decision.
        float maxCoord = Math.max(
                Math.abs(mediaBox.getUpperRightX()),
                Math.abs(mediaBox.getUpperRightY()));

        float limit = RANGE_LIMIT;
        if (maxCoord <= limit) return;

        // The 1000 margin keeps results below the limit: 60000 / 31767 is about 1.89, which rounds
        // up to 2 and gives 30000; 100000 / 31767 is about 3.15, which rounds up to 4 and gives
        // 25000.
        float scale = (float) Math.ceil(maxCoord / (limit - 1000));
        float inv = 1f / scale;

        // UserUnit multiplies the size of a default unit, so halving every coordinate with
        // UserUnit 2 leaves the printed page size unchanged.
        page.getCOSObject().setFloat(COSName.USER_UNIT, scale);

        // The other boxes are read clipped to the media box: scale them before it
        if (page.getCOSObject().containsKey(COSName.CROP_BOX)) { // else it follows the media box
            page.setCropBox(scaleRect(page.getCropBox(), scale));
        }
        if (page.getCOSObject().containsKey(COSName.TRIM_BOX)) { // else it follows the crop box
            page.setTrimBox(scaleRect(page.getTrimBox(), scale));
        }
        if (page.getCOSObject().containsKey(COSName.BLEED_BOX)) { // else it follows the crop box
            page.setBleedBox(scaleRect(page.getBleedBox(), scale));
        }
        if (page.getCOSObject().containsKey(COSName.ART_BOX)) { // else it follows the crop box
            page.setArtBox(scaleRect(page.getArtBox(), scale));
        }
        page.setMediaBox(scaleRect(mediaBox, scale));

        // Ensures a resource dictionary exists so that drawing the wrapping form has a place to
        // register it.
        if (page.getResources() == null) {
            page.setResources(new PDResources());
        }

        // Annotation rectangles live in the same default user space as the media box, so they take
        // the same division to stay over the content they cover.
        for (PDAnnotation ann : page.getAnnotations()) {
            PDRectangle rect = ann.getRectangle();
            if (rect != null) {
                ann.setRectangle(scaleRect(rect, scale));
            }
        }

        // Must come after the media box and UserUnit are set, since the BBox is computed from
        // both.
        PDFormXObject form = wrapPageContentInForm(page);

        // OVERWRITE replaces the page contents with just this wrapper; compression and
        // reset-context flags are off, so the wrapper is written uncompressed.
        try (PDPageContentStream cs = new PDPageContentStream(
                document, page, PDPageContentStream.AppendMode.OVERWRITE, false, false)) {
            cs.saveGraphicsState();
            // The 1/scale matrix maps the form's original coordinates onto the shrunken media box;
            // with scale 2 the point at 60000 lands at 30000.
            cs.transform(Matrix.getScaleInstance(inv, inv));
            cs.drawForm(form);
            cs.restoreGraphicsState();
        }

        reportCorrection("Page scaled by factor 1/" + scale + " to comply with PDF/A-3b coordinate limits.");
    }

    /**
     * For each page, first applies any oversize scaling, then parses the page content and clamps
     * the six operands of each cm found inside a BT...ET block. The content is rewritten only for
     * pages where a value changed. Returns true when any page was rewritten.
     */
    private boolean normalizePageGeometry(PDDocument document) throws IOException {
        if (document == null) throw new IllegalArgumentException("Document cannot be null");

        boolean foundIssues = false;

        for (int pageIndex = 0; pageIndex < document.getNumberOfPages(); pageIndex++) {
            PDPage page = document.getPage(pageIndex);

            // For a page that was just scaled, the content parsed below is the new wrapper that
            // draws the form, not the form's own content.
            scalePageIfTooLarge(page);

            // A content stream that fails to parse throws IOException out of validateAndCorrect.
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<Object> newTokens = new ArrayList<>(tokens.size());
            boolean pageModified = false;

            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.get(i);

                if (token instanceof Operator) {
                    Operator op = (Operator) token;

                    // i >= 6 ensures six preceding tokens exist; they count as a matrix only if
                    // all six are numbers.
                    if ("cm".equals(op.getName()) && i >= 6) {
                        float[] matrix = new float[6];
                        boolean valid = true;

                        // The operands are the six tokens directly before the operator, read in
                        // order a b c d e f.
                        for (int j = 0; j < 6; j++) {
                            Object operand = tokens.get(i - 6 + j);
                            if (!(operand instanceof COSNumber)) {
                                valid = false;
                                break;
                            }
                            COSNumber num = (COSNumber) operand;
                            matrix[j] = num.floatValue();
                        }

                        // newTokens mirrors tokens up to i - 1 at this point, so its last six
                        // entries are exactly these operands.
                        if (valid && insideTextObject(tokens, i)) {
                            if (processTextMatrix(matrix)) {
                                pageModified = true;
                                // processTextMatrix has already clamped matrix in place, so these
                                // writes copy its results back into the token list.
                                for (int j = 0; j < 6; j++) {
                                    // Replace value in newTokens
                                    COSNumber originalNum = (COSNumber) newTokens.get(newTokens.size() - 6 + j);
                                    COSNumber replacement;
                                    // Keeps the original number kind; an integer operand of 40000
                                    // becomes the integer 32767, and a real 50000.5 becomes the
                                    // real 32767.0.
                                    if (originalNum instanceof COSInteger) {
                                        replacement = COSInteger.get((int) matrix[j]);
                                    } else {
                                        replacement = new COSFloat(matrix[j]);
                                    }
                                    newTokens.set(newTokens.size() - 6 + j, replacement);
                                }
                            }
                        }
                    }
                }

                // Always add the current token (modified or not)
                newTokens.add(token);
            }

            // Unchanged pages keep their original content streams, which avoids re-encoding them.
            if (pageModified) {
                PDStream newContents = new PDStream(document);
                try (OutputStream out = newContents.createOutputStream()) {
                    new ContentStreamWriter(out).writeTokens(newTokens);
                }
                page.setContents(newContents);
                foundIssues = true;
            }
        }

        return foundIssues;
    }

    /**
     * Walks backward from index and lets the nearest BT or ET decide; for example, tokens reading
     * BT ... cm give true, and BT ... ET ... cm give false. When neither is found, the result is
     * false.
     */
    private boolean insideTextObject(List<Object> tokens, int index) {
        for (int i = index; i >= 0; i--) {
            Object token = tokens.get(i);
            if (token instanceof Operator) {
                Operator op = (Operator) token;
                if ("BT".equals(op.getName())) return true;
                if ("ET".equals(op.getName())) return false;
            }
        }
        return false;
    }

    /**
     * Clamps each of the six values in place to the range -32767 to 32767, keeping its sign, so
     * -40000 becomes -32767. Returns true if any value changed, which tells the caller to rewrite
     * the tokens.
     */
    private boolean processTextMatrix(float[] matrix) {
        final float TEXT_LIMIT = RANGE_LIMIT;
        boolean modified = false;

        //Just clamp values for safety
        for (int i = 0; i < 6; i++) {
            if (Math.abs(matrix[i]) > TEXT_LIMIT) {
                matrix[i] = Math.signum(matrix[i]) * TEXT_LIMIT;
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Loads the whole file through PDFBox from filePath and captures the information dictionary.
     */
    private void loadDocument() throws IOException {
        File file = new File(filePath);
        document = PDDocument.load(file);
        docInfo = document.getDocumentInformation();
    }

    /**
     * Sets xmpMetadata from the catalog's metadata stream. When the stream is missing or parsing
     * throws anything, the problem is reported and, with correction on, replaced by default
     * metadata. Otherwise xmpMetadata is left unset and the later XMP steps do nothing.
     */
    private void validateXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            reportError("XMP metadata is missing.");
            if (correctionEnabled) {
                createDefaultXMPMetadata();
            }
            return;
        }

        // The bytes are read fully into memory first, and the parser reads from that copy.
        try (InputStream xmpStream = metadata.createInputStream()) {
            byte[] xmpBytes = readAllBytes(xmpStream);
            ByteArrayInputStream bais = new ByteArrayInputStream(xmpBytes);
            DomXmpParser parser = new DomXmpParser();
            xmpMetadata = parser.parse(bais);
        } catch (Exception e) {
            // Any exception, not only parse errors, lands here; the broken stream is replaced only
            // under correction.
            reportError("Malformed XMP metadata: " + e.getMessage());
            if (correctionEnabled) {
                createDefaultXMPMetadata();
            }
        }
    }

    /**
     * Drops the Dublin Core schema only when it has no properties, then writes the model back so
     * the catalog stream matches it.
     */
    private void removeDublinCoreSchema() throws IOException {
        if (xmpMetadata == null) {
            return;
        }

        DublinCoreSchema dc = xmpMetadata.getDublinCoreSchema();
        if (dc != null && dc.getAllProperties().isEmpty()) { // Only if it holds nothing
            xmpMetadata.removeSchema(dc);
            reportInfo("Removed empty Dublin Core schema.");
            // Safe to call here because a non-null xmpMetadata implies the catalog has a metadata
            // stream, either parsed or created.
            serializeXMPMetadata();
        }
    }

    /**
     * Adds an sRGB output intent built from a classpath ICC profile. It is reached only from
     * createDefaultXMPMetadata, so a document whose XMP parsed fine gets no output intent from
     * this class.
     */
    private void embedOutputIntent() throws IOException {
        // A missing resource becomes an IOException that aborts the whole run.
        InputStream icc = getClass().getResourceAsStream("/icc/sRGB.icc");
        if (icc == null) {
            throw new IOException("Missing sRGB.icc");
        }

        // The profile is read into the document during construction, so the stream can be closed
        // right after.
        PDOutputIntent outputIntent = new PDOutputIntent(document, icc);
        icc.close();
        outputIntent.setInfo("sRGB IEC61966-2.1");
        outputIntent.setOutputCondition("sRGB IEC61966-2.1");
        outputIntent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
        outputIntent.setRegistryName("http://www.color.org");
        document.getDocumentCatalog().addOutputIntent(outputIntent);
    }

    /**
     * Builds fresh XMP with only a PDF/A identification schema set to part 3, conformance B. It
     * also attaches a new metadata stream to the catalog, serializes into it, and adds the output
     * intent.
     */
    private void createDefaultXMPMetadata() throws IOException {
        xmpMetadata = XMPMetadata.createXMPMetadata();
        PDFAIdentificationSchema idSchema = xmpMetadata.createAndAddPFAIdentificationSchema();
        // Part 3 with conformance B is the pair that names PDF/A-3b.
        idSchema.setPart(3);
        try {
            idSchema.setConformance("B");
        } catch (BadFieldValueException e) {
            e.printStackTrace();
        }

        // The new stream must be set on the catalog before serializing, since serializeXMPMetadata
        // writes to whatever stream the catalog holds.
        PDMetadata metadata = new PDMetadata(document);
        document.getDocumentCatalog().setMetadata(metadata);
        serializeXMPMetadata();
        embedOutputIntent();
        reportCorrection("Created default XMP metadata.");
    }

    /**
     * Reads in 1 KB chunks until read returns -1, so an empty stream yields an empty array; the
     * stream is not closed here.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Overwrites the catalog's metadata stream with the current xmpMetadata. A
     * TransformerException is only reported, so the caller continues with the stream in whatever
     * state the write left it.
     */
    private void serializeXMPMetadata() throws IOException {
        PDMetadata metadata = document.getDocumentCatalog().getMetadata();
        try (OutputStream os = metadata.createOutputStream()) {
            XmpSerializer serializer = new XmpSerializer();
            serializer.serialize(xmpMetadata, os, true);
        } catch (TransformerException e) {
            // Serialization failure is reported but does not stop validateAndCorrect.
            reportError("Failed to serialize XMP metadata: " + e.getMessage());
        }
    }

    /**
     * Adds a part 3, conformance B identification schema only when none exists and correction is
     * on; an existing schema's part and conformance values are not checked.
     */
    private void validateMandatoryFields() throws IOException, BadFieldValueException {
        if (xmpMetadata == null) {
            return;
        }
        PDFAIdentificationSchema idSchema = xmpMetadata.getPDFIdentificationSchema();

        if (idSchema == null && correctionEnabled) {
            idSchema = xmpMetadata.createAndAddPFAIdentificationSchema();
            idSchema.setPart(3);
            idSchema.setConformance("B");
            reportCorrection("Set default PDF/A-3b ID schema.");
            serializeXMPMetadata();
        }
    }

    /**
     * Removes encryption on save and overwrites filePath with the result.
     */
    private void saveDocument() throws IOException {
        // Without this, an encrypted input would be saved with its encryption intact.
        document.setAllSecurityToBeRemoved(true);
        // Save to memory first: the document still reads from the file that is overwritten
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        document.save(saved);
        try (OutputStream out = new FileOutputStream(filePath)) {
            saved.writeTo(out);
        }
        reportInfo("Document saved: " + filePath);
    }

    /**
     * The null check covers a document that was never loaded.
     */
    private void closeDocument() throws IOException {
        if (document != null) {
            document.close();
        }
    }

    /**
     * The three report methods only add a prefix and pass the message to Debug; none of them
     * throws or stops processing.
     */
    private void reportError(String message) {
        Debug.error("Validation Error: " + message);
    }

    private void reportCorrection(String message) {
        Debug.println("Correction Applied: " + message);
    }

    private void reportInfo(String message) {
        Debug.println("Info: " + message);
    }

    /**
     * Runs the validator with correction on two fixed relative paths in turn, output file first;
     * each failure is printed and does not stop the second run.
     */
    public static void main(String[] args) {
        String outputFilePath = "output_rez.pdf";
        BTPDFA3bMetadataValidator outputValidator = new BTPDFA3bMetadataValidator(outputFilePath);
        try {
            outputValidator.validateAndCorrect(true); // Validate and save corrections
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadFieldValueException e) {
            e.printStackTrace();
        }

        // Independent of the first run: a separate instance and a separate file.
        String inputFilePath = "input_rez.pdf";
        BTPDFA3bMetadataValidator inputValidator = new BTPDFA3bMetadataValidator(inputFilePath);
        try {
            inputValidator.validateAndCorrect(true); // Validate and save corrections
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BadFieldValueException e) {
            e.printStackTrace();
        }
    }

}
