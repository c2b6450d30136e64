package quavilia.pinmapping.tab.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a device with its pins and pin mappings.
 */
public class Device {

    /**
     * Device or symbol display name.
     */
    private String name;
    /**
     * Part number associated with the device.
     */
    private String partNumber;
    /**
     * Current ICD property of the device.
     */
    private String currentIcdProperty;
    /**
     * Pins of the device.
     */
    private ArrayList<Pin> pins;
    /**
     * Ordered map of pin mapping property names to their values.
     */
    private TreeMap<String, String> pinMapping;
    
    /**
     * Starts false and changes only through setResetStatus. resetPinMappings leaves it untouched.
     */
    private boolean resetStatus;

    /**
     * Creates a device wrapper.
     *
     * @param n display name
     * @param pn part number
     * @param cip current ICD property
     */
    public Device(String n, String pn, String cip) {
        name = n;
        partNumber = pn;
        currentIcdProperty = cip;
        pins = new ArrayList<Pin>();
        // TreeMap keeps property names in string order, so "[PIN_SIGNAL_MAP]J10" iterates before
        // "[PIN_SIGNAL_MAP]J2". A null name throws NullPointerException.
        pinMapping = new TreeMap<String, String>();
        resetStatus = false;
    }

    /**
     * Returns the display name.
     *
     * @return device name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the device part number.
     *
     * @return part number
     */
    public String getPartNumber() {
        return partNumber;
    }

    /**
     * Returns the current ICD property.
     *
     * @return property value
     */
    public String getCurrentIcdProperty() {
        return currentIcdProperty;
    }

    /**
     * Returns the pins of this device.
     *
     * @return list of pins
     */
    public List<Pin> getPins() {
        // Returns the live list typed as List, so callers can still add or remove pins.
        return pins;
    }

    /**
     * Adds a pin to the device.
     *
     * @param pin pin instance
     */
    public void addPin(Pin pin) {
        pins.add(pin);
    }

    /**
     * Stores a pin mapping entry.
     *
     * @param propName property name
     * @param propValue property value
     */
    public void addPinMapping(String propName, String propValue) {
        // The same property name replaces the earlier value, so one entry is kept per name.
        pinMapping.put(propName, propValue);
    }

    /**
     * Returns the map of stored pin mappings.
     *
     * @return direct view of stored mappings
     */
    public Map<String, String> getPinMappings() {
        return pinMapping;
    }

    /**
     * Clears all stored pin mappings.
     */
    public void resetPinMappings() {
        // Pins and resetStatus stay as they are.
        pinMapping.clear();
    }
    
    public void setResetStatus(boolean status) {
        resetStatus = status;
    }
    
    public boolean getResetStatus() {
        return resetStatus;
    }
}
