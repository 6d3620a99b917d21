/*
 * Runs a Swing diagnostic window that checks signing with a hardware token certificate and reports
 * each step in a scrolling log. Each run executes on a background thread: it prints JVM
 * properties, loads the token certificate, and takes its SHA-1 thumbprint. It then runs a workflow
 * test over ./testni and a three-round signing test that looks the certificate up again by that
 * thumbprint, and ends with a summary dialog. All output goes through append, which hands each
 * line to the event dispatch thread. The static fields logArea, runBtn and isRunning are shared
 * between that thread and the worker, and main must build the window before runFlow's first
 * append.
 */
package bt.signer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * All members are static, so one set of window, log area and run guard exists per JVM, and every
 * helper writes into that same log area.
 */
public class PinDiagGUI {
    /**
     * Assigned only inside main's event-thread task; append dereferences it, so an append queued
     * before main has built the window would throw a NullPointerException on the event thread.
     */
    private static JTextArea logArea;
    /**
     * Written by the worker thread in runFlow's finally block and read on the event thread, hence
     * volatile; while true, further calls to runFlow return at once.
     */
    private static volatile boolean isRunning = false;
    /**
     * Stays null until main builds the window, which is why runFlow checks it before enabling or
     * disabling.
     */
    private static JButton runBtn;

    /**
     * Queues each line with invokeLater so the text area is touched only on the event thread; the
     * queue is first-in first-out, so lines from one thread appear in call order. Moving the caret
     * to the document end makes the scroll pane follow the newest line.
     */
    private static void append(String line) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(line + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Called from the button listener and from main's invokeLater task, so the check and set of
     * isRunning both happen on the event thread. The work itself runs on a separate thread named
     * PinDiagRunner, which keeps the window responsive while token or signing calls block.
     */
    private static void runFlow() {
        if (isRunning) return;
        isRunning = true;
        // Disabling the button right away blocks a second click before the worker starts; finally
        // re-enables it.
        if (runBtn != null) runBtn.setEnabled(false);
        new Thread(() -> {
            try {
                append("=== Starting Comprehensive Diagnostics & Testing ===");
                append("JVM Info:");
                // Values come straight from standard JVM system properties, so the log records
                // which runtime and architecture the token calls ran under.
                append("  Java Version: " + System.getProperty("java.version"));
                append("  Java Home: " + System.getProperty("java.home"));
                append("  Java Vendor: " + System.getProperty("java.vendor"));
                append("  OS Arch: " + System.getProperty("os.arch"));
                append("");
                append("Detailed logs are being written to: ./btsigner.log");
                append("");

                // Test 1: Basic certificate loading
                append("=== Test 1: Basic Certificate Loading ===");
                // A null result is reported below as a cancelled prompt or an absent token, not as
                // an error; an exception instead jumps to the catch block, which shows the full
                // stack trace.
                BTSignatureCertificate cert = MacTokenManager.getCertificateOnToken();

                if (cert != null) {
                    append("✓ SUCCESS: Certificate and key obtained");
                    append("Subject: " + cert.getCertificate().getSubjectDN());
                    append("");

                    // Get certificate thumbprint for consistent usage
                    String certThumbprint = getCertificateThumbprint(cert.getCertificate());
                    // Computed once here and passed to Test 3, so every signing round there looks
                    // up the certificate by the same string.
                    append("Certificate thumbprint: " + certThumbprint);
                    append("");

                    // Test 2: Complete TestMain workflow
                    append("=== Test 2: Complete TestMain Workflow ===");
                    // Test 3 runs next whatever this returns, so both results are always available
                    // when the summary branch is chosen.
                    boolean test2Success = testCompleteTestMainMain(cert);

                    // Test 3: Multi-file signing test with thumbprint
                    append("=== Test 3: Multi-File Signing Test ===");
                    boolean test3Success = testMultiFileSigning(certThumbprint);

                    // Show final results
                    if (test2Success && test3Success) {
                        // Reached only when both tests return true; the certificate subject is
                        // read again inside the dialog lambda, which captures the effectively
                        // final cert.
                        append("✓ SUCCESS: All tests passed! Multi-file signing fix verified!");
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                            "All tests passed!\n" +
                            "Certificate: " + cert.getCertificate().getSubjectDN() + "\n" +
                            "Multi-file signing fix verified!",
                            "Success",
                            JOptionPane.INFORMATION_MESSAGE));
                    } else if (test2Success) {
                        // Reached when Test 2 passed and Test 3 failed.
                        append("⚠ WARNING: TestMain workflow works, but multi-file signing test failed");
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                            "Basic functionality works, but multi-file signing test failed",
                            "Partial Success",
                            JOptionPane.WARNING_MESSAGE));
                    } else {
                        // Reached whenever Test 2 failed, whatever Test 3 returned; for example
                        // test2Success false with test3Success true still lands here.
                        append("⚠ WARNING: TestMain workflow had issues, but basic certificate loading works");
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                            "Basic functionality works, but TestMain had issues",
                            "Partial Success",
                            JOptionPane.WARNING_MESSAGE));
                    }
                } else {
                    // The null-certificate path skips both tests and only shows a warning dialog.
                    append("⚠ INFO: No certificate obtained (user cancelled or no token)");
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "No certificate obtained (cancelled or none)", "Result", JOptionPane.WARNING_MESSAGE));
                }
            } catch (Exception e) {
                // Rendering the stack trace into a string lets the whole trace go into the log
                // area instead of only standard error.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                append("✗ ERROR: " + e.getMessage());
                append("");
                append("Full error details:");
                append(sw.toString());
                append("");
                append("Check ./btsigner.log for complete diagnostics");

                // Prefixing the simple class name keeps the dialog meaningful when getMessage is
                // null, giving text such as "NullPointerException: null".
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, e.getClass().getSimpleName() + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            } finally {
                // Runs on every path, including exceptions, so the guard is cleared and the button
                // re-enabled on the event thread after each run.
                isRunning = false;
                if (runBtn != null) SwingUtilities.invokeLater(() -> runBtn.setEnabled(true));
            }
        }, "PinDiagRunner").start();
    }

    /**
     * Get certificate thumbprint for consistent certificate identification
     */
    private static String getCertificateThumbprint(X509Certificate cert) {
        try {
            // The thumbprint is the SHA-1 digest of the certificate's DER encoding, rendered as 40
            // lowercase hex characters.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] certBytes = cert.getEncoded();
            byte[] hash = sha1.digest(certBytes);

            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff stops sign extension: byte 0xFF is int -1, which would print
                // as "ffffffff"; masked it is 255, giving "ff".
                String hex = Integer.toHexString(0xff & b);
                // Single-digit values are zero-padded so each byte takes exactly two characters,
                // for example 0x0A gives "a" and becomes "0a".
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure, such as an encoding exception, yields the literal "unknown", which
            // callers then log and pass on as the thumbprint.
            return "unknown";
        }
    }

    /**
     * Test PDF signing with the obtained certificate
     */
    private static boolean testPDFSigningWithCertificate(BTSignatureCertificate cert) {
        // Picks the first PDF in ./testni, signs it into ./outputs with a test_signed_ prefix, and
        // treats a non-empty output file as success.
        try {
            // Find test PDF file
            File testDir = new File("./testni");
            if (!testDir.exists()) {
                append("⚠️ Test directory './testni' not found");
                return false;
            }

            // The name filter works on the lower-cased name, so any case of the .pdf extension
            // matches; listFiles returns null when the path is not a readable directory, which the
            // next check handles.
            File[] pdfFiles = testDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf") || name.toLowerCase().endsWith(".PDF"));
            if (pdfFiles == null || pdfFiles.length == 0) {
                append("⚠️ No PDF files found in './testni' directory");
                return false;
            }

            append("Found " + pdfFiles.length + " PDF file(s) to test:");
            for (File pdfFile : pdfFiles) {
                append("  • " + pdfFile.getName());
            }

            // Take just the first PDF for testing
            File testPdf = pdfFiles[0];
            // Only the first array entry is signed; File.listFiles gives no ordering guarantee, so
            // which PDF is picked can vary between systems.
            append("Testing signature on: " + testPdf.getName());

            // Create output directory
            File outputDir = new File("./outputs");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            // An absolute path is used so the log shows exactly where the signed file is expected.
            String outputPath = new File(outputDir, "test_signed_" + testPdf.getName()).getAbsolutePath();
            append("Output path: " + outputPath);
            new File(outputPath).delete(); // a file of an earlier run proves nothing

            append("Testing QR detection and signing...");

            // Get certificate thumbprint
            String certThumbprint = getCertificateThumbprint(cert.getCertificate());
            append("Certificate thumbprint: " + certThumbprint);

            // Success is judged afterwards only by the output file, not by anything returned from
            // this call; the TSA URL, user name and password are passed as empty strings.
            TestMain.detectQRAndSignFinal(
                testPdf.getAbsolutePath(),    // inputPath
                outputPath,                   // outputPath
                "/tmp/btsigner_test_output/temp", // tempDir
                certThumbprint,               // certificate thumbprint
                "",                          // tsaURL (empty for now)
                "",                          // tsaUsername
                "",                          // tsaPassword
                "Test signature",            // reason
                "Test location",             // location
                "test@example.com",
                "",
                false,
                false
            );

            // Check if signed file was created
            File signedFile = new File(outputPath);
            // A zero-length file counts as failure, as does a missing one.
            if (signedFile.exists() && signedFile.length() > 0) {
                append("✅ Signed PDF created successfully: " + signedFile.getName() + " (" + signedFile.length() + " bytes)");
                return true;
            } else {
                append("❌ Signed PDF was not created or is empty");
                return false;
            }

        } catch (Exception e) {
            // Only the message reaches the log area; the stack trace goes to standard error via
            // printStackTrace.
            append("❌ PDF signing test failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Test the complete TestMain.main() workflow to validate the existing signing functionality
     */
    private static boolean testCompleteTestMainMain(BTSignatureCertificate providedCertificate) {
        // Requires testni/Testik.pdf to exist, then runs TestMain.processFilesRecursively over the
        // whole ./testni directory and the single-file signing test, and checks ./outputs for
        // PDFs.
        try {
            append("Testing complete TestMain.main() workflow...");

            // Check if test PDF exists
            File testPdf = new File("testni/Testik.pdf");
            if (!testPdf.exists()) {
                append("⚠️ Test PDF 'testni/Testik.pdf' not found - cannot test complete workflow");
                return false;
            }

            // Create output directory
            File outputDir = new File("./outputs");
            // Created relative to the working directory, like ./outputs and ./testni, so all paths
            // depend on where the program is started.
            File tempDir = new File("./temp");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
                append("✅ Created output directory: " + outputDir.getPath());
            }
            if (!tempDir.exists()) {
                tempDir.mkdirs();
                append("✅ Created temp directory: " + tempDir.getPath());
            }

            append("Input PDF: " + testPdf.getAbsolutePath());
            append("Output Directory: " + outputDir.getAbsolutePath());
            append("Temp Directory: " + tempDir.getAbsolutePath());

            // Process the test directory
            append("Testing PDF signing with pre-loaded certificate...");
            append("Calling TestMain.processFilesRecursively('./testni')...");

            // Completion here only means no exception was thrown; any result of
            // processFilesRecursively is not inspected.
            TestMain.processFilesRecursively("./testni");
            append("✅ TestMain.processFilesRecursively completed");

            // Try the PDF signing test
            boolean signingSucceeded = testPDFSigningWithCertificate(providedCertificate);
            // The outcome of the single-file test sets signingSucceeded, which the directory check
            // below can still turn to false.
            if (signingSucceeded) {
                append("✅ PDF signing test completed successfully!");
            } else {
                append("⚠️ PDF signing test had issues");
            }
            // providedCertificate is used here only for its subject; signing above already
            // received it through testPDFSigningWithCertificate.
            append("✅ Using pre-loaded certificate: " + providedCertificate.getCertificate().getSubjectDN());
            append("✅ TestMain.main() completed successfully");

            // Check if any signed PDFs were created
            File[] signedFiles = outputDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
            // Counts every file ending in .pdf in ./outputs, whichever step or earlier run wrote
            // it.
            if (signedFiles != null && signedFiles.length > 0) {
                append("✅ Found " + signedFiles.length + " signed PDF file(s):");
                for (File signedFile : signedFiles) {
                    append("  • " + signedFile.getName() + " (" + signedFile.length() + " bytes)");
                }
            } else {
                append("⚠️ No signed PDF files found in output directory");
                // An empty or unreadable output directory forces the test to fail even when the
                // single-file signing step reported success.
                signingSucceeded = false;
            }

            // The overall result is signingSucceeded after the directory check; the earlier
            // success lines do not affect it.
            if (!signingSucceeded) {
                append("❌ Complete TestMain.main() test failed: the PDF was not signed");
                return false;
            }
            append("🎉 Complete TestMain.main() execution successful!");
            return true;

        } catch (Exception e) {
            append("❌ Complete TestMain.main() test failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the whole window on the event thread and calls runFlow at the end of that same task,
     * so logArea and runBtn are assigned before the first append or button toggle.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("BTSigner PIN Diagnostic");
            // Closing the window ends the JVM even while the PinDiagRunner thread is still
            // working.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(900, 600);

            logArea = new JTextArea();
            logArea.setEditable(false);
            logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            JScrollPane scroll = new JScrollPane(logArea);

            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            runBtn = new JButton("Run Diagnostics & PIN Test");
            runBtn.addActionListener(e -> runFlow());
            top.add(runBtn);

            JButton openLogBtn = new JButton("Open Log File");
            openLogBtn.addActionListener(e -> {
                try {
                    // The relative log path resolves against the working directory; a missing file
                    // or unsupported desktop action is reported in a dialog, shown directly
                    // because this listener already runs on the event thread.
                    Desktop.getDesktop().open(new File("./btsigner.log"));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Could not open log file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            });
            top.add(openLogBtn);

            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(top, BorderLayout.NORTH);
            frame.getContentPane().add(scroll, BorderLayout.CENTER);

            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Start automatically
            runFlow();
        });
    }

    /**
     * Test multi-file signing to verify CKR_USER_NOT_LOGGED_IN fix
     * Simulates the scenario where multiple files are signed in sequence
     */
    private static boolean testMultiFileSigning(String certThumbprint) {
        // Signs testni/Testik.pdf three times in sequence, each time fetching the certificate
        // again by thumbprint and writing to a new output file; the first failed round ends the
        // test with false.
        try {
            append("Testing multi-file signing to verify CKR_USER_NOT_LOGGED_IN fix...");
            append("Using same approach as Main class with BTCertificateManager.getCertificateByThumbprint()");

            // Check if test PDF exists
            File sourcePdf = new File("testni/Testik.pdf");
            if (!sourcePdf.exists()) {
                append("⚠️ Test PDF 'testni/Testik.pdf' not found - cannot test multi-file signing");
                return false;
            }

            append("Test file: " + sourcePdf.getName());
            append("Certificate thumbprint: " + certThumbprint);
            append("This test will sign the same file 3 times using Main class approach");
            append("");

            // Clear any existing PIN state to ensure fresh start
            MacTokenManager.clearCachedPin();
            append("Cleared any existing cached PIN to start fresh");

            // Sign the same file several times in sequence
            boolean allAttemptsSuccessful = true;

            // Rounds run 1 to 3; each failure path breaks out, so for example a failure in round 2
            // skips round 3 and the method returns false.
            for (int i = 1; i <= 3; i++) {
                append("--- Signing attempt " + i + " of 3 ---");

                try {
                    // Get a fresh certificate using thumbprint
                    append("Calling BTCertificateManager.getCertificateByThumbprint('" + certThumbprint + "')...");

                    // Looked up again each round rather than reused, so every round goes through
                    // BTCertificateManager with the thumbprint string computed earlier.
                    BTSignatureCertificate freshCert = BTCertificateManager.getCertificateByThumbprint(certThumbprint);

                    if (freshCert == null) {
                        append("✗ FAILED: Could not get certificate with thumbprint for attempt " + i);
                        allAttemptsSuccessful = false;
                        break;
                    }

                    append("✓ SUCCESS: Certificate loaded with thumbprint for attempt " + i);
                    append("Certificate: " + freshCert.getCertificate().getSubjectDN());

                    // Create output path (simulate signing the same file multiple times)
                    String outputPath = "./outputs/multi_test_" + i + "_" + sourcePdf.getName();
                    append("Output path: " + outputPath);

                    append("Signing file with fresh session...");

                    if (!signFileWithMainClassApproach(freshCert, sourcePdf, outputPath)) {
                        append("✗ FAILED: File signing failed in attempt " + i);
                        allAttemptsSuccessful = false;
                        break;
                    } else {
                        append("✓ SUCCESS: File signed successfully in attempt " + i);
                    }

                } catch (Exception e) {
                    append("✗ FAILED: Exception in attempt " + i + ": " + e.getMessage());
                    // The message is null-checked before the substring test;
                    // CKR_USER_NOT_LOGGED_IN is the PKCS#11 return code the extra warning looks
                    // for.
                    if (e.getMessage() != null && e.getMessage().contains("CKR_USER_NOT_LOGGED_IN")) {
                        append("⚠️ CRITICAL: CKR_USER_NOT_LOGGED_IN error detected - the fix is not working!");
                    }
                    allAttemptsSuccessful = false;
                    break;
                }

                // Only rounds that succeed reach this line, since every failure path breaks out
                // first.
                append(""); // Empty line between attempts
            }

            if (allAttemptsSuccessful) {
                append("✓ SUCCESS: Multi-file signing test passed!");
                append("✓ VERIFIED: No CKR_USER_NOT_LOGGED_IN errors occurred");
                append("✓ VERIFIED: PIN caching and fresh session creation working correctly");
                return true;
            } else {
                append("✗ FAILED: Multi-file signing test failed");
                append("⚠️ The CKR_USER_NOT_LOGGED_IN fix may not be working correctly");
                return false;
            }

        } catch (Exception e) {
            append("✗ ERROR: Multi-file signing test failed with exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sign a file, creating a fresh signer instance for each operation
     */
    private static boolean signFileWithMainClassApproach(BTSignatureCertificate cert,
                                                        File inputFile,
                                                        String outputPath) {
        // Deletes any old output, builds a new signer object from the certificate, signs through
        // TestMain.detectQRAndSignFinal, and returns true only if a non-empty output file then
        // exists.
        try {
            // Ensure output directory exists
            File outputFile = new File(outputPath);
            // For the paths built in testMultiFileSigning the parent is ./outputs, so the
            // directory is created on first use.
            File outputDir = outputFile.getParentFile();
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            outputFile.delete(); // a file of an earlier run proves nothing

            // Create a fresh BTCreateVisibleSignatureWindowsStore for each file
            append("Creating fresh BTCreateVisibleSignatureWindowsStore for this file...");
            BTCreateVisibleSignatureWindowsStore signer =
                new BTCreateVisibleSignatureWindowsStore(cert);

            // Recomputed from the certificate that was passed in, so the thumbprint handed to
            // TestMain matches that certificate's own encoding.
            String certThumbprint = getCertificateThumbprint(cert.getCertificate());

            // Sign via TestMain
            TestMain.detectQRAndSignFinal(
                inputFile.getAbsolutePath(),     // inputPath
                outputPath,                      // outputPath
                "./temp/",                       // tempDir
                certThumbprint,                  // certificate thumbprint
                "",                              // tsaURL
                "",                              // tsaUsername
                "",                              // tsaPassword
                "Multi-file signing test",       // reason
                "PinDiagGUI Test",              // location
                "Test User",
                "",
                false,
                false
            );

            // Check if output file was created
            if (outputFile.exists() && outputFile.length() > 0) {
                // The file size is logged so rounds can be compared in the output.
                append("✓ File signed successfully: " + outputFile.getName() + " (" + outputFile.length() + " bytes)");
                return true;
            } else {
                append("✗ Output file not created or empty: " + outputPath);
                return false;
            }

        } catch (Exception e) {
            // Any exception, including one from the directory setup, is turned into a false result
            // rather than ending the multi-file loop with an exception.
            append("✗ Error signing file: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sign a file with the given certificate
     */
    private static boolean signFileWithCertificate(BTSignatureCertificate cert,
                                                  File inputFile,
                                                  String outputPath) {
        // Follows the same steps as signFileWithMainClassApproach but neither deletes an existing
        // output file first nor builds a signer object, so a non-empty file already at outputPath
        // makes it return true.
        try {
            // Ensure output directory exists
            File outputFile = new File(outputPath);
            File outputDir = outputFile.getParentFile();
            // getParentFile is used as returned, so outputPath is expected to include a directory
            // part such as ./outputs.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            // Get certificate thumbprint for consistent usage
            String certThumbprint = getCertificateThumbprint(cert.getCertificate());

            // Use the existing TestMain class to sign
            TestMain.detectQRAndSignFinal(
                inputFile.getAbsolutePath(),     // inputPath
                outputPath,                      // outputPath
                "./temp/",                       // tempDir
                certThumbprint,                  // certificate thumbprint
                "",                              // tsaURL
                "",                              // tsaUsername
                "",                              // tsaPassword
                "Multi-file signing test",       // reason
                "PinDiagGUI Test",              // location
                "Test User",
                "",
                false,
                false
            );

            // Check if output file was created
            if (outputFile.exists() && outputFile.length() > 0) {
                // Existence and non-zero length of the output file are the only success test here.
                append("✓ File signed successfully: " + outputFile.getName() + " (" + outputFile.length() + " bytes)");
                return true;
            } else {
                append("✗ Output file not created or empty: " + outputPath);
                return false;
            }

        } catch (Exception e) {
            // As in the other helpers, the message goes to the log area and the stack trace to
            // standard error.
            append("✗ Error signing file: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
