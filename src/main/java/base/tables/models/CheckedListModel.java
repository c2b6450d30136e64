/*
 * Backs a two-column checklist in which column 0 is the checked state from a value-to-Boolean map
 * and column 1 is the value. Rows come from a sorted key list whose row 0 is the extra "All"
 * entry. The toggle and select methods write straight into the map, by value or by row index, and
 * fire no table event, so a view must repaint itself afterwards.
 */
package base.tables.models;

import base.comparators.AlphaNumComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class CheckedListModel extends DefaultTableModel {

	private Map<String, Boolean> map = new HashMap<String, Boolean>();
	private List<String> sortedValues = new ArrayList<String>();
	
	/**
	 * The caller's map is kept as the backing store, and this constructor adds an "All" entry to
	 * it.
	 */
	public CheckedListModel(Map<String, Boolean> map) {
		this.map = map;
		sortedValues.addAll(map.keySet());
		
		Collections.sort(sortedValues, new AlphaNumComparator());
		// "All" is inserted after sorting so it is always row 0, whatever order the comparator
		// gives.
		sortedValues.add(0, "All");
		
		boolean allSelected = true;
		for (String v : map.keySet()) {
			if (!map.get(v)) {
				allSelected = false;
				break;
			}
		}
				
		// "All" starts checked only if every entry is true, so {a=true, b=false} gives false and
		// an empty map gives true.
		map.put("All", allSelected);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public int getRowCount() {
		// The DefaultTableModel constructor runs before field initializers and can call this while
		// sortedValues is still null.
		if (sortedValues == null) {
			return 0;
		}
		return sortedValues.size();
	}
	
	public void toggleRow(String value) {
		map.put(value,  !map.get(value));
	}
	
	
	public void toggleRow(int row) {
		map.put(sortedValues.get(row),  !map.get(sortedValues.get(row)));
	}
	
	public void selectRow(int row) {
		map.put(sortedValues.get(row), true);
	}

	public void unselectRow(int row) {
		map.put(sortedValues.get(row), false);
	}

	public boolean isRowSelected(String value) {
		// A value missing from the map yields null, which throws NullPointerException when
		// unboxed.
		return map.get(value);
	}

	public int getColumnCount() {
		return 2;
	}

	public Object getValueAt(int r, int c) {
		if (c == 0) {
			return map.get(sortedValues.get(r));
		} else {
			return sortedValues.get(r);
		}
	}

	@SuppressWarnings({"unchecked" })
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

}
