package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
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
 * Builds fresh XMP metadata for PDF/A-3b from the Info dictionary, installs it as the catalog's
 * metadata stream, and writes the cleaned values back into Info so the two agree.
 */
public class BTPDFA3bMetadataHandler {

    /**
     * Sets the PDF/A-3b metadata for the given document.
     *
     * @param doc The PDDocument to set metadata for.
     * @throws Exception If any error occurs during metadata creation.
     */
    public void setPDFA3bMetadata(PDDocument doc) throws Exception {
        // Create XMPMetadata object
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();

        // Create PDFA Identification Schema (Add PDF/A-3 Identifier)
        PDFAIdentificationSchema pdfaIdentificationSchema = xmp.createAndAddPDFAIdentificationSchema();
        // Part 3 with conformance B declares PDF/A-3b in the pdfaid schema.
        pdfaIdentificationSchema.setPart(3);
        pdfaIdentificationSchema.setConformance("B");

        // Set Document Information with Defaults
        PDDocumentInformation info = doc.getDocumentInformation();
        // Runs before the schemas are filled, so every Info getter below returns a non-empty,
        // already sanitized value; sanitizing it again leaves it unchanged.
        setMetadataDefaults(info);

        // Create Dublin Core Schema (Set Core Metadata)
        DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
        dc.setTitle(sanitizeMetadataField(info.getTitle(), 255));
        dc.addCreator(sanitizeMetadataField(info.getAuthor(), 255));
        dc.setDescription(sanitizeMetadataField(info.getSubject(), 255));

        // Create XMP Basic Schema
        XMPBasicSchema xmpBasicSchema = xmp.createAndAddXMPBasicSchema();
        // One Calendar serves both XMP dates and, at the end, both Info dates, so the XMP and Info
        // timestamps are identical.
        Calendar now = Calendar.getInstance();
        xmpBasicSchema.setCreateDate(now);
        xmpBasicSchema.setModifyDate(now);
        xmpBasicSchema.setCreatorTool(sanitizeMetadataField(info.getCreator(), 255));

        // Create PDF Schema
        AdobePDFSchema pdfSchema = xmp.createAndAddAdobePDFSchema();
        pdfSchema.setProducer(sanitizeMetadataField(info.getProducer(), 255));
        pdfSchema.setKeywords(sanitizeMetadataField(info.getKeywords(), 255));
        pdfSchema.setPDFVersion("1.7");

        // Serialize the XMPMetadata to XML
        XmpSerializer serializer = new XmpSerializer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // true wraps the XML in xpacket processing instructions.
        serializer.serialize(xmp, baos, true);
        byte[] metadataBytes = baos.toByteArray();

        // Create the metadata stream from the serialized bytes
        COSDocument cosDoc = doc.getDocument();
        COSStream stream = cosDoc.createCOSStream();

        OutputStream metaOut = stream.createOutputStream();
        metaOut.write(metadataBytes);
        metaOut.close();

        // Set stream properties after creation
        stream.removeItem(COSName.FILTER);
        stream.removeItem(COSName.DECODE_PARMS);
        stream.setItem(COSName.TYPE, COSName.METADATA);
        stream.setItem(COSName.SUBTYPE, COSName.getPDFName("XML"));

        PDMetadata metadata = new PDMetadata(stream);

        // Print the start of the serialized XMP
        System.out.println("XMP starts with: " + new String(metadataBytes, 0,
                Math.min(100, metadataBytes.length), StandardCharsets.UTF_8));

        // Print the stream length
        System.out.println("Metadata stream length: " + stream.getLength());

        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        // Captured before setMetadata replaces the catalog entry, so other holders of the old
        // stream can still be recognised in the loop below. getDictionaryObject resolves an
        // indirect entry.
        COSBase previousMetadata = catalog.getCOSObject().getDictionaryObject(COSName.METADATA);
        catalog.setMetadata(metadata);
        PDMetadata metaStream = catalog.getMetadata();
        COSStream catalogMetadataStream = metaStream.getCOSObject();
        cosDoc = doc.getDocument();

        for (COSObject cosObject : cosDoc.getObjects()) {
            COSBase base = cosObject.getObject();

            if (base instanceof COSDictionary) {
                COSDictionary cosDict = (COSDictionary) base;
                // Get the object under "Metadata"
                COSBase metaBase = cosDict.getItem(COSName.METADATA);

                // getItem does not resolve references, so only dictionaries holding a stream
                // directly are compared, and COSObject entries are left as they are. The == test
                // matches only the exact previous object.
                if (metaBase instanceof COSStream) {
                    COSStream cosStream = (COSStream) metaBase;
                    if (cosStream != catalogMetadataStream && cosStream == previousMetadata) {
                        // Point what shared the previous document metadata at the catalog's metadata stream
                        cosDict.setItem(COSName.METADATA, catalogMetadataStream);
                    }
                }
            }
        }

        // Language and MarkInfo are set to fixed values whatever the document contains.
        catalog.setLanguage("en-US"); // Add language metadata

        // Add MarkInfo with Marked set to false
        PDMarkInfo markInfo = new PDMarkInfo();
        markInfo.setMarked(false);
        catalog.setMarkInfo(markInfo);

        // Update Document Information from Metadata
        info.setTitle(dc.getTitle());
        // An empty creator list gives an empty author; once defaults are applied, the list holds
        // one entry.
        info.setAuthor(dc.getCreators().isEmpty() ? "" : dc.getCreators().get(0));
        info.setSubject(dc.getDescription());
        info.setKeywords(pdfSchema.getKeywords());
        info.setProducer(pdfSchema.getProducer());
        info.setCreationDate(now);
        info.setModificationDate(now);
    }

    /**
     * Sets default metadata values if they are missing.
     *
     * @param info PDDocumentInformation object to set defaults for.
     */
    private void setMetadataDefaults(PDDocumentInformation info) {
        // Set Title
        String title = info.getTitle();
        if (title == null || title.isEmpty()) {
            info.setTitle("Untitled Document");
        } else {
            info.setTitle(sanitizeMetadataField(title, 255));
        }

        // Set Author
        String author = info.getAuthor();
        if (author == null || author.isEmpty()) {
            info.setAuthor("Unknown Author");
        } else {
            info.setAuthor(sanitizeMetadataField(author, 255));
        }

        // Set Subject
        String subject = info.getSubject();
        if (subject == null || subject.isEmpty()) {
            info.setSubject("No Subject Provided");
        } else {
            info.setSubject(sanitizeMetadataField(subject, 255));
        }

        // Set Keywords
        String keywords = info.getKeywords();
        if (keywords == null || keywords.isEmpty()) {
            info.setKeywords("No Keywords");
        } else {
            info.setKeywords(sanitizeMetadataField(keywords, 255));
        }

        // Set Producer
        String producer = info.getProducer();
        if (producer == null || producer.isEmpty()) {
            info.setProducer("Unknown Producer");
        } else {
            info.setProducer(sanitizeMetadataField(producer, 255));
        }

        // Set Creation Date
        Calendar creationDate = info.getCreationDate() != null ? info.getCreationDate() : Calendar.getInstance();
        info.setCreationDate(creationDate);

        // Set Modification Date
        Calendar modificationDate = info.getModificationDate() != null ? info.getModificationDate()
                : Calendar.getInstance();
        info.setModificationDate(modificationDate);

        // Set Creator Tool
        String creatorTool = info.getCreator();
        if (creatorTool == null || creatorTool.isEmpty()) {
            info.setCreator("Unknown Creator Tool");
        } else {
            info.setCreator(sanitizeMetadataField(creatorTool, 255));
        }
    }

    /**
     * Sanitizes metadata fields by removing invalid XML characters and truncating.
     *
     * @param input The input string to sanitize.
     * @param maxLength The maximum allowed length.
     * @return The sanitized string.
     */
    private String sanitizeMetadataField(String input, int maxLength) {
        // Null and empty input both give "", never null.
        if (input == null || input.isEmpty()) {
            return "";
        }
        String sanitized = stripInvalidXMLCharacters(input);
        // Length counts UTF-16 chars: a 300-character title keeps its first 255.
        if (sanitized.length() > maxLength) {
            sanitized = sanitized.substring(0, maxLength);
        }
        return sanitized;
    }

    /**
     * Removes invalid XML characters from the input string.
     *
     * @param input The input string to process.
     * @return The cleaned string.
     */
    private static String stripInvalidXMLCharacters(String input) {
        // Keeps only the characters allowed by the XML 1.0 Char production: tab, LF, CR and the
        // three listed ranges.
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ) {
            // An unpaired surrogate comes back as its own value in 0xD800–0xDFFF, fails every
            // range and is dropped. A valid pair yields one code point and advances i by 2.
            int codePoint = input.codePointAt(i);
            if (codePoint == 0x9 ||
                    codePoint == 0xA ||
                    codePoint == 0xD ||
                    (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                    (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                    (codePoint >= 0x10000 && codePoint <= 0x10FFFF)) {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
