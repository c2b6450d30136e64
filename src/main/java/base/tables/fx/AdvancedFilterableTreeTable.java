/*
 * Adds per-column value filters to a sortable, filterable tree table. For each column, the list of
 * sets holds the display strings a row may show in that column, and isMatch passes a row only if
 * every column's value is in its set. A filter button in each header opens a popup listing the
 * column's distinct values as checkboxes. Apply or Clear rewrites that column's set, updates the
 * header icon and calls updateFilter. A stack of column indexes records which filters are active,
 * and its top decides where the popup reads its values from and when Apply or Clear pops it.
 */
package base.tables.fx;

import base.comparators.AlphaNumComparator;
import base.icons.IconStore;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AdvancedFilterableTreeTable extends SortableFilterableTreeTable {

    private static final int FILTER_BOX_WIDTH = 250;
    private static final int FILTER_BOX_HEIGHT = 300;

    private static final String SELECT_ALL = "Select All";

    /**
     * Indexed by column: entry c is the set of allowed strings for column c, compared against each
     * value's toString.
     */
    private List<Set<String>> filters;
    /**
     * Apply pushes a column index here whenever it leaves a filter in place. Only the top entry is
     * ever checked or popped.
     */
    private Stack<Integer> filteredColumns;

    public AdvancedFilterableTreeTable(TreeTableViewModel theModel) {
        super(theModel);
    }

    public AdvancedFilterableTreeTable(TreeTableViewModel theModel,
                                       ObservableList<Integer> filtersToHide) {
        super(theModel, filtersToHide);
    }

    @Override
    protected void createColumn(int c) {
        super.createColumn(c);
        // resetFilter appends rather than replaces, so set c lines up with column c only when
        // columns are created in index order after the list was last cleared.
        resetFilter(c);
    }

    @Override
    protected void resetFilter(int colIndex) {
        Set<String> rows = new HashSet<>();
        // Starts the set with every value currently reachable from the root, so a new column lets
        // all of its rows through.
        getVisibleRows(getRoot(), rows, colIndex);
        getFilters().add(rows);
    }

    @Override
    protected List<Set<String>> getFilters() {
        // Created on demand and not at the declaration, so a list created while the superclass
        // constructor is still running is not overwritten by a field initializer afterwards.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        return filters;
    }

    private Stack<Integer> getFilteredColumns() {
        if (filteredColumns == null) {
            filteredColumns = new Stack<>();
        }
        return filteredColumns;
    }

    @Override
    protected void clearFilters() {
        super.clearFilters();
        // After this the list is empty until columns are created again, and the popup then falls
        // back to treating every value as selected.
        getFilters().clear();
        getFilteredColumns().clear();
    }

    @Override
    protected void createColumnHeader(String title, TreeTableColumn<ITreeTableRow, String> column,
                                      int colIndex) {
        HBox header = new HBox();

        Label headerLabel = new Label(title);
        headerLabel.setPrefWidth(column.getMaxWidth());

        Button filterButton = new Button("", new ImageView(IconStore.getInstance()
                                                                    .findScaledFXIcon("filter", 16)));
        filterButton.setId("filter_button");
        filterButton.setOnAction(event -> showFilter(colIndex, filterButton));

        headerLabel.setPrefHeight(filterButton.getHeight());
        headerLabel.setTextAlignment(TextAlignment.CENTER);

        header.getChildren().add(headerLabel);

        // Columns in hideFilterForColumns still get a filter set in createColumn. Only the button
        // is left out.
        if (!hideFilterForColumns.contains(colIndex)) {
            header.getChildren().add(filterButton);
        }

        column.setGraphic(header);
    }

    /**
     * Walks the tree depth-first and adds the toString of each non-null value in column colIndex
     * to values. For an ExpandableTreeItem it reads the children already built, so the walk does
     * not trigger buildChildren. A child with a null value is skipped, but its own children are
     * still visited.
     */
    private void getVisibleRows(final TreeItem<ITreeTableRow> parent,
                                Set<String> values,
                                int colIndex) {
        ObservableList<TreeItem<ITreeTableRow>> children;
        if (parent instanceof ExpandableTreeItem) {
            children = ((ExpandableTreeItem<ITreeTableRow>) parent).getVisibleChildren();
        } else {
            children = parent.getChildren();
        }

        for (TreeItem<ITreeTableRow> child : children) {
            if (child.getValue() != null
                && getModel().getValueAt(colIndex, child.getValue()) != null) {
                values.add(getModel().getValueAt(colIndex, child.getValue()).toString());
            }
            getVisibleRows(child, values, colIndex);
        }
    }

    /**
     * Builds a transparent popup window for one column. The popup edits a copy of the column's
     * filter set, and only Apply or Clear writes back to the shared filters and stack.
     */
    private void showFilter(final int colIndex, final Button parent) {
        final Stage stage = new Stage(StageStyle.TRANSPARENT);

        // get filter possible data
        List<String> possibleValuesForColumn = getPossibleValuesForColumn(colIndex);

        // set checkboxes (unselect filtered)
        final Set<String> filteredValues = initializeFilteredValuesForColumn(colIndex,
                                                                             possibleValuesForColumn);
        final VBox checkboxPanel = createCheckboxPanel(possibleValuesForColumn, filteredValues);
        // A snapshot of every checkbox, Select All included, so the search can rebuild the panel
        // from the full list after clearing it.
        final ObservableList<Node> checkBoxNodes = FXCollections.observableArrayList(checkboxPanel
            .getChildren());

        ScrollPane scroll = new ScrollPane(checkboxPanel);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.getStyleClass().add("filter_popup_scroll_panel");

        Button clearFilterButton = new Button("Clear Filter From \"" + getModel().getColumnName(
            colIndex) + "\"",
                                              new ImageView(IconStore.getInstance()
                                                                     .findScaledFXIcon("filter-clear",
                                                                                       16)));
        clearFilterButton.setAlignment(Pos.BASELINE_LEFT);
        clearFilterButton.setId("clear_filter_button");
        clearFilterButton.setMaxWidth(Double.MAX_VALUE);
        HBox clearFilterPanel = new HBox();
        clearFilterPanel.getChildren().add(clearFilterButton);
        HBox.setHgrow(clearFilterButton, Priority.ALWAYS);

        TextField search = new TextField();
        search.setPromptText("Search...");
        search.setId("search_filter_text_field");

        ImageView searchImage = new ImageView(IconStore.getInstance()
                                                       .findScaledFXIcon("search_transparent",
                                                                         16));
        searchImage.setId("search_filter_image");

        HBox searchFilterPanel = new HBox();
        searchFilterPanel.setAlignment(Pos.CENTER);
        searchFilterPanel.setId("search_filter_box");
        searchFilterPanel.getChildren().add(search);
        searchFilterPanel.getChildren().add(searchImage);

        searchImage.setFitHeight(searchFilterPanel.getHeight());
        HBox.setHgrow(search, Priority.ALWAYS);

        HBox buttons = new HBox();
        Button apply = new Button("Apply");
        Button cancel = new Button("Cancel");
        buttons.getChildren().add(apply);
        buttons.getChildren().add(cancel);

        clearFilterButton.setOnAction(event -> {
            // clear filters for this column
            Set<String> rows = new HashSet<>();
            // Clearing restores every value reachable from getRoot(), the same values resetFilter
            // starts a column with.
            getVisibleRows(getRoot(), rows, colIndex);
            getFilters().get(colIndex).clear();
            getFilters().get(colIndex).addAll(rows);

            // Clear the filtered columns
            if (!getFilteredColumns().isEmpty() && getFilteredColumns().peek() == colIndex) {
                getFilteredColumns().pop();
            }
            parent.setGraphic(new ImageView(IconStore.getInstance().findScaledFXIcon("filter", 16)));
            updateFilter();
            stage.close();
        });

        search.textProperty().addListener((observable, oldText, newText) -> {
            // Rebuilds the panel in its original order, keeping boxes whose text starts with the
            // search text, ignoring case. Select All goes through the same test, so typing "b"
            // hides it.
            checkboxPanel.getChildren().clear();
            for (Node node : checkBoxNodes) {
                if (!((CheckBox) node).getText()
                                      .toLowerCase()
                                      .startsWith(search.getText().toLowerCase())) {
                    checkboxPanel.getChildren().remove(node);
                } else {
                    checkboxPanel.getChildren().add(node);
                }
            }
        });

        apply.setOnAction(event -> {
            // Only checkboxes currently in the panel are read. With values a and b and the search
            // "a", Apply leaves the set as {a} even if b was checked.
            filteredValues.clear();
            for (Node node : checkboxPanel.getChildren()) {
                CheckBox cb = (CheckBox) node;
                if (!cb.getText().equals(SELECT_ALL) && cb.isSelected()) {
                    filteredValues.add(cb.getText());
                }
            }

            // update filters
            getFilters().get(colIndex).clear();
            getFilters().get(colIndex).addAll(filteredValues);

            // The column stops counting as filtered only when every listed value is checked and it
            // is on top of the stack. Every other Apply pushes it again, even when all values are
            // checked, so one column can appear several times.
            if (filteredValues.containsAll(possibleValuesForColumn)
                && !getFilteredColumns().isEmpty()
                && getFilteredColumns().peek() == colIndex) {
                getFilteredColumns().pop();
                parent.setGraphic(new ImageView(IconStore.getInstance()
                                                         .findScaledFXIcon("filter", 16)));
            } else {
                getFilteredColumns().push(colIndex);
                parent.setGraphic(new ImageView(
                    IconStore.getInstance().findScaledFXIcon("filter-applied", 16)));
            }

            updateFilter();
            stage.close();
        });

        // Cancel closes the popup and leaves the filter set and the stack untouched.
        cancel.setOnAction(event -> stage.close());

        VBox.setVgrow(scroll, Priority.ALWAYS);

        HBox.setMargin(apply, new Insets(5));
        HBox.setMargin(cancel, new Insets(5));
        HBox.setMargin(clearFilterButton, new Insets(5));

        final VBox mainContainerPanel = new VBox();
        mainContainerPanel.setPrefSize(FILTER_BOX_WIDTH, FILTER_BOX_HEIGHT);
        mainContainerPanel.getStyleClass().add("filter_popup");
        mainContainerPanel.getChildren().add(clearFilterPanel);
        mainContainerPanel.getChildren().add(searchFilterPanel);
        mainContainerPanel.getChildren().add(scroll);
        mainContainerPanel.getChildren().add(buttons);

        final Scene scene = new Scene(mainContainerPanel);
        // The stylesheet is resolved relative to this class's package.
        scene.getStylesheets().add(this.getClass().getResource("tablestyle.css").toExternalForm());
        stage.setScene(scene);

        // show popup up where the user clicked
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // The popup opens at the AWT pointer position, not at the button's position.
        double x = MouseInfo.getPointerInfo().getLocation().getX();
        double y = MouseInfo.getPointerInfo().getLocation().getY();

        // Make sure the mouse clicked location is not too close to the edge
        // of the screen such that the filter box will be off the screen
        if (x + FILTER_BOX_WIDTH > screen.getWidth()) {
            // Move the location left
            x = screen.getWidth() - FILTER_BOX_WIDTH;
        }
        // Same clamp as for x. With a visual height of 1080 and the pointer at y = 900, 900 + 300
        // > 1080, so y becomes 780.
        if (y + FILTER_BOX_HEIGHT > screen.getHeight()) {
            y = screen.getHeight() - FILTER_BOX_HEIGHT;
        }

        stage.setX(x);
        stage.setY(y);

        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });

        // Losing focus closes the popup without applying anything, so clicking elsewhere acts like
        // Cancel.
        stage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                stage.close();
            }
        });

        stage.show();
    }

    /**
     * Lays out a Select All box first, then one box per value in the given order, each checked if
     * the value is in filteredValues.
     */
    private VBox createCheckboxPanel(List<String> possibleValuesForColumn,
                                     Set<String> filteredValues) {
        VBox checkboxPanel = new VBox();
        checkboxPanel.getStyleClass().add("filter_popup_checkbox_panel");

        // create 'select all' checkbox to make it easier to select all or none
        CheckBox all = new CheckBox(SELECT_ALL);
        checkboxPanel.getChildren().add(all);

        // Checking or unchecking Select All sets every other box in the panel to the same state,
        // including boxes the search has kept.
        all.selectedProperty().addListener((observable, oldValue, newValue) -> {
            checkboxPanel.getChildren()
                         .stream()
                         .filter(node -> node != all)
                         .forEach(node -> ((CheckBox) node).setSelected(newValue));
        });

        // in order for the select all checkbox to be selected, all the other
        // checkboxes must be selected. Thus, ensure the select all checkbox is
        // initialized correctly
        if (filteredValues.containsAll(possibleValuesForColumn)) {
            // This runs before the value boxes are added, so the listener above finds no other
            // boxes to change. Each value box gets its own state below.
            all.setSelected(true);
        } else {
            all.setSelected(false);
        }

        // create checkboxes for each data item
        for (String value : possibleValuesForColumn) {
            CheckBox check = new CheckBox(value);
            check.setSelected(filteredValues.contains(value));
            checkboxPanel.getChildren().add(check);
        }
        return checkboxPanel;
    }

    private Set<String> initializeFilteredValuesForColumn(int colIndex,
                                                          List<String> possibleValuesForColumn) {
        Set<String> filteredValues;
        // Returns a new set, so checking boxes never changes the live filter before Apply. With no
        // filters at all, every listed value starts out selected.
        if (getFilters().isEmpty() || getFilters().get(colIndex) == null) {
            filteredValues = new HashSet<>(possibleValuesForColumn);
        } else {
            filteredValues = new HashSet<>(getFilters().get(colIndex));
        }
        return filteredValues;
    }

    /**
     * Collects the column's distinct values, deduplicated through a set and sorted with
     * AlphaNumComparator. It reads from the tree table's root, except when this column holds the
     * most recent filter, when it walks getRoot() instead.
     */
    private List<String> getPossibleValuesForColumn(int colIndex) {
        // get all rows in column 'colIndex', no duplicates by using set
        Set<String> visibleRowValuesForColumn = new HashSet<>();

        if (getFilteredColumns().isEmpty() || getFilteredColumns().peek() != colIndex) {
            getVisibleRows(getTreeTable().getRoot(), visibleRowValuesForColumn, colIndex);
        } else {
            // special case when the most recent filter is on this column
            getVisibleRows(getRoot(), visibleRowValuesForColumn, colIndex);
        }

        // sort rows alphanumerically, use sorted collection (list)
        List<String> possibleValuesForColumn = new ArrayList<>(visibleRowValuesForColumn);
        possibleValuesForColumn.sort(new AlphaNumComparator<>());
        return possibleValuesForColumn;
    }

    /**
     * A row fails as soon as one column's value is missing from that column's set. Null values,
     * null sets and columns past the end of the list always pass. With sets {x} and {1, 2}, a row
     * (x, 3) fails at column 1.
     */
    @Override
    protected boolean isMatch(ITreeTableRow matchTo) {
        // range over all the filters (one filter for each column)
        for (int c = 0; c < getFilters().size(); c++) {
            Object value = getModel().getValueAt(c, matchTo);
            if (getFilters().get(c) == null || value == null
                || getFilters().get(c).contains(value.toString())) {
                // no filter, or the value passes the filter
                continue;
            }
            return false;
        }
        return true;
    }
}
