package quavilia.pinmapping.tab.model;

import java.util.ArrayList;

/**
 * Represents a single connector entry in a footprint/library definition.
 * Contains the part number, footprint connector name, library symbols, and pin mappings.
 */
public class ConnectorDetail {

    /**
     * Part number of the connector.
     */
    private String connectorPartNumber;
    /**
     * Footprint placeholder name associated with this connector.
     */
    private String footprintConnectorName;
    /**
     * Schematic placeholder drawings associated with this connector.
     */
    private ArrayList<LibrarySymbol> librarySymbols;
    /**
     * Pin mapping definitions belonging to this connector.
     */
    private ArrayList<PinMapping> pinMappings;
    /**
     * Schematic placeholder drawings used for the connector view.
     */
    private ArrayList<LibrarySymbol> connectorLibrarySymbols;


    /**
     * Builds a connector detail.
     *
     * @param pn connector part number
     * @param fpcn footprint placeholder name
     */
    public ConnectorDetail(String pn, String fpcn) {
        // Part number and footprint name are stored as given, null included. All three lists start
        // empty, never null.
        connectorPartNumber = pn;
        footprintConnectorName = fpcn;
        librarySymbols = new ArrayList<LibrarySymbol>();
        pinMappings = new ArrayList<PinMapping>();
        connectorLibrarySymbols = new ArrayList<LibrarySymbol>();
    }

    /**
     * Updates the connector part number.
     *
     * @param pn new part number
     */
    public void setConnectorPartNumber(String pn) {
        connectorPartNumber = pn;
    }

    /**
     * Returns the part number of the connector.
     *
     * @return part number
     */
    public String getConnectorPartNumber() {
        return connectorPartNumber;
    }

    /**
     * Updates the footprint placeholder name.
     *
     * @param fpcn new footprint placeholder
     */
    public void setFootprintConnectorName(String fpcn) {
        footprintConnectorName = fpcn;
    }

    /**
     * Returns the footprint placeholder associated with this connector.
     *
     * @return footprint placeholder name
     */
    public String getFootprintConnectorName() {
        return footprintConnectorName;
    }

    /**
     * Adds a schematic symbol used by this connector.
     *
     * @param ls schematic placeholder drawing
     */
    public void addLibrarySymbol(LibrarySymbol ls) {
        // No duplicate check; the same symbol can be added more than once.
        librarySymbols.add(ls);
    }

    /**
     * Returns the schematic symbols for this connector.
     *
     * @return mutable list of schematic placeholder drawings
     */
    public ArrayList<LibrarySymbol> getLibrarySymbols() {
        // Returns the live list, so caller changes alter this connector. It is separate from
        // connectorLibrarySymbols, and adding to one never affects the other.
        return librarySymbols;
    }

    /**
     * Adds a pin mapping belonging to this connector.
     *
     * @param pm pin mapping definition
     */
    public void addPinMapping(PinMapping pm) {
        // The mapping's own footprintConnectorName is not compared with this connector's name.
        // Duplicates are kept.
        pinMappings.add(pm);
    }

    /**
     * Returns the pin mappings for this connector.
     *
     * @return mutable list of pin mappings
     */
    public ArrayList<PinMapping> getPinMappings() {
        // Live list, not a copy.
        return pinMappings;
    }

    /**
     * Adds a schematic symbol used for connector-centric rendering.
     *
     * @param ls schematic placeholder drawing used by connector rendering
     */
    public void addConnectorLibrarySymbol(LibrarySymbol ls) {
        connectorLibrarySymbols.add(ls);
    }

    /**
     * Returns the schematic symbols used for connector-centric rendering.
     *
     * @return mutable list of schematic placeholder drawings
     */
    public ArrayList<LibrarySymbol> getConnectorLibrarySymbols() {
        // Live list used only for connector-centric rendering.
        return connectorLibrarySymbols;
    }
}
