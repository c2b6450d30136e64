/*
 * Checks the ICD save actions end to end on sample designs opened through StandIn. Each test
 * selects objects, runs an action with host.runAction or runWithDialog, and then reads the result
 * back in three ways: the host's output lines, the selected object's "ASSOCIATED ICD(S)" property,
 * and the stored ICD fetched with icd() and flattened by signals(). Two tests write LOGIN settings
 * (PASS, LOCAL_FILE_PATH) into the user Preferences node of LoginAction's package, which is how
 * the dialog and a folder choice reach the next save.
 */
package quavilia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

import com.mentor.chs.api.icd.IXICD;
import com.mentor.chs.api.icd.IXICDAssociatedSignal;
import com.mentor.chs.api.icd.IXICDPin;

import quavilia.StandIn;

class SaveICDTest {

	/**
	 * Returns the first ICD stored under this exact name and revision, or null when none exists.
	 * Several tests assert null to prove that nothing reached the store.
	 */
	private static IXICD icd(StandIn standIn, String name, String revision) {
		return standIn.host.getICDsByNameAndRevision(name, revision).stream().findFirst().orElse(null);
	}

	/** Pin name to the attributes of its first associated signal. */
	private static Map<String, Map<String, String>> signals(IXICD icd) {
		// Keyed by the pin's "PinName" attribute, so a pin that has no associated signal gets no
		// entry at all.
		Map<String, Map<String, String>> result = new HashMap<>();
		for (IXICDPin pin : icd.getPinSignalAssociations()) {
			for (IXICDAssociatedSignal signal : pin.getAssociatedSignals()) {
				Map<String, String> values = new HashMap<>();
				// Attribute name to value; if a name occurs twice on one signal, the later value
				// replaces the earlier one.
				signal.getAttributes().forEach(v -> values.put(v.getName(), v.getValue()));
				// A pin with several signals is put once per signal, so the map it ends up with is
				// that of the last signal iterated.
				result.put(pin.getAttribute("PinName"), values);
			}
		}
		return result;
	}

	@Test
	void loginSettingsSavedInTheDialogAreUsedByTheNextSave() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			// Opens the "Login Parameters" dialog, types "wrong" into its first password field and
			// presses Save.
			standIn.runWithDialog((LoginAction) standIn.plugin(LoginAction.class), "Login Parameters",
					pane -> StandIn.find(pane, JPasswordField.class, f -> true).setText("wrong"), "Save");
			// The typed password is persisted under key PASS before any save is attempted.
			assertEquals("wrong", Preferences.userNodeForPackage(LoginAction.class).get("PASS", ""));
			standIn.select("SW3");
			// The next save reads those settings, fails to log in, and runAction returns false.
			assertFalse(standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class)));
			assertTrue(standIn.host.outputLines().contains("[Save ICD] Failed to log-in to Capital Device Modeler"));
			// A failed log-in leaves the component without an association.
			assertNull(standIn.object("SW3").getProperty("ASSOCIATED ICD(S)"));
		}
	}

	@Test
	void withALocalFolderTheZipIsWrittenThereAndNothingUploaded() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			File folder = Files.createTempDirectory("icd-out").toFile();
			// Pointing LOCAL_FILE_PATH at an existing folder sends the package to disk instead of
			// the store.
			Preferences.userNodeForPackage(LoginAction.class).put("LOCAL_FILE_PATH", folder.getPath());
			standIn.select("SW3");
			assertTrue(standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class)));
			// The file name is built from name, revision and a suffix: SW3 at revision "a" gives
			// SW3_a_ICD.zip, containing an icd.xml entry.
			try (ZipFile zip = new ZipFile(new File(folder, "SW3_a_ICD.zip"))) {
				assertTrue(new String(zip.getInputStream(zip.getEntry("icd.xml")).readAllBytes()).contains("name=\"SW3\""));
			}
			assertTrue(standIn.host.outputLines().get(0).startsWith("[Save ICD] ICD Package generated at "));
			// Null here means the local save stored no ICD.
			assertNull(icd(standIn, "SW3", "a"));
		}
	}

	@Test
	void saveMergesIntoTheAssignedICDAndOverwriteReplacesIt() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("ECU1");
			standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class));
			// The first save merges into the already assigned ICD, so its existing Supplier value
			// survives.
			assertEquals("Demo Supplier", icd(standIn, "ECU1", "a").getProperty("Supplier"));
			standIn.host.runAction((DestructiveQuaviLiaAction) standIn.plugin(DestructiveQuaviLiaAction.class));
			// The destructive action replaces the ICD, so Supplier is gone.
			assertNull(icd(standIn, "ECU1", "a").getProperty("Supplier"));
			// The leading space restricts the match to an attribute named exactly name. A count of
			// 1 shows that the overwrite replaced the stored XML rather than adding a second copy.
			assertEquals(1, standIn.storedICDs().stream().filter(xml -> xml.contains(" name=\"ECU1\"")).count());
		}
	}

	@Test
	void icdOfAComponentKeepsShieldCablePathAndOptionExpression() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("ECU1");
			standIn.host.runAction((DestructiveQuaviLiaAction) standIn.plugin(DestructiveQuaviLiaAction.class));
			Map<String, Map<String, String>> signals = signals(icd(standIn, "ECU1", "a"));
			// Pin 4 carries the shield, pin 1 the path through two signal groups, and pin 3 the
			// option expression LHD.
			assertEquals("true", signals.get("4").get("IsShield"));
			assertEquals("CAB1(shielded)/CAB2(twist)", signals.get("1").get("SignalGroupPath"));
			assertEquals("LHD", signals.get("3").get("OptionExpression"));
			// Pin 3 holds "false", so the flag is written for every signal and not only for
			// shields.
			assertEquals("false", signals.get("3").get("IsShield"));
		}
	}

	@Test
	void upRevisionSavesRevisionDotOneAndRepointsTheAssociation() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			standIn.select("ECU1");
			standIn.host.runAction((UpdateAssignedICD) standIn.plugin(UpdateAssignedICD.class));
			// The up-revision appends ".1" to revision "a" and repoints the association to
			// "ECU1:a.1".
			assertEquals("ECU1:a.1", standIn.object("ECU1").getProperty("ASSOCIATED ICD(S)"));
			assertEquals(4, icd(standIn, "ECU1", "a.1").getPinSignalAssociations().size());
		}
	}

	@Test
	void eachDesignKindSavesTheSelectedObjectsPins() throws Exception {
		// Each row reads: design, object to select, expected ICD name, expected pin count. For
		// example, in design "function" F-ECU should gain ICD ECU_CTRL:a with 2 pins.
		String[][] cases = {{"function", "F-ECU", "ECU_CTRL", "2"}, {"integrator", "SW3", "SW3", "2"}, {"logic", "SW3", "SW3", "2"}};
		for (String[] c : cases) {
			try (StandIn standIn = new StandIn(c[0], "manager")) {
				standIn.select(c[1]);
				standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class));
				// The design name is passed as the message, so a failure shows which case broke.
				assertEquals(c[2] + ":a", standIn.object(c[1]).getProperty("ASSOCIATED ICD(S)"), c[0]);
				assertEquals(Integer.parseInt(c[3]), icd(standIn, c[2], "a").getPinSignalAssociations().size(), c[0]);
			}
		}
	}

	/** A copy of the sample design in the build folder whose net SIG is named with markup characters. */
	static String designWithMarkupInNames(String design) throws Exception {
		// Reads the sample JSON and changes only the net whose Name is exactly "SIG" to SIG <&>
		// "1", with the quotes escaped for JSON.
		String json = Files.readString(new File("stubs/designs/" + design + ".json").toPath());
		Files.writeString(new File("target/markup-" + design + ".json").toPath(), json.replace("\"Name\": \"SIG\"", "\"Name\": \"SIG <&> \\\"1\\\"\""));
		// Going two folders up from stubs/designs reaches the project root, so this name points at
		// the copy written into target.
		return "../../target/markup-" + design;
	}

	@Test
	void namesWithMarkupCharactersAreStoredAsTheyAre() throws Exception {
		try (StandIn standIn = new StandIn(designWithMarkupInNames("architecture"), "manager")) {
			standIn.select("SW3");
			standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class));
			// NetName comes back with <, &, > and the quotes unchanged, not as entities.
			assertEquals("SIG <&> \"1\"", signals(icd(standIn, "SW3", "a")).get("1").get("NetName"));
		}
		try (StandIn standIn = new StandIn(designWithMarkupInNames("logic"), "manager")) {
			standIn.select("SW3");
			// The same check goes through the bulk action on the logic design.
			standIn.host.runAction((QuaviLiaBulkAction) standIn.plugin(QuaviLiaBulkAction.class));
			assertEquals("SIG <&> \"1\"", signals(icd(standIn, "SW3", "a")).get("1").get("NetName"));
		}
	}

	@Test
	void savesThatCannotBeMadeReportFailure() throws Exception {
		try (StandIn standIn = new StandIn("integrator", "manager")) {
			standIn.select("dev-SW3");
			// In the integrator design, selecting dev-SW3 makes the save report "No component
			// selected" and return false.
			assertFalse(standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class)));
			assertTrue(standIn.host.outputLines().contains("[Save ICD] No component selected"));
		}
		try (StandIn standIn = new StandIn("logic", "manager")) {
			File notAFolder = File.createTempFile("icd-out", ".txt");
			// A plain file given as the output folder makes both the single and the bulk save fail
			// for SW3.
			Preferences.userNodeForPackage(LoginAction.class).put("LOCAL_FILE_PATH", notAFolder.getPath());
			standIn.select("SW3");
			assertFalse(standIn.host.runAction((QuaviLiaAction) standIn.plugin(QuaviLiaAction.class)));
			// The bulk action's return value is not checked; only its failure line in the output
			// is.
			standIn.host.runAction((QuaviLiaBulkAction) standIn.plugin(QuaviLiaBulkAction.class));
			assertTrue(standIn.host.outputLines().contains("[Save ICD] --- Failed to save ICD for Device: SW3 ---"));
		}
	}

	@Test
	void bulkSaveSavesTheSelectedDevicesOrElseAllDevices() throws Exception {
		try (StandIn standIn = new StandIn("logic", "manager")) {
			standIn.select("SENSOR2");
			// With only SENSOR2 selected, the bulk save touches only SENSOR2, so SW3 still has no
			// ICD.
			standIn.host.runAction((QuaviLiaBulkAction) standIn.plugin(QuaviLiaBulkAction.class));
			assertEquals("SENSOR2:a", standIn.object("SENSOR2").getProperty("ASSOCIATED ICD(S)"));
			assertNull(icd(standIn, "SW3", "a"));
			// An empty selection makes the bulk action save every device.
			standIn.select();
			standIn.host.runAction((QuaviLiaBulkAction) standIn.plugin(QuaviLiaBulkAction.class));
			assertEquals("SW3:a", standIn.object("SW3").getProperty("ASSOCIATED ICD(S)"));
			// The count covers both runs, and the first run logged one such line. For example, 4
			// lines in all minus 1 gives the 3 devices saved by the full run.
			assertEquals(3, standIn.host.outputLines().stream().filter(l -> l.contains("--- Saving ICD for Device")).count() - 1);
		}
	}

	@Test
	void bulkOverwriteAsksFirstAndOverwritesOnYes() throws Exception {
		try (StandIn standIn = new StandIn("logic", "manager")) {
			standIn.select("ECU1");
			// Answering "No" to "Overwrite ICD Details" leaves the merged ICD with its Supplier;
			// "Yes" then replaces it.
			standIn.runWithDialog((BulkICDOverwrite) standIn.plugin(BulkICDOverwrite.class), "Overwrite ICD Details", pane -> { }, "No");
			assertEquals("Demo Supplier", icd(standIn, "ECU1", "a").getProperty("Supplier"));
			standIn.runWithDialog((BulkICDOverwrite) standIn.plugin(BulkICDOverwrite.class), "Overwrite ICD Details", pane -> { }, "Yes");
			assertNull(icd(standIn, "ECU1", "a").getProperty("Supplier"));
		}
	}
}
