package base.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DialogHelper {
	
	/**
	 * Show a dialog with the given component and a close button in it
	 * 
	 * @param pane the component to show
	 * @param title the title of the dialog
	 */
	public static JDialog showPane(Window parent, final JComponent pane, String title) {
	
		// The given component fills the centre and the Close button sits along the bottom.
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		panel.add(pane, BorderLayout.CENTER);
		
		// add a close button
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent e) {
				// The dialog is hidden, not disposed, so it can be shown again.
				SwingUtilities.getWindowAncestor(panel).setVisible(false);
			}
		});
		
		panel.add(buildPanel(Collections.singletonList(close)), BorderLayout.SOUTH);	
		// This is modal, so the call returns only after Close or the window hides the dialog.
		return showPanel(parent, panel, title, true);
	}
	
	
	/**
	 * Always modal, so the call returns only once the dialog is hidden.
	 */
	public static JDialog showPanel(Window parent, JPanel panel, String title, boolean resizable) {
		JDialog dialog = new JDialog(parent, title);
		showDialog(dialog, panel, resizable, true);
		return dialog;
	}
	
	public static void showPanel(Window parent, JPanel panel, String title, boolean resizable, boolean modal) {
		JDialog dialog = new JDialog(parent, title);	
		showDialog(dialog, panel, resizable, modal);
	}
	
	/**
	 * The constructor asks for a modal dialog, but showDialog then sets modal to false, so this
	 * call returns at once.
	 */
	public static void showPanel(Frame parent, JPanel panel, String title, boolean resizable) {
		JDialog dialog = new JDialog(parent, title, true);
		
		showDialog(dialog, panel, resizable, false);
	}

	/**
	 * The panel is packed before the dialog is shown so the size fits its content. Passing null to
	 * setLocationRelativeTo centres the dialog on the screen. setVisible comes last because a
	 * modal dialog blocks there until hidden.
	 */
	public static void showDialog(JDialog dialog, JPanel panel, boolean resizable, boolean modal) {
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setResizable(resizable);
		dialog.setLocationRelativeTo(null);
		dialog.setModal(modal);
		dialog.setVisible(true);
	}
	

	/**
	 * Returns a panel with the buttons right-aligned along the bottom; the caller puts other
	 * content in its centre.
	 */
	public static JPanel buildPanel(List<JButton> buttons) {
		
		final JPanel panel = new JPanel(new BorderLayout(5, 5));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(buttonPanel, BorderLayout.SOUTH);

		for (JButton button : buttons) {
			buttonPanel.add(button);
		}
		
		return panel;
	}

	/**
	 * Same layout as the List version, for an array of buttons.
	 */
	public static JPanel buildPanel(JButton[] buttons) {
		
		final JPanel panel = new JPanel(new BorderLayout(5, 5));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(buttonPanel, BorderLayout.SOUTH);

		for (JButton button : buttons) {
			buttonPanel.add(button);
		}
		
		return panel;
	}
	
	/**
	 * Show a yes / no dialog with the supplied text
	 * 
	 * @param frame the owning frame
	 * @param context the context
	 * @param message the message to display
	 * @param guidence additional guidence as to what happens if user clicks YES
	 * @return the option selected by the user
	 */
	public static int showYesNoPane(Component frame, String context, String message, String impact, String guidence) {
		
		// Builds HTML with the message bold, the impact plain and the guidance italic, separated
		// by blank lines. The text is not escaped, so any markup in it is rendered.
		String msg = "<html><b>" + message;
		msg += "</b><br><br>" + impact;
		msg += "<i><br><br>" + guidence;
		
		// Returns YES_OPTION, NO_OPTION or CLOSED_OPTION.
		return JOptionPane.showConfirmDialog(frame, msg, context, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}
	
	public static Object showOptionPane(Component frame, String context, String message, String impact, String guidence, String[] options) {
		
		String msg = "<html><b>" + message;
		msg += "</b><br><br>" + impact;
		msg += "<i><br><br>" + guidence;
		
		// Returns the index of the chosen option, or CLOSED_OPTION if the dialog is closed.
		// options must be non-empty, and options[0] is the default.
		return JOptionPane.showOptionDialog(frame, msg, context, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

	}
	

}
