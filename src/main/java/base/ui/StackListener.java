/*
 * Global AWT event listener that writes an HTML description into an editor pane for each event
 * from a component outside the given root frame. The description gives the component's name and
 * simple class name, then the tree path or list item under the mouse, diagram coordinates read
 * from a component named "Location", or a window title, followed by every ancestor up to the top.
 * Nothing is written while the listener is paused or while the root frame is hidden. Once
 * setMouseDownCoords stores a value, any later event marks a drag until resetDrag clears both
 * fields. Static helpers walk visible component trees, including owned windows, to find components
 * by name.
 */
package base.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class StackListener  implements AWTEventListener {

	private boolean isPaused = false;
	private JEditorPane stack;
	private JFrame root;
	
	/**
	 * This is non-null between setMouseDownCoords and resetDrag, and while it is set every
	 * dispatched event marks a drag.
	 */
	private String mouseDownCoords = null;
	private boolean mouseDragged = false;
	
	public StackListener(JEditorPane stack, JFrame f) {
		this.stack = stack;
		root = f;
	}
	

	public String getMouseDownCoords() {
		return mouseDownCoords;
	}
	
	public void resetDrag() {
		mouseDownCoords = null;
		mouseDragged = false;
	}

	public void setMouseDownCoords(String mouseDownCoords) {
		this.mouseDownCoords = mouseDownCoords;
	}
	
	public boolean isMouseDragged() {
		return mouseDragged;
	}

	public void setMouseDragged(boolean mouseDragged) {
		this.mouseDragged = mouseDragged;
	}

	public boolean isPaused() {
		return isPaused;
	}
	
	public void togglePause() {
		isPaused = !isPaused;
	}
	
	public void eventDispatched(AWTEvent event) {
		
		if ((root != null && !root.isVisible()) || isPaused) {
			return;
		}
		
		if (mouseDownCoords != null) {
			mouseDragged = true;
		}
		
		Object source = event.getSource();
		if (source instanceof Component) {
			
			Component c = (Component) source;
			if (c == null) {
				return;
			}
			
			// Events from components inside the root frame are skipped, so those components are
			// not described.
			if (SwingUtilities.getRoot(c) == root) {
				return;
			}

			StringBuilder html = new StringBuilder("<html>");
			html.append("<style>* {font-size:10px;}</style>");
			
			// The simple name is cut after the last dot of Class.toString, so "class
			// javax.swing.JButton" gives "JButton".
			html.append("<b>Component Name: <br></br><FONT COLOR=\"#22cc22\">" + c.getName() + "</b></FONT>" + " (" + c.getClass().toString().substring(c.getClass().toString().lastIndexOf(".") + 1) + ")<br>");
			
			
			if (source instanceof JTree) {
				JTree tree = (JTree) source;
				Point p = tree.getMousePosition();
				if (p != null) {
					TreePath path = tree.getClosestPathForLocation((int) p.getX(),
							(int) p.getY());
					if (path != null) {
						html.append("<br><b>Tree Path: <br><FONT COLOR=\"#22cc22\">" + path.toString() + "</b></FONT><br>");
					}
				}

			}
			else if (source instanceof JList) {
				JList list = (JList) source;
				Point p = list.getMousePosition();
				if (p != null) {
					int index = list.locationToIndex(p);
					// locationToIndex returns the nearest cell, or -1 when the list is empty, so
					// the item shown may not be exactly under the pointer.
					if (index != -1) {
						Object o = list.getModel().getElementAt(index);
						html.append("<br><b>List Item: <br><FONT COLOR=\"#22cc22\">" + o.toString() + "</b></FONT><br>");
					}
				}
			}
			
			else if (source.getClass().toString().endsWith("View") && (SwingUtilities.getRoot((Container)source) instanceof JFrame)) {
				double x = 0;
				double y = 0;
				// This branch matches classes whose name ends in "View" inside a JFrame, then
				// reads coordinates from that frame's "Location" component.
				Component loc = StackListener.findLocation(((JFrame)SwingUtilities.getRoot((Container)source)).getContentPane());
				if (loc != null) {
					if (loc instanceof JTextField) {
						String coords = ((JTextField)loc).getText();
						if (!coords.isEmpty()) {
							String[] xy = coords.split(",");
							// The text must be exactly "x,y", so "12.5,40" gives 12.5:40.0; any
							// other shape, or a Location that is not a text field, leaves 0.0:0.0,
							// and parts that are not numbers throw NumberFormatException.
							if (xy.length == 2) {
								x = Double.parseDouble(xy[0]);
								y = Double.parseDouble(xy[1]);
							}
						}
					}
					html.append("<br><b>Diagram Co-ords: <br><FONT COLOR=\"#22cc22\">" + x + ":" + y + "</b></FONT><br>");
				}
				
			}
			
			else if (source instanceof Dialog) {
				html.append("<br><b>Window Title: <br><FONT COLOR=\"#22cc22\">").append(((Dialog)source).getTitle()).append("</FONT><br>");
			}
			
			else if (source instanceof Frame) {
				html.append("<br><b>Window Title: <br><FONT COLOR=\"#22cc22\">").append( ((Frame)source).getTitle()).append("</FONT><br>");
			}
			
			
			html.append("<br><b>Stack:</b></br>");
			
			// The loop walks from the source's parent to the top-level container and writes one
			// line per ancestor.
			while (c.getParent() != null) {
				c = c.getParent();							
				html.append("<br>" + c.getName() + " <FONT COLOR=\"#333333\">(" + c.getClass().toString().substring(c.getClass().toString().lastIndexOf(".") + 1) + ")</FONT>");	
			}
			
			html.append("<html>");
			
			stack.setText(html.toString());
		}
		
	}
	
	/**
	 * Builds a pre-order list of a visible container, its Container descendants and, for a window,
	 * the trees of its owned windows. An invisible container is skipped with all its contents, and
	 * children that are not Containers are left out.
	 */
	public static List<Component> findChildComponents(Container container) {
		
	    List<Component> componentList = new ArrayList<Component>();
	    if (container == null) return componentList;
	    
	    if (!container.isVisible()) {
	    	return componentList;
	    }
	    
	    componentList.add(container);

	    if (container.getComponentCount() != 0) {
	    
		    // Recursively explore each component that is a container
		    Component[] childComponents = container.getComponents();
		    for (Component childComponent : childComponents) {
		        if (childComponent instanceof Container) {
		            componentList.addAll(findChildComponents((Container)childComponent));
		        }
		    }
	    }
	    
	    if (container instanceof Window) {
	    	Window[] ownedWindows = ((Window)container).getOwnedWindows();
	    	
	    	for (Window ownedWindow : ownedWindows) {
	    		componentList.addAll(findChildComponents(ownedWindow));
	    	}
	    }
	    
	    return componentList;
	}
	
	/**
	 * Returns the first match in findChildComponents order, or null if there is none.
	 */
	private static Component findComponent(Container startcomp, String name) {
		
		for (Component comp : findChildComponents(startcomp)) {
			if (comp.getName() != null && comp.getName().equals(name)) {
				return comp;
			}
		}
		
		return null;
	}

	public static Component findLocation(Container startcomp) {
		return findComponent(startcomp, "Location");
	}

	private void appendTreePath(JTree tree, StringBuilder clickEvent) {
		Point p = tree.getMousePosition();
		if (p != null) {
			TreePath path = tree.getClosestPathForLocation((int) p.getX(), (int) p.getY());
			if (path != null) {
				
				// A path printed as "[root, a, b]" becomes "root->a->b", or "a->b" when the root
				// is hidden; a closing quote is appended whether or not a path was found.
				String treepath = path.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(", ", "->");
				
				if (!tree.isRootVisible()) {
					// strip the root off the tree path
					treepath = treepath.substring(treepath.indexOf("->") + 2);
				}
				
				clickEvent.append(treepath);
			}
		}

		clickEvent.append("\"");
	}

}
