/*
 * Persists the pin mapping edited in the Pin Mapping panel onto the first selected component, as
 * one "[PIN_SIGNAL_MAP]<net>" property per net whose value lists "original,mapped" pin pairs
 * joined by ";". execute checks in turn that the output window, panel, row set, selection,
 * attribute setter and mapping mode exist, and on the first failure logs, shows an error dialog
 * and returns false. saveDetails then drops a stale ICD association, reads the stored mappings
 * back so rows can be traced to their original pins, rebuilds the per-net maps from the table
 * rows, writes or removes each net's property, and refreshes the shared static device.
 * removePinMapping edits a single net's property on its own.
 */
package quavilia.pinmapping.actions;

import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.PinMappingAction;
import quavilia.pinmapping.tab.PinMappingOutputWindow;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.ui.panels.PinMappingPanel;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableRow;

public class SaveDetailsAction implements IXPlatformArchitectureDesignAction {
    /**
     * Shared through a static field; saveDetails reloads its pin mappings only when it is non-null
     * and its name equals the saved component's "Name" attribute.
     */
    public static Device device;

    @Override
    public boolean execute(IXApplicationContext context) {
        PinMappingOutputWindow outputWindow = PinMappingAction.getPinMappingOutputWindowInstance();
        if (outputWindow == null) {
            System.err.println("SaveDetailsAction: PinMappingOutputWindow instance is null. Cannot save.");
            // The dialog is queued on the Swing event thread, and execute returns false at once
            // without waiting for it.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Pin Mapping tab is not open or initialized.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        PinMappingPanel pinMappingPanel = outputWindow.getPinMappingPanel();
        if (pinMappingPanel == null) {
            System.err.println("SaveDetailsAction: PinMappingPanel instance is null. Cannot save.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Pin Mapping panel is not initialized.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        Set<PinMappingTableRow> fullRowSet = pinMappingPanel.getElectricalDetailsPanel().getFullRowSet();
        if (fullRowSet == null) {
            System.err.println("SaveDetailsAction: Table models are null. Cannot save.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Table data not available. Please ensure a component is selected and the tab is fully loaded.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        // Testing hasNext first keeps the next() call below from failing on an empty selection.
        if (!context.getSelectedObjects(IXComponent.class).iterator().hasNext()) {
            System.err.println("SaveDetailsAction: No component descriptor set to save properties to.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "No component selected to save properties to.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        // Only the first selected component is saved, even when several are selected.
        IXComponent component = context.getSelectedObjects(IXComponent.class).iterator().next();
        if (component == null) {
            System.err.println("SaveDetailsAction: Selected component object is null. Cannot save.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Selected component object is no longer valid. Please re-select.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        IXAttributeSetter setter = component.getAttributeSetter();
        if (setter == null) {
            System.err.println("SaveDetailsAction: Selected component object attribute setter is null. Cannot save.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Unable to write to selected component. Please try again.", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        // Only the presence of a selected mode is checked; its value is not passed on to
        // saveDetails.
        String selectedItem = pinMappingPanel.getElectricalDetailsPanel().mode.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            System.err.println("SaveDetailsAction: Pin mapping mode is null. Cannot save.");
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(context.getParentFrame(), "Please select a Pin Mapping mode", "Save Error", JOptionPane.ERROR_MESSAGE));
            return false;
        }
        saveDetails(fullRowSet, component, context);
        return true;
    }

    private void saveDetails(Set<PinMappingTableRow> fullRowSet, IXComponent component, IXApplicationContext context) {
        // Runs before the mappings are rebuilt, so a dangling ICD reference is cleared even if no
        // mapping changes.
        removeICD(component, context);

        // net -> (mapped pin -> original pin), taken from the stored properties
        Map<String, Map<String, String>> existingPropertyOriginalsLookup = new HashMap<>();
        // Builds the reverse lookup from the stored properties, e.g. "[PIN_SIGNAL_MAP]CAN_H" =
        // "A1,B2;A3,B4" gives CAN_H -> {B2=A1, B4=A3}; names with nothing after the prefix, empty
        // values and pairs without exactly two comma fields are skipped.
        for (IXValue prop : component.getProperties()) {
            String name = prop.getName();
            if (name != null && name.startsWith("[PIN_SIGNAL_MAP]")) {
                String net = name.substring("[PIN_SIGNAL_MAP]".length());
                if (net.isEmpty()) continue;
                String value = prop.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String pair : value.split(";")) {
                        String[] parts = pair.split(",");
                        if (parts.length == 2) {
                            String originalPin = parts[0].trim();
                            String newPin = parts[1].trim();
                            existingPropertyOriginalsLookup
                                    .computeIfAbsent(net, k -> new HashMap<>())
                                    .put(newPin, originalPin);
                        }
                    }
                }
            }
        }

        // Sorted by net; each inner map keeps row order and is keyed by original pin, so a later
        // row with the same original pin on the same net replaces the earlier pair.
        Map<String, LinkedHashMap<String, String>> authoritativeNetMappings = new TreeMap<>();

        for (PinMappingTableRow row : fullRowSet) {

            // Kept rows: the current pin is looked up as a mapped pin in each of the row's nets
            // and the first hit gives its original, falling back to the row's own original pin;
            // e.g. pin B2 on "CAN_H, CAN_L" with CAN_H -> {B2=A1} resolves to A1 and adds A1=B2 to
            // both nets.
            if (row.validated != Constants.DELETE) {
                String currentPinNameInRow = row.pinName;
                String resolvedOriginalPinName = null;

                for (String net : splitNets(row.netName)) {
                    Map<String, String> netOriginals = existingPropertyOriginalsLookup.get(net);
                    if (netOriginals == null) continue;

                    String foundOriginal = netOriginals.get(currentPinNameInRow);
                    if (foundOriginal != null) {
                        resolvedOriginalPinName = foundOriginal;
                        break;
                    }
                }
                if (resolvedOriginalPinName == null) {
                    resolvedOriginalPinName = row.originalDevicePinName;
                }

                for (String net : splitNets(row.netName)) {
                    LinkedHashMap<String, String> pinMapForNet = authoritativeNetMappings
                            .computeIfAbsent(net, k -> new LinkedHashMap<>());

                    pinMapForNet.put(resolvedOriginalPinName, currentPinNameInRow);
                }
                // Writing the resolved original back keeps the table row consistent with what is
                // saved, so a later save resolves it the same way.
                row.originalDevicePinName = resolvedOriginalPinName;
                row.pinName = currentPinNameInRow;

            } else {
                // Rows marked DELETE add nothing to the new mappings; their pin name is reset to
                // the resolved original, e.g. a deleted B2 stored as A1 becomes A1 again.
                String currentPinNameInRow = row.pinName;
                String trueOriginalForUnmapped = null;

                for (String net : splitNets(row.netName)) {
                    Map<String, String> netOriginals = existingPropertyOriginalsLookup.get(net);
                    if (netOriginals == null) continue;

                    String foundOriginal = netOriginals.get(currentPinNameInRow);

                    if (foundOriginal != null) {
                        trueOriginalForUnmapped = foundOriginal;
                        break;
                    }
                }

                if (trueOriginalForUnmapped == null) {
                    trueOriginalForUnmapped = row.originalDevicePinName;
                }
                row.originalDevicePinName = trueOriginalForUnmapped;
                row.pinName = trueOriginalForUnmapped;
            }
        }

        // Nets present only in the stored properties are included so that their now-unused
        // properties are removed below.
        Set<String> allRelevantNets = new TreeSet<>();
        allRelevantNets.addAll(authoritativeNetMappings.keySet());
        allRelevantNets.addAll(existingPropertyOriginalsLookup.keySet());

        Map<String, String> addedProperties = new HashMap<>();
        for (String net : allRelevantNets) {
            LinkedHashMap<String, String> currentNetMap = authoritativeNetMappings.get(net);
            if (currentNetMap != null && !currentNetMap.isEmpty()) {
                // Joins pairs in insertion order, e.g. {A1=B2, A3=B4} becomes "A1,B2;A3,B4", the
                // same format the lookup above parses.
                String propertyValue = currentNetMap.entrySet().stream()
                        .map(e -> e.getKey() + "," + e.getValue())
                        .collect(Collectors.joining(";"));
                component.getAttributeSetter().addProperty("[PIN_SIGNAL_MAP]" + net, propertyValue);
                addedProperties.put(net, propertyValue);
            } else {
                // Reached for nets that have stored properties but no kept rows.
                component.getAttributeSetter().removeProperty("[PIN_SIGNAL_MAP]" + net);
            }
        }

        // The device's mappings are replaced wholesale by the values just written, keyed by net.
        if (device != null && device.getName().equals(component.getAttribute("Name"))) {
            device.resetPinMappings();
            for (String propName : addedProperties.keySet()) {
                device.addPinMapping(propName, addedProperties.get(propName));
            }
        }
    }
    /**
     * Splits a comma-separated net list, trimming whitespace around each comma and dropping empty
     * tokens, e.g. "CAN_H , CAN_L," gives [CAN_H, CAN_L]; null or empty input gives an empty list,
     * so such a row touches no net.
     */
    private static List<String> splitNets(String s) {
        if (s == null || s.isEmpty()) return Collections.emptyList();
        String[] p = s.split("\\s*,\\s*");
        List<String> out = new ArrayList<>(p.length);
        for (String t : p) if (!t.isEmpty()) out.add(t);
        return out;
    }

    /**
     * Drops the pairs whose original pin (the first field) equals pinName. "A1,B2;A3,B4" with A1
     * becomes "A3,B4". The property goes only when no pair is left.
     */
    public void removePinMapping(IXComponent component , String pinName , String netName){

        String currentValue = component.getProperty("[PIN_SIGNAL_MAP]" + netName);
        // The whole property is removed when it is absent or holds a single pair whose original is
        // pinName; otherwise each pair is kept unless its original matches pinName.
        if(currentValue != null && (currentValue.split(";").length > 1 || !currentValue.split(",")[0].equals(pinName))) {
            String newValue = "";
            for (String mapping : currentValue.split(";")) {
                if (!mapping.split(",")[0].equals(pinName)) {
                    newValue = newValue + mapping + ";";
                }
            }
            // Strips the separator appended after the last kept pair.
            if (newValue.endsWith(";")) {
                newValue = newValue.substring(0, newValue.length() - 1);
            }
            component.getAttributeSetter().addProperty("[PIN_SIGNAL_MAP]" + netName, newValue);
        }
        else{
            component.getAttributeSetter().removeProperty("[PIN_SIGNAL_MAP]" + netName);
        }
    }
    /**
     * Reads "ASSOCIATED ICD(S)" as "name:revision", split at the first colon, e.g. "PWR:B" gives
     * name PWR and revision B; the property is removed when it is set but no ICD with that name
     * and revision is found, including when it has no colon.
     */
    public void removeICD(IXComponent component, IXApplicationContext context){
        String assignedICD = component.getProperty("ASSOCIATED ICD(S)");
        IXICD icd = null;
        if(assignedICD != null && assignedICD.contains(":")){
            String icdName = assignedICD.substring(0,assignedICD.indexOf(":"));
            String icdRev = assignedICD.substring(assignedICD.indexOf(":")+1);
            // Only whether any match exists matters; the first one returned is taken.
            for(IXICD ix: context.getICDsByNameAndRevision(icdName,icdRev)){
                icd = ix;
                break;
            }
        }
        if(assignedICD != null && icd == null){
            component.getAttributeSetter().removeProperty("ASSOCIATED ICD(S)");
        }
    }

    @Override
    public String getName() {
        return "Save Pin Mapping Details";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }

    @Override
    public String getVersion() {
        return "1.41";
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public Integer getMnemonicKey() {
        return null;
    }

    @Override
    public boolean isAvailable(IXApplicationContext context) {
        // Always available; execute itself checks the tab, selection and mode and reports what is
        // missing.
        return true;
    }

    @Override
    public IXAction.Trigger[] getTriggers() {
        // Offered only through the InvokeFromPlugin trigger.
        return new IXAction.Trigger[]{IXAction.Trigger.InvokeFromPlugin};
    }

    @Override
    public boolean isReadOnly() {
        // Not read-only because execute writes component properties.
        return false;
    }
}
