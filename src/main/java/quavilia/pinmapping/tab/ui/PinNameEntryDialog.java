/*
 * Modal dialog that asks for a pin name, prefilled with an initial value. showDialog blocks until
 * OK, Cancel, Enter or closing the window ends it, then returns the typed text, or null for
 * anything but OK.
 */
package quavilia.pinmapping.tab.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PinNameEntryDialog extends JDialog {
    private JTextField textField;
    /**
     * Only the OK listener sets this to text; closing the window leaves it null, so callers get
     * null for a dismissal as well as for Cancel.
     */
    private String result = null;

    public PinNameEntryDialog(Frame parent, String initialValue) {
        super(parent, "Edit Pin Name", true);
        setLayout(new BorderLayout(10, 10));

        JLabel label = new JLabel("Name:");
        textField = new JTextField(initialValue, 20);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(label, BorderLayout.WEST);
        panel.add(textField, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        buttons.add(ok);
        buttons.add(cancel);

        add(panel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        ok.addActionListener(e -> {
            result = textField.getText();
            dispose();
        });

        cancel.addActionListener(e -> {
            result = null;
            dispose();
        });

        // Pressing Enter triggers OK
        textField.addActionListener(e -> ok.doClick());

        // Sizing to the contents first lets setLocationRelativeTo centre the dialog using its
        // final size.
        pack();
        setLocationRelativeTo(parent);
    }

    public String showDialog() {
        // The dialog is modal, so setVisible blocks here until a listener disposes it or the
        // window is hidden, and result is already final when read.
        setVisible(true);
        return result;
    }
}
