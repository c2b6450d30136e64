package quavilia.pinmapping.tab.model;

/**
 * Data holder linking a footprint connector pad to a schematic pin/cavity.
 */
public class PinMapping {

    /**
     * Footprint pad name (e.g., "12A").
     */
    private String name;
    /**
     * Footprint connector placeholder that owns the pad.
     */
    private String footprintConnectorName;
    /**
     * Cavity/pin identifier mapped to the pad.
     */
    private String cavityName;
    

    /**
     * Builds a pin mapping entry.
     *
     * @param n footprint pin name
     * @param fpcn footprint connector placeholder name
     * @param cn cavity/pin identifier
     */
    public PinMapping(String n, String fpcn, String cn) {
        // Values are stored unvalidated, null allowed. The class defines no equals, so list
        // lookups compare object identity, not field values.
        name = n;
        footprintConnectorName = fpcn;
        cavityName = cn;
    }

    /**
     * Updates the footprint pad label.
     *
     * @param n new pad name
     */
    public void setName(String n) { name = n; }

    /**
     * Returns the footprint pad label.
     *
     * @return footprint pin name
     */
    public String getName() { return name; }

    /**
     * Updates the footprint connector placeholder name.
     *
     * @param fpcn footprint placeholder
     */
    public void setFootprintConnectorName(String fpcn) { footprintConnectorName = fpcn; }

    /**
     * Returns the footprint connector placeholder name.
     *
     * @return footprint connector placeholder
     */
    public String getFootprintConnectorName() { return footprintConnectorName; }

    /**
     * Updates the cavity/pin identifier.
     *
     * @param n cavity name
     */
    public void setCavityName(String n) { cavityName = n; }

    /**
     * Returns the cavity/pin identifier mapped to the footprint pad.
     *
     * @return cavity name
     */
    public String getCavityName() { return cavityName; }
    
}
