/*
 * Tests the Swing tables and the JavaFX tree tables. The checks cover number-aware sorting,
 * per-column filters set from header popups, typed fields or code, CSV export, and whether global
 * AWT listeners get cleaned up. Swing tests show a table in a frame, send header clicks or presses
 * to it on the event thread, and read the rows back in view order. FX tests build the tree tables
 * and touch them only through `StandIn.fx`, so everything runs on the JavaFX thread. A small
 * two-column `Model` with three rows serves as their data.
 */
package base.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import base.tables.export.TableToCSVExporter;
import base.tables.fx.AdvancedFilterableTreeTable;
import base.tables.fx.ITreeTableRow;
import base.tables.fx.SaveableTreeTableViewModel;
import base.tables.fx.SortableFilterableTreeTable;
import quavilia.StandIn;

class TablesTest {

	private static DefaultTableModel model() {
		// The names test number-aware order (ICD2 before ICD10), and the notes hold one empty
		// string and one null so that blank handling can be checked.
		return new DefaultTableModel(new Object[][]{{"ICD10", "x"}, {"ICD2", ""}, {"A", "y"}, {"B", null}}, new Object[]{"Name", "Note"});
	}

	private static List<Object> column(JTable table, int col) {
		List<Object> values = new ArrayList<>();
		// `JTable.getValueAt` takes view indices, so the list follows the current sort, filter and
		// column order.
		for (int r = 0; r < table.getRowCount(); r++) {
			values.add(table.getValueAt(r, col));
		}
		return values;
	}

	private static JFrame show(JTable table) throws Exception {
		JFrame frame = new JFrame("table");
		SwingUtilities.invokeAndWait(() -> {
			frame.add(new JScrollPane(table));
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
		return frame;
	}

	/** Clicks the header of column col, in its upper or lower half. */
	private static void clickHeader(JTable table, int col, boolean lower) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			java.awt.Rectangle cell = table.getTableHeader().getHeaderRect(col);
			// Two pixels from the top edge or from the bottom edge picks the upper or lower half
			// of the header.
			int y = lower ? table.getTableHeader().getHeight() - 2 : 2;
			// The click goes to the table's own `mouseClicked` and not through event dispatch, so
			// the table class must implement `MouseListener`. x is the middle of the header cell.
			MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + cell.width / 2, y, 1, false);
			((java.awt.event.MouseListener) table).mouseClicked(click);
		});
	}

	@Test
	void headerClicksSortNumberAwareAndToggleTheOrder() throws Exception {
		SortableTable table = new SortableTable(model());
		JFrame frame = show(table);
		// Rows already show ascending on first display, and the digits compare as numbers: 2 < 10
		// puts ICD2 before ICD10.
		assertEquals(List.of("A", "B", "ICD2", "ICD10"), column(table, 0));
		// A click in the upper half of a header that is already sorted turns the order to
		// descending.
		clickHeader(table, 0, false);
		assertEquals(List.of("ICD10", "ICD2", "B", "A"), column(table, 0));
		frame.dispose();
	}

	@Test
	void headerFilterPopupListsValuesAndBlanksAndFiltersOnThem() throws Exception {
		SortableFilterableTable table = new SortableFilterableTable(model());
		JFrame frame = show(table);
		// A click in the lower half of the Note header opens that column's filter popup instead of
		// sorting.
		clickHeader(table, 1, true);
		List<String> items = new ArrayList<>();
		JPopupMenu popup = null;
		// The popup may sit in any showing window's root pane, so each one is searched until the
		// first showing popup turns up.
		for (java.awt.Window window : java.awt.Window.getWindows()) {
			if (popup == null && window.isShowing() && window instanceof javax.swing.RootPaneContainer) {
				popup = StandIn.find(((javax.swing.RootPaneContainer) window).getRootPane(), JPopupMenu.class, JPopupMenu::isShowing);
			}
		}
		for (MenuElement element : popup.getSubElements()) {
			items.add(((JMenuItem) element).getText());
		}
		// The entries are "All", then "(Blanks)", then each distinct value. The row with "" and
		// the row with null both fall under "(Blanks)".
		assertEquals(List.of("All", "(Blanks)", "x", "y"), items);
		JPopupMenu shown = popup;
		// Item 1 is "(Blanks)", which leaves B (null note) and ICD2 (empty note) in sorted order.
		SwingUtilities.invokeAndWait(() -> ((JMenuItem) shown.getSubElements()[1]).doClick());
		assertEquals(List.of("B", "ICD2"), column(table, 0));
		// Selecting a value replaces the blanks filter on that column, so only ICD10 with note "x"
		// remains.
		SwingUtilities.invokeAndWait(() -> table.setFilter(1, "x"));
		assertEquals(List.of("ICD10"), column(table, 0));
		SwingUtilities.invokeAndWait(() -> table.setFilter(1, "All"));
		// "All" removes the column's filter, bringing back all four rows.
		assertEquals(4, table.getRowCount());
		frame.dispose();
	}

	@Test
	void configurableTableAppliesEveryColumnsFilterAfterColumnsMove() throws Exception {
		SortableFilterableConfigurableTable table = new SortableFilterableConfigurableTable(model());
		SwingUtilities.invokeAndWait(() -> {
			// After the move, view column 0 is Note and view column 1 is Name. The filters below
			// use these view indices.
			table.moveColumn(1, 0);
			table.setFilter(0, "(Blanks)");
			table.setFilter(1, "ICD10");
			table.setFilter(1, "B");
			// Filters are set first and `performFilter` then applies them together on the event
			// thread.
			table.performFilter();
		});
		// a blank Note passes that column only; the Name filter still holds
		assertEquals(List.of("B"), column(table, 1));
	}

	/** The global AWT listeners that this table class registers. */
	private static long listeners(Class<?> table) {
		// Each registered listener is unwrapped from its proxy and matched by class-name prefix,
		// so nested and anonymous classes of the table count too.
		return java.util.Arrays.stream(java.awt.Toolkit.getDefaultToolkit().getAWTEventListeners())
				.filter(l -> ((java.awt.event.AWTEventListenerProxy) l).getListener().getClass().getName().startsWith(table.getName())).count();
	}

	/** Presses the header of view column col in its lower half, x pixels from the column's left edge. */
	private static void pressHeader(JTable table, int col, int x) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			java.awt.Rectangle cell = table.getTableHeader().getHeaderRect(col);
			// Unlike `clickHeader`, this sends a left-button press through the header's normal
			// event dispatch.
			table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + x,
					table.getTableHeader().getHeight() - 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	void popupTableListsTheColumnsValuesAndAppliesTypedFilters() throws Exception {
		// Two rows without blanks, so the Note popup is expected to list no "(Blanks)" entry.
		SortableFilterablePopupTable table = new SortableFilterablePopupTable(new DefaultTableModel(
				new Object[][]{{"ICD10", "x"}, {"ICD2", "y"}}, new Object[]{"Name", "Note"}));
		JFrame frame = show(table);
		SwingUtilities.invokeAndWait(() -> table.moveColumn(1, 0));
		// Width of the moved Note column, now in view position 0. The arrow press below and the
		// field's expected position are both computed from it.
		int width = table.getTableHeader().getHeaderRect(0).width;
		// the drop arrow at the right of the moved Note column lists the notes
		pressHeader(table, 0, width - 5);
		JPopupMenu popup = StandIn.find(frame.getLayeredPane(), JPopupMenu.class, JPopupMenu::isShowing);
		List<String> items = new ArrayList<>();
		for (MenuElement element : popup.getSubElements()) {
			items.add(((JMenuItem) element).getText());
		}
		assertEquals(List.of("All", "x", "y"), items);
		// The popup is hidden so the next press starts with no menu showing.
		SwingUtilities.invokeAndWait(() -> popup.setVisible(false));

		// the field left of the arrow lies over the header and filters on Enter, then goes
		pressHeader(table, 1, 5);
		JTextField field = StandIn.find(frame.getLayeredPane(), JTextField.class, JTextField::isShowing);
		// View column 1 starts at x = width, so the field's top-left is expected at that x and at
		// half the header height, converted into layered-pane coordinates.
		assertEquals(SwingUtilities.convertPoint(table.getTableHeader(), width, table.getTableHeader().getHeight() / 2, frame.getLayeredPane()), field.getLocation());
		SwingUtilities.invokeAndWait(() -> {
			field.setText("ICD2");
			// Enter is sent as a key release, which applies the typed text as Name's filter.
			field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
			// A mouse entering the field after Enter is expected to remove the field.
			field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		});
		assertEquals(List.of("ICD2"), column(table, 1));
		// The popup table must leave no global AWT listener behind after filtering.
		assertEquals(0, listeners(SortableFilterablePopupTable.class));
		// A null parent shows the field was removed from the layered pane.
		assertEquals(null, field.getParent());
		frame.dispose();
	}

	@Test
	void textTableListensForClicksOnlyWhileInAWindowWithALayeredPane() throws Exception {
		SortableFilterableTextTable table = new SortableFilterableTextTable(model());
		// A `JWindow` rather than a `JFrame`: two lower-half header clicks there are expected to
		// register no global listener.
		javax.swing.JWindow window = new javax.swing.JWindow();
		SwingUtilities.invokeAndWait(() -> {
			window.add(new JScrollPane(table));
			window.setSize(400, 300);
			window.setVisible(true);
		});
		clickHeader(table, 0, true);
		clickHeader(table, 0, true);
		assertEquals(0, listeners(SortableFilterableTextTable.class));
		SwingUtilities.invokeAndWait(window::dispose);

		SortableFilterableTextTable framed = new SortableFilterableTextTable(model());
		JFrame frame = show(framed);
		// In a frame, one lower-half click registers exactly one global listener, and disposing
		// the frame removes it again.
		clickHeader(framed, 0, true);
		assertEquals(1, listeners(SortableFilterableTextTable.class));
		SwingUtilities.invokeAndWait(frame::dispose);
		assertEquals(0, listeners(SortableFilterableTextTable.class));
	}

	@Test
	void textTableDrawsComboColumnsAsCombosAndFiltersBySubstring() throws Exception {
		SortableFilterableTextTable table = new SortableFilterableTextTable(model());
		table.setColumnToCombo(1);
		// Header renderers are asked for a component directly, with row -1 as the header row.
		// Column 1 was made a combo, and column 0 keeps a text field.
		Component combo = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "Note", false, false, -1, 1);
		Component text = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "Name", false, false, -1, 0);
		assertTrue(StandIn.find((java.awt.Container) combo, JComboBox.class, c -> true) != null);
		assertTrue(StandIn.find((java.awt.Container) text, JTextField.class, c -> true) != null);
		// The text filter matches a substring while ignoring case: "icd" keeps ICD2 and ICD10 and
		// drops A and B.
		SwingUtilities.invokeAndWait(() -> table.setFilter(0, "icd"));
		assertEquals(List.of("ICD2", "ICD10"), column(table, 0));
	}

	@Test
	void tablesExportTheirVisibleRowsAsCsv() throws Exception {
		SortableFilterableTable table = new SortableFilterableTable(model());
		// Filtering Note to "y" leaves only row A, and only visible rows are exported.
		SwingUtilities.invokeAndWait(() -> table.setFilter(1, "y"));
		File dir = Files.createTempDirectory("csv").toFile();
		// `saveTable` quotes each cell but not the header, and puts no newline after the last row.
		table.saveTable(new File(dir, "striped.csv"));
		assertEquals("Name,Note\n\"A\",\"y\"", Files.readString(new File(dir, "striped.csv").toPath()));
		// The exporter adds ".csv" to a name without an extension and ends every row with a
		// newline.
		TableToCSVExporter.exportToCSV(table, new File(dir, "exported"));
		assertEquals("Name,Note\n\"A\",\"y\"\n", Files.readString(new File(dir, "exported.csv").toPath()));
		// quotes inside a field are doubled, and a header name with a comma is quoted
		SortableTable quoted = new SortableTable(new DefaultTableModel(new Object[][]{{"12\" rack", "x"}}, new Object[]{"Size, in", "Note"}));
		quoted.saveTable(new File(dir, "quoted.csv"));
		assertEquals("\"Size, in\",Note\n\"12\"\" rack\",\"x\"", Files.readString(new File(dir, "quoted.csv").toPath()));
		// A name that already ends in ".csv" is used as given.
		TableToCSVExporter.exportToCSV(quoted, new File(dir, "quoted-export.csv"));
		assertEquals("Size, in,Note\n\"12\"\" rack\",\"x\"\n", Files.readString(new File(dir, "quoted-export.csv").toPath()));
	}

	// ---- FX tree tables ----

	static class Row extends ITreeTableRow {
		/**
		 * Plain row values. `Model` reads column 0 from `name` and column 1 from `note`.
		 */
		final String name, note;

		Row(String name, String note) {
			this.name = name;
			this.note = note;
		}
	}

	static class Model extends SaveableTreeTableViewModel {
		/**
		 * The third note holds a double quote, so the CSV test can check quote doubling.
		 */
		final ObservableList<ITreeTableRow> rows = FXCollections.observableArrayList(new Row("ICD10", "x"), new Row("ICD2", "y"), new Row("A", "2\" x"));

		public String getColumnName(int col) {
			return col == 0 ? "Name" : "Note";
		}

		public Object getValueAt(int col, ITreeTableRow row) {
			return col == 0 ? ((Row) row).name : ((Row) row).note;
		}

		public ObservableList<ITreeTableRow> getRows() {
			return rows;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getCSSStyleSheet() {
			return "";
		}

		public String getCellStyle(int col, ITreeTableRow row) {
			return "";
		}

		public String getCellStyleClass(int col, ITreeTableRow row) {
			// A row-specific style class lets a test see which row a reused cell was last styled
			// for.
			return "row-" + ((Row) row).name;
		}

		public ImageView getImage(int col, ITreeTableRow row) {
			return null;
		}
	}



	/**
	 * The root's direct children in their current order, which reflects sorting and filtering.
	 */
	private static List<String> names(SortableFilterableTreeTable table) {
		List<String> names = new ArrayList<>();
		for (TreeItem<ITreeTableRow> item : table.getTreeTable().getRoot().getChildren()) {
			names.add(((Row) item.getValue()).name);
		}
		return names;
	}

	@Test
	void treeTableSortsFiltersByTextAndSavesCsv() throws Exception {
		// JavaFX controls are built and changed only on the FX thread, through `StandIn.fx`.
		SortableFilterableTreeTable table = StandIn.fx(() -> new SortableFilterableTreeTable(new Model()));
		assertEquals(List.of("ICD2", "ICD10"), StandIn.fx(() -> {
			TreeTableColumn<ITreeTableRow, ?> name = table.getTreeTable().getColumns().get(0);
			table.getTreeTable().getSortOrder().add(name);
			table.getTextFilters().get(0).setText("icd");
			// Sorting on the Name column with the "icd" text filter drops A and orders ICD2 before
			// ICD10, comparing the digits as numbers.
			table.getTreeTable().sort();
			return names(table);
		}));
		File csv = File.createTempFile("tree", ".csv");
		// The saved CSV still holds all three rows in model order, so saving ignores the filter
		// and sort. The embedded quote in `2" x` is doubled.
		table.saveTable(csv);
		assertEquals("Name,Note\n\"ICD10\",\"x\"\n\"ICD2\",\"y\"\n\"A\",\"2\"\" x\"", Files.readString(csv.toPath()));
	}

	@Test
	void treeTableFiltersAfterItsRowsAreRebuiltAndRestylesReusedCells() throws Exception {
		SortableFilterableTreeTable table = StandIn.fx(() -> new SortableFilterableTreeTable(new Model()));
		assertEquals(List.of("ICD10", "ICD2"), StandIn.fx(() -> {
			// The rows are rebuilt first, then the filter is typed, so the check is that filtering
			// works on the rebuilt items.
			table.updateModel();
			VBox header = (VBox) table.getTreeTable().getColumns().get(0).getGraphic();
			((TextField) header.getChildren().get(1)).setText("icd");
			return names(table);
		}));
		assertEquals(List.of("row-ICD2"), StandIn.fx(() -> {
			@SuppressWarnings("unchecked")
			TreeTableColumn<ITreeTableRow, String> note = (TreeTableColumn<ITreeTableRow, String>) table.getTreeTable().getColumns().get(1);
			// A cell is taken from Note's factory and wired to a hand-made row, as the table's
			// virtual flow would do.
			TreeTableCell<ITreeTableRow, String> cell = note.getCellFactory().call(note);
			TreeTableRow<ITreeTableRow> row = new TreeTableRow<>();
			row.updateTreeTableView(table.getTreeTable());
			cell.updateTreeTableView(table.getTreeTable());
			cell.updateTreeTableColumn(note);
			cell.updateTreeTableRow(row);
			// Index 0 (ICD10) and then index 1 (ICD2) reuse the same cell. Only ICD2's style class
			// may remain, so the first row's class must be removed.
			for (int i = 0; i < 2; i++) {
				row.updateIndex(i);
				cell.updateIndex(i);
			}
			return cell.getStyleClass().stream().filter(s -> s.startsWith("row-")).collect(java.util.stream.Collectors.toList());
		}));
	}

	@Test
	void checkboxFilterSearchFollowsTheTypedTextAndApplyFilters() throws Exception {
		AdvancedFilterableTreeTable table = StandIn.fx(() -> new AdvancedFilterableTreeTable(new Model()));
		javafx.scene.Scene popup = StandIn.fx(() -> {
			// In the advanced table the column graphic is an `HBox` whose second child is the
			// button that opens the checkbox filter popup.
			HBox header = (HBox) table.getTreeTable().getColumns().get(0).getGraphic();
			((Button) header.getChildren().get(1)).fire();
			// The popup opens in its own FX window, which is found by the search field's id.
			for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
				if (window.getScene() != null && window.getScene().lookup("#search_filter_text_field") != null) {
					return window.getScene();
				}
			}
			throw new AssertionError("no filter popup");
		});
		List<String> boxes = StandIn.fx(() -> {
			TextField search = (TextField) popup.lookup("#search_filter_text_field");
			// Typing "I" keeps the boxes whose text contains I: ICD2 and ICD10 stay, and A goes.
			search.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "I", "", KeyCode.UNDEFINED, false, false, false, false));
			List<String> shown = new ArrayList<>();
			for (Node node : popup.getRoot().lookupAll(".check-box")) {
				// Only boxes still among their parent's children count as shown.
				if (node.getParent() != null && node.getParent().getChildrenUnmodifiable().contains(node)) {
					shown.add(((CheckBox) node).getText());
				}
			}
			return shown;
		});
		assertEquals(List.of("ICD2", "ICD10"), boxes);
		assertEquals(List.of("ICD2", "ICD10"), StandIn.fx(() -> {
			for (Node node : popup.getRoot().lookupAll(".button")) {
				if ("Apply".equals(((Button) node).getText())) {
					((Button) node).fire();
				}
			}
			// Apply is expected to leave the two ticked rows. They are sorted here because the
			// table's own order is not what is being checked.
			return names(table);
		}).stream().sorted(new base.comparators.AlphaNumComparator<>()).collect(java.util.stream.Collectors.toList()));
	}
}
