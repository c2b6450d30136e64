/*
 * Callback the tree table invokes for each mouse click on any of its cells.
 */
package base.tables.fx;

import javafx.scene.control.TreeTableCell;
import javafx.scene.input.MouseEvent;

public interface TableMouseClickHandler {
    void handleMouseClick(MouseEvent event, TreeTableCell<ITreeTableRow, String> treeTableCell);
}
