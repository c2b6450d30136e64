/*
 * Shared constants for the pin mapping plugin: its version, panel and toolbar labels, icon names
 * and sizes, row validation codes, component property names and layout heights.
 */
package quavilia.pinmapping.constants;

public class Constants {
    /**
     * Returned as the version by the unmapped-pins check, the pin name constraint and the output
     * tab, so one change updates all three.
     */
    public static final String VERSION = "1.41";

    /**
     * These three headings end in ": " so that a name can be appended to them directly.
     */
    public static final String COMPONENT_CONNECTIVITY = "Component Connectivity: ";
    public static final String LIBRARY_DEVICE_DETAILS = "Library Device Pin Details: ";
    public static final String ICD_DETAILS = "ICD Pin Details: ";

    // ELEMENT PANEL
    public static final String PIN_NAME = "Pin Name";
    public static final String CONNECTOR_PART_NUMBER = "Connector P/N";
    public static final String FOOTPRINT_PIN = "Footprint Pin";
    public static final String NETS_WIRES = "Nets/Wires";
    public static final String ELECTRICAL_PIN_NAME = "Electrical Pin Name";
    public static final String NET = "Net";
    public static final String CARRIER_SIGNAL = "Carrier/Signal";
    public static final String CABLE_PART_NUMBER = "Cable P/N";
    public static final String WIRE_COLOR = "Wire Color";
    public static final String PIN_MANUALLY_UNMAPPED = "Pin manually unmapped";
    /**
     * Component properties whose names start with this prefix hold pin mappings as "pin,name"
     * pairs joined by ";". The pin constraint looks for the prefix followed by the net or port
     * name. The unmapped-pins check matches the same text as a literal, so a change here must also
     * be made there.
     */
    public static final String PIN_MAPPING_PREFIX = "[PIN_SIGNAL_MAP]";
    public static final String WARNING_ICON = "warning";
    public static final String DELETE_ICON = "delete";
    public static final String COMPLETE_ICON = "complete";
    public static final String COMPLETE_MULTIPLE_ICON = "complete_multiple";
    public static final int VALIDATION_ICON_SIZE = 16;
    public static final String PREF_ROOT = "com.siemens.pinmapping";
    public static final String ASSOCIATED_COLUMN_ORDER_KEY = "associatedDataColumnOrder";
    public static final String ICD_PROPERTY_NAME = "ASSOCIATED ICD(S)";
    public static final String ICD_SEPARATOR = ":";
    public static final int SEPARATOR_HEIGHT = 16;

    // TOOLBAR
    public static final int TOOLBAR_ICON_SIZE = 24;
    public static final String MAP_ICON = "link-large";
    public static final String UNMAP_ICON = "unlink";
    public static final String SHOW_FOOTPRINT_ICON = "view_footprint";
    public static final String TOGGLE_MAPPED_PINS_ICON = "link_visible";
    public static final String OPEN_ICD_ICON = "open_web";
    public static final String SAVE_CONSTRUCTIVE_ICON = "save_folder_constructive";
    public static final String SAVE_DESTRUCTIVE_ICON = "save_folder_destructive";
    public static final String NEW_ICD_REV_ICON = "revise_icd";
    public static final String VIEW_DEVICE_ICON = "view_device";
    public static final String COMPARE_ICD_ICON = "compare_icd";
    public static final String DELETE_MAPPINGS_ICON = "delete_all_pin_map";
    public static final String SAVE_DETAILS_ICON = "save";
    /**
     * Validation codes of the pin rows, each named after the icon it shows: unmapped, partial or
     * duplicate, mapped, mapped to several nets. Keep the four values distinct.
     */
    public static final int DELETE = 0;
    public static final int WARNING = 1;
    public static final int COMPLETE = 2;
    public static final int COMPLETE_MULTIPLE = 3;

    public static final String TAB_NAME = "Connectivity Hub";
    public static final String PIN_PREDICT_PROPERTY_NAME = "Pin_Predict_Property_Name";
    public static final String SIGNAL_NAME = "Signal_Name";
    public static final String FOOTPRINT_TO_ICD_PROPERTY = "ConnectivityHub_Footprint_Pin_to_ICD";

    public static final double BUTTON_HEIGHT = 32.0;
    public static final double VBOX_SPACING = 2.0;
    public static final double LABEL_HEIGHT_FOR_GROUP_TEXT = 15.0;
    /**
     * Equals BUTTON_HEIGHT + VBOX_SPACING + LABEL_HEIGHT_FOR_GROUP_TEXT, that is 32 + 2 + 15 = 49.
     */
    public static final double TARGET_TOOLBAR_TOTAL_HEIGHT = 49.0;
}
