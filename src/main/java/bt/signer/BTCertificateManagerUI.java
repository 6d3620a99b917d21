package bt.signer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.Rdn;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * A GUI-based certificate manager that:
 * 1) Loads certificates from the Windows "MY" store.
 * 2) Displays them in a list with alias-like CN name, issuer info, and expiry date.
 * 3) Allows the user to select one certificate by clicking its panel.
 * 4) Returns a BTSignatureCertificate containing the X509Certificate, PrivateKey and chain.
 */
public class BTCertificateManagerUI {

	private static final int SELECT_BUTTON_FONT_SIZE = 14;

	private static final int VALIDITY_FONT_SIZE = 16;

	private static final int ISSUER_FONT_SIZE = 16;

	private static final int PADDING = 16;

	private static final int ROW_PADDING = 5;

	private static final int WIDTH = 800;

	private static final int HEIGHT = 600;

	private static final int NAME_FONT_SIZE = 16;

	/**
	 * Static and shared by every call; the current call resets it, so only one picker window may
	 * be open at a time.
	 */
	private static JPanel selectedPanel = null;

	/**
	 * Read once at class load, so a later change of the default locale does not switch the texts.
	 */
	private static String systemLanguage = Locale.getDefault().getLanguage();

	// Define translations for different languages
	private static String getLocalizedString(String key) {
		// Any language other than Czech or German, including an empty code, falls back to English.
		switch (systemLanguage) {
		case "cs":
			return getCzechString(key);
		case "de":
			return getGermanString(key);
		default:
			return getEnglishString(key);
		}
	}

	// Czech translations
	private static String getCzechString(String key) {
		switch (key) {
		case "issuer":
			return "Vydavatel CN: ";
		case "validTo":
			return "Platné do: ";
		case "selectCertificate":
			return "Vybrat certifikát";
		case "selectCertificateQuestion":
			return "Vyberte certifikát";
		case "cancel":
			return "Zrušit";
		case "error":
			return "Chyba při získávání certifikátu: ";
		case "noCertChain":
			return "Řetězec certifikátů nebyl nalezen pro alias: ";
		case "noCertSelected":
			return "Vyberte prosím certifikát.";
		default:
			return key; // Fallback to key if no match found
		}
	}

	// German translations
	private static String getGermanString(String key) {
		switch (key) {
		case "issuer":
			return "Aussteller CN: ";
		case "validTo":
			return "Gültig bis: ";
		case "selectCertificate":
			return "Zertifikat auswählen";
		case "selectCertificateQuestion":
			return "Zertifikat auswählen";
		case "cancel":
			return "Abbrechen";
		case "error":
			return "Fehler beim Abrufen des Zertifikats: ";
		case "noCertChain":
			return "Zertifikatskette nicht gefunden für Alias: ";
		case "noCertSelected":
			return "Bitte wählen Sie ein Zertifikat aus.";
		default:
			return key; // Fallback to key if no match found
		}
	}

	// English translations
	private static String getEnglishString(String key) {
		switch (key) {
		case "issuer":
			return "Issuer CN: ";
		case "validTo":
			return "Valid to: ";
		case "selectCertificate":
			return "Select Certificate";
		case "selectCertificateQuestion":
			return "Select Certificate";
		case "cancel":
			return "Cancel";
		case "error":
			return "Error retrieving certificate: ";
		case "noCertChain":
			return "Certificate chain not found for alias: ";
		case "noCertSelected":
			return "Please select a certificate.";
		default:
			return key; // Fallback to key if no match found
		}
	}

	/**
	 * Blocks the calling thread until the window is closed. It returns null on Cancel or on
	 * closing the window. It must not run on the Swing event thread, because the sleep loop would
	 * then stop the events that close the window.
	 */
	public static BTSignatureCertificate selectCertificateFromUI() throws Exception {
		selectedPanel = null; // a panel of an earlier window is no selection in this one
		// Load the Windows certificate store
		KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
		// The Windows store takes no stream and no password; entries come from the current user's
		// "MY" store.
		windowsKeyStore.load(null, null);

		// Create the JFrame
		JFrame frame = new JFrame(getLocalizedString("selectCertificateQuestion"));
		// Dispose is what makes isDisplayable() false and ends the wait loop; hiding the window
		// instead would leave the caller blocked.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(WIDTH, HEIGHT);
		frame.setLayout(new BorderLayout());

		// Certificate List
		Enumeration<String> aliases = windowsKeyStore.aliases();
		List<CertInfo> certInfoList = new ArrayList<>();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate cert = windowsKeyStore.getCertificate(alias);
			// Entries that are not X.509 certificates are skipped. If nothing is left, the window
			// has no rows and Select only shows the "please select" message.
			if (cert instanceof X509Certificate x509Cert) {
				certInfoList.add(new CertInfo(alias, x509Cert));
			}
		}

		// Sort the list
		certInfoList.sort(Comparator
				.comparing(CertInfo::isForDigitalSignature).reversed()
				.thenComparing(CertInfo::isValid, Comparator.reverseOrder())
				.thenComparing(CertInfo::getExpirationDate));

		// Create the certificate panel
		JPanel certPanel = new JPanel();
		certPanel.setLayout(new BoxLayout(certPanel, BoxLayout.Y_AXIS));

		// Create panels for each certificate
		for (CertInfo certInfo : certInfoList) {
			// Panels are added in list order and certPanel holds nothing else, so a panel's index
			// in certPanel equals its index in certInfoList; the Select handler relies on this.
			final JPanel singleCertPanel = new JPanel();  // final variable here
			singleCertPanel.setLayout(new BorderLayout());
			singleCertPanel.setBorder(new EmptyBorder(PADDING, PADDING, PADDING, PADDING));
			singleCertPanel.setBackground(Color.WHITE);

			// Create a single-page icon
			JLabel certIcon = new JLabel(new ImageIcon("certificate-icon.png")); // Replace with your icon file
			certIcon.setBorder(new EmptyBorder(0, 0, 0, ROW_PADDING));
			singleCertPanel.add(certIcon, BorderLayout.WEST);

			// Text Panel for certificate details
			JPanel certDetails = new JPanel();
			certDetails.setLayout(new BoxLayout(certDetails, BoxLayout.Y_AXIS));

			// Friendly Name (ensure Unicode support)
			String friendlyName = certInfo.getFriendlyName();
			JLabel nameLabel = new JLabel(friendlyName);
			nameLabel.setFont(new Font("Arial Unicode MS", Font.BOLD, NAME_FONT_SIZE));

			// Issuer Label
			String issuerText = getLocalizedString("issuer") + certInfo.getCertificate().getIssuerX500Principal().getName();
			JLabel issuerLabel = new JLabel(issuerText);
			issuerLabel.setFont(new Font("Arial Unicode MS", Font.PLAIN, ISSUER_FONT_SIZE));

			// Validity Label
			Date notBefore = certInfo.getCertificate().getNotBefore();
			Date notAfter = certInfo.getCertificate().getNotAfter();

			// The date pattern is fixed whatever the language, and only the end of validity is
			// shown.
			DateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
			String validityText = getLocalizedString("validTo") + " " + dateFormatter.format(notAfter);
			JLabel validityLabel = new JLabel(validityText);
			validityLabel.setFont(new Font("Arial", Font.PLAIN, VALIDITY_FONT_SIZE));

			// Add some additional spacing between rows
			nameLabel.setBorder(BorderFactory.createEmptyBorder(ROW_PADDING, 0, ROW_PADDING, 0));
			issuerLabel.setBorder(BorderFactory.createEmptyBorder(ROW_PADDING, 0, ROW_PADDING, 0));
			validityLabel.setBorder(BorderFactory.createEmptyBorder(ROW_PADDING, 0, ROW_PADDING, 0));

			certDetails.add(nameLabel);
			certDetails.add(issuerLabel);
			certDetails.add(validityLabel);

			// Add the text panel to the column
			singleCertPanel.add(certDetails, BorderLayout.CENTER);

			// Highlight selected certificate
			singleCertPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Deselect previously selected panel
					if (selectedPanel != null) {
						selectedPanel.setBackground(Color.WHITE);
					}

					// Select this panel
					selectedPanel = singleCertPanel;
					selectedPanel.setBackground(new Color(173, 216, 230)); // Light blue color
				}
			});

			certPanel.add(singleCertPanel);
		}

		// ScrollPane for the certificate list
		JScrollPane scrollPane = new JScrollPane(certPanel);
		frame.add(scrollPane, BorderLayout.CENTER);

		// Buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		JButton selectButton = new JButton(getLocalizedString("selectCertificate"));
		selectButton.setFont(new Font("Arial", Font.BOLD, SELECT_BUTTON_FONT_SIZE));  // Increase button font size
		buttonPanel.add(selectButton);

		JButton cancelButton = new JButton(getLocalizedString("cancel"));
		cancelButton.setFont(new Font("Arial", Font.BOLD, SELECT_BUTTON_FONT_SIZE));  // Increase button font size
		buttonPanel.add(cancelButton);

		frame.add(buttonPanel, BorderLayout.SOUTH);

		// Ensure both X509Certificate and PrivateKey are returned
		final BTSignatureCertificate[] selectedCertHolder = new BTSignatureCertificate[1]; // Use array to allow modification inside lambda

		selectButton.addActionListener(e -> {
			if (selectedPanel != null) {
				// Get the index of the selected panel
				int selectedIndex = certPanel.getComponentZOrder(selectedPanel);
				CertInfo selectedCertInfo = certInfoList.get(selectedIndex);
				try {
					// Retrieve X509Certificate
					X509Certificate selectedX509Cert = selectedCertInfo.getCertificate();

					// Load the private key from the Windows KeyStore
					PrivateKey privateKey = (PrivateKey) windowsKeyStore.getKey(selectedCertInfo.getAlias(), null);

					// Retrieve the certificate chain if available
					Certificate[] certChain = windowsKeyStore.getCertificateChain(selectedCertInfo.getAlias());
					// A missing or empty chain keeps the window open and shows a message; nothing
					// is returned for that alias.
					if (certChain != null && certChain.length > 0) {
						// Convert the certificate chain to X509Certificate[]
						X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
						for (int i = 0; i < certChain.length; i++) {
							// A non-X.509 chain element throws ClassCastException, which is caught
							// below and shown as an error.
							x509CertChain[i] = (X509Certificate) certChain[i];
						}

						// Create the BTSignatureCertificate object
						selectedCertHolder[0] = new BTSignatureCertificate(
								selectedX509Cert, privateKey, x509CertChain);

						// Disposing ends the polling loop, which then returns the holder's value.
						frame.dispose(); // Close the UI after the selection
					} else {
						JOptionPane.showMessageDialog(frame, getLocalizedString("noCertChain") + selectedCertInfo.getAlias());
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(frame, getLocalizedString("error") + ex.getMessage());
				}
			} else {
				JOptionPane.showMessageDialog(frame, getLocalizedString("noCertSelected"));
			}
		});

		cancelButton.addActionListener(e -> {
			// Closing the window by its frame button also leaves the holder null.
			selectedCertHolder[0] = null; // Cancel the selection
			frame.dispose();
		});

		// Show the UI
		frame.setVisible(true);

		// Block until frame is closed and a certificate is selected/canceled
		while (frame.isDisplayable()) {
			// Polling on the caller's thread; the result is only read after the frame is gone.
			Thread.sleep(100);  // Wait for UI interaction
		}

		return selectedCertHolder[0]; // Return the selected certificate data
	}

	/**
	 * Labels are English only and dates use Date.toString().
	 */
	public static void showCertDetails(X509Certificate certificate) {
		String details = "Subject: " + certificate.getSubjectX500Principal().getName() +
						 "\nIssuer: " + certificate.getIssuerX500Principal().getName() +
						 "\nValid From: " + certificate.getNotBefore() +
						 "\nValid To: " + certificate.getNotAfter();
		JOptionPane.showMessageDialog(null, details, "Certificate Details", JOptionPane.INFORMATION_MESSAGE);
	}

	// Holder class to store certificate info
	static class CertInfo {

		private final String alias;
		private final X509Certificate certificate;

		public CertInfo(String alias, X509Certificate certificate) {
			this.alias = alias;
			this.certificate = certificate;
		}

		public String getAlias() {
			return alias;
		}

		public Date getExpirationDate() {
			return certificate.getNotAfter();
		}

		public X509Certificate getCertificate() {
			return certificate;
		}

		public boolean isValid() {
			Date now = new Date();
			// Strict comparison, so a certificate is not counted valid at the exact instant of its
			// start or end.
			return certificate.getNotBefore().before(now) && certificate.getNotAfter().after(now);
		}

		public String getFriendlyName() {
			String subject = certificate.getSubjectX500Principal().getName();
			// Split the subject into its parts to find the CN
			String[] parts = subject.split("(?<!\\\\),");
			for (String part : parts) {
				// The first CN in RFC 2253 order is used.
				if (part.startsWith("CN=")) {
					return Rdn.unescapeValue(part.substring(3)).toString(); // Get the value after "CN="
				}
			}
			return alias; // If no CN, use alias as fallback
		}

		public boolean isForDigitalSignature() {
			boolean[] keyUsage = certificate.getKeyUsage();
			// Bit 0 of key usage is digitalSignature; a certificate with no key usage extension
			// counts as not for signing.
			return keyUsage != null && keyUsage.length > 0 && keyUsage[0];
		}
	}

	public static void main(String[] args) {
		try {
			BTSignatureCertificate selectedCertificate = selectCertificateFromUI();
			if (selectedCertificate != null) {
				Debug.println("Selected Certificate: " + selectedCertificate.getCertificate().getSubjectDN());
			} else {
				Debug.println("No certificate selected.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
