/*
 * Timestamps a signature by patching bytes in place. embedTimeStamp reads the file as raw bytes
 * and through PDFBox, and takes the byte range and CMS of the last relevant signature. It then has
 * requestTimeStampToken obtain a token over the signer's signature value, adds the token as an
 * unsigned attribute, and writes the re-encoded CMS as hex into the old /Contents gap. Bytes
 * outside the gap are copied unchanged, so the byte range and the existing signature value still
 * match.
 */
package bt.signer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Adds an RFC 3161 timestamp of a time-stamp authority to the last signature of a
 * PDF, as the unsigned attribute signatureTimeStampToken, written into the
 * signature's existing /Contents placeholder.
 */
public class BTEmbedTimeStamp {

    /**
     * Supplies the request nonce; response.validate then checks that the TSA echoed it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String tsaUrl;
    private final String tsaUser;
    /**
     * With a null or empty tsaUser no Authorization header is sent, and a null password is sent as
     * empty.
     */
    private final String tsaPassword;

    public BTEmbedTimeStamp(String tsaUrl, String tsaUser, String tsaPassword) {
        this.tsaUrl = tsaUrl;
        this.tsaUser = tsaUser;
        this.tsaPassword = tsaPassword;
    }

    public void embedTimeStamp(File inFile, File outFile) throws IOException {
        byte[] documentBytes = Files.readAllBytes(inFile.toPath());
        int[] byteRange;
        CMSSignedData signedData;
        try (PDDocument doc = PDDocument.load(inFile)) {
            PDSignature signature = SigUtils.getLastRelevantSignature(doc);
            if (signature == null) {
                throw new IOException("No signature to timestamp in " + inFile);
            }
            byteRange = signature.getByteRange();
            // getContents uses the byte range to cut the /Contents bytes out of the whole file.
            signedData = new CMSSignedData(signature.getContents(documentBytes));
        } catch (CMSException e) {
            throw new IOException("Cannot read the signature: " + e.getMessage(), e);
        }

        // Only the first signer is timestamped; a CMS from BTCreateVisibleSignatureWindowsStore
        // holds exactly one.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // A signature timestamp covers the signature value rather than the document, binding the
        // time to this signature.
        TimeStampToken token = requestTimeStampToken(signer.getSignature());
        // Unsigned attributes that are already there are kept and extended.
        AttributeTable unsigned = signer.getUnsignedAttributes() != null
                ? signer.getUnsignedAttributes() : new AttributeTable(new ASN1EncodableVector());
        unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                ASN1Primitive.fromByteArray(token.getEncoded()));
        signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned);
        // Hex.getBytes gives two ASCII hex digits per byte, the form in which /Contents stores the
        // CMS.
        byte[] newContents = Hex.getBytes(CMSSignedData.replaceSigners(signedData,
                new SignerInformationStore(signer)).getEncoded());

        // the hex string between '<' and '>' of /Contents
        int room = byteRange[2] - byteRange[1] - 2;
        if (newContents.length > room) {
            throw new IOException("The timestamped signature (" + newContents.length
                    + " hex digits) does not fit the signature placeholder (" + room + ")");
        }
        try (OutputStream out = new FileOutputStream(outFile)) {
            // Copies everything up to and including '<'.
            out.write(documentBytes, 0, byteRange[1] + 1);
            out.write(newContents);
            // Zero padding keeps the file length and every offset in /ByteRange unchanged.
            for (int i = newContents.length; i < room; i++) {
                out.write('0');
            }
            // Resumes at '>' (byteRange[2] − 1) and copies through to the end of the file.
            out.write(documentBytes, byteRange[2] - 1, documentBytes.length - byteRange[2] + 1);
        }
        Debug.println("Timestamp embedded, time: " + token.getTimeStampInfo().getGenTime());
    }

    private TimeStampToken requestTimeStampToken(byte[] data) throws IOException {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to put its certificate into the token, so it travels with the signature for
        // later validation.
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, hash,
                BigInteger.valueOf(RANDOM.nextLong()));

        Debug.println("Requesting timestamp from: " + tsaUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        if (tsaUser != null && !tsaUser.isEmpty()) {
            String credentials = tsaUser + ":" + (tsaPassword != null ? tsaPassword : "");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        // Any status other than 200 aborts before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("TSA " + tsaUrl + " refused the request: HTTP " + connection.getResponseCode());
        }
        byte[] responseBytes;
        try (InputStream in = connection.getInputStream()) {
            responseBytes = IOUtils.toByteArray(in);
        }
        try {
            TimeStampResponse response = new TimeStampResponse(responseBytes);
            // Throws TSPException when the response does not match the request (hash, nonce,
            // certificate request). A refused request passes with no token, which the check below
            // catches.
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new IOException("TSA " + tsaUrl + " sent no timestamp token: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (TSPException e) {
            throw new IOException("Invalid TSA response: " + e.getMessage(), e);
        }
    }
}
