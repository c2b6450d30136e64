/*
 * Wraps a JavaFX TreeTableView whose rows, cell values, styles, images, tooltips and edits all
 * come from a TreeTableViewModel, with a text filter field in each column header. setModel
 * rebuilds everything: columns, filter fields, one TreeItem per model row with its nested child
 * rows, and stylesheets. Typing in a filter field either shows the real root again or builds a
 * separate filtered copy of the tree and shows that, so the real items are never pruned.
 * updateModel rebuilds only the rows, then later re-expands rows whose values were expanded
 * before. Cell clicks and key presses go to registered listeners.
 */
package base.tables.fx;

import base.comparators.AlphaNumComparator;
import base.tables.ITableKeyListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

public class SortableFilterableTreeTable {
    /**
     * Hidden root holding the model's top-level rows; it wraps a freshly constructed ITreeTableRow
     * and is never shown, since initTable calls setShowRoot(false).
     */
    private TreeItem<ITreeTableRow> root = new TreeItem<>(new ITreeTableRow());
    private TreeTableView<ITreeTableRow> treeTable = new TreeTableView<ITreeTableRow>(root);
    /**
     * Column indexes whose header shows no filter field. The field is still created and counted by
     * isMatch, and its empty text matches every value.
     */
    protected ObservableList<Integer> hideFilterForColumns = FXCollections.observableArrayList();
    private boolean constraintableWidth = true;

    public List<TextField> getTextFilters() {
        return textFilters;
    }

    /**
     * One field per created column, in creation order, so index c here lines up with model column
     * c in isMatch.
     */
    private List<TextField> textFilters = new ArrayList<>();

    private TreeTableViewModel model;
    private Set<TableMouseClickHandler> mouseClickHandlers = new HashSet<>();
    private Set<ITableKeyListener> keyListeners = new HashSet<>();
    private Set<ITreeTableExpandListener> expandHandlers = new HashSet<>();
    /**
     * Values of rows found expanded before the last clear. They are matched with contains after
     * the rebuild, so new TreeItems for equal values reopen.
     */
    private Set expandedRows = new HashSet<>();

    public SortableFilterableTreeTable(TreeTableViewModel theModel) {
        setModel(theModel);
    }

    /**
     * The hidden-filter indexes are added before setModel because setModel builds the headers at
     * once.
     */
    public SortableFilterableTreeTable(TreeTableViewModel theModel, ObservableList<Integer> filtersToHide) {
        hideFilterForColumns.addAll(filtersToHide);
        setModel(theModel);
    }

    public void scrollToIndex(int index) {
        getTreeTable().scrollTo(index);
    }

    public void saveTable(File file) throws IOException {
        model.saveTable(file);
    }

    public TreeTableViewModel<ITreeTableRow> getModel() {
        return model;
    }

    public TreeTableView<ITreeTableRow> getTreeTable() {
        return treeTable;
    }

    public TreeItem<ITreeTableRow> getRoot() {
        return root;
    }

    /**
     * Appends one TreeItem per model row under root, attaches every registered expand listener,
     * then recurses into the row's children. Rows are appended, so root must be cleared first.
     */
    private void createTableRows() {
        // Puts the real root back in case a filtered copy was being shown.
        treeTable.setRoot(root);
        for (Object row : model.getRows()) {
            TreeItem<ITreeTableRow> child = new TreeItem<ITreeTableRow>((ITreeTableRow)row);
            root.getChildren().add(child);
            for (ITreeTableExpandListener expandHandler : expandHandlers) {
                child.expandedProperty().addListener(expandHandler);
            }
            addChildNodes(child);
        }
    }

    public ObservableList<Integer> getHideFilterForColumns() {
        return hideFilterForColumns;
    }

    protected void resetFilter(int colIndex) {

    }

    /**
     * The header filter fields stay with their columns, so clearTable drops them only with the
     * columns.
     */
    protected void clearFilters() {
    }

    /**
     * Walks the whole tree depth-first and records the value of every expanded item, including
     * items under collapsed parents.
     */
    private void checkExpandedState(ObservableList rows) {
        for (Object row : rows) {
            TreeItem child = (TreeItem)row;
            if (child.isExpanded()) {
                expandedRows.add(child.getValue());
            }
            checkExpandedState(child.getChildren());
        }
    }

    /**
     * Expansion state is captured before the items are discarded so updateModel can restore it.
     * With deleteColumns the filter fields go too, keeping textFilters aligned with the columns.
     */
    protected void clearTable(boolean deleteColumns) {
        checkExpandedState(treeTable.getRoot().getChildren());
        if (deleteColumns) {
            treeTable.getColumns().clear();
            textFilters.clear();
        }
        root.getChildren().clear();
        clearFilters();
    }

    protected Collection getFilters() {
        return textFilters;
    }

    public void addMouseClickHandler(TableMouseClickHandler h) {
        mouseClickHandlers.add(h);
    }

    public void addExpandHandler(ITreeTableExpandListener h) {
        expandHandlers.add(h);
    }

    /**
     * Existing child items are kept and new ones appended for each child row, so the item should
     * have no child items before this call. The refresh runs later on the FX thread.
     */
    public void updateRow(TreeItem item) {
        addChildNodes(item);
        Platform.runLater(() ->treeTable.refresh());
    }

    /**
     * Re-expands any item, at any depth, whose value is in expandedRows.
     */
    private void resetExpandedRows(ObservableList rows) {
        for (Object row : rows) {
            TreeItem child = (TreeItem)row;
            if(expandedRows.contains(child.getValue())) {
                child.setExpanded(true);
            }
            resetExpandedRows(child.getChildren());
        }
    }
    /**
     * Rebuilds rows but keeps columns and filter fields. The restore runs later on the FX
     * application thread; expandedRows is emptied there so old values do not reopen rows on a
     * later update.
     */
    public void updateModel() {
        clearTable(false);
        createTableRows();
        for (int c = 0; c<model.getColumnCount(); c++) {
            resetFilter(c);
        }
        Platform.runLater(() -> {
            resetExpandedRows(treeTable.getRoot().getChildren());
            expandedRows.clear();
            treeTable.refresh();
        });
    }

   /**
    * Full rebuild for a new model. The resize policy is read from constraintableWidth here, so
    * setConstraintableWidth only takes effect on the next setModel.
    */
   private void initTable() {
        clearTable(true);
        createTableRows();
        for (int c = 0; c<model.getColumnCount(); c++) {
            createColumn(c);
        }
        String modelStyle = model.getCSSStyleSheet();
        if(modelStyle != null && !modelStyle.isEmpty()) {
            treeTable.getStylesheets().add(modelStyle);
        }
        if (constraintableWidth) {
            treeTable.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        }
        else {
            treeTable.setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
        }
        treeTable.setShowRoot(false);
        // A lone top-level row is opened so its children show at once, since the root itself is
        // hidden.
        if(root.getChildren().size() == 1)
        {
            root.getChildren().get(0).setExpanded(true);
        }
        // tablestyle.css is looked up beside this class; if absent, only the model's stylesheet
        // applies.
        URL resource = SortableFilterableTreeTable.class.getResource("tablestyle.css");
        if(resource != null) {
            treeTable.getStylesheets().add(resource.toExternalForm());
        }
        treeTable.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER)
                rowSelectedFromKeyboard();
            });
        Platform.runLater(() ->treeTable.refresh());

    }

    /**
     * Protected, so a subclass can replace how column c is built; the title comes from the model.
     */
    protected void createColumn(int c) {
       createColumn(model.getColumnName(c), c);
    }

    /**
     * Mirrors the ITreeTableRow child hierarchy as TreeItems built through createNode, attaching
     * the expand listeners at every level. Top-level rows in createTableRows are built directly,
     * not through createNode.
     */
    private void addChildNodes(TreeItem<ITreeTableRow> parent) {
        for (ITreeTableRow childRow : parent.getValue().getChildren()) {
            TreeItem<ITreeTableRow> child = createNode(childRow);
            parent.getChildren().add(child);
            for (ITreeTableExpandListener expandHandler : expandHandlers) {
                child.expandedProperty().addListener(expandHandler);
            }
            addChildNodes(child);
        }
    }

    /**
     * Used for nested rows only. filter reads getVisibleChildren instead of getChildren for any
     * item that is an ExpandableTreeItem.
     */
    public TreeItem<ITreeTableRow> createNode(ITreeTableRow childRow) {
        return new TreeItem<>(childRow);
    }

    public void setModel(TreeTableViewModel model) {
        this.model = model;
        initTable();
    }

    /**
     * Builds one String column: values are model.getValueAt as text, sorting uses
     * AlphaNumComparator, and each cell takes style, style class, image, custom node, row style
     * and tooltip from the model.
     */
    private void createColumn(String title, int colIndex) {
        TreeTableColumn<ITreeTableRow, String> column = new TreeTableColumn<>();
        column.setComparator(new AlphaNumComparator());

        column.setCellFactory(new Callback<TreeTableColumn<ITreeTableRow, String>, TreeTableCell<ITreeTableRow, String>>() {
            @Override
            public TreeTableCell<ITreeTableRow, String> call(TreeTableColumn<ITreeTableRow, String> param) {
                Tooltip tooltip = new Tooltip();
                TreeTableCell<ITreeTableRow, String> cell =  new TreeTableCell<ITreeTableRow, String>() {
                    // The model's style class for the row shown last, taken off before the next.
                    private String rowStyleClass = null;

                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item);
                        // Cells are reused for other rows, so the previous tooltip and model style
                        // class are removed before the new row's are applied.
                        setTooltip(null);
                        getStyleClass().remove(rowStyleClass);
                        rowStyleClass = null;
                        if(getTreeTableRow().getTreeItem() != null) {
                            String cellStyleClass = model.getCellStyleClass(colIndex, getTreeTableRow().getTreeItem().getValue());
                            if(cellStyleClass != null && !cellStyleClass.isEmpty()) {
                                getStyleClass().add(cellStyleClass);
                                rowStyleClass = cellStyleClass;
                            }
                            String cellStyle = model.getCellStyle(colIndex, getTreeTableRow().getTreeItem().getValue());
                            setStyle(cellStyle);
                            // The model image is set first and a non-null custom node replaces it,
                            // with the text reduced to a single space.
                            setGraphic(model.getImage(colIndex, getTreeTableRow().getTreeItem().getValue()));
                            Node customNode = model.getCustomNode(colIndex, getTreeTableRow().getTreeItem().getValue());
                            if(customNode != null) {
                                setText(" ");
                            setGraphic(customNode);
                            }
                            // Each column's cell overwrites the row's style, so the cell updated
                            // last decides it.
                            getTreeTableRow().setStyle(model.getRowStyle(colIndex,getTreeTableRow().getTreeItem().getValue()));
                            String tooltipText = model.getTooltipFor(colIndex,getTreeTableRow().getTreeItem().getValue());
                            // The model's tooltip text must not be null; an empty string leaves
                            // the cell without a tooltip.
                            if(!tooltipText.isEmpty()) {
                                tooltip.setText(tooltipText);
                                setTooltip(tooltip);
                            }
                        } else {
                            setStyle("");
                            setGraphic(null);
                            setText("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        // Edit mode starts only on an editable table, and the model is told after
                        // the cell has entered it.
                        if (getTreeTable().isEditable()) {
                            super.startEdit();
                            model.startEdit(colIndex, getTreeTableRow().getTreeItem().getValue(), this);
                        }

                    }

                    @Override
                    public void commitEdit(String s) {
                        // The cell commits first, then the model stores the value; the default
                        // model commit calls setValueAt and refreshes the table.
                        super.commitEdit(s);
                        model.commitEdit(colIndex, getTreeTableRow().getTreeItem().getValue(), this, s);
                    }

                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();
                        model.cancelEdit(colIndex, this);
                    }
                };
                // Clicks and key presses on any cell are forwarded to every registered listener.
                cell.setOnMouseClicked(event -> handleMouseClick(event, cell));
                cell.setOnKeyPressed(event -> handleKeyEvent(event, cell));

                return cell;
            }
        });

        column.setCellValueFactory(cellData ->
        {
            // A missing item, row or model value yields an empty string rather than a null
            // property.
            if ((cellData != null)
                    && (cellData.getValue() != null)
                    && (cellData.getValue().getValue() != null)
                    && model.getValueAt(colIndex, cellData.getValue().getValue()) != null )
            {
                return new SimpleStringProperty(model.getValueAt(colIndex, cellData.getValue().getValue()).toString());
            }
            return new ReadOnlyStringWrapper("");
        });
        treeTable.getColumns().add(column);
        column.setId("COL\u007f"+colIndex+"\u007f"+title);
        createColumnHeader(title, column, colIndex);
    }

    public Set<ITableKeyListener> getKeyListeners() {
        return keyListeners;
    }

    private void handleKeyEvent(KeyEvent keyEvent, TreeTableCell<ITreeTableRow, String> cell) {
        for (ITableKeyListener keyListener : keyListeners) {
            keyListener.handleKeyEvent(keyEvent, cell);
        }
    }

    private void handleMouseClick(MouseEvent event, TreeTableCell<ITreeTableRow, String> treeTableCell) {
        for (TableMouseClickHandler mouseClickHandler : mouseClickHandlers) {
            mouseClickHandler.handleMouseClick(event, treeTableCell);
        }
    }

    public void rowSelectedFromKeyboard() {

    }

    /**
     * Builds the header as a title label above the filter field. The field joins textFilters even
     * when hidden; Up and Down pressed in it are re-fired at the table and consumed, and Enter
     * calls rowSelectedFromKeyboard.
     */
    protected void createColumnHeader(String title, TreeTableColumn<ITreeTableRow, String> column,int colIndex) {
        VBox header = new VBox();
        Label headerLabel = new Label(title);
        headerLabel.setTextAlignment(TextAlignment.CENTER);
        headerLabel.setPrefWidth(column.getMaxWidth());
        final TextField textFilter = new TextField();
        textFilter.setPromptText("Filter...");
        textFilters.add(textFilter);
        textFilter.textProperty().addListener((observable, oldValue, newValue) -> filterChanged());
        textFilter.setOnKeyPressed(event ->
        {
            if(event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
                getTreeTable().fireEvent(event);
                event.consume();
            } else if(event.getCode() == KeyCode.ENTER) {
                rowSelectedFromKeyboard();
                event.consume();
            }
        });
        header.getChildren().add(headerLabel);
        if (!hideFilterForColumns.contains(colIndex))
            header.getChildren().add(textFilter);
        column.setGraphic(header);

    }

    /**
     * Builds a filtered copy under a new empty root and shows it; the real items stay untouched,
     * so clearing the filters can restore them.
     */
    public void updateFilter() {
        TreeItem<ITreeTableRow> filteredRoot = new TreeItem<>();
        filter(getRoot(), filteredRoot);
        getTreeTable().setRoot(filteredRoot);
    }

    /**
     * Runs on every text change in any field: all fields empty shows the real root, otherwise the
     * filtered copy is rebuilt.
     */
    private void filterChanged() {
        boolean clear = true;
        for (TextField textField : textFilters) {
            if (!textField.getText().isEmpty()) {
                clear = false;
                break;
            }
        }
        if(clear)
            treeTable.setRoot(root);
        else
            updateFilter();
    }

    /**
     * Depth-first copy: a child is kept if it matches or any descendant was kept, so matches keep
     * their ancestors. Example: with filter ab, parent x with children cab and d yields x with cab
     * only. Copies start collapsed and carry no expand listeners.
     */
    private void filter(TreeItem<ITreeTableRow> root, TreeItem<ITreeTableRow> filteredRoot)
    {
        ObservableList<TreeItem<ITreeTableRow>> children;
        if(root instanceof ExpandableTreeItem)
            children = ((ExpandableTreeItem)root).getVisibleChildren();
        else
            children = root.getChildren();
        for (TreeItem<ITreeTableRow> child : children)
        {
            TreeItem<ITreeTableRow> filteredChild = new TreeItem<>();
            filteredChild.setValue(child.getValue());
            filter(child, filteredChild);
            if (!filteredChild.getChildren().isEmpty() || isMatch(filteredChild.getValue()))
            {
                filteredRoot.getChildren().add(filteredChild);
            }
        }
    }

    protected boolean isMatch(ITreeTableRow matchTo)
    {
        // every column value must contain its filter text, case-insensitively
        for (int c = 0; c<textFilters.size(); c++) {
            // Example: filters AB and an empty one match a row with values xab and anything, since
            // every string contains the empty string.
            if(!model.getValueAt(c, matchTo).toString().toLowerCase().contains(textFilters.get(c).getText().toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public boolean isConstraintableWidth() {
        return constraintableWidth;
    }

    public void setConstraintableWidth(boolean constraintableWidth) {
        this.constraintableWidth = constraintableWidth;
    }

    private class MySkin extends TreeTableViewSkin<ITreeTableRow>
    {
        public MySkin(TreeTableView<ITreeTableRow> treeTableView) {
            super(treeTableView);
        }

        /**
         * Inclusive range check against the first and last cells the virtual flow currently shows;
         * false when either is absent.
         */
        public boolean isIndexVisible(int index) {
            if(getVirtualFlow().getFirstVisibleCell() != null && getVirtualFlow().getLastVisibleCell() != null && getVirtualFlow().getFirstVisibleCell().getIndex() <= index && getVirtualFlow().getLastVisibleCell().getIndex() >= index)
                return true;
            return false;
        }
    }
}
