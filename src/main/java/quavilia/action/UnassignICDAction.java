/*
 * Removes an ICD assignment from one object by deleting its "ASSOCIATED ICD(S)" property and
 * setting PartNumber to an empty string. The target is chosen in priority order: first the static
 * selectedICD descriptor, then a single selected component, then a single selected slot.
 * selectedICD is shared by all instances and is set through setSelectedICD. execute always resets
 * it to null, so each stored descriptor is used for at most one run.
 */
package quavilia.action;

import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.IXWriteableObject;
import com.mentor.chs.api.ans.IXObjectDescriptor;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import javax.swing.Icon;

public class UnassignICDAction implements IXPlatformArchitectureDesignAction, IXIntegratorAction{

    /**
     * Static, so a value set by any caller is seen by every instance until execute or
     * setSelectedICD clears it.
     */
    public static IXObjectDescriptor selectedICD = null;
    
     @Override
    public boolean execute(IXApplicationContext ixApplicationContext) {
        IXWriteableObject asset = null;
        if(selectedICD != null){
            // The retrieved object is cast to IXWriteableObject, and the cast throws
            // ClassCastException if it is not writeable.
            asset = (IXWriteableObject) selectedICD.retrieveObject();
        // Default click on the component
        }else if (ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1) {
            asset = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next();
        // Allow clicking on a slot and unassigning that ICD only.
        } else if (ixApplicationContext.getSelectedObjects(IXSlot.class).size() == 1) {
            asset = (IXWriteableObject) ixApplicationContext.getSelectedObjects(IXSlot.class).iterator().next();
        }
         
        // asset stays null when no branch matched, and then the object is left unchanged.
        if(asset != null) {
            IXAttributeSetter attributeSetter = asset.getAttributeSetter();
            // If there is no attribute setter, the object is skipped without error.
            if ( attributeSetter != null) {
                attributeSetter.removeProperty("ASSOCIATED ICD(S)");
                attributeSetter.addAttribute("PartNumber", "");
            }
        }
        // Cleared even when nothing was modified, so a stale descriptor cannot redirect a later
        // run.
        setSelectedICD(null);
        
        return true;
    }

    @Override
    public boolean isAvailable(IXApplicationContext ixApplicationContext) {
        // Matches the three branches of execute, so the action is offered whenever one of them can
        // pick a target.
        return selectedICD != null || ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1 ||
	       ixApplicationContext.getSelectedObjects(IXSlot.class).size() == 1;
    }
     
     
    @Override
    public IXAction.Trigger[] getTriggers() {
            return IXAction.Trigger.values();
    }

    @Override
    public Icon getSmallIcon() { return null; }

    @Override
    public Integer getMnemonicKey() { return null; }

    @Override
    public String getLongDescription() { return null; }

    // When the ICD is unassiged, there will be a modified attribute
    // on the object otherwise the action will be disabled.
    @Override
    public boolean isReadOnly() { return false; }

    @Override
    public String getDescription() { return getName(); }

    @Override
    public String getName() { return "Unassign ICD"; }

    @Override
    public String getVersion() { return "1.41"; }
    

    /**
     * Stores the descriptor that the next execute will act on ahead of the current selection.
     */
    public static void setSelectedICD(IXObjectDescriptor selectedICD) {
        UnassignICDAction.selectedICD = selectedICD;
    }
    
    public static IXObjectDescriptor getSelectedICD() {
        return UnassignICDAction.selectedICD;
    }
       
}
