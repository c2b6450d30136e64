package quavilia.rest;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds only static members; main only demonstrates the call.
 */
public class VersionReader {

    /**
     * Gets the major version number of the Capital application from its version file.
     *
     * This method reads the "application.version" property from the
     * "Version.properties" file, which is expected to be at:
     * <parentPath>/resources/resources/Version.properties
     *
     * It parses the full version string (e.g., "2503.0.0.0.1") and returns
     * the integer value of the first segment (e.g., 2503).
     *
     * @param parentPath The absolute path to the main Capital installation folder
     * (e.g., "C:/Siemens/Capital").
     * @return The major version number as an integer (e.g., 2503).
     * @throws IOException If the Version.properties file cannot be found or read.
     * @throws NumberFormatException If the version string in the properties file
     * does not start with a valid integer, or if the property is missing.
     */
    public static int getCapitalMajorVersion(String parentPath) throws IOException, NumberFormatException {
        
        // Construct the full path to the Version.properties file
        Path versionFilePath = Paths.get(parentPath, "resources", "resources", "Version.properties");
        
        // Use Properties class to read the key-value pairs
        Properties properties = new Properties();
        
        // Use a try-with-resources block to ensure the FileInputStream is closed automatically
        try (FileInputStream fis = new FileInputStream(versionFilePath.toFile())) {
            // Any read failure is rethrown below with the file path added, so the caller sees
            // which install folder was wrong.
            properties.load(fis);
        } catch (IOException e) {
            // Re-throw with a more specific message
            throw new IOException("Failed to read Version.properties file at: " + versionFilePath.toString(), e);
        }
        
        // 1. Get the full version string
        String fullVersion = properties.getProperty("application.version");
        
        // 2. Handle missing or empty property
        if (fullVersion == null || fullVersion.isEmpty()) {
            // A missing or empty property is reported as NumberFormatException, so callers need
            // one catch for both missing and malformed versions.
            throw new NumberFormatException("Property 'application.version' not found or is empty in " + versionFilePath.toString());
        }
        
        // 3. Find the first dot
        int dotIndex = fullVersion.indexOf('.');
        
        String majorVersionString;
        
        // Only the first segment counts. "2503.0.0.0.1" gives "2503", and plain "2503" is used
        // whole. ".1" gives an empty string, which fails to parse below.
        if (dotIndex != -1) {
            // Dot found (e.g., "2503.0...")
            // Take the substring *before* the dot
            majorVersionString = fullVersion.substring(0, dotIndex);
        } else {
            // No dot found (e.g., just "2503")
            // Assume the entire string is the major version
            majorVersionString = fullVersion;
        }
        
        // 4. Parse and return the integer
        try {
            // parseInt allows no spaces, so a dotless value with trailing spaces fails here. The
            // result feeds the 2512 threshold in CapitalUrlProviderFactory.
            return Integer.parseInt(majorVersionString);
        } catch (NumberFormatException e) {
            // Re-throw with the specific string that failed
            throw new NumberFormatException("Could not parse major version '" + majorVersionString + "' from '" + fullVersion + "' as an integer in " + versionFilePath.toString());
        }
    }

    // --- Main method to demonstrate usage ---
    public static void main(String[] args) {
		String testParentPath = args.length > 0 ? args[0] : "C:/Program Files/Siemens/Capital2408";
        
        try {
            int version = getCapitalMajorVersion(testParentPath);
            System.out.println("Capital Major Version (Example 1): " + version);
			
        } catch (IOException | NumberFormatException e) {
            // A missing file and a malformed version both end here, since each surfaces as one of
            // the two caught types.
            System.err.println("Error (Example 1): " + e.getMessage());
        }
    }
}
