/*
 * Chooses a URL provider from the major Capital version number.
 */
package quavilia.rest;

public class CapitalUrlProviderFactory {
	public static CapitalUrlProvider getProvider(int capitalVersion, String httpPrefix, String cisHost, String cisPort) {
		// The boundary is inclusive: 2512 selects the post-2512 provider, while 2511 selects the
		// pre-2512 one.
		if (capitalVersion >= 2512) {
			return new Post2512CapitalUrlProvider(httpPrefix, cisHost, cisPort);
		} else {
			return new Pre2512CapitalUrlProvider(httpPrefix, cisHost, cisPort);
		}
	}
}
