/*
 * Deprecated JTable that sorts when the upper half of a header is clicked and filters from the
 * lower half. A click in the arrow zone opens a menu of the column's distinct values; any other
 * lower-half click opens an inline text field. Both routes call setFilter, which stores one exact
 * string per model column and rebuilds a row filter that every filtered column must match.
 * setModel installs a new sorter each time; the filter map is kept, but the new sorter starts with
 * no row filter.
 */
package base.tables;

import base.comparators.AlphaNumComparator;
import base.tables.renderers.ComboCellHeaderRenderer;
import base.tables.renderers.StripedCellRenderer;

import java.awt.AWTEvent;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * General table that can be sorted and has a popup menu for choosing the filter
 * for each column
 */
@Deprecated
public class SortableFilterablePopupTable extends JTable {

	/**
	 * Width of the drop-arrow zone at the right edge of each header cell.
	 */
	private static final int COMBO_DROP_ARROW_WIDTH = 20;
	/**
	 * One exact filter string per model column; a missing entry or "All" means the column is not
	 * restricted.
	 */
	private Map<Integer, String> filter = new HashMap<Integer, String>();

	public SortableFilterablePopupTable(TableModel dm) {
		super();
		initComponents();
		setModel(dm);
	}

	@Override
	/**
	 * When we set a new model we reapply all our table
	 * setup that must be done on a per table basis
	 */
	public void setModel(TableModel dataModel) {
		super.setModel(dataModel);
		TableRowSorter sorter = new TableRowSorter(dataModel);
		setRowSorter(sorter);
		// Turning off the sorter's own header sorting leaves sortTable as the only way to change
		// the order.
		for (int c = 0; c < dataModel.getColumnCount(); c++) {
			((TableRowSorter) getRowSorter()).setSortable(c, false);
			((TableRowSorter) getRowSorter()).setComparator(c, new AlphaNumComparator());
		}
		if (dataModel.getColumnCount() > 0) {
			// Starts with an ascending sort on the first column.
			sortTable(0);
		}
	}

	private void initComponents() {
		setDefaultRenderer(Object.class, new StripedCellRenderer());

		final JTableHeader head = getTableHeader();
		head.setDefaultRenderer(new ComboCellHeaderRenderer());
		head.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {

				final int col = head.getColumnModel().getColumnIndexAtX(e.getX());
				if (e.getY() > head.getSize().height / 2.0) {
					int width = head.getColumnModel().getColumn(head.getColumnModel().getColumnIndexAtX(e.getX())).getWidth();
					// x is the column's left edge, summed from the widths of the columns before
					// it.
					int x = 0;
					if (col > 0) {
						for (int c = 0; c < col; c++) {
							x += head.getColumnModel().getColumn(c).getWidth();
						}
					}
					// For a column at x=100 that is 80 wide, a click past 160 opens the value
					// menu.
					if (e.getX() > x + width - COMBO_DROP_ARROW_WIDTH) {
						JPopupMenu menu = new JPopupMenu();
						menu.add(new FilterMenuItem("All", SortableFilterablePopupTable.this, col));
						Set<String> values = new HashSet<String>();
						for (int r = 0; r < getModel().getRowCount(); r++) {
							values.add(getModel().getValueAt(r, convertColumnIndexToModel(col)).toString());
						}

						List<String> sortedValues = new ArrayList<String>(values);
						Collections.sort(sortedValues, new AlphaNumComparator());
						for (String string : sortedValues) {
							menu.add(new FilterMenuItem(string, SortableFilterablePopupTable.this, col));
						}
						if ((int) menu.getPreferredSize().getWidth() < width) {
							menu.setPopupSize(width, (int) menu.getPreferredSize().getHeight());
						}
						menu.show(head, x, head.getSize().height);
					} else {
						head.getColumnModel().getColumn(head.getColumnModel().getColumnIndexAtX(e.getX()));
						// getFilter returns null for an unfiltered column, which leaves the field
						// empty, so it shows "All".
						final JTextField tf = new JTextField(getFilter(col));
						if (tf.getText().isEmpty()) {
							tf.setText("All");
						}
						tf.addFocusListener(new FocusAdapter() {

							@Override
							public void focusLost(FocusEvent e) {
								tf.setVisible(false);
							}

						});
						// Hides the text field when the mouse is pressed anywhere outside its
						// screen bounds. Once the field is hidden, the next event removes it and
						// this listener.
						Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

							@Override
							public void eventDispatched(AWTEvent event) {
								Point p = MouseInfo.getPointerInfo().getLocation();
								if (!tf.isVisible()) {
									Toolkit.getDefaultToolkit().removeAWTEventListener(this);
									if (tf.getParent() != null) {
										tf.getParent().remove(tf);
									}
								} else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
									if (p.getX() < tf.getLocationOnScreen().getX() || p.getX() > tf.getLocationOnScreen().getX() + tf.getWidth() ||
									    p.getY() < tf.getLocationOnScreen().getY() ||
									    p.getY() > tf.getLocationOnScreen().getY() + tf.getHeight()) {
										tf.setVisible(false);
									}
								}
							}
						}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
						tf.addKeyListener(new KeyAdapter() {
							public void keyReleased(KeyEvent e) {
								// Escape hides the field and keeps the old filter; Enter applies
								// the typed text as an exact-match filter.
								if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
									tf.setVisible(false);
								} else if (e.getKeyChar() == KeyEvent.VK_ENTER) {
									setFilter(col, tf.getText());
									tf.setVisible(false);
								}
							}

						});

						x = 0;

						if (col > 0) {
							for (int c = 0; c < col; c++) {
								x += head.getColumnModel().getColumn(c).getWidth();
							}
						}

						// The field sits in the lower half of the header and leaves room for the
						// drop arrow. The header point is converted into the layered pane.
						Point at = SwingUtilities.convertPoint(head, x, (int) (head.getSize().height / 2.0), SwingUtilities.getRootPane(head).getLayeredPane());
						tf.setBounds(at.x, at.y, width - COMBO_DROP_ARROW_WIDTH, 20);
						SwingUtilities.getRootPane(head).getLayeredPane().add(tf, JLayeredPane.DRAG_LAYER);
						SwingUtilities.getRootPane(head).getLayeredPane().setLayer(tf, JLayeredPane.DRAG_LAYER.intValue());
						tf.grabFocus();

					}
				} else {
					sortTable(col);
				}
			}
		});
	}

	/**
	 * The clicked column becomes the primary sort key. It flips to descending only if it was
	 * ascending; otherwise it becomes ascending, and the other keys keep their order behind it.
	 * With keys [(1,ASC)], clicking 1 gives [(1,DESC)], and clicking 0 then gives
	 * [(0,ASC),(1,DESC)].
	 */
	public void sortTable(int col) {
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

	public void setFilter(final int col, final String fil) {
		filter.put(convertColumnIndexToModel(col), fil);
		((TableRowSorter) getRowSorter()).setRowFilter(new RowFilter() {
			public boolean include(Entry entry) {
				// Matching is case-sensitive equality on each cell's toString. With {0:"x",
				// 2:"All"}, only rows whose column 0 is exactly "x" remain.
				for (int i = entry.getValueCount() - 1; i >= 0; i--) {
					if (filter.get(i) != null && !"All".equals(filter.get(i))) {
						if (!entry.getValue(i).toString().equals(filter.get(i))) {
							return false;
						}
					}
				}
				return true;
			}
		});

		getTableHeader().repaint();
	}

	public String getFilter(int col) {
		return filter.get(convertColumnIndexToModel(col));
	}

	/**
	 * Applies its own label as the column's filter, so the "All" item lifts the restriction.
	 */
	static class FilterMenuItem extends JMenuItem {

		public FilterMenuItem(String text, final SortableFilterablePopupTable table, final int col) {
			super(text);
			addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					table.setFilter(col, text);
				}
			});
		}
	}
}
