/*
 * Opens a modal table of the ICDs applicable to the current design and, once the user picks one,
 * writes it onto the single selected component. The table model reads the shared icds list
 * directly, the OK listener stores the choice in an AtomicReference, and execute reads that
 * reference only after the dialog closes. The written data are the association key name:revision,
 * the option expression, the part number and a copy of every property of the ICD.
 */
package quavilia.action;

import base.tables.SortableFilterableConfigurableTable;

import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.IXAttributeSetter;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class AssignICDToComponentAction implements IXPlatformArchitectureDesignAction {

	@Override
	public boolean execute(IXApplicationContext ixApplicationContext) {
		// Copied into a list so rows can be fetched by index; the model and the OK handler both
		// index into this same list.
		final List<IXICD> icds = new ArrayList<>(ixApplicationContext.getApplicableICDs(ixApplicationContext.getCurrentDesign()));
		final JTable table = new SortableFilterableConfigurableTable(new DefaultTableModel() {
			@Override
			public int getRowCount() {
				return icds.size();
			}
			@Override
			public int getColumnCount() {
				return 3;
			}
			@Override
			public String getColumnName(int column) {
				switch (column) {
					case 0: return "Name";
					case 1: return "Revision";
					case 2: return "Role";
				}
				return "";
			}
			@Override
			public Object getValueAt(int row, int column) {
				IXICD icd = icds.get(row);
				switch (column) {
					case 0: return icd.getAttribute("Name");
					case 1: return icd.getAttribute("Revision");
					case 2: return icd.getAttribute("Role");
				}
				return "";
			}
		});
		// A final holder the anonymous listener can write into; it stays null unless a row is
		// confirmed.
		final AtomicReference<IXICD> 	selectedIcd = new AtomicReference<>();

		// isAvailable requires exactly one selected component, so the first element here is that
		// component; its Name goes in the title.
		final JDialog dialog = new JDialog(ixApplicationContext.getParentFrame(), "Associate ICD to " + ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next().getAttribute("Name"), true);

		JButton ok = new JButton("Select ICD");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no row selected, OK does nothing and the dialog stays open.
				if (table.getSelectedRow() >= 0) {
					// The table can be sorted and filtered, so the view row is mapped back to the
					// model row before indexing icds; without this a sorted table would pick the
					// wrong ICD.
					selectedIcd.set(icds.get(table.convertRowIndexToModel(table.getSelectedRow())));
					dialog.dispose();
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		dialog.setContentPane(panel);
		panel.add(new JScrollPane(table));
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setName(getName());
		// The dialog is modal, so this call blocks until OK or Cancel closes it; only then is the
		// choice read. After Cancel it is null and nothing is written.
		dialog.setVisible(true);

		IXICD icd = selectedIcd.get();
		if (icd!=null) {

			String icdPN = icd.getAttribute("PartNumber");
			IXAttributeSetter setter = ixApplicationContext.getSelectedObjects(IXComponent.class).iterator().next().getAttributeSetter();
			if (setter!=null) {
				// The key is built as Name:Revision, so "Nav" and "B" give "Nav:B", the same shape
				// the other ICD actions split on the colon.
				setter.addProperty("ASSOCIATED ICD(S)", icd.getAttribute("Name")+":"+icd.getAttribute("Revision"));
				setter.addAttribute("OptionExpression", icd.getAttribute("OptionExpression"));
				setter.addAttribute("PartNumber", icdPN);
				for (IXValue property : icd.getProperties()) {
					setter.addProperty(property.getName(), property.getValue());
				}
			}
		}

		return true;
	}

	@Override
	public boolean isAvailable(IXApplicationContext ixApplicationContext) {
		return ixApplicationContext.getSelectedObjects(IXComponent.class).size() == 1;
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
		return getDescription();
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
	public String getVersion() {
		return "1.41";
	}
	@Override
	public String getName() {
		return "Assign ICD";
	}

}
