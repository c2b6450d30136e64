/*
 * Drives the pin mapping hub through both its Swing and JavaFX layers and checks what each edit
 * stores on the component. The open helper selects a component on the event thread and polls until
 * the hub's electrical table has rows. The button, rename and press helpers then find FX controls
 * by tooltip or column and fire them. After firing, press and rename wait until the Swing event
 * queue has run the work queued behind them, so the save has happened before a test reads
 * "[PIN_SIGNAL_MAP]<net>" properties. Those values are "pin,name" pairs joined by ";". Tests that
 * do not need the UI call constraints, checks, SaveDetailsAction and the table models directly.
 */
package quavilia.pinmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import javax.swing.SwingUtilities;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mentor.chs.api.define.IXComponent;
import com.mentor.chs.plugin.IXPlatformPlugin;

import base.tables.fx.ITreeTableRow;
import base.tables.fx.SortableFilterableTreeTable;
import quavilia.StandIn;
import quavilia.pinmapping.actions.SaveDetailsAction;
import quavilia.pinmapping.constraints.GeneratePinsFromComponentDetailsConstraint;
import quavilia.pinmapping.tab.PinMappingAction;
import quavilia.pinmapping.tab.ui.panels.PinMappingPanel;
import quavilia.pinmapping.tab.ui.tableModel.AssociatedDataTableModel;
import quavilia.pinmapping.tab.ui.tableModel.AssociatedDataTableRow;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableModel;
import quavilia.pinmapping.tab.ui.tableModel.PinMappingTableRow;

class ConnectivityHubTest {


	/** Selects the component as the user does and waits until the hub shows it. */
	static PinMappingPanel open(StandIn standIn, String component) throws Exception {
		// Selection is made on the event thread, the same thread a user's click would use.
		SwingUtilities.invokeAndWait(() -> standIn.select(component));
		// Polls up to 100 times at 100 ms, so it gives up after about ten seconds.
		for (int i = 0; i < 100; i++) {
			// The output window may not exist yet, so the panel lookup tolerates null.
			PinMappingPanel panel = PinMappingAction.getPinMappingOutputWindowInstance() == null ? null
					: PinMappingAction.getPinMappingOutputWindowInstance().getPinMappingPanel();
			// The tree root is FX state, so the emptiness check runs through StandIn.fx. An empty
			// root means the component has not finished loading.
			if (panel != null && panel.getElectricalDetailsPanel().table != null
					&& StandIn.fx(() -> panel.getElectricalDetailsPanel().table.getTreeTable().getRoot() != null
							&& !panel.getElectricalDetailsPanel().table.getTreeTable().getRoot().getChildren().isEmpty())) {
				// Rows appearing is not the last loading step, so the helper waits a further half
				// second before the test acts on the panel.
				Thread.sleep(500);
				return panel;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("hub not loaded");
	}

	/**
	 * Searches only the root's direct children, matching the pin name held by either row type.
	 * This lets the same helper serve both the electrical table and the associated data table.
	 */
	static TreeItem<ITreeTableRow> item(SortableFilterableTreeTable table, String pin) {
		for (TreeItem<ITreeTableRow> item : table.getTreeTable().getRoot().getChildren()) {
			ITreeTableRow row = item.getValue();
			// Any row that is not a PinMappingTableRow is cast to AssociatedDataTableRow.
			String name = row instanceof PinMappingTableRow ? ((PinMappingTableRow) row).pinName : ((AssociatedDataTableRow) row).getPinName();
			if (pin.equals(name)) {
				return item;
			}
		}
		// The error message carries the missing pin name.
		throw new AssertionError(pin);
	}

	/** The FX button of the hub with this tooltip, waited for while the panel loads. */
	static Button button(PinMappingPanel panel, String tooltip) throws Exception {
		// Same ten-second polling as open, because the FX toolbar is built after the panel
		// appears.
		for (int i = 0; i < 100; i++) {
			Button found = StandIn.fx(() -> {
				// Searches every nested AWT component for JFXPanels whose scene exists, then looks
				// inside each scene for nodes with the button style class.
				for (java.awt.Component c : allComponents(panel)) {
					if (c instanceof JFXPanel && ((JFXPanel) c).getScene() != null) {
						for (Node node : ((JFXPanel) c).getScene().getRoot().lookupAll(".button")) {
							Button b = (Button) node;
							// Only an exact tooltip match counts; the first match found is
							// returned.
							if (b.getTooltip() != null && b.getTooltip().getText().equals(tooltip)) {
								return b;
							}
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(tooltip);
	}

	/**
	 * Depth first, adding each parent before its children, so the result holds every descendant of
	 * the container.
	 */
	static java.util.List<java.awt.Component> allComponents(java.awt.Container container) {
		java.util.List<java.awt.Component> all = new java.util.ArrayList<>();
		for (java.awt.Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof java.awt.Container) {
				all.addAll(allComponents((java.awt.Container) c));
			}
		}
		return all;
	}

	/** Fires the button on the FX thread and lets the save it queues run on the event thread. */
	static void press(Button button) throws Exception {
		// Firing happens on the FX thread, and the lambda returns null only to satisfy fx's result
		// type.
		StandIn.fx(() -> {
			button.fire();
			return null;
		});
		// The pause lets the FX handler post its work to Swing. The empty invokeAndWait then
		// returns only after every earlier queued event has run, including that save.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Double-clicks the pin name in Manual mode and enters the new name in "Edit Pin Name". */
	static void rename(PinMappingPanel panel, String pin, String newName) throws Exception {
		// Finds the FX cell that shows the pin in the electrical pin name column. The column id is
		// matched on its ending, whatever precedes it.
		StandIn.fx(() -> {
			for (java.awt.Component c : allComponents(panel.getElectricalDetailsPanel())) {
				if (c instanceof JFXPanel && ((JFXPanel) c).getScene() != null) {
					for (Node node : ((JFXPanel) c).getScene().getRoot().lookupAll(".tree-table-cell")) {
						TreeTableCell<?, ?> cell = (TreeTableCell<?, ?>) node;
						if (cell.getTableColumn() != null && cell.getTableColumn().getId() != null
								&& cell.getTableColumn().getId().endsWith("\u007FElectrical Pin Name") && pin.equals(cell.getItem())) {
							// A click count of 2 with the primary button down makes this a
							// double-click, which opens the edit dialog.
							cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
									false, false, false, false, true, false, false, true, false, false, null));
							return null;
						}
					}
				}
			}
			// Thrown inside fx when no visible cell shows this pin.
			throw new IllegalStateException("no cell " + pin);
		});
		// The dialog is found by its title.
		JDialog dialog = StandIn.dialog("Edit Pin Name");
		SwingUtilities.invokeAndWait(() -> {
			// Text is entered and OK pressed on the event thread, as a user would do it.
			StandIn.find(dialog.getContentPane(), JTextField.class, f -> true).setText(newName);
			StandIn.find(dialog.getContentPane(), JButton.class, b -> b.getText().equals("OK")).doClick();
		});
		// Same pause and queue drain as press, so the rename is stored before the caller asserts.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void manualRenamesAreStoredAndKeptWhenTheComponentIsReselected() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			rename(open(standIn, "SW3"), "1", "X1");
			// Renaming pin 1, which carries net SIG, stores "1,X1" under that net's key.
			assertEquals("1,X1", standIn.object("SW3").getProperty("[PIN_SIGNAL_MAP]SIG"));
			// Switching to ECU1 and back to SW3 forces a reload, after which the row is found
			// under its stored name X1.
			open(standIn, "ECU1");
			PinMappingPanel panel = open(standIn, "SW3");
			assertEquals("X1", StandIn.fx(() -> ((PinMappingTableRow) item(panel.getElectricalDetailsPanel().table, "X1").getValue()).pinName));
			rename(panel, "2", "X2");
			// A second rename adds an entry for net LMP and leaves the SIG entry as it was.
			assertEquals("2,X2", standIn.object("SW3").getProperty("[PIN_SIGNAL_MAP]LMP"));
			assertEquals("1,X1", standIn.object("SW3").getProperty("[PIN_SIGNAL_MAP]SIG"));
		}
	}

	static void selectRows(PinMappingPanel panel, String left, String right) throws Exception {
		StandIn.fx(() -> {
			// Selects the electrical row named left and the associated data row named right; link,
			// unlink and prediction act on this pair.
			panel.getElectricalDetailsPanel().table.getTreeTable().getSelectionModel().select(item(panel.getElectricalDetailsPanel().table, left));
			panel.getMappingDetailsPanel().associatedDataTable.getTreeTable().getSelectionModel().select(item(panel.getMappingDetailsPanel().associatedDataTable, right));
			return null;
		});
	}

	static int validated(PinMappingPanel panel, String pin) throws Exception {
		// Reads the row's validated value on the FX thread. Mapped pins in these designs read 2.
		return StandIn.fx(() -> ((PinMappingTableRow) item(panel.getElectricalDetailsPanel().table, pin).getValue()).validated);
	}

	@Test
	void linkUnlinkAndAutoMapInICDModeStoreEachChange() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			PinMappingPanel panel = open(standIn, "ECU1");
			// Pin 4 of ECU1 already reads as validated when the hub opens.
			assertEquals(2, validated(panel, "4"));
			Button link = button(panel, "Link selected electrical pin"), unlink = button(panel, "Unlink selected electrical pin");
			// Each change is saved right after it is made, every time.
			for (int i = 0; i < 5; i++) {
				// Linking electrical pin 4 to ICD pin 5 writes "4,5" under SH1, and unlinking
				// removes the key altogether. Five rounds show the result stays the same on every
				// repeat.
				selectRows(panel, "4", "5");
				press(link);
				assertEquals("4,5", standIn.object("ECU1").getProperty("[PIN_SIGNAL_MAP]SH1"));
				selectRows(panel, "5", "5");
				press(unlink);
				assertNull(standIn.object("ECU1").getProperty("[PIN_SIGNAL_MAP]SH1"));
			}
			// Repeated SH1 changes leave the SIG entry "3,3" untouched.
			assertEquals("3,3", standIn.object("ECU1").getProperty("[PIN_SIGNAL_MAP]SIG"));
			// Pin 4 is linked again so AutoMap has a mapping of SH1 to rewrite.
			selectRows(panel, "4", "5");
			press(link);
			// AutoMap names each pin after the ICD pin that carries its net.
			press(panel.getElectricalDetailsPanel().autoMap);
			assertEquals("4,4", standIn.object("ECU1").getProperty("[PIN_SIGNAL_MAP]SH1"));
		}
	}

	@Test
	void libraryModeShowsTheStoredMappingAndDeleteResetsIt() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			PinMappingPanel panel = open(standIn, "SENSOR2");
			// SENSOR2's pins 1 and 2 show as validated as soon as it opens.
			assertEquals(2, validated(panel, "1"));
			assertEquals(2, validated(panel, "2"));
			selectRows(panel, "2", "2");
			press(button(panel, "Unlink selected electrical pin"));
			// Unlinking pin 2 deletes the GND entry.
			assertNull(standIn.object("SENSOR2").getProperty("[PIN_SIGNAL_MAP]GND"));
			// After unlinking, the electrical row is found under its component pin name B instead
			// of 2, and it no longer reads 2.
			assertEquals(0, validated(panel, "B"));
			Button delete = button(panel, "Delete All Component Pin Name to Device Pin Name Mappings");
			// The press runs on a pool thread so that this thread stays free to find and answer
			// the confirmation dialog. The checked exception is wrapped because a Runnable cannot
			// throw it.
			CompletableFuture<Void> pressed = CompletableFuture.runAsync(() -> {
				try {
					press(delete);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			JDialog question = StandIn.dialog("Delete Pin Mapping Details");
			SwingUtilities.invokeAndWait(() -> StandIn.find(question.getContentPane(), JButton.class, b -> b.getText().equals("Yes")).doClick());
			// Waits up to 30 seconds for the press to complete; a timeout fails the test.
			pressed.get(30, TimeUnit.SECONDS);
			SwingUtilities.invokeAndWait(() -> { });
			// Every "[PIN_SIGNAL_MAP]" property is gone, not only the ones shown in the table.
			assertTrue(standIn.object("SENSOR2").getProperties().stream().noneMatch(v -> v.getName().startsWith("[PIN_SIGNAL_MAP]")));
		}
	}

	@Test
	void pinPredictPutsTheICDPinCarryingTheSelectedNetFirst() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			PinMappingPanel panel = open(standIn, "ECU1");
			// Unmapped ICD pins come first, the one whose net matches the selected row's ahead.
			selectRows(panel, "3", "3");
			press(button(panel, "Unlink selected electrical pin"));
			// The associated selection starts on pin 1; prediction must move it to pin 3.
			selectRows(panel, "3", "1");
			press(panel.getElectricalDetailsPanel().pinPrediction);
			assertEquals("3", StandIn.fx(() -> ((AssociatedDataTableRow) panel.getMappingDetailsPanel().associatedDataTable.getTreeTable()
					.getSelectionModel().getSelectedItem().getValue()).getPinName()));
		}
	}

	@Test
	void footprintViewShowsTheSymbolAndACavityClickSelectsItsRow() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			PinMappingPanel panel = open(standIn, "SENSOR2");
			press(button(panel, "Show Footprint Connector"));
			// Gives the footprint view time to build its SVG panel before the checks.
			Thread.sleep(500);
			assertTrue(SwingUtilities.isDescendingFrom(panel.getMappingDetailsPanel().svgPanel, panel));
			// The combo box shows the connector's reference and part.
			assertEquals("J2 (CONN-2)", StandIn.find(panel.getMappingDetailsPanel().svgPanel, javax.swing.JComboBox.class, c -> true).getSelectedItem());
			// The cavity id selects the associated row of pin 2 in the table.
			panel.getMappingDetailsPanel().selectPinForID("UIDJ2-2");
			assertEquals("2", StandIn.fx(() -> ((AssociatedDataTableRow) panel.getMappingDetailsPanel().associatedDataTable.getTreeTable()
					.getSelectionModel().getSelectedItem().getValue()).getPinName()));
		}
	}

	@Test
	void pinConstraintRenamesMappedPinsOnly() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			// Each constraint result is logged as "[Constraints] <plugin name>: " followed by the
			// component, pin, net and outcome.
			standIn.host.runConstraints();
			String name = ((IXPlatformPlugin) standIn.plugin(GeneratePinsFromComponentDetailsConstraint.class)).getName();
			List<String> lines = standIn.host.outputLines();
			// SENSOR2's mapped pins A and B take the mapped names 1 and 2.
			assertTrue(lines.contains("[Constraints] " + name + ": Component SENSOR2 pin A net PWR attribute Name = 1"));
			assertTrue(lines.contains("[Constraints] " + name + ": Component SENSOR2 pin B net GND attribute Name = 2"));
			// ECU1 pin 1 on net PWR has no mapped name to take.
			assertTrue(lines.contains("[Constraints] " + name + ": Component ECU1 pin 1 net PWR matched false"));
		}
	}

	@Test
	void pinConstraintReadsOnlyThisNetsMappingAndThisPinsEntry() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			com.mentor.chs.plugin.IXAttributeSetter ecu = ((IXComponent) standIn.object("ECU1")).getAttributeSetter();
			// Pin 1 is found in the second pair of the PWR entry, so its name becomes X1.
			ecu.addProperty("[PIN_SIGNAL_MAP]PWR", "11,X11;1,X1");
			// SIGX is not net SIG, so its "3,WRONG" is never read for pin 3. The GND and SH1
			// entries list only pin 9, so pins 2 and 4 stay unmatched.
			ecu.addProperty("[PIN_SIGNAL_MAP]SIGX", "3,WRONG");
			ecu.addProperty("[PIN_SIGNAL_MAP]GND", "9,Y9");
			ecu.addProperty("[PIN_SIGNAL_MAP]SH1", "9,Y9");
			standIn.host.runConstraints();
			String name = ((IXPlatformPlugin) standIn.plugin(GeneratePinsFromComponentDetailsConstraint.class)).getName();
			List<String> lines = standIn.host.outputLines();
			assertTrue(lines.contains("[Constraints] " + name + ": Component ECU1 pin 1 net PWR attribute Name = X1"));
			for (String unlisted : List.of("3 net SIG", "2 net GND", "4 net SH1")) {
				assertTrue(lines.contains("[Constraints] " + name + ": Component ECU1 pin " + unlisted + " matched false"), unlisted);
			}
		}
	}

	@Test
	void removingOnePinsMappingKeepsTheOtherPinsMapping() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			IXComponent sensor = (IXComponent) standIn.object("SENSOR2");
			// Removing pin B's pair from PWR leaves only "A,1".
			new SaveDetailsAction().removePinMapping(sensor, "B", "PWR");
			assertEquals("A,1", sensor.getProperty("[PIN_SIGNAL_MAP]PWR"));
			// Removing the last pair deletes the property instead of leaving it empty.
			new SaveDetailsAction().removePinMapping(sensor, "A", "PWR");
			assertNull(sensor.getProperty("[PIN_SIGNAL_MAP]PWR"));
		}
	}

	@Test
	void hubKeysWithoutAComponentDoNothing() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			PinMappingPanel panel = open(standIn, "ECU1");
			// Clearing the selection empties the hub; the one-second sleep lets that happen.
			SwingUtilities.invokeAndWait(() -> standIn.select());
			Thread.sleep(1000);
			StandIn.fx(() -> {
				assertTrue(panel.getElectricalDetailsPanel().table.getTreeTable().getRoot().getChildren().isEmpty());
				panel.getElectricalDetailsPanel().table.getTreeTable().getSelectionModel().clearSelection();
				// QUOTE and ENTER are pressed with no component and no selected row. The test
				// passes if neither throws out of fx.
				for (KeyCode key : List.of(KeyCode.QUOTE, KeyCode.ENTER)) {
					panel.getElectricalDetailsPanel().table.getTreeTable().getScene().getRoot()
							.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
				}
				return null;
			});
		}
	}

	@Test
	void reorderedTableModelsKeepTheirColumnsAndEditThePinNameOnly() {
		AssociatedDataTableModel associated = new AssociatedDataTableModel();
		AssociatedDataTableRow cavity = new AssociatedDataTableRow("1");
		cavity.getAttributes().put("Gauge", "0.5");
		// The first update adds a Gauge column from the cavity's attributes.
		associated.updateModel(java.util.Set.of(cavity));
		associated.setColumnOrder(List.of("Gauge", "Pin Name"));
		// Updating again after setting the order checks that the order list does not move Gauge
		// ahead of the fixed columns.
		associated.updateModel(java.util.Set.of(cavity));
		List<String> names = new java.util.ArrayList<>();
		for (int c = 0; c < associated.getColumnCount(); c++) {
			names.add(associated.getColumnName(c));
		}
		assertEquals(List.of("Pin Name", "Connector P/N", "Footprint Pin", "Nets/Wires", "Gauge"), names);

		PinMappingTableModel pins = new PinMappingTableModel();
		PinMappingTableRow row = new PinMappingTableRow(null, new quavilia.pinmapping.tab.model.Pin("1"));
		// With order 1,0,2,3,4, a value set on column 0 leaves the pin name at "1". Only column 1
		// writes it, giving X1.
		pins.setColumnOrder(List.of(1, 0, 2, 3, 4));
		pins.setValueAt(0, row, "PWR2");
		assertEquals("1", row.pinName);
		pins.setValueAt(1, row, "X1");
		assertEquals("X1", row.pinName);
	}

	@Test
	void unmappedPinsCheckReportsWiredPinsMissingFromTheMapping() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			// Runs every design check and keeps only the unmapped-pin reports.
			standIn.host.runChecks();
			List<String> reports = standIn.host.outputLines().stream().filter(l -> l.contains("has not been mapped")).collect(Collectors.toList());
			// Seven reports in all, written as 4 + 2 + 1. None of them concern SENSOR2, and one is
			// an error for device pin 4 of ECU1.
			assertEquals(4 + 2 + 1, reports.size());
			assertTrue(reports.stream().noneMatch(l -> l.contains("SENSOR2")));
			assertTrue(reports.stream().anyMatch(l -> l.contains("Error") && l.endsWith("[DevicePin 4, Component ECU1]")));
		}
	}
}
