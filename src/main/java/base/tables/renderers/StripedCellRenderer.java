/*
 * Tints the cell that the default renderer returns by row parity: even rows are white and odd rows
 * are light grey.
 */
package base.tables.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws unselected rows in alternating white and light grey.
 */
public class StripedCellRenderer extends DefaultTableCellRenderer {

	private static final Color STRIPE = new Color(240, 240, 240);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			// Selected cells keep the selection colour the superclass set. row is the view index,
			// so the stripes stay in place after sorting.
			cell.setBackground(row % 2 == 0 ? Color.WHITE : STRIPE);
		}
		return cell;
	}
}
