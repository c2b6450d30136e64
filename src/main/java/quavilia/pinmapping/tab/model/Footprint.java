package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Represents a footprint element contained under a library device.
 * Tracks the owner device and all connector details defined for the footprint.
 */
public class Footprint {

    /**
     * Device that owns this footprint.
     */
    private LibraryDevice owner;
    /**
     * Connector definitions contributed by this footprint.
     */
    private ArrayList<ConnectorDetail> connectorDetails;


    /**
     * Creates a footprint with a known owner.
     *
     * @param o owning library device
     */
    public Footprint(LibraryDevice o) {
        // The footprint is not added to the owner's list, and setOwner does not move it either.
        // The caller keeps both sides consistent.
        owner = o;
        connectorDetails = new ArrayList<ConnectorDetail>();
    }

    /**
     * Updates the owner device.
     *
     * @param o library device that owns this footprint
     */
    public void setOwner(LibraryDevice o) {
        owner = o;
    }

    /**
     * Returns the owning device.
     *
     * @return library device containing this footprint
     */
    public LibraryDevice getOwner() {
        return owner;
    }

    /**
     * Adds a connector detail to this footprint.
     *
     * @param cd connector detail to append
     */
    public void addConnectorDetail(ConnectorDetail cd) {
        connectorDetails.add(cd);
    }

    /**
     * Returns all connector details defined for the footprint.
     *
     * @return list of connector entries
     */
    public ArrayList<ConnectorDetail> getConnectorDetails() {
        // Live list, not a copy.
        return connectorDetails;
    }
}
