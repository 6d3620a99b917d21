/*
 * Enforces an upper bound of MAX_STRING_SIZE bytes on PDF string objects in a PDFBox document by
 * cutting longer strings in place. The class offers several independent passes. One goes over
 * every object in the COSDocument. One walks from the catalog, pages, annotations, resources,
 * AcroForm and optional content with a shared visited set. Others cover text-markup annotation
 * contents and text field values, and some parse page content streams and rewrite them only when a
 * string operand was cut. Every pass changes the document in memory, none saves it, and each cuts
 * only strings over the limit, so running a pass again changes nothing more.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class BTPDFA3bLongStringHandler {

    // Maximum string length in bytes used by truncateCOSStringIfNecessary
    public static final int MAX_STRING_SIZE = 32767;

    /**
     * Strings at or under the limit are left untouched. Longer ones keep their first 32767 bytes.
     * Unlike checkAndTruncateAllCOSStrings, this ignores a UTF-16 byte-order mark and keeps that
     * odd count in every case.
     */
    public static void truncateCOSStringIfNecessary(COSString cosString) {
        byte[] bytes = cosString.getBytes();
        if (bytes.length > MAX_STRING_SIZE) {
            byte[] truncatedBytes = new byte[MAX_STRING_SIZE];
            System.arraycopy(bytes, 0, truncatedBytes, 0, MAX_STRING_SIZE);
            cosString.setValue(truncatedBytes);
        }
    }

    /**
     * getDictionaryObject resolves an indirect Contents entry, so the stream or array arrives
     * directly, and getObject resolves each array entry. A missing entry or any other type is
     * ignored.
     */
    public static void checkAndTruncateContentStreams(PDPage page) throws IOException {
        COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        if (contents instanceof COSStream) {
            checkAndTruncateCOSStream((COSStream) contents);
        } else if (contents instanceof COSArray) {
            COSArray contentArray = (COSArray) contents;
            for (int i = 0; i < contentArray.size(); i++) {
                COSBase item = contentArray.getObject(i);
                if (item instanceof COSStream) {
                    checkAndTruncateCOSStream((COSStream) item);
                }
            }
        }
    }

    /**
     * Visiting each object in the document's object pool covers strings that are reachable only
     * through indirect references, even though checkAndTruncateCOSBase never follows a reference.
     */
    public static void checkAndTruncateAllStrings(PDDocument doc) throws IOException {
        for (COSObject cosObject : doc.getDocument().getObjects()) {
            COSBase base = cosObject.getObject();
            checkAndTruncateCOSBase(base);
        }
    }

    /**
     * Recurses only through direct dictionaries and arrays. getItem returns references unresolved,
     * so the recursion stops at indirect objects and cannot loop through reference cycles.
     * Numbers, names and references are ignored, and a stream's data is never read here.
     */
    public static void checkAndTruncateCOSBase(COSBase base) {
        if (base instanceof COSString) {
            COSString cosString = (COSString) base;
            byte[] bytes = cosString.getBytes();
            if (bytes.length > MAX_STRING_SIZE) {
                byte[] fixed = Arrays.copyOf(bytes, MAX_STRING_SIZE);
                cosString.setValue(fixed);
            }
        } else if (base instanceof COSDictionary) {
            COSDictionary dict = (COSDictionary) base;
            for (COSName key : dict.keySet()) {
                COSBase value = dict.getItem(key);
                checkAndTruncateCOSBase(value);
            }
        } else if (base instanceof COSArray) {
            for (COSBase item : (COSArray) base) {
                checkAndTruncateCOSBase(item);
            }
        } else if (base instanceof COSStream) {
            COSStream stream = (COSStream) base;
            checkAndTruncateCOSBase(stream.getCOSObject());
        }
    }



    /**
     * One visited set serves the whole walk, so an object reached from several starting points is
     * processed once. Because checkAndTruncateAllCOSStrings resolves references, the catalog walk
     * already reaches the page tree, and the later starting points mostly find objects that are
     * already visited.
     */
    public static void checkAndTruncateDocumentStrings(PDDocument doc) throws IOException {
        Set<COSBase> visitedObjects = new HashSet<>();

        // Check Document Catalog
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        COSDictionary catalogDict = catalog.getCOSObject();
        checkAndTruncateAllCOSStrings(catalogDict, visitedObjects);

        // Iterate over each page
        for (PDPage page : doc.getPages()) {
            // Check Page Dictionary
            COSDictionary pageDict = page.getCOSObject();
            checkAndTruncateAllCOSStrings(pageDict, visitedObjects);

            // Check the page's Contents entry
            COSBase contents = page.getCOSObject().getItem(COSName.CONTENTS);
            // getItem leaves Contents as a reference or array, and the recursive walk resolves it.
            // Only the stream dictionary is examined; the content data itself is not parsed by
            // this pass.
            checkAndTruncateAllCOSStrings(contents, visitedObjects);

            // Check Annotations
            for (PDAnnotation annotation : page.getAnnotations()) {
                COSDictionary annotationDict = annotation.getCOSObject();
                checkAndTruncateAllCOSStrings(annotationDict, visitedObjects);
            }

            // Check Resources Dictionary
            PDResources resources = page.getResources();
            if (resources != null) {
                COSDictionary resourcesDict = resources.getCOSObject();
                checkAndTruncateAllCOSStrings(resourcesDict, visitedObjects);
            }
        }

        // Check AcroForm Fields
        PDAcroForm acroForm = catalog.getAcroForm();
        if (acroForm != null) {
            COSDictionary acroFormDict = acroForm.getCOSObject();
            checkAndTruncateAllCOSStrings(acroFormDict, visitedObjects);

            for (PDField field : acroForm.getFields()) {
                COSDictionary fieldDict = field.getCOSObject();
                checkAndTruncateAllCOSStrings(fieldDict, visitedObjects);
            }
        }

        // Check Optional Content Properties
        PDOptionalContentProperties ocProperties = catalog.getOCProperties();
        if (ocProperties != null) {
            COSDictionary ocDict = ocProperties.getCOSObject();
            checkAndTruncateAllCOSStrings(ocDict, visitedObjects);
        }
    }

    /**
     * Only text-markup annotations are checked, and only their Contents string. A fresh visited
     * set suffices because a single string has nothing to revisit.
     */
    public static void checkAndTruncateAnnotations(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annotations = page.getAnnotations();
            for (PDAnnotation annotation : annotations) {
                if (annotation instanceof PDAnnotationTextMarkup) {
                    PDAnnotationTextMarkup textMarkup = (PDAnnotationTextMarkup) annotation;
                    COSString contents = (COSString) textMarkup.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                    if (contents != null && contents.getBytes().length > MAX_STRING_SIZE) {
                        // Truncate the content string to 32767 bytes (an even count for UTF-16)
                        checkAndTruncateAllCOSStrings(contents, new HashSet<>());
                    }
                }
            }
        }
    }

    /**
     * The object is marked visited before descending, so a structure that refers back to itself
     * through references ends the walk instead of recursing forever. COSObject references are
     * resolved through getObject, which lets the walk reach objects shared across the document.
     */
    public static void checkAndTruncateAllCOSStrings(COSBase cosBase, Set<COSBase> visited) {
        if (visited.contains(cosBase)) {
            return;
        }
        visited.add(cosBase);

        if (cosBase instanceof COSString) {
            COSString cosString = (COSString) cosBase;
            byte[] bytes = cosString.getBytes();
            // With a leading FE FF byte-order mark the cut keeps 32766 bytes: the mark plus 16382
            // whole two-byte units. Otherwise 32767 bytes are kept. bytes[0] and bytes[1] always
            // exist here because the length exceeds the limit.
            if (bytes.length > MAX_STRING_SIZE) {
                // Truncate the string (an even count for UTF-16)
                cosString.setValue(Arrays.copyOf(bytes, bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF ? MAX_STRING_SIZE - 1 : MAX_STRING_SIZE));
            }
        } else if (cosBase instanceof COSArray) {
            COSArray cosArray = (COSArray) cosBase;
            for (int i = 0; i < cosArray.size(); i++) {
                // get(i) returns entries unresolved, and the COSObject branch resolves references
                // on the recursive call.
                COSBase item = cosArray.get(i);
                checkAndTruncateAllCOSStrings(item, visited);
            }
        } else if (cosBase instanceof COSDictionary) {
            COSDictionary cosDict = (COSDictionary) cosBase;
            for (COSName key : cosDict.keySet()) {
                COSBase value = cosDict.getItem(key);
                checkAndTruncateAllCOSStrings(value, visited);
            }
        } else if (cosBase instanceof COSObject) {
            checkAndTruncateAllCOSStrings(((COSObject) cosBase).getObject(), visited);
        }
    }

    public static void checkAndTruncateFormFields(PDDocument doc) throws IOException {
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm == null) {
            Debug.println("No AcroForm found in the document.");
            return;
        }

        List<PDField> fields = acroForm.getFields();
        if (fields == null || fields.isEmpty()) {
            Debug.println("No fields found in the AcroForm.");
            return;
        }

        for (PDField field : fields) {
            if (!(field instanceof PDTextField)) {
                continue;
            }
            PDTextField textField = (PDTextField) field;
            String fieldValue = textField.getValue();
            // A null value counts as 0 bytes and is skipped. Otherwise the value is encoded as a
            // new COSString to measure the bytes it would take when stored.
            int storedLength = fieldValue == null ? 0 : new COSString(fieldValue).getBytes().length;
            // Equal byte and character counts mean one byte per character, so 32767 characters are
            // kept. Otherwise (32767-2)/2 = 16382 characters are kept, giving 2 + 32764 = 32766
            // bytes. For example, 20000 characters stored as 40002 bytes become 16382 characters.
            if (storedLength > MAX_STRING_SIZE) {
                // Stored as one byte a character (PDFDocEncoding) or as UTF-16 with a 2-byte mark
                String truncatedValue = fieldValue.substring(0, storedLength == fieldValue.length() ? MAX_STRING_SIZE : (MAX_STRING_SIZE - 2) / 2);
                textField.setValue(truncatedValue);
            }
        }
    }

    /**
     * Works like the page-level overload, but getItem leaves a reference unresolved, so Contents
     * is unwrapped here before the type check.
     */
    public static void checkAndTruncateContentStreams(PDDocument doc) throws IOException {
        for (PDPage page : doc.getPages()) {
            COSBase contents = page.getCOSObject().getItem(COSName.CONTENTS);

            if (contents instanceof COSObject) {
                contents = ((COSObject) contents).getObject();
            }

            if (contents instanceof COSStream) {
                COSStream contentStream = (COSStream) contents;
                checkAndTruncateCOSStream(contentStream);
            } else if (contents instanceof COSArray) {
                COSArray contentArray = (COSArray) contents;
                for (int i = 0; i < contentArray.size(); i++) {
                    COSBase item = contentArray.getObject(i);
                    if (item instanceof COSStream) {
                        checkAndTruncateCOSStream((COSStream) item);
                    }
                }
            }
        }
    }

    /**
     * Decodes the whole stream into memory, tokenizes it, and cuts string operands over the limit,
     * including strings one level inside arrays such as TJ operands. A stream with no long string
     * is never written back, so its bytes stay exactly as they were.
     */
    public static void checkAndTruncateCOSStream(COSStream stream) throws IOException {
        // Read the stream content
        try (InputStream inputStream = stream.createInputStream()) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byte[] contentBytes = byteArrayOutputStream.toByteArray();

            // Parse the content into operators and operands: the size limit holds for its strings
            PDFStreamParser parser = new PDFStreamParser(contentBytes);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            boolean truncated = false;

            // Check and truncate the strings that exceed the max size (TJ holds them in an array)
            for (Object token : tokens) {
                // A non-array token is wrapped as a one-element list, so plain operands and array
                // elements share one check. Operators pass through because they are not COSString.
                for (Object operand : token instanceof COSArray ? ((COSArray) token).toList() : Arrays.asList(token)) {
                    // The length is tested here as well so that truncated is set only when a
                    // string was actually cut.
                    if (operand instanceof COSString && ((COSString) operand).getBytes().length > MAX_STRING_SIZE) {
                        truncateCOSStringIfNecessary((COSString) operand);
                        truncated = true;
                    }
                }
            }
            // truncateCOSStringIfNecessary changed the COSString tokens in place, so the same
            // token list, now holding the shortened strings, is serialized as the new stream
            // content without being rebuilt.
            if (truncated) {
                // Write the content with the truncated strings back to the stream
                try (OutputStream outputStream = stream.createOutputStream()) {
                    new ContentStreamWriter(outputStream).writeTokens(tokens);
                }
            }
        }
    }

}
