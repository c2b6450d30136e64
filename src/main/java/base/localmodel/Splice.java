/*
 * A pin list for a splice that also records its signal name and id as properties and the names of
 * its harness levels; the set keeps each level name once.
 */
package base.localmodel;

import com.mentor.chs.api.IXHarnessLevel;
import com.mentor.chs.api.IXSplice;

import java.util.HashSet;
import java.util.Set;

public class Splice extends PinList {
	private Set<String>harnessLevels = new HashSet<String>();
	public Splice(IXSplice obj) {
		super(obj);
		initSplice(obj);
	}

	public Splice(IXSplice obj,Set<String>attributesToLoad) {
		super(obj,attributesToLoad);
		initSplice(obj);
	}
	
	private void initSplice(IXSplice obj) {
		if (obj.getSignal() != null) {
			addProperty("SignalName", obj.getSignal().getAttribute("Name"));
			addProperty("SignalId", obj.getSignal().getID());
		}
		
		for (IXHarnessLevel level : obj.getHarnessLevels()) {
			harnessLevels.add(level.getAttribute("Name"));
		}				
	}
	
	public Set<String> getHarnessLevels() {
		return harnessLevels;
	}
}
