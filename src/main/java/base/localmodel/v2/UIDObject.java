package base.localmodel.v2;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the v2 model: a name, a process-wide id from UIDGenerator, and copied attributes and
 * properties. No reference to a host object is kept.
 */
public class UIDObject {
	private String name;
	private final String id = String.valueOf(UIDGenerator.generateID());
	private final Map<String, String> attributes = new HashMap<String, String>();
	private final Map<String, String> properties = new HashMap<String, String>();

	public UIDObject() {
	}

	public UIDObject(IXObject obj) {
		this.name = obj.getAttribute("Name");
		for (IXValue value : obj.getAttributes()) {
			attributes.put(value.getName(), value.getValue());
		}
		for (IXValue value : obj.getProperties()) {
			properties.put(value.getName(), value.getValue());
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
