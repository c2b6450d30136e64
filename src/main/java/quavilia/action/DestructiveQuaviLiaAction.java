/*
 * Runs the inherited single-object writeICD with fixed false arguments and returns its result as
 * the action's outcome, under a description of saving or merging into an assigned ICD.
 */
package quavilia.action;

import com.mentor.chs.plugin.IXApplicationContext;

public class DestructiveQuaviLiaAction extends QuaviLiaAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		boolean footprintPinNames = false;
		return writeICD(ixApplicationContext, false, "false", footprintPinNames);
	}

	@Override
	public String getDescription() {
		return "Saves the component details to an ICD if one does not exist, or merges with an existing assigned ICD";
	}

	@Override
	public String getName() {
		return "Save ICD Overwrite";
	}
}
