/*
 * One pin with an optional owning pin list and a mate pin that callers link through setMate.
 */
package base.localmodel;

import com.mentor.chs.api.IXAbstractPin;

import java.util.Set;

import org.w3c.dom.Element;

public class Pin extends UIDObject {
	private Pin mate     = null;
	private PinList owner = null;
	
	public Pin(IXAbstractPin obj) {
		super(obj);
		// Builds a separate PinList from the owner whose pins are new objects, so this pin is not
		// among them; the owner stays null when the API pin has none, and with the XML and name
		// constructors.
		if (obj.getOwner() != null) {
			this.owner = new PinList(obj.getOwner());
		}
	}
	
	public Pin(IXAbstractPin obj,PinList owner) {
		super(obj);
		this.owner = owner;
	}
	public Pin(IXAbstractPin obj,PinList owner,Set<String>attributesToLoad) {
		super(obj,attributesToLoad);
		this.owner = owner;
	}
	
	public Pin(Element node) {
		super(node);
	}
	public Pin(String name,String id,String baseID) {
		super(name,id,baseID);
	}
	public Pin getMate() {
		return mate;
	}
	public void setMate(Pin mate) {
		this.mate = mate;
	}
	
	public PinList getOwner(){
		return owner;
	}
}
