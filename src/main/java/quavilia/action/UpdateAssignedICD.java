package quavilia.action;

import com.mentor.chs.plugin.IXApplicationContext;

/**
 * This reuses QuaviLiaAction's write path with fixed options: the description is written on the
 * ICD, pin names are left off the footprint, and the third argument is the string "true".
 */
public class UpdateAssignedICD extends QuaviLiaAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		boolean writePinNamesOnFootprint = false;
		boolean writeDescriptionOnICD = true;
		return writeICD(ixApplicationContext, writeDescriptionOnICD, "true",writePinNamesOnFootprint);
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
