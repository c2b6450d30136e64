/*
 * Warns about components whose "ASSOCIATED ICD(S)" property names an ICD that the design context
 * cannot find. begin and end do nothing. check is called once per object and uses the context
 * stored by setApplicationContext, so that context must be set before checking starts.
 */
package quavilia.drc;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;
import com.mentor.chs.plugin.drc.IXDRCViolationReporter;
import com.mentor.chs.plugin.drc.IXDRCheck;
import com.mentor.chs.plugin.drc.IXPlatformDRCheck;

import java.util.Set;

public class CheckRedundantAssignmentDRC implements IXPlatformDRCheck, IXApplicationContextListener {

    public void begin(IXDRCViolationReporter ixdrcViolationReporter) {
        // No action for this class
    }


    public void check(IXDRCViolationReporter ixdrcViolationReporter, IXObject ixObject) {
        // The property is read before the type test, so every object passed in is queried. Only
        // components go on to be checked.
        String icdInfo = ixObject.getProperty("ASSOCIATED ICD(S)");
        // Objects skip the check if they are not components, have no property, or have a value
        // without a colon. The value is split at its first colon into name and revision, so
        // "ABC:2" looks for "ABC" revision "2".
        if (ixObject instanceof IXComponent && icdInfo != null && icdInfo.contains(":")) {
            String name = icdInfo.substring(0, icdInfo.indexOf(":"));
            String rev = icdInfo.substring(icdInfo.indexOf(":") + 1);

            Set<? extends IXICD> icds = context.getICDsByNameAndRevision(name, rev);

            if (icds.isEmpty()) {
                // The component is passed as the single argument filling the {0} placeholder in
                // the message.
                ixdrcViolationReporter.report(null, "Component {0} has been assigned an ICD that does not exist", new IXObject[]{ixObject});
            }
        }
    }


    public void end(IXDRCViolationReporter ixdrcViolationReporter) {
        // No action for this class
    }


    public IXDRCheck.Severity getDefaultSeverity() {
        // Reported as a warning by default, and availability is on by default.
        return IXDRCheck.Severity.Warning;
    }


    public boolean getDefaultAvailability() {
        return true;
    }


    public String getDescription() {
        return getName();
    }


    public String getName() {
        return "Component Assigned to a Non-Existent ICD";
    }


    public String getVersion() {
        return "1.41";
    }
	
	private IXApplicationContext context = null;

	/*****************  IXApplicationContextListener  ************************/
	
	@Override
	public void setApplicationContext(IXApplicationContext ixApplicationContext) {
		this.context = ixApplicationContext;
	}

}
