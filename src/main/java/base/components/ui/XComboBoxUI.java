/*
 * A look-and-feel delegate that runs a combo box's popup itself. installUI stores the combo box in
 * a field, adds focus forwarding, creates a BasicComboPopup used as a plain popup menu, and
 * toggles it on each mouse press. Opening copies the current items into a new JList; a pick sets
 * the combo box's selected item, repaints and hides the popup. Because the combo box and menu live
 * in fields, createUI hands out a new instance for each component.
 */
package base.components.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class XComboBoxUI extends ComboBoxUI {

    private JPopupMenu menu = null;

    public static final int HEIGHT_PER_MENU_ITEM = 18;
    JComboBox comboBox = null;
    private int visibleRows = 5;

    /**
     * Focus arriving anywhere but on the editor repaints the combo box and, when editable, passes
     * focus on to the editor.
     */
    class Focus implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            ComboBoxEditor comboBoxEditor = comboBox.getEditor();
            // Focus landing on the editor itself is left alone, so the forwarding below does not
            // come back here in a loop.
            if (comboBoxEditor!=null && e.getSource() == comboBoxEditor.getEditorComponent()) return;
            comboBox.repaint();
            if (comboBox.isEditable() && comboBoxEditor.getEditorComponent() != null) {
                comboBoxEditor.getEditorComponent().requestFocus();
            }
        }

        @Override
        public void focusLost(FocusEvent e) {
        }
    }

    public Dimension getPreferredSize(JComponent c) {
        // Sized from a fresh empty JTextField, so the combo box's items do not affect it; the
        // height is scaled by 1.25, turning 20 into 25.
        Dimension size = new JTextField().getPreferredSize();
        size.height = (int) Math.round(size.height * 1.25);
        return size;
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows;
    }

    /**
     * Must run before setPopupVisible or isPopupVisible, which use menu. Editability is read only
     * here, so the editor is set up only if the combo box is editable at install time.
     */
    public void installUI(JComponent c) {
        final JComboBox cb = (JComboBox) c;
        this.comboBox = cb;
        cb.addFocusListener(new Focus());
        menu = new BasicComboPopup(cb);
        menu.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        

        if (cb.isEditable()) {
            final Component editor = cb.getEditor().getEditorComponent();
            editor.setFocusable(true);
            editor.addFocusListener(new Focus());

            // Adds the editor as a child of the combo box and loads the current selection into it.
            cb.add(cb.getEditor().getEditorComponent());
            cb.configureEditor(cb.getEditor(), cb.getSelectedItem());
            cb.getEditor().getEditorComponent().setEnabled(true);

            cb.getEditor().getEditorComponent().addFocusListener(new Focus());
        }
        cb.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any press on the combo box flips the popup between shown and hidden.
                XComboBoxUI.this.setPopupVisible(cb, !XComboBoxUI.this.isPopupVisible(cb));
            }
        });
        
    }


    /**
     * Draws nothing for the combo box itself; only its child components, such as the editor,
     * paint.
     */
    public void paint(Graphics g, JComponent c) {
    }
    
    public static ComponentUI createUI(JComponent c){
        return new XComboBoxUI();
    }
    
    public void setPopupVisible(final JComboBox c, boolean v) {
        
        if (v) {
            menu.removeAll();

            List<Object> objects = new ArrayList<Object>();
            // Copies the items at open time, so items added while the popup is showing appear only
            // on the next open.
            for (int i = 0; i < c.getItemCount(); i++) {
                objects.add(c.getItemAt(i));
            }

            final JList list = new JList(objects.toArray());
            list.setBorder(null);
            list.setSelectedValue(c.getSelectedItem(), true);
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        
                        // The selection goes through the combo box itself, so its own selection
                        // and action listeners fire.
                        c.setSelectedItem(list.getSelectedValue());
                        c.repaint();
                        menu.setVisible(false);
                    }
                }
            });

            JScrollPane sp = new JScrollPane(list);
            sp.setBorder(null);
            menu.add(sp);


            // Example: 12 items with 5 visible rows give 18 × 5 = 90 pixels; an empty combo box
            // gives a popup of zero height.
            int rows = c.getItemCount();
            if (rows > visibleRows) {
                rows = visibleRows;
            }
            menu.setPopupSize(c.getWidth(), HEIGHT_PER_MENU_ITEM * rows);
            // Placed at height − 2 so the popup overlaps the combo box's bottom edge by two
            // pixels.
            menu.show(c, 0, c.getHeight() - 2);
        }
        else {
            menu.setVisible(false);
        }
    }

    public boolean isPopupVisible(JComboBox c) {
        return menu.isVisible();
    }

    public boolean isFocusTraversable(JComboBox c) {
        return true;
    }
   
}
