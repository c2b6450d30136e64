/*
 * Previews a component or a slot as an SVG. For a component it draws the component itself. For a
 * slot it looks up the ICD named in the slot's "ASSOCIATED ICD(S)" property and draws the slot's
 * pin list against that ICD. The drawing is done by SVGBuilder, and the result is shown through
 * the inherited showSVG.
 */
package quavilia.action;

import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import quavilia.tab.SVGBuilder;

public class PreviewGeneratedComponentAction extends PreviewBaseAction implements IXPlatformArchitectureDesignAction, IXIntegratorAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {

		// The component case is tested first, so if exactly one component and exactly one slot are
		// both selected, the component preview wins.
		if (ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1) {
			IXComponent component = ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next();
			showSVG(new SVGBuilder().drawComponent(component, ixApplicationContext), ixApplicationContext, component.getAttribute("Name"));
		} else if (ixApplicationContext.getSelectedObjects(IXSlot.class).size() == 1) {
			SVGBuilder builder = new SVGBuilder();
			IXSlot slot = ixApplicationContext.getSelectedObjects(IXSlot.class).iterator().next();
			// fetchICD resolves the slot's associated-ICD property into the ICD that drawPinList
			// needs alongside the slot.
			showSVG(builder.drawPinList(
					slot, 
					ixApplicationContext, 
					SVGBuilder.fetchICD(slot.getProperty("ASSOCIATED ICD(S)"), ixApplicationContext, slot)
					), ixApplicationContext, slot.getAttribute("Name"));
		}		
		// If neither exactly one component nor exactly one slot is selected, nothing is shown.
		return false;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		// Uses the same exactly-one tests as execute, so the action is offered only when execute
		// will draw something.
		return ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1 || ixApplicationContext.getSelectedObjects(IXSlot.class).size() == 1;
	}

	@Override
	public String getName() {
		return "Preview Generated Component";
	}
}
