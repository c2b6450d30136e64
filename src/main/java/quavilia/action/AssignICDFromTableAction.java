/*
 * Applies an ICD key stored in a static field, in the form name:revision, to the first selected
 * component or, failing that, the first selected slot. The key must be placed with setSelectedICD
 * before the plugin invokes execute. isAvailable reports true only while the key is set, and
 * execute clears it in its finally block, so each stored key is applied at most once, whether the
 * write succeeds or throws.
 */
package quavilia.action;

import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.util.Set;

import javax.swing.Icon;

public class AssignICDFromTableAction implements IXPlatformArchitectureDesignAction, IXIntegratorAction {
	/**
	 * Shared by all instances; null means nothing is pending, which also hides the action through
	 * isAvailable.
	 */
	private static String selectedICD=null;
	public AssignICDFromTableAction() {}
	@Override
	public boolean execute(IXApplicationContext ixApplicationContext)
	{
		try
		{
			System.out.println(AssignICDFromTableAction.selectedICD);
			String icdPN = "";
			//get the PN
			if (AssignICDFromTableAction.selectedICD != null && AssignICDFromTableAction.selectedICD.split(":").length > 1)
			{
				String name = AssignICDFromTableAction.selectedICD.split(":")[0];
				String rev = AssignICDFromTableAction.selectedICD.split(":")[1];
				Set<? extends IXICD> icds = ixApplicationContext.getICDsByNameAndRevision(name, rev);
				if (!icds.isEmpty())
				{
					// When several ICDs share the name and revision, the first one the iterator
					// returns supplies the part number.
					IXICD icd = icds.iterator().next();
					if (icd.getLibraryDevice() != null)
					{
						icdPN = icd.getLibraryDevice().getAttribute("PartNumber");
					}
				}
			}
			if (!ixApplicationContext.getSelectedObjects(IXComponent.class).isEmpty())
			{
				IXAttributeSetter setter = ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next().getAttributeSetter();
				if (setter != null)
				{
					setter.addProperty("ASSOCIATED ICD(S)", AssignICDFromTableAction.selectedICD);
					setter.addAttribute("PartNumber", icdPN);
				}
			}
			else if (!ixApplicationContext.getSelectedObjects(IXSlot.class).isEmpty())
			{
				ixApplicationContext.getSelectedObjects(IXSlot.class).iterator().next().getAttributeSetter().addProperty("ASSOCIATED ICD(S)", AssignICDFromTableAction.selectedICD);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			setSelectedICD(null);
		}
		return true;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		return selectedICD!=null;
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

	public static String getSelectedICD() {
		return selectedICD;
	}

	public static void setSelectedICD(String icd) {
		AssignICDFromTableAction.selectedICD = icd;
	}


}
