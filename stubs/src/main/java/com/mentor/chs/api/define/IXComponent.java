/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.capture.IXFunction;
import java.util.Set;

public interface IXComponent extends IXConnectivityObject, IXWriteableObject {
	Set<IXFunction> getFunctions();
	Set<IXComponentMapping> getMappings();
}
