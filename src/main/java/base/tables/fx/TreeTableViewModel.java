/*
 * Supplies a tree table with its top-level rows, column names and values, per-cell CSS style,
 * style class, image, optional custom node, row style and tooltip, plus saving. With the defaults,
 * a commit stores the text through setValueAt and refreshes the table, while a cancel only
 * refreshes.
 */
package base.tables.fx;

import java.io.File;
import java.io.IOException;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeTableCell;
import javafx.scene.image.ImageView;

public interface TreeTableViewModel<Type> {
    String getColumnName(int col);

    Object getValueAt(int col, Type row);
    /**
     * Does nothing by default, so committed text is dropped unless this is overridden.
     */
    default void setValueAt(int col, Type row, Object newValue) {

    }
    ObservableList<Type> getRows();

    int getColumnCount();

    void saveTable(File file) throws IOException;

    String getCSSStyleSheet();

    default Node getCustomNode(int colIndex, Type value) {
        return null;
    }

    default String getRowStyle(int colIndex, Type value) {
        return "";
    }

    String getCellStyle(int col, Type row);
    String getCellStyleClass(int col, Type row);
    ImageView getImage(int col, Type row);

    default void startEdit(int colIndex, Type value, TreeTableCell<Type, String> cell)
    {
    }

    default void commitEdit(int colIndex, Type value, TreeTableCell<Type, String> cell, String s)
    {
        setValueAt(colIndex, value, s);
        cell.getTreeTableView().refresh();
    }

    default void cancelEdit(int colIndex, TreeTableCell<Type, String> cell)
    {
        cell.getTreeTableView().refresh();
    }

    default String getTooltipFor(int colIndex, Type value) {
        return "";
    }
}
