/*
 * Local copy of a pin-bearing object or conductor, holding its pins and a set of mates that
 * callers link. Constructors create new Pin objects pointing back to this list, read from a pin
 * list's pins, a conductor's abstract pins or an XML node's pin elements. Splices built through
 * the pin list constructors also carry their signal name and id as properties.
 */
package base.localmodel;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXAbstractPinList;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXSplice;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PinList extends UIDObject {
	private Set<Pin>pins = new HashSet<Pin>();
	private Set<UIDObject> mates = new HashSet<UIDObject>();
	public PinList(IXAbstractPinList obj) {
		super(obj);
		for (IXAbstractPin pin : obj.getPins()) {
			this.pins.add(new Pin(pin,this));
		}
		if (obj instanceof IXSplice) {
			IXSplice wire = (IXSplice)obj;
			if (wire.getSignal() != null) {
				addProperty("SignalName", wire.getSignal().getAttribute("Name"));
				addProperty("SignalId", wire.getSignal().getID());
			}
		}
		
	}


	public PinList(IXAbstractPinList obj,Set<String>attributesToLoad) {
		super(obj);
		for (IXAbstractPin pin : obj.getPins()) {
			this.pins.add(new Pin(pin,this,attributesToLoad));
		}
		if (obj instanceof IXSplice) {
			IXSplice wire = (IXSplice)obj;
			if (wire.getSignal() != null) {
				addProperty("SignalName", wire.getSignal().getAttribute("Name"));
				addProperty("SignalId", wire.getSignal().getID());
			}
		}
	}
	
	public PinList(IXAbstractConductor obj) {
		super(obj);
		for (IXAbstractPin pin : obj.getAbstractPins()) {
			this.pins.add(new Pin(pin,this));
		}
	}
	
	public PinList(IXAbstractConductor obj,Set<String>attributesToLoad) {
		super(obj,attributesToLoad);
		for (IXAbstractPin pin : obj.getAbstractPins()) {
			this.pins.add(new Pin(pin,this,attributesToLoad));
		}
	}
	
	public PinList(IXObject obj) {
		super(obj);
		// Any other object kind yields a list with no pins.
		if (obj instanceof IXAbstractPinList) {
			for (IXAbstractPin pin : ((IXAbstractPinList)obj).getPins()) {
				this.pins.add(new Pin(pin,this));
			}
		} else if (obj instanceof IXAbstractConductor) {
			for (IXAbstractPin pin : ((IXAbstractConductor)obj).getAbstractPins()) {
				this.pins.add(new Pin(pin,this));
			}			
		}
	}
	
	public PinList(String name,String id,String baseID) {
		super(name,id,baseID);
	}
	
	public PinList(Element node) {
		super(node);
		// getElementsByTagName matches "pin" elements at any depth below the node, not only direct
		// children; these pins get no owner.
		NodeList pinNodes = node.getElementsByTagName("pin");
		for (int p = 0; p < pinNodes.getLength(); p++) {
			this.pins.add(new Pin((Element)pinNodes.item(p)));
		}
	}
	
	public void addPin(Pin pin) {
		this.pins.add(pin);
	}
	
	public Set<Pin>getPins(){
		return pins;
	}
	 
	public Pin findPinByName(String name) {
		// Linear search returning the first match in the set's iteration order, or null when no
		// pin has that name.
		for (Pin pin : pins) {
			if (pin.getName().equals(name)) {
				return pin;
			}
		}
		return null;
	}
	public void addMate(PinList mate) {
		this.mates.add(mate);
	}
	public Set<UIDObject> getMates() {
		return this.mates;
	}
	/**
	 * Mates are compared by name the same way, with null when none matches.
	 */
	public UIDObject findMateByName(String name) {
		for (UIDObject mate : this.mates) {
			if (mate.getName().equals(name)) {
				return mate;
			}
		}
		return null;
	}
}
