/*
 * Shows an information message whose HTML text, which Swing renders, contains an anchor element.
 */
package tests;

import javax.swing.JOptionPane;

/**
 * Class to test various stuff
 */
public class DialogTest {
  public static void main(String[] args) {
    JOptionPane.showMessageDialog(null, "<html>test link <a href='www.google.com'>link</a></html>", "Test", JOptionPane.INFORMATION_MESSAGE);
  }

}
