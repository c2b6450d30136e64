/*
 * Paints a component off-screen into an RGB image of the given size by resizing it, laying it out
 * recursively, and then painting it through a CellRendererPane.
 */
package base.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.CellRendererPane;

public class CaptureToImage {

	public static BufferedImage captureComponent(Component c, Dimension bounds) {
		 BufferedImage image = new BufferedImage((int)bounds.getWidth(),(int)bounds.getHeight(),BufferedImage.TYPE_INT_RGB);
		 
	        Graphics2D g = image.createGraphics();				
	  
		c.setSize(bounds);
		layoutComponent(c);
		
		 CellRendererPane crp = new CellRendererPane();
		 // Adding the component to the pane removes it from any container it was in.
		 crp.add(c);
		 crp.paintComponent(g, c,crp,c.getBounds());
	        
	        g.dispose();
		
		
		return image;
	}

	private static void layoutComponent(Component c) {
	    // Each container is laid out under the AWT tree lock, parents before children.
	    synchronized (c.getTreeLock()) {
	        c.doLayout();
	        if (c instanceof Container) {
	            for (Component child : ((Container)c).getComponents()) {
	            	layoutComponent(child);
	            }
	        }
	    }
	}
	
}
