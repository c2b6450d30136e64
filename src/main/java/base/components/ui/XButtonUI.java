/*
 * Paints buttons as rounded shapes on top of the basic button UI. Enabled buttons get a darker
 * fill under a brighter one, and disabled buttons only a darker outline. The basic paint then
 * draws the icon, text, focus and pressed state through the overridden hooks. If the mouse pointer
 * lies inside the button's screen bounds when it paints, a hover outline follows. Text is
 * antialiased, focus adds a thin bar near the bottom, and a pressed button gets a reflected blue
 * gradient.
 */
package base.components.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MouseInfo;
import java.awt.MultipleGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class XButtonUI extends BasicButtonUI {

    /**
     * Private and only read in this class, so it stays false and getTextShiftOffset takes the
     * minus-one branch.
     */
    private boolean shiftTextForShadow = false;

    @Override
    public void paint(Graphics graphics, JComponent button) {
        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The disabled branch outlines in this colour; the enabled branch sets it again before
        // filling.
        graphics.setColor(button.getBackground().darker());
        if (!button.isEnabled()) {
            graphics.drawRoundRect(0, 0, button.getWidth() - 2, button.getHeight() - 1, 20, 20);
        }
        else {
            graphics.setColor(button.getBackground().darker());
            // The shadow layer runs from row 1 to the bottom edge, while the brighter face drawn
            // next ends one row higher, leaving a one-pixel darker strip along the bottom.
            graphics.fillRoundRect(1, 1, button.getWidth() - 3, button.getHeight() - 1, 20, 20);
            graphics.setColor(button.getBackground().brighter());
            graphics.fillRoundRect(0, 1, button.getWidth() - 2, button.getHeight() - 2, 20, 20);
        }

        // Called after the background so that icon and text land on top, and before the hover
        // check so the outline stays visible.
        super.paint(graphics, button);

        // The strict comparisons leave the edge pixels out: a button at screen x 100 and 80 wide
        // counts as hovered for pointer x 101 to 179. The pointer is read only while painting, so
        // the outline changes only when the button repaints.
        if (MouseInfo.getPointerInfo().getLocation().getX() > button.getLocationOnScreen().getX() &&
                MouseInfo.getPointerInfo().getLocation().getY() > button.getLocationOnScreen().getY() &&
                MouseInfo.getPointerInfo().getLocation().getX() < button.getLocationOnScreen().getX() + button.getWidth() &&
                MouseInfo.getPointerInfo().getLocation().getY() < button.getLocationOnScreen().getY() + button.getHeight()) {
            graphics.setColor(button.getBackground().darker());
            graphics.drawRoundRect(0, 0, button.getWidth() - 2, button.getHeight() - 1, 20, 20);
        }
    }


    protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
        super.paintIcon(g, c, iconRect);
    }

    @Override
    protected void paintText(Graphics graphics, JComponent jComponent, Rectangle rectangle, String s) {
        Graphics2D g2d = (Graphics2D)graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The hints go on before delegating so the basic text drawing uses them; the other
        // overload does the same.
        super.paintText(graphics, jComponent, rectangle, s);
    }

    @Override
    protected void paintText(Graphics graphics, AbstractButton abstractButton, Rectangle rectangle, String s) {
        Graphics2D g2d = (Graphics2D)graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paintText(graphics, abstractButton, rectangle, s);
    }

    @Override
    protected void paintFocus(Graphics graphics, AbstractButton button, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
        super.paintFocus(graphics, button, viewRect, textRect, iconRect);
        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The gradient spans y 0 to 3, and with NO_CYCLE every point below y 3 takes the end
        // colour.
        LinearGradientPaint lgp = new LinearGradientPaint(0, 0, 0, 3, new float[]{.5f, 1f}, new Color[]{new Color(114, 130, 149, 10), new Color(49, 94, 151, 60)}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        g2d.setPaint(lgp);
        // A 3-pixel bar, inset 8 pixels from the left and placed 7 above the clip bottom, so its
        // position follows the clip bounds rather than the button size.
        g2d.fillRoundRect(8, graphics.getClipBounds().height - 7, graphics.getClipBounds().width - 17, 3, 20, 20);

        if (button.isEnabled()) {
            graphics.setColor(button.getBackground().darker());
            // A focused, enabled button gets the outline whether or not the pointer is over it.
            graphics.drawRoundRect(0, 0, button.getWidth() - 2, button.getHeight() - 1, 20, 20);
        }
    }

    @Override
    protected void paintButtonPressed(Graphics graphics, AbstractButton button) {
        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The gradient spans half the clip height and REFLECT mirrors it: a clip 30 high runs 0 to
        // 15 and back over 15 to 30, and the 0.5 stop keeps the first colour solid for the first
        // half of each span.
        LinearGradientPaint lgp = new LinearGradientPaint(0, 0, 0, (float) (graphics.getClipBounds().height / 2.0), new float[]{.5f, 1f}, new Color[]{new Color(185, 215, 252), new Color(214, 230, 249)}, MultipleGradientPaint.CycleMethod.REFLECT);
        g2d.setPaint(lgp);
        // This fill replaces the rounded background for the pressed state and uses a corner radius
        // of 10 instead of 20.
        g2d.fillRoundRect(0, 0, graphics.getClipBounds().width - 2, graphics.getClipBounds().height - 2, 10, 10);
    }

    @Override
    protected int getTextShiftOffset() {
        // With the flag false, the result is one less than the basic offset.
        if (shiftTextForShadow) {
            return super.getTextShiftOffset() + 1;
        }
        else {
            return super.getTextShiftOffset() - 1;
        }
    }
}
