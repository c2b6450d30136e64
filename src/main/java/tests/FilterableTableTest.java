/*
 * Shows a SortableFilterableConfigurableTable in a frame. The table wraps a small three-column
 * DefaultTableModel, and the system look and feel is set first.
 */
package tests;

import base.tables.SortableFilterableConfigurableTable;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class FilterableTableTest {
  public static void main(String[] args) {
    try {
      // The look and feel is set before any component exists, so every component is created with
      // it. If setting it fails, the trace is printed and the default is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    JFrame dialog = new JFrame();
    // The fourth row has null in column B, so the table also has an empty cell to sort and filter.
    DefaultTableModel model = new DefaultTableModel(new Object[][]{
            {"Some Space", "Added to Reference Design", "asasas"},
            {"With Space", "NoSpace", "jdkjsjhg"},
            {"Text here", "Really?", "abcd"},
            {"What's here?", null, "sdfsdf"},
            {"Filter Me", "No, Filter Me!", "rrtte"},
            {"Something here", "And here", "dkjsfhjkdsh"}
        }, new Object[]{"A","B","C"});
    SortableFilterableConfigurableTable table = new SortableFilterableConfigurableTable(model);
    JPanel p = new JPanel();
    p.add(new JLabel("SPACE"));
    // JPanel's default FlowLayout shows the scroll pane at its preferred size beside the label.
    p.add(new JScrollPane(table));
    dialog.setContentPane(p);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    // Closing the frame ends the JVM.
    dialog.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

}
