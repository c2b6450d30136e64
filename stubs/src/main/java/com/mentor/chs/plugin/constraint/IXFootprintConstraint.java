/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.constraint;

import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.plugin.IXPlatformPlugin;

public interface IXFootprintConstraint extends IXPlatformPlugin {
	boolean match(IXDevice device, IXSlot slot, IXFootprintResult result);
}
