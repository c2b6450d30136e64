package quavilia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.Test;

import com.mentor.chs.api.IXConnectivityObject;
import com.mentor.chs.api.IXObject;

import base.svg.SVGPanel;
import quavilia.StandIn;
import quavilia.model.ICD;
import quavilia.tab.SVGBuilder;

class ICDManagementTest {

	private static void runLater(StandIn standIn, Class<?> action) {
		// `invokeLater` returns at once, so the test thread is free to find and answer the modal
		// dialog the action opens.
		SwingUtilities.invokeLater(() -> standIn.host.runAction((com.mentor.chs.plugin.action.IXAction) standIn.plugin(action)));
	}

	private static IXObject icdObject(StandIn standIn, String uid) {
		// Picks the host ICD object with this id and throws if none has it.
		return standIn.host.model.icds().stream().filter(i -> i.getID().equals(uid)).findFirst().orElseThrow();
	}

	@Test
	void drawingsGiveEveryCavityARowOfItsOwn() throws Exception {
		String json = Files.readString(Paths.get("stubs/designs/integrator.json"));
		// Removing the mating line leaves cavity 2 of slot SW3 unmated in a copy of the design.
		Files.writeString(Paths.get("target/unmated-integrator.json"), json.replace("\"matedDevicePin\": \"SW3.2\",", ""));
		// The host loads "stubs/designs/" + name + ".json", so this relative name resolves to
		// target/unmated-integrator.json.
		try (StandIn standIn = new StandIn("../../target/unmated-integrator", "manager")) {
			// cavity 2 of slot SW3 is mated to no device pin
			assertTrue(new SVGBuilder().drawPinList((IXConnectivityObject) standIn.object("SW3"), standIn.host, null).contains(">J3</text>"));
			// the footprint's cavity 3 has no pin in ICD ECU1 any more
			java.io.File xml = new java.io.File(standIn.store, "UIDECU1A/icd.xml");
			// The drawing is made before the stored XML is edited, so the two can be compared.
			String full = new SVGBuilder().drawICD(standIn.host.getICDsByNameAndRevision("ECU1", "a").iterator().next(), null, true);
			Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replaceAll("(?s)<pinsignalassociation id=\"_12\".*?</pinsignalassociation>", ""));
			// Moves the file's modification time two seconds on, so the next draw sees a newer
			// file than the one behind `full`.
			xml.setLastModified(xml.lastModified() + 2000);
			String svg = new SVGBuilder().drawICD(standIn.host.getICDsByNameAndRevision("ECU1", "a").iterator().next(), null, true);
			// The x position of the J1 label is the column where that connector's cavity numbers
			// are drawn.
			java.util.regex.Matcher connector = java.util.regex.Pattern.compile("<text x=\"(\\d+)\"[^>]*>J1</text>").matcher(svg);
			assertTrue(connector.find());
			// Single-digit labels at that same x are cavity numbers, and each one's y gives its
			// row.
			java.util.regex.Matcher cavities = java.util.regex.Pattern.compile("<text x=\"" + connector.group(1) + "\" y=\"(\\d+)\"[^>]*>\\d</text>").matcher(svg);
			java.util.Set<String> rows = new java.util.HashSet<>();
			int count = 0;
			for (; cavities.find(); count++) {
				rows.add(cavities.group(1));
			}
			// Five labels on five distinct y values: each cavity keeps its own row, including the
			// one with no ICD pin.
			assertEquals(5, count);
			assertEquals(5, rows.size());
			// every cavity still takes one row, so the drawing and its device box are as high as before
			assertEquals(full.substring(0, full.indexOf('>')), svg.substring(0, svg.indexOf('>')));
		}
	}

	@Test
	void previewsShowTheDrawingOfAnICDOrOfAComponent() throws Exception {
		try (StandIn standIn = new StandIn("logic", "manager")) {
			standIn.host.select(List.of(icdObject(standIn, "UIDSENSORB")));
			runLater(standIn, PreviewICDAction.class);
			// The preview dialog is titled with the selected ICD's name, and its content pane is
			// an `SVGPanel`.
			JDialog preview = StandIn.dialog("SENSOR");
			assertTrue(preview.getContentPane() instanceof SVGPanel);
			preview.dispose();
		}
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("ECU1");
			runLater(standIn, PreviewGeneratedComponentAction.class);
			JDialog preview = StandIn.dialog("ECU1");
			assertTrue(preview.getContentPane() instanceof SVGPanel);
			preview.dispose();
		}
	}

	@Test
	void assignDialogWritesTheChosenICDAndCancelWritesNothing() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("SENSOR2");
			AssignICDToComponentAction assign = (AssignICDToComponentAction) standIn.plugin(AssignICDToComponentAction.class);
			// Cancel must leave the component without any associated ICD property.
			standIn.runWithDialog(assign, "Associate ICD to SENSOR2", pane -> { }, "Cancel");
			assertNull(standIn.object("SENSOR2").getProperty("ASSOCIATED ICD(S)"));
			standIn.runWithDialog(assign, "Associate ICD to SENSOR2", pane -> {
				JTable table = StandIn.find(pane, JTable.class, t -> true);
				for (int r = 0; r < table.getRowCount(); r++) {
					// Selects the row whose first column is SENSOR before "Select ICD" is pressed.
					if ("SENSOR".equals(table.getValueAt(r, 0))) {
						table.setRowSelectionInterval(r, r);
					}
				}
			}, "Select ICD");
			IXObject sensor = standIn.object("SENSOR2");
			// The association is stored as name:revision.
			assertEquals("SENSOR:b", sensor.getProperty("ASSOCIATED ICD(S)"));
			// OptionExpression and PartNumber are copied as attributes, not as properties, while
			// Supplier is copied as a property.
			assertEquals("HEATED", sensor.getAttribute("OptionExpression"));
			assertNull(sensor.getProperty("OptionExpression"));
			assertEquals("PN-SENSOR", sensor.getAttribute("PartNumber"));
			assertEquals("Demo Supplier", sensor.getProperty("Supplier"));
		}
	}

	@Test
	void compareFindsTheICDOfADeviceOrOfTwoICDsAndElseSaysSo() throws Exception {
		try (StandIn standIn = new StandIn("logic", "manager")) {
			standIn.select("ECU1");
			// One selected device opens the ICD-versus-component compare, and two selected ICDs
			// open the ICD-versus-ICD compare.
			runLater(standIn, CompareICDs.class);
			StandIn.dialog("Compare ICD with Component").dispose();
			standIn.host.select(List.of(icdObject(standIn, "UIDECU1A"), icdObject(standIn, "UIDSENSORB")));
			runLater(standIn, CompareICDs.class);
			StandIn.dialog("Compare ICD with ICD").dispose();
			standIn.select("SW3");
			// For SW3 the action shows "Cannot Compare ICD" and is expected to return false once
			// OK is pressed.
			assertFalse(standIn.runWithDialog((CompareICDs) standIn.plugin(CompareICDs.class), "Cannot Compare ICD", pane -> { }, "OK"));
		}
	}

	@Test
	void mismatchCheckNamesWhatOnlyOneSideHas() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			ICD check = new ICD(standIn.icd("SWITCH", "a"));
			check.checkForMismatch(standIn.icd("SWITCH", "a"), (IXConnectivityObject) standIn.object("SW3"), standIn.host);
			// An ICD checked against its own slot SW3 gives no mismatch.
			assertFalse(check.mismatch);
			check.checkForMismatch(standIn.icd("ECU1", "a"), (IXConnectivityObject) standIn.object("ECU1"), standIn.host);
			assertFalse(check.mismatch);
			// A pin present only on the ICD sets `info` and not `mismatch`.
			assertTrue(check.info);
			assertEquals(List.of("Pin 5 is defined on the ICD but not on the component"), check.messages);
			// In an ICD-to-ICD compare the second ICD is worded as "the component" in the
			// messages.
			check.compareICDtoICD(standIn.icd("SENSOR", "b"), standIn.icd("SWITCH", "a"));
			assertTrue(check.mismatch);
			assertTrue(check.messages.contains("Conductor PWR is defined on the ICD but not on the component"));
			assertTrue(check.messages.contains("Conductor LMP is defined on the Component but not on the ICD"));
			assertTrue(check.messages.contains("Pin 1 is defined on the Component but not on the ICD"));
		}
		try (StandIn standIn = new StandIn("integrator", "manager")) {
			ICD check = new ICD(standIn.icd("SWITCH", "a"));
			check.checkForMismatch(standIn.icd("SWITCH", "a"), (IXConnectivityObject) standIn.object("SW3"), standIn.host);
			// In the integrator design, the same SWITCH check on SW3 reports conductor LMP as
			// present only on the ICD.
			assertEquals(List.of("Conductor LMP is defined on the ICD but not on the component"), check.messages);
		}
	}

	/** Opens the import dialog, ticks the named ICDs, sets Collapse Cables and imports; returns the written XML. */
	private static String importICDs(StandIn standIn, boolean collapse, String... names) throws Exception {
		// Output lines are counted first, so the line this import adds can be told from older
		// ones.
		int before = standIn.host.outputLines().size();
		runLater(standIn, ImportICDsAsSystemDesignAction.class);
		JFXPanel panel = (JFXPanel) StandIn.dialog("Select ICDs to Import").getContentPane();
		// Waits up to about ten seconds for the FX scene to show at least four check boxes before
		// ticking any.
		for (int i = 0; i < 100 && (panel.getScene() == null || StandIn.fx(() -> panel.getScene().getRoot().lookupAll(".check-box").size()) < 4); i++) {
			Thread.sleep(100);
		}
		StandIn.fx(() -> {
			for (Node node : panel.getScene().getRoot().lookupAll(".check-box")) {
				// Boxes inside table cells tick ICD rows and are toggled with `fire`. Any other
				// box is Collapse Cables, which is set directly to `collapse`.
				if (node.getParent() instanceof TableCell) {
					ICD icd = (ICD) ((TableCell<?, ?>) node.getParent()).getTableRow().getItem();
					if (icd != null && List.of(names).contains(icd.name)) {
						((CheckBox) node).fire();
					}
				} else {
					((CheckBox) node).setSelected(collapse);
				}
			}
			for (Node node : panel.getScene().getRoot().lookupAll(".button")) {
				if (((Button) node).getText().equals("Import Selected ICDs")) {
					((Button) node).fire();
				}
			}
			return null;
		});
		// The import has finished once a new output line appears.
		for (int i = 0; i < 100 && standIn.host.outputLines().size() == before; i++) {
			Thread.sleep(100);
		}
		String line = standIn.host.outputLines().get(before);
		// The written file's path lies between "] " and " has been copied" in that line.
		return Files.readString(Paths.get(line.substring(line.indexOf("] ") + 2, line.indexOf(" has been copied"))));
	}


	private static long count(String text, String part) {
		// Every occurrence is removed and the lost length divided by the part's length. For
		// example, "abab" and "ab" give (4 - 0) / 2 = 2 non-overlapping matches.
		return (text.length() - text.replace(part, "").length()) / part.length();
	}

	@Test
	void importWritesOneFunctionPerTickedICDAndMergesSignalsByName() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			String xml = importICDs(standIn, false, "ECU1", "SENSOR");
			// One function per ticked ICD, and PWR, shared by ECU1 and SENSOR, becomes a single
			// signal.
			assertEquals(2, count(xml, "<function "));
			assertEquals(1, count(xml, "name=\"PWR\">"));
			// The merged PWR signal connects at least two ports whose ids start with "p_".
			assertTrue(xml.matches("(?s).*name=\"PWR\">\\s*<connection port=\"p_\\d+\"/>\\s*<connection port=.*"));
			// A new opening starts with nothing ticked, and an ICD without properties still gets FROM_ICD.
			String second = importICDs(standIn, false, "SWITCH");
			assertEquals(1, count(second, "<function "));
			assertEquals(1, count(second, "name=\"FROM_ICD\" stability=\"fixed\" type=\"String\" val=\"UIDSWITCHA\""));
			String collapsed = importICDs(standIn, true, "ECU1");
			// With Collapse Cables on, cable CAB2 becomes one signal named "CAB2(twist)" and GND
			// is not written.
			assertEquals(1, count(collapsed, "name=\"CAB2(twist)\">"));
			assertFalse(collapsed.contains("name=\"GND\""));
		}
	}

	@Test
	void redundantAssignmentCheckReportsOnlyAMissingICD() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			// Only the missing-ICD report is counted, so other check output does not affect the
			// test.
			standIn.host.runChecks();
			List<String> reports = standIn.host.outputLines().stream().filter(l -> l.contains("has been assigned an ICD that does not exist")).collect(Collectors.toList());
			assertEquals(1, reports.size());
			// The one report names component LAMP4, whose assigned ICD is not in the store.
			assertTrue(reports.get(0).endsWith("[Component LAMP4]"));
		}
	}

	@Test
	void constraintsTakeFootprintAndPinNameFromTheICD() throws Exception {
		try (StandIn standIn = new StandIn("integrator", "manager")) {
			standIn.host.runConstraints();
			String name = ((com.mentor.chs.plugin.IXPlatformPlugin) standIn.plugin(quavilia.constraints.FootprintFromICDConstraint.class)).getName();
			// The footprint constraint reports slot, device, library part and footprint in a
			// single output line.
			assertTrue(standIn.host.outputLines().contains("[Constraints] " + name + ": Slot ECU1 device ECU1 library part PN-ECU footprint FP-ECU"));
		}
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.host.runConstraints();
			List<String> lines = standIn.host.outputLines();
			String at = "[Constraints] " + ((com.mentor.chs.plugin.IXPlatformPlugin) standIn.plugin(quavilia.constraints.SetDevicePinNameFromICDConstraint.class)).getName()
					+ ": Component ECU1 pin 3 net SIG";
			// On failure, every output line is shown to help find the expected one.
			assertTrue(lines.contains(at + " attribute Name = 3"), String.join("\n", lines));
			assertTrue(lines.contains(at + " attribute OptionExpression = LHD"));
			assertTrue(lines.contains(at + " property PinFunction = SIG"));
			// For SW3 the pin-name constraint reports that pin 1 on net SIG did not match.
			assertTrue(lines.contains("[Constraints] " + ((com.mentor.chs.plugin.IXPlatformPlugin) standIn.plugin(quavilia.constraints.SetDevicePinNameFromICDConstraint.class)).getName()
					+ ": Component SW3 pin 1 net SIG matched false"));
		}
	}
}
