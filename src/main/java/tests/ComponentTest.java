/*
 * Builds a test panel that puts the custom combo boxes next to a plain JComboBox, with a row of
 * custom buttons underneath. It then passes the panel to DialogHelper.showPanel and calls
 * System.exit once that call returns.
 */
package tests;

import base.components.XButton;
import base.components.XComboBox;
import base.components.XEditableComboBox;
import base.ui.DialogHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UnsupportedLookAndFeelException;

public class ComponentTest {

  public static void main(String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException {

    // Both combo boxes get the same three items, so the custom one and the standard one can be
    // compared side by side.
    JComboBox box1 = new XComboBox(new String[]{"sss", "aaa", "fff"});
    JComboBox box2 = new JComboBox<>(new String[] {"sss","aaa","fff"});
    XEditableComboBox box = new XEditableComboBox(Arrays.asList("aa","bb", "asdasd", "4fwfwef", "sdfsdfsdf", "rwed"));
    JPanel panel = new JPanel(new BorderLayout(5,5));
    JPanel top = new JPanel(new BorderLayout(5,5));
    top.add(box2, BorderLayout.CENTER);
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(top, BorderLayout.NORTH);
    // With no constraint, BorderLayout puts box1 in CENTER, between the top strip and the button
    // row.
    panel.add(box1);
    top.add(box, BorderLayout.SOUTH);

    JPanel buttons = new JPanel();
    panel.add(buttons, BorderLayout.SOUTH);

    XButton testing = new XButton("Testing");
    // A disabled button fires no action events from clicks, so the message dialog below only
    // appears after setEnabled(true).
    testing.setEnabled(false);

    testing.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // Passing panel as the parent places the message over the test panel.
        JOptionPane.showMessageDialog(
            panel,
            "WORLD",
            "HELLO",
            JOptionPane.INFORMATION_MESSAGE);
      }
    });

    buttons.add(testing);
    buttons.add(new XButton("Buttons"));


    top.add(new JLabel("asasd"), BorderLayout.EAST);

    DialogHelper.showPanel(null, panel, "Test", true, true);

    // Ends the JVM as soon as showPanel returns, whatever other windows or threads are still
    // alive.
    System.exit(0);
  }
}
