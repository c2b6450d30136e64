package quavilia.pinmapping.constraints;

import base.BasePlugin;

import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXNet;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.capture.IXFunctionConductor;
import com.mentor.chs.api.capture.IXFunctionPort;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.constraint.IXAttributesResult;
import com.mentor.chs.plugin.constraint.define.IXDevicePinSpecificationConstraint;

import java.util.Set;

import quavilia.pinmapping.constants.Constants;

/***
 * A constraint that assigns device pins generated on a component a new name based on the pin mapping properties
 * set on that component. The mapping property used is chosen by the name of the conductor the pin is connected to;
 * its value holds "pin,newName" pairs separated by ";".
 */
public class GeneratePinsFromComponentDetailsConstraint extends BasePlugin implements IXDevicePinSpecificationConstraint {


	public GeneratePinsFromComponentDetailsConstraint() {
		super("Connectivity Hub Pin Constraint", "Custom Constaint for Handling Mapped Pins", Constants.VERSION);
	}

	/**
	 * Both overloads hand over the object whose Name selects the mapping property: here the macro
	 * port conductor, below the imported net.
	 */
	@Override
	public boolean match(
			IXDevicePin targetDevicePin,
			Set<? extends IXFunctionPort> netsConnectedThroughPin,
			IXComponent generatedComponent,
			IXFunctionConductor macroPort,
			IXAttributesResult result
		) {
		
		 return assignPinName(targetDevicePin, generatedComponent, result, macroPort);

	}

	@Override
	public boolean match(
			IXDevicePin targetDevicePin,
			IXNet importedNet,
			IXComponent generatedComponent,
			IXAttributesResult result
	) {
		
		return assignPinName(targetDevicePin, generatedComponent, result, importedNet);
		
	}
	
	/**
	 * Returns true only after a new Name was added to the result. False leaves the pin name
	 * unchanged.
	 */
	private boolean assignPinName(
			IXDevicePin targetDevicePin,
			IXComponent generatedComponent,
			IXAttributesResult result,
			IXObject reference
		) {

		try {
			int count = 0;
			String lastScannedValue = "";
			
			for(IXValue property : generatedComponent.getProperties()) {
				// Only the property written for this very net or port is read.
				if(property.getName().equals(Constants.PIN_MAPPING_PREFIX + reference.getAttribute("Name"))) {
					String currentPinName = targetDevicePin.getAttribute("Name");
					for(String mapping : property.getValue().split(";")) {
						String[] pairs = mapping.split(",");
						// The entry whose pin part is this pin wins.
						if(pairs.length > 1 && pairs[0].equals(currentPinName)) {
							result.addAttribute("Name", pairs[1]);
							return true;
						}
						// Counts entries that did not match, and keeps the last scanned value for
						// the branch below.
						count++;
						lastScannedValue = property.getValue();
					}
				}
				else if(property.getName().startsWith(Constants.PIN_MAPPING_PREFIX) && property.getValue().equals(lastScannedValue)) {
					count++;
					if(count > 1) {
						String[] pair = property.getValue().split(",");
						// Only a mapping that lists this pin names it.
						if(pair.length > 1 && pair[0].equals(targetDevicePin.getAttribute("Name"))) {
							result.addAttribute("Name", pair[1]);
							return true;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing attribute, is only logged, and the pin keeps its
			// name.
			System.out.println("ERROR: Connectivity Hub Pin Constraint");
			e.printStackTrace();

		}
		
		return false;
		
	}
}
