/*
 * Shows a CheckedListModel as a table with no header and no grid, draws its Boolean column as a
 * fresh check box for each cell, and toggles a row's checked state on each mouse release.
 */
package base.tables.renderers;

import base.tables.models.CheckedListModel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class CheckedList extends JTable {

	public CheckedList(final CheckedListModel model) {
		super(model);
		setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				return new JCheckBox("", (Boolean) value);
			}
		});
		setTableHeader(null);
		setShowGrid(false);
		getColumnModel().getColumn(0).setMaxWidth(22);

		TableRowSorter sorter = new TableRowSorter(model);
		setRowSorter(sorter);
		
		// Selection colours match the normal ones so clicked rows are not highlighted, leaving the
		// check box as the only sign of state.
		setSelectionBackground(this.getBackground());
		setSelectionForeground(this.getForeground());
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent mouseEvent) {
				// The view row is converted to a model row because the sorter may reorder rows. A
				// release outside every row toggles nothing.
				if (rowAtPoint(mouseEvent.getPoint()) < 0) {
					return;
				}
				model.toggleRow(convertRowIndexToModel(rowAtPoint(mouseEvent.getPoint())));
				// toggleRow fires no model event, so the UI is reset to force a repaint.
				updateUI();
			}
		});
	}
}
