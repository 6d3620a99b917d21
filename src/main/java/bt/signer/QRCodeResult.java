/*
 * Mutable holder for a QR code result; isQrCodeFound stays false until set.
 */
package bt.signer;

import java.awt.Rectangle;

public class QRCodeResult {
	public boolean isQrCodeFound = false;
	public String qrText;
	public Rectangle qrCodeRect;
	public float angle;
	

}
