package quavilia.rest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Provides URL strings for interacting with a Capital server, specifically
 * tailored for versions 25.12 and later.
 * This implementation uses a UID-based URL structure for opening ICDs.
 */
public class Post2512CapitalUrlProvider implements CapitalUrlProvider {

	/**
	 * Built once in the constructor, while the other URLs are formatted from the fields on each
	 * call.
	 */
	private final String baseUrl; // Base part for ICD operations: e.g., "http://host:port/devices/#/ICD"
	String httpPrefix; // To store http or https
	private String cisHost;
	private String cisPort;

	/**
	 * Constructor for Capital URLs tailored for version 25.12+.
	 * @param httpPrefix "http" or "https"
	 * @param cisHost The CIS host address
	 * @param cisPort The CIS port
	 */
	public Post2512CapitalUrlProvider(String httpPrefix, String cisHost, String cisPort) {
		this.httpPrefix = httpPrefix;
		this.cisHost = cisHost;
		this.cisPort = cisPort;

		// UI-specific base for constructing full ICD opening URLs.
		this.baseUrl = String.format("%s://%s:%s/devices/#/ICD", httpPrefix, cisHost, cisPort);
    }

    /**
     * Gets the full URL to open a specific ICD in the Capital platform (version 25.12+).
     * The format is: {capital_ui_base_url}/editICD/{icd_uid}
     * @param icdName not used in this version's URL
     * @param icdRevision not used in this version's URL
     * @param icdUid The unique identifier of the ICD to open.
     * @return The full URL.
     */
    @Override
    public String getOpenICDUrl(String icdName, String icdRevision, String icdUid) {
        // Format: http://host:port/devices/#/ICD/editICD/{icdUid}
        return baseUrl + "/" + "editICD" + "/" + encodeValue(icdUid);
    }

    /**
     * Gets the URL for the API endpoint to import or create an ICD (version 25.12+).
     * The endpoint is /capital/rest/v1/icds.
     * @return The import ICD API URL.
     */
    @Override
    public String getImportICDUrl() {
        // Uses httpPrefix, cisHost, and cisPort to construct the full API base URL.
        return String.format("%s://%s:%s/capital/rest/v1/icds",
                httpPrefix, cisHost, cisPort);
    }

    /**
     * Gets the API URL for querying ICDs. Name and revision are not part of the URL.
     * Example: "http://host:port/capital/rest/v1/icds/query"
     * @param icdName The name of the ICD(s) to query.
     * @param icdRevision The revision of the ICD(s) to query.
     * @return The URL string for the ICD query API.
     */
    @Override
    public String getICDQueryUrl(String icdName, String icdRevision) {
        // Uses httpPrefix, cisHost, and cisPort to construct the full API base URL.
        return String.format("%s://%s:%s/capital/rest/v1/icds/query",
                httpPrefix, cisHost, cisPort);
    }

    /**
     * Gets the URL for the API endpoint to log in to the Capital platform (version 25.12+).
     * The endpoint is /capital/login.
     * @return The login API URL.
     */
    @Override
    public String getLoginUrl() {
        return String.format("%s://%s:%s/capital/login", this.httpPrefix, this.cisHost, this.cisPort);
    }

    /**
     * Gets the URL for the API endpoint to log out of the Capital platform (version 25.12+).
     * The endpoint is /capital/logout.
     * @return The logout API URL.
     */
    @Override
    public String getLogoutUrl() {
        // Utilizes the stored httpPrefix, cisHost, and cisPort to construct the URL.
        return String.format("%s://%s:%s/capital/logout", this.httpPrefix, this.cisHost, this.cisPort);
    }

    /**
     * Helper method to encode a string value for use in a URI's query parameter or path segment.
     * Specifically uses StandardCharsets.UTF_8.
     * @param value The string value to encode.
     * @return The UTF-8 encoded value.
     * @throws RuntimeException if UTF-8 is not supported (highly unlikely).
     */
    private String encodeValue(String value) {
        try {
            // The charset-name overload declares the checked UnsupportedEncodingException, which
            // is why the catch is required even for UTF-8.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // Should ideally never happen for UTF-8 as it's a standard encoding.
            throw new RuntimeException("URL encoding failed", e);
        }
    }

}
