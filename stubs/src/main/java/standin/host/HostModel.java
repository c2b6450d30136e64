/* Stand-in for the host CAD program (not the real host): the design it reads from a JSON data file
 * and the ICD library it reads from the stand-in server's ICD store, as generic host objects. */
package standin.host;

import com.mentor.chs.api.IXConnectivity;
import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXLibrary;
import com.mentor.chs.api.IXLibraryObject;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXProject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.XRelatedEntityType;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXAttributeSetter;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every host object is one proxy over the host interfaces its "type" names, backed by attribute
 * and property maps and named child lists. A getter "getFoo()" reads the field "foo": a list of
 * objects (inline or by id) for a set, one object for a single value. A set with no such field
 * holds, on the design, project or connectivity, every object of its element type, and on any
 * other object the objects of that type that list it.
 */
public class HostModel {

	static final String[] PACKAGES = {"com.mentor.chs.api.", "com.mentor.chs.api.capture.", "com.mentor.chs.api.define.", "com.mentor.chs.api.icd."};
	private static final Map<String, String> ICD_NAMES = Map.ofEntries(Map.entry("name", "Name"), Map.entry("revision", "Revision"),
			Map.entry("partnumber", "PartNumber"), Map.entry("partrevision", "PartRevision"), Map.entry("footprintname", "FootprintName"),
			Map.entry("optionexpression", "OptionExpression"), Map.entry("releaselevel", "ReleaseLevel"), Map.entry("role", "Role"),
			Map.entry("description", "Description"), Map.entry("pinname", "PinName"), Map.entry("netname", "NetName"),
			Map.entry("isshield", "IsShield"), Map.entry("signalgrouppath", "SignalGroupPath"));

	public final Map<String, IXObject> byId = new LinkedHashMap<>();
	public final List<IXObject> objects = new ArrayList<>();
	final List<IXObject> library = new ArrayList<>();
	final List<String> initialSelection = new ArrayList<>();
	IXDesign design;
	IXProject project;
	private final File icdStore;
	private final Map<String, Object[]> icdCache = new LinkedHashMap<>();
	/** Told of each attribute or property written through an attribute setter. */
	BiConsumer<IXObject, String> onChange = (object, change) -> System.out.println(change);
	private int nextId = 1;

	public HostModel(File designFile, File icdStore) throws Exception {
		this.icdStore = icdStore;
		JSONObject root = new JSONObject(Files.readString(designFile.toPath()));
		project = (IXProject) create(root.getJSONObject("project"), "IXProject", null, objects);
		design = (IXDesign) create(root.getJSONObject("design"), null, null, objects);
		JSONArray list = root.optJSONArray("objects");
		for (int i = 0; list != null && i < list.length(); i++) {
			create(list.getJSONObject(i), null, null, objects);
		}
		list = root.optJSONArray("library");
		for (int i = 0; list != null && i < list.length(); i++) {
			create(list.getJSONObject(i), null, null, library);
		}
		list = root.optJSONArray("selection");
		for (int i = 0; list != null && i < list.length(); i++) {
			initialSelection.add(list.getString(i));
		}
	}

	/** The ICDs of the store, read again when their file changed; getID() is the server's UID. */
	public synchronized List<IXICD> icds() {
		List<IXICD> result = new ArrayList<>();
		File[] folders = icdStore == null ? null : icdStore.listFiles(File::isDirectory);
		if (folders == null) {
			return result;
		}
		java.util.Arrays.sort(folders);
		for (File folder : folders) {
			File xml = new File(folder, "icd.xml");
			if (!xml.isFile()) {
				continue;
			}
			Object[] cached = icdCache.get(folder.getName());
			if (cached == null || (Long) cached[0] != xml.lastModified()) {
				try {
					Element icd = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
							.getDocumentElement().getElementsByTagName("icd").item(0);
					cached = new Object[]{xml.lastModified(), fromXml(icd, "IXICD", folder.getName())};
					icdCache.put(folder.getName(), cached);
				} catch (Exception e) {
					System.out.println("Stand-in host: cannot read " + xml + ": " + e.getMessage());
					continue;
				}
			}
			result.add((IXICD) cached[1]);
		}
		return result;
	}

	public IXLibrary getLibrary() {
		return partNumber -> {
			for (IXObject object : library) {
				if (object instanceof IXLibraryObject && partNumber != null && partNumber.equals(object.getAttribute("PartNumber"))) {
					return (IXLibraryObject) object;
				}
			}
			return null;
		};
	}

	private IXObject fromXml(Element element, String type, String id) {
		Handler handler = new Handler(id, type(type), null);
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			String name = ICD_NAMES.get(attribute.getNodeName());
			if (name != null) {
				handler.attributes.put(name, attribute.getNodeValue());
			}
		}
		IXObject object = handler.proxy();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element)) {
				continue;
			}
			Element e = (Element) child;
			if (e.getTagName().equals("property")) {
				handler.properties.put(e.getAttribute("name"), e.getAttribute("val"));
			} else if (e.getTagName().equals("icdusagedefinition")) {
				for (Node pin = e.getFirstChild(); pin != null; pin = pin.getNextSibling()) {
					if (pin instanceof Element && ((Element) pin).getTagName().equals("pinsignalassociation")) {
						handler.children("pinSignalAssociations").add(fromXml((Element) pin, "IXICDPin", id + "/" + ((Element) pin).getAttribute("id")));
					}
				}
			} else if (e.getTagName().equals("icdassociatedsignal")) {
				handler.children("associatedSignals").add(fromXml(e, "IXICDAssociatedSignal", id + "/" + e.getAttribute("id")));
			}
		}
		return object;
	}

	private Class<?>[] type(String names) {
		List<Class<?>> types = new ArrayList<>();
		for (String name : names.split("[ ,]+")) {
			types.add(find(name));
		}
		// Symbols are no host objects in the API, but every stand-in object answers as one.
		if (types.stream().noneMatch(IXObject.class::isAssignableFrom)) {
			types.add(IXObject.class);
		}
		return types.toArray(new Class<?>[0]);
	}

	static Class<?> find(String simpleName) {
		for (String p : PACKAGES) {
			try {
				return Class.forName(p + simpleName);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		throw new IllegalArgumentException("Unknown host type " + simpleName);
	}

	private IXObject create(JSONObject json, String defaultType, IXObject owner, List<IXObject> into) {
		String id = json.optString("id", "obj" + nextId++);
		Handler handler = new Handler(id, type(json.optString("type", defaultType)), owner);
		handler.json = json;
		JSONObject values = json.optJSONObject("attributes");
		for (String key : values == null ? Collections.<String>emptySet() : values.keySet()) {
			handler.attributes.put(key, values.getString(key));
		}
		values = json.optJSONObject("properties");
		for (String key : values == null ? Collections.<String>emptySet() : values.keySet()) {
			handler.properties.put(key, values.getString(key));
		}
		IXObject object = handler.proxy();
		byId.put(id, object);
		into.add(object);
		// Inline children are created now, references by id are resolved when first read.
		for (String key : json.keySet()) {
			JSONArray list = json.optJSONArray(key);
			for (int i = 0; list != null && i < list.length(); i++) {
				if (list.get(i) instanceof JSONObject) {
					list.put(i, create(list.getJSONObject(i), null, object, into).getID());
				}
			}
			if (json.get(key) instanceof JSONObject && !key.equals("attributes") && !key.equals("properties")) {
				json.put(key, create(json.getJSONObject(key), null, object, into).getID());
			}
		}
		return object;
	}

	private static class Value implements IXValue {
		private final String name, value;

		Value(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	private class Handler implements InvocationHandler {
		final String id;
		final Class<?>[] types;
		final IXObject owner;
		final Map<String, String> attributes = new LinkedHashMap<>();
		final Map<String, String> properties = new LinkedHashMap<>();
		final Map<String, List<IXObject>> lists = new LinkedHashMap<>();
		JSONObject json = new JSONObject();
		IXObject self;

		Handler(String id, Class<?>[] types, IXObject owner) {
			this.id = id;
			this.types = types;
			this.owner = owner;
		}

		IXObject proxy() {
			self = (IXObject) Proxy.newProxyInstance(HostModel.class.getClassLoader(), types, this);
			return self;
		}

		List<IXObject> children(String field) {
			return lists.computeIfAbsent(field, f -> new ArrayList<>());
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			switch (name) {
				case "toString": return types[0].getSimpleName().substring(2) + " " + (attributes.containsKey("Name") ? attributes.get("Name") : id);
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				case "getAttribute": return attributes.get((String) args[0]);
				case "getProperty": return properties.get((String) args[0]);
				case "getAttributes": return values(attributes);
				case "getProperties": return values(properties);
				case "getID": case "getBaseID": return id;
				case "getParentID": return owner == null ? "" : owner.getID();
				case "toHTML": return String.valueOf(self);
				case "getName": case "getFolderName": return attributes.get("Name");
				case "getOwner": return owner;
				case "getDesign": return design;
				case "getAttributeSetter": return setter();
				case "getConnectivity": return (IXConnectivity) () -> all(IXDevice.class);
				case "getRelatedEntityType": return XRelatedEntityType.valueOf(attributes.get("RelatedEntityType"));
				case "getLibraryDevice": return getLibrary().getLibraryObject(attributes.get("PartNumber"));
				case "getSVG":
					try {
						((Writer) args[0]).write(json.optString("svg"));
					} catch (java.io.IOException e) {
						throw new RuntimeException(e);
					}
					return null;
				default:
			}
			if (!name.startsWith("get") || (args != null && args.length > 0)) {
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
			String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
			if (!Set.class.isAssignableFrom(method.getReturnType())) {
				return json.has(field) ? byId.get(json.getString(field)) : null;
			}
			Class<?> element = elementType(method.getGenericReturnType());
			Set<Object> result = new LinkedHashSet<>();
			if (lists.containsKey(field) || json.optJSONArray(field) != null) {
				result.addAll(list(field));
			} else if (self == design || self == project) {
				result.addAll(all(element));
			} else {
				for (IXObject other : objects) {
					Handler h = (Handler) Proxy.getInvocationHandler(other);
					if (element.isInstance(other) && h.json.keySet().stream().anyMatch(k -> h.list(k).contains(self))) {
						result.add(other);
					}
				}
			}
			result.removeIf(o -> !element.isInstance(o));
			return result;
		}

		List<IXObject> list(String field) {
			if (!lists.containsKey(field)) {
				JSONArray ids = json.optJSONArray(field);
				List<IXObject> list = children(field);
				for (int i = 0; ids != null && i < ids.length(); i++) {
					IXObject object = byId.get(ids.getString(i));
					if (object == null) {
						throw new IllegalArgumentException("Unknown object id " + ids.getString(i));
					}
					list.add(object);
				}
			}
			return lists.get(field);
		}

		private IXAttributeSetter setter() {
			return new IXAttributeSetter() {
				public void addAttribute(String name, String value) {
					attributes.put(name, value);
					onChange.accept(self, "attribute " + self + " : " + name + " = " + value);
				}

				public void addProperty(String name, String value) {
					properties.put(name, value);
					onChange.accept(self, "property " + self + " : " + name + " = " + value);
				}

				public void removeProperty(String name) {
					properties.remove(name);
					onChange.accept(self, "property " + self + " : " + name + " removed");
				}
			};
		}
	}

	private static Set<IXValue> values(Map<String, String> map) {
		Set<IXValue> values = new LinkedHashSet<>();
		map.forEach((k, v) -> values.add(new Value(k, v)));
		return values;
	}

	@SuppressWarnings("unchecked")
	<T> Set<T> all(Class<T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (IXObject object : objects) {
			if (type.isInstance(object)) {
				result.add((T) object);
			}
		}
		return result;
	}

	private static Class<?> elementType(Type type) {
		Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
		if (arg instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) arg).getRawType();
		}
		return arg instanceof Class ? (Class<?>) arg : Object.class;
	}
}
