/*
 * Builds one table row from a device pin and its conductors, with a child row for each signal a
 * conductor carries. When a device is given, its pin mappings are searched for the pin's current
 * name under each of the row's nets. Any original name found is written back to the row and to the
 * device pin itself.
 */
package quavilia.pinmapping.tab.ui.tableModel;

import base.tables.fx.ITreeTableRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.model.Conductor;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.Pin;

public class PinMappingTableRow extends ITreeTableRow {

	   public String pinName = "";
	   
	   public String netName = "";
	   
	   String carrier = "";

	String partNumber = "";


	   String color = ""; 	      

	   String type = "S"; // 'C' Carrier 'S' Signal

	   public int validated = Constants.DELETE;

	   public String validationMessage = "";

	   public String originalDevicePinName = "";

	    
	
	// used to create datastructures that refer to rows, but do not actually want to fill them with data
	private PinMappingTableRow() {
	}
	
	public PinMappingTableRow(Device device, Pin devicePin) {
		pinName = devicePin.getName();
		originalDevicePinName = pinName;

		// Net names are joined with ", " across conductors, colour keeps the last non-empty value,
		// and carrier, part number and type come from the last conductor.
		for (Conductor conductor : devicePin.getConductors()) {
			if (!netName.isEmpty()) netName += ", ";
			 netName += conductor.getName();

			if (!conductor.getColor().isEmpty()) {
				color = conductor.getColor();
			}
			
			carrier = conductor.getCarrier();
			partNumber = conductor.getPartNumber();

			type = conductor.getType();

			// children are the conductor's carried signals
			for (String carriedSignal : conductor.getCarriedSignals()) {
				// Each child row holds only the signal name, in its carrier field; every other
				// field keeps its default.
				PinMappingTableRow row = new PinMappingTableRow();
				row.carrier = carriedSignal;
				this.getChildren().add(row);
			}
		}
		if (device == null) return;
		
		// Pin mappings are stored per net as "original,new;original,new" pairs; look up new -> original per net.
		Map<String, Map<String, String>> existingPropertyOriginalsLookup = new HashMap<>();

	    for (String property : device.getPinMappings().keySet()) {
	        String value = device.getPinMappings().get(property);
	        if (value == null || value.isEmpty()) continue;

	        for (String pair : value.split(";")) {
	            String[] parts = pair.split(",");
	            // Pairs without exactly one comma are skipped; when two pairs under one net share
	            // a new name, the later one wins.
	            if (parts.length == 2) {
	                String originalPin = parts[0].trim();
	                String newPin = parts[1].trim();

	                existingPropertyOriginalsLookup
	                    .computeIfAbsent(property, k -> new HashMap<>())
	                    .put(newPin, originalPin);
	            }
	        }
	    }
	    
	    String currentPinNameInRow = this.pinName;
	    String trueOriginalForUnmapped = null;

	    // The first net with a match decides. Example: a mapping N1 = "A1,B2;A3,B4" and a pin
	    // named B2 on net N1 give A1.
	    for (String net : splitNets(netName)) {
	        Map<String, String> netOriginals = existingPropertyOriginalsLookup.get(net);
	        if (netOriginals == null) continue;
	        
	        String foundOriginal = netOriginals.get(currentPinNameInRow);
	        if (foundOriginal != null) {
	            trueOriginalForUnmapped = foundOriginal;
	            break;
	        }
	    }

	        // With no match the pin keeps its current name, so the writes below leave it
	        // unchanged.
	        if (trueOriginalForUnmapped == null) {
	        	trueOriginalForUnmapped = originalDevicePinName;
	        }

		    // This renames the device's pin as well as the row.
		    devicePin.setName(trueOriginalForUnmapped);
		    originalDevicePinName = trueOriginalForUnmapped;
		    this.pinName = trueOriginalForUnmapped;
		}
	

	private static List<String> splitNets(String s) {
	    if (s == null || s.isEmpty()) return Collections.emptyList();
	    
	    // Splits on commas with any surrounding whitespace and drops empty pieces, so "N1 , N2,"
	    // gives [N1, N2].
	    String[] parts = s.split("\\s*,\\s*");
	    
	    List<String> out = new ArrayList<>(parts.length);
	    for (String p : parts) if (!p.isEmpty()) out.add(p);
	    return out;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(String validationMessage) {
		this.validationMessage = validationMessage;
	}

	/**
	 * True only when validated equals DELETE, which is also its initial value.
	 */
	public boolean isUnmapped() {
		if (validated == Constants.DELETE)
			return true;
		else
			return false;
	}
	

}
