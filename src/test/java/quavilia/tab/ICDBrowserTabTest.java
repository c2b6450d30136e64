/*
 * Checks the ICD browser tab placed in the host's design tab. The table helper locates its JTable
 * by name and row finds a row by the ICD name in column 0. clickRow and click reproduce user input
 * on the event thread. Tests then assert on the table's cells, on the stored ICD files, or on the
 * association and attributes written to selected components.
 */
package quavilia.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quavilia.StandIn;

class ICDBrowserTabTest {

	private static JTable table(StandIn standIn) {
		// The table is found by its component name, not by its position.
		return StandIn.find(standIn.host.designTab, JTable.class, t -> "ICD_TABLE".equals(t.getName()));
	}

	/**
	 * Returns the first row whose column 0 equals the name and throws AssertionError when none
	 * does.
	 */
	private static int row(JTable table, String name) {
		for (int r = 0; r < table.getRowCount(); r++) {
			if (name.equals(table.getValueAt(r, 0))) {
				return r;
			}
		}
		throw new AssertionError(name);
	}

	/** Selects the row and clicks it, as a user does. */
	private static void clickRow(JTable table, int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Selecting cell (row, 0) before the click lets listeners that read the selection see
			// the clicked row.
			table.setRowSelectionInterval(row, row);
			table.setColumnSelectionInterval(0, 0);
			MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
			// The event is handed straight to every registered listener instead of being posted to
			// the queue.
			for (MouseListener listener : table.getMouseListeners()) {
				listener.mouseClicked(click);
			}
		});
	}

	/** Clicks the toolbar button as a user does and lets the actions it queues run. */
	private static void click(StandIn standIn, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> StandIn.find(standIn.host.designTab, JButton.class, b -> name.equals(b.getName())).doClick());
		// The first empty call drains events queued by doClick; the second drains any those events
		// queue in turn.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void tableListsTheICDsWithAssignmentAndMismatchIcon() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			JTable table = table(standIn);
			List<Object> names = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++) {
				names.add(table.getValueAt(r, 0));
			}
			assertEquals(List.of("ECU1", "SENSOR", "SWITCH"), names);
			// Column 5 holds an HTML link naming the assigned component, and it is empty for
			// SWITCH.
			assertEquals("<html><a href=\"\">Component ECU1</a></html>", table.getValueAt(row(table, "ECU1"), 5));
			// ICD ECU1 has pin 5 that the component lacks, and nothing missing on either side.
			assertTrue(table.getValueAt(row(table, "ECU1"), 6) instanceof Icon);
			assertEquals("", table.getValueAt(row(table, "SWITCH"), 5));
		}
	}

	@Test
	void refreshInAnIntegratorDesignListsTheStoredICDs() throws Exception {
		try (StandIn standIn = new StandIn("integrator", "manager")) {
			JTable table = table(standIn);
			// Deleting the files in the UIDSENSORB folder of the store and refreshing drops the
			// table from 3 rows to 2.
			assertEquals(3, table.getRowCount());
			for (File file : new File(standIn.store, "UIDSENSORB").listFiles()) {
				file.delete();
			}
			click(standIn, "_refresh_flat");
			assertEquals(2, table(standIn).getRowCount());
		}
	}

	@Test
	void aTabKeepsItsPreviewsWhenAnotherDesignsTabCloses() throws Exception {
		try (StandIn first = new StandIn("architecture", "manager"); StandIn second = new StandIn("integrator", "manager")) {
			// Destroying the second design's tab must not clear the first tab's previews, so
			// clicking ECU1 still loads an SVG document.
			SwingUtilities.invokeAndWait(() -> ((ICDBrowserTab) second.plugin(ICDBrowserTab.class)).destroy());
			JTable table = table(first);
			clickRow(table, row(table, "ECU1"));
			assertTrue(StandIn.find(first.host.designTab, base.svg.SVGPanel.class, p -> true).getCurrentDocument() != null);
		}
	}

	@Test
	void assignUnassignAndAutoAssignButtonsChangeTheAssociation() throws Exception {
		try (StandIn standIn = new StandIn("architecture", "manager")) {
			JTable table = table(standIn);
			// Assigning SENSOR to the selected SENSOR2 stores "SENSOR:b" and copies the ICD's part
			// number onto the component.
			standIn.select("SENSOR2");
			clickRow(table, row(table, "SENSOR"));
			click(standIn, "_link_icd");
			assertEquals("SENSOR:b", standIn.object("SENSOR2").getProperty("ASSOCIATED ICD(S)"));
			assertEquals("PN-SENSOR", standIn.object("SENSOR2").getAttribute("PartNumber"));

			clickRow(table, row(table, "ECU1"));
			// Unassign acts on the component named in the clicked ICD row, here ECU1.
			click(standIn, "_unassign_icd");
			assertNull(standIn.object("ECU1").getProperty("ASSOCIATED ICD(S)"));

			// SW3 is the Role of ICD SWITCH; ECU1 is no ICD's Role.
			click(standIn, "_auto_assign");
			assertEquals("SWITCH:a", standIn.object("SW3").getProperty("ASSOCIATED ICD(S)"));
			assertNull(standIn.object("ECU1").getProperty("ASSOCIATED ICD(S)"));
		}
	}
}
