/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin;

public interface IXAttributeSetter {
	void addAttribute(String name, String value);
	void addProperty(String name, String value);
	void removeProperty(String name);
}
