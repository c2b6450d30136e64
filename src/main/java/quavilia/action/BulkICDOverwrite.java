/*
 * After a yes/no confirmation, calls the inherited writeICD for devices of a logic design, logging
 * a start line for each device and a failure line when the call returns false. The selected
 * devices are used when any are selected; otherwise every device in the design's connectivity is
 * used. Other design types do nothing.
 */
package quavilia.action;

import com.mentor.chs.api.IXDesign;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXLogicDesign;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXApplicationContextListener;

import javax.swing.JOptionPane;

public class BulkICDOverwrite extends QuaviLiaBulkAction implements IXApplicationContextListener {
	
	/**
	 * Menu text; setApplicationContext replaces it with a count of the selected devices when that
	 * count is above zero, and otherwise leaves the previous text.
	 */
	String description ="Save design devices to ICDs – Overwrite";
	
	public BulkICDOverwrite() {
		super();
	}

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		int result= JOptionPane.showConfirmDialog(ixApplicationContext.getParentFrame(), "This will overwrite ALL existing ICD Data for devices selected! Are you sure?", "Overwrite ICD Details", JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the dialog, skips the write yet still
		// returns true.
		if (result==JOptionPane.YES_OPTION) {
			boolean footprintPinNames = false;
			IXDesign design = ixApplicationContext.getCurrentDesign();
			if (design instanceof IXLogicDesign) {
				if (ixApplicationContext.getSelectedObjects(IXDevice.class).isEmpty()) {
					for (IXDevice device : design.getConnectivity().getDevices()) {
						ixApplicationContext.getOutputWindow().println("Save ICD","--- Saving ICD for Device: "+device.getAttribute("Name")+" ---");
						// Both loops pass the same arguments, so the two paths differ only in
						// which devices they visit.
						boolean status = writeICD(ixApplicationContext, device,  false, "false",footprintPinNames);
						if (!status) ixApplicationContext.getOutputWindow().println("Save ICD","--- Failed to save ICD for Device: "+device.getAttribute("Name")+" ---");
					}
				} else {
					for (IXDevice device : ixApplicationContext.getSelectedObjects(IXDevice.class)) {
						ixApplicationContext.getOutputWindow().println("Save ICD","--- Saving ICD for Device: "+device.getAttribute("Name")+" ---");
						boolean status = writeICD(ixApplicationContext, device,  false,  "false",footprintPinNames);
						if (!status) ixApplicationContext.getOutputWindow().println("Save ICD","--- Failed to save ICD for Device: "+device.getAttribute("Name")+" ---");
					}
				}
			}
		}
		return true;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return "Bulk Save ICD Overwrite";
	}

	@Override
	public void setApplicationContext(IXApplicationContext context) {
			int count = context.getSelectedObjects(IXDevice.class).size();
			if (count>0) 
				description="Save "+ count+" selected devices to ICDs – Overwrite";
		}
	

}
