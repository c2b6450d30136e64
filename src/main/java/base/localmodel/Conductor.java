/*
 * Local copy of a conductor with its pins, taken from the design API object, from name and ids, or
 * from an XML element. For wires it also records the signal name and id as properties and the set
 * of harness level names.
 */
package base.localmodel;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXHarnessLevel;
import com.mentor.chs.api.IXWire;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class Conductor extends PinList {
	private Set<String> harnessLevels = new HashSet<String>();

	public Conductor(IXAbstractConductor obj,Set<String> attributesToLoad) {
		super(obj,attributesToLoad);
		loadDetail(obj);
	}
	
	public Conductor(IXAbstractConductor obj) {
		super(obj);
		loadDetail(obj);
	}
	
	private void loadDetail(IXAbstractConductor obj) {		
		// Other conductor kinds get no signal properties and an empty harness level set, as do
		// conductors from the name or XML constructors.
		if (obj instanceof IXWire) {
			IXWire wire = (IXWire)obj;
			if (wire.getSignal() !=null) {
				addProperty("SignalName", wire.getSignal().getAttribute("Name"));
				addProperty("SignalId", wire.getSignal().getID());
			}
			for (IXHarnessLevel level: wire.getHarnessLevels()) {
				harnessLevels.add(level.getAttribute("Name"));
			}
		}		
	}
	public Set<String> getHarnessLevels() {
		return harnessLevels;
	}
	
	public Conductor(String name,String id, String baseID) {
		super(name, id, baseID);
	}
	
	public Conductor(Element node) {
		super(node);
	}

}
