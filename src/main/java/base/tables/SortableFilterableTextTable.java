/*
 * Replaces the value popup with free-text filters for most columns: a lower-half header click
 * places a text field over that header cell in the window's popup layer, and each key released in
 * it passes the field's text to setFilter. A row passes when every active filter text occurs in
 * its cell, ignoring case. Columns registered through setColumnToCombo keep the inherited popup
 * handling. Fields close on Enter or Escape, or when a global mouse listener clears the popup
 * layer.
 */
package base.tables;

import base.tables.renderers.FilterRowTextRendererCombo;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SortableFilterableTextTable extends SortableFilterableTable {
    /**
     * Looked up on the first lower-half click and kept; removeNotify sets it back to null, so the
     * lookup and listener registration run again once the table is in a window.
     */
    private JLayeredPane layeredPane = null;
    private Container rootContent = null;
    /**
     * Held so removeNotify can unregister the global listener.
     */
    private AWTEventListener closeFields = null;
    /**
     * Compared in mouseClicked against the view index of the clicked column, and shared with the
     * header renderer.
     */
    private Set<Integer> columnsToShowCombo = new HashSet<Integer>();

    public SortableFilterableTextTable(TableModel dm) {
        super(dm);
    }

    @Override
    protected void performFilter() {
        ((TableRowSorter) getRowSorter())
                .setRowFilter(new RowFilter<Object, Object>() {
                    @Override
                    public boolean include(Entry<? extends Object, ? extends Object> entry) {
                        for (int i = entry.getValueCount() - 1; i >= 0; i--) {
                            // Matching is case-insensitive containment: filter "ab" keeps "Cab"
                            // and "ABC" but drops a null cell, and an empty text places no
                            // restriction.
                            if (filter.get(i) != null
                                    && !filter.get(i).isEmpty()
                                    && !getDefaultFilterString().equals(filter.get(i))
                                    && (entry.getValue(i) == null || !entry.getValue(i).toString().toUpperCase().contains(filter.get(i).toUpperCase()))) {
                                return false;
                            }
                        }
                        return true;
                    }

                });
        getTableHeader().repaint();
    }

    public void setColumnToCombo(Integer c) {
        columnsToShowCombo.add(c);
        // The renderer made in the super-constructor predates this set, so it is made again.
        getTableHeader().setDefaultRenderer(getHeaderCellRenderer());
    }

    @Override
    protected TableCellRenderer getHeaderCellRenderer() {
        return new FilterRowTextRendererCombo(columnsToShowCombo);
    }

    /**
     * The global listener goes with the window; the next lower-half click in a window adds it again.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        Toolkit.getDefaultToolkit().removeAWTEventListener(closeFields);
        layeredPane = null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        final JTableHeader head = getTableHeader();
        int col = head.getColumnModel().getColumnIndexAtX(e.getX());

        // Combo columns get the parent's popup and sorting.
        if (columnsToShowCombo.contains(col)) {
            super.mouseClicked(e);
        } else {
            int x = 0;
            int width = head.getColumnModel().getColumn(
                    head.getColumnModel().getColumnIndexAtX(e.getX()))
                    .getWidth();
            if (col > 0) {
                for (int c = 0; c < col; c++) {
                    x += head.getColumnModel().getColumn(c).getWidth();
                }
            }

            if (e.getY() > head.getSize().height / 2d) {
                int padding = 0;

                if (layeredPane == null) {
                    // Windows other than a JDialog or JFrame leave layeredPane null, so no field
                    // appears and no listener is added.
                    Component root = SwingUtilities.getWindowAncestor(this);
                    if (root instanceof JDialog) {
                        layeredPane = ((JDialog) root).getLayeredPane();
                        rootContent = ((JDialog) root).getContentPane();
                    } else if (root instanceof JFrame) {
                        layeredPane = ((JFrame) root).getLayeredPane();
                        rootContent = ((JFrame) root).getContentPane();
                        padding = 15;
                    }

                    Toolkit tk = Toolkit.getDefaultToolkit();
                    // Global mouse listener, added once a layered pane is found and removed when the
                    // table leaves its window. A plain left click anywhere except on a field lying
                    // directly in a layered pane removes everything in the popup layer. That closes
                    // open filter fields. The exact equality means clicks with a modifier key held
                    // do not close them.
                    if (layeredPane != null) {
                        tk.addAWTEventListener(closeFields = new AWTEventListener() {
                            @Override
                            public void eventDispatched(AWTEvent awtEvent) {
                                if (!(awtEvent.getSource() instanceof JTextField)
                                        || !(((JTextField) awtEvent.getSource()).getParent() instanceof JLayeredPane)) {
                                    if (((MouseEvent) awtEvent).getModifiers() == MouseEvent.BUTTON1_MASK) {
                                        Component[] c = layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER);
                                        for (Component component : c) {
                                            layeredPane.remove(component);
                                            head.repaint();
                                        }
                                    }
                                }
                            }
                        }, AWTEvent.MOUSE_EVENT_MASK);
                    }
                }

                if (layeredPane != null) {
                    // The field is placed by layered-pane bounds, so the header's on-screen offset
                    // from the content pane is added: header at screen x 110 and content at 100
                    // give deltaX = 10.
                    int deltaX = head.getLocationOnScreen().x - rootContent.getLocationOnScreen().x;
                    int deltaY = head.getLocationOnScreen().y - rootContent.getLocationOnScreen().y + padding;

                    // The field starts with the column's current filter, or empty when getFilter
                    // returns null, and grabFocus lets typing start at once.
                    final JTextField text = new JTextField(getFilter(col));
                    // Covers the lower half of the header cell at the full column width.
                    text.setBounds(x + deltaX, (int) Math.round(head.getSize().height / 2d) + deltaY, width, text.getPreferredSize().height);
                    layeredPane.add(text, JLayeredPane.POPUP_LAYER);
                    text.grabFocus();

                    text.addKeyListener(
                            new KeyAdapter() {
                                @Override
                                public void keyReleased(KeyEvent keyEvent) {
                                    // Enter and Escape remove the field but keep the filter;
                                    // updateUI redraws after the removal. Any other released key,
                                    // arrows included, reapplies the whole text of the field.
                                    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER
                                            || keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                        layeredPane.remove(text);
                                        updateUI();
                                    } else {
                                        setFilter(col, text.getText());
                                    }
                                }
                            }
                    );
                }
            } else if (e.getX() > x + 3 && e.getX() < x + width - 3) {
                // Same 3-pixel edge margin as in the parent, so clicks beside a border do not
                // sort.
                sortTable(col);
            }
        }
    }
}
