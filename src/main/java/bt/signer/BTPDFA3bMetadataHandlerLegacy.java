/*
 * Builds PDF/A-3b metadata for a loaded PDDocument. setPDFA3bMetadata first calls
 * setMetadataDefaults, which fills empty Info fields and cleans the others in place. It then
 * re-reads and re-sanitizes those fields and copies them into a new XMP packet with PDF/A
 * identification, Dublin Core, XMP Basic and Adobe PDF schemas, which it attaches to the catalog.
 * It also sets the catalog language and an unmarked MarkInfo, then writes the final values back to
 * the Info dictionary. All text goes through sanitizeMetadataField, which drops characters XML
 * cannot hold and cuts values to a maximum length.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Holds no fields, so one instance can be reused across documents.
 */
public class BTPDFA3bMetadataHandlerLegacy {

    /**
     * Changes doc in place and saves nothing, so the caller must save the document afterwards;
     * exceptions from building or serializing the XMP packet propagate to the caller.
     */
    public void setPDFA3bMetadata(PDDocument doc) throws Exception {
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        // Set PDF/A-3b identification in XMP metadata
        PDFAIdentificationSchema pdfaSchema = xmp.createAndAddPDFAIdentificationSchema();
        pdfaSchema.setPart(3); // PDF/A-3
        pdfaSchema.setConformance("B"); // Conformance level 'B'

         // Extract metadata from the original document or set defaults
        PDDocumentInformation originalInfo = doc.getDocumentInformation();
        // Writes placeholders such as "Untitled Document" into originalInfo itself, so none of the
        // getters below return null.
        setMetadataDefaults(originalInfo);

        // Sanitize metadata: strip invalid characters and truncate long values
        String originalTitle = sanitizeMetadataField(originalInfo.getTitle(), 255);
        String originalAuthor = sanitizeMetadataField(originalInfo.getAuthor(), 255);
        String originalSubject = sanitizeMetadataField(originalInfo.getSubject(), 255);
        String originalKeywords = sanitizeMetadataField(originalInfo.getKeywords(), 255);
        String originalProducer = sanitizeMetadataField(originalInfo.getProducer(), 255);
        String originalCreatorTool = sanitizeMetadataField(originalInfo.getCreator(), 255);

        
        // Default values if fields are empty
        originalTitle = originalTitle.isEmpty() ? "Provadeci dokumentace" : originalTitle;
        originalAuthor = originalAuthor.isEmpty() ? "Sample Author" : originalAuthor;
        originalSubject = originalSubject.isEmpty() ? "ExampleSoft " : originalSubject;
        originalKeywords = originalKeywords.isEmpty() ? "povoleni" : originalKeywords;
        originalProducer = originalProducer.isEmpty() ? "ExampleSoft" : originalProducer;
        originalCreatorTool = originalCreatorTool.isEmpty() ? "ExampleSoft app" : originalCreatorTool;

        // Ensure creation and modification dates are not null
        Calendar originalCreationDate = originalInfo.getCreationDate() != null ? originalInfo.getCreationDate() : Calendar.getInstance();
        Calendar originalModificationDate = originalInfo.getModificationDate() != null ? originalInfo.getModificationDate() : Calendar.getInstance();

        // Set Dublin Core schema metadata
        DublinCoreSchema dcSchema = xmp.createAndAddDublinCoreSchema();
        dcSchema.setTitle(originalTitle);
        dcSchema.addCreator(originalAuthor);
        dcSchema.setDescription(originalSubject);

        // Set XMP Basic schema metadata
        XMPBasicSchema xmpBasicSchema = xmp.createAndAddXMPBasicSchema();       
        xmpBasicSchema.setCreateDate(originalCreationDate);
        xmpBasicSchema.setModifyDate(originalModificationDate);
        xmpBasicSchema.setCreatorTool(originalCreatorTool);

        // Set PDF-specific schema
        AdobePDFSchema pdfSchema = xmp.createAndAddAdobePDFSchema();
        pdfSchema.setProducer(originalProducer);
        pdfSchema.setKeywords(originalKeywords);
        pdfSchema.setPDFVersion("1.7");

        // Serialize the XMP metadata
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmpSerializer serializer = new XmpSerializer();
        // Passing true wraps the packet in xpacket processing instructions.
        serializer.serialize(xmp, baos, true);

        // Create metadata stream and assign to document catalog
        PDMetadata metadata = new PDMetadata(doc);
        metadata.importXMPMetadata(baos.toByteArray());

        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        catalog.setMetadata(metadata);

        // Ensure the document catalog includes the /Metadata entry
        COSDictionary catalogDict = catalog.getCOSObject();
        // setMetadata normally puts /Metadata into the catalog already; this only adds the same
        // stream if the key is still missing and never overwrites an existing entry.
        if (!catalogDict.containsKey(COSName.METADATA)) {
            catalogDict.setItem(COSName.METADATA, metadata);
        }

        // Ensure /Lang ("en-US") is set in the PDF Catalog
        catalog.setLanguage("en-US");

        // Ensure the document is marked as untagged
        PDMarkInfo markInfo = new PDMarkInfo();
        // Marked=false declares the document untagged, which conformance level B allows because it
        // does not require a structure tree.
        markInfo.setMarked(false); // Untagged PDF
        catalog.setMarkInfo(markInfo);

        // Set document information
        PDDocumentInformation info = doc.getDocumentInformation();
        info.setAuthor(originalAuthor);
        info.setCreationDate(originalCreationDate);
        info.setModificationDate(originalModificationDate);
        info.setTitle(originalTitle.isEmpty() ? "Untitled" : originalTitle);
        info.setProducer(originalProducer);
        info.setKeywords(originalKeywords);
    }

    // Method to set default values if metadata is missing
    private void setMetadataDefaults(PDDocumentInformation info) {
        // Title default
        String title = info.getTitle();
        // Every text field follows one pattern: null or empty gets a placeholder, anything else is
        // sanitized and capped at 255 characters. These placeholders are non-empty, so they take
        // precedence over the fallbacks in setPDFA3bMetadata.
        if (title == null || title.isEmpty()) {
            info.setTitle("Untitled Document");
        } else {
            info.setTitle(sanitizeMetadataField(title, 255));  // Truncate to 255 characters
        }

        // Author default
        String author = info.getAuthor();
        if (author == null || author.isEmpty()) {
            info.setAuthor("Unknown Author");
        } else {
            info.setAuthor(sanitizeMetadataField(author, 255));
        }

        // Subject default
        String subject = info.getSubject();
        if (subject == null || subject.isEmpty()) {
            info.setSubject("No Subject Provided");
        } else {
            info.setSubject(sanitizeMetadataField(subject, 255));
        }

        // Keywords default
        String keywords = info.getKeywords();
        if (keywords == null || keywords.isEmpty()) {
            info.setKeywords("No Keywords");
        } else {
            info.setKeywords(sanitizeMetadataField(keywords, 255));
        }

        // Producer default
        String producer = info.getProducer();
        if (producer == null || producer.isEmpty()) {
            info.setProducer("Unknown Producer");
        } else {
            info.setProducer(sanitizeMetadataField(producer, 255));
        }

        // Creation date default
        Calendar creationDate = info.getCreationDate() != null ? info.getCreationDate() : Calendar.getInstance();
        info.setCreationDate(creationDate);

        // Modification date default
        Calendar modificationDate = info.getModificationDate() != null ? info.getModificationDate() : Calendar.getInstance();
        info.setModificationDate(modificationDate);

        // Creator tool (custom property) default
        String creatorTool = info.getCreator();
        if (creatorTool == null || creatorTool.isEmpty()) {
            info.setCreator("Unknown Creator Tool");
        } else {
            info.setCreator(sanitizeMetadataField(creatorTool, 255));
        }
    }
    
    // Helper method to sanitize metadata values
    private String sanitizeMetadataField(String input, int maxLength) {
        // Null and empty both become "", so callers can test with isEmpty() without a null check.
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Strip invalid XML characters
        String sanitized = stripInvalidXMLCharacters(input);
        // Truncate long values
        if (sanitized.length() > maxLength) {
            // Length counts UTF-16 chars, not code points; for example, 300 ASCII characters
            // become the first 255.
            sanitized = sanitized.substring(0, maxLength);
        }
        return sanitized;
    }

    // Helper method to remove invalid XML characters
    private static String stripInvalidXMLCharacters(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder out = new StringBuilder();
        // Walks by code point rather than by char, so a supplementary character's surrogate pair
        // is kept or dropped as a unit and the index advances by 1 or 2.
        for (int i = 0; i < input.length(); ) {
            int codePoint = input.codePointAt(i);
            if ((codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF))) {
                out.append(Character.toChars(codePoint));
            }
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }
}
