/*
 * Backs a five-column JavaFX tree table of electrical pins, one row per device pin: pin name, net,
 * carrier/signal, cable part number and wire colour. An optional columnOrder maps each view column
 * to one of the five logical columns, and getColumnName, getValueAt and setValueAt all resolve
 * through it. Only the pin name is editable. startEdit puts a text field into the cell; Enter
 * commits through the cell, runs the callback given at construction and returns focus to the row.
 * setValueAt then writes the new name into the row.
 */
package quavilia.pinmapping.tab.ui.tableModel;

import base.comparators.AlphaNumComparator;
import base.icons.IconStore;
import base.tables.fx.TreeTableViewModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import quavilia.icons.IconStore2;
import quavilia.pinmapping.constants.Constants;
import quavilia.pinmapping.tab.model.Device;
import quavilia.pinmapping.tab.model.Pin;

public class PinMappingTableModel implements TreeTableViewModel<PinMappingTableRow> {

	private ObservableList<PinMappingTableRow> rows = FXCollections.observableArrayList();
	private boolean showValidation = false;
     private ArrayList<String> defaultColumnOrder = new ArrayList<String>();

	private Runnable onEnterActionCallback;
	/**
	 * Maps a view index to a logical column index from 0 to 4; null means the two are the same.
	 */
	private List<Integer> columnOrder;

	public PinMappingTableModel() {
		rows = FXCollections.observableArrayList();
		initializeDefaultColumnOrder(); 
	}

	/**
	 * A null device or a null pin list leaves the table empty; otherwise each pin becomes one row.
	 */
	public PinMappingTableModel(Device device, Runnable onEnterActionCallback) {
		this.onEnterActionCallback = onEnterActionCallback;
		initializeDefaultColumnOrder();
		if (device != null && device.getPins() != null) {
			for (Pin pin : device.getPins()) {
				rows.add(new PinMappingTableRow(device, pin));
			}
		}
	}

	private void initializeDefaultColumnOrder() {
        defaultColumnOrder.clear();
        defaultColumnOrder.add("Electrical Pin Name");
        defaultColumnOrder.add("Net");
        defaultColumnOrder.add("Carrier/Signal");
        defaultColumnOrder.add("Cable P/N");
        defaultColumnOrder.add("Wire Color");
    }
	
	
	/**
	 * Linear scan using equals; a null entry in the list throws NullPointerException.
	 */
	public boolean containsValue(ArrayList<String> list, String value)
	{
	    for(String s: list)
	    {
	        if(s.equals(value)) return true;
	    }
	    return false;
	}
	
	public boolean isShowValidation() {
		return showValidation;
	}

	public void setShowValidation(boolean showValidation) {
		this.showValidation = showValidation;
	}

	@Override
	public String getColumnName(int col) {
		// An index outside columnOrder is used as given. Example: with columnOrder [2, 0, 1, 3,
		// 4], view column 0 maps to logical 2 and shows "Carrier/Signal"; anything outside 0 to 4
		// gives an empty name.
		int actualColumn = (columnOrder != null && col >= 0 && col < columnOrder.size()) ? columnOrder.get(col) : col;
		switch (actualColumn) {
		case 0:
			return "Electrical Pin Name";
		case 1:
			return "Net";
		case 2:
			return "Carrier/Signal";
		case 3:
			return "Cable P/N";
		case 4:
			return "Wire Color";
		}
		return "";
	}

	@Override
	public Object getValueAt(int col, PinMappingTableRow row) {
		int actualColumn = (columnOrder != null && col >= 0 && col < columnOrder.size()) ? columnOrder.get(col) : col;
		 
		switch (actualColumn) {
		case 0:
			return row.pinName;
		case 1:
			return row.netName;
		case 2:
			return row.carrier;
		case 3:
			return row.partNumber;
		case 4:
			return row.color;
		}
		return "";
	}

	@Override
	public ObservableList<PinMappingTableRow> getRows() {
		return rows;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public void saveTable(File file) throws IOException {
	}

	@Override
	public String getCSSStyleSheet() {

		return null;
	}

	@Override
	public String getCellStyle(int colIndex, PinMappingTableRow value) {
		return null;
	}

	@Override
	public String getCellStyleClass(int colIndex, PinMappingTableRow value) {
		return null;
	}

	@Override
	public ImageView getImage(int colIndex, PinMappingTableRow value) {
		// Type letters are matched ignoring case; a type other than C, S, M or G gets no icon.
		if (colIndex == 2) {
			if (value.type.equalsIgnoreCase("C")) {
				return new ImageView(IconStore.getInstance().findScaledFXIcon("carrier", 16));
			}
			if (value.type.equalsIgnoreCase("S")) {
				return new ImageView(IconStore.getInstance().findScaledFXIcon("signal", 16));
			}
			if (value.type.equalsIgnoreCase("M")) {
				return new ImageView(IconStore.getInstance().findScaledFXIcon("message", 16));
			}
			if (value.type.equalsIgnoreCase("G")) {
				return new ImageView(IconStore.getInstance().findScaledFXIcon("ground", 16));
			}
		} else {

			// Rows with an empty pin name get no validation icon, and the "Duplicate pin mapping"
			// message selects the multiple-complete icon whatever the validated code is.
			if (colIndex == 0 && showValidation && value != null && !value.pinName.isEmpty()) {

				if ((value.validated == Constants.COMPLETE_MULTIPLE)
						|| (value.validationMessage.equalsIgnoreCase("Duplicate pin mapping"))) {

					return new ImageView(IconStore2.getInstance().findScaledFXIcon("complete_multiple", Constants.VALIDATION_ICON_SIZE));
				}else {
				if (value.validated == Constants.COMPLETE) {

					return new ImageView(IconStore.getInstance().findScaledFXIcon("complete", Constants.VALIDATION_ICON_SIZE));

				} else if (value.validated == Constants.WARNING) {

					return new ImageView(IconStore.getInstance().findScaledFXIcon("warning", Constants.VALIDATION_ICON_SIZE));

				} else {
					return new ImageView(IconStore.getInstance().findScaledFXIcon("delete", Constants.VALIDATION_ICON_SIZE));
				}
			}
			}

		}

		return null;
	}

	 
	
	// The pin name column shows the row's validation message as its tooltip.
	@Override
	public String getTooltipFor(int colIndex, PinMappingTableRow value) {
		if (colIndex == 0 && value != null)
			return value.getValidationMessage();

		return "";
	}

	@Override
	public void setValueAt(int col, PinMappingTableRow row, Object newValue) {
		int actualColumn = (columnOrder != null && col >= 0 && col < columnOrder.size()) ? columnOrder.get(col) : col;
		// Only logical column 0 is written; edits to other columns are ignored.
		if (actualColumn == 0 && row != null) {

			row.pinName = newValue.toString();

		}
	}

	@Override
	public void startEdit(int colIndex, PinMappingTableRow value, TreeTableCell<PinMappingTableRow, String> cell) {

		// Editing starts only in view column 0, and only for a row with a non-empty value there.
		if (colIndex == 0 && value != null && !getValueAt(colIndex, value).toString().isEmpty()) {
			if (cell == null)
				return;

			TreeTableView<PinMappingTableRow> tv = cell.getTreeTableView();
			if (tv == null)
				return;

			TreeTableRow<PinMappingTableRow> row = cell.getTreeTableRow();
			if (row == null)
				return;

			TreeItem<PinMappingTableRow> ti = row.getTreeItem();

			// The row may not be bound to its item yet; retry once the layout has caught up.
			if (ti == null) {
				Platform.runLater(() -> {
					TreeTableRow<PinMappingTableRow> r2 = cell.getTreeTableRow();
					TreeItem<PinMappingTableRow> ti2 = (r2 != null) ? r2.getTreeItem() : null;
					if (ti2 != null)
						startEdit(colIndex, (value != null) ? value : ti2.getValue(), cell);
				});
				return;
			}

			// The field starts with the cell's current text and replaces that text as the cell's
			// graphic below.
			TextField text = new TextField(cell.getText());

			text.setOnKeyPressed(keyEvent -> {

				if (keyEvent.getCode() == KeyCode.ENTER) {

					// The commit happens before the callback, so the callback sees the new value.
					// Refocusing is deferred with runLater so it runs after the current key event
					// has been processed.
					cell.commitEdit(text.getText());
					if (onEnterActionCallback != null) {
						onEnterActionCallback.run();
					}
					Platform.runLater(() -> {
						TreeTableView<?> treeTable = cell.getTreeTableView();
						if (treeTable != null) {

							treeTable.requestFocus();
							int rowIndex = cell.getIndex();
							if (rowIndex >= 0) {

								treeTable.getSelectionModel().select(rowIndex);

								treeTable.scrollTo(rowIndex);
							}
						}
					});
				} else if (keyEvent.getCode() == KeyCode.ESCAPE) {

					cell.cancelEdit();
					// Consuming Escape keeps it from travelling on to the table once the edit is
					// cancelled.
					keyEvent.consume();
				}

				else {

					// Plain letter keys, and the quote key without Shift, are consumed so their
					// key-pressed events stop at the text field. The characters are still typed,
					// because typing arrives as separate key-typed events.
					boolean isUnmodifiedLetter = keyEvent.getCode().isLetterKey() && !keyEvent.isControlDown()
							&& !keyEvent.isAltDown() && !keyEvent.isMetaDown();
					boolean isUnmodifiedQuote = keyEvent.getCode() == KeyCode.QUOTE && !keyEvent.isControlDown()
							&& !keyEvent.isShiftDown();
					if (isUnmodifiedLetter || isUnmodifiedQuote) {
						keyEvent.consume();
					}
				}
			});

			cell.setGraphic(text);

			cell.setText("");

		}
	}
	
	public void setColumnOrder(List<Integer> newOrder) {
        // Stores a copy, so later changes to newOrder have no effect; a null list throws
        // NullPointerException.
        this.columnOrder = new ArrayList<>(newOrder);
     }
    
    // Getter for the column order
  public List<Integer> getColumnOrder() {
        // Returns a copy, or an empty list when no order has been set.
        return columnOrder != null ? new ArrayList<>(columnOrder) : new ArrayList<>();
   }
    
    
 	public void updateModel(Set<PinMappingTableRow> rows) {

		// A null set just empties the table; otherwise the rows are sorted with
		// AlphaNumComparator.
		this.rows.clear();
		if (rows != null) {
			this.rows.addAll(rows);
			this.rows.sort(new AlphaNumComparator<PinMappingTableRow>());
		}

	}
}
