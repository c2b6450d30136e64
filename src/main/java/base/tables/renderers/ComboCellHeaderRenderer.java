package base.tables.renderers;

import base.tables.SortableFilterablePopupTable;
import base.tables.SortableFilterableTable;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;

public class ComboCellHeaderRenderer extends SortableCellHeaderRenderer {
	
	/**
	 * Shows the column's current filter as the only combo item, or "All" when there is none. The
	 * table must be a SortableFilterableTable or a SortableFilterablePopupTable.
	 */
	protected Component getCellComponent(JTable table, int col) {
		JComboBox box = new JComboBox();
		box.setEditable(false);
			
		String filter = table instanceof SortableFilterablePopupTable ? ((SortableFilterablePopupTable)table).getFilter(col) : ((SortableFilterableTable)table).getFilter(col);
		if (filter != null) {
			box.addItem(filter);
		} else {
			box.addItem("All");
		}
		
		return box;
	}
}
