/*
 * Picks a library part and footprint for a device in a slot, using the ICD assigned to that slot.
 * The platform must call setApplicationContext before match, because fetchICD uses the stored
 * context to look up the ICD. fetchICD finds the ICD named by the slot's "ASSOCIATED ICD(S)"
 * property. match then copies that ICD's library-device PartNumber and its FootprintName into the
 * result.
 */
package quavilia.constraints;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.constraint.IXFootprintConstraint;
import com.mentor.chs.plugin.constraint.IXFootprintResult;

import java.util.Set;

public class FootprintFromICDConstraint implements IXFootprintConstraint, IXApplicationContextListener {

	IXApplicationContext context = null;

	@Override
	public boolean match(IXDevice ixDevice, IXSlot ixSlot, IXFootprintResult ixFootprintResult) {

		IXICD icd = fetchICD(ixSlot);

		// A match needs three things: an ICD was found, it has a library device, and its
		// FootprintName is not empty. In every other case the result is left untouched and false
		// is returned.
		if (icd != null && icd.getLibraryDevice() != null && !icd.getAttribute("FootprintName").isEmpty()) {
			ixFootprintResult.setLibraryPartAndFootprint(icd.getLibraryDevice().getAttribute("PartNumber"), icd.getAttribute("FootprintName"));
			return true;
		} else
			return false;
		
	}

	public IXICD fetchICD(IXConnectivityObject component) {

		String icdInfo = component.getProperty("ASSOCIATED ICD(S)");

		if (icdInfo != null && icdInfo.contains(":")) {
			// The property is split at its first colon, so "ABC:2" looks up name "ABC" with
			// revision "2". "ABC:" looks up an empty revision, and a value with no colon is never
			// looked up.
			String name = icdInfo.substring(0, icdInfo.indexOf(":"));
			String rev = icdInfo.substring(icdInfo.indexOf(":") + 1);

			Set<? extends IXICD> icds = context.getICDsByNameAndRevision(name, rev);

			if (!icds.isEmpty()) {
				// When several ICDs share the name and revision, only the first one the set's
				// iterator returns is used.
				return icds.iterator().next();
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "Map Signals Based on Assigned ICD";
	}

	@Override
	public String getVersion() {
		return "1.41";
	}

	@Override
	public void setApplicationContext(IXApplicationContext ixApplicationContext) {
		this.context = ixApplicationContext;

	}

}
