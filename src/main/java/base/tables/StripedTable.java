package base.tables;

import base.tables.renderers.StripedCellRenderer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JTable;

public class StripedTable extends JTable {

    public StripedTable() {
        // Stripe rendering applies to every column whose class falls back to Object.
        this.setDefaultRenderer(Object.class, new StripedCellRenderer());
    }

    /**
     * Returns the file written, or null if the dialog was cancelled.
     */
    public File saveTable() throws IOException {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            saveTable(chooser.getSelectedFile());
            return chooser.getSelectedFile();
        }

        return null;
    }

    public void saveTable(File file) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));

        // Comma-separated header row of the column names, in view order.
        for (int c = 0; c < getColumnCount(); c++) {
            if (c > 0) {
                writer.write(",");
            }
            // A name holding a comma or a quotation mark is quoted, with the quotes doubled.
            writer.write(getColumnName(c).matches(".*[,\"].*") ? "\"" + getColumnName(c).replace("\"", "\"\"") + "\"" : getColumnName(c));
        }

        // Rows follow the current view, so sorting and filtering carry into the file. String cells
        // are quoted, with quotes inside doubled. Other values are written as empty fields.
        for (int r = 0; r < getRowCount(); r++) {
            writer.newLine();
            for (int c = 0; c < getColumnCount(); c++) {
                if (c > 0) {
                    writer.write(",");
                }
                Object value = getValueAt(r, c);
                if (value != null && value instanceof String) {
                    writer.write("\"" + value.toString().replace("\"", "\"\"") + "\"");
                }
            }
        }

        writer.flush();
        writer.close();
    }
}
