/*
 * Shows an SVG in a Batik JSVGCanvas, with a toolbar for zooming, for resetting the view and for
 * annotating the panel and saving it as a PNG, plus a combo box that switches between named SVG
 * files or strings. Every load goes through setDocument(String), which parses the text, appends
 * the highlight CSS classes, caches and blanks each desc element's text, and attaches click,
 * mouseover and mouseout listeners to each desc's parent. Highlighting looks up a uid in that
 * cache and prepends a CSS class to the sibling elements of the matching desc. Each such element's
 * inline style is parked in highlightMap, so the clear methods can strip the class and put the
 * style back. Highlight, dim and wheel-zoom changes are queued on the canvas's UpdateManager, so
 * they wait until the canvas has built a dynamic document and run after the calling method
 * returns.
 */
package base.svg;

import base.components.AnnotationPanel;
import base.icons.IconStore;
import base.logging.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGGraphicsElement;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.AbstractImageZoomInteractor;
import org.apache.batik.swing.gvt.AbstractPanInteractor;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.batik.util.gui.resource.JToolbarButton;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGRect;

/**
 * The canvas, combo box and label are created when fields initialise, before any constructor body
 * runs, so initCanvas can wire them up at once.
 */
public class SVGPanel extends JPanel {
    /**
     * Keys passed to IconStore.findIcon for the four toolbar buttons.
     */
    public static final String ZOOM_IN_ICON = "zoom_in";
    public static final String ZOOM_OUT_ICON = "zoom_out";
    public static final String ZOOM_ALL_ICON = "zoom_all";
    public static final String THUMB_ICON = "thumb";

    /**
     * The TRANSFORM attribute name.
     */
    private final static String TRANSFORM_ATTRIBUTE = "transform";

    /**
     * Set to ALWAYS_DYNAMIC in initCanvas, which gives it an UpdateManager and lets later DOM
     * edits show without reloading.
     */
    private JSVGCanvas canvas = new JSVGCanvas();
    /**
     * Item names are looked up first in availableSVGFiles and then in availableSVGStrings. The box
     * stays hidden until an item is added.
     */
    private JComboBox chooser = new JComboBox();

    /**
     * Status text: red after a render failure, blue after setCompletedLabelText or setLabel.
     */
    private JLabel label = new JLabel("");
    /**
     * Holds the last document that parsed without error. clearCanvas resets it to null, and
     * dimGraphics edits it.
     */
    private SVGDocument currentDocument = null;
    /**
     * Only setDocument(File) assigns this. Neither string loads nor clearCanvas reset it, so
     * addAdditionalSVG only loads at once until some file has been loaded.
     */
    private File currentFile = null;
    private long time = 0;

    /**
     * Put back into the label each time a render completes.
     */
    private String completedLabelText = "";


    /**
     * HashSets, so adding the same listener twice keeps one copy, and the order of notification is
     * unspecified.
     */
    private Set<SVGSelectionListener> selectionListeners = new HashSet<>();
    private Set<SVGMouseOverListener> mouseOverListeners = new HashSet<>();

    /**
     * Key: an element that received a class from highlightOrHoverObject. Value: the style
     * attribute removed from it, or null if it had none. These keys are the only starting points
     * the clear methods walk.
     */
    private Map<Node, Node> highlightMap = new HashMap<>();
    /**
     * Both maps are filled by name. The chooser prefers a file when a name is in both maps.
     */
    private Map<String, File> availableSVGFiles = new HashMap<>();
    private Map<String, String> availableSVGStrings = new HashMap<>();

    /**
     * Pasted verbatim in front of "px" in addToStyle, so it must be a bare number such as "800".
     * The CSS is built only during a load, so a change takes effect at the next load.
     */
    private String highlightWidth = "800";

    /**
     * Extra scale applied by zoom-to-selected on top of the current viewing transform.
     */
    private float zoomToScale = 2f;
    /**
     * Read each time a mouseover fires, so switching it takes effect at once.
     */
    private boolean highlightOnMouseOver = false;

    /**
     * Callers register by adding to the set returned by getSVGPanelListeners, since no add method
     * exists.
     */
    private final Set<SVGPanelListener> listeners = new HashSet<>();

    /**
     * Only reading the file throws IOException. A parse error is printed by setDocument(String)
     * and leaves the panel without a document.
     */
    public SVGPanel(File svgFile) throws IOException {
        super(new BorderLayout());
        initCanvas();
        label.setText("Loading SVG...");
        setDocument(svgFile);
    }

    /**
     * Parses the SVG text directly. currentFile stays null.
     */
    public SVGPanel(String rawSVG) throws IOException {
        super(new BorderLayout());
        initCanvas();
        label.setText("Loading SVG...");
        setDocument(rawSVG);
    }


    /**
     * Registers the string under a name so the chooser can reselect it later. Adding the first
     * item to an empty default combo model selects it, which also runs the item listener.
     */
    public SVGPanel(String name, String rawSVG) throws IOException {
        super(new BorderLayout());
        availableSVGStrings.put(name, rawSVG);

        initCanvas();
        label.setText("Loading SVG...");
        chooser.addItem(name);
        chooser.setVisible(true);
        setDocument(rawSVG);
    }

    /**
     * Turns on hover styling from the mouseover listener. SVGMouseOverListeners are notified
     * whatever this is set to.
     */
    public void doHighlightOnMouseOver(boolean highlightOnMouseOver) {
        this.highlightOnMouseOver = highlightOnMouseOver;
    }

    /**
     * Registers the file under the name. It is loaded at once only if no file has been loaded yet.
     * An empty chooser also selects the new item, which runs the item listener.
     */
    public void addAdditionalSVG(String name, File file) throws IOException {
        availableSVGFiles.put(name, file);
        chooser.addItem(name);
        chooser.setVisible(true);
        if (currentFile == null) {
            setDocument(file);
        }
    }

    /**
     * Also tests currentFile, not the document, so after any file load a new string is only
     * registered. setSelectedItem fires the item listener when the selection changes, which loads
     * the string again and notifies panel listeners.
     */
    public void addAdditionalSVG(String name, String diagram) throws IOException {
        availableSVGStrings.put(name, diagram);
        chooser.addItem(name);
        chooser.setVisible(true);
        if (currentFile == null) {
            setDocument(diagram);
            chooser.setSelectedItem(name);
        }
    }

    /**
     * Builds the UI with no document. Highlight calls print a message and return until setDocument
     * is called.
     */
    public SVGPanel() {
        super(new BorderLayout());
        initCanvas();
    }

    /**
     * Returns the live set, so changes made by callers affect which listeners selectedSVGChanged
     * reaches.
     */
    public Set<SVGPanelListener> getSVGPanelListeners() {
        return listeners;
    }

    public float getZoomToScale() {
        return zoomToScale;
    }

    public void setZoomToScale(float zoomToScale) {
        this.zoomToScale = zoomToScale;
    }

    /**
     * Does nothing unless both the panel and the canvas hold a document. Errors from flushing are
     * swallowed so the rest of the reset still runs. availableSVGStrings, currentFile and
     * highlightMap are not touched here.
     */
    public void clearCanvas() {
        if (currentDocument != null && canvas.getSVGDocument() != null) {
            try {
                canvas.flush();
                canvas.flushImageCache();
            } catch (NullPointerException e){}
            canvas.setDocument(null);
            // The dim style element belongs to the old document, so it is dropped and dimGraphics
            // will build a new one.
            dimStyle = null;
            currentDocument = null;
            availableSVGFiles.clear();
            chooser.removeAllItems();
            chooser.setVisible(false);
        }
    }


    /**
     * Shows the text now and remembers it, so the render-complete handler shows it again after
     * every later render.
     */
    public void setCompletedLabelText(String completedLabelText) {
        this.completedLabelText = completedLabelText;
        label.setText(completedLabelText);
        label.setForeground(Color.blue);
    }

    /**
     * Called once by every constructor before any document is set. It wires the canvas, the
     * toolbar, the status label and the chooser.
     */
    private void initCanvas() {
        chooser.setEditable(false);

        // A dynamic document is needed for the DOM event listeners added in addCallbacks and for
        // class changes made at runtime.
        canvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);

        // The built-in interactors are turned off and replaced below by a pan and a zoom
        // interactor with their own mouse triggers.
        canvas.setEnablePanInteractor(false);
        canvas.setEnableZoomInteractor(false);
        canvas.setEnableRotateInteractor(false);

        canvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
            public void gvtRenderingStarted(GVTTreeRendererEvent e) {
                label.setText("Loading SVG...");
            }

            public void gvtRenderingFailed(GVTTreeRendererEvent e) {
                label.setText("Cannot Load SVG");
                time = 0L;
                label.setForeground(Color.red);
            }

            // Resetting the rendering transform starts each newly rendered document at the default
            // view instead of the previous zoom or pan.
            public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
                label.setText(completedLabelText);
                canvas.getActionMap().get(JSVGCanvas.RESET_TRANSFORM_ACTION).actionPerformed(null);
            }
        });

        // Add a MouseWheelListener that zoom
        // when the mouse wheel is moved.
        canvas.addMouseWheelListener(new MouseWheelListener() {
            // Zoom factor s is 1 - units/10. For 3 units, s is 0.7 (zoom out); for -3 units, s is
            // 1.3 (zoom in). The translation -x*(s-1) keeps the point under the cursor fixed. With
            // x = 100 and s = 1.3, tx is -30, and 100*1.3 - 30 = 100.
            public void mouseWheelMoved(final MouseWheelEvent e) {
                // Get the UpdateManager of the canvas.
                UpdateManager updateManager = canvas.getUpdateManager();

                // Before a dynamic document exists there is no UpdateManager, so the wheel does
                // nothing, though the event is still consumed.
                if (updateManager != null) {
                    updateManager.getUpdateRunnableQueue().invokeLater
                            (new Runnable() {
                                public void run() {
                                    double s = 1.0 - (double) e.getUnitsToScroll() / 10.0;
                                    double tx = -e.getX() * (s - 1);
                                    double ty = -e.getY() * (s - 1);
                                    AffineTransform at = new AffineTransform();
                                    at.translate(tx, ty);
                                    at.scale(s, s);
                                    at.concatenate
                                            (canvas.getRenderingTransform());
                                    // To prevent zooming to a too small dimension.
                                    if (at.getScaleX() > 0.1) {
                                        // The test is on the combined scale, so zooming out stops
                                        // once the total scale would fall to 0.1 or below.
                                        canvas.setRenderingTransform(at);
                                    }
                                }
                            }
                            );
                }
                // Consuming the event keeps an enclosing scroll pane from scrolling as well.
                e.consume();
            }
        });

        // Add pan and zoom interactors.
        canvas.getInteractors().add(new AbstractPanInteractor() {
            /**
             * Tests whether this AbstractPanInteractor should enable
             * interactions regarding the argument.
             * @param ie the event to check.
             */
            public boolean startInteraction(InputEvent ie) {
                // Panning starts only on a left-button press with Ctrl not held.
                int mods = ie.getModifiers();
                return ie.getID() == MouseEvent.MOUSE_PRESSED &&
                        (mods & InputEvent.BUTTON1_MASK) != 0 &&
                        (mods & InputEvent.CTRL_MASK) == 0;
            }
        });

        canvas.getInteractors().add(new AbstractImageZoomInteractor() {
            /**
             * Tests whether this AbstractImageZoomInteractor should enable
             * interactions regarding the argument.
             * @param ie the event to check.
             */
            public boolean startInteraction(InputEvent ie) {
                int mods = ie.getModifiers();
                // Only the modifier mask is checked, not the event type, so any event with the
                // right button held starts the zoom drag.
                return (mods & InputEvent.BUTTON3_MASK) != 0;
            }
        });

        // White strip above the canvas: toolbar on the left, chooser in the centre, status label
        // on the right.
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(true);
        top.setBackground(Color.white);

        setBorder(BorderFactory.createLineBorder(Color.lightGray));

        add(canvas, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);

        JToolBar toolbar = new JToolBar();
        top.add(toolbar, BorderLayout.WEST);

        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        label.setForeground(Color.red);
        top.add(label, BorderLayout.EAST);

        toolbar.setFloatable(false);

        // The toolbar buttons run the canvas's own actions from its action map. A null event is
        // accepted by these actions.
        JToolbarButton in = new JToolbarButton();
        in.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.getActionMap().get
                        (JSVGCanvas.ZOOM_IN_ACTION).actionPerformed(null);
            }
        });

        JToolbarButton out = new JToolbarButton();
        out.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.getActionMap().get
                        (JSVGCanvas.ZOOM_OUT_ACTION).actionPerformed(null);
            }
        });

        JToolbarButton all = new JToolbarButton();
        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.getActionMap().get
                        (JSVGCanvas.RESET_TRANSFORM_ACTION).actionPerformed(null);
            }
        });

        toolbar.setBackground(Color.white);

        in.setIcon(IconStore.getInstance().findIcon(ZOOM_IN_ICON));
        in.setToolTipText("Zoom In");

        out.setIcon(IconStore.getInstance().findIcon(ZOOM_OUT_ICON));
        out.setToolTipText("Zoom Out");

        all.setIcon(IconStore.getInstance().findIcon(ZOOM_ALL_ICON));
        all.setToolTipText("Zoom All");

        toolbar.add(in);
        toolbar.add(out);
        toolbar.add(all);

        // Puts an AnnotationPanel over the toolbar and canvas in the window's layered pane. Its
        // Save button captures that screen area and writes it to a PNG.
        JToolbarButton thumb = new JToolbarButton();
        thumb.setIcon(IconStore.getInstance().findIcon(THUMB_ICON));
        thumb.setToolTipText("Annotate and Save to PNG");
        thumb.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    // Only a JDialog or JFrame ancestor supplies a layered pane. Any other
                    // ancestor, or none, just logs a message.
                    Window window = SwingUtilities.getWindowAncestor(SVGPanel.this);
                    JLayeredPane layeredPane;
                    if (window instanceof JDialog) {
                        JDialog dialog = (JDialog) window;
                        layeredPane = dialog.getLayeredPane();
                    } else if (window instanceof JFrame) {
                        layeredPane = ((JFrame) window).getLayeredPane();
                    } else {
                        layeredPane = null;
                    }
                    if (layeredPane != null) {
                        AnnotationPanel annotation = new AnnotationPanel();
                        JButton save = new JButton("Save");
                        annotation.add(save);
                        save.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent actionEvent) {
                                try {
                                    // The Save button is hidden and the overlay repainted at once,
                                    // so the button does not appear in the capture.
                                    save.setVisible(false);
                                    updateUI();
                                    annotation.paintImmediately(annotation.getVisibleRect());
                                    Rectangle screenRect = new Rectangle(annotation.getLocationOnScreen().x, annotation.getLocationOnScreen().y, annotation.getWidth(), annotation.getHeight());
                                    // Robot captures real screen pixels, so anything drawn over
                                    // that area at that moment is captured too.
                                    BufferedImage capture = new Robot().createScreenCapture(screenRect);

                                    JFileChooser chooser = new JFileChooser();
                                    if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
                                        File fileToSave = chooser.getSelectedFile();
                                        // The extension check is case-sensitive. "a.PNG" becomes
                                        // "a.PNG.png".
                                        if (!fileToSave.getName().endsWith(".png")) {
                                            fileToSave = new File(fileToSave.getAbsolutePath() + ".png");
                                        }
                                        ImageIO.write(capture, "png", fileToSave);
                                    }
                                } catch (Exception e) {
                                    Logger.logError(e.getMessage());
                                    e.printStackTrace();
                                }
                                // Runs after a save, a cancelled dialog or a caught error, so the
                                // overlay is always removed.
                                layeredPane.remove(annotation);
                            }
                        });

                        // The canvas's screen position minus the window's screen position gives
                        // the x offset. The y offset is moved up by the toolbar height and the
                        // height grows by the same amount, so the overlay covers the toolbar row
                        // and the canvas.
                        annotation.setBounds(canvas.getLocationOnScreen().x - window.getLocationOnScreen().x, canvas.getLocationOnScreen().y - window.getLocationOnScreen().y - toolbar.getHeight(), canvas.getWidth(), canvas.getHeight() + toolbar.getHeight());
                        // DRAG_LAYER is above the default content layer, so the overlay draws over
                        // the panel.
                        layeredPane.add(annotation, JLayeredPane.DRAG_LAYER);
                        layeredPane.setLayer(annotation, JLayeredPane.DRAG_LAYER);
                        annotation.setVisible(true);
                    } else {
                        Logger.logMessage("Cannot create image, Layered Pane not available");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        toolbar.add(thumb);
        // Called during construction. A subclass override runs before that subclass's own field
        // initialisers.
        addCustomToolBarButtons(toolbar);

        top.add(chooser, BorderLayout.CENTER);
        chooser.setVisible(false);
        // Only SELECTED events load, so the DESELECTED event fired for the old item is ignored.
        // The panel listeners are notified only after the load returns without an IOException.
        chooser.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                    String name = itemEvent.getItem().toString();
                    try {
                        File file = availableSVGFiles.get(name);
                        if (file != null) {
                            setDocument(file);
                        } else {
                            setDocument(availableSVGStrings.get(name));
                        }
                        selectedSVGChanged(name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    /**
     * Tells each registered SVGPanelListener the newly selected name, in HashSet order.
     */
    private void selectedSVGChanged(String name) {
        for(SVGPanelListener listener:listeners){
            listener.selectedSVGChanges(name);
        }

    }

    /**
     * Empty hook for subclasses to append buttons after the built-in ones.
     */
    protected void addCustomToolBarButtons(JToolBar toolbar) {
    }


    /**
     * Unlike setCompletedLabelText, this does not change completedLabelText, so the next completed
     * render replaces the message.
     */
    public void setLabel(String msg) {
        label.setText(msg);
        label.setForeground(Color.blue);
    }

    private void clearHighlight(Node node) {
        clearHighlight(node, "highlight");
    }

    /**
     * Walks the node and all its descendants. String.replace removes every occurrence of the name
     * as a substring and leaves the spaces around it, so "highlight path" becomes " path". The
     * saved style is restored, and the entry dropped, whichever class is being cleared. Null
     * entries stay in the map.
     */
    private void clearHighlight(Node node, String className) {
        if (node.getAttributes() != null) {
            Node classAttr = node.getAttributes().getNamedItem("class");
            if (classAttr != null) {
                if (classAttr.getNodeValue().contains(className)) {
                    classAttr.setNodeValue(classAttr.getNodeValue().replace(className, ""));
                }
            }
            if (highlightMap.containsKey(node)) {
                Node style = highlightMap.get(node);
                if (style != null) {
                    node.getAttributes().setNamedItem(style);
                    highlightMap.remove(node);
                }
            }
        }

        NodeList nodes = node.getChildNodes();
        for (int n = 0; n < nodes.getLength(); n++) {
            clearHighlight(nodes.item(n), className);
        }
    }


    /**
     * Highlights without zooming.
     */
    public void highlightObject(String uid, boolean addToSelection) {
        highlightObject(uid, addToSelection, false);
    }

    /**
     * Passes addToSelection true, so existing highlights stay, and adds the hover class.
     */
    public void hoverObject(String uid) {
        highlightOrHoverObject(uid, true, false, canvas.getSVGDocument(), "hover");
    }

    /**
     * Empty uids are skipped, since contains("") matches every cached desc. Nothing is cleared
     * first.
     */
    public void highlightObjects(Set<String> uids, String className) {
        for (String uid : uids) {
            if (!uid.isEmpty()) {
                highlightOrHoverObject(uid, true, false, canvas.getSVGDocument(), className);
            }
        }
    }

    public void highlightObject(String uid, boolean addToSelection, boolean zoomToSelected) {
        highlightObject(uid, addToSelection, zoomToSelected, canvas.getSVGDocument());
    }

    /**
     * The document is used only for the null check and to create class attributes. The search
     * always uses descNodeCache, which holds the desc nodes of the last loaded document.
     */
    public void highlightObject(String uid, boolean addToSelection, boolean zoomToSelected, SVGDocument document) {
        highlightOrHoverObject(uid, addToSelection, zoomToSelected, document, "highlight");
    }

    /**
     * Matching uses String.contains on the cached desc text, so "UID1" also matches a desc holding
     * "UID12". All the work is queued on the update thread, so this returns before any class
     * changes.
     */
    public void highlightOrHoverObject(final String uid, final boolean addToSelection, final boolean zoomToSelected, final SVGDocument document, final String className) {
        if (document == null) {
            System.out.println("Cannot highlight object as there is no SVG loaded.");
            if (currentFile != null) {
                System.out.println(currentFile.getAbsolutePath());
            }
            return;
        }

        // Get the UpdateManager of the canvas.
        UpdateManager updateManager = canvas.getUpdateManager();
        if (updateManager == null) {
            System.out.println("Cannot load Update Manager");
            return;
        }

        updateManager.getUpdateRunnableQueue().invokeLater(
                new Runnable() {
                    public void run() {
                        // clearHighlights removes only the "highlight" class. Hover and disable
                        // classes stay.
                        if (!addToSelection)
                            clearHighlights();

                        boolean found = false;

                        for (Map.Entry<Node, String> nodeStringEntry : descNodeCache.entrySet()) {
                            final Node node = nodeStringEntry.getKey();
                            String textContent = nodeStringEntry.getValue();

                            if (textContent != null && uid != null && textContent.contains(uid)) {
                                // The desc's parent is the element the desc annotates. Its child
                                // nodes include the desc itself and any whitespace text nodes.
                                // Text nodes have no attributes and are skipped below.
                                Node parent = node.getParentNode();
                                NodeList gnodes = parent.getChildNodes();
                                for (int j = 0; j < gnodes.getLength(); j++) {
                                    Node gNode = gnodes.item(j);

                                    // Text elements are left unstyled. The comparison ignores
                                    // case.
                                    if (!gNode.getNodeName().equalsIgnoreCase("text")) {
                                        if (gNode.getAttributes() != null) {

                                            // Prepend the highlight class name
                                            Node classAttr = gNode.getAttributes().getNamedItem("class");
                                            if (classAttr != null) {
                                                // Prepending each time means highlighting a node
                                                // twice gives "highlight highlight ...". Clearing
                                                // removes both copies, because replace removes every
                                                // occurrence.
                                                classAttr.setNodeValue(className + " " + classAttr.getNodeValue());
                                            } else {
                                                Attr newClassAttr = document.createAttribute("class");
                                                newClassAttr.setNodeValue(className);
                                                try {
                                                    gNode.getAttributes().setNamedItem(newClassAttr);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // remember and remove the inline style
                                            Node style = gNode.getAttributes().getNamedItem("style");
                                            if (style != null) {
                                                // The inline style is taken off so the class rules
                                                // apply. They use !important, and it is kept here so
                                                // clearHighlight can put it back.
                                                highlightMap.put(gNode, style);
                                                gNode.getAttributes().removeNamedItem("style");
                                            } else {
                                                // A null entry still records the node, so clearing
                                                // visits it and strips the class; a style saved by
                                                // an earlier highlight is kept.
                                                highlightMap.putIfAbsent(gNode, null);
                                            }
                                        }
                                    }

                                    // it found something...
                                    if (gNode instanceof SVGGraphicsElement) {
                                        found = true;
                                    }

                                    // With several graphics siblings, each one sets the transform,
                                    // so the last one decides the view.
                                    if (gNode instanceof SVGGraphicsElement) {
                                        if (zoomToSelected) {
                                            final SVGRect rect = ((SVGGraphicsElement) gNode).getBBox();
                                            AffineTransform at = new AffineTransform();
                                            // Maps the bounding-box corner through the viewing
                                            // transform, scales it by zoomToScale and moves it to
                                            // 40% of the canvas size. With bbox x 50, viewing
                                            // scale 1, translate 0, zoomToScale 2 and width 1000:
                                            // tx = -100 + 400 = 300, and 50*2 + 300 puts the
                                            // corner at 400.
                                            at.setToTranslation(-((rect.getX() * canvas.getViewingTransform().getScaleX() + canvas.getViewingTransform().getTranslateX()) * zoomToScale) + canvas.getWidth() * .4, -((rect.getY() * canvas.getViewingTransform().getScaleY() + canvas.getViewingTransform().getTranslateY()) * zoomToScale) + canvas.getHeight() * .4);
                                            at.scale(zoomToScale, zoomToScale);
                                            canvas.setRenderingTransform(at);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );


    }


    /**
     * Iterates over a copy because clearHighlight removes map entries while looping. This runs
     * directly on the calling thread and is not queued.
     */
    public void clearHighlights() {
        for (Node node : new ArrayList<>(highlightMap.keySet())) {
            clearHighlight(node);
        }
    }


    /**
     * Queued on the update thread, unlike clearHighlights and clearHovers. An
     * IllegalStateException from the queue is printed instead of thrown.
     */
    public void clearDisabled() {
        try {
            if (currentDocument != null && getCanvas().getUpdateManager() != null) {
                getCanvas().getUpdateManager().getUpdateRunnableQueue().invokeLater(() -> {
                    for (Node node : new ArrayList<>(highlightMap.keySet())) {
                        clearHighlight(node, "disable");
                    }
                });
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }


    /**
     * Also restores and drops the saved style of every node it visits, highlighted ones included.
     */
    public void clearHovers() {
        for (Node node : new ArrayList<>(highlightMap.keySet())) {
            clearHighlight(node, "hover");
        }
    }


    /**
     * Lines are joined with no separator, so line breaks inside the SVG text are lost. currentFile
     * is set even when the parse that follows fails.
     */
    public void setDocument(File svgFile) throws IOException {
        StringBuilder svg = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(svgFile), "UTF-8"));
        String line = br.readLine();
        while (line != null) {
            svg.append(line);
            line = br.readLine();
        }
        br.close();
        currentFile = svgFile;
        setDocument(svg.toString());
    }

    public SVGDocument getCurrentDocument() {
        return currentDocument;
    }

    public File getCurrentFile() {
        return currentFile;
    }


    /**
     * One style element per document, created on the first dim call. setDocument and clearCanvas
     * reset it because it belongs to the old document.
     */
    private Element dimStyle = null;

    /**
     * Needs a loaded document: the queued work calls currentDocument directly. appendChild on an
     * element that is already attached moves it to the end of the root.
     */
    public void dimGraphics(final boolean doDim) {
        // Get the UpdateManager of the canvas.
        UpdateManager updateManager = canvas.getUpdateManager();
        if (updateManager == null) {
            System.out.println("Cannot load Update Manager");
            return;
        }

        updateManager.getUpdateRunnableQueue().invokeLater(
                new Runnable() {
                    public void run() {
                        if (doDim) {
                            if (dimStyle == null) {
                                dimStyle = currentDocument.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "style");
                                dimStyle.setAttribute("type", "text/css");
                                dimStyle.setTextContent("* {stroke:lightgray !important; fill-opacity:0.3 !important;}");
                            }
                            currentDocument.getRootElement().appendChild(dimStyle);
                        } else if (dimStyle != null) {
                            // DOM removeChild needs dimStyle to be a current child of the root
                            // element and throws NOT_FOUND_ERR otherwise.
                            currentDocument.getRootElement().removeChild(dimStyle);
                        }
                    }
                }
        );
    }


    /**
     * Protected so subclasses can replace the class rules. The !important flags let the rules
     * override presentation attributes.
     */
    protected String addToStyle() {
        return ".dim {stroke:lightgray !important; fill-opacity:0.3 !important;}\n" +
                ".hover {\n" +
                "\tstroke-width:" + highlightWidth + "px !important;\n" +
                "\tstroke:orange !important;\n" +
                "\tstroke-opacity:0.75 !important;\n" +
                "\tstroke-dasharray:none;\n" +
                "\tfill-opacity:0.5 !important;\n" +
                "\tfill:orange !important;\n" +
                "}\n" +
                ".disable {\n" +
                "\tstroke-width:" + highlightWidth + "px !important;\n" +
                "\tstroke:gray !important;\n" +
                "\tstroke-opacity:0.55 !important;\n" +
                "\tstroke-dasharray:none;\n" +
                "\tfill-opacity:0.25 !important;\n" +
                "\tfill:gray !important;\n" +
                "}\n" +
                ".highlight {\n" +
                "\tstroke-width:" + highlightWidth + "px !important;\n" +
                "\tstroke:red !important;\n" +
                "\tstroke-opacity:0.75 !important;\n" +
                "\tstroke-dasharray:none;\n" +
                "\tfill-opacity:0.5 !important;\n" +
                "\tfill:red !important;\n" +
                "}\n";
    }

    /**
     * Appended as the last child of the root, before the canvas receives the document.
     */
    private void appendStyle(SVGDocument doc) {
        // add the highlight class definitions
        Element style = doc.createElementNS(SVGDOMImplementation.SVG_NAMESPACE_URI, "style");
        style.setAttribute("type", "text/css");
        style.setTextContent(addToStyle());
        doc.getRootElement().appendChild(style);
    }


    /*
    Cache the UIDs
     */
    private Map<Node, String> descNodeCache = new HashMap<>();

    /**
     * Returns the live map of desc nodes to their original text, replaced on each load.
     */
    public Map<Node, String> getDescNodeCache() {
        return descNodeCache;
    }

    /**
     * Must run before the document goes to the canvas. Each desc's text is cached and then
     * blanked, so afterwards the cache is the only place the uids are kept. Listeners go on the
     * desc's parent, so a parent with two desc children gets two sets.
     */
    private void addCallbacks(SVGDocument doc) {
        descNodeCache.clear();
        NodeList nodes = doc.getElementsByTagName("desc");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element elem = (Element) nodes.item(i).getParentNode();

            if (nodes.item(i).getTextContent() != null) {
                descNodeCache.put(nodes.item(i), nodes.item(i).getTextContent());
                nodes.item(i).setTextContent("");
            }

            EventTarget eventTarget = (EventTarget) elem;
            // Registered for the capture phase. getCurrentTarget is the desc's parent. Its desc
            // children are looked up in the cache, and each space-separated token starting with
            // "UID" is highlighted and reported to selection listeners.
            eventTarget.addEventListener("click", new EventListener() {
                public void handleEvent(final Event evt) {
                    // Clears at once on the event thread. The highlightObject calls below are
                    // queued.
                    clearHighlights();
                    Element target = (Element) evt.getCurrentTarget();
                    NodeList children = target.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node desc = children.item(j);

                        if (descNodeCache.get(desc) != null) {
                            String[] uids = descNodeCache.get(desc).split(" ");

                            for (String uid : uids) {
                                if (uid.startsWith("UID")) {
                                    highlightObject(uid, false);

                                    for (SVGSelectionListener selectionListener : selectionListeners)
                                        selectionListener.objectSelected(uid);
                                }
                            }
                        }
                    }
                }

            }, true);

            // Bubble phase, so when elements with desc are nested, each one's listener fires as
            // the event rises.
            eventTarget.addEventListener("mouseover", evt -> {
                Element target = (Element) evt.getCurrentTarget();

                if (highlightOnMouseOver) {
                    clearHovers();
                }

                NodeList children = target.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node desc = children.item(j);
                    if (descNodeCache.get(desc) != null) {
                        String[] uids = descNodeCache.get(desc).split(" ");

                        for (String uid : uids) {
                            if (uid.startsWith("UID")) {

                                if (highlightOnMouseOver) {
                                    hoverObject(uid);
                                }

                                for (SVGMouseOverListener mouseOverListener : mouseOverListeners)
                                    mouseOverListener.mouseOver(uid);
                            }
                        }
                    }
                }
            }, false);


            // Carries no uid, so listeners cannot tell which element the pointer left.
            eventTarget.addEventListener("mouseout", evt -> {
                for (SVGMouseOverListener mouseOverListener : mouseOverListeners) {
                    mouseOverListener.mouseExit();
                }
            }, false);
        }
    }

    public void addSelectionListener(SVGSelectionListener sl) {
        selectionListeners.add(sl);
    }

    public void addMouseOverListener(SVGMouseOverListener sl) {
        mouseOverListeners.add(sl);
    }

    /**
     * Parses with Batik's SAX factory and no document URI. Parse errors are printed, not thrown,
     * and the canvas and currentDocument keep the previous document.
     */
    public void setDocument(String rawSVG) throws IOException {
        StringReader reader = new StringReader(rawSVG);
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        try {
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            SVGDocument doc = factory.createSVGDocument(null, reader);

            // Style and callbacks are added before setSVGDocument, so the canvas builds its view
            // from the changed DOM.
            appendStyle(doc);
            addCallbacks(doc);

            NodeList nodes = doc.getElementsByTagName("text");
            for (int n = 0; n < nodes.getLength(); n++) {
                Element text = (Element) nodes.item(n);

                // DOM getAttribute returns "" for a missing attribute, so the contains test is
                // what actually filters.
                if (text.getAttribute(TRANSFORM_ATTRIBUTE) != null) {
                    if (text.getAttribute(TRANSFORM_ATTRIBUTE).contains("NaN")) {
                        text.removeAttribute(TRANSFORM_ATTRIBUTE);
                    }
                }
            }

            // The old dim element belongs to the previous document, so dimGraphics must create a
            // new one.
            dimStyle = null;

            canvas.setSVGDocument(doc);
            // The canvas may install the document later, so currentDocument is the new one itself.
            currentDocument = doc;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the canvas so callers can reach its UpdateManager and transforms, as clearDisabled
     * does.
     */
    public JSVGCanvas getCanvas() {
        return canvas;
    }

    public String getHighlightWidth() {
        return highlightWidth;
    }

    /**
     * Takes effect only for documents loaded later, since the CSS text is built in appendStyle.
     */
    public void setHighlightWidth(String highlightWidth) {
        this.highlightWidth = highlightWidth;
    }
}
