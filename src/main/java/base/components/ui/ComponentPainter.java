/*
 * Paints a glossy rounded panel into a rectangle. It starts with a light base fill, then stacks
 * nearly transparent layers that darken toward the bottom and adds white bands and ovals for a
 * sheen. A darker outline goes on last. The short overload passes four default colours to the full
 * one.
 */
package base.components.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class ComponentPainter {

    public static final Color DEFAULT_COLOR_1 = new Color(252, 252, 252);
    public static final Color DEFAULT_COLOR_2 = new Color(185, 215, 252);
    public static final Color DEFAULT_BUBBLE_1 = new Color(214, 230, 249);
    public static final Color DEFAULT_BUBBLE_2 = new Color(149, 194, 251);
    public static final Color DEFAULT_GRADIENT = new Color(220, 220, 220, 5);
    public static final int BORDER_RADIUS = 5;

    public static void paint(Graphics graphics, Rectangle component) {
        paint(graphics, component, new Color[]{DEFAULT_COLOR_1, DEFAULT_COLOR_2, DEFAULT_BUBBLE_1, DEFAULT_BUBBLE_2});
    }

    public static void paint(Graphics graphics, Rectangle component, Color[] colors) {
        Graphics2D g2d = (Graphics2D)graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setPaint(DEFAULT_COLOR_1);
        // The width is one less so the outline drawn at the end stays inside the rectangle's right
        // edge.
        g2d.fillRoundRect(component.x, component.y,  component.width - 1, component.height, BORDER_RADIUS, BORDER_RADIUS);

        g2d.setPaint(DEFAULT_GRADIENT);
        // Each pass starts one row lower and ends at the bottom, so row r is covered r − y + 1
        // times; with a height of 20, the top row gets one alpha-5 layer and the bottom row
        // twenty.
        for (int i = component.y; i < component.y + component.height; i++) {
            g2d.fillRoundRect(component.x, i, component.width - 1, component.height - i + component.y, BORDER_RADIUS, BORDER_RADIUS);
        }
        g2d.setPaint(new Color(255, 255, 255, 10));
        for (int i = 0; i < 15; i += 2) {
            // Eight passes with tops at y 20 to 34, measured from the graphics origin rather than
            // component.y, brighten everything below row 20.
            g2d.fillRoundRect(0, 20 + i, component.width -1, component.height, BORDER_RADIUS, BORDER_RADIUS);
        }
        g2d.setPaint(new Color(255, 255, 255, 20));
        for (int i = 0; i < 35; i += 2) {
            // Each oval is twice as wide as the rectangle and starts half a width to the left, so
            // it is centred. Its bottom edge sits at 15 − i, so only the first eight of the
            // eighteen passes reach below row 0.
            g2d.fillOval(-(int) (component.width / 2.0), -20 - i, component.width * 2, 35);
        }
        g2d.setPaint(new Color(255, 255, 255, 130));
        g2d.setPaint(DEFAULT_COLOR_1.darker());
        g2d.drawRoundRect(component.x, component.y, component.width -1, component.height, BORDER_RADIUS, BORDER_RADIUS);
    }
}
