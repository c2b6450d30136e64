/*
 * Makes a striped table sortable from its header: the header reports its clicks to the table, and
 * a click away from a column's edges makes that column the first sort key, flipping its order on
 * repeat clicks. setModel installs a new TableRowSorter with an AlphaNumComparator on every column
 * and then sorts by the first column. Subclasses change the header renderer and the click handling
 * by overriding getHeaderCellRenderer and mouseClicked.
 */
package base.tables;

import base.comparators.AlphaNumComparator;
import base.tables.renderers.SortableCellHeaderRenderer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SortableTable extends StripedTable implements
        MouseListener {

    public SortableTable(TableModel dm) {
        // getHeaderCellRenderer is called from here, before any subclass's field initializers have
        // run.
        initComponents();
        setModel(dm);
    }

    @Override
    public void setModel(final TableModel dataModel) {
        super.setModel(dataModel);

        TableRowSorter sorter = new TableRowSorter(dataModel);
        setRowSorter(sorter);

        // Marking columns unsortable stops the sorter's own toggling; sortTable sets the keys
        // directly.
        for (int c = 0; c < dataModel.getColumnCount(); c++) {
            ((TableRowSorter) getRowSorter()).setSortable(c, false);
            ((TableRowSorter) getRowSorter()).setComparator(c, new AlphaNumComparator());
        }

        if (dataModel.getColumnCount() > 0) {
            sortTable(0);
        }
    }

    /**
     * The clicked column moves to the front and older keys stay as tie-breakers: keys [B asc, A
     * asc] and a click on A give [A desc, B asc], then a click on C gives [C asc, A desc, B asc].
     */
    public void sortTable(int col) {
        col = convertColumnIndexToModel(col);

        List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>(((TableRowSorter) getRowSorter()).getSortKeys());
        RowSorter.SortKey key = null;
        for (RowSorter.SortKey k : keys) {
            if (k.getColumn() == col) {
                key = k;
                break;
            }
        }

        SortOrder sortOrder = SortOrder.ASCENDING;
        if (key != null) {
            if (key.getSortOrder() == SortOrder.ASCENDING) {
                sortOrder = SortOrder.DESCENDING;
            }
            keys.remove(key);
        }
        keys.add(0, new RowSorter.SortKey(col, sortOrder));
        ((TableRowSorter) getRowSorter()).setSortKeys(keys);
    }

    protected void initComponents() {
        JTableHeader head = getTableHeader();
        head.setDefaultRenderer(getHeaderCellRenderer());
        head.addMouseListener(this);
    }

    protected TableCellRenderer getHeaderCellRenderer() {
        return new SortableCellHeaderRenderer();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTableHeader head = getTableHeader();
        int col = head.getColumnModel().getColumnIndexAtX(e.getX());
        int x = 0;
        int width = head.getColumnModel().getColumn(
                head.getColumnModel().getColumnIndexAtX(e.getX())).getWidth();
        if (col > 0) {
            for (int c = 0; c < col; c++) {
                x += head.getColumnModel().getColumn(c).getWidth();
            }
        }

        // Clicks within 3 pixels of a column border do not sort.
        if (e.getX() > x + 3 && e.getX() < x + width - 3) {
            sortTable(col);
        }
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {

    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {

    }

    @Override
    public void mouseEntered(MouseEvent mouseEvent) {

    }

    @Override
    public void mouseExited(MouseEvent mouseEvent) {

    }
}
