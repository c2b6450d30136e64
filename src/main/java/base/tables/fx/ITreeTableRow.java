/*
 * A serializable tree row holding an observable list of child rows, which is empty at
 * construction, so getChildren never returns null.
 */
package base.tables.fx;

import java.io.Serializable;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ITreeTableRow implements Serializable {

    private ObservableList<ITreeTableRow> children;

    public ITreeTableRow() {
        children = FXCollections.observableArrayList(new ArrayList<>());
    }

    public ObservableList<ITreeTableRow> getChildren() {
        return children;
    }

}
