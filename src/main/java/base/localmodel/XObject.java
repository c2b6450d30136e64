/*
 * Implements IXObject by copying a source object's ids, HTML text, attributes and properties into
 * local fields, with each value wrapped in an XValue, so later reads never go back to the source.
 * It also records the source's runtime class and, where the source offers one, its design. Lookups
 * by name scan the copied sets. Symbol and object locator are always null, and the shared id is
 * only set through its setter.
 */
package base.localmodel;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXDiagramObject;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXObjectLocator;
import com.mentor.chs.api.IXSymbol;
import com.mentor.chs.api.IXValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Class that represents a usable object for bookkeeping purposes.
 * <br><br> It has the same data <b>subset</b> from the IX
 * objects. Using an intermediate representation of the objects permits storage
 * of the object's data without accessing the source object again.
 */
public class XObject implements IXObject{
	Set<IXValue> attributes = new HashSet<IXValue>();
	Set<IXValue> properties = new HashSet<IXValue>();
	String html;
	String id;
	String baseID;
	String parentID;
	String type;
	String sharedId = null;
	Class classType;
	IXDesign design;
	
	
	public XObject(IXObject source){
		this.id = source.getID();
		this.baseID = source.getBaseID();
		this.parentID = source.getParentID();
		this.html = source.toHTML();
		
		for (IXValue value : source.getAttributes()){
			this.attributes.add(new XValue(value));
		}
		
		for (IXValue value : source.getProperties()){
			this.properties.add(new XValue(value));
		}
		
		classType = source.getClass();
		
		// Connectivity objects give their design directly and diagram objects give it through
		// their diagram; any other source leaves design null.
		if (source instanceof IXConnectivityObject)
			design = ((IXConnectivityObject)source).getDesign();
		else if (source instanceof IXDiagramObject)
			design = (((IXDiagramObject)source).getDiagram().getDesign());
	}
	
	/**
	 * Builds an object from given attributes alone with the fixed id "test_id"; every other field
	 * stays null, classType included.
	 */
	public XObject(Set<XValue> attributes){
		this.attributes.addAll(attributes);
		this.id = "test_id";
	}
	
	public IXDesign getDesign(){
		return this.design;
	}
	
	public String getSharedId(){
		return this.sharedId;
	}
	
	public Class getClassType(){
		return this.classType;
	}
	
	public void setSharedId(String sharedId){
		this.sharedId = sharedId;
	}
	
	@Override
	public Set<IXValue> getProperties() {
		return properties;
	}

	@Override
	public Set<IXValue> getAttributes() {
		return attributes;
	}

	@Override
	public String getProperty(String s) {
		// Case-insensitive linear scan that returns the first match in set order. XValue does not
		// override equals, so two values whose names differ only in case both stay in the set, and
		// either may be returned.
		for (IXValue property : properties)
			if (property.getName().equalsIgnoreCase(s))
				return property.getValue();
		
		return null;
	}

	@Override
	public String getAttribute(String s) {
		for (IXValue attribute : attributes)
			if (attribute.getName().equalsIgnoreCase(s))
				return attribute.getValue();
		
		return null;
	}

	@Override
	public String toHTML() {
		return html;
	}

	public String toHTML(String s) {
		return html;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getBaseID() {
		return baseID;
	}

	@Override
	public String getParentID() {
		return parentID;
	}

	public IXSymbol getSymbol() {
		return null;
	}

	public IXObjectLocator getObjectLocator() {
		return null;
	}
	
	public String toString(){
		return this.getClassType() + "(" + this.getAttribute("Name") + ")";
	}

}
