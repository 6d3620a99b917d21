package bt.signer;

import java.io.IOException;
import java.security.Security;

import org.apache.pdfbox.examples.signature.validation.AddValidationInformation;
import org.apache.pdfbox.pdmodel.encryption.SecurityProvider;

/**
 * Adds long-term validation data to the last signature of a PDF: a DSS with the
 * certificates, OCSP responses and CRLs of the signer's and the TSA's chains,
 * saved incrementally ({@link #validateSignature(java.io.File, java.io.File)}).
 */
public class BTAddValidationInformationLT extends AddValidationInformation {

    public BTAddValidationInformationLT() throws IOException {
        // the certificate checks of the validation ask for BouncyCastle by name
        Security.addProvider(SecurityProvider.getProvider());
    }
}
