/*
 * A text field that acts as an editable drop-down: it keeps its own item collection, paints a
 * rounded background with a down arrow, and opens a popup JList built from the items on a mouse
 * press. Picking a list entry copies its text into the field, records it as the selected item,
 * hides the popup and notifies the registered item listeners. The mouse and cursor handlers are
 * wired either by the collection constructor or by the first addItem call. A shared flag makes
 * sure they go on at most once. Typed text is never matched against the items; only a pick from
 * the popup changes the selected item.
 */
package base.components;

import base.components.ui.ComponentPainter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class XEditableComboBox extends JTextField {

    /**
     * Keeps insertion order and duplicates, and each entry becomes its own popup row; the first
     * one added supplies the initial text.
     */
    private Collection<Object> items = new ArrayList<>();
    /**
     * The default cursor marks the arrow zone, and the whole field when it is not
     * editable.
     */
    private static Cursor defaultCursor = Cursor.getDefaultCursor();
    /**
     * Shared by all instances, so the identity checks in the motion handlers can tell that the
     * cursor is already set and skip repeated setCursor calls.
     */
    private static Cursor textCursor = new Cursor(Cursor.TEXT_CURSOR);
    /**
     * One popup is reused for the field's whole life; only its content is rebuilt on each open.
     */
    private JPopupMenu menu = new JPopupMenu();
    /**
     * Pixel width of the right-hand zone holding the arrow; paint centres the arrow 15 pixels from
     * the right edge, the middle of this zone.
     */
    public static final int ARROW_WIDTH = 30;

    private Object selectedItem = null;
    /**
     * Cap on popup rows; longer lists scroll inside the popup.
     */
    private int visibleRows = 5;
    public static final int HEIGHT_PER_MENU_ITEM = 18;
    /**
     * A set, so registering the same listener twice notifies it once, and the notification order
     * is not defined.
     */
    private Collection<ItemListener> listeners = new HashSet<>();
    /**
     * Stays true once the handlers are attached, including after removeAllItems clears the items.
     */
    private boolean popupListenersAdded = false;

    /**
     * Attaches no mouse handlers, so pressing the field opens nothing until addItem is called;
     * paintBorder draws nothing, but the default border still gives the insets.
     */
    public XEditableComboBox() {
        super();
        setOpaque(false);
    }

    /**
     * The text is shown but is neither added as an item nor selected.
     */
    public XEditableComboBox(String s) {
        super(s);
        setOpaque(false);
        // Five-pixel insets on the top, left and bottom, none on the right.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
    }

    public XEditableComboBox(int i) {
        super(i);
        setOpaque(false);
    }

    /**
     * Wires the handlers at once, even for an empty collection, so the first click already toggles
     * the popup.
     */
    public XEditableComboBox(Collection<? extends Object> strings) {
        super();
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        setOpaque(false);
        this.items.addAll(strings);
        if (!strings.isEmpty()) {
            // Only the text is set from the first element; getSelectedItem stays null until an
            // entry is picked from the list.
            setText(strings.iterator().next().toString());
        }
        popupListenersAdded = true;
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any press on the field, not just on the arrow zone, flips the popup between
                // shown and hidden.
                XEditableComboBox.this.setPopupVisible(!XEditableComboBox.this.menu.isVisible());
                XEditableComboBox.this.grabFocus();
            }
        });
        this.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();

                // Example: in a field 200 pixels wide, x from 171 to 199 gets the default cursor
                // and x up to 170 the text cursor; this handler does not look at isEditable.
                if (p.x > XEditableComboBox.this.getWidth() - ARROW_WIDTH && XEditableComboBox.this.getCursor() != defaultCursor) {
                    XEditableComboBox.this.setCursor(defaultCursor);
                }
                else if (p.x <= XEditableComboBox.this.getWidth() - ARROW_WIDTH && XEditableComboBox.this.getCursor() != textCursor) {
                    XEditableComboBox.this.setCursor(textCursor);
                }
            }
        });
    }

    /**
     * The mouse and cursor handlers are attached once, when the first item goes into a field that
     * has none yet. A field built without items has no popup until then.
     */
    public void addItem(Object item){
        // Checked before the add below, so only the very first item sets the text; a null first
        // item throws a NullPointerException here.
        if(items.isEmpty()){
            setText(item.toString());
        }
        if(items.isEmpty() && !popupListenersAdded){
            popupListenersAdded = true;
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    XEditableComboBox.this.setPopupVisible(!XEditableComboBox.this.menu.isVisible());
                    XEditableComboBox.this.grabFocus();
                }
            });
            this.addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    Point p = e.getPoint();

                    if (p.x > XEditableComboBox.this.getWidth() - ARROW_WIDTH && XEditableComboBox.this.getCursor() != defaultCursor) {
                        XEditableComboBox.this.setCursor(defaultCursor);
                    }
                    else if (p.x <= XEditableComboBox.this.getWidth() - ARROW_WIDTH && XEditableComboBox.this.getCursor() != textCursor && XEditableComboBox.this.isEditable()) {
                        XEditableComboBox.this.setCursor(textCursor);
                    }
                    else if(XEditableComboBox.this.getCursor() != defaultCursor){
                        XEditableComboBox.this.setCursor(defaultCursor);
                    }
                }
            });
        }
        // Added last so that the isEmpty checks above still describe the state before this item.
        items.add(item);
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows;
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    /**
     * Opening rebuilds the menu from scratch: a JList over a snapshot of the items, with the
     * current selection preselected and scrolled into view, wrapped in a borderless scroll pane.
     * Closing only hides the menu.
     */
    public void setPopupVisible(boolean v) {

        if (v) {
            menu.removeAll();

            final JList list = new JList(items.toArray());
            list.setBorder(null);
            list.setSelectedValue(selectedItem, true);
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Acts only on the final selection event, not on the intermediate ones fired
                    // while the mouse is still dragging.
                    if (!e.getValueIsAdjusting()) {

                        XEditableComboBox.this.setText(list.getSelectedValue().toString());
                        XEditableComboBox.this.selectedItem = list.getSelectedValue();
                        XEditableComboBox.this.menu.setVisible(false);
                        for (ItemListener listener : listeners) {
                            // Each listener gets a new ItemEvent carrying the value just picked;
                            // its source is a fresh JComboBox built from the current items, not
                            // this field.
                            listener.itemStateChanged(new ItemEvent(new JComboBox(items.toArray()), ItemEvent.ITEM_STATE_CHANGED, selectedItem, ItemEvent.SELECTED));
                        }
                    }
                }
            });

            JScrollPane sp = new JScrollPane(list);
            sp.setBorder(null);
            menu.add(sp);


            // Example: 8 items with 5 visible rows give 18 × 5 = 90 pixels, 3 items give 54, and
            // no items give a popup of zero height.
            int rows = items.size();
            if (rows > visibleRows) {
                rows = visibleRows;
            }
            menu.setPopupSize(getWidth(), HEIGHT_PER_MENU_ITEM * rows);
            // Placed at height − 1 so the popup overlaps the field's bottom edge by one pixel.
            menu.show(XEditableComboBox.this, 0, XEditableComboBox.this.getHeight() - 1);
        }
        else {
            menu.setVisible(false);
        }
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Example: a preferred height of 20 becomes round(25.0) = 25.
        size.height = (int) Math.round(size.height * 1.25);
        return size;
    }

    protected void paintBorder(Graphics g) {

    }

    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The colour array passed depends on editability; the background goes in first, under the
        // arrow and the text.
        if (this.isEditable()) {
            ComponentPainter.paint(g, this.getVisibleRect(), new Color[]{new Color(240, 240, 240), new Color(250, 250, 250), new Color(255, 255, 255, 180), new Color(255, 255, 255, 150)});
        }
        else {
            ComponentPainter.paint(g, this.getVisibleRect(), new Color[]{new Color(168, 195, 228), new Color(134, 164, 199), new Color(255, 255, 255, 150), new Color(255, 255, 255, 100)});
        }
        if(!items.isEmpty()){
            int cx = this.getWidth() - 15;
            // Example: a height of 25 gives cy = round(12.5) − 1 = 12.
            int cy = (int) Math.round(this.getHeight() / 2.0) - 1;
            g2d.setPaint(Color.lightGray);
            // The lighter triangle sits one pixel lower and slightly right of the darker one drawn
            // next, so it shows as a highlight along its edge.
            g2d.fillPolygon(new int[] { cx - 3, cx + 4, cx + 1 }, new int[] { cy - 1, cy - 1, cy + 2 }, 3);
            g2d.setPaint(Color.gray.darker());
            g2d.fillPolygon(new int[] { cx - 4, cx + 4, cx }, new int[] { cy - 2, cy - 2, cy + 2 }, 3);
        }
        // A fully transparent background keeps the standard text painting from covering what was
        // drawn above.
        this.setBackground(new Color(0, 0, 0, 0));
        super.paint(g);
    }

    public void removeAllItems() {
        // Clears only the items: the text, the selected item and the handlers remain, and paint
        // stops drawing the arrow.
        items.clear();
    }

    public void addItemListener(ItemListener itemListener) {
        listeners.add(itemListener);
    }
}
