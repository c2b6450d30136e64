/*
 * Backs a JavaFX tree table of connector pins: four fixed columns (pin name, connector part
 * number, footprint pin, nets) followed by one column per attribute key found in the current rows.
 * updateModel replaces and sorts the rows and rebuilds the attribute columns, and setColumnOrder
 * only reorders names already present. Cell values and headers are resolved by column name, so
 * they stay right after any reordering.
 */
package quavilia.pinmapping.tab.ui.tableModel;

import base.comparators.AlphaNumComparator;
import base.icons.IconStore;
import base.tables.fx.TreeTableViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.ImageView;

import quavilia.icons.IconStore2;
import quavilia.pinmapping.constants.Constants;

/**
 * Table model for the connector details table that includes all attributes
 */
public class AssociatedDataTableModel implements TreeTableViewModel<AssociatedDataTableRow> {

	ObservableList<AssociatedDataTableRow> rows = FXCollections.observableArrayList();

	/**
	 * Distinct attribute keys of the current rows, sorted; getValueAt reads attribute values only
	 * for names in this list.
	 */
	List<String> attributeNames = new ArrayList<String>();

	/**
	 * Display order of every column, base and attribute alike; a position in this list is the view
	 * column index.
	 */
	private List<String> columnNames = new ArrayList<String>();

	public AssociatedDataTableModel() {
		columnNames.add("Pin Name");
		columnNames.add("Connector P/N");
		columnNames.add("Footprint Pin");
		columnNames.add("Nets/Wires");
	}

	public void updateModel(Set<AssociatedDataTableRow> rows) {
		
		// The base columns are kept in their current order, wherever a new order has put them.
		final List<String> baseColumns = new ArrayList<>(columnNames);
		baseColumns.retainAll(List.of("Pin Name", "Connector P/N", "Footprint Pin", "Nets/Wires"));
	    columnNames.clear();
	    columnNames.addAll(baseColumns);

	    
		this.rows.clear();

		attributeNames.clear();
		this.rows.addAll(rows);
		this.rows.sort(new AlphaNumComparator<AssociatedDataTableRow>());
		// Union of every row's attribute keys, with duplicates removed: rows with {Color} and
		// {Color, Gauge} give Color and Gauge.
		Set<String> names = new HashSet<String>();
		for (AssociatedDataTableRow row : rows) {
			names.addAll(row.getAttributes().keySet());
		}

		attributeNames.addAll(names);
		attributeNames.sort(Comparator.naturalOrder());

			// Attribute columns are appended after the base columns in sorted order, so a position
			// that setColumnOrder gave them is lost on the next update.
			for (String a : attributeNames) {
			    if (!columnNames.contains(a)) {
			        columnNames.add(a);
			    }
			}
		
	}

	@Override
	public String getColumnName(int col) {

		return col < columnNames.size() ? columnNames.get(col) : "";
	}

	@Override
	public Object getValueAt(int col, AssociatedDataTableRow row) {
		if (col >= columnNames.size())
			return "";

		String colName = columnNames.get(col);

		switch (colName) {
		case "Pin Name":
			return row.getPinName();

		case "Connector P/N":
			return row.getConnPartNum();

		case "Footprint Pin":
			return row.getFootprintPin();

		case "Nets/Wires":
			return row.getNets();

		default:

			// A row without this attribute shows an empty string rather than null.
			if (attributeNames.contains(colName)) {
				String val = row.getAttributes().get(colName);
				return val != null ? val : "";
			}

			return "";
		}

	}
	
	/**
	 * Columns named in newOrder come first, in that order, and names that are not current columns
	 * are ignored; the rest keep their previous relative order at the end. Example: base columns
	 * with newOrder [Nets/Wires, Pin Name] give [Nets/Wires, Pin Name, Connector P/N, Footprint
	 * Pin]. A null or empty list changes nothing.
	 */
	public void setColumnOrder(List<String> newOrder) {
	    if (newOrder == null || newOrder.isEmpty()) return;

	    List<String> allColumns = new ArrayList<>(columnNames);

	    columnNames.clear();

	    for (String col : newOrder) {
	        if (allColumns.contains(col)) {
	            columnNames.add(col);
	            allColumns.remove(col);
	        }
	    }

	    columnNames.addAll(allColumns);
	}

	@Override
	public ObservableList<AssociatedDataTableRow> getRows() {

		return rows;
	}

	@Override
	public int getColumnCount() {
		return 4 + attributeNames.size();
	}

	@Override
	public void saveTable(File file) throws IOException {

	}

	@Override
	public String getCSSStyleSheet() {

		return null;
	}

	@Override
	public String getCellStyle(int colIndex, AssociatedDataTableRow value) {

		return null;
	}

	@Override
	public String getCellStyleClass(int colIndex, AssociatedDataTableRow value) {

		return null;
	}

	@Override
	public ImageView getImage(int colIndex, AssociatedDataTableRow value) {

		// Only the first view column gets an icon; any code other than COMPLETE_MULTIPLE, COMPLETE
		// or WARNING, including the row default DELETE, shows the delete icon.
		if (colIndex == 0) {
			if (value.getValidation() == Constants.COMPLETE_MULTIPLE) {
				return new ImageView(IconStore2.getInstance().findScaledFXIcon("complete_multiple", Constants.VALIDATION_ICON_SIZE));
				
			} else if (value.getValidation() == Constants.COMPLETE) {

				return new ImageView(IconStore.getInstance().findScaledFXIcon("complete", Constants.VALIDATION_ICON_SIZE));

			} else if (value.getValidation() == Constants.WARNING) {

				return new ImageView(IconStore.getInstance().findScaledFXIcon("warning", Constants.VALIDATION_ICON_SIZE));

			} else {
				return new ImageView(IconStore.getInstance().findScaledFXIcon("delete", Constants.VALIDATION_ICON_SIZE));
			}
		}

		return null;
	}
	
	
}
