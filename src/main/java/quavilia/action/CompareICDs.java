/*
 * Shows an ICD beside whatever it is compared with, in a non-modal dialog of two SVG panels. Keys
 * in the form name:revision can be placed in the static fields beforehand. setVars resolves them,
 * or the current selection, into the icd, second and component fields. execute then builds an ICD
 * model, runs either a mismatch check against a component or a comparison against a second ICD,
 * and draws both sides. The static keys are cleared at the end of execute, so each stored pair
 * serves one comparison.
 */
package quavilia.action;

import base.svg.SVGPanel;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXDevice;
import com.mentor.chs.api.IXSlot;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.IXLogicAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import quavilia.model.ICD;
import quavilia.tab.SVGBuilder;

/**
 *	Compares an ICD side by side with a selected component, slot or device,
 *	or with a second ICD.
 */

public class CompareICDs implements IXPlatformArchitectureDesignAction, IXLogicAction, IXIntegratorAction {
	private static String selectedICD=null;
	private static String secondICD=null;

	/**
	 * Per-run state: execute resets these three to null and setVars fills them before anything
	 * reads them.
	 */
	private IXConnectivityObject component;
	private IXICD icd;
	private IXICD second;


	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		try {
			String componentSVG = "";
			final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			component = null;
			icd = null;
			second = null;
			setVars(ixApplicationContext);
			JPanel content = new JPanel(new BorderLayout());
			if (icd!=null) {
				final ICD platformIcd = new ICD(icd);
				// Without a second ICD the model is checked against the component, which may still
				// be null when no single component or slot is selected.
				if (second==null) {
					platformIcd.checkForMismatch(icd, component, ixApplicationContext);
				} else {
					platformIcd.compareICDtoICD(icd, second);
				}
				String svg; 
				// Platform architecture designs use the two-argument drawICD; every other design
				// type passes true as a third argument.
				if (ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
					svg = new SVGBuilder().drawICD(icd, platformIcd);
				} else {
					svg = new SVGBuilder().drawICD(icd, platformIcd, true);
				}
 				SVGPanel icdPanel = new SVGPanel(svg);
				icdPanel.setCompletedLabelText("ICD: " + platformIcd.name + ":" + platformIcd.revision);
				split.add(icdPanel);
				if (second==null) {
					componentSVG = new SVGBuilder().drawPinList(component, ixApplicationContext, platformIcd);
				} else {
					componentSVG = new SVGBuilder().drawICD(second, platformIcd, true);
				}
				SVGPanel comparedPanel = new SVGPanel(componentSVG);
				if (second!=null) {
					ICD s = new ICD(second);
					comparedPanel.setCompletedLabelText("ICD: " + s.name + ":" + s.revision);
				} else if (component!=null)
					comparedPanel.setCompletedLabelText("Component: " + component.getAttribute("Name"));
				split.add(comparedPanel);
				content.add(split);
				final JDialog d = new JDialog(ixApplicationContext.getParentFrame(), "Compare ICD with Component", false);
				if (second!=null) d.setTitle("Compare ICD with ICD");
				d.setContentPane(content);
				d.pack();
				d.setMinimumSize(new Dimension(800, 400));
				// 395 pixels places the divider near the middle of the 800-pixel minimum width.
				split.setDividerLocation(395);
				d.setLocationRelativeTo(ixApplicationContext.getParentFrame());
				if (icd!=null) d.setVisible(true);
			} else {
				JOptionPane.showMessageDialog(ixApplicationContext.getParentFrame(), "No ICD selected or associated to compare against", "Cannot Compare ICD", JOptionPane.ERROR_MESSAGE);
				setSelectedICD(null);
				setSecondICD(null);
				return false;
			}
		} catch (IOException e) {
			ixApplicationContext.getOutputWindow().println(getName(), e.getMessage());
			e.printStackTrace();
		}
		setSelectedICD(null);
		setSecondICD(null);
		return true;
	}

	private void setVars(IXApplicationContext ixApplicationContext) {
		// Three cases: a first key alone pairs the ICD with one selected component or slot; two
		// keys compare two ICDs; with no key, a single selected device is compared with a selected
		// ICD or the ICD named in its association property, or two selected ICDs are compared with
		// each other.
		if (selectedICD!=null) {
			if (secondICD==null) {
				if (ixApplicationContext.getSelectedObjects(IXComponent.class).size()==1) {
					component = ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next();
				} else if (ixApplicationContext.getSelectedObjects(IXSlot.class).size()==1) {
					component = ixApplicationContext.getSelectedObjects(IXSlot.class).iterator().next();
				}
			} else {
				// Resolved before the first key while icd is still null, so an unresolved second
				// key yields null.
				second = getIxicd(ixApplicationContext, icd, secondICD);
			}
			icd = getIxicd(ixApplicationContext, icd, selectedICD);
		} else {
			if (ixApplicationContext.getSelectedObjects(IXDevice.class).size()==1) {
				component = ixApplicationContext.getSelectedObjects(IXDevice.class).iterator().next();
				if (ixApplicationContext.getSelectedObjects(IXICD.class).size()==1) {
					icd = ixApplicationContext.getSelectedObjects(IXICD.class).iterator().next();
				} else  if (component.getProperty("ASSOCIATED ICD(S)")!=null) {
					icd = getIxicd(ixApplicationContext, icd, component.getProperty("ASSOCIATED ICD(S)"));
				}
			} else {
				if (ixApplicationContext.getSelectedObjects(IXICD.class).size()==2)  {
					Iterator<IXICD> selection = ixApplicationContext.getSelectedObjects(IXICD.class).iterator();
					icd = selection.next();
					second = selection.next();
				}
			}
		}
	}

	private IXICD getIxicd(IXApplicationContext ixApplicationContext, IXICD icd, String icdKey) {
		// Splits at the first colon, so "Nav:A:1" gives name "Nav" and revision "A:1".
		String name = icdKey.substring(0, icdKey.indexOf(":"));
		String rev = icdKey.substring(icdKey.indexOf(":")+1);
		Iterator<? extends IXICD> iterator = ixApplicationContext.getICDsByNameAndRevision(name, rev).iterator();
		if (iterator.hasNext()) {
			icd = iterator.next();
		}
		// When the lookup is empty, the passed-in value comes back unchanged; callers here pass
		// the still-null field, so an unresolved first key leaves icd null and execute shows the
		// error dialog.
		return icd;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		// True when a component or slot is selected alone with a stored first key, when a device
		// is selected alone with no key, when both keys are stored, or when exactly two ICDs are
		// selected.
		return (ixApplicationContext.getSelectedObjects(IXComponent.class).size()==1 && selectedICD!= null) || 
				(ixApplicationContext.getSelectedObjects(IXDevice.class).size()==1 && selectedICD== null ||
						(ixApplicationContext.getSelectedObjects(IXSlot.class).size()==1 && selectedICD!= null) ||
						(selectedICD!= null && secondICD!= null) || 												  //Two ICDs Selected
						ixApplicationContext.getSelectedObjects(IXICD.class).size()==2); 
	}

	@Override
	public Trigger[] getTriggers() {
		return IXAction.Trigger.values();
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
		return true;
	}

	@Override
	public String getDescription() {
		return getName();
	}

	@Override
	public String getName() {
		return "Compare with ICD";
	}

	@Override
	public String getVersion() {
		return "1.41";
	}

	public static String getSelectedICD() {
		return selectedICD;
	}

	public static void setSelectedICD(String icd) {
		CompareICDs.selectedICD = icd;
	}
	public static String getSecondICD() {
		return secondICD;
	}

	public static void setSecondICD(String icd) {
		CompareICDs.secondICD = icd;
	}
}
