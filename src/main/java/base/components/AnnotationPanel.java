/*
 * Collects freehand strokes from mouse presses and drags, and repaints them as red, anti-aliased
 * polylines that other content shows through, since the panel is not opaque. The stroke list is
 * the only state: the mouse listener builds it and paintComponent reads it.
 */
package base.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Transparent overlay the user draws on freehand with the mouse; each drag is one red stroke.
 */
public class AnnotationPanel extends JPanel {

	/**
	 * Each inner list holds one stroke's points in drag order. A press starts a new list, and each
	 * drag appends to the last list.
	 */
	private final List<List<Point>> strokes = new ArrayList<>();

	public AnnotationPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
		setOpaque(false);
		MouseAdapter drawing = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				List<Point> stroke = new ArrayList<>();
				stroke.add(e.getPoint());
				strokes.add(stroke);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// This guard covers a drag that arrives with no recorded press; without it,
				// get(size - 1) would throw on an empty list.
				if (!strokes.isEmpty()) {
					strokes.get(strokes.size() - 1).add(e.getPoint());
					repaint();
				}
			}
		};
		addMouseListener(drawing);
		addMouseMotionListener(drawing);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing on a copy keeps the colour, stroke and hint settings out of the caller's
		// Graphics, and dispose below releases the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (List<Point> stroke : strokes) {
			// Starting at 1 joins each point to the one before it, so a stroke made of a lone
			// press point draws nothing.
			for (int i = 1; i < stroke.size(); i++) {
				g2.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y);
			}
		}
		g2.dispose();
	}
}
