package base.tables;

import base.tables.fx.ITreeTableRow;

import javafx.scene.control.TreeTableCell;
import javafx.scene.input.KeyEvent;

/**
 * Receives key events raised in a cell of a tree table.
 */
public interface ITableKeyListener {

	/**
	 * Called with the key event and the tree table cell it was raised in.
	 */
	void handleKeyEvent(KeyEvent keyEvent, TreeTableCell<ITreeTableRow, String> tableCell);
}
