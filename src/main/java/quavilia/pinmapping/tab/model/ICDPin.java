package quavilia.pinmapping.tab.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Representation of an ICD pin: its name, the signals associated with it and its attributes and
 * properties, kept in one map.
 */
public class ICDPin {

    private String pinName;
    private ArrayList<String> associatedSignals;
    private Map<String, String> attributes;

    public ICDPin(String n) {
        pinName = n;
        associatedSignals = new ArrayList<String>();
        attributes = new LinkedHashMap<String, String>();
    }

    public String getPinName() {
        return pinName;
    }

    public void addAssociatedSignal(String signal) {
        associatedSignals.add(signal);
    }

    public ArrayList<String> getAssociatedSignals() {
        return associatedSignals;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
