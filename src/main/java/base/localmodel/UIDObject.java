/*
 * Holds a detached snapshot of an object as plain strings: name, id, base id, parent id, HTML
 * text, a short type name, and property and attribute maps. Constructors fill it from an IX object
 * (with all attributes or only chosen ones), from a DOM element, or from given strings. After
 * that, only the setters and addProperty change it. Identity rests on the id alone, so snapshots
 * with equal ids merge in hash sets whatever their other fields hold.
 */
package base.localmodel;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Class that represents a usable object for bookkeeping purposes.
 * <br/><br/>
 * It stores the most important attributes of an object whose content is copied into this class
 * from the IX objects. No references to the actual objects are kept.
 * @see XObject
 */
public class UIDObject {
	protected String name;
	protected String id;
	protected String baseID;
	protected String parentID;
	/**
	 * Set from the source's toHTML, or to the name when built from an element; the three-string
	 * constructor leaves it null.
	 */
	protected String html;
	protected String type;
	private Map<String,String> properties = new HashMap<String,String>();
	private Map<String,String> attributes = new HashMap<String,String>();

	public UIDObject(String name, String id, String baseId, String parent, String type){
		super();
		this.parentID = "";
		this.type = "";
		this.name = name;
		this.id = id;
		this.baseID = baseId;
		this.parentID = parent;
		this.html = "";
		this.type = type;
	}
	
	public UIDObject(IXObject obj){
		parentID = "";
		type = "";
		
		
		name = obj.getAttribute("Name");
		id = obj.getID();
		baseID = obj.getBaseID();
		parentID = obj.getParentID();
		html = obj.toHTML();
		// Keeps the part of the runtime class's simple name after its last X, so an XObject source
		// gives "Object". A name with no X stays whole, because lastIndexOf returns -1 and adding
		// 1 gives 0.
		type = obj.getClass().getSimpleName().substring(obj.getClass().getSimpleName().lastIndexOf("X")+1);

		for (IXValue prop : obj.getProperties()){
			properties.put(prop.getName(), prop.getValue());
		}
		
		for (IXValue prop : obj.getAttributes()){
			attributes.put(prop.getName(), prop.getValue());
		}
	}
	
	public UIDObject(IXObject obj, Set<String> loadAttributes){
		parentID = "";
		type = "";

		name = obj.getAttribute("Name");
		id = obj.getID();
		baseID = obj.getBaseID();
		parentID = obj.getParentID();
		html = obj.toHTML();
		type = obj.getClass().getSimpleName().substring(obj.getClass().getSimpleName().lastIndexOf("X")+1);

		for (IXValue prop : obj.getProperties()){
			properties.put(prop.getName(), prop.getValue());
		}
		// Only names in loadAttributes for which the source has a non-null value are copied; the
		// other names are absent from the map, not mapped to null.
		for (String attribute : loadAttributes){
			if (obj.getAttribute(attribute) != null)
				attributes.put(attribute, obj.getAttribute(attribute));
		}
	}
	
	public UIDObject(String name, String id, String baseID) {
		super();
		this.parentID = "";
		this.type = "";
		this.name = name;
		this.id = id;
		this.baseID = baseID;
	}
	
	/**
	 * Missing DOM attributes read as empty strings, not null. The name doubles as the HTML text,
	 * the tag name becomes the type, and both maps stay empty.
	 */
	public UIDObject(Element node){
		parentID = "";
		type = "";

		this.id = node.getAttribute("id");
		this.name = node.getAttribute("name");
		this.baseID = node.getAttribute("baseid");
		this.parentID = node.getAttribute("parentid");
		this.html= name;
		this.type = node.getTagName();
	}
	
	
	//next are getters and setters
	
	public void setName(String name){
		this.name=name;
	}
	
	public Map<String,String> getProperties(){
		return this.properties;
	}
	public Map<String,String> getAttributes(){
		return this.attributes;
	}
	
	public void addProperty(String key,String value){
		this.properties.put(key, value);
	}

	public String getType(){
		return this.type;
	}
	public String getBaseID(){
		return this.baseID;
	}
	
	public String toHtml(){
		return this.html;
	}
	
	public String getParentID(){
		return this.parentID;
	}

	/**
	 * A null argument leaves the current parent id in place.
	 */
	public void setParentId(String parentId){
		if (parentId!=null)
			this.parentID = parentId;
	}
	
	public void setBaseId(String baseId){
		this.baseID = baseId;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String toString(){
		return name;
	}
	
	@Override
	public int hashCode() {
        return id.hashCode();
	}
	
	/**
	 * Accepts any UIDObject subclass and compares ids only, so both sides need a non-null id, as
	 * hashCode does.
	 */
	public boolean equals(Object obj){
		if (obj instanceof UIDObject)
			return ((UIDObject)obj).getId().equals(id);
		
		return false;
	}
	
}
