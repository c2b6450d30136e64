package quavilia.pinmapping.drc;

import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.drc.IXDRCViolationReporter;
import com.mentor.chs.plugin.drc.IXDRCheck;
import com.mentor.chs.plugin.drc.IXPlatformDRCheck;

import java.util.ArrayList;
import java.util.Arrays;

import quavilia.pinmapping.constants.Constants;

/**
 * Reports each pin of a component's same-named device that has conductors but whose Name appears
 * in none of the component's mapping properties.
 */
public class UnmappedPinsDRC implements IXPlatformDRCheck, IXApplicationContextListener {
	
	/**
	 * Set through setApplicationContext. Both helpers read it, so check must not run before it is
	 * set.
	 */
	private IXApplicationContext context;
	
	@Override
	public String getDescription() {
		return "A DRC to check for unmapped pins on components";
	}

	@Override
	public String getName() {
		return "Unmapped Pins Check";
	}

	@Override
	public String getVersion() {
		return Constants.VERSION;
	}

	@Override
	public void begin(IXDRCViolationReporter result) {
	}

	/***
	 * This method determines the mapped pins, and then scans the device and reports on any non mapped pins 
	 * using the reporter
	 * @param result The reporter used for reporting violations
	 * @param object The component to run the check on
	 */
	
	@Override
	public void check(final IXDRCViolationReporter result, final IXObject object) {
		if(object instanceof IXComponent) {
			IXComponent component = (IXComponent) object;
			ArrayList<String> mappedPins = getMappings(component);
			
			IXDevice sourceDevice = getDevice(component);
			
			if(sourceDevice != null) {
				for(IXAbstractPin pin : sourceDevice.getPins()) {
					// Pins without conductors are never reported.
					if(!pin.getConductors().isEmpty()) {
						// Exact match against every token, pin side or signal side. A pin named
						// like a mapped signal therefore counts as mapped.
						if(!mappedPins.contains(pin.getAttribute("Name"))) {
							// {0} and {1} take the pin and the component, in array order.
							result.report(this.getDefaultSeverity(), "Pin {0} on Component {1} has not been mapped.", new IXObject[] {pin, component});
						}
					} 
				}
			}
		}
	}

	@Override
	public void end(IXDRCViolationReporter result) {

	}

	@Override
	public boolean getDefaultAvailability() {
		return true;
	}

	@Override
	public IXDRCheck.Severity getDefaultSeverity() {
		return IXDRCheck.Severity.Error;
	}
	
	/***
	 * A helper method that scans a component's pin mapping properties and collects every name found in them.
	 * @param component The component to scan.
	 * @return A list holding the mapped names.
	 */
	
	private ArrayList<String> getMappings(IXComponent component) {
		ArrayList<String> mappings = new ArrayList<String>();
		
		if(context.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
			for(IXValue property : component.getProperties()) {

				// Same text as Constants.PIN_MAPPING_PREFIX. Keep the two identical.
				if(property.getName().startsWith("[PIN_SIGNAL_MAP]")) {
					String[] pinSignalMappings = property.getValue().split(";");
					for(String mapping : pinSignalMappings) {
						String[] fpPinAndSignal = mapping.split(",");
						// Adds both halves of each pair. A value without "," adds the whole entry.
						mappings.addAll(Arrays.asList(fpPinAndSignal));
					}
				}
			}
		}

		
		return mappings;
	}
	
	/***
	 * A helper method that gets the device generated from a component. Assumes device and component have the same name.
	 * @param component the component to use as an ID.
	 * @return The device found.
	 */
	
	private IXDevice getDevice(IXComponent component) {
		
		// Outside a platform architecture design this returns null and getMappings returns an
		// empty list, so no violations are reported.
		if(context.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
			for(IXDevice device : ((IXPlatformArchitectureDesign) context.getCurrentDesign()).getConnectivity().getDevices()) {
				// First device with an equal Name wins. With no match, the component is skipped
				// silently.
				if(device.getAttribute("Name").equals(component.getAttribute("Name"))) {
					return device;
				}
			}
		}
		
		return null;
		
	}

	@Override
	public void setApplicationContext(IXApplicationContext context) {
		this.context = context;
	}

}
