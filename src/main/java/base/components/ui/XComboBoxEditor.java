/*
 * Supplies the text field that a combo box edits in: it draws no border and is transparent, so the
 * background painted behind it shows through, with empty insets of five pixels on the left and two
 * at the bottom.
 */
package base.components.ui;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class XComboBoxEditor extends BasicComboBoxEditor{

    @Override
    protected JTextField createEditorComponent() {
        JTextField tf = new JTextField(){
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
            }

            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        tf.setBorder(BorderFactory.createEmptyBorder(0, 5, 2, 0));
        tf.setOpaque(false);
        return tf;
    }
}
