/*
 * Runs a loopback HTTP server whose handler splits the multipart form by hand, validates the
 * soubor part with veraPDF against the flavour named in norma, and wraps the verdict in a one-div
 * HTML page. A missing field or any other exception turns into a red div, and the status sent is
 * always 200.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

/**
 * Stand-in for the Czech National Archive's online PDF/A validator
 * (https://digi.nacr.cz/validatorPDF/), used by BTPDFA3bNationalArchiveCZValidator.
 * Serves http://127.0.0.1:PORT/validatorPDF/ on loopback: takes the same multipart
 * form (soubor = the PDF, norma = e.g. "3b", akce = "Zaslat"), really validates the
 * file with veraPDF against PDF/A-{norma} and answers an HTML page holding
 * {@code <div style="color:green">} when the file conforms, or
 * {@code <div style="color:red">} naming the failed rules (clause-test) when not.
 */
public class NacrValidatorServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    public static HttpServer start(int port) throws IOException {
        VeraGreenfieldFoundryProvider.initialise();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/validatorPDF/", NacrValidatorServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String div;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, byte[]> form = parseMultipart(in.readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            div = validate(form.get("soubor"), new String(form.get("norma"), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            div = "<div style=\"color:red\">The file could not be validated: " + escape(String.valueOf(e)) + "</div>";
        }
        byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Validátor PDF/A</title></head>"
                + "<body>" + div + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** Returns the form fields of a multipart/form-data body by their name="..." */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) throws IOException {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IOException("Not a multipart/form-data request");
        }
        String delimiter = "--" + boundary.group(1);
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
            int headersStart = text.indexOf("\r\n", pos) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
            if (next < 0) {
                throw new IOException("Truncated multipart body");
            }
            Matcher name = PART_NAME.matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String validate(byte[] pdf, String norma) throws Exception {
        PDFAFlavour flavour = PDFAFlavour.fromString(norma);
        try (PDFAParser parser = Foundries.defaultInstance().createParser(new ByteArrayInputStream(pdf), flavour)) {
            ValidationResult result = Foundries.defaultInstance().createValidator(flavour, false).validate(parser);
            if (result.isCompliant()) {
                return "<div style=\"color:green\">The file conforms to PDF/A-" + flavour + ".</div>";
            }
            Set<String> failed = new TreeSet<>();
            for (TestAssertion assertion : result.getTestAssertions()) {
                if (assertion.getStatus() == TestAssertion.Status.FAILED) {
                    failed.add(assertion.getRuleId().getClause() + "-" + assertion.getRuleId().getTestNumber());
                }
            }
            return "<div style=\"color:red\">The file does not conform to PDF/A-" + flavour
                    + ". Failed rules: " + String.join(", ", failed) + "</div>";
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        System.out.println("NACR validator stand-in listening; run the tools with -Dnacr.validator.url=http://127.0.0.1:"
                + server.getAddress().getPort() + "/validatorPDF/");
    }
}
