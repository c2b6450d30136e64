/* Stand-in for the host CAD program's plug-in API (not the real API): only the members this project calls or implements, written from its callers. */
package com.mentor.chs.plugin.event;

import com.mentor.chs.api.event.IXDesignModificationEvent;
import com.mentor.chs.plugin.IXApplicationContext;

public interface IXDesignModificationListener {
	void designModified(IXApplicationContext context, IXDesignModificationEvent event);
}
