/*
 * Declares the set of URLs callers need: login, logout, and opening, importing and querying ICDs.
 */
package quavilia.rest;

public interface CapitalUrlProvider {
	String getLoginUrl();
	String getLogoutUrl();
	String getOpenICDUrl(String icdName, String icdRevision, String icdUid);
	String getImportICDUrl();
	String getICDQueryUrl(String icdname, String icdrevision);
}
