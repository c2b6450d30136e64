/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.capture.IXFunctionSignal;
import java.util.Set;

public interface IXCarrier extends IXObject {
	Set<IXFunctionSignal> getCarriedSignals();
}
