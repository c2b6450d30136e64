/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.constraint.define;

import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXNet;
import com.mentor.chs.api.capture.IXFunctionConductor;
import com.mentor.chs.api.capture.IXFunctionPort;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.IXPlatformPlugin;
import com.mentor.chs.plugin.constraint.IXAttributesResult;
import java.util.Set;

public interface IXDevicePinSpecificationConstraint extends IXPlatformPlugin {
	boolean match(IXDevicePin pin, Set<? extends IXFunctionPort> ports, IXComponent component, IXFunctionConductor conductor, IXAttributesResult result);
	boolean match(IXDevicePin pin, IXNet net, IXComponent component, IXAttributesResult result);
}
