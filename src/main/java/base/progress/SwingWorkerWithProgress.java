package base.progress;

import base.ui.ProgressDialog;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A SwingWorker that shows a ProgressDialog with a Cancel button while it runs. Long tasks poll
 * isWasCancelled and stop when it turns true.
 */
public abstract class SwingWorkerWithProgress<T> extends SwingWorker<T, Void> {

	private final ProgressDialog dialog;
	private volatile boolean wasCancelled = false;

	public SwingWorkerWithProgress(String title) {
		dialog = new ProgressDialog(title);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			wasCancelled = true;
			dialog.dispose();
		});
		dialog.getContentPane().add(cancel, BorderLayout.EAST);
		dialog.pack();
		// The dialog opens when the work starts and closes when it is done.
		addPropertyChangeListener(evt -> {
			if ("state".equals(evt.getPropertyName())) {
				if (evt.getNewValue() == StateValue.STARTED) {
					SwingUtilities.invokeLater(() -> {
						if (!isDone() && !wasCancelled) {
							dialog.setVisible(true);
						}
					});
				} else if (evt.getNewValue() == StateValue.DONE) {
					dialog.dispose();
				}
			}
		});
	}

	public boolean isWasCancelled() {
		return wasCancelled;
	}
}
