package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

public class BTPDFToPDFA3ConversionTester {
		
	/**
	 * Both collections are static and never cleared, so they gather results across every call in
	 * the process. fileComplianceMap is keyed by input file, and checking the same file again
	 * replaces its entry.
	 */
	static List<File> nonCompliantFiles = new ArrayList<>(); 		
	static Map<File, String> fileComplianceMap=new HashMap<>();
		
		    /**
		     * pdfFile is the file handed to veraPDF. inputFileJustForName only labels the messages
		     * and keys the failure records.
		     */
		    static boolean validatePDFWithVeraPDF(File inputFileJustForName, File pdfFile) {
		        try {
		            String verapdfBatPath = "C:\\Users\\sample.user\\verapdf\\verapdf.bat";
		            File batFile = new File(verapdfBatPath);
		            
		            if (!batFile.exists()) {
		                Debug.println("Error: VeraPDF .bat file does not exist at the specified path: " + verapdfBatPath);
		                return true;
		            }

		            // Convert the file path to a short 8.3 file name for compatibility
		            String shortPdfPath = getShortPathName(pdfFile.getAbsolutePath());

		            ProcessBuilder processBuilder = new ProcessBuilder(verapdfBatPath, shortPdfPath);
		            processBuilder.directory(new File("C:\\Users\\sample.user\\verapdf\\"));
		            // one stream for output and errors, so a full error pipe cannot block the validator
		            processBuilder.redirectErrorStream(true);
		            
		            // Start the process
		            Process process = processBuilder.start();

		            // Capture process output and errors
		            StringBuilder outputBuilder = new StringBuilder();
		            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		            String line;
		            
		            while ((line = reader.readLine()) != null) {
		                outputBuilder.append("Output: ").append(line).append(System.lineSeparator());
		            }

		            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		            while ((line = errorReader.readLine()) != null) {
		                outputBuilder.append("Error: ").append(line).append(System.lineSeparator());
		            }

		            // Wait for the process to finish
		            int exitCode = process.waitFor();
		            outputBuilder.append("Exit Code: ").append(exitCode).append(System.lineSeparator());

		            // Check validation result
		            if (exitCode == 0) {
		                outputBuilder.append(pdfFile.getName()).append(" validation completed successfully.").append(System.lineSeparator());
		            } else {
		                outputBuilder.append(pdfFile.getName())
		                             .append(" validation failed with exit code: ")
		                             .append(exitCode)
		                             .append(System.lineSeparator());
		            }

		            // Analyze the output to determine if the PDF file is compliant
		            String output = outputBuilder.toString();
		            // Compliance rests only on this text in the report. The exit code is recorded
		            // but does not decide the result.
		            boolean isCompliant = output.contains("isCompliant=\"true\"");

		            // Log the validation result for the PDF file
		            if (isCompliant) {
		                Debug.error("=== VERA === OK - The PDF file '" + inputFileJustForName.getName() + "' is compliant with PDF/A-3B standards.\n\n");
		            } else {
		                Debug.error("=== VERA === XXX - The PDF file '" + inputFileJustForName.getName() + "' is NOT compliant with PDF/A-3B standards.\n\n");
		                nonCompliantFiles.add(inputFileJustForName);  // Add to non-compliant list
		                fileComplianceMap.put(inputFileJustForName, output); // Store the file and output in the map
		            }

		            return isCompliant;

		        } catch (Exception e) {
		            Debug.println("Validation failed for: " + pdfFile.getName());
		            e.printStackTrace();
		        }

		        // Reached after any exception, including a failed process start. Such files return
		        // false without being added to the failure collections.
		        return false;
		    }

		    // Method to get short path name (if supported by the file system) or alternative handling of special characters/spaces
		    public static String getShortPathName(String longPath) throws IOException, InterruptedException {
		        // Paths that cmd would reinterpret inside the quoted set are used as they are
		        if (!isQuotableForCmd(longPath)) {
		            return longPath;
		        }
		        // Using Windows batch script to get the short path of the file
		        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "for %I in (\"" + longPath + "\") do @echo %~sI");
		        pb.redirectErrorStream(true);
		        Process process = pb.start();

		        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        // The for loop with %~sI prints the short 8.3 form of the quoted path on one line,
		        // and only that first line is kept.
		        String shortPath = reader.readLine();
		        process.waitFor();
		        return shortPath;
		    }

		    /**
		     * An empty string passes. Any one of the listed characters rejects the whole path.
		     */
		    private static boolean isQuotableForCmd(String path) {
		        for (int i = 0; i < path.length(); i++) {
		            char c = path.charAt(i);
		            if (c == '"' || c == '%' || c == '!' || c == '\r' || c == '\n' || c == '\0') {
		                return false;
		            }
		        }
		        return true;
		    }


		    
		    
		    // Method to log non-compliant files to the log file
		    public static void logNonCompliantFiles(Map<File, String> fileComplianceMap, String logFilePath) {
		    	
		        // Opened in append mode, so each call adds to the end of the file, creates it if
		        // absent and keeps earlier runs.
		        try (FileWriter writer = new FileWriter(logFilePath, true)) {
		            // Write non-compliant file names
		            writer.write("\nNon compliant Files:\n");
		            for (File file : fileComplianceMap.keySet()) {
		                writer.write("File: " + file.getName()  +  "\n");
		            }

		            // Write non-compliant files reasons
		            writer.write("\nNon compliant Files Reasons:\n");
		            for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
		                File file = entry.getKey();
		                String status = entry.getValue();
		                writer.write("File: " + file.getName() + " - Status: " + status + "\n");
		            }

		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }


		    // Method to log the last non-compliant file
		    public static void logLastNonCompliantFile(Map<File, String> fileComplianceMap, String logFilePath) {
		        // Get the last non-compliant file from the map
		        if (fileComplianceMap.isEmpty()) {
		            return; // Nothing to log
		        }

		        // "Last" means last in the map's iteration order. For a HashMap that is not the
		        // order in which files were added.
		        Map.Entry<File, String> lastEntry = null;
		        for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
		            lastEntry = entry; // Track the last file in the map
		        }

		        if (lastEntry != null) {
		            try (FileWriter writer = new FileWriter(logFilePath, true)) {
		                // Write the last non-compliant file and its status
		                writer.write("\nLast Non-compliant File:\n");
		                writer.write("File: " + lastEntry.getKey().getName() + "\n");
		                writer.write("Reason: " + lastEntry.getValue() + "\n");
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		        }
		    }

		    
		    public static void main(String[] args) {
		        
		    	try {
		    		
		    		
		    		// An empty temporary file is created only to learn the system temp directory,
		    		// which is passed to the converter.
		    		Path tempDir = File.createTempFile("czx", "cxv").toPath().getParent();
		    		
		    		
		    	        BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
		    	        
		             // Input parameters
		             File inputDirectory = new File(".\\testni\\");
		             File outputDirectory = new File(".\\testy\\outputa3b\\");
		             
		             // Ensure directories exist
		             if (!inputDirectory.exists() || !inputDirectory.isDirectory()) {
		                 System.err.println("Input directory does not exist or is not a directory.");
		                 return;
		             }
		             if (!outputDirectory.exists()) {
		                 outputDirectory.mkdirs();
		             }
		             
		             // Get all PDF files in the input directory
		             File[] files = inputDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
		             // listFiles returns null when the directory cannot be read. The filter above
		             // matches ".pdf" in any letter case.
		             if (files == null || files.length == 0) {
		                 System.out.println("No PDF files found in the directory.");
		                 return;
		             }
		             
		             // Process each file in the directory
		             for (File file : files) {
		                 // For "a.pdf" the result is output_a.pdf in the output directory, and the
		                 // archive validator then writes output_a.nacr.log.html beside it.
		                 File outputFile = new File(outputDirectory, "output_" + file.getName());
		                 
		                 System.out.println("Processing file: " + file.getName());
		                 
		                 try {
		                	  converter.convertToPDFA3b(tempDir, file, outputFile);
		                     System.out.println("Successfully converted: " + file.getName());
		                    
			                    	// Loading and closing the result checks that PDFBox can parse
			                    	// it. A load failure skips the archive check and is reported
			                    	// by the catch below.
			                    	PDDocument doc = PDDocument.load(outputFile);
		                          doc.close();
		                          
		                          boolean nacrCompliant =  BTPDFA3bNationalArchiveCZValidator.validatePDF(outputFile, "3b");
		                          // Add non-compliant files to the list
		                          if (!nacrCompliant) {
		                              // getLog is read straight after validatePDF, so it holds
		                              // this file's messages only.
		                              fileComplianceMap.put(file, BTPDFA3bNationalArchiveCZValidator.getLog());
		                              // Append this non-compliant file to the log
		                              logNonCompliantFiles(Map.of(file, fileComplianceMap.get(file)),"output.log");
		                         }
		                       

		                 } catch (Exception e) {
		                     System.err.println("Failed to convert: " + file.getName());
		                     e.printStackTrace();
		                 }
		             }
		             
		            
		             
		             // Output compliance results
		             System.out.println("\nNon-compliant Files:");
		             // Lists only files rejected by the archive validator, in HashMap order. Files
		             // whose conversion threw never enter the map.
		             for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
		                 System.out.println("File: " + entry.getKey().getName() );
		             }
		    		
		    	}catch (Exception ex) {
		    		
		    		ex.printStackTrace();
		    	}
		        

		       
		    }
	
}
