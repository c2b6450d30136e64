/*
 * Shows the pins of an ICD or the cavities of a library device in a JavaFX tree table inside a
 * Swing panel, lets the user link each one to the row selected in a separate pin-mapping table,
 * and marks the linked cavities on an SVG connector view. Data goes from updateData through
 * updateForICD or updateForLibraryDevice into a new row set; updateTable then swaps in a newly
 * built table, and updateValidation works out each row's status from the pin-mapping rows. Most of
 * the work is queued with Platform.runLater, and the FX queue runs tasks in the order they were
 * queued, so a later task sees the tables that an earlier task built. The column order and widths
 * of the associated table are kept in user Preferences and applied again each time the table is
 * rebuilt. setPinMappingTable must be called before link and unlink can be enabled; until then
 * mapping and validation return early.
 */
package quavilia.pinmapping.tab.ui.panels;

import base.icons.IconStore;
import base.svg.SVGPanel;
import base.tables.fx.AdvancedFilterableTreeTable;
import base.tables.fx.ITreeTableRow;
import base.tables.fx.SortableFilterableTreeTable;

import com.mentor.chs.api.XRelatedEntityType;
import com.mentor.chs.plugin.IXApplicationContext;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import quavilia.icons.IconStore2;
import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.ExternalActionListener;
import quavilia.pinmapping.tab.model.Cavity;
import quavilia.pinmapping.tab.model.ConnectorDetail;
import quavilia.pinmapping.tab.model.Datum;
import quavilia.pinmapping.tab.model.Footprint;
import quavilia.pinmapping.tab.model.ICD;
import quavilia.pinmapping.tab.model.ICDPin;
import quavilia.pinmapping.tab.model.LibraryDevice;
import quavilia.pinmapping.tab.model.LibrarySymbol;
import quavilia.pinmapping.tab.model.PinMapping;
import quavilia.pinmapping.tab.ui.tableModel.AssociatedDataTableModel;
import quavilia.pinmapping.tab.ui.tableModel.AssociatedDataTableRow;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableRow;

/**
 * A Swing title label sits above the JFXPanel; everything inside the JFXPanel is built and changed
 * on the FX application thread.
 */
public class MappingDetailsPanel extends JPanel {
	

	/**
	 * This field is reassigned on every table rebuild, so a reference obtained earlier from
	 * getTableModel stops following the table that is shown.
	 */
	public AssociatedDataTableModel associatedDataTableModel = new AssociatedDataTableModel();
	/**
	 * Rebuilt with every model swap; it stays null until the FX block queued by initComponents has
	 * run.
	 */
	public SortableFilterableTreeTable associatedDataTable;

	/**
	 * Bridge that holds the JavaFX scene. It is added to this Swing panel at once, while its scene
	 * is set later on the FX thread.
	 */
	final JFXPanel panel = new JFXPanel();

	private final Button map = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("link-large", Constants.TOOLBAR_ICON_SIZE)));
	private final Button unMap = new Button("", new ImageView(IconStore2.getInstance().findScaledFXIcon("unlink-x", Constants.TOOLBAR_ICON_SIZE)));
	/**
	 * Enabled only while a connector SVG is known; no action is attached to it here.
	 */
	public final Button showFootprintButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("view_footprint", Constants.TOOLBAR_ICON_SIZE)));
	private final ToggleButton toggleMappedPinsButton = new ToggleButton("", new ImageView(IconStore2.getInstance().findScaledFXIcon("link-filter", Constants.TOOLBAR_ICON_SIZE)));
	private final Button openButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("open_web", Constants.TOOLBAR_ICON_SIZE)));
	private final Button saveConstructiveButton = new Button("", new ImageView(IconStore2.getInstance().findScaledFXIcon("save_folder_constructive", Constants.TOOLBAR_ICON_SIZE)));
	private final Button saveDestructiveButton = new Button("", new ImageView(IconStore2.getInstance().findScaledFXIcon("save_folder_destructive", Constants.TOOLBAR_ICON_SIZE)));
	private final Button newRevButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("revise_icd", Constants.TOOLBAR_ICON_SIZE)));
	private final Button viewButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("view_device", Constants.TOOLBAR_ICON_SIZE)));
	private final Button compareButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("compare_icd", Constants.TOOLBAR_ICON_SIZE)));
	private final Button deleteMappingsButton = new Button("", new ImageView(IconStore.getInstance().findScaledFXIcon("delete_all_pin_map", Constants.TOOLBAR_ICON_SIZE)));
	/**
	 * Public so that its owner can attach the save handler; only its graphic, size and tooltip are
	 * set here.
	 */
	public final Button ok = new Button();
	/**
	 * Static, so every instance shares it. Each constructor resets it to false, and mapRows() with
	 * no arguments sets it to true, so it reports whether the most recently built panel linked a
	 * pin through that path.
	 */
	private static boolean mappingOccured = false;

	/**
	 * Keyed by footprint connector name and holding the first SVG found among that connector's
	 * library symbols. An empty map disables the footprint button and turns off all SVG
	 * highlighting.
	 */
	public final Map<String, String> connectorSymbolSVG = new HashMap<>();
	/**
	 * Keyed by footprint connector name with the connector part number as value; it is filled only
	 * for connectors that have an SVG.
	 */
	public final Map<String, String> partNumToName = new HashMap<>();
	/**
	 * Part numbers of every connector detail of the first footprint, joined with a comma and a
	 * space; reset on each data update.
	 */
	private String connectorPartNumber = "";
	private String connectorName = "";

	/**
	 * Assigned from outside; every use in this panel checks it for null first.
	 */
	public SVGPanel svgPanel;
	private LibraryDevice libraryDevice;
	private ICD icd;
	private IXApplicationContext appContext;
	private SortableFilterableTreeTable pinMappingTable = null;
	/**
	 * Preference node under the user root that holds both the column order and the column width
	 * entries, shared by every instance.
	 */
	private static final String PREF_ROOT = "com.siemens.pinmapping";
	private static final String ASSOCIATED_COLUMN_ORDER_KEY = "associatedDataColumnOrder";
	private static final String ASSOCIATED_COLUMN_WIDTHS_KEY = "associatedDataColumnWidths";
	public static final String ICD_PROPERTY_NAME = "ASSOCIATED ICD(S)";
	public static final String ICD_SEPARATOR = ":";
	/**
	 * Every row built by the last data update, kept so the full table can be restored after the
	 * mapped-pins filter has hidden some rows.
	 */
	private Set<AssociatedDataTableRow> fullRowSet = new HashSet<>();
	private JLabel title = new JLabel();
	private ExternalActionListener externalListener;
	private PinMappingPanel parentPinMappingPanel;
	/**
	 * One width listener per column, kept so the listeners can be detached from columns that are
	 * about to be replaced or reconfigured.
	 */
	private final Map<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>> columnWidthListeners =
			new HashMap<>();
	/**
	 * True while a width save is queued, so a drag that fires many width changes before the next
	 * pulse writes the Preferences only once.
	 */
	private boolean saveWidthsPending = false;
	/**
	 * True from the moment a column rebuild is scheduled until it finishes, so column-list changes
	 * made by the rebuild itself do not schedule another rebuild.
	 */
	private boolean rebuildingColumns = false;
	private String associatedIcd;

	/**
	 * Resets the static mapping flag, then queues the FX scene build before the first data load.
	 * updateData therefore finds associatedDataTable already created when its task runs.
	 */
	public MappingDetailsPanel(ICD icd, LibraryDevice libraryDevice, String associatedIcd,
			PinMappingPanel parentPinMappingPanel) {
		super(new BorderLayout());
		this.icd = icd;
		this.libraryDevice = libraryDevice;
		this.associatedIcd = associatedIcd;
		this.parentPinMappingPanel = parentPinMappingPanel;
		mappingOccured = false;
		initComponents();
		updateData(icd, libraryDevice, associatedIcd);
	}

	/**
	 * The fields are set at once on the calling thread, but the rebuild is queued on the FX
	 * thread. An ICD is used in preference to a library device when both are given, and when both
	 * are null the table is cleared.
	 */
	public void updateData(ICD newIcd, LibraryDevice newLibraryDevice, String newAssociatedIcd) {
		this.icd = newIcd;
		this.libraryDevice = newLibraryDevice;
		this.associatedIcd = newAssociatedIcd;

		String icdDev = (icd != null) ? icd.getName() : null;
		String libraryDev = (libraryDevice != null) ? libraryDevice.getName() : null;

		Platform.runLater(() -> {
			// Connector data is cleared before the rebuild, so a device without footprints does
			// not keep the previous device's SVG and part numbers.
			connectorSymbolSVG.clear();
			partNumToName.clear();
			connectorPartNumber = "";
			connectorName = "";
			if (icd != null) {
				updateForICD();
			} else if (libraryDevice != null) {
				updateForLibraryDevice();
			} else {
				clearDataFx();
			}
			updateButtons();
		});
	}

	/**
	 * The Swing half and the FX half run on their own threads, with no order between them.
	 */
	public void clearData() {
		SwingUtilities.invokeLater(() -> {
			title.setText("");
			// Puts the title back at index 0 and the JFXPanel at index 1 if the layout was
			// replaced.
			if (getComponentCount() == 0 || !(getComponent(0) instanceof JLabel)
					|| !(getComponent(1) instanceof JFXPanel)) {
				removeAll();
				add(title, BorderLayout.NORTH);
				add(panel, BorderLayout.CENTER);
			}
			revalidate();
			repaint();
		});
		Platform.runLater(() -> clearDataFx());
	}

	/**
	 * Must run on the FX thread. It nulls icd and libraryDevice, so the panel holds no source
	 * until updateData is called again.
	 */
	private void clearDataFx() {
		icd = null;
		libraryDevice = null;
		fullRowSet.clear();
		connectorSymbolSVG.clear();
		partNumToName.clear();
		connectorPartNumber = "";
		connectorName = "";

		AssociatedDataTableModel emptyModel = new AssociatedDataTableModel();
		// The empty model goes through the same rebuild path as real data, one FX pulse later.
		recreateTableWithModel(emptyModel);
		showFootprintButton.setDisable(true);
		toggleMappedPinsButton.setSelected(false);
		updateButtons();
	}

	/**
	 * Stacks the buttons in a centred row above either a small caption or an empty region of the
	 * same fixed height, so groups with and without captions line up in the toolbar.
	 */
	private VBox createButtonGroup(String labelText, ButtonBase... buttons) {
		HBox buttonRow = new HBox(5.0);
		buttonRow.getChildren().addAll(buttons);
		buttonRow.setAlignment(Pos.CENTER);

		VBox groupContainer = new VBox(Constants.VBOX_SPACING);
		groupContainer.setAlignment(Pos.TOP_CENTER);

		if (labelText != null && !labelText.isEmpty()) {
			Label groupLabel = new Label(labelText);
			groupLabel.setMaxWidth(Double.MAX_VALUE);
			groupLabel.setAlignment(Pos.CENTER);
			groupLabel.setMinHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			groupLabel.setPrefHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			groupLabel.setMaxHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			groupLabel.setStyle("-fx-font-size: 10px;");
			groupContainer.getChildren().addAll(buttonRow, groupLabel);
		} else {
			Region labelPlaceholder = new Region();
			labelPlaceholder.setMinHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			labelPlaceholder.setPrefHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			labelPlaceholder.setMaxHeight(Constants.LABEL_HEIGHT_FOR_GROUP_TEXT);
			groupContainer.getChildren().addAll(buttonRow, labelPlaceholder);
		}

		return groupContainer;
	}

	/**
	 * The FX part is queued while the Swing title and JFXPanel are added at once, so the panel
	 * shows empty until the queued scene is set.
	 */
	private void initComponents() {
		Platform.runLater(() -> {
			map.setDisable(false);
			map.setTooltip(new Tooltip("Link selected electrical pin"));
			unMap.setTooltip(new Tooltip("Unlink selected electrical pin"));
			toggleMappedPinsButton.setTooltip(new Tooltip("Show/Hide linked pins"));
			showFootprintButton.setTooltip(new Tooltip("Show Footprint Connector"));
			unMap.setDisable(true);
			showFootprintButton.setDisable(true);
			compareButton.setDisable(false);
			saveDestructiveButton.setDisable(false);
			saveConstructiveButton.setDisable(false);
			newRevButton.setDisable(false);

			// A missing or failed save icon is reported and replaced, so the OK button still shows
			// a graphic.
			Image saveImage = IconStore.getInstance().findScaledFXIcon("save", Constants.TOOLBAR_ICON_SIZE);
			if (saveImage == null || saveImage.isError()) {
				System.err.println(
						"ERROR: saveImage is null or has an error. Button will likely be blank or missing icon.");
				saveImage = new Image("https://via.placeholder.com/24/FF0000/FFFFFF?text=X");
			}

			ImageView saveIconView = new ImageView(saveImage);
			saveIconView.setFitWidth(Constants.TOOLBAR_ICON_SIZE);
			saveIconView.setFitHeight(Constants.TOOLBAR_ICON_SIZE);

			Text buttonText = new Text("Save Pin\nMapping");

			HBox graphicContainer = new HBox();
			graphicContainer.getChildren().addAll(saveIconView, buttonText);
			graphicContainer.setAlignment(Pos.CENTER);
			graphicContainer.setSpacing(2.0);

			ok.setGraphic(graphicContainer);
			ok.setMinWidth(100.0);
			ok.setTooltip(new Tooltip("Save Pin Mapping details"));
			openButton.setTooltip(new Tooltip("Open the selected ICD In Capital Devices"));
			saveConstructiveButton.setTooltip(new Tooltip("Create an ICD or Update an Existing ICD"));
			saveDestructiveButton.setTooltip(new Tooltip("Overwrite an Existing ICD"));
			newRevButton.setTooltip(new Tooltip(
					"Create a new revision of the assigned ICD using the component to drive the content and then open the new ICD revision in the browser"));
			viewButton.setTooltip(new Tooltip("Preview the physical device"));
			compareButton.setTooltip(new Tooltip("Compare ICD with selected Component"));
			deleteMappingsButton
					.setTooltip(new Tooltip("Delete All Component Pin Name to Device Pin Name Mappings"));

			// Every toolbar button gets the same preferred and minimum height so that the groups
			// line up.
			double standardHeight = Constants.BUTTON_HEIGHT;
			map.setPrefHeight(standardHeight);
			map.setMinHeight(standardHeight);
			unMap.setPrefHeight(standardHeight);
			unMap.setMinHeight(standardHeight);
			toggleMappedPinsButton.setPrefHeight(standardHeight);
			toggleMappedPinsButton.setMinHeight(standardHeight);
			showFootprintButton.setPrefHeight(standardHeight);
			showFootprintButton.setMinHeight(standardHeight);
			ok.setPrefHeight(standardHeight);
			ok.setMinHeight(standardHeight);
			saveConstructiveButton.setPrefHeight(standardHeight);
			saveConstructiveButton.setMinHeight(standardHeight);
			saveDestructiveButton.setPrefHeight(standardHeight);
			saveDestructiveButton.setMinHeight(standardHeight);
			newRevButton.setPrefHeight(standardHeight);

			newRevButton.setMinHeight(standardHeight);
			viewButton.setPrefHeight(standardHeight);
			viewButton.setMinHeight(standardHeight);
			compareButton.setPrefHeight(standardHeight);
			compareButton.setMinHeight(standardHeight);
			deleteMappingsButton.setPrefHeight(standardHeight);
			deleteMappingsButton.setMinHeight(standardHeight);


			// Listeners hear link and unlink actions after the panel's own handling has run.
			EventHandler<ActionEvent> externalProxyHandler = event -> {
				if (this.externalListener != null) {
					this.externalListener.onExternalAction(event);
				}
			};

			map.setOnAction(event -> { mapRows(); externalProxyHandler.handle(event); });
			unMap.setOnAction(event -> { unMap(); externalProxyHandler.handle(event); });
			// The toggle only filters the view and sends no external notification.
			toggleMappedPinsButton.setOnAction(event -> toggleMappedPins());

			// An empty caption gives these groups a placeholder of caption height instead of a
			// label.
			VBox mappingGroup = createButtonGroup("", map, unMap, toggleMappedPinsButton, showFootprintButton);
			VBox actionGroup = createButtonGroup("", deleteMappingsButton);
			VBox saveGroup = createButtonGroup("ICD Save Actions", saveConstructiveButton, saveDestructiveButton,
					newRevButton);
			VBox viewCompareGroup = createButtonGroup("Connectivity View", viewButton, compareButton);
			Region spacer = new Region();
			// The spacer takes up the free width, which pushes the save, view and delete groups to
			// the right end of the toolbar.
			HBox.setHgrow(spacer, Priority.ALWAYS);
			Separator separator1 = new Separator(Orientation.VERTICAL);
			Separator separator2 = new Separator(Orientation.VERTICAL);
			separator1.setPrefHeight(Constants.TARGET_TOOLBAR_TOTAL_HEIGHT);
			separator2.setPrefHeight(Constants.TARGET_TOOLBAR_TOTAL_HEIGHT);
			ToolBar toolBar = new ToolBar();
			toolBar.getItems().addAll(mappingGroup, spacer, saveGroup, separator1, viewCompareGroup, separator2,
					actionGroup);
			VBox mainPanel = new VBox();
			// The saved order goes onto the model before the table is built from it; the same
			// order is applied to the built columns further down.
			initializeColumnState();
			associatedDataTable = new AdvancedFilterableTreeTable(associatedDataTableModel);
			associatedDataTable.setConstraintableWidth(false);
			associatedDataTable.getTreeTable().setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
			associatedDataTable.addMouseClickHandler(this::handleMouseClickOnAssociatedDetailTable);
			associatedDataTable.getTreeTable().setOnKeyReleased(this::handleKeyEvent);

			// Any change to the column list, such as a header being dragged, triggers a rebuild
			// that saves the new order. The flag stops the rebuild's own column changes from
			// looping.
			associatedDataTable.getTreeTable().getColumns().addListener((ListChangeListener<TreeTableColumn<ITreeTableRow, ?>>) change -> {
				if (!rebuildingColumns) {
					rebuildColumnsAfterReorder();
				}
			});

			List<String> savedOrder = loadColumnOrderPreferences();

			// With no stored order, the table's first layout becomes the stored order so that
			// later rebuilds reuse it. Reordering here fires the listener above and schedules one
			// rebuild.
			if (!savedOrder.isEmpty()) {
				reorderColumns(savedOrder);
			} else {
				List<String> defaultOrder = new ArrayList<>();
				for (TreeTableColumn<ITreeTableRow, ?> column : associatedDataTable.getTreeTable().getColumns()) {
					defaultOrder.add(getColumnNameFromColumnId(column));
				}
				if (!defaultOrder.isEmpty()) {
					saveColumnOrderPreferences(defaultOrder);
					associatedDataTableModel.setColumnOrder(defaultOrder);
				}
			}

			configureAndAttachColumnListeners();

			HBox hBoxForTable = new HBox();
			hBoxForTable.getChildren().add(associatedDataTable.getTreeTable());
			HBox.setHgrow(associatedDataTable.getTreeTable(), Priority.ALWAYS);
			mainPanel.getChildren().addAll(toolBar, hBoxForTable);
			VBox.setVgrow(hBoxForTable, Priority.ALWAYS);
			Scene scene = new Scene(mainPanel);
			panel.setScene(scene);
			// The parent is told only once the scene and the table exist.
			if (parentPinMappingPanel != null) {
				parentPinMappingPanel.notifyFxReady(this);
			}
		});
		title.setHorizontalAlignment(SwingConstants.CENTER);
		add(title, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
	}
	
	/**
	 * Finds the row by footprint cavity UID rather than by pin name, ignoring case; nothing
	 * changes when no row matches.
	 */
	public void selectPinForID (String uid) {

		Platform.runLater(() -> {
			TreeItem<ITreeTableRow> item = findTreeItemForCavityId(associatedDataTable.getRoot(), uid);
			if (item != null) {
				associatedDataTable.getTreeTable().getSelectionModel().select(item);
				associatedDataTable.scrollToIndex(associatedDataTable.getTreeTable().getSelectionModel().getSelectedIndex());
			}
		});
	}

	public Button getOKButton() {
		return ok;
	}
	
	public static boolean getMappingOccured() {
		return mappingOccured;
	}

	/**
	 * Depth-first search that tests each child before that child's own children and returns the
	 * first match.
	 */
	private TreeItem<ITreeTableRow> findTreeItemForCavityId(TreeItem<ITreeTableRow> parent, String id) {
		for (TreeItem<ITreeTableRow> child : parent.getChildren()) {
			if (((AssociatedDataTableRow) child.getValue()).getFootprintCavityUID().equalsIgnoreCase(id)) {
				return child;
			}
			TreeItem<ITreeTableRow> item = findTreeItemForCavityId(child, id);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Listeners are added on every call, so calling this twice with the same table runs each
	 * handler twice.
	 */
	public void setPinMappingTable(SortableFilterableTreeTable table) {
		this.pinMappingTable = table;
		if (this.pinMappingTable == null) {
			System.err.println(
					"MappingDetailsPanel: DEBUG: Warning: setPinMappingTable received a null table. Listeners will not be set.");
			return;
		}

		this.pinMappingTable.getTreeTable().getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					updateButtons();
				});

		this.pinMappingTable.addMouseClickHandler((event, treeTableCell) -> {
			TreeTableRow<ITreeTableRow> row = treeTableCell.getTreeTableRow();
			if (row != null && row.getItem() != null) {
				// Only the first associated row whose pin name equals the clicked pin row's,
				// ignoring case, is selected.
				for (ITreeTableRow tableRow : associatedDataTable.getModel().getRows()) {
					if (((PinMappingTableRow) row.getItem()).pinName
							.equalsIgnoreCase(((AssociatedDataTableRow) tableRow).getPinName())) {
						selectAndScrollToRow(associatedDataTable,
								findTreeItemForRow(associatedDataTable.getRoot(), tableRow));
						break;
					}
				}
				// Highlights whichever associated row is selected afterwards, which is the
				// previous selection when no name matched.
				if (associatedDataTable.getTreeTable().getSelectionModel().getSelectedItem() != null) {
					highlightCavityOnSVGForAssociatedDataRow((AssociatedDataTableRow) associatedDataTable
							.getTreeTable().getSelectionModel().getSelectedItem().getValue());
				}
			}
		});
	}

	/**
	 * Builds one row per ICD pin. Each row holds the pin's associated signals as nets, the mated
	 * cavity taken from the footprint of the ICD's library device, and the pin's non-blank
	 * attributes.
	 */
	public void updateForICD() {
		title.setText("ICD Pin Details: " + ((icd != null) ? icd.getName() : ""));
		connectorSymbolSVG.clear();
		connectorPartNumber = "";
		connectorName = "";

		if (icd == null) {
			clearDataFx();
			return;
		}

		// These buttons are only ever enabled here; when there is no associated ICD, the last
		// three keep their earlier state.
		saveConstructiveButton.setDisable(false);
		if (associatedIcd != null) {
			saveDestructiveButton.setDisable(false);
			newRevButton.setDisable(false);
			compareButton.setDisable(false);
		}

		Set<AssociatedDataTableRow> rows = new HashSet<>();
		// Must run before the loop, because it also fills connectorSymbolSVG and the part number
		// and connector name strings.
		Set<ConnectorDetail> footprints = addFootprintDetails(icd.getLibraryDevice());
		for (ICDPin pin : icd.getPins()) {
			AssociatedDataTableRow r = new AssociatedDataTableRow(pin.getPinName());
			for (String associatedSignal : pin.getAssociatedSignals()) {
				r.getNets().add(associatedSignal);
			}
			// A later footprint can overwrite the mated cavity set by an earlier one, so the last
			// matching connector detail wins.
			for (ConnectorDetail fp : footprints) {
				addMatedCavityToRow(fp, pin.getPinName(), r);
			}
			addAttributesToRow(r, pin);
			rows.add(r);
		}
		// The full set is kept so that the mapped-pins filter can be undone later.
		fullRowSet = rows;
		updateTable(rows);
	}

	/**
	 * Follows the same flow as updateForICD, but builds one row per cavity and adds no nets. In
	 * updateValidation such rows can therefore reach COMPLETE_MULTIPLE only through a pin row
	 * whose net name holds several nets.
	 */
	public void updateForLibraryDevice() {
		title.setText("Library Device Pin Details: " + ((libraryDevice != null) ? libraryDevice.getName() : ""));
		// Unlike updateForICD, the buttons are enabled before the null check, so they change even
		// when the table is then cleared.
		saveConstructiveButton.setDisable(false);
		if (associatedIcd != null) {
			saveDestructiveButton.setDisable(false);
			newRevButton.setDisable(false);
			compareButton.setDisable(false);
		}
		connectorSymbolSVG.clear();
		connectorPartNumber = "";
		connectorName = "";

		if (libraryDevice == null) {
			clearDataFx();
			return;
		}

		Set<AssociatedDataTableRow> rows = new HashSet<>();
		Set<ConnectorDetail> footprints = addFootprintDetails(libraryDevice);
		for (Cavity cavity : libraryDevice.getCavities()) {
			AssociatedDataTableRow r = new AssociatedDataTableRow(cavity.getName());
			for (ConnectorDetail fp : footprints) {
				addMatedCavityToRow(fp, cavity.getName(), r);
			}
			addAttributesToRow(r, cavity);
			rows.add(r);
		}
		fullRowSet = rows;
		updateTable(rows);
	}

	// Only the first footprint of the device is used.
	private Set<ConnectorDetail> addFootprintDetails(LibraryDevice libDev) {
		// Returns every connector detail of that footprint while the name strings grow across
		// them. For example, details P1/J1 and P2/J2 give part numbers "P1, P2" and names "J1,
		// J2".
		Set<ConnectorDetail> footprints = new HashSet<>();
		if (libDev != null) {
			connectorPartNumber = "";
			connectorName = "";
			for (Footprint fp : libDev.getFootprints()) {
				for (ConnectorDetail connectorDetail : fp.getConnectorDetails()) {
					if (!connectorPartNumber.isEmpty())
						connectorPartNumber += ", ";
					connectorPartNumber += connectorDetail.getConnectorPartNumber();
					if (!connectorName.isEmpty())
						connectorName += ", ";
					connectorName += connectorDetail.getFootprintConnectorName();
					// Only the first symbol with an SVG is stored for each connector name; a later
					// connector with the same name replaces it.
					for (LibrarySymbol librarySymbol : connectorDetail.getLibrarySymbols()) {
						if (librarySymbol.getSVG() != null) {
							connectorSymbolSVG.put(connectorDetail.getFootprintConnectorName(),
									librarySymbol.getSVG());
							partNumToName.put(connectorDetail.getFootprintConnectorName(),
									connectorDetail.getConnectorPartNumber());
							break;
						}
					}
					footprints.add(connectorDetail);
				}
				break;
			}
		}
		return footprints;
	}

	private void addMatedCavityToRow(ConnectorDetail footprint, String cavity, AssociatedDataTableRow r) {
		if (footprint != null) {
			for (PinMapping footprintPinMapping : footprint.getPinMappings()) {
				// Only the first pin mapping whose name equals the cavity, ignoring case, is used.
				// The break ends the search even when no symbol datum matched.
				if (footprintPinMapping.getName().equalsIgnoreCase(cavity)) {
					// For part number PN, connector J1 and cavity 3, the row gets mated cavity
					// PN:J1:3 and footprint pin J1:3.
					r.setMatedCavity(footprint.getConnectorPartNumber() + ":"
							+ footprintPinMapping.getFootprintConnectorName() + ":"
							+ footprintPinMapping.getCavityName());

					r.setConnPartNum(footprint.getConnectorPartNumber());
					r.setFootprintPin(
							footprintPinMapping.getFootprintConnectorName() + ":" + footprintPinMapping.getCavityName());
					if (!footprint.getConnectorLibrarySymbols().isEmpty()) {
						for (LibrarySymbol librarySymbol : footprint.getConnectorLibrarySymbols()) {
							for (Datum datum : librarySymbol.getDatums()) {
								// The UID comes from the first connector-pin datum, across all
								// connector symbols, whose name matches the mapped cavity. It is
								// the ID that the SVG panel highlights.
								if (datum.getType() == XRelatedEntityType.CONNECTOR_PIN &&
										datum.getName().equalsIgnoreCase(footprintPinMapping.getCavityName())) {

									r.setFootprintCavityUID(datum.getID());
									return;
								}
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Link and unlink are enabled exactly when the pin-mapping table has a selection; with no
	 * table set, both stay disabled.
	 */
	public void updateButtons() {
		boolean isPinMappingTableSelected = pinMappingTable != null
				&& pinMappingTable.getTreeTable().getSelectionModel().getSelectedItem() != null;
		boolean isAssociatedDataTableSelected = associatedDataTable.getTreeTable()
				.getSelectionModel().getSelectedItem() != null;
		unMap.setDisable(!isPinMappingTableSelected);
		map.setDisable(!isPinMappingTableSelected);
	}


	/**
	 * Values that are empty or only whitespace are skipped, so they add no entry to the row.
	 */
	private void addAttributesToRow(AssociatedDataTableRow row, ICDPin pin) {
		for (Map.Entry<String, String> entry : pin.getAttributes().entrySet()) {
			if (!entry.getValue().trim().isEmpty()) {
				row.getAttributes().put(entry.getKey(), entry.getValue());
			}
		}
	}

	private void addAttributesToRow(AssociatedDataTableRow row, Cavity cavity) {
		for (Map.Entry<String, String> entry : cavity.getAttributes().entrySet()) {
			if (!entry.getValue().trim().isEmpty()) {
				row.getAttributes().put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The footprint button follows whether any connector SVG was found. The new table itself is
	 * put in place one FX pulse later by recreateTableWithModel.
	 */
	private void updateTable(Set<AssociatedDataTableRow> rows) {
		showFootprintButton.setDisable(connectorSymbolSVG.isEmpty());
		associatedDataTableModel.updateModel(rows);
		resetAssociatedTableData(associatedDataTableModel);
		updateValidation();
	}

	/**
	 * Every view change, filtered or full, goes through a complete table rebuild rather than an
	 * update of the rows.
	 */
	private void resetAssociatedTableData(AssociatedDataTableModel model) {
		recreateTableWithModel(model);
	}

	public void updateValidation() {
		if (pinMappingTable == null || pinMappingTable.getModel() == null)
			return;

		for (ITreeTableRow r : associatedDataTable.getModel().getRows()) {
			AssociatedDataTableRow row = (AssociatedDataTableRow) r;
			int matched = 0;
			ArrayList<PinMappingTableRow> mappedRows = new ArrayList<>();
			// Counts the pin-mapping rows that carry this row's pin name, ignoring case, and have
			// a positive validated value.
			for (ITreeTableRow p : pinMappingTable.getModel().getRows()) {
				if (((PinMappingTableRow) p).pinName.equalsIgnoreCase(row.getPinName())
						&& ((PinMappingTableRow) p).validated > 0) {
					matched++;
					mappedRows.add((PinMappingTableRow) p);
				}
			}
			// For example, nets {A, B} with two matches give COMPLETE_MULTIPLE, and three matches
			// against two nets give WARNING. One match gives COMPLETE, unless that pin row's net
			// name contains a comma, which gives COMPLETE_MULTIPLE.
			if (matched == 0) {
				row.setValidation(Constants.DELETE);
			} else if (matched > 1 && matched == row.getNets().size()) {
				row.setValidation(Constants.COMPLETE_MULTIPLE);
			} else if (matched == 1) {
				PinMappingTableRow p = mappedRows.get(0);
				String[] nets = p.netName.replace("\\{", "").replace("\\}", "").split(",");
				if (nets.length > 1) {
					row.setValidation(Constants.COMPLETE_MULTIPLE);
				} else {
					row.setValidation(Constants.COMPLETE);
				}
			} else {
				row.setValidation(Constants.WARNING);
			}
		}
		associatedDataTable.getTreeTable().refresh();
		pinMappingTable.getTreeTable().refresh();
		// The cavities of rows that are now COMPLETE or COMPLETE_MULTIPLE are shown as disabled on
		// the SVG.
		Set<String> cavityIds = fetchDisabledCavityIDs();
		updateDisabledPinsOnSVG(cavityIds);
	}

	/**
	 * Skipped when there is no connector SVG or the SVG panel is absent or hidden. The previous
	 * disabled set is cleared first so that unlinked cavities come back.
	 */
	private void updateDisabledPinsOnSVG(Set<String> cavityIds) {
		if (!connectorSymbolSVG.isEmpty() && svgPanel != null && svgPanel.isVisible()) {
			SwingUtilities.invokeLater(() -> {
				try {
					svgPanel.clearDisabled();
					svgPanel.highlightObjects(cavityIds, "disable");
				} catch (Exception e) {
					System.out.println(
							"Connectivity Hub: Error encountered disabling SVG pins. See the below details.");
					e.printStackTrace();
				}
			});
		}
	}

	private Set<String> fetchDisabledCavityIDs() {
		Set<String> cavityIds = new HashSet<>();
		for (AssociatedDataTableRow row : associatedDataTableModel.getRows()) {
			if (row.getValidation() == Constants.COMPLETE || row.getValidation() == Constants.COMPLETE_MULTIPLE) {
				cavityIds.add(row.getFootprintCavityUID());
			}
		}
		return cavityIds;
	}

	/**
	 * Needs a selection in both tables and a pin row with a non-empty pin name; the pin row then
	 * takes the associated row's pin name.
	 */
	public void mapRows() {
		if (pinMappingTable == null
				|| pinMappingTable.getTreeTable().getSelectionModel().getSelectedItem() == null
				|| associatedDataTable.getTreeTable().getSelectionModel().getSelectedItem() == null) {
			return;
		}
		PinMappingTableRow pinRow = (PinMappingTableRow) pinMappingTable.getTreeTable()
				.getSelectionModel().getSelectedItem().getValue();
		if (pinRow.pinName.isEmpty()) {
			return;
		}

		AssociatedDataTableRow associatedRow = (AssociatedDataTableRow) associatedDataTable
				.getTreeTable().getSelectionModel().getSelectedItem().getValue();
		// Any pin row that already holds this pin name is flagged as a duplicate before the
		// selected row claims it. The selected row is reset afterwards, so it is not left flagged
		// even if it already held the name.
		for (ITreeTableRow row : pinMappingTable.getModel().getRows()) {
			if (((PinMappingTableRow) row).pinName
					.equalsIgnoreCase(associatedRow.getPinName())) {
				((PinMappingTableRow) row)
				.setValidationMessage("Duplicate pin mapping");
				((PinMappingTableRow) row).validated = Constants.WARNING;
			}
		}
		pinRow.setValidationMessage("");
		pinRow.validated = Constants.COMPLETE;
		pinRow.pinName = associatedRow.getPinName();
		associatedRow.setValidation(Constants.COMPLETE);
		// Validation runs before the selection moves, so the search for the next unmapped row sees
		// the new statuses.
		updateValidation();
		selectNextUnmappedAssociatedRow();
		
		// The next row is selected on a later FX pulse, so its cavity is highlighted after that.
		Platform.runLater(() -> {
			AssociatedDataTableRow newlySelectedAssociatedRow = null;
			TreeItem<ITreeTableRow> newlySelectedItem =
					associatedDataTable.getTreeTable().getSelectionModel().getSelectedItem();
			if (newlySelectedItem != null && newlySelectedItem.getValue() instanceof AssociatedDataTableRow) {
				newlySelectedAssociatedRow = (AssociatedDataTableRow) newlySelectedItem.getValue();
			}

			if (newlySelectedAssociatedRow != null && !connectorSymbolSVG.isEmpty() &&
					!newlySelectedAssociatedRow.getFootprintCavityUID().isEmpty() && svgPanel != null) {
				try {
					svgPanel.highlightObject(newlySelectedAssociatedRow.getFootprintCavityUID(),
							false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The pin table moves at once to its next row with a non-empty pin name, while the
		// associated table moves on a later pulse.
		selectNextPinRow();
		mappingOccured = true;
	}

	/**
	 * Takes the same steps as mapRows() for rows passed in instead of selected rows. It needs no
	 * selection and does not set the static mapping flag.
	 */
	public void mapRows(PinMappingTableRow pinRow, AssociatedDataTableRow associatedRow) {
		if (pinRow.pinName.isEmpty() || associatedRow.getPinName().isEmpty()) {
			return;
		}

		if (pinMappingTable == null || pinMappingTable.getModel() == null) {
			System.err.println("MappingDetailsPanel: DEBUG: Warning: pinMappingTable is not initialized in mapRows(PinMappingTableRow, AssociatedDataTableRow).");
			return;
		}

		for (ITreeTableRow row : pinMappingTable.getModel().getRows()) {
			if (((PinMappingTableRow) row).pinName.equalsIgnoreCase(associatedRow.getPinName())) {
				((PinMappingTableRow) row).setValidationMessage("Duplicate pin mapping");
				((PinMappingTableRow) row).validated = Constants.WARNING;
			}
		}

		pinRow.setValidationMessage("");
		pinRow.validated = Constants.COMPLETE;
		pinRow.pinName = associatedRow.getPinName();
		associatedRow.setValidation(Constants.COMPLETE);
		updateValidation();
		selectNextUnmappedAssociatedRow();

		// The next row is selected on a later FX pulse, so its cavity is highlighted after that.
		Platform.runLater(() -> {
			AssociatedDataTableRow newlySelectedAssociatedRow = null;
			TreeItem<ITreeTableRow> newlySelectedItem = associatedDataTable.getTreeTable().getSelectionModel().getSelectedItem();
			if (newlySelectedItem != null && newlySelectedItem.getValue() instanceof AssociatedDataTableRow) {
				newlySelectedAssociatedRow = (AssociatedDataTableRow) newlySelectedItem.getValue();
			}

			if (newlySelectedAssociatedRow != null && !connectorSymbolSVG.isEmpty() &&
					!newlySelectedAssociatedRow.getFootprintCavityUID().isEmpty() && svgPanel != null) {
				try {
					svgPanel.highlightObject(newlySelectedAssociatedRow.getFootprintCavityUID(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		selectNextPinRow();
	}

	/**
	 * Marks both selected rows as DELETE without clearing the pin row's pin name, then rebuilds
	 * the view through toggleMappedPins, which also runs validation again.
	 */
	private void unMap() {
		if (pinMappingTable == null
				|| pinMappingTable.getTreeTable().getSelectionModel().getSelectedItem() == null
				|| associatedDataTable.getTreeTable().getSelectionModel().getSelectedItem() == null) {
			return;
		}
		PinMappingTableRow pinRow = (PinMappingTableRow) pinMappingTable.getTreeTable()
				.getSelectionModel().getSelectedItem().getValue();
		AssociatedDataTableRow associatedRow = (AssociatedDataTableRow) associatedDataTable
				.getTreeTable().getSelectionModel().getSelectedItem().getValue();
		pinRow.setValidationMessage("");
		pinRow.validated = Constants.DELETE;
		associatedRow.setValidation(Constants.DELETE);
		toggleMappedPins();
	}

	/**
	 * When the toggle is selected, rows that are COMPLETE or COMPLETE_MULTIPLE in the current
	 * model are hidden. When it is not, the table is rebuilt from fullRowSet with every row.
	 */
	public void toggleMappedPins() {
		if (toggleMappedPinsButton.isSelected()) {
			Platform.runLater(() -> {
				removeMappedPins();
				updateValidation();
			});
		} else {
			Platform.runLater(() -> {
				AssociatedDataTableModel fullModel = new AssociatedDataTableModel();
				fullModel.updateModel(fullRowSet);
				resetAssociatedTableData(fullModel);
				// The new table is put in place on a later FX pulse, so it is validated after that.
				Platform.runLater(this::updateValidation);
			});
		}
	}

	/**
	 * Moves to the next pin row with a non-empty pin name; when none follows, select is called
	 * with -1.
	 */
	private void selectNextPinRow() {
		if (pinMappingTable == null)
			return;
		pinMappingTable.getTreeTable().getSelectionModel().select(findNextValidPinRow(
				pinMappingTable.getTreeTable().getSelectionModel().getSelectedIndex()));
		pinMappingTable.scrollToIndex(pinMappingTable.getTreeTable().getSelectionModel().getSelectedIndex());
	}

	/**
	 * Filters the model currently shown rather than fullRowSet, so rows hidden earlier stay
	 * hidden.
	 */
	private void removeMappedPins() {
		AssociatedDataTableModel unmappedModel = new AssociatedDataTableModel();
		Set<AssociatedDataTableRow> rows = new HashSet<>();
		for (AssociatedDataTableRow row : associatedDataTableModel.getRows()) {
			if (row.getValidation() != Constants.COMPLETE && row.getValidation() != Constants.COMPLETE_MULTIPLE) {
				rows.add(row);
			}
		}
		unmappedModel.updateModel(rows);
		resetAssociatedTableData(unmappedModel);
	}

	/**
	 * Walks down the pin table one index at a time. From index 4, with an empty-named row at 5 and
	 * a named row at 6, it returns 6; running past the last row returns -1.
	 */
	private int findNextValidPinRow(int currentIndex) {
		if (pinMappingTable == null)
			return -1;
		TreeItem<ITreeTableRow> item = pinMappingTable.getTreeTable().getTreeItem(currentIndex + 1);
		if (item != null && !((PinMappingTableRow) item.getValue()).pinName.isEmpty())
			return currentIndex + 1;
		if (item != null)
			return findNextValidPinRow(currentIndex + 1);
		return -1;
	}

	/**
	 * Clicking an associated row selects the first pin row with the same pin name, ignoring case,
	 * then highlights the clicked row's cavity.
	 */
	private void handleMouseClickOnAssociatedDetailTable(MouseEvent event, TreeTableCell<ITreeTableRow, String> mouseClickFilterableTreeTableCell) {
		if (pinMappingTable == null)
			return;

		TreeTableRow<ITreeTableRow> row = mouseClickFilterableTreeTableCell.getTreeTableRow();
		if (row != null && row.getItem() != null) {
			for (ITreeTableRow tableRow : pinMappingTable.getModel().getRows()) {
				if (((AssociatedDataTableRow) row.getItem()).getPinName().equalsIgnoreCase(((PinMappingTableRow) tableRow).pinName)) {
					selectAndScrollToRow(pinMappingTable, findTreeItemForRow(pinMappingTable.getRoot(), tableRow));
					break;
				}
			}
			highlightCavityOnSVGForAssociatedDataRow((AssociatedDataTableRow) row.getItem());
		}
	}

	/**
	 * Matches by identity, so it finds only the exact row object held in the model.
	 */
	private TreeItem<ITreeTableRow> findTreeItemForRow(TreeItem<ITreeTableRow> parent, ITreeTableRow row) {
		for (TreeItem<ITreeTableRow> child : parent.getChildren()) {
			if (child.getValue() == row)
				return child;
			TreeItem<ITreeTableRow> item = findTreeItemForRow(child, row);
			if (item != null)
				return item;
		}
		return null;
	}

	/**
	 * Casts every child to AssociatedDataTableRow, so it works only on the associated table's
	 * tree.
	 */
	private TreeItem<ITreeTableRow> findTreeItemForPinName(TreeItem<ITreeTableRow> parent, String pinName) {
		for (TreeItem<ITreeTableRow> child : parent.getChildren()) {
			if (((AssociatedDataTableRow)child.getValue()).getPinName().equalsIgnoreCase(pinName))
				return child;
			TreeItem<ITreeTableRow> item = findTreeItemForPinName(child, pinName);
			if (item != null)
				return item;
		}
		return null;
	}

	/**
	 * Casts every child to PinMappingTableRow and returns the first row, depth-first, whose net
	 * name matches ignoring case.
	 */
	private TreeItem<ITreeTableRow> findTreeItemForNetName(TreeItem<ITreeTableRow> parent, String netName) {
		if (pinMappingTable == null)
			return null;
		for (TreeItem<ITreeTableRow> child : parent.getChildren()) {
			if (((PinMappingTableRow)child.getValue()).netName.equalsIgnoreCase(netName))
				return child;
			TreeItem<ITreeTableRow> item = findTreeItemForNetName(child, netName);
			if (item != null)
				return item;
		}
		return null;
	}

	/**
	 * Selects the item and then scrolls to the resulting index; nothing happens when the item was
	 * not found.
	 */
	private void selectAndScrollToRow(SortableFilterableTreeTable table, TreeItem<ITreeTableRow> item) {
		if (item != null) {
			table.getTreeTable().getSelectionModel().select(item);
			table.scrollToIndex(table.getTreeTable().getSelectionModel().getSelectedIndex());
		}
	}

	/**
	 * Releasing Enter in the associated table links rows the same way as the link button,
	 * including the external notification. It needs a pin-table selection, and mapRows also checks
	 * for an associated selection.
	 */
	private void handleKeyEvent(javafx.scene.input.KeyEvent keyEvent) {
		if (keyEvent.getCode() == javafx.scene.input.KeyCode.ENTER && pinMappingTable != null
				&& pinMappingTable.getTreeTable().getSelectionModel().getSelectedItem() != null) {
			mapRows();
			if (externalListener != null) {
				externalListener.onExternalAction(new ActionEvent(keyEvent.getSource(), keyEvent.getTarget()));
			}
		}
	}

	/**
	 * The highlight is skipped when no connector SVG was loaded or the row has no cavity UID.
	 */
	private void highlightCavityOnSVGForAssociatedDataRow(AssociatedDataTableRow row) {
		if (!connectorSymbolSVG.isEmpty() && !row.getFootprintCavityUID().isEmpty() && svgPanel != null) {
			svgPanel.highlightObject(row.getFootprintCavityUID(), false);
		}
	}


	private String getColumnNameFromColumnId(TreeTableColumn<ITreeTableRow, ?> column) {
		String columnId = column.getId();

		if (columnId != null && columnId.contains("\u007F")) {
			String[] parts = columnId.split("\u007F");
			if (parts.length == 3 && parts[0].equals("COL")) {
				return parts[2];
			}
		}

		String fallbackName = column.getText();
		if (fallbackName != null && !fallbackName.isEmpty()) {
			return fallbackName;
		}
		return "";
	}
	
	/**
	 * Runs before the table is built so that the model starts out in the saved order.
	 */
	private void initializeColumnState() {
		List<String> savedOrder = loadColumnOrderPreferences();
		if(!savedOrder.isEmpty()) {
			associatedDataTableModel.setColumnOrder(savedOrder);
		}
	}


	/**
	 * Detaches the old width listeners and limits each column to between 15 and 400 pixels. It
	 * then applies any saved preferred width by column name and attaches a listener that queues a
	 * save on every width change.
	 */
	private void configureAndAttachColumnListeners() {
		TreeTableView<ITreeTableRow> treeTableView = associatedDataTable.getTreeTable();

		for (Map.Entry<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>> entry : columnWidthListeners.entrySet()) {
			entry.getKey().widthProperty().removeListener(entry.getValue());
		}
		columnWidthListeners.clear();

		Map<String, Double> savedWidths = loadColumnWidthsPreferences();

		for (TreeTableColumn<ITreeTableRow, ?> column : treeTableView.getColumns()) {

			column.setMinWidth(15.0);
			column.setMaxWidth(400.0);

			String columnName = getColumnNameFromColumnId(column);
			if (!columnName.isEmpty() && savedWidths.containsKey(columnName)) {
				column.setPrefWidth(savedWidths.get(columnName));
			}

			ChangeListener<Number> listener = (obs, oldVal, newVal) -> {
				triggerSaveColumnWidths();
			};
			column.widthProperty().addListener(listener);
			columnWidthListeners.put(column, listener);
		}
	}

	/**
	 * Merges width changes: the first change queues one save, and changes made before that save
	 * runs add nothing more.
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
	 * Writes name=width entries joined by tabs, such as "Pin=120.0", a tab, then "Nets=80.5".
	 * Unnamed columns are skipped and logged; if the last column is unnamed, the string ends in a
	 * tab, which the loader's split drops.
	 */
	private void saveColumnWidths() {
		try {
			Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
			StringBuilder widthStr = new StringBuilder();

			TreeTableView<ITreeTableRow> treeTable = associatedDataTable.getTreeTable();

			for (int i = 0; i < treeTable.getColumns().size(); i++) {
				TreeTableColumn<ITreeTableRow, ?> column = treeTable.getColumns().get(i);
				String columnName = getColumnNameFromColumnId(column);

				if (!columnName.isEmpty()) {
					widthStr.append(columnName).append("=").append(column.getWidth());
					if (i < treeTable.getColumns().size() - 1) {
						widthStr.append("\t");
					}
				} else {
					System.err.println("MappingDetailsPanel: ERROR: saveColumnWidths - Could not get name for column '" + column.getText() + "'. Not saving its width.");
				}
			}
			prefs.put(ASSOCIATED_COLUMN_WIDTHS_KEY, widthStr.toString());
			// flush writes the change to the backing store at once.
			prefs.flush();
		} catch (Exception e) {
			System.err.println("MappingDetailsPanel: ERROR saving associated data column width preferences: " + e.getMessage());
		}
	}

	/**
	 * Reads the format written by saveColumnWidths. An entry without exactly one '=' or with a
	 * non-numeric width is logged and skipped, so a column whose name contains '=' never gets its
	 * width back.
	 */
	private Map<String, Double> loadColumnWidthsPreferences() {
		Map<String, Double> widths = new HashMap<>();
		try {
			Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
			String widthStr = prefs.get(ASSOCIATED_COLUMN_WIDTHS_KEY, "");

			if (!widthStr.isEmpty()) {
				String[] widthEntries = widthStr.split("\t");
				for (String entry : widthEntries) {
					String[] parts = entry.split("=");
					if (parts.length == 2) {
				 try {
				 String columnName = parts[0].trim();
				 double width = Double.parseDouble(parts[1].trim());
				 widths.put(columnName, width);
				} catch (NumberFormatException e) {
				System.err.println("MappingDetailsPanel: ERROR: Invalid column width entry: '" + entry + "' - " +
				e.getMessage());
				}
					} else {
					System.err.println("MappingDetailsPanel: ERROR: Malformed width entry: '" + entry + "'");
					}
				}
			}
		} catch (Exception e) {
			System.err.println("MappingDetailsPanel: ERROR loading associated data column width preferences: " + e.getMessage());
		}
		return widths;
	}

	/**
	 * Puts the columns named in the list first, in list order, and skips names that match no
	 * column. For example, saved [C, A] with current columns [A, B, C] gives [C, A, B].
	 */
	private void reorderColumns(List<String> columnNames) {
		TreeTableView<ITreeTableRow> treeTable = associatedDataTable.getTreeTable();
		ObservableList<TreeTableColumn<ITreeTableRow, ?>> current = FXCollections.observableArrayList(treeTable.getColumns());
		ObservableList<TreeTableColumn<ITreeTableRow, ?>> ordered = FXCollections.observableArrayList();

		for (String colName : columnNames) {
			TreeTableColumn<ITreeTableRow, ?> matchingColumn = null;
			for (TreeTableColumn<ITreeTableRow, ?> column : current) {
				String currentColumnName = getColumnNameFromColumnId(column);
				if (colName.equals(currentColumnName)) {
					matchingColumn = column;
					break;
				}
			}
			if (matchingColumn != null) {
				ordered.add(matchingColumn);
				current.remove(matchingColumn);
			}
		}

		// Columns missing from the list keep their relative order and go at the end.
		if (!current.isEmpty()) {
			for (TreeTableColumn<ITreeTableRow, ?> column : current) {
				ordered.add(column);
			}
		}
		// When called while rebuildingColumns is false and a column-list listener is attached,
		// this change schedules a rebuild through that listener.
		treeTable.getColumns().setAll(ordered);
	}

	private void updateColumnOrder() {
		List<String> columnOrder = new ArrayList<>();
		for(TreeTableColumn<ITreeTableRow, ?> column : associatedDataTable.getTreeTable().getColumns()) {
			String colName = getColumnNameFromColumnId(column);
			if(!colName.isEmpty()) {
				columnOrder.add(colName);
			} else {
				System.err.println("MappingDetailsPanel: ERROR: updateColumnOrder - Could not get name for column '" + column.getText() + "'. Not including in saved order.");
			}
		}

		if (!columnOrder.isEmpty()) {
			saveColumnOrderPreferences(columnOrder);
			associatedDataTableModel.setColumnOrder(columnOrder);
		} else {
			System.err.println("MappingDetailsPanel: ERROR: updateColumnOrder - Column order list is empty. Not saving.");
		}
	}

	/**
	 * Stores the names joined by tabs, so a name that contains a tab would split into two names on
	 * load.
	 */
	public void saveColumnOrderPreferences(List<String> columnOrder) {
		try {
			Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
			StringBuilder orderStr = new StringBuilder();
			for (int i = 0; i < columnOrder.size(); i++) {
				orderStr.append(columnOrder.get(i));
				if (i < columnOrder.size() - 1) {
					orderStr.append("\t");
				}
			}
			prefs.put(ASSOCIATED_COLUMN_ORDER_KEY, orderStr.toString());
			prefs.flush();
		} catch (Exception e) {
			System.err.println("MappingDetailsPanel: ERROR saving column order preferences: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when there is no entry or an error occurs; callers read that as no
	 * saved order.
	 */
	private List<String> loadColumnOrderPreferences() {
		List<String> order = new ArrayList<>();
		try {
			Preferences prefs = Preferences.userRoot().node(PREF_ROOT);
			String orderStr = prefs.get(ASSOCIATED_COLUMN_ORDER_KEY, "");
			if (!orderStr.isEmpty()) {
				String[] orders = orderStr.split("\t");
				order.addAll(Arrays.asList(orders));
			}
		} catch (Exception e) {
			System.err.println("MappingDetailsPanel: ERROR loading column order preferences: " + e.getMessage());
		}
		return order;
	}

	/**
	 * Selects the pin row by net name and the associated row by pin name, then links them as a
	 * user would. When a name finds no row, that table keeps its earlier selection, and mapRows
	 * links that row instead.
	 */
	public void handleOldMappings(String netName, String pinName) {
		Platform.runLater(() -> {
			if (pinMappingTable == null) {
				System.err.println("MappingDetailsPanel: DEBUG: Warning: pinMappingTable is null in handleOldMappings. Cannot map.");
				return;
			}

			TreeItem<ITreeTableRow> netItem = findTreeItemForNetName(pinMappingTable.getRoot(), netName);
			if (netItem != null) {
				pinMappingTable.getTreeTable().getSelectionModel().select(netItem);
			}
			TreeItem<ITreeTableRow> pinItem = findTreeItemForPinName(associatedDataTable.getRoot(), pinName);
			if (pinItem != null) {
				associatedDataTable.getTreeTable().getSelectionModel().select(pinItem);
			}
			mapRows();
		});
	}

	public AssociatedDataTableModel getTableModel() {
		return associatedDataTableModel;
	}

	public Button getOpenButton() {
		return openButton;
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

	public void setExternalActionListener(ExternalActionListener listener) {
		this.externalListener = listener;
	}

	/**
	 * Releases the references to the data and the pin table and detaches the column width
	 * listeners; the panel's own tables and buttons are left as they are.
	 */
	public void cleanup() {
		if (svgPanel != null) {
			svgPanel = null;
		}
		externalListener = null;
		pinMappingTable = null;
		icd = null;
		libraryDevice = null;
		appContext = null;

		associatedIcd = null;

		for (Map.Entry<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>> entry : columnWidthListeners.entrySet()) {
			entry.getKey().widthProperty().removeListener(entry.getValue());
		}
		columnWidthListeners.clear();
	}

	/**
	 * Names of the current columns in display order, skipping unnamed columns.
	 */
	private List<String> snapshotColumnOrder() {
		List<String> order = new ArrayList<>();
		for (TreeTableColumn<ITreeTableRow, ?> c : associatedDataTable.getTreeTable().getColumns()) {
			String name = getColumnNameFromColumnId(c);
			if (!name.isEmpty()) order.add(name);
		}
		return order;
	}

	/**
	 * Guarded by the flag, so the many list changes from one drag schedule a single rebuild. The
	 * rebuild saves the new order, passes the model back to the table, applies the order and width
	 * listeners again and restores the previous selection.
	 */
	private void rebuildColumnsAfterReorder() {
		if (rebuildingColumns) return;
		rebuildingColumns = true;

		Platform.runLater(() -> {
			try {
				TreeTableView<ITreeTableRow> tree = associatedDataTable.getTreeTable();

				// The selected item is captured before the model is set again, then selected again
				// afterwards.
				TreeItem<ITreeTableRow> sel = tree.getSelectionModel().getSelectedItem();

				List<String> order = snapshotColumnOrder();

				if (!order.isEmpty()) {
					saveColumnOrderPreferences(order);
					associatedDataTableModel.setColumnOrder(order);
				}

				associatedDataTable.setModel(associatedDataTableModel);

				reorderColumns(order);
				configureAndAttachColumnListeners();

				if (sel != null) tree.getSelectionModel().select(sel);

				tree.refresh();

			} finally {
				rebuildingColumns = false;
			}
		});
	}

	/**
	 * Replaces the table node inside the scene with one built from the given model, one FX pulse
	 * after the call, and carries over the saved column order, width handling and listeners.
	 */
	private void recreateTableWithModel(AssociatedDataTableModel model) {
		Platform.runLater(() -> {
			Scene currentScene = panel.getScene();
			// Before the FX block of initComponents has set the scene there is nothing to swap, so
			// the call does nothing.
			if (currentScene == null) return;

			VBox mainPanel = (VBox) currentScene.getRoot();
			HBox hBoxForTable = null;

			// The table's HBox is the first HBox child of the root; the toolbar is a ToolBar and
			// is not matched.
			for (Node n : mainPanel.getChildren()) {
				if (n instanceof HBox) {
					hBoxForTable = (HBox) n;
					break;
				}
			}
			if (hBoxForTable == null) return;

			if (associatedDataTable != null && associatedDataTable.getTreeTable() != null) {
				for (Map.Entry<TreeTableColumn<ITreeTableRow, ?>, ChangeListener<Number>> entry : columnWidthListeners.entrySet()) {
					entry.getKey().widthProperty().removeListener(entry.getValue());
				}
				columnWidthListeners.clear();
				hBoxForTable.getChildren().remove(associatedDataTable.getTreeTable());
			}
			associatedDataTableModel = model;
			List<String> savedOrder = loadColumnOrderPreferences();
			if (!savedOrder.isEmpty()) {
				associatedDataTableModel.setColumnOrder(savedOrder);
			}

			associatedDataTable = new AdvancedFilterableTreeTable(associatedDataTableModel);
			associatedDataTable.setConstraintableWidth(false);
			associatedDataTable.getTreeTable().setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
			associatedDataTable.addMouseClickHandler(this::handleMouseClickOnAssociatedDetailTable);
			associatedDataTable.getTreeTable().setOnKeyReleased(this::handleKeyEvent);

			// With no stored order, the new table's own column order is stored so that later
			// rebuilds reuse it.
			if (savedOrder.isEmpty()) {
				List<String> currentTableOrder = new ArrayList<>();
				for (TreeTableColumn<ITreeTableRow, ?> column : associatedDataTable.getTreeTable().getColumns()) {
					currentTableOrder.add(getColumnNameFromColumnId(column));
				}
				if (!currentTableOrder.isEmpty()) {
					saveColumnOrderPreferences(currentTableOrder);
					associatedDataTableModel.setColumnOrder(currentTableOrder);
				}
			}

			List<String> finalOrderToApply = savedOrder.isEmpty() ? snapshotColumnOrder() : savedOrder;
			if (!finalOrderToApply.isEmpty()) {
				reorderColumns(finalOrderToApply);
			}
			// The column-list listener is attached only after reordering, so the reorder above
			// does not schedule a rebuild.
			associatedDataTable.getTreeTable().getColumns().addListener((ListChangeListener<TreeTableColumn<ITreeTableRow, ?>>) change -> {
				if (!rebuildingColumns) {
					rebuildColumnsAfterReorder();
				}
			});

			configureAndAttachColumnListeners();
			hBoxForTable.getChildren().add(associatedDataTable.getTreeTable());
			HBox.setHgrow(associatedDataTable.getTreeTable(), Priority.ALWAYS);
			// Every rebuilt table starts with row 0 selected.
			associatedDataTable.getTreeTable().getSelectionModel().select(0);
		});
	}

	/**
	 * Searches the top-level rows after the current selection, then wraps to the start, and picks
	 * the first row that is neither COMPLETE nor COMPLETE_MULTIPLE; if there is none, the
	 * selection is cleared. For example, with five rows, the selection at 3 and rows 0 and 4
	 * unmapped, row 4 is picked.
	 */
	private void selectNextUnmappedAssociatedRow() {
		Platform.runLater(() -> {
			TreeTableView<ITreeTableRow> treeTable = associatedDataTable.getTreeTable();
			ObservableList<TreeItem<ITreeTableRow>> visibleItems = treeTable.getRoot().getChildren();

			if (visibleItems.isEmpty()) {
				treeTable.getSelectionModel().clearSelection();
				return;
			}

			int currentSelectedIndex = treeTable.getSelectionModel().getSelectedIndex();
			int startIndex = currentSelectedIndex + 1;

			for (int i = startIndex; i < visibleItems.size(); i++) {
				TreeItem<ITreeTableRow> item = visibleItems.get(i);
				if (item != null && item.getValue() instanceof AssociatedDataTableRow) {
					AssociatedDataTableRow row = (AssociatedDataTableRow) item.getValue();
					if (row.getValidation() != Constants.COMPLETE && row.getValidation() != Constants.COMPLETE_MULTIPLE) {
						treeTable.getSelectionModel().select(item);
						associatedDataTable.scrollToIndex(treeTable.getSelectionModel().getSelectedIndex());
						return;
					}
				}
			}

			// The wrap-around pass includes the row that was selected, so that row can be chosen
			// again if it is still unmapped.
			for (int i = 0; i < startIndex; i++) {
				TreeItem<ITreeTableRow> item = visibleItems.get(i);
				if (item != null && item.getValue() instanceof AssociatedDataTableRow) {
					AssociatedDataTableRow row = (AssociatedDataTableRow) item.getValue();
					if (row.getValidation() != Constants.COMPLETE && row.getValidation() != Constants.COMPLETE_MULTIPLE) {
						treeTable.getSelectionModel().select(item);
						associatedDataTable.scrollToIndex(treeTable.getSelectionModel().getSelectedIndex());
						return;
					}
				}
			}

			treeTable.getSelectionModel().clearSelection();
		});
	}
}
