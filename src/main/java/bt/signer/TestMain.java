/*
 * Drives Main's JSON-configured tasks programmatically: each call builds a config object and
 * passes it to Main.runFromConfig. One entry point runs QR detection over every PDF under a
 * folder. The other entry point runs detection on one file, then feeds the first stamp found into
 * a signing config so the signature lands at the stamp's position. qrDetectConfig builds the
 * shared single-document detection config for both.
 */
package bt.signer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the tasks of Main from code, as the host application would: QR detection
 * over a folder, and detection followed by signing at the stamp's place.
 */
public class TestMain {

    private TestMain() {
    }

    /**
     * Walks the whole tree under dir, not only its top level, and logs each detection result.
     * Timestamp embedding and file deletion are always off here.
     */
    public static void processFilesRecursively(String dir) throws Exception {
        List<Path> pdfs;
        // Files.walk keeps directory handles open until its stream is closed, so the paths are
        // collected inside try-with-resources before any processing starts.
        try (Stream<Path> files = Files.walk(Paths.get(dir))) {
            // The extension match ignores case, so "A.PDF" counts. Sorting makes the processing
            // order the same on every run.
            pdfs = files.filter(p -> p.toString().toLowerCase().endsWith(".pdf")).sorted().collect(Collectors.toList());
        }
        for (Path pdf : pdfs) {
            JSONArray result = new Main().runFromConfig(qrDetectConfig(pdf.toString(), "./temp"), false, false);
            Debug.println("QR detection of " + pdf + ": " + result);
        }
    }

    /**
     * Both tasks use the same Main instance and the same toEmbeddTimeStamp/toDeleteFiles flags.
     */
    public static void detectQRAndSignFinal(String input, String output, String tempDir, String thumbprint,
            String tsaUrl, String tsaUser, String tsaPass, String reason, String location, String contact,
            String imagePath, boolean toEmbeddTimeStamp, boolean toDeleteFiles) throws Exception {
        Main main = new Main();
        JSONArray found = main.runFromConfig(qrDetectConfig(input, tempDir), toEmbeddTimeStamp, toDeleteFiles);

        JSONObject doc = new JSONObject();
        doc.put("input", input);
        doc.put("output", output);
        // Only the first detected stamp is used. If detection finds nothing (null or empty), the
        // signing document carries just input and output, with no page, rect or imageId.
        if (found != null && !found.isEmpty()) {
            JSONObject stamp = found.getJSONObject(0);
            // Detection reports capitalised keys (Page, QRCodeRectangle with X/Y/Width/Height,
            // Identificator). They are copied one by one into the lowercase keys the sign task
            // reads, for example X becomes rect.x.
            JSONObject qr = stamp.getJSONObject("QRCodeRectangle");
            doc.put("page", stamp.getInt("Page"));
            doc.put("rect", new JSONObject().put("x", qr.getDouble("X")).put("y", qr.getDouble("Y"))
                    .put("width", qr.getDouble("Width")).put("height", qr.getDouble("Height")));
            if (stamp.has("Identificator")) {
                doc.put("imageId", stamp.getString("Identificator"));
            }
        }
        Debug.println("Signing " + input + " with: " + doc);

        JSONObject config = new JSONObject();
        config.put("task", "sign");
        config.put("tempdir", tempDir);
        config.put("thumbprint", thumbprint);
        config.put("tsa", tsaUrl);
        config.put("tsaUser", tsaUser);
        config.put("tsaPass", tsaPass);
        config.put("reason", reason);
        config.put("location", location);
        config.put("contact", contact);
        config.put("image", imagePath);
        config.put("toIncludeSignature", true);
        // The signing config lists exactly one document, the one built above.
        config.put("documents", new JSONArray().put(doc));
        main.runFromConfig(config, toEmbeddTimeStamp, toDeleteFiles);
    }

    /**
     * Detection config for a single input, with tempDir passed through as "tempdir".
     */
    private static JSONObject qrDetectConfig(String input, String tempDir) {
        JSONObject config = new JSONObject();
        config.put("task", "qrdetect");
        config.put("tempdir", tempDir);
        config.put("documents", new JSONArray().put(new JSONObject().put("input", input)));
        return config;
    }
}
