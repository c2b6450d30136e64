/*
 * Embeds a JavaFX toolbar and a pin-mapping tree table inside a Swing panel. The table shows a
 * device's pins with their nets, and the user can rename pins by hand, by matching nets against an
 * ICD, or by picking from a fuzzy-ranked companion table. Construction adds the Swing title and
 * the JFXPanel right away and builds the FX scene later on the FX thread. After that, updateData
 * rebuilds the model from the device's stored mappings, merges rows that share a pin name, sorts
 * them and refills the mode list. Column order and widths persist through java.util.prefs, keyed
 * by the original column index encoded in each column ID. A column-list listener and per-column
 * width listeners are detached and reattached around each reorder the code itself makes.
 */
package quavilia.pinmapping.tab.ui.panels;

import base.icons.IconStore;
import base.tables.fx.AdvancedFilterableTreeTable;
import base.tables.fx.ITreeTableRow;
import base.tables.fx.SortableFilterableTreeTable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.text.similarity.LevenshteinDistance;

import quavilia.icons.IconStore2;
import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.ExternalActionListener;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.ICD;
import quavilia.pinmapping.tab.model.ICDPin;
import quavilia.pinmapping.tab.ui.PinNameEntryDialog;
import quavilia.pinmapping.tab.ui.tableModel.AssociatedDataTableRow;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableModel;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableRow;

/**
 * Owns both the Swing title row and the JavaFX content. FX members such as table and tableModel
 * are null until the deferred runLater in initComponents has run addFxComponents.
 */
public class ElectricalDetailsPanel extends JPanel {
    // Preference keys
    private static final String PREF_ROOT = "com.siemens.pinmapping";
    /**
     * Stored as comma lists under PREF_ROOT: order like "2,0,1" and widths like "0=120.0,2=80.5",
     * where each number before "=" is an original column index, not a visual position.
     */
    private static final String COLUMN_ORDER_KEY = "columnOrder";
    private static final String COLUMN_WIDTHS_KEY = "columnWidths";
    /**
     * Default column names searched in the companion table by sortByFuzzyNameMatch when
     * currentSignalCol is blank: the first for library mode, the second for ICD mode.
     */
    public String signalColLibrary = "Signal_Name";
    public String signalColICD = "Nets/Wires";
    private Device currentDevice;
    public ICD currentIcd;
    /**
     * A blank value means "use the default signal column name"; sortByFuzzyNameMatch calls isBlank
     * on it, so it needs a non-null value whenever prediction runs.
     */
    private String currentSignalCol;
    /**
     * Replaced by a new model on every load in updateData; code that captured an older instance
     * keeps using that one.
     */
    public PinMappingTableModel tableModel;
    public SortableFilterableTreeTable table;
    /**
     * Rebuilt on each load; "Manual" is always the first entry, followed by library and ICD modes
     * when they apply.
     */
    public ObservableList<String> modes;
    public ComboBox<String> mode = new ComboBox<String>();
    /**
     * Hosts the Scene built in addFxComponents; it is placed in the Swing layout before the scene
     * exists.
     */
    final JFXPanel panel = new JFXPanel();
    public Button autoMap = new Button("AutoMap");
    public Button pinPrediction = new Button("Pin Predict");
    /**
     * Icon-only toolbar buttons; their icons are looked up when the panel object is created,
     * before the constructor body runs.
     */
    private final Button refreshButton = new Button(
            "", new ImageView(IconStore.getInstance().findScaledFXIcon("refresh_flat", Constants.TOOLBAR_ICON_SIZE)));
    private final Button saveConstructiveButton = new Button(
            "", new ImageView(IconStore2.getInstance().findScaledFXIcon("save_folder_constructive", Constants.TOOLBAR_ICON_SIZE)));
    private final Button saveDestructiveButton = new Button(
            "", new ImageView(IconStore2.getInstance().findScaledFXIcon("save_folder_destructive", Constants.TOOLBAR_ICON_SIZE)));
    private final Button newRevButton = new Button(
            "", new ImageView(IconStore.getInstance().findScaledFXIcon("revise_icd", Constants.TOOLBAR_ICON_SIZE)));
    private final Button viewButton = new Button(
            "", new ImageView(IconStore.getInstance().findScaledFXIcon("view_device", Constants.TOOLBAR_ICON_SIZE)));
    private final Button compareButton = new Button(
            "", new ImageView(IconStore.getInstance().findScaledFXIcon("compare_icd", Constants.TOOLBAR_ICON_SIZE)));
    private final Button deleteMappingsButton = new Button(
            "", new ImageView(IconStore.getInstance().findScaledFXIcon("delete_all_pin_map", Constants.TOOLBAR_ICON_SIZE)));
    public MappingDetailsPanel mappingPanel;
    /**
     * Holds every row of the current device before rows sharing a pin name are merged; filled in
     * updateData and emptied by clearDataFx.
     */
    private Set<PinMappingTableRow> fullRowSet = new HashSet<PinMappingTableRow>();
    private String componentName = "";
    /**
     * Static, so it is shared by every instance of the panel. Pin Predict and the quote key set
     * it, and clearDataFx and most other key presses reset it.
     */
    public static boolean pinPredictMode = false;
    private ExternalActionListener externalListener;
    private JLabel title = new JLabel();
    /**
     * While false, updateData only stores its arguments; the deferred init in initComponents sets
     * it and then loads those stored values.
     */
    private boolean fxComponentsInitialized = false;
    private PinMappingPanel parentPinMappingPanel;
    /**
     * One width listener per column is kept here so each can be removed before reattaching or on
     * cleanup; without this, every reload would add another listener to each column.
     */
    private final Map<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>>
            columnWidthListeners = new HashMap<>();
    /**
     * Coalesces a burst of width changes into one scheduled save; see triggerSaveColumnWidths.
     */
    private boolean saveWidthsPending = false;
    private ListChangeListener<TreeTableColumn<ITreeTableRow, ?>>
            columnListChangeListenerInstance;
    /**
     * True only around the setAll in configureAndAttachColumnListeners, so the column-list
     * listener ignores reorders made by the code rather than by the user.
     */
    private boolean isProgrammaticColumnChange = false;
    private Frame capitalFrame;
    /**
     * Reads externalListener when the event fires, not when the handler is created, so a listener
     * set later still receives events; events are dropped while it is null.
     */
    EventHandler<ActionEvent> externalProxyHandler = event -> {
        if (externalListener != null) {
            externalListener.onExternalAction(event);
        }
    };
    /**
     * Built during field initialisation, which needs the buttons declared above to exist already.
     * The delete group has no label, so createButtonGroup gives it a placeholder of label height
     * to line its button up with the labelled groups.
     */
    private VBox actionGroup = createButtonGroup("", deleteMappingsButton);
    private VBox saveGroup = createButtonGroup(
            "ICD Save Actions", saveConstructiveButton, saveDestructiveButton, newRevButton);
    private VBox viewCompareGroup = createButtonGroup("Connectivity View", viewButton, compareButton);
    private Separator separator1 = new Separator(Orientation.VERTICAL);
    private Separator separator2 = new Separator(Orientation.VERTICAL);

    /**
     * Stores the arguments and starts initComponents; the FX content and the first data load
     * happen later, on the FX thread.
     */
    public ElectricalDetailsPanel(Device device, ICD icd, String signalCol, Frame capitalFrame,
                                  PinMappingPanel parentPinMappingPanel) {
        super(new BorderLayout());
        this.parentPinMappingPanel = parentPinMappingPanel;
        currentDevice = device;
        currentIcd = icd;
        currentSignalCol = signalCol;
        this.capitalFrame = capitalFrame;
        initComponents();
    }

    /**
     * Swing parts are added at once, while the JavaFX scene graph is built inside
     * Platform.runLater on the FX thread. Inside that block, the flag is set before updateData is
     * called, because updateData returns early while the flag is false.
     */
    private void initComponents() {
        // Initialization of Swing components
        title.setHorizontalAlignment(JLabel.CENTER);
        add(title, BorderLayout.NORTH);
        // Add the JFXPanel to the center of this Swing panel
        add(panel, BorderLayout.CENTER);
        // Initialize JavaFX components
        Platform.runLater(() -> {
            addFxComponents();
            fxComponentsInitialized = true;
            if (parentPinMappingPanel != null) {
                // The parent hears about this panel only after the toolbar and table exist, so it
                // can reach the getters below without finding null FX members.
                parentPinMappingPanel.notifyFxReady(this);
            }
            // Loads the values saved by the constructor, or by any updateData call that arrived
            // before FX init, since updateData stores its arguments before returning early.
            updateData(currentDevice, currentIcd, currentSignalCol, capitalFrame);
        });
    }

    /**
     * Runs once on the FX thread. It creates the model and table, configures the buttons, lays out
     * the toolbar and table in a scene, installs the key filter, and attaches the column-list
     * listener.
     */
    private void addFxComponents() {
        // An empty model stands in until updateData builds one from a device.
        tableModel = new PinMappingTableModel();
        table = new AdvancedFilterableTreeTable(tableModel);
        table.setConstraintableWidth(false); // Allow table to expand as needed
        // With the unconstrained policy, columns keep their own widths and the table may scroll
        // sideways, so widths restored from preferences are not squeezed to fit.
        table.getTreeTable().setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
        // Initialize components
        table.getTreeTable().setEditable(true);
        // Both start disabled; updateData enables Pin Predict once a device is loaded.
        autoMap.setDisable(true);
        pinPrediction.setDisable(true);
        pinPrediction.setGraphic(new ImageView(IconStore.getInstance().findScaledFXIcon("wand_star", 16)));
        pinPrediction.setTooltip(
                new Tooltip("Predict pin mapping based on " + signalColICD + " pin property. Use ' as hotkey."));
        // Ranks the mapping panel's associated table against the net of the selected row here,
        // then selects its best candidate. pinPredictMode is set even when no mapping panel is
        // linked.
        pinPrediction.setOnAction(event -> {
            if (mappingPanel != null) {
                sortByFuzzyNameMatch(table, mappingPanel.associatedDataTable);
                mappingPanel.associatedDataTable.getTreeTable().getSelectionModel().selectFirst();
            }
            pinPredictMode = true;
        });
        // These start enabled while their groups are hidden; clearDataFx later disables them along
        // with every other control.
        compareButton.setDisable(false);
        saveDestructiveButton.setDisable(false);
        saveConstructiveButton.setDisable(false);
        newRevButton.setDisable(false);

        // --- Prepare save icon and text graphic ---
        Image saveImage = IconStore.getInstance().findScaledFXIcon("save", Constants.TOOLBAR_ICON_SIZE);
        // A missing or broken icon is logged and replaced by a placeholder image loaded from a
        // URL.
        if (saveImage == null || saveImage.isError()) {
            System.err.println("ElectricalDetailsPanel: ERROR: saveImage is null or has an error. Button will likely be blank or missing icon.");
            saveImage = new Image("https://via.placeholder.com/24/FF0000/FFFFFF?text=X"); // Red X placeholder
        }
        ImageView saveIconView = new ImageView(saveImage);
        saveIconView.setFitWidth(Constants.TOOLBAR_ICON_SIZE);
        saveIconView.setFitHeight(Constants.TOOLBAR_ICON_SIZE);
        Text buttonText = new Text("Save Pin\nMapping");
        HBox graphicContainer = new HBox();
        graphicContainer.getChildren().addAll(saveIconView, buttonText);
        graphicContainer.setSpacing(2); // Spacing between icon and text
        saveConstructiveButton.setTooltip(new Tooltip("Create an ICD or Update an Existing ICD"));
        saveDestructiveButton.setTooltip(new Tooltip("Overwrite an Existing ICD"));
        newRevButton.setTooltip(new Tooltip(
                "Create a new revision of the assigned ICD using the component to drive "
                        + "the content and then open the new ICD revision in the browser"));
        viewButton.setTooltip(new Tooltip("Preview the physical device"));
        compareButton.setTooltip(new Tooltip("Compare ICD with selected Component"));
        deleteMappingsButton.setTooltip(
                new Tooltip("Delete All Component Pin Name to Device Pin Name Mappings"));
        autoMap.setGraphic(new ImageView(IconStore.getInstance().findScaledFXIcon("auto_assign", 16)));
        autoMap.setTooltip(new Tooltip("Rename device pins to match ICD according to connected Nets"));
        // Runs net matching with fuzzy set to true, so rows without a direct net match get a
        // warning. The refresh shows the new names before validation runs and before the listener
        // hears the event.
        autoMap.setOnAction(event -> {
            autoAssociateICDPinsByNets(tableModel, true);
            table.getTreeTable().refresh();
            if (mappingPanel != null) {
                mappingPanel.updateValidation();
            }
            // The external listener hears AutoMap after the pins are renamed. It does nothing
            // while no listener is set.
            externalProxyHandler.handle(event);
        });
        refreshButton.setTooltip(new Tooltip("Refresh table for latest design updates"));
        // Reloads through updateData with the current device, ICD and signal column.
        refreshButton.setOnAction(event -> refreshTable());

        // Set fixed heights for all components in the toolbar
        mode.setPrefHeight(Constants.BUTTON_HEIGHT);
        mode.setMinHeight(Constants.BUTTON_HEIGHT);
        mode.setMaxHeight(Constants.BUTTON_HEIGHT);

        pinPrediction.setPrefHeight(Constants.BUTTON_HEIGHT);
        pinPrediction.setMinHeight(Constants.BUTTON_HEIGHT);

        autoMap.setPrefHeight(Constants.BUTTON_HEIGHT);
        autoMap.setMinHeight(Constants.BUTTON_HEIGHT);

        refreshButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        refreshButton.setMinHeight(Constants.BUTTON_HEIGHT);

        saveConstructiveButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        saveConstructiveButton.setMinHeight(Constants.BUTTON_HEIGHT);

        saveDestructiveButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        saveDestructiveButton.setMinHeight(Constants.BUTTON_HEIGHT);

        newRevButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        newRevButton.setMinHeight(Constants.BUTTON_HEIGHT);

        viewButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        viewButton.setMinHeight(Constants.BUTTON_HEIGHT);

        compareButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        compareButton.setMinHeight(Constants.BUTTON_HEIGHT);

        deleteMappingsButton.setPrefHeight(Constants.BUTTON_HEIGHT);
        deleteMappingsButton.setMinHeight(Constants.BUTTON_HEIGHT);

        // Create a region to push the save button group to the right
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Make separators taller
        separator1.setPrefHeight(Constants.TARGET_TOOLBAR_TOTAL_HEIGHT);
        separator2.setPrefHeight(Constants.TARGET_TOOLBAR_TOTAL_HEIGHT);

        // Create the main toolbar
        ToolBar toolBar = new ToolBar();
        toolBar.setPrefHeight(Constants.TARGET_TOOLBAR_TOTAL_HEIGHT);
        toolBar.getItems().addAll(
                createToolbarItemContainer(new Label("Mode")),
                createToolbarItemContainer(mode),
                createToolbarItemContainer(autoMap),
                createToolbarItemContainer(pinPrediction),
                spacer,
                saveGroup,
                separator1,
                viewCompareGroup,
                separator2,
                actionGroup, // deleteMappingsButton group
                createToolbarItemContainer(refreshButton)
        );

        // Initially hide groups and separators
        actionGroup.setVisible(false);
        actionGroup.setManaged(false);
        saveGroup.setVisible(false);
        saveGroup.setManaged(false);
        viewCompareGroup.setVisible(false);
        viewCompareGroup.setManaged(false);
        separator1.setVisible(false);
        separator1.setManaged(false);
        separator2.setVisible(false);
        separator2.setManaged(false);

        VBox mainPanel = new VBox();
        // The HBox lets the table grow sideways, and the Vgrow below makes that HBox take all
        // height the toolbar leaves.
        HBox hBoxForTable = new HBox(); // Container for the table to fill all available space
        hBoxForTable.setSpacing(5.0);
        hBoxForTable.getChildren().add(table.getTreeTable()); // table is SortableFilterableTreeTable
        HBox.setHgrow(table.getTreeTable(), Priority.ALWAYS); // Make the table grow horizontally

        mainPanel.getChildren().addAll(toolBar, hBoxForTable);
        VBox.setVgrow(hBoxForTable, Priority.ALWAYS);
        Scene scene = new Scene(mainPanel);
        // An event filter on the scene sees these keys before the focused control handles them.
        // The quote key without Ctrl or Shift does the same as Pin Predict. Outside Manual mode
        // with a mapping panel present, Enter maps rows and notifies the external listener; in
        // Manual mode it only notifies. Any other key, and Enter with no mode chosen, ends
        // pinPredictMode.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.QUOTE && !event.isControlDown() && !event.isShiftDown()) {
                if (mappingPanel != null) {
                    sortByFuzzyNameMatch(table, mappingPanel.associatedDataTable);
                    mappingPanel.associatedDataTable.getTreeTable().getSelectionModel().selectFirst();
                }
                pinPredictMode = true;
            } else if (event.getCode() == KeyCode.ENTER && !event.isControlDown() && !event.isShiftDown()
                    && mode.getSelectionModel().getSelectedItem() != null) {
                // Mode names are matched by substring, so any entry containing "Manual" counts as
                // manual mode.
                if (mappingPanel != null
                        && !mode.getSelectionModel().getSelectedItem().contains("Manual")) {
                    mappingPanel.mapRows();
                    if (externalListener != null) {
                        externalListener.onExternalAction(new ActionEvent(event.getSource(), event.getTarget()));
                    }
                } else if (mode.getSelectionModel().getSelectedItem().contains("Manual")) {
                    if (externalListener != null) {
                        externalListener.onExternalAction(new ActionEvent(event.getSource(), event.getTarget()));
                    }
                }
            } else {
                pinPredictMode = false;
            }
        });

        panel.setScene(scene);

        // Store the listener instance for later addition/removal
        columnListChangeListenerInstance = getColumnListChangeListener();
        table.getTreeTable().getColumns().addListener(columnListChangeListenerInstance);
    }

    /**
     * Returns a VBox holding a centred button row above either a small-font label or an empty
     * placeholder. Both the label and the placeholder have the same fixed height, so every group,
     * and every item built by createToolbarItemContainer, ends up the same total height.
     */
    private VBox createButtonGroup(String labelText, ButtonBase... buttons) {
        HBox buttonRow = new HBox(5.0); // Buttons themselves have little spacing between them
        buttonRow.getChildren().addAll(buttons);
        buttonRow.setAlignment(Pos.CENTER);
        
        VBox groupContainer = new VBox(Constants.VBOX_SPACING); // 2.0px vertical spacing
        groupContainer.setAlignment(Pos.TOP_CENTER);
        
        if (labelText != null && !labelText.isEmpty()) {
            Label groupLabel = new Label(labelText);
            groupLabel.setMaxWidth(Double.MAX_VALUE);
            groupLabel.setAlignment(Pos.CENTER);
            
            // Fixed height for the label row
            double labelRowHeight = Constants.LABEL_HEIGHT_FOR_GROUP_TEXT;
            groupLabel.setMinHeight(labelRowHeight);
            groupLabel.setPrefHeight(labelRowHeight);
            groupLabel.setMaxHeight(labelRowHeight);
            
            // Smaller font for the group label
            groupLabel.setStyle("-fx-font-size: 10px;");
            
            groupContainer.getChildren().addAll(buttonRow, groupLabel);
        } else {
            // Add a spacer to align buttons with groups that have labels
            Region labelPlaceholder = new Region();
            labelPlaceholder.setMinHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
            labelPlaceholder.setPrefHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
            labelPlaceholder.setMaxHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
            groupContainer.getChildren().addAll(buttonRow, labelPlaceholder);
        }
        return groupContainer;
    }

    /**
     * Creates the listener once and returns the same instance on later calls. A permutation or
     * replacement saves the new order at once. An added or removed column instead schedules a full
     * reconfigure with runLater, so that work, which edits the column list and detaches this
     * listener, runs after the current notification ends.
     */
    private ListChangeListener<TreeTableColumn<ITreeTableRow, ?>> getColumnListChangeListener() {
        if (columnListChangeListenerInstance == null) {
            columnListChangeListenerInstance = change -> {
                while (change.next()) {
                    // Returns out of the whole change rather than skipping one sub-change, so no
                    // part of a reorder made by the code is saved here.
                    if (isProgrammaticColumnChange) {
                        return;
                    }
                    if (change.wasPermutated() || change.wasReplaced()) {
                        updateColumnOrder();
                    } else if (change.wasAdded() || change.wasRemoved()) {
                        Platform.runLater(this::configureAndAttachColumnListeners);
                    }
                }
            };
        }
        return columnListChangeListenerInstance;
    }

    /**
     * Extracts the original column index from the column's ID.
     * Expected ID format: "COL", index and column name, separated by the DEL character.
     *
     * @param column The TreeTableColumn.
     * @return An Optional containing the original index, or empty if it cannot be determined.
     */
    private Optional<Integer> getOriginalColumnIndexFromId(TreeTableColumn<ITreeTableRow, ?> column) {
        // Returns an empty Optional and logs the reason when the ID is null, has no separator, has
        // the wrong number of parts, does not start with "COL", or has a non-numeric index.
        String columnId = column.getId();
        if (columnId != null && columnId.contains("\u007F")) {
            // For example, "COL", DEL, "3", DEL, "Net" splits into ["COL", "3", "Net"] and gives
            // 3. An empty name part is dropped by split, leaving two parts, so that case is logged
            // as the wrong format.
            String[] parts = columnId.split("\u007F");
            if (parts.length == 3 && parts[0].equals("COL")) {
                try {
                    Integer index = Integer.parseInt(parts[1]);
                    return Optional.of(index);
                } catch (NumberFormatException e) {
                    System.err.println("ElectricalDetailsPanel: ERROR: Could not parse original column index from ID part: '"
                            + parts[1] + "' (Full ID: '" + columnId + "') - " + e.getMessage());
                }
            } else {
                System.err.println("ElectricalDetailsPanel: WARNING: Column ID not in expected 'COL\\177index\\177name' format: '"
                        + columnId + "'");
            }
        } else {
            System.err.println("ElectricalDetailsPanel: WARNING: Column ID is null or does not contain separator: '"
                    + columnId + "' (Column Text: '" + column.getText() + "')");
        }
        return Optional.empty();
    }

    /**
     * Matches the name part of each column ID exactly and returns that column's original index,
     * not its current visual position. Returns -1 when no column has that name or its index cannot
     * be parsed.
     */
    private int getColumnIndexByName(TreeTableView<ITreeTableRow> treeTable, String columnName) {
        for (TreeTableColumn<ITreeTableRow, ?> column : treeTable.getColumns()) {
            String columnId = column.getId();
            if (columnId != null && columnId.contains("\u007F")) {
                String[] parts = columnId.split("\u007F");
                if (parts.length == 3 && parts[2].equals(columnName)) {
                    return getOriginalColumnIndexFromId(column).orElse(-1);
                }
            }
        }
        return -1;
    }

    /**
     * Always stores the new values. Before FX init it stops there; otherwise the reload runs on
     * the FX thread. The old device name is captured before it is overwritten, so a reload of the
     * same device keeps the chosen mode: reloading "U1" with "Manual" selected reselects Manual,
     * while switching to "U2" falls back to the last mode in the list.
     */
    public void updateData(Device newDevice, ICD newIcd, String newSignalCol, Frame capitalFrame) {
        String oldDevName = (currentDevice != null ? currentDevice.getName() : "");
        currentDevice = newDevice;
        currentIcd = newIcd;
        currentSignalCol = newSignalCol;
        this.capitalFrame = capitalFrame;
        if (!fxComponentsInitialized) {
            return;
        }
        Platform.runLater(() -> {
            // The Swing title label is changed on the Swing event thread, so it is posted there
            // from inside the FX task.
            SwingUtilities.invokeLater(() -> {
                if (currentDevice != null) {
                    componentName = currentDevice.getName();
                    title.setText("Component Connectivity: " + componentName);
                } else {
                    title.setText("Component Connectivity: " + " (No Component)");
                }
            });
            String currentSelection = null;
            if (newDevice != null) {
                currentSelection = oldDevName.equals(newDevice.getName())
                        ? mode.getSelectionModel().getSelectedItem()
                        : null;
            }
            // Empties the table and disables every control first; the device branch below
            // re-enables what applies.
            clearDataFx();
            if (currentDevice != null) {
                fullRowSet.clear();
                TreeMap<String, String> rowUpdates = new TreeMap<String, String>();
                // Handed to the new model; whenever it runs, it notifies the external listener,
                // with a null source and target, only while a Manual mode is selected.
                Runnable sceneEnterActionCallback = () -> {
                    if (mode.getSelectionModel().getSelectedItem().contains("Manual")) {
                        if (externalListener != null) {
                            externalListener.onExternalAction(new ActionEvent(null, null));
                        }
                    }
                };
                tableModel = new PinMappingTableModel(currentDevice, sceneEnterActionCallback);
                // Reset branch: every row gets its original device pin name back, then the stored
                // mappings are cleared and the flag is dropped, so the next load takes the mapping
                // branch.
                if (currentDevice.getResetStatus()) {
                    for (PinMappingTableRow row : tableModel.getRows()) {
                        row.pinName = row.originalDevicePinName;
                        fullRowSet.add(row);
                    }
                    currentDevice.resetPinMappings();
                    currentDevice.setResetStatus(false);
                } else {
                    // Each property value is a ";"-separated list of "from,to" pairs. For example,
                    // "A1,VCC;A2,GND" maps A1 to VCC and A2 to GND. Pairs without a comma are
                    // skipped, parts after the second are ignored, and a later pair for the same
                    // pin replaces an earlier one.
                    for (String property : currentDevice.getPinMappings().keySet()) {
                        for (String s : currentDevice.getPinMappings().get(property).split(";")) {
                            String[] split = s.split(",");
                            if (split.length > 1) {
                                rowUpdates.put(split[0], split[1]);
                            }
                        }
                    }
                    // Rows are looked up by their current pin name; a row whose name has no stored
                    // pair keeps its name and validation.
                    for (PinMappingTableRow row : tableModel.getRows()) {
                        if (rowUpdates.containsKey(row.pinName)) {
                            row.pinName = rowUpdates.get(row.pinName);
                            // A restored mapping counts as mapped; the ICD and library modes
                            // validate the rows again when their mode is selected.
                            row.validated = Constants.COMPLETE;
                        }
                        fullRowSet.add(row);
                    }
                }
                // Merges rows that share a pin name into one representative row; see
                // filterForMultiPins.
                Set<PinMappingTableRow> filtered = filterForMultiPins();
                tableModel.updateModel(filtered);
                table.setModel(tableModel);
                // Runs after setModel so the saved order, widths and listeners apply to the
                // columns the table now shows.
                configureAndAttachColumnListeners();
                table.getTreeTable().getSelectionModel().clearSelection(); // Clear selection before sorting
                // Puts unmapped rows first, then orders each group by pin name using natural
                // ordering.
                sortTree(table.getTreeTable().getRoot());
                table.getTreeTable().refresh(); // Refresh after sort
                table.getTreeTable().refresh();

                // Select the first logically sorted row, or clear selection if the table is empty.
                Platform.runLater(() -> { // Ensure UI updates after sort are processed
                    if (table.getTreeTable().getRoot() != null && !table.getTreeTable().getRoot().getChildren().isEmpty()) {
                        TreeItem<ITreeTableRow> firstLogicallySortedItem =
                                table.getTreeTable().getRoot().getChildren().get(0);
                        // We need its display index (row index)
                        int visualRowIndex = table.getTreeTable().getRow(firstLogicallySortedItem);
                        if (visualRowIndex != -1) {
                            table.getTreeTable().getSelectionModel().select(visualRowIndex);
                            table.getTreeTable().scrollTo(visualRowIndex);
                        } else {
                            // If getRow returns -1, something is off, select index 0 as fallback for safety
                            table.getTreeTable().getSelectionModel().select(0);
                            table.getTreeTable().scrollTo(0);
                        }
                    } else {
                        table.getTreeTable().getSelectionModel().clearSelection();
                    }
                });

                // Library mode is offered only with a non-empty part number. ICD mode is offered
                // only when the device's ICD property equals "name:revision" of the current ICD;
                // for example, ICD "PWR" at revision "B" needs the property "PWR:B".
                modes = FXCollections.observableArrayList("Manual");
                if (currentDevice != null
                        && currentDevice.getPartNumber() != null
                        && !currentDevice.getPartNumber().isEmpty()) {
                    modes.add("Map Library Pins (" + currentDevice.getPartNumber() + ")");
                }
                if (currentIcd != null && currentDevice.getCurrentIcdProperty() != null) {
                    if (currentDevice
                            .getCurrentIcdProperty()
                            .equals(currentIcd.getName() + ":" + currentIcd.getRevision())) {
                        modes.add("Map ICD Pins (" + currentDevice.getCurrentIcdProperty() + ")");
                    }
                }
                // Installs the new list; the previous list was emptied by clearDataFx.
                mode.setItems(modes);
                if (currentSelection != null && modes.contains(currentSelection)) {
                    mode.getSelectionModel().select(currentSelection);
                } else if (!modes.isEmpty()) {
                    // The list always holds "Manual", so this always selects something. The last
                    // entry is the ICD mode when present, else the library mode, else Manual.
                    mode.getSelectionModel().selectLast();
                }
                // Shows validation and re-enables Pin Predict, refresh and the mode box; AutoMap
                // is not enabled here.
                tableModel.setShowValidation(true);
                pinPrediction.setDisable(false);
                refreshButton.setDisable(false);
                mode.setDisable(false);
            } else {
                autoMap.setDisable(true);
                pinPrediction.setDisable(true);
                refreshButton.setDisable(true);
                mode.setDisable(true);
            }
        });
    }

    /**
     * Finds the "Electrical Pin Name" column by its original index and uses that number as a
     * position in the current column list. When enabled, a double click in Manual mode opens a
     * Swing name dialog. When disabled, each cell shows its text plus an icon from the model.
     * Nothing changes when the column is not found.
     */
    public void refreshPinNameColumnEditability(TreeTableView<ITreeTableRow> treeTable, boolean enabled) {
        int colIndex = getColumnIndexByName(treeTable, "Electrical Pin Name");
        final PinMappingTableModel model = getTableModel();
        if (colIndex >= 0 && colIndex < treeTable.getColumns().size()) {
            TreeTableColumn<ITreeTableRow, String> col =
                    (TreeTableColumn<ITreeTableRow, String>) treeTable.getColumns().get(colIndex);
            if (enabled) {
                col.setCellFactory(c -> {
                    TreeTableCell<ITreeTableRow, String> cell =
                            new TreeTableCell<ITreeTableRow, String>() {
                                @Override
                                protected void updateItem(String value, boolean empty) {
                                    super.updateItem(value, empty);
                                    setText(empty ? null : value);
                                }
                            };
                    cell.setOnMouseClicked(event -> {
                        if (event.getClickCount() == 2
                                && !cell.isEmpty()
                                && mode.getSelectionModel().getSelectedItem() != null
                                && mode.getSelectionModel().getSelectedItem().contains("Manual")) {
                            // The row is read on the FX thread before switching to Swing, because
                            // cells are reused and may hold another row by the time the dialog
                            // closes.
                            ITreeTableRow row = cell.getTreeTableRow().getItem();
                            SwingUtilities.invokeLater(() -> {
                                PinNameEntryDialog dialog =
                                        new PinNameEntryDialog(capitalFrame, cell.getItem());
                                String newValue = dialog.showDialog();
                                // A cancelled dialog returns null and leaves the row unchanged; an
                                // accepted name marks the row COMPLETE.
                                if (newValue != null && row instanceof PinMappingTableRow) {
                                    ((PinMappingTableRow) row).pinName = newValue;
                                    ((PinMappingTableRow) row).validated = Constants.COMPLETE;
                                    // This code runs on the Swing thread, so the table refresh is
                                    // posted back to the FX thread. The event's source is the
                                    // edited row, so the listener can tell which row changed.
                                    Platform.runLater(() -> cell.getTreeTableView().refresh());
                                    ActionEvent saveEvent = new ActionEvent(row, null);
                                    externalProxyHandler.handle(saveEvent);
                                }
                            });
                        }
                    });
                    return cell;
                });
            } else {
                col.setCellFactory(c -> new TreeTableCell<ITreeTableRow, String>() {
                    @Override
                    protected void updateItem(String value, boolean empty) {
                        super.updateItem(value, empty);
                        ITreeTableRow row = getTreeTableRow().getItem();
                        if (!empty && row != null) {
                            setText(value);
                            // Uses the model captured when this method ran, so a model replaced by
                            // a later updateData is not seen by these cells until the factory is
                            // set again.
                            ImageView icon = model.getImage(colIndex, (PinMappingTableRow) row);
                            setGraphic(icon);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts the title change to the Swing thread and the table cleanup to the FX thread, so it can
     * be called from either thread.
     */
    public void clearData() {
        SwingUtilities.invokeLater(() -> {
            title.setText("Component Connectivity: " + " (No Selection)");
            revalidate();
            repaint();
        });
        Platform.runLater(this::clearDataFx);
    }

    /**
     * Must run on the FX thread. It empties the model, the root's children and the mode list,
     * which is the list installed in the combo box, so the combo box empties too, and it disables
     * every control. The null checks cover a call that comes before addFxComponents has built the
     * table.
     */
    private void clearDataFx() {
        fullRowSet.clear();
        componentName = "";
        pinPredictMode = false;
        if (tableModel != null) {
            // Clear the model's data
            tableModel.updateModel(Collections.emptySet());
        }
        if (table != null && table.getTreeTable() != null) {
            // Explicitly clear the root of the TreeTableView
            TreeItem<ITreeTableRow> root = table.getTreeTable().getRoot();
            if (root != null) {
                root.getChildren().clear();
            }
            table.getTreeTable().refresh();
            table.getTreeTable().refresh();
        }
        if (modes != null) {
            modes.clear();
        }
        mode.getSelectionModel().clearSelection();
        mode.setDisable(true);
        autoMap.setDisable(true);
        pinPrediction.setDisable(true);
        refreshButton.setDisable(true);
        saveConstructiveButton.setDisable(true);
        saveDestructiveButton.setDisable(true);
        newRevButton.setDisable(true);
        compareButton.setDisable(true);
        viewButton.setDisable(true);
        deleteMappingsButton.setDisable(true);
    }

    /**
     * Drops the references to collaborators and data and detaches every column width listener and
     * the column-list listener. After this, externalProxyHandler drops all events, because the
     * listener is null.
     */
    public void cleanup() {
        externalListener = null;
        mappingPanel = null;
        currentDevice = null;
        currentIcd = null;
        currentSignalCol = null;
        parentPinMappingPanel = null;
        capitalFrame = null;
        for (Map.Entry<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>>
                entry : columnWidthListeners.entrySet()) {
            entry.getKey().widthProperty().removeListener(entry.getValue());
        }
        columnWidthListeners.clear();
        if (table != null
                && table.getTreeTable() != null
                && columnListChangeListenerInstance != null) {
            table.getTreeTable().getColumns().removeListener(columnListChangeListenerInstance);
        }
    }

    /**
     * Groups fullRowSet by pin name and keeps the first row of each group, appending the nets of
     * the other rows to its netName. For example, rows (A1, N1), (A1, N2), (B2, N3) give an A1 row
     * with "N1, N2" marked COMPLETE_MULTIPLE, and B2 unchanged. Since fullRowSet is a HashSet,
     * which row is kept and the order of nets are not fixed.
     */
    private Set<PinMappingTableRow> filterForMultiPins() {
        TreeMap<String, ArrayList<PinMappingTableRow>> map =
                new TreeMap<String, ArrayList<PinMappingTableRow>>();
        for (PinMappingTableRow row : fullRowSet) {
            ArrayList<PinMappingTableRow> rows;
            // pinName serves as a TreeMap key with natural ordering, so a null pin name throws
            // NullPointerException here.
            if (map.containsKey(row.pinName)) {
                rows = map.get(row.pinName);
            } else {
                rows = new ArrayList<PinMappingTableRow>();
            }
            rows.add(row);
            map.put(row.pinName, rows);
        }
        Set<PinMappingTableRow> filteredRows = new HashSet<PinMappingTableRow>();
        for (String s : map.keySet()) {
            PinMappingTableRow row = map.get(s).get(0);
            String newNets = row.netName;
            for (int i = 1; i < map.get(s).size(); i++) {
                newNets += ", ";
                newNets += map.get(s).get(i).netName;
            }
            if (map.get(s).size() > 1) {
                row.validated = Constants.COMPLETE_MULTIPLE;
                row.setValidationMessage("");
            }
            // The kept row's netName is changed in place, so the same object inside fullRowSet
            // also holds the joined nets. The ", " separator is what autoAssociateICDPinsByNets
            // splits on.
            row.netName = newNets;
            filteredRows.add(row);
        }
        return filteredRows;
    }

    public Button getRefreshButton() {
        return refreshButton;
    }

    /**
     * Reorders the companion table so the best candidates for this table's selected row come
     * first, then selects and scrolls to the top. It reads the selected row's Net value, scores
     * every companion row, sorts by category and then score, and installs a new root. It returns
     * without change when there is no row, no selected item, or a needed column is missing.
     */
    public void sortByFuzzyNameMatch(
            SortableFilterableTreeTable tableA, SortableFilterableTreeTable tableB) {
        TreeTableView<ITreeTableRow> viewA = tableA.getTreeTable();
        // With no selection, the first row is selected; if there is still none, the table is
        // empty.
        if (viewA.getSelectionModel().getSelectedCells().isEmpty()) {
            tableA.getTreeTable().getSelectionModel().selectFirst();
        }
        // A table without rows has nothing to predict for.
        if (viewA.getSelectionModel().getSelectedCells().isEmpty()) {
            return;
        }
        TreeTablePosition<ITreeTableRow, ?> pos =
                viewA.getSelectionModel().getSelectedCells().get(0);
        TreeItem<ITreeTableRow> selectedItem = viewA.getTreeItem(pos.getRow());
        if (selectedItem == null) {
            return;
        }
        int netIndex = -1;
        int netWiresIndex = -1;
        int signalColIndex = -1;
        // Only a mode starting with "Map Library Pins" uses the library column; Manual, the ICD
        // mode and no selection all use the ICD columns.
        boolean useMapLibraryPins =
                mode.getSelectionModel().getSelectedItem() != null
                        && mode.getSelectionModel().getSelectedItem().startsWith("Map Library Pins");
        if (useMapLibraryPins) {
            // Find columns in tableA ("Net") and tableB (library signal column)
            netIndex = getColumnIndexByName(tableA.getTreeTable(), "Net");
            if (currentSignalCol.isBlank()) {
                signalColIndex = getColumnIndexByName(tableB.getTreeTable(), signalColLibrary);
            } else {
                signalColIndex = getColumnIndexByName(tableB.getTreeTable(), currentSignalCol);
            }
        } else {
            // Find columns in tableA ("Net") and tableB ("Nets/Wires", signalCol) for ICD mode
            netIndex = getColumnIndexByName(tableA.getTreeTable(), "Net");
            netWiresIndex = getColumnIndexByName(tableB.getTreeTable(), "Nets/Wires");
            if (currentSignalCol.isBlank()) {
                signalColIndex = getColumnIndexByName(tableB.getTreeTable(), signalColICD);
            } else {
                signalColIndex = getColumnIndexByName(tableB.getTreeTable(), currentSignalCol);
            }
        }
        // The needed columns are missing, so the problem is logged and the companion table is left
        // in its current order.
        if (useMapLibraryPins && (netIndex == -1 || signalColIndex == -1)) {
            // In library mode, we need "Net" (tableA) and the library column (tableB)
            if (currentSignalCol.isBlank()) {
                System.err.println("ElectricalDetailsPanel: Could not find one or both columns: Net / "
                        + signalColLibrary);
            } else {
                System.err.println("ElectricalDetailsPanel: Could not find one or both columns: Net / "
                        + currentSignalCol);
            }
            return;
        } else if (!useMapLibraryPins && (netIndex == -1 || netWiresIndex == -1 || signalColIndex == -1)) {
            if (currentSignalCol.isBlank()) {
                System.err.println(
                        "ElectricalDetailsPanel: Could not find one or more columns: Net / Nets/Wires / "
                                + signalColICD);
            } else {
                System.err.println(
                        "ElectricalDetailsPanel: Could not find one or more columns: Net / Nets/Wires / "
                                + currentSignalCol);
            }
            return;
        }
        // Get the Net name from tableA
        String targetName =
                tableA.getModel()
                        .getValueAt(netIndex, selectedItem.getValue())
                        .toString();
        LevenshteinDistance ld = LevenshteinDistance.getDefaultInstance();
        // Get all items in tableB
        TreeItem<ITreeTableRow> originalRoot = tableB.getRoot();
        // Iterates over a copy of the root's children, taken before any items are moved under the
        // new root.
        List<TreeItem<ITreeTableRow>> items = new ArrayList<>(originalRoot.getChildren());
        // Precompute data for sorting
        List<SortableRow> sortableRows = new ArrayList<>();
        for (TreeItem<ITreeTableRow> item : items) {
            String signalValue =
                    tableB.getModel()
                            .getValueAt(signalColIndex, item.getValue())
                            .toString();
            boolean isIdentical = false;
            // Identical logic: for ICD mode, check if targetName is in Nets/Wires in the same row
            // For library mode, always false (no nets_wires column)
            if (!useMapLibraryPins) {
                String netsWiresValue =
                        tableB.getModel()
                                .getValueAt(netWiresIndex, item.getValue())
                                .toString();
                // Nets/Wires is read as an optional bracketed comma list. For example, "[N1, N2]"
                // loses its brackets and splits into "N1" and " N2"; after trimming, a target "N2"
                // marks the row identical.
                if (netsWiresValue != null) {
                    String trimmed = netsWiresValue.trim();
                    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                        trimmed = trimmed.substring(1, trimmed.length() - 1);
                    }
                    String[] parts = trimmed.split(",");
                    for (String part : parts) {
                        if (part.trim().equals(targetName)) {
                            isIdentical = true;
                            break;
                        }
                    }
                }
            }
            // Score from 0 to 100, and 0 if either string is blank. For example, "VCC_3V3" against
            // "VCC3V3" has distance 1 and maximum length 7, so (1 - 1/7) * 100 = 85.7, which
            // truncates to 85.
            int fuzzyScore = 0;
            if (signalValue != null && targetName != null
                    && !signalValue.isBlank() && !targetName.isBlank()) {
                int rawDistance = ld.apply(signalValue, targetName);
                int maxLen = Math.max(signalValue.length(), targetName.length());
                if (maxLen > 0) {
                    fuzzyScore = (int) ((1.0 - (double) rawDistance / maxLen) * 100.0);
                }
            }
            // Only companion rows whose validation is DELETE count as unmapped; every other row
            // type or state ranks as mapped.
            boolean isUnmapped =
                    item.getValue() instanceof AssociatedDataTableRow
                            && ((AssociatedDataTableRow) item.getValue()).getValidation() == Constants.DELETE;
            sortableRows.add(new SortableRow(item, isIdentical, isUnmapped, fuzzyScore));
        }
        // Sort: Category 1 (Unmapped, Identical) > Category 2 (Unmapped, Non-identical) > Category 3
        // (Mapped+, Identical) > Category 4 (Mapped+, Non-identical)
        // Within each category, sort by fuzzy score desc
        sortableRows.sort((a, b) -> {
            int priorityA;
            if (a.isUnmapped) {
                priorityA = a.isIdentical ? 1 : 2;
            } else {
                priorityA = a.isIdentical ? 3 : 4;
            }
            int priorityB;
            if (b.isUnmapped) {
                priorityB = b.isIdentical ? 1 : 2;
            } else {
                priorityB = b.isIdentical ? 3 : 4;
            }
            int cmpCategory = Integer.compare(priorityA, priorityB);
            if (cmpCategory != 0) {
                return cmpCategory;
            }
            return Integer.compare(b.fuzzyScore, a.fuzzyScore); // descending
        });
        // Create a new root holding the sorted items and set it
        TreeItem<ITreeTableRow> newRoot = new TreeItem<>(new ITreeTableRow());
        for (SortableRow srow : sortableRows) {
            newRoot.getChildren().add(srow.item);
        }
        tableB.getTreeTable().setRoot(newRoot);
        tableB.getTreeTable().getSelectionModel().selectFirst();
        tableB.getTreeTable().scrollTo(0);
    }

    /**
     * For each device row, the first of its nets found among an ICD pin's signals, with that pin
     * and net pair not yet used, renames the row to that ICD pin. ICD pins are tried in ICD order.
     * For example, with P1 {VCC} and P2 {VCC, EN}: the first VCC row gets P1, the second gets P2,
     * and a GND-only row gets a warning. Nothing happens without a current ICD.
     */
    private void autoAssociateICDPinsByNets(PinMappingTableModel tableModel, boolean fuzzy) {
        if (currentIcd != null) {
            // Build mapping of ICD pin name -> set of associated signals
            Map<String, Set<String>> icdPinToSignals = new LinkedHashMap<>();
            for (ICDPin pin : currentIcd.getPins()) {
                icdPinToSignals.put(pin.getPinName(), new HashSet<>(pin.getAssociatedSignals()));
            }
            // Track which ICD pins/nets have been mapped to avoid duplicates
            Set<String> mappedICDPinSignals = new HashSet<>();
            for (PinMappingTableRow row : tableModel.getRows()) {
                Set<String> deviceNets =
                        new HashSet<>(Arrays.asList(row.netName.split(",\\s*")));
                boolean mappedThisRow = false;
                for (String deviceNet : deviceNets) {
                    boolean found = false;
                    for (Map.Entry<String, Set<String>> icdEntry : icdPinToSignals.entrySet()) {
                        String icdPinName = icdEntry.getKey();
                        Set<String> icdSignals = icdEntry.getValue();
                        // Only map if this ICD pin/net combo is not already used
                        if (icdSignals.contains(deviceNet)
                                && !mappedICDPinSignals.contains(icdPinName + "::" + deviceNet)) {
                            row.pinName = icdPinName;
                            mappedICDPinSignals.add(icdPinName + "::" + deviceNet);
                            mappedThisRow = true;
                            found = true;
                            // Set validation state based on the signals of this ICD pin
                            if (icdSignals.size() > 1) {
                                // Multiple signals: count how many are already mapped
                                int mappedCount = 0;
                                for (String signal : icdSignals) {
                                    if (mappedICDPinSignals.contains(icdPinName + "::" + signal)) {
                                        mappedCount++;
                                    }
                                }
                                if (mappedCount == icdSignals.size()) {
                                    row.validated = Constants.COMPLETE_MULTIPLE;
                                } else {
                                    row.validated = Constants.COMPLETE_MULTIPLE;
                                }
                            } else {
                                row.validated = Constants.COMPLETE;       // Single signal fully mapped
                            }
                            // Clear any previous message
                            row.setValidationMessage("");
                            break;
                        }
                    }
                    if (found) break;
                }
                // No direct net match: flag the row as a partial/fuzzy match
                if (!mappedThisRow && fuzzy) {
                    row.setValidationMessage("Partial/fuzzy match, no direct nets");
                    row.validated = Constants.WARNING;
                }
            }
            if (mappingPanel != null) {
                mappingPanel.updateValidation();
            }
        }
    }

    /**
     * Sets a cell factory whose double click, in any mode, opens a JavaFX text dialog on the FX
     * thread. An accepted value, including an empty one, becomes the pin name with no change to
     * validation and no event sent; cancelling leaves the row unchanged.
     */
    private void enablePinNameEditing(TreeTableView<ITreeTableRow> treeTable) {
        int colIndex = getColumnIndexByName(treeTable, "Electrical Pin Name");
        if (colIndex >= 0 && colIndex < treeTable.getColumns().size()) {
            TreeTableColumn<ITreeTableRow, String> col =
                    (TreeTableColumn<ITreeTableRow, String>) treeTable.getColumns().get(colIndex);
            col.setCellFactory(c -> {
                TreeTableCell<ITreeTableRow, String> cell =
                        new TreeTableCell<ITreeTableRow, String>() {
                            @Override
                            protected void updateItem(String value, boolean empty) {
                                super.updateItem(value, empty);
                                setText(empty ? null : value);
                            }
                        };
                cell.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2 && !cell.isEmpty()) {
                        ITreeTableRow row = cell.getTreeTableRow().getItem();
                        TextInputDialog dialog = new TextInputDialog(cell.getItem());
                        dialog.setTitle("Edit Electrical Pin Name");
                        dialog.setHeaderText("Enter new Electrical Pin Name:");
                        dialog.setContentText("Name:");
                        dialog.showAndWait().ifPresent(newValue -> {
                            if (row instanceof PinMappingTableRow) {
                                ((PinMappingTableRow) row).pinName = newValue;
                                cell.getTreeTableView().refresh();
                            }
                        });
                    }
                });
                return cell;
            });
        }
    }

    /**
     * Detaches the list listener and all width listeners, restores the saved column order, sets
     * width bounds and saved widths, attaches one width listener per column, saves the resulting
     * widths and order, and then reattaches the list listener. For example, a saved order "2,0,1"
     * over columns with original indices 0, 1 and 2 moves column 2 to the front.
     */
    private void configureAndAttachColumnListeners() {
        TreeTableView<ITreeTableRow> treeTableView = table.getTreeTable();
        if (columnListChangeListenerInstance != null) {
            treeTableView.getColumns().removeListener(columnListChangeListenerInstance);
        }
        for (Map.Entry<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>>
                entry : columnWidthListeners.entrySet()) {
            entry.getKey().widthProperty().removeListener(entry.getValue());
        }
        columnWidthListeners.clear();
        List<Integer> desiredOrderIndices = loadColumnOrderPreferences();
        List<TreeTableColumn<ITreeTableRow, ?>> currentVisualColumns =
                new ArrayList<>(treeTableView.getColumns());
        Map<Integer, TreeTableColumn<ITreeTableRow, ?>> currentOriginalIndexToColumnMap =
                new HashMap<>();
        for (TreeTableColumn<ITreeTableRow, ?> column : currentVisualColumns) {
            getOriginalColumnIndexFromId(column)
                    .ifPresent(
                            originalIndex -> currentOriginalIndexToColumnMap.put(originalIndex, column));
        }
        List<TreeTableColumn<ITreeTableRow, ?>> newOrderedColumns = new ArrayList<>();
        // An empty list means the saved order was missing or did not cover the current columns
        // exactly, so the current order is kept.
        if (!desiredOrderIndices.isEmpty()) {
            for (Integer index : desiredOrderIndices) {
                TreeTableColumn<ITreeTableRow, ?> column =
                        currentOriginalIndexToColumnMap.get(index);
                if (column != null) {
                    newOrderedColumns.add(column);
                } else {
                    System.err.println(
                            "ElectricalDetailsPanel: ERROR: configureAndAttachColumnListeners - Column with original index "
                                    + index
                                    + " from desired order not found in current columns. This indicates an issue in order validation.");
                }
            }
        } else {
            newOrderedColumns.addAll(currentVisualColumns);
        }
        // setAll runs only when the order really changes, and the flag makes the list listener
        // ignore it even if still attached.
        if (!newOrderedColumns.isEmpty() && !currentVisualColumns.equals(newOrderedColumns)) {
            isProgrammaticColumnChange = true;
            try {
                treeTableView.getColumns().setAll(newOrderedColumns);
            } finally {
                isProgrammaticColumnChange = false;
            }
        }
        Map<Integer, Double> savedWidths = loadColumnWidthsPreferences();
        for (TreeTableColumn<ITreeTableRow, ?> column : treeTableView.getColumns()) {
            // Every column is bounded to 15 to 400; a saved width of 500 is shown as 400, and that
            // clamped width is what gets saved next.
            column.setMinWidth(15.0);
            column.setMaxWidth(400.0);
            Optional<Integer> originalColumnIndexOpt = getOriginalColumnIndexFromId(column);
            if (originalColumnIndexOpt.isPresent()) {
                Integer originalColumnIndex = originalColumnIndexOpt.get();
                if (savedWidths.containsKey(originalColumnIndex)) {
                    column.setPrefWidth(savedWidths.get(originalColumnIndex));
                }
                ChangeListener<Number> listener =
                        (obs, oldVal, newVal) -> triggerSaveColumnWidths();
                column.widthProperty().addListener(listener);
                columnWidthListeners.put(column, listener);
            } else {
                System.err.println(
                        "ElectricalDetailsPanel: ERROR: configureAndAttachColumnListeners - Could not get original index for column '"
                                + column.getText()
                                + "'. Cannot apply width or attach listener.");
            }
        }
        // Saves right away, so the stored widths and order match what is on screen, including
        // columns not stored before.
        triggerSaveColumnWidths();
        updateColumnOrder();
        if (columnListChangeListenerInstance != null) {
            treeTableView.getColumns().addListener(columnListChangeListenerInstance);
        }
    }

    /**
     * The first call schedules one save and later calls do nothing until it runs. So a column drag
     * that fires many width changes writes preferences once per scheduled run, and the flag is
     * cleared after the save.
     */
    private void triggerSaveColumnWidths() {
        if (!saveWidthsPending) {
            saveWidthsPending = true;
            Platform.runLater(() -> {
                saveColumnWidths();
                saveWidthsPending = false;
            });
        }
    }

    /**
     * Collects original indices in current visual order and skips columns whose ID cannot be
     * parsed. An empty result is not saved, so the stored order is not erased.
     */
    private void updateColumnOrder() {
        List<Integer> newOrder = new ArrayList<>();
        for (TreeTableColumn<ITreeTableRow, ?> column :
                table.getTreeTable().getColumns()) {
            getOriginalColumnIndexFromId(column).ifPresent(newOrder::add);
        }
        if (!newOrder.isEmpty()) {
            saveColumnOrderPreferences(newOrder);
        } else {
            System.err.println(
                    "ElectricalDetailsPanel: ERROR: updateColumnOrder - New order list is empty. Not saving.");
        }
    }

    /**
     * Joins the indices with commas, so [2, 0, 1] becomes "2,0,1". flush pushes the change to the
     * backing store; any failure is only logged.
     */
    private void saveColumnOrderPreferences(List<Integer> columnOrder) {
        try {
            Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
            StringBuilder orderStr = new StringBuilder();
            for (int i = 0; i < columnOrder.size(); i++) {
                orderStr.append(columnOrder.get(i));
                if (i < columnOrder.size() - 1) {
                    orderStr.append(",");
                }
            }
            prefs.put(COLUMN_ORDER_KEY, orderStr.toString());
            prefs.flush();
        } catch (Exception e) {
            System.err.println(
                    "ElectricalDetailsPanel: ERROR saving column order preferences: " + e.getMessage());
        }
    }

    /**
     * Parses the stored list, skipping bad values, then fits it to the current columns. It needs
     * table to exist, since it reads the current columns. Unknown indices are dropped, and columns
     * not mentioned are appended in the set's iteration order. For example, "3,1" over columns {0,
     * 1, 2} gives 1 followed by 0 and 2.
     */
    private List<Integer> loadColumnOrderPreferences() {
        List<Integer> loadedOrder = new ArrayList<>();
        try {
            Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
            String orderStr = prefs.get(COLUMN_ORDER_KEY, "");
            if (!orderStr.isEmpty()) {
                String[] orders = orderStr.split(",");
                for (String orderValue : orders) {
                    try {
                        loadedOrder.add(Integer.parseInt(orderValue.trim()));
                    } catch (NumberFormatException e) {
                        System.err.println(
                                "ElectricalDetailsPanel: ERROR: Invalid column order value: '"
                                        + orderValue
                                        + "' - "
                                        + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(
                    "ElectricalDetailsPanel: ERROR loading column order preferences: " + e.getMessage());
        }
        TreeTableView<ITreeTableRow> treeTableView = table.getTreeTable();
        if (treeTableView != null && !treeTableView.getColumns().isEmpty()) {
            Set<Integer> currentAvailableOriginalIndices = new HashSet<>();
            for (TreeTableColumn<ITreeTableRow, ?> column :
                    treeTableView.getColumns()) {
                getOriginalColumnIndexFromId(column).ifPresent(currentAvailableOriginalIndices::add);
            }
            List<Integer> validatedOrder = new ArrayList<>();
            for (Integer index : loadedOrder) {
                if (currentAvailableOriginalIndices.contains(index)) {
                    validatedOrder.add(index);
                }
            }
            Set<Integer> validatedOrderIndices = new HashSet<>(validatedOrder);
            for (Integer availableIndex : currentAvailableOriginalIndices) {
                if (!validatedOrderIndices.contains(availableIndex)) {
                    validatedOrder.add(availableIndex);
                }
            }
            // A result is used only when it names each current column once. Stored duplicates,
            // such as "1,1" over three columns, give four entries and return an empty list.
            if (!validatedOrder.isEmpty() && validatedOrder.size() == currentAvailableOriginalIndices.size()) {
                return validatedOrder;
            } else {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }

    // Helper method to create consistently sized toolbar items
    private VBox createToolbarItemContainer(Node content) {
        VBox container = new VBox(Constants.VBOX_SPACING); // Set spacing to 2.0px
        container.setAlignment(Pos.TOP_CENTER);
        
        // Set fixed height for content controls
        if (content instanceof Control) {
            ((Control) content).setPrefHeight(Constants.BUTTON_HEIGHT);
            ((Control) content).setMinHeight(Constants.BUTTON_HEIGHT);
            ((Control) content).setMaxHeight(Constants.BUTTON_HEIGHT);
        } else if (content instanceof Region) {
            ((Region) content).setPrefHeight(Constants.BUTTON_HEIGHT);
            ((Region) content).setMinHeight(Constants.BUTTON_HEIGHT);
            ((Region) content).setMaxHeight(Constants.BUTTON_HEIGHT);
        }

        Region labelPlaceholder = new Region(); // This is the spacer for the label
        labelPlaceholder.setMinHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
        labelPlaceholder.setPrefHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
        labelPlaceholder.setMaxHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);

        container.getChildren().addAll(content, labelPlaceholder);
        return container;
    }

    /**
     * Writes "index=width" entries in visual order, for example "2=120.0,0=80.5", keyed by
     * original index. It is reached through triggerSaveColumnWidths and needs table to exist.
     */
    private void saveColumnWidths() {
        try {
            Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
            StringBuilder widthsStr = new StringBuilder();
            TreeTableView<ITreeTableRow> treeTable = table.getTreeTable();
            List<String> widthEntries = new ArrayList<>();
            for (TreeTableColumn<ITreeTableRow, ?> column : treeTable.getColumns()) {
                Optional<Integer> originalColumnIndexOpt = getOriginalColumnIndexFromId(column);
                if (originalColumnIndexOpt.isPresent()) {
                    Integer originalColumnIndex = originalColumnIndexOpt.get();
                    widthEntries.add(originalColumnIndex + "=" + column.getWidth());
                } else {
                    System.err.println(
                            "ElectricalDetailsPanel: ERROR: saveColumnWidths - Could not get original index for column '"
                                    + column.getText()
                                    + "'. Not saving its width.");
                }
            }
            prefs.put(COLUMN_WIDTHS_KEY, String.join(",", widthEntries));
            prefs.flush();
        } catch (Exception e) {
            System.err.println(
                    "ElectricalDetailsPanel: ERROR saving column width preferences: " + e.getMessage());
        }
    }

    /**
     * Reverses saveColumnWidths: entries without exactly one "=" or with non-numeric parts are
     * logged and skipped, and the rest map original index to width.
     */
    private Map<Integer, Double> loadColumnWidthsPreferences() {
        Map<Integer, Double> widths = new HashMap<>();
        try {
            Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
            String widthStr = prefs.get(COLUMN_WIDTHS_KEY, "");
            if (!widthStr.isEmpty()) {
                String[] widthEntries = widthStr.split(",");
                for (String entry : widthEntries) {
                    String[] parts = entry.split("=");
                    if (parts.length == 2) {
                        try {
                            int originalColumnIndex = Integer.parseInt(parts[0].trim());
                            double width = Double.parseDouble(parts[1].trim());
                            widths.put(originalColumnIndex, width);
                        } catch (NumberFormatException e) {
                            System.err.println(
                                    "ElectricalDetailsPanel: ERROR: Invalid column width entry: '"
                                            + entry
                                            + "' - "
                                            + e.getMessage());
                        }
                    } else {
                        System.err.println(
                                "ElectricalDetailsPanel: ERROR: Malformed width entry: '" + entry + "'");
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(
                    "ElectricalDetailsPanel: ERROR loading column width preferences: " + e.getMessage());
        }
        return widths;
    }

    public PinMappingTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Sorts each level of the tree, unmapped rows first and then by natural pin name, and recurses
     * into children. Each item value is cast to PinMappingTableRow, so the tree must hold only
     * that row type.
     */
    public void sortTree(TreeItem<ITreeTableRow> parent) {
        if (parent == null || parent.getChildren().isEmpty()) return;
        FXCollections.sort(parent.getChildren(), (a, b) -> {
            PinMappingTableRow rowA = (PinMappingTableRow) a.getValue();
            PinMappingTableRow rowB = (PinMappingTableRow) b.getValue();
            // Sort by unmapped status first (unmapped items come first)
            int mappedA = rowA.isUnmapped() ? 0 : 1;  // unmapped = 0, mapped = 1
            int mappedB = rowB.isUnmapped() ? 0 : 1;
            int cmp = Integer.compare(mappedA, mappedB);
            if (cmp != 0) {
                return cmp;  // unmapped items (0) come before mapped items (1)
            }
            // Then sort by pin name naturally
            return comparePinNamesNaturally(rowA.pinName, rowB.pinName);
        });
        for (TreeItem<ITreeTableRow> child : parent.getChildren()) {
            sortTree(child);
        }
    }

    // Natural sort comparison for pin names (e.g., A1, A10, A2)
    private static int comparePinNamesNaturally(String s1, String s2) {
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        int i1 = 0, i2 = 0;
        int len1 = s1.length(), len2 = s2.length();
        while (i1 < len1 && i2 < len2) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            // Check if both are digits - compare as numbers
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                // Extract numbers
                StringBuilder num1 = new StringBuilder();
                while (i1 < len1 && Character.isDigit(s1.charAt(i1))) {
                    num1.append(s1.charAt(i1++));
                }
                StringBuilder num2 = new StringBuilder();
                while (i2 < len2 && Character.isDigit(s2.charAt(i2))) {
                    num2.append(s2.charAt(i2++));
                }
                int n1 = Integer.parseInt(num1.toString());
                int n2 = Integer.parseInt(num2.toString());
                int numCmp = Integer.compare(n1, n2);
                if (numCmp != 0) return numCmp;
            } else {
                // If only one is a digit, digits come after letters
                if (Character.isDigit(c1) || Character.isDigit(c2)) {
                    return Character.isDigit(c1) ? 1 : -1;
                }
                // Both are letters or special chars - compare as chars
                int charCmp = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (charCmp != 0) return charCmp;
                i1++;
                i2++;
            }
        }
        // If we reach here, one string is a prefix of the other
        return Integer.compare(len1, len2);
    }

    /**
     * Reloads with the stored values; since the device name is unchanged, the selected mode is
     * kept.
     */
    public void refreshTable() {
        updateData(currentDevice, currentIcd, currentSignalCol, capitalFrame);
    }

    /**
     * Passing null turns off every external notification from Enter, AutoMap and manual edits.
     */
    public void setExternalActionListener(ExternalActionListener listener) {
        externalListener = listener;
    }

    /**
     * These groups and the two separators start hidden and unmanaged; see addFxComponents.
     */
    public VBox getActionGroup() {
        return actionGroup;
    }

    public VBox getSaveGroup() {
        return saveGroup;
    }

    public VBox getViewCompareBox() {
        return viewCompareGroup;
    }

    public Button getNewRevButton() {
        return newRevButton;
    }

    public Button getSaveConstructiveButton() {
        return saveConstructiveButton;
    }

    public Button getSaveDestructiveButton() {
        return saveDestructiveButton;
    }

    public Button getViewButton() {
        return viewButton;
    }

    public Button getCompareButton() {
        return compareButton;
    }

    public Button getDeleteButton() {
        return deleteMappingsButton;
    }

    public Separator getSeparator1() {
        return separator1;
    }

    public Separator getSeparator2() {
        return separator2;
    }

    /**
     * Returns the live set, which every load clears and refills. The merged representative rows in
     * it carry the joined net names.
     */
    public Set<PinMappingTableRow> getFullRowSet() {
        return fullRowSet;
    }

    /**
     * Holds the sort keys computed once per row, so the comparator does not recompute Levenshtein
     * distances on each comparison.
     */
    private static class SortableRow {
        TreeItem<ITreeTableRow> item;
        boolean isIdentical;
        boolean isUnmapped;
        int fuzzyScore;

        SortableRow(TreeItem<ITreeTableRow> item, boolean isIdentical, boolean isUnmapped, int fuzzyScore) {
            this.item = item;
            this.isIdentical = isIdentical;
            this.isUnmapped = isUnmapped;
            this.fuzzyScore = fuzzyScore;
        }
    }
}
