/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.designtab;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXPlatformPlugin;
import javax.swing.JPanel;

public interface IXIntegratorDesignTabPanel extends IXPlatformPlugin {
	JPanel initialize(IXApplicationContext context);
	void destroy();
}
