/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.api;

import java.util.Set;

public interface IXObject {
	String getAttribute(String name);
	Set<IXValue> getAttributes();
	String getProperty(String name);
	Set<IXValue> getProperties();
	String getID();
	String getBaseID();
	String getParentID();
	String toHTML();
}
