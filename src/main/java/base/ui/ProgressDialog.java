/*
 * Modal dialog with an indeterminate progress bar whose painted string serves as a status label;
 * showing it blocks the caller until the dialog is hidden.
 */
package base.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

	private JProgressBar progress = new JProgressBar();

	public ProgressDialog() {
		this("Building Package...");
	}
	
	public ProgressDialog(String title) {
		
		setTitle(title);
		
		progress.setIndeterminate(true);
		progress.setStringPainted(true);
		
		setModal(true);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(progress, BorderLayout.CENTER);

		setContentPane(content);
		pack();
		
		// This is applied after pack so the dialog is at least 500 by 50 pixels, whatever the
		// bar's preferred size.
		setMinimumSize(new Dimension(500, 50));
		setResizable(false);
		setLocationRelativeTo(null);
	}

	/**
	 * Sets the text label to display when progress is shown
	 * 
	 * @param text the text to display
	 */
	public void setLabelText(String text) {
		progress.setString(text);
	}


}
