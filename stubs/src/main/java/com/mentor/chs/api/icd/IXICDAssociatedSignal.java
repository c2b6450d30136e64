/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.api.icd;

import com.mentor.chs.api.IXObject;

public interface IXICDAssociatedSignal extends IXObject {
}
