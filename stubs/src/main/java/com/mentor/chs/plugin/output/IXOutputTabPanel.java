/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.output;

import com.mentor.chs.plugin.IXApplicationContext;
import javax.swing.JPanel;

public interface IXOutputTabPanel {
	JPanel initialize(IXApplicationContext context);
	void destroy();
	void clear();
	void displaySelectionDetails(IXApplicationContext context);
}
