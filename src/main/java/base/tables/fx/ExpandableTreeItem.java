/*
 * A tree item that fills its children lazily. The first getChildren call replaces them with what
 * the overridable buildChildren returns, while getVisibleChildren and hasChildren read the current
 * list without building anything.
 */
package base.tables.fx;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;

public class ExpandableTreeItem<T> extends TreeItem<T> {

    private boolean isLeaf;
    /**
     * Makes sure buildChildren runs only once. Its result replaces any children added before that
     * first call.
     */
    private boolean isFirstTimeChildren = true;
    private boolean isFirstTimeLeaf = true;

    public ExpandableTreeItem() {

    }

    public ExpandableTreeItem(T value) {
        super(value);
    }

    public ExpandableTreeItem(T value, Node graphic) {
        super(value, graphic);
    }

    @Override
    public ObservableList<TreeItem<T>> getChildren() {
        if (isFirstTimeChildren) {
            isFirstTimeChildren = false;
            super.getChildren().setAll(buildChildren(this));
        }

        return super.getChildren();
    }

    public ObservableList<TreeItem<T>> getVisibleChildren() {
        return super.getChildren();
    }

    public boolean hasChildren() {
        return !super.getChildren().isEmpty();
    }

    @Override
    public boolean isLeaf() {
        // isLeaf is never set to true, so this always returns false and every item is shown as
        // expandable, even when buildChildren yields nothing.
        if (isFirstTimeLeaf) {
            isFirstTimeLeaf = false;
            isLeaf = false;
        }

        return isLeaf;
    }

    /**
     * The default yields no children. Subclasses override this to supply them, given this item as
     * the parent.
     */
    public ObservableList<TreeItem<T>> buildChildren(TreeItem<T> treeItem) {
        return FXCollections.emptyObservableList();
    }
}
