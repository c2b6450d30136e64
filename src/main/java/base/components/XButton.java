package base.components;

import base.components.ui.XButtonUI;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;

public class XButton extends JButton {

  /**
   * Default constructor
   */
  public XButton() {
    // Keeps the default font. The other constructors set plain 11-point Segoe UI.
    this.setUI(new XButtonUI());
  }

  /**
   * @see JButton#JButton(Icon)
   */
  public XButton(Icon icon) {
    super(icon);
    this.setUI(new XButtonUI());
    this.setFont(new Font("Segoe UI", Font.PLAIN, 11));
  }

  /**
   * @see JButton#JButton(String)
   */
  public XButton(String s) {
    super(s);
    this.setUI(new XButtonUI());
    this.setFont(new Font("Segoe UI", Font.PLAIN, 11));
  }

  /**
   * @see JButton#JButton(String, Icon)
   */
  public XButton(String s, Icon icon) {
    super(s, icon);
    this.setUI(new XButtonUI());
    this.setFont(new Font("Segoe UI", Font.PLAIN, 11));
  }

}
