/*
 * Combo box drawn by hand: paintComponent paints either the editor component or the selected
 * item's text over a painted background, then always draws a drop-down arrow near the right edge.
 * Each constructor installs XComboBoxUI; only the array constructor also installs XComboBoxEditor.
 */
package base.components;

import base.components.ui.ComponentPainter;
import base.components.ui.XComboBoxEditor;
import base.components.ui.XComboBoxUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class XComboBox extends JComboBox {
  public XComboBox(Object[] objects) {
    super(objects);
    setUI(new XComboBoxUI());
    setEditor(new XComboBoxEditor());
  }

  public XComboBox() {
    setUI(new XComboBoxUI());
    setAutoscrolls(true);
  }

  public XComboBox(ComboBoxModel comboBoxModel) {
    super(comboBoxModel);
    setUI(new XComboBoxUI());
    setAutoscrolls(true);
  }

  @Override
  public void paintComponent(Graphics g) {
    // isEditable is JComboBox's protected flag; in this mode the editor is synced to the selection
    // and sized to the whole combo before being painted into g.
    if (isEditable) {
      getEditor().setItem(getSelectedItem());
      // The editor fills the combo and is painted straight into this graphics context.
      getEditor().getEditorComponent().setBounds(0, 0, getWidth(), getHeight());
      ComponentPainter.paint(g, g.getClipBounds(), new Color[]{new Color(240, 240, 240), new Color(250, 250, 250)});
      getEditor().getEditorComponent().paint(g);
    } else {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Rectangle rect = getVisibleRect();

      if (getParent() != null) {
        g2d.setPaint(getParent().getBackground());
        g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
      }

      // The painted box is inset 2 pixels top and bottom; a visible rect 24 high becomes y 2,
      // height 20.
      rect.height -= 4;
      rect.y += 2;
      ComponentPainter.paint(g, rect);

      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2d.setColor(new Color(200, 200, 200, 20));
      g2d.setFont(new Font("Segoe UI", Font.PLAIN, 11));

      if (getSelectedItem() != null) {
        g2d.setColor(Color.black);
        // The baseline is half the height plus 4, so for height 24 the text sits at y 16, 10
        // pixels from the left.
        g2d.drawString(getSelectedItem().toString(), 10, (int) Math.round(getHeight() / 2.0) + 4);
      }
    }

    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // drop-down arrow with a light shadow
    int cx = getWidth() - 15;
    int cy = (int) Math.round(getHeight() / 2.0) - 1;
    // For a 100 by 24 combo, cx is 85 and cy 11: the grey triangle (82,10),(89,10),(86,13) is
    // drawn first and the dark one (81,9),(89,9),(85,13) over it, leaving a light edge on the
    // lower right.
    g2d.setPaint(Color.lightGray);
    g2d.fillPolygon(new int[]{cx - 3, cx + 4, cx + 1}, new int[]{cy - 1, cy - 1, cy + 2}, 3);
    g2d.setPaint(Color.gray.darker());
    g2d.fillPolygon(new int[]{cx - 4, cx + 4, cx}, new int[]{cy - 2, cy - 2, cy + 2}, 3);
  }
}
