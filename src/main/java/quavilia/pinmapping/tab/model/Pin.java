package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Representation of a device pin and the conductors wired to it.
 */
public class Pin {

    /**
     * Pin name.
     */
    private String name;
    /**
     * Conductors attached to the pin.
     */
    private ArrayList<Conductor> conductors;

    public Pin(String n) {
        name = n;
        conductors = new ArrayList<Conductor>();
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public void addConductor(Conductor c) {
        conductors.add(c);
    }

    public ArrayList<Conductor> getConductors() {
        return conductors;
    }
}
