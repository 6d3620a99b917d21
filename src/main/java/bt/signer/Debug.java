/*
 * Every helper funnels into write, which is synchronized so concurrent messages are not
 * interleaved. write prints to standard error and appends to a log file in the working directory.
 * The file is opened and closed for each message, and a failure to write it is reported on
 * standard error, never thrown.
 */
package bt.signer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Diagnostic output of the signer: every message goes to standard error and is
 * appended to ./btsigner.log, so standard output carries only results.
 */
public class Debug {

    private static final String LOG_FILE = "./btsigner.log";

    private Debug() {
    }

    public static void println(String message) {
        write(message + System.lineSeparator());
    }

    /**
     * Unlike println, adds no line separator.
     */
    public static void printf(String format, Object... args) {
        write(String.format(format, args));
    }

    public static void info(String message) {
        println("[INFO] " + message);
    }

    public static void warn(String message) {
        println("[WARN] " + message);
    }

    public static void error(String message) {
        println("[ERROR] " + message);
    }

    public static void error(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // The stack trace follows the message on the next line.
        println("[ERROR] " + message + System.lineSeparator() + trace);
    }

    private static synchronized void write(String text) {
        System.err.print(text);
        try (FileWriter log = new FileWriter(LOG_FILE, true)) {
            log.write(text);
        } catch (IOException e) {
            System.err.println("Cannot write " + LOG_FILE + ": " + e.getMessage());
        }
    }
}
