/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin;

import com.mentor.chs.plugin.output.IXOutputTabPanel;

public interface IXOutputWindow extends IXOutputPrinter {
	void println(String tab, String text);
	void removeTabPanel(String name);
	IXOutputTabPanel getTabPanel(String name, IXOutputTabPanel panel);
	void activateTabPanel(String name);
}
