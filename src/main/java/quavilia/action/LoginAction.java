/*
 * Keeps the login settings (user, password, host, port, secure flag and local save directory) in
 * the per-user Java Preferences node for this class's package. The retrieve methods read those
 * settings and fall back to built-in defaults. showLoginPanel lets the user edit them in a modal
 * dialog. Its Save handler writes every field back under the same keys the retrieve methods read,
 * so any retrieve call made after a save sees the new values. Cancel writes nothing, and execute
 * simply opens the dialog.
 */
package quavilia.action;

import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.IXIntegratorAction;
import com.mentor.chs.plugin.action.IXLogicAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class LoginAction implements IXLogicAction, IXIntegratorAction {

	/**
	 * Defaults returned by the retrieve methods and pre-filled into the dialog whenever the
	 * matching preference key has never been stored.
	 */
	public final static String DEFAULT_USER = "system";
	public final static String DEFAULT_PASS = "manager";
	public final static String DEFAULT_SERVER = "localhost";
	public final static String DEFAULT_PORT = "49901";
	
	/**
	 * Used for the "SECUREPORT" key only when that key is absent; no method here reads the key
	 * back apart from the dialog.
	 */
	private final static boolean DEFAULT_SECURE = true;
	
	// preference key for the local ICD save directory
	private final static String LOCAL_FILE_PATH = "LOCAL_FILE_PATH";


	/**
	 * Always returns "http"; the stored SECUREPORT flag is not consulted here.
	 */
	public String retrieveHTTPPrefix() {
		return "http";
	}

	public String retrieveUserName() {
		return Preferences.userNodeForPackage(this.getClass()).get("USER", DEFAULT_USER);
	}

	public String retrievePassword() {
		return Preferences.userNodeForPackage(this.getClass()).get("PASS", DEFAULT_PASS);
	}

	public String retrieveHostName() {
		return Preferences.userNodeForPackage(this.getClass()).get("HOST", DEFAULT_SERVER);
	}

	public String retrievePort() {
		return Preferences.userNodeForPackage(this.getClass()).get("PORT", DEFAULT_PORT);
	}
	
	/**
	 * Returns an empty string when no directory has been saved, because that is the fallback
	 * passed to get.
	 */
	public String retrieveLocalFileLocation() {
		return Preferences.userNodeForPackage(this.getClass()).get(LOCAL_FILE_PATH, "");
	}
	
	public void showLoginPanel(IXApplicationContext ixApplicationContext) {
		// create the configuration panel...

		Preferences prefs = Preferences.userNodeForPackage(this.getClass());		
		// The dialog is modal, so the final setVisible(true) blocks the caller until Save or
		// Cancel hides it.
		final JDialog dialog = new JDialog(ixApplicationContext.getParentFrame(),"Login Parameters for Capital Device Modeler",true);
		JPanel cdmPanel = new JPanel(new BorderLayout(5, 5));
		// GridLayout with a nonzero row count ignores the column argument: the panel gets 10
		// components (5 labels plus 4 fields and filePanel), so it lays out 5 rows of ceil(10/5) =
		// 2 columns, giving label and field pairs.
		JPanel propertyPane = new JPanel(new GridLayout(5, 4, 30, 5));
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		cdmPanel.add(propertyPane, BorderLayout.CENTER);
		cdmPanel.add(buttonPane, BorderLayout.SOUTH);
		cdmPanel.add(new JLabel("<html>Please provide the credentials of a user with access<br>to create ICDs in Capital Device Modeler", SwingConstants.CENTER), BorderLayout.NORTH);		

		// create the inner Panel            
		propertyPane.add(new JLabel("User Name", SwingConstants.RIGHT));
		// Each field starts from the same key and default its retrieve method uses, so the dialog
		// shows what callers currently get.
		final JTextField userNameField = new JTextField(prefs.get("USER", DEFAULT_USER), 10);
		propertyPane.add(userNameField);

		propertyPane.add(new JLabel("Password", SwingConstants.RIGHT));
		final JPasswordField passwordField = new JPasswordField(prefs.get("PASS", DEFAULT_PASS), 10);
		propertyPane.add(passwordField);

		propertyPane.add(new JLabel("Server", SwingConstants.RIGHT));
		final JTextField hostField = new JTextField(prefs.get("HOST", DEFAULT_SERVER), 10);
		propertyPane.add(hostField);

		propertyPane.add(new JLabel("Port", SwingConstants.RIGHT));
		final JTextField portField = new JTextField(prefs.get("PORT", DEFAULT_PORT), 10);
		propertyPane.add(portField);

		// not shown in the panel, but its value is still saved
		final JCheckBox secureField = new JCheckBox("Use Secure Port", prefs.getBoolean("SECUREPORT", DEFAULT_SECURE));
		
		propertyPane.add(new JLabel("Save ICD to Local File", SwingConstants.RIGHT));
		JPanel filePanel = new JPanel(new BorderLayout(5, 5));
		propertyPane.add(filePanel);
		// This field sits in the centre of filePanel with Browse on its east side, so it takes the
		// remaining width of its grid cell.
		final JTextField filePathField = new JTextField(prefs.get(LOCAL_FILE_PATH, ""), 50);
		
		JButton browse = new JButton("Browse");
		filePanel.add(browse, BorderLayout.EAST);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the currently typed path and only accepts directories, and
				// the field changes only when the user approves a choice.
				JFileChooser chooser = new JFileChooser(filePathField.getText());
			    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			    chooser.setAcceptAllFileFilterUsed(false);
			    if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
			    	filePathField.setText(chooser.getSelectedFile().getAbsolutePath());
			    }			}
		});
		filePanel.add(filePathField);

		final JButton save = new JButton("Save");
		final JButton cancel = new JButton("Cancel");            
		
		buttonPane.add(save);
		buttonPane.add(cancel);
		
		// Hiding the dialog without touching prefs discards every edit made in the fields.
		cancel.addActionListener((e) -> dialog.setVisible(false));
		save.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				prefs.put("USER", userNameField.getText());
				// getPassword returns a char array, which is turned into a String because
				// Preferences stores only strings.
				prefs.put("PASS", new String(passwordField.getPassword()));
				prefs.put("HOST", hostField.getText());
				prefs.put("PORT", portField.getText());
				prefs.putBoolean("SECUREPORT", secureField.isSelected());
				prefs.put(LOCAL_FILE_PATH, filePathField.getText());
				// The dialog is hidden only after all puts have run, so code that runs after
				// showLoginPanel returns already sees the new values.
				dialog.setVisible(false);
			}});

		cdmPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));            
		dialog.setContentPane(cdmPanel);
		// pack sizes the dialog to its contents first, and the minimum size then keeps it at least
		// 400 by 200 pixels.
		dialog.pack();
		dialog.setMinimumSize(new Dimension(400, 200));
		dialog.setLocationRelativeTo(ixApplicationContext.getParentFrame());
		dialog.setVisible(true);
	}

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		// Returns only after the modal dialog has closed.
		showLoginPanel(ixApplicationContext);
		return false;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		// Always available, with no selection needed, because it edits only preferences.
		return true;
	}

	@Override
	public Trigger[] getTriggers() {
		// Registers the action for every trigger value the plugin API defines.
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
		return "Set the login server and credentials for the save/update ICD action";		
	}

	@Override
	public String getName() {
		return "Update Capital Device Modeler Login Parameters";
	}

	@Override
	public String getVersion() {
		return "1.41";
	}
}
