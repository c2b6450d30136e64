package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Representation of an ICD entry within the Pin Mapping panel.
 * Stores identifying information, release state, the attached library device, and the ICD's pins.
 */
public class ICD {

    /**
     * ICD name.
     */
    private String name;
    /**
     * Revision identifier for the ICD.
     */
    private String revision;
    /**
     * Release status.
     */
    private String release;
    /**
     * Library definition backing this ICD, if available.
     */
    private LibraryDevice libraryDevice;
    /**
     * Pins of the ICD.
     */
    private ArrayList<ICDPin> pins;

    
    /**
     * Creates an ICD record without linking a library definition.
     *
     * @param name ICD name
     * @param rev revision identifier
     * @param rel release status
     */
    public ICD(String name, String rev, String rel) {
        // No library device here. getLibraryDevice returns null until setLibraryDevice is called.
        this.name = name;
        revision = rev;
        release = rel;

        libraryDevice = null;

        pins = new ArrayList<ICDPin>();
    }

    /**
     * Creates an ICD record tied to a specific library definition.
     *
     * @param name ICD name
     * @param rev revision identifier
     * @param rel release status
     * @param ld associated library device
     */
    public ICD(String name, String rev, String rel, LibraryDevice ld) {
        this.name = name;
        revision = rev;
        release = rel;

        // ld is stored as given and may still be null.
        libraryDevice = ld;

        pins = new ArrayList<ICDPin>();
    }

    /**
     * Returns the ICD name.
     *
     * @return ICD name
     */
    public String getName() {
        return name;
    }

    /**
     * Updates the ICD name.
     *
     * @param n new name text
     */
    public void setName(String n) {
        name = n;
    }

    /**
     * Returns the revision identifier.
     *
     * @return revision string
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Updates the revision identifier.
     *
     * @param r new revision
     */
    public void setRevision(String r) {
        revision = r;
    }

    /**
     * Returns the attached library definition, if any.
     *
     * @return associated {@link LibraryDevice} or {@code null}
     */
    public LibraryDevice getLibraryDevice() {
        return libraryDevice;
    }

    /**
     * Assigns a library definition to this ICD.
     *
     * @param libraryDevice library device tied to this ICD
     */
    public void setLibraryDevice(LibraryDevice libraryDevice) {
        this.libraryDevice = libraryDevice;
    }

    /**
     * Adds a pin to this ICD.
     *
     * @param ip pin entry to append
     */
    public void addPin(ICDPin ip) {
        // No duplicate or ordering check; pins keep insertion order.
        pins.add(ip);
    }

    /**
     * Returns the pins captured for this ICD.
     *
     * @return list of {@link ICDPin} instances
     */
    public ArrayList<ICDPin> getPins() {
        // Live list, so caller edits change this ICD.
        return pins;
    }

    /**
     * Returns the release state.
     *
     * @return release value
     */
    public String getRelease() {
        // There is no setter, so release is fixed at construction.
        return release;
    }
}
