package quavilia.rest;

/**
 * Provides URL strings for interacting with a Capital server, specifically
 * tailored for versions *prior* to 25.12.
 * This implementation opens ICDs by name and revision and queries them
 * through a nested iesquery parameter.
 */
public class Pre2512CapitalUrlProvider implements CapitalUrlProvider {

    /**
     * Same UI base as Post2512CapitalUrlProvider, built with a StringBuilder instead of
     * String.format; the result is identical.
     */
    private String baseUrl;

    private String httpPrefix;

    private String cisHost;
    private String cisPort;

    /**
     * Constructor for Capital URLs tailored for pre-25.12 versions.
     * Note: This constructor signature is the same as Post2512CapitalUrlProvider.
     *
     * @param httpPrefix "http" or "https"
     * @param cisHost The CIS host address
     * @param cisPort The CIS port
     */
    public Pre2512CapitalUrlProvider(String httpPrefix, String cisHost, String cisPort) {
		this.httpPrefix = httpPrefix;

		this.cisHost = cisHost;
		this.cisPort = cisPort;

		// No separator checks are made, so httpPrefix must carry no "://" and cisPort no leading
		// colon, or the URL doubles them.
		StringBuilder str = new StringBuilder();
		str.append(httpPrefix);
		str.append("://");
		str.append(cisHost);
		str.append(":");
		str.append(cisPort);

		str.append("/devices/#/ICD");
		this.baseUrl = str.toString(); // "http://host:port/devices/#/ICD"
    }

    /**
     * Gets the full URL to open a specific ICD in the Capital platform (pre-25.12 version).
     * The format is: {capital_ui_base_url}/editICD/{icd_name_encoded}/{icd_revision_encoded}
     * The UID parameter is ignored for this version.
     *
     * @param icdName The name of the ICD to open.
     * @param icdRevision The revision of the ICD to open.
     * @param icdUid Ignored in this version, but kept for interface compatibility.
     * @return The full URL for opening the ICD.
     */
    @Override
    public String getOpenICDUrl(String icdName, String icdRevision, String icdUid) {
        // Uses the baseUrl, which points to the UI base (e.g., "http://host:port/devices/#/ICD")

		// Format: http://host:port/devices/#/ICD/editICD/{icdName}/{icdRevision}
		return baseUrl + "/editICD/"
				+ encodeValue(icdName) + "/"
				+ encodeValue(icdRevision);
    }

    /**
     * Gets the URL for the API endpoint to import or create an ICD (pre-25.12 version).
     *
     * @return The import ICD API URL.
     */
    @Override
    public String getImportICDUrl() {
        // Uses httpPrefix, cisHost, and cisPort to construct the full API base URL.
        return String.format("%s://%s:%s/capital/rest/v1/icds",
                httpPrefix, cisHost, cisPort);
    }
    
    /**
     * Gets the API URL for querying ICDs based on name and revision using a nested iesquery parameter (pre-25.12 format).
     * The iesquery parameter itself is URL-encoded.
     * Example: {base_api_url_for_this_version}?iesquery=name%3D{icdName_encoded}%26revision%3D{icdRevision_encoded}
     * Resulting in: "http://host:port/capital/rest/v1/icds?iesquery=name%3D<icdName_url_encoded>%26revision%3D<icdRevision_url_encoded>"
     *
     * @param icdName The name of the ICD(s) to query.
     * @param icdRevision The revision of the ICD(s) to query.
     * @return The URL string for the ICD query API with nested query.
     * @throws RuntimeException if encoding fails.
     */
    @Override
    public String getICDQueryUrl(String icdName, String icdRevision) {
        try {
            // Inner encoding keeps "&" or "=" inside a name or revision from splitting the nested
            // query into extra fields.
            String nestedQuery = "name=" + encodeValue(icdName) + "&revision=" + encodeValue(icdRevision);

            // Outer encoding hides the nested "&" and "=" so the whole query reaches the server as
            // the single iesquery value. Example: name "A B", revision "1" gives inner
            // "name=A+B&revision=1", sent as "name%3DA%2BB%26revision%3D1".
            String encodedNestedQuery = java.net.URLEncoder.encode(nestedQuery, java.nio.charset.StandardCharsets.UTF_8.toString());

			//  e.g. {base_api_url_for_this_version}?iesquery={encoded_nested_query}
			return String.format("%s://%s:%s/capital/rest/v1/icds?iesquery=%s",
					httpPrefix, cisHost, cisPort, encodedNestedQuery);

		} catch (java.io.UnsupportedEncodingException e) {
            // Only the outer encode can reach this catch; encodeValue wraps its own failure in
            // RuntimeException first.
            throw new RuntimeException("URL encoding failed for iesquery parameter", e);
        }
    }

    /**
     * Gets the URL for the API endpoint to log in to the Capital platform (pre-25.12 version).
     *
     * @return The login API URL.
     */
    @Override
    public String getLoginUrl() {
        return String.format("%s://%s:%s/capital/login", this.httpPrefix, this.cisHost, this.cisPort);
    }

    /**
     * Gets the URL for the API endpoint to log out of the Capital platform (pre-25.12 version).
     * The logout endpoint for older Capital versions is also /capital/logout.
     *
     * @return The logout API URL.
     */
    @Override
    public String getLogoutUrl() {
        return String.format("%s://%s:%s/capital/logout", this.httpPrefix, this.cisHost, this.cisPort);
    }

    /**
     * Helper method to encode a string value for use in a URI's query parameter or path segment.
     * Specifically uses StandardCharsets.UTF_8.
     *
     * @param value The string value to encode.
     * @return The UTF-8 encoded value.
     * @throws RuntimeException if UTF-8 is not supported (highly unlikely).
     */
    private String encodeValue(String value) {
        try {
            return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8.toString());
        } catch (java.io.UnsupportedEncodingException e) {
            // Should ideally never happen for UTF-8 as it's a standard encoding.
            throw new RuntimeException("URL encoding failed", e);
        }
    }
}
