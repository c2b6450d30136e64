package quavilia.model;

import com.mentor.chs.api.IXAbstractConductor;
import com.mentor.chs.api.IXAbstractPin;
import com.mentor.chs.api.IXCavity;
import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXConnector;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXSignal;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.ans.IXObjectDescriptor;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;
import com.mentor.chs.plugin.IXApplicationContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Describes an ICD.
 *
 */
public class ICD {
	// Name of ICD
	public String name;

	// Revision of ICD
	public String revision;

	// ID (GUID) of ICD
	public String id;

	// Role of ICD
	public String role;

	// Assigned Part Number of ICD
	public String partNumber;

	// Design object the ICD is assigned to
	public IXObjectDescriptor assignedTo;
	public IXObjectDescriptor actualICD;

	// Option Expression
	public String optionExpression;

	// Does this ICD match the design object assigned to
	public boolean mismatch = false;

	// Set when the ICD defines pins that the design object lacks
	public boolean info = false;

	// Error messages
	public List<String> messages = new ArrayList<>();

	/**
	 * Construct a simple ICD object.
	 */
	public ICD(IXICD icd) {
		// partNumber stays null when the ICD has no library device. assignedTo starts null and is
		// left for the caller to set.
		this.name = icd.getAttribute("Name");
		this.revision = icd.getAttribute("Revision");
		this.role = icd.getAttribute("Role");
		if (icd.getLibraryDevice() != null)
			this.partNumber = icd.getLibraryDevice().getAttribute("PartNumber");

		this.assignedTo = null;

		this.optionExpression = icd.getAttribute("OptionExpression");
		this.id = icd.getID();
	}

	/**
	 * Compares an existing ICD against the pin-signal associations of another ICD.
	 * 
	 * @param existingICD - ICD to test against.
	 * @param builtICD    - ICD whose pins and signals are checked against the
	 *                    existing ICD.
	 */
	public void compareICDtoICD(IXICD existingICD, IXICD builtICD) {

		// mismatch, info and messages are reset, so nothing carries over from an earlier comparison.
		this.mismatch = false;
		this.info = false;
		this.messages.clear();

		Set<String> componentSignals = new HashSet<String>();
		Set<String> componentPins = new HashSet<String>();

		// The built ICD plays the component side: its pin names and all associated net names are
		// what the existing ICD is checked against.
		for (IXICDPin p : builtICD.getPinSignalAssociations()) {

			componentPins.add(p.getAttribute("PinName"));

			for (IXICDAssociatedSignal s : p.getAssociatedSignals()) {
				componentSignals.add(s.getAttribute("NetName"));
			}
		}

		checkAgainstIXICD(existingICD, componentSignals, componentPins);

	}

	/**
	 * Compares pins and signals both ways and appends to messages. A pin found only on the ICD
	 * just sets info. Every other difference sets mismatch.
	 */
	private void checkAgainstIXICD(IXICD icd, Set<String> componentSignals, Set<String> componentPins) {
		// Get the list of signals and pins within the ICD
		Set<String> icdPins = new HashSet<String>();
		Set<String> icdSignals = new HashSet<String>();

		for (IXICDPin p : icd.getPinSignalAssociations()) {

			icdPins.add(p.getAttribute("PinName"));

			if (!componentPins.contains(p.getAttribute("PinName"))) {
				this.info = true;
				this.messages.add("Pin " + p.getAttribute("PinName") + " is defined on the ICD but not on the component");
			}

			for (IXICDAssociatedSignal s : p.getAssociatedSignals()) {
				icdSignals.add(s.getAttribute("NetName"));

				// Checked once per pin, so a net associated with two ICD pins that the component
				// lacks adds two identical messages.
				if (!componentSignals.contains(s.getAttribute("NetName"))) {
					this.mismatch = true;
					this.messages
							.add("Conductor " + s.getAttribute("NetName") + " is defined on the ICD but not on the component");
				}
			}

		}

		// Check if any Component Signals missing from the ICD
		for (String signal : componentSignals) {
			if (!icdSignals.contains(signal)) {
				this.mismatch = true;
				this.messages.add("Conductor " + signal + " is defined on the Component but not on the ICD");
			}
		}

		// Check if any Component Pins missing from the ICD
		for (String pin : componentPins) {
			if (!icdPins.contains(pin)) {
				this.mismatch = true;
				this.messages.add("Pin " + pin + " is defined on the Component but not on the ICD");
			}
		}
	}

	/**
	 * Collects pin and signal names from the design object, then compares them with the assigned
	 * ICD.
	 */
	public void checkForMismatch(IXICD assignedICD, IXConnectivityObject component, IXApplicationContext context) {

		this.mismatch = false;
		this.info = false;
		this.messages.clear();

		Set<String> componentSignals = new HashSet<String>();
		Set<String> componentPins = new HashSet<String>();

		IXDevice actDev = null;

		// A component is resolved to the first device whose Name matches ignoring case. If none
		// matches, both sets stay empty, so every ICD pin sets info and every ICD signal sets
		// mismatch.
		if (component instanceof IXComponent) {
			for (IXDevice dev : context.getCurrentDesign().getConnectivity().getDevices()) {
				if (dev.getAttribute("Name").equalsIgnoreCase(component.getAttribute("Name"))) {
					actDev = dev;
					break;
				}
			}
		} else if (component instanceof IXDevice)
			actDev = (IXDevice) component;
		if (actDev != null) {
			for (IXAbstractPin pin : actDev.getPins()) {

				componentPins.add(pin.getAttribute("Name"));

				// Handle IXCavities
				if (((IXDevicePin) pin).getCavity() != null) {
					for (IXAbstractConductor c : ((IXDevicePin) pin).getCavity().getConductors()) {
						componentSignals.add(c.getAttribute("Name"));
					}
				} else {
					// Handle Pin/Signal objects
					for (IXAbstractConductor c : pin.getConductors()) {
						componentSignals.add(c.getAttribute("Name"));
					}
				}
			}
		} else if (component instanceof IXSlot) {
			for (IXConnector conn : ((IXSlot) component).getMatedConnectors()) {
				for (IXAbstractPin pin : conn.getPins()) {

					// Each connector pin is cast to IXCavity. Only mated device pins add pin
					// names, but signals are collected from every cavity.
					IXCavity cav = (IXCavity) pin;
					if (cav.getMatedDevicePin() != null)
						componentPins.add(cav.getMatedDevicePin().getAttribute("Name"));
					for (IXSignal s : cav.getSignals()) {
						componentSignals.add(s.getAttribute("Name"));
					}
				}
			}
		}

		checkAgainstIXICD(assignedICD, componentSignals, componentPins);
	}

}
