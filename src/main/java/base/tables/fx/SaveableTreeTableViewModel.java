/*
 * Saves a tree table model as comma-separated text: a line of column names, then one line per row
 * in depth-first order, with each row's children directly after it.
 */
package base.tables.fx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class SaveableTreeTableViewModel implements TreeTableViewModel<ITreeTableRow> {

    @Override
    public void saveTable(File file) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
            for (int c = 0; c < getColumnCount(); c++) {
                if (c > 0) {
                    writer.write(",");
                }

                writer.write(getColumnName(c));
            }

            // Only the top-level rows are listed here. Nested rows are written through the
            // recursion in saveRow.
            for (ITreeTableRow row : getRows()) {
                saveRow(writer, row);
            }

            writer.flush();
        } finally {
            writer.close();
        }
    }

    private void saveRow(BufferedWriter writer, ITreeTableRow row) throws IOException {
        // Each row starts with a line break instead of ending with one, so the header needs none
        // and the file ends without one.
        writer.newLine();

        for (int c = 0; c < getColumnCount(); c++) {
            if (c > 0) {
                writer.write(",");
            }

            // Only String values are written, and they are quoted with quotes inside doubled. Other
            // types and nulls leave an empty field between commas.
            Object value = getValueAt(c, row);
            if (value != null && value instanceof String) {
                writer.write("\"" + value.toString().replace("\"", "\"\"") + "\"");
            }
        }

        // Children are written after their parent's line, depth-first, with nothing to mark their
        // depth in the output.
        for (ITreeTableRow childRow : row.getChildren()) {
            saveRow(writer, childRow);
        }
    }
}
