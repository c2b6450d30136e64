package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Representation of a library device.
 * Holds the associated footprints and cavities for the device.
 */
public class LibraryDevice {

    /**
     * Display name of the device.
     */
    private String name;
    /**
     * Footprints that belong to the device.
     */
    private ArrayList<Footprint> footprints;
    /**
     * Cavities that belong to the device.
     */
    private ArrayList<Cavity> cavities;


    /**
     * Creates a library device wrapper.
     *
     * @param n device name
     */
    public LibraryDevice(String n) {
        // Both lists start empty. addFootprint does not set the footprint's owner.
        name = n;
        footprints = new ArrayList<Footprint>();
        cavities = new ArrayList<Cavity>();
    }

    /**
     * Returns the library device name.
     *
     * @return device name
     */
    public String getName() {
        return name;
    }

    /**
     * Updates the device name.
     *
     * @param n new name
     */
    public void setName(String n) {
        name = n;
    }

    /**
     * Adds a footprint to the device.
     *
     * @param f footprint to append
     */
    public void addFootprint(Footprint f) {
        footprints.add(f);
    }

    /**
     * Returns the footprints declared for the device.
     *
     * @return list of footprints
     */
    public ArrayList<Footprint> getFootprints() {
        // Live lists are returned here and by getCavities.
        return footprints;
    }

    /**
     * Adds a cavity to the device definition.
     *
     * @param cav cavity to append
     */
    public void addCavity(Cavity cav) {
        cavities.add(cav);
    }

    /**
     * Returns the cavities attached to the device.
     *
     * @return list of cavity placeholders
     */
    public ArrayList<Cavity> getCavities() {
        return cavities;
    }
}
