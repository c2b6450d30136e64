/*
 * Renders a filter row cell as a combo box, through the parent renderer, for columns in the given
 * set, and as an editable text field for every other column; a null set makes every column a text
 * field.
 */
package base.tables.renderers;

import base.tables.SortableFilterableTable;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JTextField;

public class FilterRowTextRendererCombo extends ComboCellHeaderRenderer {
	
	private Set<Integer> columnsToShowAsCombo;
	
	public FilterRowTextRendererCombo(Set<Integer> columnsToShowAsCombo) {
		this.columnsToShowAsCombo = columnsToShowAsCombo;
	}

	protected Component getCellComponent(JTable table, int col) {
		
		if (columnsToShowAsCombo != null && columnsToShowAsCombo.contains(col)) {
			return super.getCellComponent(table, col);
		} else {
			JTextField box = new JTextField();
			box.setEditable(true);
			
			String filter = ((SortableFilterableTable)table).getFilter(col);
			if (filter != null && !filter.isEmpty()) {
				box.setText(filter);
			} else {
				// A null or empty filter shows a grey placeholder instead.
				box.setText("Filter...");
				box.setForeground(Color.lightGray);
			}
			
			return box;
		}
		
	}

}
