/*
 * Signs a PDF in one pass. signPDF loads the file, fills a PDSignature from the held
 * BTSignatureCertificate and, for a visible signature, builds a one-page template that carries the
 * appearance. It then hands this object to PDFBox as the SignatureInterface. PDFBox calls sign
 * with the bytes covered by the byte range, and the CMS that sign returns goes into the reserved
 * /Contents. Afterwards the new field is found by the identity of its signature dictionary and
 * renamed, and the document is saved incrementally. setImageFile has to be called before signPDF
 * for the image to appear.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs a PDF with a certificate of the operating system's store (or a token):
 * a detached CMS signature (adbe.pkcs7.detached, SHA-256), visible at a given
 * place of a page or invisible, saved incrementally.
 */
public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface {

    // room for the CMS with its chain and the timestamp token added later by BTEmbedTimeStamp
    private static final int SIGNATURE_SIZE = SignatureOptions.DEFAULT_SIGNATURE_SIZE * 3;

    /**
     * The font embedded into the appearance for the name and the date; it is read from the
     * classpath, not from the file system.
     */
    private static final String APPEARANCE_FONT = "/fonts/Arimo-Regular.ttf";

    /**
     * Supplies the certificate for the signature's /Name in signPDF, and the key and chain for the
     * CMS in sign.
     */
    private final BTSignatureCertificate signatureCertificate;

    /**
     * Optional; while null the appearance holds only text, starting 2 pt from the left edge.
     */
    private File imageFile;

    public BTCreateVisibleSignatureWindowsStore(BTSignatureCertificate signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * True when PDFBox finds at least one signature dictionary in the document; the document is
     * closed again before returning.
     */
    public static boolean isFileAlreadySigned(File file) throws IOException {
        try (PDDocument doc = PDDocument.load(file)) {
            return !doc.getSignatureDictionaries().isEmpty();
        }
    }

    /**
     * pageIndex is 0-based (the log adds 1) and rect is in the user space of that page. outFile is
     * truncated on opening, before saveIncremental copies the original bytes, so it has to be a
     * different file from inFile.
     */
    public void signPDF(File inFile, File outFile, int pageIndex, Rectangle2D rect, String fieldName,
            boolean includeSignature, String reason, String location, String contact) throws IOException {
        try (PDDocument doc = PDDocument.load(inFile);
                FileOutputStream output = new FileOutputStream(outFile);
                SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            X509Certificate certificate = signatureCertificate.getCertificate();
            // The friendly name from BTCertificateManagerUI.CertInfo becomes /Name, and the same
            // string is later drawn in the appearance.
            signature.setName(new BTCertificateManagerUI.CertInfo(
                    certificate.getSubjectX500Principal().getName(), certificate).getFriendlyName());
            signature.setReason(reason);
            signature.setLocation(location);
            signature.setContactInfo(contact);
            // The template formats this date into its text, so it must be set before
            // createVisualSignatureTemplate runs.
            signature.setSignDate(Calendar.getInstance());

            // BTEmbedTimeStamp later writes the grown, timestamped CMS into this same placeholder,
            // so its size bounds what can be added.
            options.setPreferredSignatureSize(SIGNATURE_SIZE);
            // The signature is visible only when all three conditions hold; otherwise it gets no
            // appearance and no page option.
            if (includeSignature && rect != null && !rect.isEmpty()) {
                Debug.println("Visible signature on page " + (pageIndex + 1) + " at " + rect);
                PDRectangle widgetRect = new PDRectangle((float) rect.getX(), (float) rect.getY(),
                        (float) rect.getWidth(), (float) rect.getHeight());
                // The template page reuses the target page's media box, so the widget keeps the
                // same coordinates there.
                options.setVisualSignature(createVisualSignatureTemplate(doc.getPage(pageIndex), widgetRect, signature));
                options.setPage(pageIndex);
            } else {
                Debug.println("Invisible signature");
            }
            // Only registers the signature and this signer; the signing itself happens inside
            // saveIncremental, when PDFBox calls sign.
            doc.addSignature(signature, this, options);

            // name the new field and keep its widget printable (PDF/A)
            PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
            // Fields are matched by COS object identity, so older signature fields keep their
            // names and only the new one is changed.
            for (PDField field : acroForm.getFieldTree()) {
                if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null
                        && ((PDSignatureField) field).getSignature().getCOSObject() == signature.getCOSObject()) {
                    field.setPartialName(fieldName);
                    // Only the first widget gets the print flag.
                    field.getWidgets().get(0).setPrinted(true);
                }
            }
            doc.saveIncremental(output);
        }
        Debug.println("Signed PDF written to: " + outFile.getAbsolutePath());
    }

    /**
     * Creates the CMS signature over the content of the byte range.
     */
    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            X509Certificate certificate = signatureCertificate.getCertificate();
            String keyAlgorithm = signatureCertificate.getPrivateKey().getAlgorithm();
            // Builds the JCA name from the key type: an RSA key gives "SHA256withRSA" and an "EC"
            // key gives "SHA256withECDSA"; any other algorithm name is passed through as it is.
            String signatureAlgorithm = "SHA256with" + ("EC".equalsIgnoreCase(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(signatureCertificate.getPrivateKey());

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
            // Without a chain only the signing certificate is embedded in the CMS.
            X509Certificate[] chain = signatureCertificate.getCertificateChain();
            generator.addCertificates(new JcaCertStore(chain != null && chain.length > 0
                    ? Arrays.asList(chain) : Arrays.asList(certificate)));
            // false makes the CMS detached: the content is hashed into the signer info but not
            // embedded, as adbe.pkcs7.detached requires. The whole byte-range content is read into
            // memory.
            return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
        } catch (Exception e) {
            // Provider and key errors of any kind leave this method as IOException.
            throw new IOException("Signing failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a one-page document holding the signature field with its appearance:
     * the image (when set), the signer's name and the date.
     */
    private InputStream createVisualSignatureTemplate(PDPage srcPage, PDRectangle rect, PDSignature signature) throws IOException {
        // The template document is closed at the end; its bytes live on in the returned stream.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(srcPage.getMediaBox());
            doc.addPage(page);
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            // Sets SigFlags for signatures present and append-only, which tells readers that the
            // file is to be saved incrementally.
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroForm.getFields().add(signatureField);
            widget.setRectangle(rect);
            page.getAnnotations().add(widget);

            PDFormXObject form = new PDFormXObject(new PDStream(doc));
            form.setResources(new PDResources());
            form.setFormType(1);
            // The BBox starts at the origin with the widget's size, so every drawing coordinate
            // below is relative to the widget's lower-left corner.
            form.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);

            float width = rect.getWidth();
            float height = rect.getHeight();
            try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {
                float textX = 2;
                if (imageFile != null) {
                    PDImageXObject image = PDImageXObject.createFromFileByExtension(imageFile, doc);
                    // The image fits into half the width and the full height while keeping its
                    // aspect ratio. For a 200×100 widget and a 400×400 image, scale = min(100/400,
                    // 100/400) = 0.25: it is drawn 100×100 at y 0, and the text then starts at x
                    // 2+100 = 102.
                    float scale = Math.min(width / 2 / image.getWidth(), height / image.getHeight());
                    cs.drawImage(image, 0, (height - image.getHeight() * scale) / 2,
                            image.getWidth() * scale, image.getHeight() * scale);
                    textX += image.getWidth() * scale;
                }
                PDFont font;
                try (InputStream fontStream = getClass().getResourceAsStream(APPEARANCE_FONT)) {
                    font = PDType0Font.load(doc, fontStream);
                }
                String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(signature.getSignDate().getTime());
                // as large as fits beside the image, at most 10 pt
                float textWidth = Math.max(font.getStringWidth(signature.getName()), font.getStringWidth(date)) / 1000;
                // Example: a 200×60 widget, text at x 102 and textWidth 5 give min(10, min(15,
                // 96/5 = 19.2)) = 10 pt.
                float fontSize = Math.min(10, Math.min(height / 4, (width - textX - 2) / textWidth));
                cs.beginText();
                cs.setFont(font, fontSize);
                cs.setNonStrokingColor(0f);
                cs.setLeading(fontSize * 1.3f);
                // The first baseline sits 0.3×size above the middle and the date follows one
                // leading (1.3×size) lower, so the two lines straddle the centre.
                cs.newLineAtOffset(textX, height / 2 + fontSize * 0.3f);
                cs.showText(signature.getName());
                cs.newLine();
                cs.showText(date);
                cs.endText();
            }

            // The serialized template is what SignatureOptions reads; PDFBox takes the field and
            // the appearance from it into the signed document.
            ByteArrayOutputStream template = new ByteArrayOutputStream();
            doc.save(template);
            return new ByteArrayInputStream(template.toByteArray());
        }
    }
}
