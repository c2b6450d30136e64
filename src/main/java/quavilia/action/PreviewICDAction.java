/*
 * Previews the single selected ICD as an SVG. The drawing comes from SVGBuilder.drawICD and is
 * shown in the base class's dialog under the ICD's Name attribute.
 */
package quavilia.action;

import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXLogicAction;

import quavilia.tab.SVGBuilder;

public class PreviewICDAction extends PreviewBaseAction implements IXLogicAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		// Takes the first selected ICD and relies on isAvailable having required exactly one,
		// because next() throws when the selection is empty.
		IXICD icd = ixApplicationContext.getSelectedObjects(IXICD.class).iterator().next();
		showSVG(new SVGBuilder().drawICD(icd,null, true), ixApplicationContext, icd.getAttribute("Name"));
		return false;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		return ixApplicationContext.getSelectedObjects(IXICD.class).size() == 1;
	}
	
	@Override
	public String getName() {
		return "Preview as Logical Device";
	}
	
}
