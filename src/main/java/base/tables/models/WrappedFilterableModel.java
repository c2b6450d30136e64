/*
 * Presents another TableModel with one extra row on top. Row 0 is a filter row that is always
 * editable and returns a new JComboBox on every read, and wrapped row i maps to inner row i-1.
 * Column metadata, findColumn and listener registration delegate to the inner model, so listeners
 * added through this wrapper are held by the inner model. Each fire method forwards to the inner
 * model when it is an AbstractTableModel and then also fires through the superclass.
 */
package base.tables.models;

import java.util.EventListener;

import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class WrappedFilterableModel extends AbstractTableModel {

	private TableModel model;

	public WrappedFilterableModel(TableModel model) {
		this.model = model;
	}

	public int getRowCount() {
		// The count is one more than the inner model's, so 5 inner rows give 6 rows here.
		return  model.getRowCount() + 1;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int columnIndex) {
		return model.getColumnName(columnIndex);
	}

	public Class<?> getColumnClass(int columnIndex) {
		return model.getColumnClass(columnIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (rowIndex == 0) {
			return true;
		}
		return model.isCellEditable(rowIndex - 1, columnIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {

		if (rowIndex == 0) {
			return new JComboBox();
		}

		return model.getValueAt(rowIndex - 1, columnIndex);
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		// Values set on the filter row are not stored anywhere, and only the update event is fired
		// for them.
		if (rowIndex != 0) {
			model.setValueAt(aValue, rowIndex - 1, columnIndex);
		}

		// This covers wrapped rows 0 to n for an inner model of n rows, which is every row, and
		// the event reaches the inner model's listeners through the overridden fireTableChanged.
		fireTableRowsUpdated(0, model.getRowCount());

	}

	public void addTableModelListener(TableModelListener l) {
		model.addTableModelListener(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		model.removeTableModelListener(l);
	}

	public int findColumn(String columnName) {
		if (model instanceof AbstractTableModel) {
			return ((AbstractTableModel) model).findColumn(columnName);
		}
		return super.findColumn(columnName);

	}

	public TableModelListener[] getTableModelListeners() {

		if (model instanceof AbstractTableModel) {
			return ((AbstractTableModel) model).getTableModelListeners();
		}

		return super.getTableModelListeners();

	}

	public void fireTableDataChanged() {

		if (model instanceof AbstractTableModel) {
			((AbstractTableModel) model).fireTableDataChanged();
		}
		super.fireTableDataChanged();

	}

	public void fireTableStructureChanged() {

		if (model instanceof AbstractTableModel) {
			((AbstractTableModel) model).fireTableStructureChanged();
		}
		super.fireTableStructureChanged();
	}

	public void fireTableCellUpdated(int row, int column) {
		if (model instanceof AbstractTableModel) {
			// Row 0 has no inner counterpart, so only rows above it are shifted down by one before
			// forwarding; for example, row 3 becomes inner row 2.
			if (row > 0) {
				((AbstractTableModel) model).fireTableCellUpdated(row - 1, column);
			}
		}
		super.fireTableCellUpdated(row, column);
	}

	public void fireTableChanged(TableModelEvent e) {
		if (model instanceof AbstractTableModel) {
			((AbstractTableModel) model).fireTableChanged(e);
		}
		super.fireTableChanged(e);
	}

	public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
		if (model instanceof AbstractTableModel) {
			return ((AbstractTableModel) model).getListeners(listenerType);
		}
		return super.getListeners(listenerType);
	}

}
