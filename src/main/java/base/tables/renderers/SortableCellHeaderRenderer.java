package base.tables.renderers;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Header cell with the column name and the sort arrow of the primary sort key in its upper half.
 * A subclass returns a filter component from getCellComponent, drawn in the lower half, where the
 * tables take a click as a filter click.
 */
public class SortableCellHeaderRenderer implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		JLabel label = new JLabel(value == null ? "" : value.toString());
		if (table != null && table.getRowSorter() != null) {
			List<? extends RowSorter.SortKey> keys = table.getRowSorter().getSortKeys();
			if (!keys.isEmpty() && keys.get(0).getColumn() == table.convertColumnIndexToModel(column)) {
				label.setIcon(UIManager.getIcon(keys.get(0).getSortOrder() == SortOrder.ASCENDING ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
			}
		}
		panel.add(label);
		Component cell = getCellComponent(table, column);
		if (cell != null) {
			panel.add(cell);
		}
		return panel;
	}

	/**
	 * The component drawn under the column name, or null for none.
	 */
	protected Component getCellComponent(JTable table, int col) {
		return null;
	}
}
