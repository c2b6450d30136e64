/*
 * Holds shared Swing components in static fields; only the JavaFX embedding panel is created
 * eagerly, when the class loads.
 */
package quavilia.pinmapping.tab.ui;

import javafx.embed.swing.JFXPanel;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class Panels {
    public static JPanel completePanel;
    public static JPanel centerPanel;
    public final static JFXPanel panel = new JFXPanel();
    public static JPanel buttons;

    public static JDialog dialog;

}
