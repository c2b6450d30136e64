/*
 * Shared base for the preview actions. showSVG renders an SVG string in an SVGPanel inside a
 * non-modal dialog. The other methods give the common plugin-action answers that subclasses
 * inherit, and getDescription repeats the name each subclass supplies.
 */
package quavilia.action;

import base.svg.SVGPanel;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JDialog;

public abstract class PreviewBaseAction {

	protected void showSVG(String svg, IXApplicationContext ixApplicationContext, String name) {
		try {
			// Non-modal, so showSVG returns as soon as the dialog is shown, and several previews
			// can be open at once.
			final JDialog dialog = new JDialog(ixApplicationContext.getParentFrame(), name, false);
			dialog.setContentPane(new SVGPanel(svg));
			dialog.pack();
			dialog.setMinimumSize(new Dimension(400, 400));
			dialog.setLocationRelativeTo(ixApplicationContext.getParentFrame());
			dialog.setVisible(true);
		} catch (IOException ioError) {
			// The SVGPanel constructor can throw IOException. The error goes to the output window
			// with getLongDescription as its first argument, which is null unless a subclass
			// overrides it.
			ixApplicationContext.getOutputWindow().println(getLongDescription(), ioError.getMessage());
			ioError.printStackTrace();
		}
	}

	public IXAction.Trigger[] getTriggers() {
		return IXAction.Trigger.values();
	}

	public Icon getSmallIcon() {
		return null;
	}

	public Integer getMnemonicKey() {
		return null;
	}

	public String getLongDescription() {
		return null;
	}

	public boolean isReadOnly() {
		return true;
	}

	public String getVersion() {
		return "1.41";
	}

	public String getDescription() {
		return getName();
	}
	
	public abstract String getName();
}
