package base.components;

import javax.swing.JComponent;

/**
 * This adds nothing to JComponent and paints nothing of its own.
 */
public class XListComponent extends JComponent {
    //TODO Draw list items
}
