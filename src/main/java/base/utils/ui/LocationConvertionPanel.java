/*
 * A Swing panel for choosing a source folder, picking which of its entries to convert, and naming
 * a resource folder. Entries of the source folder fill the left list. The add and remove buttons
 * rebuild the right list, always kept in alphanumeric order. Both folder paths persist in the user
 * Preferences node for this class under PDF_LOCATION and RESOURCE_LOCATION, and are restored when
 * the panel is built. Convert sets the success flag and hides the enclosing window, while Cancel
 * only hides it. The caller then reads isSuccess, the two paths, the merge checkbox and the chosen
 * names.
 */
package base.utils.ui;

import base.comparators.AlphaNumComparator;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

@SuppressWarnings(
{ "serial", "rawtypes" })
public class LocationConvertionPanel extends JPanel
{
	// Holds the entry names of the source folder. It is refilled by populateSource.
	private DefaultListModel	sourceListModel	= new DefaultListModel();

	// Holds the chosen names. addBtnActionPerformed replaces this model with a new one, so every
	// change must also hand the current model back to targetList.
	private DefaultListModel	targetListModel	= new DefaultListModel();

	// Set true only by Convert and never reset, so it stays true for the life of the panel.
	private boolean	success			= false;

	/**
	 * Creates new form LocationConvertionPanel
	 */
	public LocationConvertionPanel()
	{
		// The components must exist before the saved paths can be put into their fields.
		initComponents();
		final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		this.resourceFolder.setText(prefs.get("RESOURCE_LOCATION", ""));
		this.pdfFolder.setText(prefs.get("PDF_LOCATION", ""));
		// Lists the restored folder straight away. It also writes the PDF path back to the
		// preferences.
		populateSource();
		this.resourceFolder.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(KeyEvent e)
			{
				final Preferences prefs = Preferences.userNodeForPackage(LocationConvertionPanel.this.getClass());
				// The resource path is saved on every key release, so it persists even if the
				// dialog is cancelled.
				prefs.put("RESOURCE_LOCATION", LocationConvertionPanel.this.resourceFolder.getText());
			}

		});
		this.pdfFolder.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(KeyEvent e)
			{
				// Typing in the source field re-lists the folder only on Enter. Until then, the
				// list and the saved PDF path keep the old folder.
				if (e.getKeyChar() != '\n')
					return;

				populateSource();
			}
		});
	}

	public boolean mergeText()
	{
		return this.mergeText.isSelected();
	}

	public boolean isSuccess()
	{
		return this.success;
	}

	public String getPDFPath()
	{
		return this.pdfFolder.getText();
	}

	public String getResourcePath()
	{
		return this.resourceFolder.getText();
	}

	// Returns a fresh sorted copy of the target names, so changes to it do not touch the list. The
	// entries are bare names. Callers join them with getPDFPath to reach the files.
	public List<String> getTargetFiles()
	{
		final List<String> f = new ArrayList<String>();
		for (int i = 0; i < this.targetListModel.getSize(); i++)
			f.add(this.targetListModel.getElementAt(i).toString());

		Collections.sort(f, new AlphaNumComparator());

		return f;
	}

	// Saves the PDF path, clears both lists, then lists every entry of the folder, subfolders
	// included. A path that is not a readable folder leaves both lists empty. Any change of folder
	// therefore drops the current target selection.
	private void populateSource()
	{
		final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		prefs.put("PDF_LOCATION", this.pdfFolder.getText());

		this.sourceListModel.removeAllElements();
		this.targetListModel.removeAllElements();
		final List<String> files = new ArrayList<String>();
		// listFiles returns only the direct entries, subfolder names among them. It returns null
		// when the path is not a directory or cannot be read, which the check below turns into an
		// empty list.
		final File[] listed = new File(this.pdfFolder.getText()).listFiles();
		if (listed != null)
		{
			for (final File file : listed)
				files.add(file.getName());
		}

		Collections.sort(files, new AlphaNumComparator());

		for (final String file : files)
			this.sourceListModel.addElement(file);

		this.sourceList.setModel(this.sourceListModel);
	}

	/**
	 * Creates the components and lays them out.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		this.jLabel1 = new JLabel();
		this.jLabel2 = new JLabel();
		this.pdfFolder = new JTextField();
		this.pdfBrowser = new JButton();
		this.resourceFolder = new JTextField();
		this.resourceBrowser = new JButton();
		this.jScrollPane1 = new JScrollPane();
		this.sourceList = new JList();
		this.addBtn = new JButton();
		this.addAllBtn = new JButton();
		this.remBtn = new JButton();
		this.remAllBtn = new JButton();
		this.jScrollPane2 = new JScrollPane();
		this.targetList = new JList();
		this.cancelBtn = new JButton();
		this.okBtn = new JButton();
		this.mergeText = new JCheckBox();

		this.jLabel1.setText("Source PDF Folder");

		this.jLabel2.setText("Target Resources");

		this.pdfBrowser.setText("...");
		this.pdfBrowser.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.pdfBrowserActionPerformed(evt);
			}
		});

		this.resourceBrowser.setText("...");
		this.resourceBrowser.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.resourceBrowserActionPerformed(evt);
			}
		});

		this.jScrollPane1.setViewportView(this.sourceList);

		this.addBtn.setText("Add");
		this.addBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.addBtnActionPerformed(evt);
			}
		});

		this.addAllBtn.setText("Add All");
		this.addAllBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.addAllBtnActionPerformed(evt);
			}
		});

		this.remBtn.setText("Remove");
		this.remBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.remBtnActionPerformed(evt);
			}
		});

		this.remAllBtn.setText("Remove All");
		this.remAllBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.remAllBtnActionPerformed(evt);
			}
		});

		this.jScrollPane2.setViewportView(this.targetList);

		this.cancelBtn.setText("Cancel");
		this.cancelBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.cancelBtnActionPerformed(evt);
			}
		});

		this.okBtn.setText("Convert");
		this.okBtn.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				LocationConvertionPanel.this.okBtnActionPerformed(evt);
			}
		});

		this.mergeText.setText("Merge single characters into text");

		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the labels, path fields and browse buttons share rows at the top. The
		// source list, the button column and the target list sit side by side below them, and the
		// checkbox and the Convert and Cancel buttons form the last row. The numbers are preferred
		// widths in pixels.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this.jLabel1).addComponent(this.jLabel2))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout
												.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addComponent(this.resourceFolder, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
												.addComponent(this.pdfFolder, GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																										.addComponent(this.resourceBrowser).addComponent(this.pdfBrowser)))
								.addGroup(layout.createSequentialGroup().addComponent(this.jScrollPane1, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(this.remAllBtn,
												GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																							.addComponent(this.addBtn, GroupLayout.DEFAULT_SIZE,
																									GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																							.addComponent(this.addAllBtn, GroupLayout.DEFAULT_SIZE,
																									GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																							.addComponent(this.remBtn, GroupLayout.DEFAULT_SIZE,
																									GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(this.jScrollPane2, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE))
								.addGroup(GroupLayout.Alignment.TRAILING,
										layout.createSequentialGroup().addComponent(this.mergeText)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 90, Short.MAX_VALUE).addComponent(this.okBtn)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.cancelBtn)))
						.addContainerGap()));
		// Vertically, the 68-pixel gap pushes the four list buttons down beside the lists, which
		// prefer a height of 259 pixels.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(this.pdfFolder, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(this.pdfBrowser).addComponent(this.jLabel1))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(this.resourceFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(this.resourceBrowser).addComponent(this.jLabel2))
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addGap(68, 68, 68).addComponent(this.addBtn).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(this.addAllBtn).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.remBtn)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.remAllBtn))
								.addGroup(layout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout
										.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
										.addComponent(this.jScrollPane2, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE))))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(this.cancelBtn).addComponent(this.okBtn))
								.addComponent(this.mergeText)).addContainerGap()));
	}

	private void cancelBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		// Only hides the window, so the caller can still read the state, and success keeps its
		// current value.
		SwingUtilities.getWindowAncestor(this).setVisible(false);
	}

	private void addBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The current targets are read before the model is replaced, so earlier choices survive.
		// Names already in the list are not filtered out, so adding one twice lists it twice.
		final List<String> f = getTargetFiles();

		this.targetListModel = new DefaultListModel();

		for (final Object val : this.sourceList.getSelectedValues())
			f.add(val.toString());

		Collections.sort(f, new AlphaNumComparator());

		for (final String string : f)
			this.targetListModel.addElement(string);

		this.targetList.setModel(this.targetListModel);
	}

	private void addAllBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The current targets must be copied before removeAllElements, or every earlier choice
		// would be lost. The whole source list is then appended. Names already chosen appear
		// twice.
		final List<String> f = getTargetFiles();

		this.targetListModel.removeAllElements();
		for (int i = 0; i < this.sourceListModel.getSize(); i++)
			f.add(this.sourceListModel.getElementAt(i).toString());

		Collections.sort(f, new AlphaNumComparator());

		for (final String string : f)
			this.targetListModel.addElement(string);

		this.targetList.setModel(this.targetListModel);
	}

	private void remBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		// removeElement drops only the first equal entry for each selected value.
		for (final Object val : this.targetList.getSelectedValues())
			this.targetListModel.removeElement(val);
	}

	private void remAllBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		this.targetListModel.removeAllElements();
	}

	private void pdfBrowserActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The chooser opens at the current path text and accepts folders only. Approving a folder
		// re-lists it, and populateSource saves its path.
		final JFileChooser ch = new JFileChooser(this.pdfFolder.getText());
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			final File pdf = ch.getSelectedFile();
			this.pdfFolder.setText(pdf.getAbsolutePath());
			populateSource();
		}
	}

	private void resourceBrowserActionPerformed(java.awt.event.ActionEvent evt)
	{
		final JFileChooser ch = new JFileChooser(this.resourceFolder.getText());
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			final File pdf = ch.getSelectedFile();
			this.resourceFolder.setText(pdf.getAbsolutePath());
			final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			// The path is saved here because no list depends on the resource folder and nothing
			// else stores it.
			prefs.put("RESOURCE_LOCATION", this.resourceFolder.getText());
		}
	}

	private void okBtnActionPerformed(java.awt.event.ActionEvent evt)
	{
		// The flag must be set before hiding the window, since the caller reads it once the window
		// is no longer shown.
		this.success = true;
		SwingUtilities.getWindowAncestor(this).setVisible(false);
	}

	private javax.swing.JButton	addAllBtn;

	private javax.swing.JButton	addBtn;

	private javax.swing.JButton	cancelBtn;

	private javax.swing.JLabel		jLabel1;

	private javax.swing.JLabel		jLabel2;

	private javax.swing.JScrollPane	jScrollPane1;

	private javax.swing.JScrollPane	jScrollPane2;

	private javax.swing.JCheckBox		mergeText;

	private javax.swing.JButton	okBtn;

	private javax.swing.JButton	pdfBrowser;

	// The text of this field is the folder that populateSource lists and that getPDFPath returns.
	private javax.swing.JTextField		pdfFolder;

	private javax.swing.JButton	remAllBtn;

	private javax.swing.JButton	remBtn;

	private javax.swing.JButton	resourceBrowser;

	// The text of this field is returned by getResourcePath and saved on every key release or
	// browse.
	private javax.swing.JTextField		resourceFolder;

	private javax.swing.JList			sourceList;

	private javax.swing.JList			targetList;
}
