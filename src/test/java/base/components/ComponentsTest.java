/*
 * Drives Swing, JavaFX and Batik components through real windows: combo boxes and their popups,
 * the search field, the add/remove and location panels, the filterable FX combo, the SVG panel's
 * selection, hover, zoom and drawing switches, and saving an annotation to PNG. Helpers show a
 * component in a 600×400 frame, press buttons by text or tooltip, find a showing popup list, and
 * wait for Batik to load a drawing. Each toolkit works on its own thread, so steps are sent there
 * with invokeAndWait, or waited for with bounded sleeps.
 */
package base.components;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import org.apache.batik.swing.JSVGCanvas;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

import base.components.ui.fx.FilterableComboBox;
import base.svg.SVGMouseOverListener;
import base.svg.SVGPanel;
import base.utils.ui.LocationConvertionPanel;
import quavilia.StandIn;

class ComponentsTest {



	/**
	 * Builds and shows the frame on the event thread and returns once it is visible; each test
	 * disposes it at its end.
	 */
	private static JFrame show(java.awt.Component content) throws Exception {
		JFrame frame = new JFrame("components");
		SwingUtilities.invokeAndWait(() -> {
			frame.getContentPane().add(content, BorderLayout.CENTER);
			frame.setSize(600, 400);
			frame.setVisible(true);
		});
		return frame;
	}

	private static void click(java.awt.Container in, String text) throws Exception {
		// Matches either the button's text or its tooltip, so buttons named only by tooltip can be
		// pressed too.
		SwingUtilities.invokeAndWait(() -> StandIn.find(in, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).doClick());
	}

	/** The popup list of this many items that is showing, or null. */
	private static JList<?> shownList(int size) {
		JList<?> list = null;
		// Popup lists live in their own windows, so every showing root pane is searched; the item
		// count tells the wanted list apart from others.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (list == null && w.isShowing() && w instanceof javax.swing.RootPaneContainer) {
				list = StandIn.find(((javax.swing.RootPaneContainer) w).getRootPane(), JList.class, l -> l.isShowing() && l.getModel().getSize() == size);
			}
		}
		return list;
	}

	@Test
	void editableComboBoxPicksFromItsPopupList() throws Exception {
		XEditableComboBox box = new XEditableComboBox(List.of("aa", "bb", "cc"));
		List<Object> picked = new ArrayList<>();
		box.addItemListener(e -> picked.add(e.getItem()));
		JFrame frame = show(box);
		// Picking index 1 in the open popup must set the text to bb and fire exactly one item
		// event.
		SwingUtilities.invokeAndWait(() -> box.setPopupVisible(true));
		SwingUtilities.invokeAndWait(() -> shownList(3).setSelectedIndex(1));
		assertEquals("bb", box.getText());
		assertEquals(List.of("bb"), picked);
		frame.dispose();

		// a box built empty and given its items later opens its popup on one press
		XEditableComboBox empty = new XEditableComboBox(List.of());
		empty.addItem("aa");
		empty.addItem("bb");
		frame = show(empty);
		// A raw button-1 press at (5, 5), delivered on the event thread as a user's first press
		// would be.
		SwingUtilities.invokeAndWait(() -> empty.dispatchEvent(new java.awt.event.MouseEvent(empty, java.awt.event.MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1)));
		// Queued after the press, so the lookup sees the popup the press opened.
		SwingUtilities.invokeAndWait(() -> assertNotEquals(null, shownList(2)));
		frame.dispose();
	}

	@Test
	void comboBoxesPaintAndTakeTheirEditorInAnyState() throws Exception {
		// An off-screen ARGB image supplies the Graphics; the 120 × 24 clip matches the boxes'
		// size.
		java.awt.Graphics g = new java.awt.image.BufferedImage(200, 50, java.awt.image.BufferedImage.TYPE_INT_ARGB).getGraphics();
		g.setClip(0, 0, 120, 24);
		SwingUtilities.invokeAndWait(() -> {
			// nothing selected
			XICombo combo = new XICombo(new Object[0]);
			combo.setSize(120, 24);
			// An empty combo must paint without throwing; nothing else is checked for it.
			combo.paint(g);
			// a UI installed on a box that is already editable wires up its editor
			XComboBox editable = new XComboBox(new Object[]{"a"});
			editable.setEditable(true);
			editable.setUI(new base.components.ui.XComboBoxUI());
			assertEquals(editable, editable.getEditor().getEditorComponent().getParent());
			// the editor sits at the box's own origin, wherever the box is placed
			XComboBox placed = new XComboBox(new Object[]{"a"});
			placed.setEditable(true);
			placed.setBounds(50, 40, 120, 24);
			placed.paintComponent(g);
			// The box is placed at (50, 40), yet the editor's bounds are (0, 0, 120, 24), because
			// child bounds are relative to the parent.
			assertEquals(new java.awt.Rectangle(0, 0, 120, 24), placed.getEditor().getEditorComponent().getBounds());
		});
	}

	@Test
	void searchFieldTellsItsListenersOfSetAndClearedFilters() throws Exception {
		SearchField field = new SearchField();
		List<String> heard = new ArrayList<>();
		field.addFilterFieldListener(new FilterFieldListener() {
			public void filterCleared() {
				heard.add("cleared");
			}

			public void filterSet(String filter) {
				heard.add(filter);
			}
		});
		// setFilter fires filterSet with ICD, the clear button then fires filterCleared, and the
		// field shows its Search... prompt again.
		field.setFilter("ICD");
		SwingUtilities.invokeAndWait(() -> field.clear.doClick());
		assertEquals(List.of("ICD", "cleared"), heard);
		assertEquals("Search...", field.getSearch().getText());
	}

	@Test
	void addRemovePanelMovesItemsBetweenItsLists() throws Exception {
		AddRemovePanel panel = new AddRemovePanel(List.of("A", "B", "C"));
		JFrame frame = show(panel);
		// The source list is the one with three items, and index 1 selects B.
		SwingUtilities.invokeAndWait(() -> StandIn.find(panel, JList.class, l -> l.getModel().getSize() == 3).setSelectedIndex(1));
		click(panel, "Add");
		assertEquals(Set.of("B"), panel.getSelectedObjects());
		// setSelectedObjects adds to the chosen set instead of replacing it, which gives B and C.
		panel.setSelectedObjects(List.of("C"));
		assertEquals(Set.of("B", "C"), panel.getSelectedObjects());
		frame.dispose();
	}

	@Test
	void filterableComboBoxSelectsThePickedItem() throws Exception {
		JFXPanel host = new JFXPanel();
		JFrame frame = show(host);
		// The combo and its scene are built inside StandIn.fx, and the combo is handed back for
		// the later steps.
		FilterableComboBox<Object> box = StandIn.fx(() -> {
			FilterableComboBox<Object> combo = new FilterableComboBox<>();
			host.setScene(new Scene(new javafx.scene.layout.VBox(combo), 300, 200));
			return combo;
		});
		// Half a second for the JFXPanel to show the scene before the popup button is fired.
		Thread.sleep(500);
		ListView<?> list = StandIn.fx(() -> {
			((Button) box.getChildren().get(1)).fire();
			for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
				// The popup is recognised by the filter_popup style class on its scene root and by
				// a .list-view inside it.
				if (window.isShowing() && window.getScene() != null && window.getScene().getRoot().getStyleClass().contains("filter_popup")
						&& window.getScene().getRoot().lookup(".list-view") != null) {
					return (ListView<?>) window.getScene().getRoot().lookup(".list-view");
				}
			}
			throw new AssertionError("no popup");
		});
		StandIn.fx(() -> {
			list.getSelectionModel().select(3);
			// A single primary click at the origin after row 3 is selected, so the combo takes
			// that row as its choice.
			list.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		assertEquals("3DEMO ITEM3", box.getSelectedItem());
		frame.dispose();
	}

	@Test
	void locationPanelListsTheFolderAndKeepsTheChosenFiles() throws Exception {
		File folder = Files.createTempDirectory("pdf").toFile();
		// The files are created out of order, so the panel must sort them, placing page10 after
		// page2 by numeric value.
		for (String name : List.of("page10.pdf", "page2.pdf", "page1.pdf")) {
			new File(folder, name).createNewFile();
		}
		// a path that is a file, not a folder, lists nothing
		Preferences.userNodeForPackage(LocationConvertionPanel.class).put("PDF_LOCATION", new File(folder, "page1.pdf").getPath());
		assertEquals(0, StandIn.find(new LocationConvertionPanel(), JList.class, l -> true).getModel().getSize());
		Preferences.userNodeForPackage(LocationConvertionPanel.class).put("PDF_LOCATION", folder.getPath());
		LocationConvertionPanel panel = new LocationConvertionPanel();
		JFrame frame = show(panel);
		click(panel, "Add All");
		// This is numeric order; plain string order would put page10 before page2.
		assertEquals(List.of("page1.pdf", "page2.pdf", "page10.pdf"), panel.getTargetFiles());
		click(panel, "Convert");
		// After Convert, the panel reports success and keeps the folder from the preferences as
		// its PDF path.
		assertTrue(panel.isSuccess());
		assertEquals(folder.getPath(), panel.getPDFPath());
		frame.dispose();
	}

	/** Dispatches a DOM mouse event of this type on the first shape of the drawing, as a pointer does. */
	private static void domEvent(SVGPanel panel, String type) throws Exception {
		// The event is built and dispatched on Batik's update queue, the thread that owns the live
		// document. Both bubbles and cancelable are true, so listeners above the rect receive it
		// as well.
		JSVGCanvas canvas = panel.getCanvas();
		canvas.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(() -> {
			Element shape = (Element) canvas.getSVGDocument().getElementsByTagName("rect").item(0);
			MouseEvent event = (MouseEvent) ((DocumentEvent) canvas.getSVGDocument()).createEvent("MouseEvents");
			event.initMouseEvent(type, true, true, null, 1, 0, 0, 0, 0, false, false, false, false, (short) 0, null);
			((EventTarget) shape).dispatchEvent(event);
		});
	}

	private static SVGPanel loaded(SVGPanel panel) throws Exception {
		// Waits up to 10 s for the canvas to have both an update manager and a document, then 300
		// ms more for the first render.
		for (int i = 0; i < 100 && (panel.getCanvas().getUpdateManager() == null || panel.getCanvas().getSVGDocument() == null); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		return panel;
	}

	@Test
	void svgPanelSelectsHoversZoomsAndSwitchesDrawings() throws Exception {
		SVGPanel panel = new SVGPanel(new File("src/test/resources/svg/sample.svg"));
		JFrame frame = show(panel);
		loaded(panel);
		List<String> heard = new ArrayList<>();
		panel.addSelectionListener(uid -> heard.add("selected " + uid));
		panel.addMouseOverListener(new SVGMouseOverListener() {
			public void mouseOver(String uid) {
				heard.add("over " + uid);
			}

			public void mouseExit() {
				heard.add("exit");
			}
		});
		panel.getSVGPanelListeners().add(name -> heard.add("shows " + name));
		domEvent(panel, "click");
		domEvent(panel, "mouseover");
		domEvent(panel, "mouseout");
		// The first rect carries UIDpin-1, so click, over and out yield these three notifications
		// in this order.
		assertEquals(List.of("selected UIDpin-1", "over UIDpin-1", "exit"), heard);

		// The scale before zooming; after a short render delay, Zoom In must have raised it.
		double scale = panel.getCanvas().getRenderingTransform().getScaleX();
		click(panel, "Zoom In");
		Thread.sleep(300);
		assertTrue(panel.getCanvas().getRenderingTransform().getScaleX() > scale);

		panel.addAdditionalSVG("first", new File("src/test/resources/svg/sample.svg"));
		// The second drawing is the sample text with P2 changed to Q2, passed as a string instead
		// of a file.
		panel.addAdditionalSVG("second", Files.readString(new File("src/test/resources/svg/sample.svg").toPath()).replace("P2", "Q2"));
		SwingUtilities.invokeAndWait(() -> StandIn.find(panel, JComboBox.class, c -> true).setSelectedItem("second"));
		// Choosing an entry in the panel's combo box tells each SVGPanelListener the chosen name.
		assertEquals("shows second", heard.get(heard.size() - 1));
		frame.dispose();
	}

	@Test
	void svgPanelKeepsSelectionWhileHoveringRestoresStylesAndZoomsToAnObject() throws Exception {
		SVGPanel panel = new SVGPanel(new File("src/test/resources/svg/sample.svg"));
		JFrame frame = show(panel);
		loaded(panel);
		// An empty invokeAndWait on this queue waits until earlier queued DOM changes have run.
		org.apache.batik.util.RunnableQueue queue = panel.getCanvas().getUpdateManager().getUpdateRunnableQueue();
		Element first = (Element) panel.getCurrentDocument().getElementsByTagName("rect").item(0);
		// The same object is highlighted twice and another is hovered; the first rect must still
		// carry the highlight class.
		panel.highlightObject("UIDpin-1", true);
		panel.highlightObject("UIDpin-1", true);
		panel.hoverObject("UIDpin-2");
		queue.invokeAndWait(() -> { });
		assertTrue(first.getAttribute("class").contains("highlight"));
		queue.invokeAndWait(panel::clearHighlights);
		// Clearing must bring back the rect's own inline style, stroke-width:2.
		assertEquals("stroke-width:2", first.getAttribute("style"));

		// After this call the rendering scale must settle at 2.0 (±0.01), a zoom onto UIDpin-2.
		panel.highlightObject("UIDpin-2", false, true);
		queue.invokeAndWait(() -> { });
		Thread.sleep(300);
		assertEquals(2.0, panel.getCanvas().getRenderingTransform().getScaleX(), 0.01);

		// the canvas installs a new drawing once its running update manager stops
		String second = Files.readString(new File("src/test/resources/svg/sample.svg").toPath()).replace("P2", "Q2");
		// The first drawing's update manager is still running here, and setDocument must install
		// the new drawing without throwing.
		SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> panel.setDocument(second)));
		// Text element 1 read P2 in the sample, so Q2 shows that the second drawing is now
		// current.
		assertEquals("Q2", panel.getCurrentDocument().getElementsByTagName("text").item(1).getTextContent());
		frame.dispose();
	}

	@Test
	void annotationIsSavedAsPng() throws Exception {
		SVGPanel panel = new SVGPanel(new File("src/test/resources/svg/sample.svg"));
		JFrame frame = show(panel);
		loaded(panel);
		click(panel, "Annotate and Save to PNG");
		// The annotation overlay is looked up in the frame's layered pane, above the drawing.
		AnnotationPanel annotation = StandIn.find(frame.getLayeredPane(), AnnotationPanel.class, a -> true);
		assertTrue(annotation.isVisible());
		// invokeLater lets this thread go on to find the chooser while Save waits on it.
		SwingUtilities.invokeLater(() -> StandIn.find(annotation, JButton.class, b -> b.getText().equals("Save")).doClick());
		File png = new File(Files.createTempDirectory("png").toFile(), "notes");
		JFileChooser chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			// Polls for up to 10 s for a showing dialog that holds a JFileChooser.
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					chooser = StandIn.find(((JDialog) w).getContentPane(), JFileChooser.class, c -> true);
				}
			}
		}
		JFileChooser save = chooser;
		SwingUtilities.invokeAndWait(() -> {
			save.setSelectedFile(png);
			save.approveSelection();
		});
		Thread.sleep(500);
		// An empty invokeAndWait lets earlier event-thread work finish, including the write after
		// approval.
		SwingUtilities.invokeAndWait(() -> { });
		// The chosen name has no extension, and the expected output is notes.png.
		File written = new File(png.getPath() + ".png");
		assertTrue(written.length() > 0);
		assertNotEquals(null, javax.imageio.ImageIO.read(written));
		frame.dispose();
	}
}
