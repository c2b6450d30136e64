/*
 * Opens an SVG viewer dialog built around an SVGPanel. A text field and a Browse button load one
 * file or every .svg in a folder, and the path is kept in user Preferences as the field's starting
 * text. Pressing Enter also parses the file with DOM, re-serializes it and prints its first lines
 * with elapsed times. A Hide button flips the shared doHide flag between disabling one fixed UID
 * and clearing that state. Mouse-over callbacks fill the static tooltip label and show an
 * undecorated dialog that a global mouse-motion listener keeps beside the pointer.
 */
package tests;

import base.components.XButton;
import base.icons.IconStore;
import base.svg.SVGMouseOverListener;
import base.svg.SVGPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SVGPanelTester {

  /**
   * Must stay above tooltip: static initializers run in text order, and createTooltip adds
   * tooltipContent to its panel, which would get null if the order were reversed.
   */
  static final JLabel tooltipContent = new JLabel();
  static final JDialog tooltip = createTooltip();

  public static void main(String[] args) {
    try {
      // Failure is ignored, so the default look and feel stays.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }
    JDialog dialog = new JDialog((JDialog)null,"SVG Viewer");
    // The cast expects findIcon("design") to return an ImageIcon; any other Icon type throws
    // ClassCastException here.
    dialog.setIconImage(((ImageIcon) IconStore.getInstance().findIcon("design")).getImage());
    try {
      SVGPanel panel = new SVGPanel();
        Preferences pref = Preferences.userNodeForPackage(SVGPanelTester.class);
      panel.setBorder(new LineBorder(Color.lightGray));

      JPanel content = new JPanel(new BorderLayout(5,5));
      content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
      content.add(panel);
      JPanel top = new JPanel(new BorderLayout(5,5));
      content.add(top, BorderLayout.NORTH);
      top.add(new JLabel("File"), BorderLayout.WEST);
      // Starts with the last stored "filename" preference, or the given default when none is
      // stored.
      JTextField filename = new JTextField(pref.get("filename", "C:\\MentorGraphics\\Capital\\INST_ADDINST_ADD_ALL.svg"));
      filename.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(KeyEvent e) {
          // Enter arrives as the key char '\n'.
          if ( e.getKeyChar() == '\n' ) {
            try {
              // The preference is stored only if setDocument returns normally. A later parse or
              // print failure still shows the error dialog, but the path is already saved.
              panel.setDocument(new File(filename.getText()));
              pref.put("filename", filename.getText());


              // Both printed times count from here, so "Markup" includes everything counted in
              // "parse" plus serialization.
              long time = System.currentTimeMillis();

              Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename.getText()));
              DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
              factory.setNamespaceAware(true);
              // The document handed to the transformer comes from this namespace-aware parse.
              doc=factory.newDocumentBuilder().parse(new File(filename.getText()));

              BufferedReader reader = new BufferedReader(new FileReader(new File(filename.getText())));
              // readLine returns null past the end, so a file with fewer than three lines prints
              // "null".
              System.out.println(reader.readLine());
              System.out.println(reader.readLine());
              System.out.println(reader.readLine());
              reader.close();

              System.out.println("parse:" + (System.currentTimeMillis() - time) + " ms");

              StringWriter sw = new StringWriter();
              TransformerFactory tf = TransformerFactory.newInstance();
              Transformer transformer = tf.newTransformer();
              // The XML declaration is kept and indentation is on, so the three lines printed
              // below show the head of the serialized markup.
              transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
              transformer.setOutputProperty(OutputKeys.METHOD, "xml");
              transformer.setOutputProperty(OutputKeys.INDENT, "yes");
              transformer.transform(new DOMSource(doc), new StreamResult(sw));
              sw.flush();
              reader = new BufferedReader(new StringReader(sw.toString()));
              System.out.println(reader.readLine());
              System.out.println(reader.readLine());
              System.out.println(reader.readLine());
              reader.close();
              System.out.println("Markup:" + (System.currentTimeMillis() - time) + " ms");
            } catch (Exception e1) {
              e1.printStackTrace();
              JOptionPane.showMessageDialog(dialog, "Cannot open file: "+filename.getText(),"Cannot Open SVG File",
                  JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      });
      top.add(filename);

      JButton browse = new XButton("Browse");
      browse.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The chooser opens at whatever path the field currently holds.
          JFileChooser chooser = new JFileChooser(filename.getText());
          chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
          if( chooser.showOpenDialog(dialog)==JFileChooser.APPROVE_OPTION ){
            // The field is updated before loading, so an error message names the chosen path.
            filename.setText(chooser.getSelectedFile().getAbsolutePath());
            try {
              if ( chooser.getSelectedFile().isDirectory() ) {
                panel.clearCanvas();
                // listFiles returns null on an I/O error; requireNonNull turns that into an
                // exception caught below. The name test is case-sensitive, so "x.SVG" is skipped.
                for ( File file : Objects.requireNonNull(chooser.getSelectedFile().listFiles()) ){
                  if ( file.getName().endsWith(".svg") ) {
                    panel.addAdditionalSVG(file.getName(), file);
                  }
                }
              }else {
                panel.setDocument(chooser.getSelectedFile());
              }
              // From Browse, the path is saved only after loading succeeds.
              pref.put("filename", filename.getText());
            } catch (Exception e1) {
              e1.printStackTrace();
              JOptionPane.showMessageDialog(dialog, "Cannot open file: "+filename.getText(),"Cannot Open SVG File",
                  JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      });

      JButton hide = new JButton("Hide");
      top.add(hide, BorderLayout.SOUTH);
      // Each click flips doHide. The first click marks the fixed UID with "disable", and the next
      // click clears disabled objects.
      hide.addActionListener(e -> {
        if ( doHide ) {
          panel.clearDisabled();
          doHide = false;
        }else {
          doHide = true;
          Set<String> uids = new HashSet<>();
          uids.add("UIDf3102e-15722e5f8a2-1561b78b8117ff854885459326cae382");
          panel.highlightObjects(uids, "disable");
        }
      });
      // Hover highlighting is off and dimming is on, so hover feedback comes from the tooltip
      // alone.
      panel.doHighlightOnMouseOver(false);
      panel.dimGraphics(true);
      panel.addMouseOverListener(new SVGMouseOverListener() {
        @Override
        public void mouseOver(String uid) {
          System.out.println(uid);
          tooltipContent.setText(uid);
          tooltip.setAlwaysOnTop(true);
          // Dimming is set again on every hover, along with showing the tooltip on top.
          panel.dimGraphics(true);
          tooltip.setVisible(true);
        }

        @Override
        public void mouseExit() {
          System.out.println("exit");
          tooltip.setVisible(false);
        }
      });

      top.add(browse, BorderLayout.EAST);
      dialog.setContentPane(content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Pack runs first. Setting the minimum size afterwards enlarges the dialog to at least 800x600
    // if the packed size was smaller.
    dialog.pack();
    dialog.setMinimumSize(new Dimension(800,600));
    dialog.setPreferredSize(new Dimension(800,600));
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  /**
   * Shared toggle state read and written only by the Hide button's handler.
   */
  private static boolean doHide = false;

  /**
   * Builds the undecorated 300x100 tooltip dialog around tooltipContent. It is called once, from
   * the static initializer.
   */
  private static JDialog createTooltip(){
    final JDialog tooltip = new JDialog();
    tooltip.setUndecorated(true);
    tooltip.setMinimumSize(new Dimension(300, 100));
    tooltip.setPreferredSize(new Dimension(300, 100));
    final JPanel toolTipBG = new JPanel(new BorderLayout());
    // The panel background is a yellow with alpha 0.1.
    toolTipBG.setBackground(new Color(0.8f, 0.8f, 0.0f, 0.1f));
    tooltip.setContentPane(toolTipBG);
    toolTipBG.add(tooltipContent);
    // keep the tooltip next to the mouse pointer
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      // Every mouse-motion event in the application moves the dialog to the pointer plus (15, 10),
      // whether or not it is visible. For example, a pointer at (400, 300) puts its corner at
      // (415, 310).
      Point p = MouseInfo.getPointerInfo().getLocation();
      p.translate(15, 10);
      tooltip.setLocation(p);
    }, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    return tooltip;
  }

}
