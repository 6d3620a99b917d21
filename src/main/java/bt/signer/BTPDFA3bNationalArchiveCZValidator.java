package bt.signer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BTPDFA3bNationalArchiveCZValidator {
	
	
    /**
     * Read once when the class loads. The system property nacr.validator.url overrides the default
     * address.
     */
    private static final String VALIDATOR_URL = System.getProperty("nacr.validator.url", "https://digi.nacr.cz/validatorPDF/");
    public static void main(String[] args) {
        try {
            // Path to the PDF file you want to validate
            File pdfFile = new File("output_nosignature.pdf");

            // Norms parameter, e.g., "PDF/A-3b"
            String norma = "3b";

            // Validate the PDF
            boolean isValid = validatePDF(pdfFile, norma);
            Debug.println("PDF is valid: " + isValid);

            // Write the log to a log file
            writeLogToFile(pdfFile);
            

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * One buffer for the whole class. validatePDF clears it before each run, so getLog returns
     * only the messages of the most recent call.
     */
    private static String log = new String() ;
    // Validate the PDF file
    public static boolean validatePDF(File pdfFile, String norma) throws IOException {
    	
    	log = "";
         logMessage("Starting PDF validation process...");
        
        Debug.println(" \"Starting PDF validation process... nacr validator");
    	 
        // Create an HTTP client
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // Build the HTTP POST request
        HttpPost uploadRequest = new HttpPost(VALIDATOR_URL);

        // Add the file to the form data
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("soubor", pdfFile);

        // Add the norms parameter
        builder.addTextBody("norma", norma);

        // Add the action (Zaslat) parameter
        builder.addTextBody("akce", "Zaslat");

        // Build the entity
        HttpEntity multipart = builder.build();
        uploadRequest.setEntity(multipart);

        // Execute the request
        logMessage("Uploading PDF file to validator...");
        
        HttpResponse response = httpClient.execute(uploadRequest);
        logMessage("Upload complete. Waiting for validation result...");

        // Get the response content
        HttpEntity responseEntity = response.getEntity();
        
        
        String responseString = null;
        
        
        if (responseEntity != null) {
             logMessage("Response received from validator, parsing result...");
           
            // The whole body is read into memory. Its charset comes from the Content-Type header
            // and falls back to ISO-8859-1.
            responseString = EntityUtils.toString(responseEntity);
            logMessage("Response from Validator:\n" + responseString);
        }
        

        // Close the client
        httpClient.close();

         // responseString stays null when the server sent no entity, and parseValidationResult
         // treats that as a failure.
         boolean res = parseValidationResult(responseString);
         
         // create log
         writeLogToFile(pdfFile);	         
         if(res == false) {
        	 Debug.println("XXXXXXXXX nacr validator failed for: " + pdfFile.getName());
        	 
         }else {
        	 Debug.println( "-----  OK nacr validator OK for: " + pdfFile.getName());
         }
         
         
         return res;
              
         
    }
   
    /**
     * Green is checked before red, so a page holding both counts as valid. The selector needs the
     * style attribute to match exactly, so "color: green" with a space would not match.
     */
    public static boolean parseValidationResult(String htmlResponse) {
        if (htmlResponse == null || htmlResponse.isEmpty()) {
            logMessage("No response received from the validator.");
            return false;
        }

        // Use Jsoup to parse the HTML response
        Document doc = Jsoup.parse(htmlResponse);

        // Check for success message (style color green in HTML)
        Element successElement = doc.selectFirst("div[style=color:green]");
        if (successElement != null) {
            logMessage("Validation Successful: " + successElement.text());
            return true;
        }

        // Check for error message (style color red in HTML)
        Element errorElement = doc.selectFirst("div[style=color:red]");
        if (errorElement != null) {
            logMessage("Validation Error: " + errorElement.text());
        } else {
            // If neither success nor error element is found, log an unknown status
            logMessage("Could not determine the validation result.");
        }

        // A red message, an unrecognised page and an empty or null response all return false. Only
        // the logged text differs.
        return false;
    }
    
     
 
    private static void logMessage(String message) {
        log += message + "\n" ;
    }
    
    public static String getLog() {
    	
        return log;
    }

	public static void writeLogToFile(File pdfFile ) throws IOException {
		

		
		  // Precompute the log file path
        String parentDir = pdfFile.getParent(); // Get the parent directory of the PDF file
        if (parentDir == null) {
            parentDir = "."; // Use current directory if parent directory is null
        }
        // Only a lowercase ".pdf" suffix is stripped. "report.pdf" gives "report.nacr.log.html",
        // but "REPORT.PDF" gives "REPORT.PDF.nacr.log.html".
        String logFileName = pdfFile.getName().replaceAll("\\.pdf$", "")  + ".nacr.log.html";  // Add ".nacr.log.html" to the PDF filename
        // Files.write replaces any earlier log at this path and encodes it with the platform
        // default charset.
        Path logFilePath = Paths.get(parentDir, logFileName);

        // Write the log to the precomputed log file
        Files.write(logFilePath, getLog().getBytes());
        Debug.println("Log written to: " + logFilePath.toAbsolutePath());

    }
	
}
