/*
 * Associates ICDs with design objects automatically by matching each applicable ICD's Role to an
 * object's Name. For an integrator design it walks the slots, and for a platform architecture
 * design the components; any other design is left untouched. checkICDAgainstComponent writes the
 * association only when none exists yet, so the first ICD in list order that matches an object
 * claims it, and later ICDs with the same role skip it.
 */
package quavilia.action;

import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class AutoAssignICDAction implements IXPlatformArchitectureDesignAction, IXIntegratorAction {
	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		final List<IXICD> icds = new ArrayList<>(ixApplicationContext.getApplicableICDs(ixApplicationContext.getCurrentDesign()));
		for (IXICD icd : icds)
		{
			// The design type is tested inside the ICD loop, so every object is checked once per
			// ICD.
			if(ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign)
			{
				for(IXSlot slot : ((IXIntegratorDesign)ixApplicationContext.getCurrentDesign()).getSlots())
				{
					checkICDAgainstComponent(slot, icd);
				}
			}
			else if(ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign)
			{
				for(IXComponent component : ((IXPlatformArchitectureDesign)ixApplicationContext.getCurrentDesign()).getComponents())
				{
					checkICDAgainstComponent(component, icd);
				}
			}
		}
		return true;
	}
	private void checkICDAgainstComponent(IXWriteableObject component, IXICD icd)
	{
		// Example: a component named "GPS" and an ICD with Role "gps", Name "Nav" and Revision "2"
		// match ignoring case, and the component receives "Nav:2"; an object that already has the
		// property is never overwritten.
		if (component.getProperty("ASSOCIATED ICD(S)") == null && component.getAttribute("Name").equalsIgnoreCase(icd.getAttribute("Role")))
		{
			IXAttributeSetter setter = component.getAttributeSetter();
			if (setter!=null)
			{
				setter.addProperty("ASSOCIATED ICD(S)", icd.getAttribute("Name")+":"+icd.getAttribute("Revision"));
				// The part number comes from the ICD itself.
				setter.addAttribute("PartNumber", icd.getAttribute("PartNumber"));
			}
		}
	}
	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		return true;
	}

	@Override
	public Trigger[] getTriggers() {
		return new Trigger[] {IXAction.Trigger.InvokeFromPlugin};
	}

	@Override
	public Icon getSmallIcon() {
		return null;
	}

	@Override
	public Integer getMnemonicKey() {
		return null;
	}

	@Override
	public String getLongDescription() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String getVersion() {
		return "1.41";
	}
}
