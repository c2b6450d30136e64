package quavilia.action;

import com.mentor.chs.plugin.IXApplicationContext;

/**
 * This reuses QuaviLiaAction's write path with fixed options: it saves as a new revision, merges
 * (the string "true") and uses the mapped pin names rather than footprint pin names.
 */
public class UpdateAssignedICD extends QuaviLiaAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		boolean footprintPinNames = false;
		boolean asRevision = true;
		return writeICD(ixApplicationContext, asRevision, "true",footprintPinNames);
	}

	@Override
	public String getName() {
		return "Up-revision Assigned ICD";
	}

	@Override
	public String getDescription() {
		return "Creates a new revision of the assigned ICD (marked .1)";
	}
}
