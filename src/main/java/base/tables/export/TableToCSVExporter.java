/*
 * Writes a Swing table's column names and every cell value to a CSV file, building the whole text
 * in memory first and then writing it in one call.
 */
package base.tables.export;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JTable;

public class TableToCSVExporter {

    public static void exportToCSV(JTable table, File csv) throws IOException {
        StringBuilder str = new StringBuilder();
        for (int c = 0; c < table.getColumnCount(); c++) {
            if (c > 0) {
                str.append(",");
            }

            // Header names are written as they are, without the quoting that the cells below get.
            str.append(table.getColumnName(c));
        }

        str.append("\n");

        for (int r = 0; r < table.getRowCount(); r++) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                if (c > 0) {
                    str.append(",");
                }

                // Wrap each cell value in quotation marks, doubling any inside it
                str.append("\"");
                // String.valueOf turns a null cell into the text null, and a cell holding a"b is
                // written as "a""b".
                str.append(String.valueOf(table.getValueAt(r, c)).replace("\"", "\"\""));
                str.append("\"");
            }

            str.append("\n");
        }

        // The check is case-sensitive, so "report" becomes "report.csv" but "data.CSV" becomes
        // "data.CSV.csv".
        if (!csv.getName().endsWith(".csv")) {
            csv = new File(csv.getAbsolutePath() + ".csv");
        }

        FileWriter fw = new FileWriter(csv);
        try {
            fw.write(str.toString());
            fw.flush();
        } finally {
            // Runs even when the write throws, so the file handle is released on failure.
            fw.close();
        }
    }
    
}
