/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.api;

import com.mentor.chs.plugin.IXAttributeSetter;

public interface IXWriteableObject extends IXObject {
	IXAttributeSetter getAttributeSetter();
}
