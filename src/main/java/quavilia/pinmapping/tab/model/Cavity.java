package quavilia.pinmapping.tab.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Representation of a library device cavity with its attributes and properties, kept in one map.
 */
public class Cavity {

    private String name;
    private Map<String, String> attributes;

    public Cavity(String n) {
        name = n;
        attributes = new LinkedHashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
