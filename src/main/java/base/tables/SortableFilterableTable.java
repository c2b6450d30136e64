/*
 * Adds per-column value filters on top of header sorting: a click in the lower half of a header
 * cell opens a popup listing that column's distinct values among the rows now shown, and any other
 * click away from the cell edges sorts. Choosing an item calls setFilter, which stores the label
 * under the model column index, rebuilds the row filter from every stored entry and then notifies
 * each registered listener. Filters on several columns combine, since a row must pass all of them,
 * and choosing "All" lifts a column's filter.
 */
package base.tables;

import base.comparators.AlphaNumComparator;
import base.tables.models.FilterListener;
import base.tables.renderers.ComboCellHeaderRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowFilter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SortableFilterableTable extends SortableTable {

    /**
     * Label used in the popup and in the filter map for null or empty cells, so they can be picked
     * like any other value.
     */
    protected static final String BLANKS = "(Blanks)";
    /**
     * Keyed by model column index and valued by the chosen label; a column with no entry, or with
     * the default string, does not restrict rows.
     */
    protected Map<Integer, String> filter = new HashMap<Integer, String>();
    protected Set<FilterListener> filterListeners = new HashSet<FilterListener>();

    public SortableFilterableTable(TableModel dm) {
        super(dm);
    }

    @Override
    protected TableCellRenderer getHeaderCellRenderer() {
        return new ComboCellHeaderRenderer();
    }

    public void addFilterListener(FilterListener list) {
        filterListeners.add(list);
    }

    /**
     * Subclasses can return true to open the popup even when no value is found, in which case it
     * holds only "All".
     */
    protected boolean showEmptyPopup() {
        return false;
    }

    @Override
    public void setModel(final TableModel dataModel) {
        super.setModel(dataModel);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTableHeader head = getTableHeader();
        int col = head.getColumnModel().getColumnIndexAtX(e.getX());
        // x is the column's left edge, the sum of the widths to its left: widths 80 and 120 give x
        // = 200 for the third column.
        int x = 0;
        int width = head.getColumnModel().getColumn(
                head.getColumnModel().getColumnIndexAtX(e.getX())).getWidth();
        if (col > 0) {
            for (int c = 0; c < col; c++) {
                x += head.getColumnModel().getColumn(c).getWidth();
            }
        }

        // The lower half opens the filter popup; with a 30-pixel header, any y above 15 counts.
        if (e.getY() > head.getSize().height / 2d) {
            Set<String> values = new HashSet<String>();
            Set<String> allValues = new HashSet<String>();
            // values is read from the rows that pass the current filters, so the popup offers only
            // values still visible; allValues reads every model row. Icon cells are left out of
            // both, while null or empty cells count as BLANKS.
            for (int r = 0; r < getRowCount(); r++) {
                Object value = getModel().getValueAt(
                        convertRowIndexToModel(r),
                        convertColumnIndexToModel(col));
                if (value != null && !(value instanceof Icon)
                        && !value.toString().isEmpty()) {
                    values.add(value.toString());
                } else if (value == null || value.toString().isEmpty()) {
                    values.add(BLANKS);
                }
            }
            for (int r = 0; r < getModel().getRowCount(); r++) {
                Object value = getModel().getValueAt(r,
                        convertColumnIndexToModel(col));
                if (value != null && !(value instanceof Icon)
                        && !value.toString().isEmpty()) {
                    allValues.add(value.toString());
                } else if (value == null || value.toString().isEmpty()) {
                    allValues.add(BLANKS);
                }
            }
            if (!values.isEmpty() || showEmptyPopup()) {
                showFilterPanel(head, col, x, width, values, allValues);
            }
        } else if (e.getX() > x + 3 && e.getX() < x + width - 3) {
            sortTable(col);
        }
    }

    protected void showFilterPanel(JTableHeader head, final int col, int x, int width,
                                   Set<String> filteredValues, Set<String> allValues) {
        JPopupMenu menu = new JPopupMenu();
        // "All" comes first so the filter can be cleared; it equals getDefaultFilterString, which
        // the row filter ignores.
        menu.add(new FilterMenuItem("All", this, col));

        List<String> sortedValues = new ArrayList<String>(filteredValues);
        // Sorted with the same comparator class the row sorter uses for each column.
        Collections.sort(sortedValues, new AlphaNumComparator<String>());

        for (String string : sortedValues) {
            menu.add(new FilterMenuItem(string, this, col));
        }

        // A popup narrower than the column is widened to it, then shown just below the header at
        // the column's left edge.
        if ((int) menu.getPreferredSize().getWidth() < width) {
            menu.setPopupSize(width, (int) menu.getPreferredSize().getHeight());
        }

        menu.show(head, x, head.getSize().height);
    }

    protected String getDefaultFilterString() {
        return "All";
    }

    /**
     * col is a view index, converted so the filter stays with its column when columns are moved;
     * listeners run only after the new filter is applied.
     */
    public void setFilter(final int col, final String fil) {
        filter.put(convertColumnIndexToModel(col), fil);
        performFilter();

        for (FilterListener filterListener : filterListeners) {
            filterListener.filterApplied(this);
        }
    }

    protected void performFilter() {
        // With no row sorter the stored filter has no effect on rows, but the header is still
        // repainted.
        if (getRowSorter() != null) {
            ((TableRowSorter) getRowSorter())
                    .setRowFilter(new RowFilter<Object, Object>() {
                        @Override
                        public boolean include(Entry<? extends Object, ? extends Object> entry) {
                            // Entry indices are model indices, matching the map keys. A row
                            // survives only if every active filter equals the cell's toString
                            // exactly; a null or empty cell matches "(Blanks)" only.
                            for (int i = entry.getValueCount() - 1; i >= 0; i--) {
                                if (filter.get(i) != null
                                        && !getDefaultFilterString().equals(filter.get(i))
                                        && !(entry.getValue(i) == null || entry.getValue(i).toString().isEmpty() ? BLANKS : entry.getValue(i).toString()).equals(filter.get(i))) {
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
     * Returns null for a column that has never been filtered.
     */
    public String getFilter(int col) {
        return filter.get(convertColumnIndexToModel(col));
    }

    @SuppressWarnings("serial")
    static class FilterMenuItem extends JMenuItem {

        public FilterMenuItem(final String text, final SortableFilterableTable table,
                          final int col) {
            super(text);
            this.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    table.setFilter(col, text);
                }
            });
        }

    }
}
