/*
 * Adds a checkbox filter popup to each column of a sortable, filterable table. showFilterPanel
 * lists the column's distinct values under a leading default-filter row, and a search field
 * narrows that list. Each click updates both the checkbox model and the shared filter map at once.
 * Hiding the popup runs updateTable, which brings the map in line with the checked rows the search
 * leaves visible. It then runs performFilter, which installs a row filter on the main table, and
 * notifies the filter listeners. filter holds the accepted values per model column, and filterPart
 * holds the search text typed for each column.
 */
package base.tables;

import base.comparators.AlphaNumComparator;
import base.components.FilterFieldListener;
import base.components.SearchField;
import base.icons.IconStore;
import base.tables.models.FilterListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SortableFilterableConfigurableTable extends
                                                 SortableFilterableTable {

	/**
	 * Fixed popup height; the width comes from the clicked column's header width.
	 */
	private static final int POPUP_HEIGHT = 300;

	/**
	 * Accepted values keyed by model column index. A column with no set is not restricted in
	 * performFilter. addFilter, removeFilter and clearFilter change the sets in place.
	 */
	protected Map<Integer, Set<String>> filter = new HashMap<Integer, Set<String>>();
	//Used to keep track of the filter text that may have been entered into the text field.
	private Map<Integer, String> filterPart = new HashMap<Integer, String>();

	public SortableFilterableConfigurableTable(TableModel dm) {
		super(dm);
	}

	/**
	 * Popup model with two columns: column 0 is the checked flag and column 1 the value. Model row
	 * 0 is the default filter string, and the rows after it are the values in alphanumeric order.
	 */
	private class CheckedTableModel extends DefaultTableModel {

		private Map<String, Boolean> map = new HashMap<String, Boolean>();
		private List<String> sortedValues = new ArrayList<String>();

		public CheckedTableModel(Map<String, Boolean> map) {
			super();
			// The caller's map object itself is stored, so every toggle below writes into it,
			// including the default-row entry added at the end of the constructor.
			this.map = map;
			sortedValues.addAll(map.keySet());
			Collections.sort(sortedValues, new AlphaNumComparator());
			// Inserted after sorting, so the default row stays at model row 0 whatever the
			// comparator does.
			sortedValues.add(0, SortableFilterableConfigurableTable.this.getDefaultFilterString());
			// The default row starts checked only if every value is checked: {a=true, b=false}
			// gives false. An empty map gives true.
			boolean allSelected = true;
			for (String v : map.keySet()) {
				if (!map.get(v)) {
					allSelected = false;
					break;
				}
			}
			map.put(SortableFilterableConfigurableTable.this.getDefaultFilterString(), allSelected);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		@Override
		public int getRowCount() {
			if (sortedValues == null) {
				return 0;
			}
			return sortedValues.size();
		}

		public void toggleMap(String value) {
			// The value must be a key of the map, since unboxing the result for a missing key
			// throws.
			map.put(value, !map.get(value));
		}

		public void toggleMap(int row) {
			map.put(sortedValues.get(row), !map.get(sortedValues.get(row)));
		}

		public void selectRow(int row) {
			map.put(sortedValues.get(row), true);
		}

		public void unselectRow(int row) {
			map.put(sortedValues.get(row), false);
		}

		public boolean isRowSelected(String value) {
			return map.get(value);
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (column == 0) {
				return map.get(sortedValues.get(row));
			}
			return sortedValues.get(row);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			if (column == 0) {
				return Boolean.class;
			} else {
				return String.class;
			}
		}

	}

	@Override
	protected boolean showEmptyPopup() {
		return true;
	}

	/**
	 * Checkbox states start from filteredValues, and those values are also added to the column's
	 * filter set before the popup is built.
	 */
	@Override
	protected void showFilterPanel(JTableHeader head, final int col, int x, int width, Set<String> filteredValues,
	                               Set<String> allValues) {
		final JPopupMenu menu = new JPopupMenu();
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		for (String value : allValues) {
			map.put(value, filteredValues.contains(value));
		}
		for (String filteredValue : filteredValues) {
			addFilter(col, filteredValue);
		}
		if (allValues.size() == filteredValues.size()) {
			addFilter(col, getDefaultFilterString());
		}
		final CheckedTableModel model = new CheckedTableModel(map);
		final JTable selectionTable = new JTable(model);
		final SearchField search = new SearchField();
		if (filterPart.get(col) != null && !filterPart.get(col).isEmpty()) {

		}
		selectionTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent mouseEvent) {
				// Row indexes are converted to the model because the search filter on the popup's
				// own sorter can hide rows.
				int row = selectionTable.rowAtPoint(mouseEvent.getPoint());
				if (row < 0) {
					return;
				}
				model.toggleMap(selectionTable.convertRowIndexToModel(row));
				boolean selected = (Boolean) model.getValueAt(selectionTable.convertRowIndexToModel(row), 0);
				//Toggling the "All" row applies to every other row

				if (selectionTable.convertRowIndexToModel(row) == 0) {
					for (int r = 1; r < model.getRowCount(); r++) {
						if (selected) {
							model.selectRow(r);
							addFilter(col, model.getValueAt(r, 1).toString());
						} else {
							model.unselectRow(r);
							clearFilter(col);
						}
					}
				} else {
					if (selected) {
						addFilter(col, model.getValueAt(selectionTable.convertRowIndexToModel(row), 1).toString());
					} else {
						removeFilter(col, model.getValueAt(selectionTable.convertRowIndexToModel(row), 1).toString());
					}
				}
				// Re-renders the popup table so the changed checkboxes show.
				selectionTable.updateUI();
			}
		});
		selectionTable.setTableHeader(null);
		selectionTable.setShowGrid(false);
		selectionTable.setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
			                                               Object value, boolean isSelected, boolean hasFocus, int row,
			                                               int column) {
				// A new JCheckBox per cell only paints the state; the mouse listener above handles
				// the clicks.
				return new JCheckBox("", (Boolean) value);
			}
		});
		selectionTable.getColumnModel().getColumn(0).setMaxWidth(22);
		// filterSelectionTable later installs its search filter on this sorter.
		TableRowSorter sorter = new TableRowSorter(selectionTable.getModel());
		selectionTable.setRowSorter(sorter);
		// Selection colours match the normal ones, so only the checkbox shows which values are
		// chosen.
		selectionTable.setSelectionBackground(selectionTable.getBackground());
		selectionTable.setSelectionForeground(selectionTable.getForeground());
		final JPanel main = new JPanel(new BorderLayout());

		final JPanel top = new JPanel(new BorderLayout());
		// Dragging the title bar moves the popup. The first drag event records the grab offset
		// inside the bar, and later events place the menu so that offset stays under the cursor.
		top.addMouseMotionListener(new MouseAdapter() {
			private int x, y = 0;

			@Override
			public void mouseDragged(MouseEvent mouseEvent) {
				if (x != 0) {
					menu.setLocation(mouseEvent.getLocationOnScreen().x - x, mouseEvent.getLocationOnScreen().y - y);
				} else {
					x = mouseEvent.getX();
					y = mouseEvent.getY();
				}
			}

		});
		menu.setPopupSize(new Dimension(width, POPUP_HEIGHT));

		final JPanel center = new JPanel(new BorderLayout(2, 2));

		// Needs alpha....
		top.setOpaque(true);
		top.setBackground(new Color(80, 80, 100, 100));
		menu.setBackground(new Color(80, 80, 100, 100));

		JButton close = new JButton(IconStore.getInstance().findIcon("cross_small"));
		close.setUI(new BasicButtonUI());
		close.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		close.setOpaque(false);
		center.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		top.add(close, BorderLayout.WEST);
		top.add(new JLabel(tableHeader.getTable().getColumnName(col), SwingConstants.CENTER));
		close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				menu.setVisible(false);
			}

		});

		menu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
			}

			// Hiding the popup, whether by the close button, Apply or any other route, commits the
			// checked values to the table filter here.
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
				updateTable(selectionTable, col, true);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
			}

		});

		// Search text is remembered per column in filterPart and narrows the listed values.
		search.addFilterFieldListener(new FilterFieldListener() {
			@Override
			public void filterCleared() {
				filterPart.put(col, "");
				filterSelectionTable("All", selectionTable, col);
			}

			public void filterSet(String filter) {
				String text = search.getSearch().getText();
				filterPart.put(col, text);
				filterSelectionTable(text, selectionTable, col);
			}
		});

		main.add(top, BorderLayout.NORTH);
		main.add(center, BorderLayout.CENTER);

		center.add(search, BorderLayout.NORTH);
		center.add(new JScrollPane(selectionTable));
		JButton apply = new JButton("Apply");
		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				menu.setVisible(false);
			}
		});
		main.add(apply, BorderLayout.SOUTH);
		menu.add(main);
		// If the preferred width is narrower than the column, the popup is set to the column width
		// with the preferred height, which replaces POPUP_HEIGHT.
		if ((int) menu.getPreferredSize().getWidth() < width) {
			menu.setPopupSize(width, (int) menu.getPreferredSize().getHeight());
		}
		menu.show(head, x, head.getSize().height);
	}

	/**
	 * Keeps rows whose value contains the text, ignoring case; "ab" keeps "xAB1" and drops "cd".
	 * The default row always stays, and empty text or text equal to the default string keeps every
	 * row.
	 */
	private void filterSelectionTable(final String text, final JTable selectionTable, final int col) {
		if (selectionTable.getRowSorter() != null) {
			((TableRowSorter) selectionTable.getRowSorter()).setRowFilter(new RowFilter<Object, Object>() {
				@Override
				public boolean include(
						RowFilter.Entry<? extends Object, ? extends Object> entry) {
					String value = entry.getValue(1).toString();

					if (text != null && !text.isEmpty() && !text.equalsIgnoreCase(getDefaultFilterString()) && !value.equalsIgnoreCase(getDefaultFilterString())) {
						if (value.toUpperCase().contains(text.toUpperCase())) {
							return true;
						} else {
							return false;
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * A row passes only if every column passes. A non-empty cell passes when its column has no
	 * set, when the set holds the default string, or when it equals a member ignoring case. With
	 * {"Red"}, "RED" passes and "Blue" fails, and an emptied set fails every non-empty cell.
	 */
	@Override
	protected void performFilter() {
		if (getRowSorter() != null) {
			((TableRowSorter) getRowSorter()).setRowFilter(new RowFilter<Object, Object>() {
				@Override
				public boolean include(
						RowFilter.Entry<? extends Object, ? extends Object> entry) {
					// Columns are checked from last to first. A blank cell in a column whose set
					// contains "(Blanks)" passes that column, and the remaining columns are still
					// checked.
					for (int i = entry.getValueCount() - 1; i >= 0; i--) {
						Set<String> filterValues = filter.get(i);

						if (entry.getValue(i) != null && !entry.getValue(i).toString().isEmpty()) {
							String value = entry.getValue(i).toString();

							if (filterValues != null && !filterValues.contains(getDefaultFilterString())) {
								boolean found = false;
								for (String filterValue : filterValues) {
									if (value.toUpperCase().equals(filterValue.toUpperCase())) {
										found = true;
									}
								}
								if (!found) {
									return false;
								}

							}
						} else if (entry.getValue(i) != null && entry.getValue(i).toString().isEmpty() && filterValues != null &&
						           (filterValues.equals(getDefaultFilterString()) || filterValues.contains("(Blanks)"))) {
							continue;
						} else if (filterValues != null && !filterValues.equals(getDefaultFilterString()) &&
						           !filterValues.contains("(Blanks)")) {
							// A null or empty cell fails any column whose set exists and lacks
							// "(Blanks)".
							return false;
						}
					}

					return true;
				}
			});
		}
		getTableHeader().repaint();
	}

	/**
	 * We overide this method and make it clear all filters and then add just
	 * this one. For filter we need to keep track of all filters applied.
	 */
	public void setFilter(int col, String fil) {
		// addFilter ignores the default string, so passing it leaves the column with an empty set.
		clearFilter(col);
		addFilter(col, fil);
	}

	/**
	 * Sets are created lazily per model column. The default string is never stored by this method.
	 */
	private void addFilter(int col, String filterValue) {
		if (filterValue.equals(getDefaultFilterString())) {
			return;
		}
		Set<String> f = filter.get(convertColumnIndexToModel(col));
		if (f == null) {
			f = new HashSet<String>();
		}
		f.add(filterValue);
		filter.put(convertColumnIndexToModel(col), f);
	}

	private void clearFilter(int col) {
		if (filter.get(convertColumnIndexToModel(col)) != null) {
			filter.get(convertColumnIndexToModel(col)).clear();
		}
	}

	private void removeFilter(int col, String value) {
		if (filter.get(convertColumnIndexToModel(col)) != null) {
			filter.get(convertColumnIndexToModel(col)).remove(value);
		}
	}

	/**
	 * Reapplies the row filter to the main table, then notifies each filter listener only when
	 * asked to.
	 */
	private void updateFilter(boolean updateListeners) {
		performFilter();
		if (updateListeners) {
			for (FilterListener filterListener : filterListeners) {
				filterListener.filterApplied(this);
			}
		}
	}

	/**
	 * Returns the default string when the column has no set, when its set holds the default
	 * string, when its set is as large as the column's distinct non-null values, or when col is
	 * past the last column. Otherwise it returns the single value, or "None" for an empty set, or
	 * else the search text, falling back to "*". For values {a,b,c}, a set {a,b} and no search
	 * text, it returns "*".
	 */
	public String getFilter(int col) {
		String value = filterPart.get(col);
		if (value == null) {
			value = "*";
		}
		Set<String> allValues = new HashSet<String>();
		for (int r = 0; r < getModel().getRowCount(); r++) {
			if (getModel().getValueAt(r, convertColumnIndexToModel(col)) != null) {
				allValues.add(getModel().getValueAt(r, convertColumnIndexToModel(col)).toString());
			}
		}
		if (getColumnModel().getColumnCount() > col) {
			Set<String> f = filter.get(convertColumnIndexToModel(col));
			if (f == null || f.contains(getDefaultFilterString()) || f.size() == allValues.size()) {
				value = getDefaultFilterString();
			} else {
				if (f.size() == 1) {
					value = f.iterator().next();
				} else if (f.isEmpty()) {
					value = "None";
				}
			}
		} else {
			value = getDefaultFilterString();
		}
		return value;
	}

	/**
	 * Values hidden by the search are removed from the filter, and visible values are added or
	 * removed by their checkbox. For {apple, banana, cherry}, all checked, and the search "a", the
	 * result is {apple, banana}.
	 */
	private void updateTable(final JTable selectionTable, int col, boolean updateFilterListeners) {

		Set<String> allValues = new HashSet<String>();
		Set<String> visibleValues = new HashSet<String>();
		for (int r = 0; r < selectionTable.getModel().getRowCount(); r++) {
			allValues.add(selectionTable.getModel().getValueAt(r, 1).toString());
		}

		for (int r = 0; r < selectionTable.getRowCount(); r++) {
			visibleValues.add(selectionTable.getValueAt(r, 1).toString());
		}

		for (String value : allValues) {
			if (!visibleValues.contains(value)) {
				removeFilter(col, value);
				continue;
			}
			if (((CheckedTableModel) selectionTable.getModel()).isRowSelected(value)) {
				addFilter(col, value);
			} else {
				removeFilter(col, value);
			}
		}
		updateFilter(updateFilterListeners);
	}
}
