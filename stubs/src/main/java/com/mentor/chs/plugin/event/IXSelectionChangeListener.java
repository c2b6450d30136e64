/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.event;

import com.mentor.chs.api.event.IXSelectionChangeEvent;
import com.mentor.chs.plugin.IXApplicationContext;

public interface IXSelectionChangeListener {
	void selectionChanged(IXApplicationContext context, IXSelectionChangeEvent event);
}
