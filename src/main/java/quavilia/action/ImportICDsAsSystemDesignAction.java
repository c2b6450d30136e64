/*
 * Lets the user pick ICDs of the current design in a JavaFX table inside a non-modal Swing dialog,
 * then writes the picked ones as a function-design XML file in the temp directory and puts its
 * path on the clipboard. execute reloads the shared static lists through refreshICDs and builds
 * the table on the JavaFX thread. The Include checkboxes add to and remove from includedICDs, and
 * clicking a name previews its SVG. The Import button hides the dialog and calls
 * importSelectedICDs, which writes the header, one function per ICD with its ports, every
 * collected signal, and the footer, numbering all ids from one counter.
 */
package quavilia.action;

import base.comparators.AlphaNumComparator;
import base.icons.IconStore;
import base.tables.fx.ITreeTableRow;

import com.mentor.chs.api.IXIntegratorDesign;
import com.mentor.chs.api.IXValue;
import com.mentor.chs.api.define.IXPlatformArchitectureDesign;
import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;
import com.mentor.chs.plugin.IXApplicationContext;
import com.mentor.chs.plugin.action.IXAction;
import com.mentor.chs.plugin.action.define.IXPlatformArchitectureDesignAction;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import quavilia.model.ICD;
import quavilia.tab.SVGBuilder;

/**
 * Plugin action whose getters report it as always available, read-only and reachable from every
 * trigger.
 */
public class ImportICDsAsSystemDesignAction implements IXPlatformArchitectureDesignAction {

    /**
     * Set by execute and read later by importSelectedICDs and handleMouseClick, so both depend on
     * execute having run first.
     */
    private IXApplicationContext context = null;
    /**
     * These lists, the map and the selection set are static, so every instance and every run of
     * this action shares them; each execute reloads icdDescriptors and icdMap and empties
     * includedICDs.
     */
    private static ObservableList<ICD> icdDescriptors = FXCollections.observableArrayList();
    /**
     * Backing list of the table; filterChanged rebuilds it as a subset of icdDescriptors, and the
     * table shows the change directly.
     */
    private static ObservableList<ICD> visibleICDs = FXCollections.observableArrayList();
    /**
     * Maps each listed ICD to the SVG text drawn for it; icdDescriptors is filled from its keys,
     * so only ICDs that got a drawing appear in the table.
     */
    private static Map<ICD, String> icdMap = new HashMap<>();
    /**
     * ICDs whose Include box is ticked; as a HashSet it gives no fixed order, so functions are
     * written in set order, not table order.
     */
    private static Set<ICD> includedICDs = new HashSet<>();
    /**
     * Read while the file is being written, so its state when Import is pressed decides how
     * grouped signals are named.
     */
    private CheckBox collapseCables = new CheckBox("Collapse Cables");

    /**
     * Holds a pin's generated port id, PinName and properties until writePins decides whether the
     * pin becomes a port; Pin keeps Object equality, so the HashSet retains every instance.
     */
    private class Pin {
        String id;
        String name;
        Set<IXValue> properties = new HashSet<>();
    }

    @Override
    public boolean execute(IXApplicationContext ixApplicationContext) {
        context = ixApplicationContext;
        // Empties the selection left by an earlier run, because the set is static.
        includedICDs.clear();

        // Runs on the calling thread before the JavaFX task is queued, so icdDescriptors is
        // already filled when that task copies it.
        refreshICDs(ixApplicationContext);

        final JDialog dialog = new JDialog(ixApplicationContext.getParentFrame(), "Select ICDs to Import");
        // Creating a JFXPanel starts the JavaFX runtime that the following Platform.runLater call
        // needs.
        final JFXPanel panel = new JFXPanel();

        Platform.runLater(() -> {

            // Starts each run with the full, unfiltered list.
            visibleICDs.clear();
            visibleICDs.addAll(icdDescriptors);

            TextField filter = new TextField();
            filter.textProperty().addListener((observable, oldValue, newValue) -> filterChanged(newValue));
            filter.setPromptText("Search...");
            filter.setPrefColumnCount(30);

            TableView<ICD> table = new TableView<>(visibleICDs);
            // The table must be editable for the checkbox cells to change their values.
            table.setEditable(true);
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

            TableColumn<ICD, String> nameColumn = new TableColumn<>("Name");
            TableColumn<ICD, String> roleColumn = new TableColumn<>("Role");
            TableColumn<ICD, String> revColumn = new TableColumn<>("Revision");
            TableColumn<ICD, String> oeColumn = new TableColumn<>("Option Expression");
            TableColumn<ICD, String> pnColumn = new TableColumn<>("Part Number");
            TableColumn<ICD, Boolean> checkboxColumn = new TableColumn<>("Include");

            // Each cell gets a read-only wrapper over the ICD's field, so the table shows the
            // values as they were when the cell was filled.
            nameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().name));
            oeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().optionExpression));
            roleColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().role));
            revColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().revision));
            pnColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().partNumber));

            oeColumn.setCellFactory(new Callback<TableColumn<ICD, String>, TableCell<ICD, String>>() {

                @Override
                public TableCell<ICD, String> call(TableColumn<ICD, String> param) {

                    return new TableCell<ICD, String>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            setText(item);
                            // Cells are reused for other rows, so the style is reset before the
                            // highlight is applied only to rows that hold an ICD.
                            setStyle("");
                            if (getTableRow() != null && getTableRow().getItem() != null) {
                                setStyle( "-fx-background-color:#e0eeff;-fx-text-fill: black;" );
                            }
                        }
                    };
                }
            });

            // The stylesheet is looked up next to ITreeTableRow; when it is not found the table
            // keeps its default look.
            URL resource = ITreeTableRow.class.getResource( "tablestyle.css" );
            if( resource != null ) {
                table.getStylesheets().add( resource.toExternalForm() );
            }

            nameColumn.setCellFactory(new Callback<TableColumn<ICD, String>, TableCell<ICD, String>>() {

                @Override
                public TableCell<ICD, String> call(TableColumn<ICD, String> param) {

                    final TableCell<ICD, String> cell = new TableCell<ICD, String>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            setText(item);
                            setStyle("");
                            if (getTableRow() != null && getTableRow().getItem() != null) {
                                setStyle("-fx-background-color:#e0eeff;-fx-text-fill: black;");
                                setGraphic(new ImageView(IconStore.getInstance().findScaledFXIcon("view_device", 16)));
                            } else {
                                // A reused cell that now shows an empty row must drop the icon it
                                // had before.
                                setGraphic(null);
                            }
                        }
                    };
                    // Every click on a name cell goes to handleMouseClick, which finds the row's
                    // ICD itself.
                    cell.setOnMouseClicked(event -> handleMouseClick(event, cell));
                    return cell;
                }
            });

            // The value factory links each checkbox to includedICDs; that link is what records the
            // user's choice.
            checkboxColumn.setCellValueFactory(createCheckboxCellValue(table));
            checkboxColumn.setCellFactory(createCheckboxCell(icd -> {
                return includedICDs.contains(icd);
            }));

            table.getColumns().add(nameColumn);
            table.getColumns().add(revColumn);
            table.getColumns().add(pnColumn);
            table.getColumns().add(roleColumn);
            table.getColumns().add(oeColumn);
            table.getColumns().add(checkboxColumn);

            // The name column's maximum is five times each other column's (1.073741824E11 /
            // 2.147483648E10 = 5); under the constrained resize policy these ratios weight how the
            // width is shared.
            table.getColumns().get(0).setMaxWidth(1.073741824E11);
            table.getColumns().get(1).setMaxWidth(2.147483648E10);
            table.getColumns().get(2).setMaxWidth(2.147483648E10);
            table.getColumns().get(3).setMaxWidth(2.147483648E10);
            table.getColumns().get(4).setMaxWidth(2.147483648E10);
            table.getColumns().get(5).setMaxWidth(2.147483648E10);

            VBox box = new VBox(5);
            HBox hBox = new HBox();
            hBox.setSpacing(5);

            HBox buttons = new HBox(5);
            HBox bottom = new HBox(5);
            bottom.setAlignment(Pos.CENTER);

            Button cancelBtn = new Button("Cancel");
            cancelBtn.setCancelButton(true);
            // Button handlers run on the JavaFX thread, so the Swing dialog is hidden through the
            // Swing event thread.
            cancelBtn.setOnAction(event -> SwingUtilities.invokeLater(() -> dialog.setVisible(false)));

            Button importBtn = new Button("Import Selected ICDs");
            // The hide is queued first, and then the file is written right away on the JavaFX
            // thread, so the dialog may still be visible while writing runs.
            importBtn.setOnAction(event -> {
                SwingUtilities.invokeLater(() -> dialog.setVisible(false));
                importSelectedICDs();
            });

            bottom.getChildren().addAll(cancelBtn, importBtn);

            buttons.getChildren().add(filter);
            buttons.getChildren().add(collapseCables);

            box.getChildren().add(buttons);
            box.getChildren().add(hBox);
            hBox.getChildren().add(table);
            box.getChildren().add(bottom);

            // Lets the table take the free width and height, while the filter row and the buttons
            // keep their natural size.
            HBox.setHgrow(table, Priority.ALWAYS);
            VBox.setVgrow(hBox, Priority.ALWAYS);

            Scene scene = new Scene(box);
            panel.setScene(scene);
        });

        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        dialog.setContentPane(panel);
        dialog.setMinimumSize(new Dimension(800, 600));
        // Non-modal, so execute returns true at once and the import happens later, when the button
        // is pressed.
        dialog.setModal(false);
        dialog.setLocationRelativeTo(context.getParentFrame());
        dialog.setVisible(true);

        return true;
    }

    /**
     * Writes the whole file in one pass. Example with one ICD holding two pins on signal A: the
     * function is f_0, the first pin p_1, signal A s_2 and the second pin p_3, and signal s_2 is
     * written last with connections to p_1 and p_3.
     */
    private void importSelectedICDs() {

        BufferedWriter writer = null;
        try {

            // The temp file is not deleted here; its path is handed to the user instead.
            File xml = File.createTempFile("ICDImport", ".xml");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml), StandardCharsets.UTF_8));

            writeX2MLHeader(writer);

            // One counter numbers functions, ports and signals, so each id is unique in the file
            // and the prefixes f_, p_ and s_ only mark the kind.
            int idCounter = 0;

            // Keyed by signal name across all ICDs, so equal names in different ICDs merge into
            // one signal joining ports of several functions.
            Map<String, String> signalMap = new HashMap<>(); // signal name to id
            Map<String, Set<IXValue>> signalProps = new HashMap<>(); // signal name to properties
            Map<String, Set<String>> signalPins = new HashMap<>(); // signal name to functional pin ids

            for (ICD includedICD : includedICDs) {

                // An ICD no longer found by name and revision is skipped and leaves no function in
                // the file.
                IXICD icd = getIxicd(context, includedICD);

                if (icd != null) {
                    writeStringWithNewLine(writer, "<function id=\"f_" + idCounter++ + "\" name=\"" + escapeXml(includedICD.name) + "\">");

                    writeProperties(icd.getProperties(), writer, icd.getID());

                    Set<ImportICDsAsSystemDesignAction.Pin> pins = new HashSet<>();
                    // Per ICD; put overwrites, so for each grouped signal name only the last pin
                    // seen is kept.
                    Map<String, String> cableSignals = new HashMap<>(); // signal name to pin id

                    for (IXICDPin pin : icd.getPinSignalAssociations()) {

                        // Every pin takes an id here even if writePins later leaves it out, so
                        // gaps in the numbering are expected.
                        String id = "p_" + idCounter++;

                        Pin p = new Pin();
                        p.id = id;
                        p.name = pin.getAttribute("PinName");
                        p.properties.addAll(pin.getProperties());

                        pins.add(p);

                        for (IXICDAssociatedSignal signal : pin.getAssociatedSignals()) {

                            String name = signal.getAttribute("NetName");

                            // with collapsed cables the signal is named after the last element of its group path
                            if (collapseCables.isSelected() && !signal.getAttribute("SignalGroupPath").isEmpty()) {
                                String path = signal.getAttribute("SignalGroupPath");
                                // Uses the last path element, so a path like "X/Y/Z" becomes
                                // signal Z.
                                name = path.split("/")[path.split("/").length - 1];
                                cableSignals.put(name, id);
                            }

                            // The first sighting of a name takes the next counter value; later
                            // sightings reuse that id.
                            if (!signalMap.containsKey(name)) {
                                signalMap.put(name, "s_" + idCounter++);
                                signalProps.put(name, new HashSet<>());
                                signalPins.put(name, new HashSet<>());
                            }

                            // Properties from every pin and ICD that carries this name collect
                            // into one set.
                            signalProps.get(name).addAll(signal.getProperties());

                            // A grouped signal gets no per-pin connection here; the loop after the
                            // pins adds one pin per ICD instead. Example: pins p_1 and p_3 both in
                            // group Z connect only p_3.
                            if (collapseCables.isSelected() && !signal.getAttribute("SignalGroupPath").isEmpty()) {
                                continue;
                            }

                            signalPins.get(name).add(id);
                        }
                    }

                    // Runs after all pins of this ICD so that only the last pin per grouped name
                    // is connected.
                    for (String s : cableSignals.keySet()) {
                        signalPins.get(s).add(cableSignals.get(s));
                    }

                    // signalPins holds connections from every ICD so far; this ICD's pins are in
                    // it, so ports without any connection are left out.
                    writePins(writer, pins, signalPins);

                    writeStringWithNewLine(writer, "</function>");
                }
            }

            // Signals come after every function so that their connections refer to ports already
            // written.
            writeAllSignals(writer, signalMap, signalProps, signalPins);

            writeX2MLFooter(writer);

            writer.flush();
            // Closed before the path is reported, so the file is complete when the user gets it.
            writer.close();

            notifyExportSuccess(xml.getAbsolutePath());

        } catch (Exception e) {
            // The message goes to the output window; a partly written temp file is left behind.
            context.getOutputWindow().println(getName(), e.getMessage());
            e.printStackTrace();
            try { if (writer != null) writer.close(); } catch (IOException closing) { }
        }

    }

    private void notifyExportSuccess(String path) {
        context.getOutputWindow().println(getName(), path + " has been copied to the clipboard");
        StringSelection selection = new StringSelection(path);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection object serves both as contents and as clipboard owner.
        clipboard.setContents(selection, selection);
    }

    // escapes a value for use inside an XML attribute
    private static String escapeXml(Object value) {
        // & is replaced first so that the entities made by the later replacements are not escaped
        // again; for example a<b becomes a&lt;b, and a null value is written as "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Skips any property whose name contains "Other Comments", then always adds FROM_ICD carrying
     * the ICD's id so each function can be traced to its source.
     */
    private void writeProperties(Set<IXValue> properties, BufferedWriter writer, String id) throws IOException {
        for (IXValue property : properties) {

            if (property.getName().contains("Other Comments")) {
                continue;
            }

            writeStringWithNewLine(writer, "<property name=\"" + escapeXml(property.getName()) + "\" stability=\"fixed\" type=\"String\" val=\"" + escapeXml(property.getValue()) + "\"/>");
        }
        writeStringWithNewLine(writer, "<property name=\"FROM_ICD\" stability=\"fixed\" type=\"String\" val=\"" + escapeXml(id) + "\"/>");
    }

    /**
     * Writes each signal with its merged properties and one connection per collected port id, in
     * HashMap order.
     */
    private void writeAllSignals(BufferedWriter writer, Map<String, String> signalMap, Map<String, Set<IXValue>> signalProps, Map<String, Set<String>> signalPins) throws IOException {
        for (String signal : signalMap.keySet()) {
            String signalId = signalMap.get(signal);

            writeStringWithNewLine(writer, "<signal id=\"" + signalId + "\" name=\"" + escapeXml(signal) + "\">");

            for (IXValue property : signalProps.get(signal)) {
                writeStringWithNewLine(writer, "<property name=\"" + escapeXml(property.getName()) + "\" stability=\"fixed\" type=\"String\" val=\"" + escapeXml(property.getValue()) + "\"/>");
            }

            for (String pin : signalPins.get(signal)) {
                writeStringWithNewLine(writer, "<connection port=\"" + pin + "\"/>");
            }

            writeStringWithNewLine(writer, "</signal>");
        }
    }

    private void writePins(BufferedWriter writer, Set<ImportICDsAsSystemDesignAction.Pin> pins, Map<String, Set<String>> signalPins) throws IOException {

        // Flattens every signal's pin ids into one set so that the membership test per pin is a
        // single lookup.
        Set<String> allSignalPinIds = signalPins.values().stream().flatMap(Set::stream).collect(Collectors.toSet());

        for (Pin pin : pins) {

            if (allSignalPinIds.contains(pin.id)) {

                writeStringWithNewLine(writer, "<port id=\"" + pin.id + "\" name=\"" + escapeXml(pin.name) + "\">");

                for (IXValue property : pin.properties) {
                    writeStringWithNewLine(writer, "<property name=\"" + escapeXml(property.getName()) + "\" stability=\"fixed\" type=\"String\" val=\"" + escapeXml(property.getValue()) + "\"/>");
                }

                writeStringWithNewLine(writer, "</port>");
            }
        }

    }

    private void writeStringWithNewLine(BufferedWriter writer, String string) throws IOException {

        writer.write(string);
        // newLine uses the platform line separator, so line endings depend on the system that
        // writes the file.
        writer.newLine();
    }

    private void writeX2MLFooter(BufferedWriter writer) throws IOException {

        writeStringWithNewLine(writer, "</wiringdesign>");
    }

    private void writeX2MLHeader(BufferedWriter writer) throws IOException {

        // The declared UTF-8 encoding matches the charset the writer was opened with.
        writeStringWithNewLine(writer, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        writeStringWithNewLine(writer, "<wiringdesign xmlns=\"http://www.mentor.com/harness/Schema/bridgesconnectivity\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" designtype=\"functiondesign\" name=\"ImportedData\" revision=\"a\" schemaVersion=\"3_0\" xsi:schemaLocation=\"http://www.mentor.com/harness/Schema/bridgesconnectivity C:\\MentorGraphics\\Capital18/dtd/bridgesconnectivity.xsd\">");
    }



    private IXICD getIxicd(IXApplicationContext ixApplicationContext, ICD icd) {

        // Takes the first ICD with this name and revision and returns null when none is found.
        Iterator<? extends IXICD> iterator = ixApplicationContext.getICDsByNameAndRevision(icd.name, icd.revision).iterator();

        if (iterator.hasNext()) {
            return iterator.next();
        }

        return null;
    }

    /**
     * Matches the typed text anywhere in the name, ignoring case; empty text restores the full
     * list, and ticked ICDs stay in includedICDs even when hidden.
     */
    private void filterChanged(String newValue) {
        visibleICDs.clear();

        if (newValue.isEmpty()) {
            visibleICDs.addAll(icdDescriptors);
        } else {
            for (ICD icdDescriptor : icdDescriptors) {
                if (icdDescriptor.name.toUpperCase().contains(newValue.toUpperCase())) {
                    visibleICDs.add(icdDescriptor);
                }
            }
        }
    }

    private void handleMouseClick(MouseEvent event, TableCell<ICD, String> tableCell) {
        ICD icd = tableCell.getTableRow().getItem();

        if (icd != null && context != null) {
            // Only ICDs that have a drawing in icdMap open a preview; other clicks do nothing.
            if (icdMap.get(icd) != null) {
                // An anonymous PreviewBaseAction is made only to call showSVG with the stored
                // drawing and the ICD's name.
                new PreviewBaseAction() {
                    @Override
                    public String getName() {
                        return "null";
                    }
                }.showSVG(icdMap.get(icd), context, icd.name);

            }
        }
    }

    private Callback<TableColumn.CellDataFeatures<ICD, Boolean>, ObservableValue<Boolean>> createCheckboxCellValue(TableView<ICD> table) {
        return cellData -> {
            final ICD icd = cellData.getValue();

            // A new property is made each time a cell asks for its value, starting from the ICD's
            // current membership in includedICDs.
            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty( includedICDs.contains( icd ) );

            // Keeps includedICDs in step with the checkbox and redraws the table so the other
            // cells show the new state.
            booleanProp.addListener((observable, oldValue, newValue) -> {

                if (newValue) {
                    includedICDs.add(icd);
                } else {
                    includedICDs.remove(icd);
                }
                table.refresh();
            });

            return booleanProp;
        };
    }

    /**
     * Builds centered checkbox cells whose style is reset on each update and which are made
     * editable when their row holds an ICD.
     */
    private Callback<TableColumn<ICD, Boolean>, TableCell<ICD, Boolean>> createCheckboxCell(Callback<ICD, Boolean> callback ) {
        return new Callback<TableColumn<ICD, Boolean>, TableCell<ICD, Boolean>>() {

            @Override
            public TableCell<ICD, Boolean> call(TableColumn<ICD, Boolean> col) {

                CheckBoxTableCell<ICD, Boolean> checkBoxCell = new CheckBoxTableCell<ICD, Boolean>() {

                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        setStyle("");
                        String style = "";

                        if (getTableRow() != null) {
                            ICD icd = getTableRow().getItem();
                            if (icd != null) {

                                setEditable( true );
                                setStyle( style );
                            }
                        }
                    }
                };
                checkBoxCell.setAlignment( Pos.CENTER );
                return checkBoxCell;
            }
        };
    }

    /**
     * Rebuilds the shared map and list from the ICDs applicable to the current design, drawing an
     * SVG for each one.
     */
    private void refreshICDs(IXApplicationContext ixApplicationContext) {

        icdMap.clear();
        icdDescriptors.clear();

        List<IXICD> icds = new ArrayList<>(ixApplicationContext.getApplicableICDs(ixApplicationContext.getCurrentDesign()));

        for (IXICD icd : icds) {

            ICD localICD = new ICD(icd);

            // Architecture and integrator designs get different drawings; a design of any other
            // kind adds no entries, so the table is empty.
            if (ixApplicationContext.getCurrentDesign() instanceof IXPlatformArchitectureDesign) {
                icdMap.put(localICD, new SVGBuilder().drawICD(icd, localICD));
            } else if (ixApplicationContext.getCurrentDesign() instanceof IXIntegratorDesign) {
                icdMap.put(localICD, new SVGBuilder().drawICD(icd, localICD, true));
            }
        }

        icdDescriptors.addAll(icdMap.keySet());
        // AlphaNumComparator orders the list by name, so the table starts sorted this way after
        // each reload.
        icdDescriptors.sort((o1, o2) -> (new AlphaNumComparator()).compare(o1.name, o2.name));
    }

    @Override
    public boolean isAvailable( IXApplicationContext ctx ) {
        return true;
    }

    @Override
    public IXAction.Trigger[] getTriggers() {
        // Returns every trigger, so the action is offered wherever the host allows.
        return IXAction.Trigger.values();
    }

    @Override
    public Icon getSmallIcon() {
        return null;
    }

    @Override
    public Integer getMnemonicKey() {
        return null;
    }

    @Override
    public String getLongDescription() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getDescription() {
        // Reuses the name, so the description and the output-window label match.
        return getName();
    }

    @Override
    public String getName() {
        return "Import ICDs to Functional Design";
    }

    @Override
    public String getVersion() {
        return "1.41";
    }
}
