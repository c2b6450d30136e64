/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.action;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXPlatformPlugin;
import javax.swing.Icon;

public interface IXAction extends IXPlatformPlugin {
	enum Trigger { InvokeFromPlugin }
	
	boolean execute(IXApplicationContext context);
	boolean isAvailable(IXApplicationContext context);
	Trigger[] getTriggers();
	boolean isReadOnly();
	Icon getSmallIcon();
	Integer getMnemonicKey();
	String getLongDescription();
}
