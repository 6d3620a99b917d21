/*
 * Mutable holder of public fields that gathers the inputs for signing one PDF: file paths,
 * certificate, page placement, signer details, timestamp-server credentials, image and angle.
 */
package bt.signer;

import java.awt.geom.Rectangle2D;

public class BTSignPdfParameters {

	public String sourceFilePath;
	public String destinationFilePath;

	public BTSignatureCertificate signatureCertificate;

	public boolean includeSignature;

	public int page;
	public Rectangle2D.Float rect;

	public String reason;
	public String location;
	public String contact;

	public String tsaUrl;
	public String tsaUsername;
	public String tsaPassword;

	public String imagePath;
	
	public float angle;
}
