/*
 * A minimal ComboBoxUI whose popup never opens or reports itself visible, which always allows
 * focus traversal, and whose paint lays the ComponentPainter background over the visible rectangle
 * before the base paint.
 */
package base.components.ui;

import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.plaf.ComboBoxUI;

public class ComboUITest extends ComboBoxUI {

    public void setPopupVisible(JComboBox c, boolean v) {
        //TODO the method
    }

    public boolean isPopupVisible(JComboBox c) {
        return false;
    }

    public boolean isFocusTraversable(JComboBox c) {
        return true;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ComponentPainter.paint(g,c.getVisibleRect());
        super.paint(g, c);
    }
}
