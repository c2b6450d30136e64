/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.drc;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.plugin.IXPlatformPlugin;

public interface IXDRCheck extends IXPlatformPlugin {
	enum Severity { Error, Warning }
	
	void begin(IXDRCViolationReporter reporter);
	void check(IXDRCViolationReporter reporter, IXObject object);
	void end(IXDRCViolationReporter reporter);
	Severity getDefaultSeverity();
	boolean getDefaultAvailability();
}
