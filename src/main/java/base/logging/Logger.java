package base.logging;

/**
 * Writes messages to the console: errors to standard error, the rest to standard output.
 */
public class Logger {

	public static void logError(String message) {
		System.err.println("ERROR: " + message);
	}

	public static void logMessage(String message) {
		System.out.println(message);
	}
}
