package base.components;

import base.components.ui.ComponentPainter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Objects;

import javax.swing.JComboBox;

public class XICombo extends JComboBox {

    public XICombo(Object[] objects){
        super(objects);
    }

    @Override
    public void paint(Graphics graphics) {
        // isEditable is the protected field inherited from JComboBox.
        if(isEditable){
            ComponentPainter.paint(graphics, this.getVisibleRect(), new Color[]{new Color(240, 240, 240), new Color(250, 250, 250)});
        }
        else{
            ComponentPainter.paint(graphics,this.getVisibleRect());
            Graphics2D g2d = (Graphics2D)graphics;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(new Color(200, 200, 200, 100));
            // With no selected item the text is empty. The text is drawn twice: a faint copy one
            // pixel right and down as a shadow, then black on top.
            g2d.drawString(Objects.toString(getSelectedItem(), ""), 6, (int) Math.round(this.getHeight() / 2.0) + 4);
            g2d.setColor(Color.black);
            g2d.drawString(Objects.toString(getSelectedItem(), ""), 5, (int) Math.round(this.getHeight() / 2.0) + 3);
        }
    }

}
