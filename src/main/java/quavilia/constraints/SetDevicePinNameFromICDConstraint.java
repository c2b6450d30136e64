/*
 * Sets a device pin's name, option expression and properties from the ICD assigned to the pin's
 * component. Each match overload passes its signal object to assignICDInfo: one passes a function
 * conductor, the other a net. assignICDInfo reads the component's "ASSOCIATED ICD(S)" property as
 * name:revision and finds the ICD through the context stored by setApplicationContext. It then
 * copies data from the ICD pin whose associated signal's NetName equals the signal's Name.
 */
package quavilia.constraints;

import com.mentor.chs.api.IXDevicePin;
import com.mentor.chs.api.IXNet;
import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.capture.IXFunctionConductor;
import com.mentor.chs.api.capture.IXFunctionPort;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.constraint.IXAttributesResult;
import com.mentor.chs.plugin.constraint.define.IXDevicePinSpecificationConstraint;

import java.util.HashSet;
import java.util.Set;

/**
 * Circuit Edition Plug-in that adds the ability to set Device Pins names based
 * on the pin to Signal association defined in an ICD.
 */
public class SetDevicePinNameFromICDConstraint implements IXDevicePinSpecificationConstraint, IXApplicationContextListener {

    private IXApplicationContext ixac;


    public String getDescription() {
        return getName();
    }

    public String getName() {
        return "SetDevicePinFromICD";
    }

    public String getVersion() {
        return "1.41";
    }

    /*****************  IXApplicationContextListener  ************************/
    
    @Override
    public void setApplicationContext(IXApplicationContext ixAC) {
        this.ixac = ixAC;
    }


	@Override
	public boolean match(IXDevicePin ixDevicePin, Set<? extends IXFunctionPort> set, IXComponent ixComponent, IXFunctionConductor ixFunctionConductor,
			IXAttributesResult ixAttributesResult) {
		return assignICDInfo(ixComponent, ixAttributesResult, ixFunctionConductor);
	}


	@Override
	public boolean match(IXDevicePin ixDevicePin, IXNet ixNet, IXComponent ixComponent, IXAttributesResult ixAttributesResult) {
		return assignICDInfo(ixComponent, ixAttributesResult, ixNet);
	}
	
	public boolean assignICDInfo(IXComponent comp, IXAttributesResult result, IXObject signal) {
		
		// Starts as an empty set, so a missing or malformed property falls through to return false
		// without a lookup.
		Set<? extends IXICD> icds = new HashSet<>();
		String icdName = comp.getProperty("ASSOCIATED ICD(S)");
		
		// Requires at least one character before the colon. ":2" and "ABC" both skip the lookup,
		// while "ABC:2" searches for name "ABC" and revision "2".
		if (icdName != null && icdName.indexOf(":") >= 1) {
			int index = icdName.indexOf(":");
			icds = ixac.getICDsByNameAndRevision(icdName.substring(0,index), icdName.substring(index+1));
		}
		
		if (!icds.isEmpty()) {
			// Only the first ICD from the set is examined, even if more than one matches the name
			// and revision.
			IXICD icd = icds.iterator().next();
			for (IXICDPin pin:icd.getPinSignalAssociations()) {
				for (IXICDAssociatedSignal s:pin.getAssociatedSignals()) {
					// The search stops at the first pin with a signal whose NetName matches. Any
					// later pin tied to the same net is ignored, so pin order decides the result.
					if (s.getAttribute("NetName").equals(signal.getAttribute("Name"))) {
						result.addAttribute("Name", pin.getAttribute("PinName"));
						result.addAttribute("OptionExpression", pin.getAttribute("OptionExpression"));
						// Every property on the matched ICD pin is copied onto the device pin, in
						// addition to the name and option expression.
						for (IXValue v:pin.getProperties()) {
							result.addProperty(v.getName(), v.getValue());
						}
						return true;
					}
				}
			}
		} 
		return false;
	}
}
